/*
 * Builds unsaved recommendation records and supplies timestamps for them.
 * createPerformanceRecommendation copies the universe's UUID and the given fields into a new
 * PerformanceRecommendation, and nowTruncatedToMicros gives a time fit for its timestamp.
 */
package org.yb.perf_advisor;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;

public class Utils {

  public static PerformanceRecommendation createPerformanceRecommendation(
      UniverseConfig universeConfig, RecommendationType recommendationType, String entityName,
      String observation, Map<String, Object> recommendationInfo, Instant timestamp) {
    PerformanceRecommendation recommendation = new PerformanceRecommendation();
    // universeConfig must be non-null, and only its UUID is read from it.
    recommendation.setUniverseId(universeConfig.getUniverseUUID());
    recommendation.setRecommendationType(recommendationType);
    recommendation.setEntityName(entityName);
    recommendation.setObservation(observation);
    recommendation.setRecommendationInfo(recommendationInfo);
    recommendation.setRecommendationTimestamp(timestamp);
    // A new record starts current, and marking it stale is left to the caller, as the storage test
    // does.
    recommendation.setIsStale(false);
    return recommendation;
  }

  /** The current time at the precision that PostgreSQL keeps. */
  public static Instant nowTruncatedToMicros() {
    return Instant.now().truncatedTo(ChronoUnit.MICROS);
  }
}
