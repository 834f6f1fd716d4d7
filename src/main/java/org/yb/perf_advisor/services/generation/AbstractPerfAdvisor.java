/*
 * The contract of an advisor that derives recommendations for a universe from two sources: queries
 * run by the node script, and time-series metrics. The two parse methods fold the script responses
 * of all nodes into one result, for unused indexes and for range sharding. The two list methods
 * return results, each tagged with its recommendation type.
 */
package org.yb.perf_advisor.services.generation;

import java.util.List;

import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.responses.PerfAdvisorScriptResponse;
import org.yb.perf_advisor.responses.RecommendationsRetrievalResult;

public abstract class AbstractPerfAdvisor {

  public abstract List<RecommendationsRetrievalResult> getDBQueryDataBasedRecommendations(
      UniverseConfig universeConfig);

  public abstract RecommendationsRetrievalResult parseAndFetchUnusedIndexRecommendations(
      UniverseConfig universeConfig,
      List<PerfAdvisorScriptResponse> perfAdvisorScriptResponseList);

  public abstract RecommendationsRetrievalResult parseAndFetchRangeShardingRecommendations(
      UniverseConfig universeConfig,
      List<PerfAdvisorScriptResponse> perfAdvisorScriptResponseList);

  public abstract List<RecommendationsRetrievalResult> getTimeseriesDataBasedRecommendations(
      UniverseConfig universeConfig);
}
