/*
 * Settings for the script run on each node: the databases to connect to, the user and port to
 * connect with, and the recommendation types to produce. Both boolean flags are false when the
 * builder leaves them unset.
 */
package org.yb.perf_advisor.configs;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;

@Getter
@Builder
public class PerfAdvisorScriptConfig {
  private List<String> databases;
  private String databaseUser;
  private int databasePort;
  private List<RecommendationType> recommendationTypes;
  @Builder.Default
  private Boolean enableYsqlAuth = false;
  @Builder.Default
  private Boolean enableTlsClient = false;
}
