package org.yb.perf_advisor.filters;

import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;

/** Each field that is set must match; a null field matches any value. */
@Getter
@Builder
public class PerformanceRecommendationFilter {
  private UUID universeId;
  /**
   * An empty set matches no row, whereas null matches every type.
   */
  private Set<RecommendationType> types;
  private Boolean isStale;
}
