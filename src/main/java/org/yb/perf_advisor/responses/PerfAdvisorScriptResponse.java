package org.yb.perf_advisor.responses;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** What scripts/perf_advisor.py prints on a node. */
@Getter
@Setter
public class PerfAdvisorScriptResponse {
  // ISO-8601 with its offset
  private String timestamp;
  /**
   * One entry per recommendation type. Its "type" field picks the subclass.
   */
  private List<RecommendationTypeData<?>> data;
}
