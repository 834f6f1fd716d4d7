/*
 * Tests how PlatformPerfAdvisor turns per-instance metric values into timeseries recommendations,
 * using a FakePrometheus that answers the advisor's queries and records each request. Each test
 * builds its own fake, assigns it to the shared prometheus field, and runs the advisor on a
 * universe of local nodes. Results are grouped by recommendation type, and expected observations
 * are formatted from each type's own template. The tests cover skew and threshold checks, minimum
 * load and node counts, Kubernetes pods, the hot shard window, failed queries and range query
 * steps.
 */
package org.yb.perf_advisor.services.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.yb.perf_advisor.common.ApiHelper;
import org.yb.perf_advisor.configs.PerfAdvisorScriptConfig;
import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.metrics.FakePrometheus;
import org.yb.perf_advisor.metrics.MetricQueryExecutor;
import org.yb.perf_advisor.metrics.MetricUrlProvider;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;
import org.yb.perf_advisor.query.LocalNodeManager;
import org.yb.perf_advisor.responses.RecommendationsRetrievalResult;
import org.yb.perf_advisor.services.db.PerformanceRecommendationService;

class TimeseriesRecommendationsTest {

  /**
   * One random universe id for every test; it also shows up in the rejected connections text.
   */
  private static final UUID UNIVERSE = UUID.randomUUID();

  /**
   * Each test must assign this before it ends, because the AfterEach method closes it
   * unconditionally.
   */
  private FakePrometheus prometheus;

  @AfterEach
  void stopPrometheus() {
    prometheus.close();
  }

  /** n1 well above n2, n3 in every metric. */
  static FakePrometheus skewedPrometheus() throws Exception {
    // The first value in each set belongs to n1 and the next two to n2 and n3, so n1 is the
    // outlier in every metric.
    return new FakePrometheus()
        .set("rpc_latency_count", "exported_instance", 5000, 1000, 1000)
        .set("yb_ysqlserver_connection_total", "exported_instance", 200, 40, 40)
        .set("node_cpu_seconds_total", "exported_instance", 95, 20, 20)
        .set("yb_ysqlserver_connection_over_limit_total", "exported_instance", 120, 0, 0)
        .set("ql_write_latency_count", "exported_instance", 12000, 600, 600)
        .set("rocksdb_db_iter_bytes_read", "exported_instance", 3e7, 6e5, 6e5);
  }

  /**
   * Builds a fresh advisor on the default loaded config, with the given provider as its metrics
   * source.
   */
  static PlatformPerfAdvisor advisor(MetricUrlProvider prometheus) {
    return new PlatformPerfAdvisor(ConfigFactory.load(), new PerformanceRecommendationService(),
        new LocalNodeManager(), prometheus, new ApiHelper());
  }

  /** A universe whose script config asks for no type. */
  static UniverseConfig universe(UUID universeUuid, int nodes, String k8sNamespace) {
    // Every node is a loopback LocalNode carrying the same namespace; a non-null namespace moves
    // the CPU checks to pods.
    List<UniverseNodeConfigInterface> nodeList = new ArrayList<>();
    for (int i = 0; i < nodes; i++) {
      nodeList.add(new LocalNodeManager.LocalNode("127.0.0.1", k8sNamespace, null));
    }
    return UniverseConfig.builder()
        .universeUUID(universeUuid)
        .universeNodeConfigList(nodeList)
        .perfAdvisorScriptConfig(PerfAdvisorScriptConfig.builder()
            .recommendationTypes(List.of()).build())
        .runtimeConfig(ConfigFactory.load())
        .build();
  }

  /**
   * Collectors.toMap throws on a duplicate key, so this also asserts that each type comes back in
   * at most one result.
   */
  private Map<RecommendationType, List<PerformanceRecommendation>> recommendations(
      UniverseConfig universe) {
    return advisor(prometheus).getTimeseriesDataBasedRecommendations(universe).stream()
        .collect(Collectors.toMap(RecommendationsRetrievalResult::getRecommendationType,
            RecommendationsRetrievalResult::getRecommendations));
  }

  /**
   * Fills the type's own template, so expected text follows any change to the template wording.
   */
  private static String observation(RecommendationType type, Object... args) {
    return String.format(type.getObservation(), args);
  }

  @Test
  void eachCheckNamesTheNodeAboveTheOthers() throws Exception {
    prometheus = skewedPrometheus();
    Map<RecommendationType, List<PerformanceRecommendation>> found =
        recommendations(universe(UNIVERSE, 3, null));

    // An empty recommendationTypes list doesn't filter anything out: all six timeseries types are
    // expected, including HOT_SHARD.
    assertEquals(6, found.size());
    // Percentages are how far n1 sits above the other nodes: (5000-1000)/1000 = 400% for queries,
    // (200-40)/40 = 400% for connections, (95-20)/20 = 375% for CPU. CPU_USAGE fires because 95%
    // exceeds the 90% threshold.
    Map<RecommendationType, String> expected = Map.of(
        RecommendationType.QUERY_LOAD_SKEW,
        observation(RecommendationType.QUERY_LOAD_SKEW, "n1", "400.00%", 2, 10),
        RecommendationType.CONNECTION_SKEW,
        observation(RecommendationType.CONNECTION_SKEW, "n1", "400.00%", 2, 10),
        RecommendationType.CPU_USAGE,
        observation(RecommendationType.CPU_USAGE, "Node", "n1", "95.0%", 10, "90.0%"),
        RecommendationType.CPU_SKEW,
        observation(RecommendationType.CPU_SKEW, "Node", "n1", "375.0%", 2, "node", 10),
        RecommendationType.REJECTED_CONNECTIONS,
        observation(RecommendationType.REJECTED_CONNECTIONS, 120, UNIVERSE, 10));
    // Each of these types must name n1 in exactly one recommendation.
    expected.forEach((type, text) -> {
      assertEquals(1, found.get(type).size(), type.name());
      assertEquals("n1", found.get(type).get(0).getEntityName(), type.name());
      assertEquals(text, found.get(type).get(0).getObservation());
    });
    // List equality also fixes the order, writes before reads: (12000-600)/600 = 1900% and
    // (3e7-6e5)/6e5 = 4900%.
    assertEquals(List.of(
            observation(RecommendationType.HOT_SHARD, "n1", "1900.00%", "Writes", 2, "orders",
                "shop", 10),
            observation(RecommendationType.HOT_SHARD, "n1", "4900.00%", "Reads", 2, "orders",
                "shop", 10)),
        found.get(RecommendationType.HOT_SHARD).stream()
            .map(PerformanceRecommendation::getObservation).collect(Collectors.toList()));
  }

  @Test
  void noSkewWithOneNodeOrTooLittleLoad() throws Exception {
    // n1 is still far above n2 here, for example 900 against 100, yet with only two nodes and this
    // little load no skew is expected.
    prometheus = new FakePrometheus()
        .set("rpc_latency_count", "exported_instance", 900, 100)
        .set("yb_ysqlserver_connection_total", "exported_instance", 40, 5)
        .set("node_cpu_seconds_total", "exported_instance", 45, 5)
        .set("ql_write_latency_count", "exported_instance", 900, 10)
        .set("rocksdb_db_iter_bytes_read", "exported_instance", 900, 10);
    List<RecommendationType> skews = List.of(RecommendationType.QUERY_LOAD_SKEW,
        RecommendationType.CONNECTION_SKEW, RecommendationType.CPU_SKEW,
        RecommendationType.HOT_SHARD);
    Map<RecommendationType, List<PerformanceRecommendation>> belowMinimum =
        recommendations(universe(UNIVERSE, 2, null));
    // The checks still ran, so each type must map to an empty list; a missing key would give null
    // and fail.
    skews.forEach(type -> assertEquals(List.of(), belowMinimum.get(type), type.name()));

    prometheus.close();
    // With the skewed metrics but a single-node universe, skew needs other nodes to compare
    // against.
    prometheus = skewedPrometheus();
    Map<RecommendationType, List<PerformanceRecommendation>> singleNode =
        recommendations(universe(UNIVERSE, 1, null));
    skews.forEach(type -> assertEquals(List.of(), singleNode.get(type), type.name()));
    // CPU_USAGE is a plain threshold check, so 95% still triggers it on a lone node.
    assertEquals(1, singleNode.get(RecommendationType.CPU_USAGE).size());
  }

  @Test
  void k8sNamespacesSwitchTheCpuChecksToPods() throws Exception {
    // Only the container metric is served, labelled by pod_name, so the pod queries alone must
    // produce both CPU results.
    prometheus = new FakePrometheus().set("container_cpu_usage", "pod_name", 95, 20, 20);
    Map<RecommendationType, List<PerformanceRecommendation>> found =
        recommendations(universe(UNIVERSE, 3, "yb-ns"));

    assertEquals(observation(RecommendationType.CPU_USAGE, "Pod", "n1", "95.0%", 10, "90.0%"),
        found.get(RecommendationType.CPU_USAGE).get(0).getObservation());
    assertEquals(observation(RecommendationType.CPU_SKEW, "Pod", "n1", "375.0%", 2, "pod", 10),
        found.get(RecommendationType.CPU_SKEW).get(0).getObservation());
    // The pod query restricts to the yb-tserver container in the configured namespace over a 10
    // minute window.
    assertTrue(prometheus.requests.stream().anyMatch(r ->
        r.get("query").contains("container_cpu_usage{container_name='yb-tserver', "
            + "namespace=~'yb-ns'}[10m]")));
  }

  @Test
  void hotShardQueriesMeasureTheirInterval() throws Exception {
    prometheus = skewedPrometheus();
    UniverseConfig universe = universe(UNIVERSE, 3, null);
    // withFallback keeps every other runtime setting and overrides only the hot shard interval,
    // here 5.
    recommendations(universe.toBuilder().runtimeConfig(ConfigFactory.parseMap(
            Map.of(PlatformPerfAdvisor.HOT_SHARD_INTERVAL_PATH, 5))
        .withFallback(universe.getRuntimeConfig())).build());

    // Exactly two requests use the 5 minute window, one each for the write and read hot shard
    // queries.
    assertEquals(2, prometheus.requests.stream()
        .filter(r -> r.get("query").contains("namespace_name!=''}[5m]")).count());
  }

  @Test
  void failedChecksAreLeftOut() throws Exception {
    // A failed CPU query removes both CPU checks. A failed read query drops HOT_SHARD entirely,
    // even though the write query succeeds.
    prometheus = skewedPrometheus().fail("node_cpu_seconds_total")
        .fail("rocksdb_db_iter_bytes_read");
    // Failed types are absent from the result rather than present with an empty list.
    assertEquals(Set.of(RecommendationType.QUERY_LOAD_SKEW, RecommendationType.CONNECTION_SKEW,
            RecommendationType.REJECTED_CONNECTIONS),
        recommendations(universe(UNIVERSE, 3, null)).keySet());

    prometheus.close();
    // With the fake closed, every query fails and the advisor returns an empty list instead of
    // throwing.
    assertEquals(List.of(), advisor(prometheus)
        .getTimeseriesDataBasedRecommendations(universe(UNIVERSE, 3, null)));
  }

  @Test
  void rangeQueriesGoToQueryRangeWithTheirStep() throws Exception {
    prometheus = new FakePrometheus();
    // Passing start and end makes this a range query; with no step given, the test expects a step
    // of 10.
    new MetricQueryExecutor(new ApiHelper(), prometheus,
        Map.of("query", "up", "start", "1", "end", "2")).getMetrics();
    new MetricQueryExecutor(new ApiHelper(), prometheus,
        Map.of("query", "up", "start", "1", "end", "2", "step", "30")).getMetrics();

    assertEquals("/api/v1/query_range", prometheus.requests.get(0).get("path"));
    assertEquals("10", prometheus.requests.get(0).get("step"));
    // An explicit step is sent unchanged.
    assertEquals("30", prometheus.requests.get(1).get("step"));
  }
}
