/*
 * Saves recommendations to, and lists them by a filter from, the default Ebean database. list adds
 * one condition for each filter field that is set, so a filter with no fields set returns every
 * row.
 */
package org.yb.perf_advisor.services.db;

import io.ebean.DB;
import io.ebean.ExpressionList;

import java.util.List;

import org.yb.perf_advisor.filters.PerformanceRecommendationFilter;
import org.yb.perf_advisor.models.PerformanceRecommendation;

/** Stores recommendations in the default Ebean Database. */
public class PerformanceRecommendationService {

  /** Inserts the new recommendations and updates the changed ones. */
  public void save(List<PerformanceRecommendation> recommendations) {
    // One call can carry a mix of new records and loaded ones marked stale; Ebean picks insert or
    // update per bean from its state.
    DB.saveAll(recommendations);
  }

  public List<PerformanceRecommendation> list(PerformanceRecommendationFilter filter) {
    ExpressionList<PerformanceRecommendation> query =
        DB.find(PerformanceRecommendation.class).where();
    if (filter.getUniverseId() != null) {
      query.eq("universeId", filter.getUniverseId());
    }
    if (filter.getTypes() != null) {
      // An empty set gives an IN with no values, which matches nothing, as the storage test
      // expects.
      query.in("recommendationType", filter.getTypes());
    }
    if (filter.getIsStale() != null) {
      query.eq("isStale", filter.getIsStale());
    }
    return query.findList();
  }
}
