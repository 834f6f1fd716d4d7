/*
 * The outcome of gathering one recommendation type: the records found, their type, and whether
 * gathering failed. appendRecommendationsRetrievalResult merges two outcomes into a new one,
 * leaving both inputs unchanged.
 */
package org.yb.perf_advisor.responses;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.yb.perf_advisor.models.PerformanceRecommendation;

@Getter
@Builder
public class RecommendationsRetrievalResult {
  private List<PerformanceRecommendation> recommendations;
  private PerformanceRecommendation.RecommendationType recommendationType;
  @Builder.Default
  private Boolean error = false;

  /** The recommendations of both, in error when either is. */
  public static RecommendationsRetrievalResult appendRecommendationsRetrievalResult(
      RecommendationsRetrievalResult first, RecommendationsRetrievalResult second) {
    // A null list counts as empty, and a fresh ArrayList keeps either input's list from being
    // changed by addAll.
    List<PerformanceRecommendation> recommendations =
        new ArrayList<>(CollectionUtils.emptyIfNull(first.getRecommendations()));
    recommendations.addAll(CollectionUtils.emptyIfNull(second.getRecommendations()));
    return RecommendationsRetrievalResult.builder()
        .recommendations(recommendations)
        .recommendationType(first.getRecommendationType() != null
            ? first.getRecommendationType() : second.getRecommendationType())
        .error(first.getError() || second.getError())
        .build();
  }
}
