/*
 * Checks that run saves recommendations and marks older rows stale only for the types that came
 * back. It also checks that stale marks and new rows commit together, and that the service's
 * filter combines its fields. Each test uses a random universe UUID, so rows from other tests and
 * earlier runs never count.
 */
package org.yb.perf_advisor.services.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.yb.perf_advisor.Utils;
import org.yb.perf_advisor.common.ApiHelper;
import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.filters.PerformanceRecommendationFilter;
import org.yb.perf_advisor.metrics.FakePrometheus;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;
import org.yb.perf_advisor.query.LocalNodeManager;
import org.yb.perf_advisor.services.db.PerformanceRecommendationService;

/** run() and the service on this machine's PostgreSQL. */
class RecommendationStorageTest {

  private final PerformanceRecommendationService service = new PerformanceRecommendationService();

  /**
   * A null argument leaves that field unset in the filter, so it matches anything.
   */
  private List<PerformanceRecommendation> list(UUID universeUuid, Set<RecommendationType> types,
      Boolean isStale) {
    return service.list(PerformanceRecommendationFilter.builder()
        .universeId(universeUuid).types(types).isStale(isStale).build());
  }

  private static Set<UUID> ids(Stream<PerformanceRecommendation> recommendations) {
    return recommendations.map(PerformanceRecommendation::getId).collect(Collectors.toSet());
  }

  @Test
  void runSavesAndMarksTheTypesThatCameBackStale() throws Exception {
    UUID universeUuid = UUID.randomUUID();
    // Without its own runtime config, the universe takes the advisor's
    UniverseConfig universe = TimeseriesRecommendationsTest
        .universe(universeUuid, 3, null).toBuilder().runtimeConfig(null).build();
    Instant start = Utils.nowTruncatedToMicros();
    try (FakePrometheus prometheus = TimeseriesRecommendationsTest.skewedPrometheus()) {
      PlatformPerfAdvisor advisor = TimeseriesRecommendationsTest.advisor(prometheus);
      advisor.run(universe);
      List<PerformanceRecommendation> first = list(universeUuid, null, false);
      // The skewed fake gives seven current records on the first run.
      assertEquals(7, first.size());
      PerformanceRecommendation connectionSkew =
          list(universeUuid, Set.of(RecommendationType.CONNECTION_SKEW), null).get(0);
      assertEquals("n1", connectionSkew.getEntityName());
      // The arguments fill the template in order: node, percentage, count of other nodes, minutes.
      assertEquals(String.format(RecommendationType.CONNECTION_SKEW.getObservation(), "n1",
          "400.00%", 2, 10), connectionSkew.getObservation());
      Map<String, Object> info = connectionSkew.getRecommendationInfo();
      assertEquals("n1", info.get("node_with_highest_connection_count"));
      assertEquals(40.0, ((Number) info.get("avg_connection_count_of_other_nodes")).doubleValue());
      // start is truncated to microseconds like the stored timestamps, so a record made during
      // this run is never before it.
      assertTrue(!connectionSkew.getRecommendationTimestamp().isBefore(start));

      // From here, only queries on this connection metric fail.
      prometheus.fail("yb_ysqlserver_connection_total");
      advisor.run(universe);
      // Every first-run row except the connection skew is now stale. Their types came back with
      // new rows, while the failed type kept its old row current.
      assertEquals(ids(first.stream().filter(r -> !r.getId().equals(connectionSkew.getId()))),
          ids(list(universeUuid, null, true).stream()));
      assertEquals(Set.of(connectionSkew.getId()),
          ids(list(universeUuid, Set.of(RecommendationType.CONNECTION_SKEW), false).stream()));
      // Still seven current: six new rows plus the kept connection-skew row.
      assertEquals(7, list(universeUuid, null, false).size());

      // With every check failing, nothing is marked stale
      prometheus.close();
      advisor.run(universe);
      // The count is unchanged from before this run.
      assertEquals(7, list(universeUuid, null, false).size());
    }
  }

  @Test
  void staleMarksAndNewRowsCommitTogether() throws Exception {
    UUID universeUuid = UUID.randomUUID();
    UniverseConfig universe = TimeseriesRecommendationsTest.universe(universeUuid, 3, null);
    try (FakePrometheus prometheus = TimeseriesRecommendationsTest.skewedPrometheus()) {
      TimeseriesRecommendationsTest.advisor(prometheus).run(universe);
      // Saves as usual, then throws when the batch holds any current record, so the stale marks
      // written by super.save should be undone too.
      PerformanceRecommendationService failingToInsert = new PerformanceRecommendationService() {
        @Override
        public void save(List<PerformanceRecommendation> recommendations) {
          super.save(recommendations);
          if (recommendations.stream().anyMatch(r -> !r.getIsStale())) {
            throw new IllegalStateException("insert failed");
          }
        }
      };
      // The same config and fake metrics as the first run; only the service differs.
      PlatformPerfAdvisor advisor = new PlatformPerfAdvisor(ConfigFactory.load(),
          failingToInsert, new LocalNodeManager(), prometheus, new ApiHelper());
      assertThrows(IllegalStateException.class, () -> advisor.run(universe));
    }
    // Both counts at seven show the failed run left no new rows behind and no stale marks either.
    assertEquals(7, list(universeUuid, null, null).size());
    assertEquals(7, list(universeUuid, null, false).size());
  }

  @Test
  void listMatchesEveryFieldThatTheFilterSets() {
    UUID universeUuid = UUID.randomUUID();
    // Only the UUID is read by createPerformanceRecommendation.
    UniverseConfig universe = UniverseConfig.builder().universeUUID(universeUuid).build();
    PerformanceRecommendation stale = Utils.createPerformanceRecommendation(universe,
        RecommendationType.CPU_USAGE, "n1", "old", Map.of(), Utils.nowTruncatedToMicros());
    stale.setIsStale(true);
    PerformanceRecommendation current = Utils.createPerformanceRecommendation(universe,
        RecommendationType.CPU_SKEW, "n1", "new", Map.of(), Utils.nowTruncatedToMicros());
    // The same type under another universe, which the universe condition must exclude.
    PerformanceRecommendation other = Utils.createPerformanceRecommendation(
        universe.toBuilder().universeUUID(UUID.randomUUID()).build(),
        RecommendationType.CPU_SKEW, "n1", "other", Map.of(), Utils.nowTruncatedToMicros());
    service.save(List.of(stale, current, other));

    // Matches stale and current, but not other.
    assertEquals(2, list(universeUuid, null, null).size());
    // The types condition is an IN: CPU_SKEW matches current, and HOT_SHARD matches nothing here.
    assertEquals("new", list(universeUuid, Set.of(RecommendationType.CPU_SKEW,
        RecommendationType.HOT_SHARD), null).get(0).getObservation());
    // An empty type set matches nothing, unlike a null one.
    assertEquals(List.of(), list(universeUuid, Set.of(), null));
    // true picks the row marked stale after it was built.
    assertEquals("old", list(universeUuid, null, true).get(0).getObservation());
    assertEquals("new", list(universeUuid, null, false).get(0).getObservation());
  }
}
