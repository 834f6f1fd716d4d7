/*
 * Generates performance recommendations for one universe and stores them in place of earlier ones
 * of the same types. run supplies a runtime config if the universe has none, then collects results
 * in two phases that share one fixed thread pool. The first phase runs a DbQueryPushdownTask per
 * node and parses the script output into unused-index and range-sharding findings. The second
 * phase evaluates PromQL queries through MetricQueryExecutor for query-load skew, connection skew,
 * CPU usage, CPU skew, rejected connections and hot shards. Each check returns a
 * RecommendationsRetrievalResult that carries either its recommendation type or an error flag.
 * Only error-free results mark earlier non-stale recommendations of their type as stale before the
 * new ones are saved.
 */
package org.yb.perf_advisor.services.generation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.typesafe.config.Config;

import io.ebean.annotation.Transactional;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.yb.perf_advisor.Utils;
import org.yb.perf_advisor.common.ApiHelper;
import org.yb.perf_advisor.common.utils.Pair;
import org.yb.perf_advisor.configs.PerfAdvisorScriptConfig;
import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.filters.PerformanceRecommendationFilter;
import org.yb.perf_advisor.metrics.MetricQueryExecutor;
import org.yb.perf_advisor.metrics.MetricResponse;
import org.yb.perf_advisor.metrics.MetricUrlProvider;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.query.DbQueryPushdownTask;
import org.yb.perf_advisor.query.NodeManagerInterface;
import org.yb.perf_advisor.responses.PerfAdvisorScriptResponse;
import org.yb.perf_advisor.responses.RangeShardingRecommendationData;
import org.yb.perf_advisor.responses.RecommendationTypeData;
import org.yb.perf_advisor.responses.RecommendationsRetrievalResult;
import org.yb.perf_advisor.responses.UnusedIndexesRecommendationData;
import org.yb.perf_advisor.services.db.PerformanceRecommendationService;

/**
 * Keeps no per-universe state between calls. Everything a run needs comes from the UniverseConfig
 * argument, and every threshold is read from that config's runtime config at the moment it is
 * used.
 */
@Slf4j
public class PlatformPerfAdvisor extends AbstractPerfAdvisor {

  private PerformanceRecommendationService performanceRecommendationService = null;
  private NodeManagerInterface nodeManagerInterface = null;

  /**
   * The fixed pool is created only by the injected constructor. Both phases reach it through this
   * package-level getter rather than through the field, so the per-node script tasks and the six
   * metric checks all queue on the same threads.
   */
  @Getter(AccessLevel.PACKAGE)
  private ExecutorService executorService;

  /**
   * Metric label that identifies the node in every non-Kubernetes query result. The CPU checks
   * switch to pod_name when namespaces are present (see getNodeOrPodLabelName).
   */
  private static final String EXPORTED_INSTANCE_LABEL = "exported_instance";

  /**
   * Runtime-config key paths. Each check reads its threshold, minimum and look-back window from
   * universeConfig.getRuntimeConfig() on every call, so values can differ per universe and no
   * restart is needed.
   */
  public static final String CONNECTION_SKEW_THRESHOLD_PATH =
      "yb.perf_advisor.connection_skew_threshold_pct";

  public static final String CONNECTION_SKEW_MIN_CONNECTIONS_PATH =
      "yb.perf_advisor.connection_skew_min_connections";

  public static final String CONNECTION_SKEW_INTERVAL_PATH =
      "yb.perf_advisor.connection_skew_interval_mins";

  /**
   * The skew percentage is how far the hottest node sits above the average of the other nodes. The
   * min-usage key sets the CPU percentage the hottest node must reach before skew is considered at
   * all.
   */
  public static final String CPU_SKEW_THRESHOLD_PATH = "yb.perf_advisor.cpu_skew_threshold_pct";

  public static final String CPU_SKEW_MIN_USAGE_PATH = "yb.perf_advisor.cpu_skew_min_usage_pct";

  public static final String CPU_SKEW_INTERVAL_PATH = "yb.perf_advisor.cpu_skew_interval_mins";

  /**
   * Compared strictly against the highest per-node CPU percentage, so a value equal to the
   * threshold produces no recommendation.
   */
  public static final String CPU_USAGE_THRESHOLD_PATH = "yb.perf_advisor.cpu_usage_threshold";

  public static final String CPU_USAGE_INTERVAL_PATH = "yb.perf_advisor.cpu_usage_interval_mins";

  /**
   * The minimum-queries key applies only to the total of the busiest node; quieter nodes are not
   * filtered.
   */
  public static final String QUERY_SKEW_THRESHOLD_PATH =
      "yb.perf_advisor.query_skew_threshold_pct";

  public static final String QUERY_SKEW_MIN_QUERIES_PATH = "yb.perf_advisor.query_skew_min_queries";

  public static final String QUERY_SKEW_INTERVAL_PATH = "yb.perf_advisor.query_skew_interval_mins";

  /**
   * Compared against the sum of rejected connections over all nodes, not against any single node.
   */
  public static final String REJECTED_CONNECTIONS_THRESHOLD_PATH =
      "yb.perf_advisor.rejected_conn_threshold";

  public static final String REJECTED_CONNECTIONS_INTERVAL_PATH =
      "yb.perf_advisor.rejected_conn_interval_mins";

  /**
   * Size of the shared pool. invokeAll submits one task per node and the timeseries phase submits
   * six more, so any tasks beyond 50 wait in the pool's queue.
   */
  public static final int MAX_THREADS = 50;

  /**
   * Together with the namespace label below, this groups hot-shard metric series into one bucket
   * per table and database.
   */
  private static final String TABLE_NAME_LABEL = "table_name";

  private static final String DATABASE_NAME_LABEL = "namespace_name";

  /**
   * Which of these two thresholds applies is chosen by the metric name passed to
   * generateHotShardRecommendations.
   */
  public static final String HOT_SHARD_WRITE_SKEW_THRESHOLD_PCT =
      "yb.perf_advisor.hot_shard_write_skew_threshold_pct";
  public static final String HOT_SHARD_READ_SKEW_THRESHOLD_PCT =
      "yb.perf_advisor.hot_shard_read_skew_threshold_pct";
  public static final String HOT_SHARD_INTERVAL_PATH = "yb.perf_advisor.hot_shard_interval_mins";
  /**
   * Minimum activity on the hottest node, compared strictly. It keeps a high percentage on a
   * nearly idle table from producing a recommendation.
   */
  public static final String HOT_SHARD_MIN_NODE_WRITES =
      "yb.perf_advisor.hot_shard_min_node_writes";
  public static final String HOT_SHARD_MIN_NODE_READS = "yb.perf_advisor.hot_shard_min_node_reads";

  /**
   * Handed to every MetricQueryExecutor this class creates.
   */
  private final MetricUrlProvider metricUrlProvider;

  /**
   * Its mapper turns script recommendation data into maps, and it is also passed to each
   * MetricQueryExecutor.
   */
  private final ApiHelper apiHelper;
  /**
   * Fallback runtime config that run applies when the universe carries none. It stays null when
   * the first constructor is used.
   */
  private Config config;

  /**
   * Per-instance CPU percentage: the rate of non-idle CPU seconds divided by the rate of all CPU
   * seconds, times 100. The "> 0" filter drops series with a zero denominator. Example: 3 busy
   * CPU-seconds per second out of 4 total gives 75.
   */
  private final String NODE_CPU_QUERY_TEMPLATE =
      "100 * (sum by (exported_instance, universe_uuid)(rate(node_cpu_seconds_total{"
          + "universe_uuid='${universeUuid}', mode!='idle', job='node'}[${interval}m])) / "
          + "(sum by (exported_instance, universe_uuid)(rate(node_cpu_seconds_total{universe_uuid"
          + "='${universeUuid}', job='node'}[${interval}m]) > 0)))";

  /**
   * Kubernetes variant: the average of container_cpu_usage for yb-tserver containers over the
   * window, times 100. The namespace is matched against a pipe-joined regex from getK8SNamespaces.
   */
  private final String POD_CPU_QUERY_TEMPLATE = "100 * "
      + "(avg_over_time(container_cpu_usage{container_name='yb-tserver', "
      + "namespace=~'${k8sNamespaces}'}[${interval}m]))";

  /**
   * Sets neither config nor executorService, so run's runtime-config fallback and both thread-pool
   * phases depend on the injected constructor below.
   */
  public PlatformPerfAdvisor(PerformanceRecommendationService performanceRecommendationService,
      NodeManagerInterface nodeManager, MetricUrlProvider metricUrlProvider, ApiHelper apiHelper) {
    this.performanceRecommendationService = performanceRecommendationService;
    this.nodeManagerInterface = nodeManager;
    this.metricUrlProvider = metricUrlProvider;
    this.apiHelper = apiHelper;
  }

  /**
   * The injected constructor, which also creates the 50-thread pool used by both phases.
   */
  @Inject
  public PlatformPerfAdvisor(Config config, PerformanceRecommendationService service,
      NodeManagerInterface nodeManager, MetricUrlProvider metricUrlProvider, ApiHelper apiHelper) {
    this.config = config;
    this.performanceRecommendationService = service;
    this.metricUrlProvider = metricUrlProvider;
    this.nodeManagerInterface = nodeManager;
    this.apiHelper = apiHelper;
    this.executorService = Executors.newFixedThreadPool(MAX_THREADS);
  }

  /**
   * Returns an empty list when no recommendation types are configured, which skips all per-node
   * work. Otherwise it builds one pushdown task per node, runs them together and parses only the
   * types that were requested.
   */
  @Override
  public List<RecommendationsRetrievalResult> getDBQueryDataBasedRecommendations(
      UniverseConfig universeConfig) {
    if (CollectionUtils.isEmpty(
        universeConfig.getPerfAdvisorScriptConfig().getRecommendationTypes())) {
      return Collections.emptyList();
    }
    List<RecommendationsRetrievalResult> recommendations = new ArrayList<>();
    // Node count from the config, used later to check whether every node answered.
    int numNodes = universeConfig.getUniverseNodeConfigList().size();
    List<PerfAdvisorScriptResponse> perfAdvisorScriptResponseList = new ArrayList<>();
    List<DbQueryPushdownTask> dbQueryPushdownTasks = new ArrayList<>();
    // Tasks follow the order of the node config list, and invokeAll returns futures in that same
    // order.
    for (UniverseNodeConfigInterface nodeConfig : universeConfig.getUniverseNodeConfigList()) {
      DbQueryPushdownTask dbQueryPushdownTask = getDbQueryPushdownTask(
          nodeConfig,
          universeConfig.getPerfAdvisorScriptConfig(),
          universeConfig.getPerfAdvisorScriptDestPath()
      );
      dbQueryPushdownTasks.add(dbQueryPushdownTask);
    }

    try {
      // invokeAll blocks until every task has completed or failed, so the responses are final
      // before any parsing starts.
      List<Future<PerfAdvisorScriptResponse>> futures = getExecutorService().invokeAll
          (dbQueryPushdownTasks);
      for (Future<PerfAdvisorScriptResponse> future : futures) {
        // A node whose task failed is logged and left out. The response list can then be shorter
        // than numNodes.
        try {
          perfAdvisorScriptResponseList.add(future.get());
        } catch (Exception e) {
          log.error("Error while getting perf advisor script response", e);
        }
      }
    } catch (Exception e) {
      log.warn("Exception while running db query pushdown script", e);
    }

    // Parse and fetch recommendations from the perf advisor script response
    if (universeConfig.getPerfAdvisorScriptConfig().getRecommendationTypes()
        .contains(PerformanceRecommendation.RecommendationType.UNUSED_INDEX)
        && perfAdvisorScriptResponseList.size() == numNodes) {
      recommendations.add(
          parseAndFetchUnusedIndexRecommendations(universeConfig, perfAdvisorScriptResponseList));
    }
    // Range sharding needs just one response, since the parser reads only the first.
    if (universeConfig.getPerfAdvisorScriptConfig().getRecommendationTypes()
        .contains(PerformanceRecommendation.RecommendationType.RANGE_SHARDING)
        && !perfAdvisorScriptResponseList.isEmpty()) {
      recommendations.add(parseAndFetchRangeShardingRecommendations(universeConfig,
          perfAdvisorScriptResponseList));
    }

    return recommendations;
  }

  /**
   * Counts how often each database.schema.index key appears across all responses. A recommendation
   * is emitted at the moment a count reaches numNodes. Example: with 3 nodes, "db.public.idx"
   * reported by all three is emitted while the third response is processed and takes that
   * response's timestamp. Counting does not track which node reported a key, so a repeat inside
   * one response also counts.
   */
  @Override
  public RecommendationsRetrievalResult parseAndFetchUnusedIndexRecommendations(
      UniverseConfig universeConfig,
      List<PerfAdvisorScriptResponse> perfAdvisorScriptResponseList) {
    List<PerformanceRecommendation> performanceRecommendations = new ArrayList<>();
    Map<String, Integer> indexNameCount = new HashMap<>();
    int numNodes = universeConfig.getUniverseNodeConfigList().size();
    for (PerfAdvisorScriptResponse perfAdvisorScriptResponse : perfAdvisorScriptResponseList) {
      for (RecommendationTypeData<?> data : perfAdvisorScriptResponse.getData()) {
        // Exact class comparison: only UnusedIndexesRecommendationData itself matches, and
        // subclasses are skipped.
        if (data.getClass().equals(UnusedIndexesRecommendationData.class)) {
          for (UnusedIndexesRecommendationData.UnusedIndexesRecommendationDataItem unusedIndexData :
              ((UnusedIndexesRecommendationData) data).getRecommendationTypeDataItems()) {
            UnusedIndexesRecommendationData.RecommendationData recommendationData =
                unusedIndexData.getRecommendationData();
            String databaseName = recommendationData.getDatabaseName();
            String tableName = recommendationData.getTableName();
            String schemaName = recommendationData.getSchemaName();
            // A fully qualified key, so indexes with the same name in different schemas or
            // databases are counted separately.
            String indexName = String.format("%s.%s.%s", databaseName, schemaName,
                recommendationData.getIndexName());
            // A key seen for the first time starts at 1.
            indexNameCount.compute(indexName, (name, count) -> count == null ? 1 : count + 1);
            // Converts the item into a generic map with the Jackson mapper, so it can be stored as
            // recommendation details.
            Map<String, Object> recommendationInfo =
                apiHelper.getMapper().convertValue(recommendationData,
                    new TypeReference<Map<String, Object>>() {
                    });
            // Exact equality means the index is emitted once, when its count hits numNodes. Later
            // sightings push the count past numNodes and add nothing.
            if (indexNameCount.get(indexName) == numNodes) {
              PerformanceRecommendation performanceRecommendation =
                  Utils.createPerformanceRecommendation(
                      universeConfig,
                      PerformanceRecommendation.RecommendationType.UNUSED_INDEX,
                      indexName,
                      String.format(
                          PerformanceRecommendation.RecommendationType
                              .UNUSED_INDEX
                              .getObservation(),
                          tableName,
                          databaseName
                      ),
                      recommendationInfo,
                      OffsetDateTime.parse(perfAdvisorScriptResponse.getTimestamp(),
                          DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
              performanceRecommendations.add(performanceRecommendation);
            }
          }
        }
      }
    }
    // Built even when no index qualified. That still marks earlier UNUSED_INDEX recommendations as
    // stale when the results are saved.
    return RecommendationsRetrievalResult.builder()
        .recommendations(performanceRecommendations)
        .recommendationType(PerformanceRecommendation.RecommendationType.UNUSED_INDEX).build();
  }

  /**
   * Uses only the first script response and turns every range-sharding item in it into one
   * recommendation, without removing duplicates. The target is the database.schema.index key.
   */
  @Override
  public RecommendationsRetrievalResult parseAndFetchRangeShardingRecommendations(
      UniverseConfig universeConfig,
      List<PerfAdvisorScriptResponse> perfAdvisorScriptResponseList) {
    List<PerformanceRecommendation> performanceRecommendations = new ArrayList<>();
    // get(0) throws on an empty list. getDBQueryDataBasedRecommendations calls this only when at
    // least one response exists.
    PerfAdvisorScriptResponse perfAdvisorScriptResponse = perfAdvisorScriptResponseList.get(0);
    for (RecommendationTypeData<?> data : perfAdvisorScriptResponse.getData()) {
      // Exact class comparison, as in the unused-index parser.
      if (data.getClass()
          .equals(RangeShardingRecommendationData.class)) {
        for (RangeShardingRecommendationData.RangeShardingRecommendationDataItem rangeShardingData :
            ((RangeShardingRecommendationData) data).getRecommendationTypeDataItems()) {
          RangeShardingRecommendationData.RecommendationData recommendationData =
              rangeShardingData.getRecommendationData();
          String databaseName = recommendationData.getDatabaseName();
          String tableName = recommendationData.getTableName();
          String schemaName = recommendationData.getSchemaName();
          String indexName = String.format("%s.%s.%s", databaseName, schemaName,
              recommendationData.getIndexName());
          Map<String, Object> recommendationInfo =
              apiHelper.getMapper().convertValue(recommendationData,
                  new TypeReference<Map<String, Object>>() {
                  });
          // Each item is stamped with the timestamp of the first response, in the same ISO offset
          // form required above.
          PerformanceRecommendation performanceRecommendation =
              Utils.createPerformanceRecommendation(
                  universeConfig,
                  PerformanceRecommendation.RecommendationType.RANGE_SHARDING,
                  indexName,
                  String.format(
                      PerformanceRecommendation.RecommendationType.RANGE_SHARDING
                          .getObservation(),
                      tableName,
                      databaseName
                  ),
                  recommendationInfo,
                  OffsetDateTime.parse(perfAdvisorScriptResponse.getTimestamp(),
                      DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
              );
          performanceRecommendations.add(performanceRecommendation);
        }
      }
    }
    return RecommendationsRetrievalResult.builder()
        .recommendations(performanceRecommendations)
        .recommendationType(PerformanceRecommendation.RecommendationType.RANGE_SHARDING).build();
  }

  /**
   * Submits the six metric checks at once and collects them in the order they were submitted. A
   * result that is null, flagged as an error or thrown is left out.
   */
  @Override
  public List<RecommendationsRetrievalResult> getTimeseriesDataBasedRecommendations(
      UniverseConfig universeConfig) {
    List<RecommendationsRetrievalResult> recommendations = new ArrayList<>();
    ExecutorService executorService = getExecutorService();
    List<Future<RecommendationsRetrievalResult>> futures = new ArrayList<>();

    futures.add(executorService.submit(() -> getQueryLoadSkewRecommendations(universeConfig)));
    futures.add(executorService.submit(() -> getConnectionSkewRecommendations(universeConfig)));
    futures.add(executorService.submit(() -> getCpuUsageRecommendations(universeConfig)));
    futures.add(executorService.submit(() -> getCpuSkewRecommendations(universeConfig)));
    futures.add(executorService.submit(()
        -> getRejectedConnectionsRecommendations(universeConfig)));
    futures.add(executorService.submit(() -> getHotShardRecommendations(universeConfig)));

    // Each get blocks until its check finishes. Calling it again on a completed future returns the
    // same value.
    for (Future<RecommendationsRetrievalResult> future : futures) {
      try {
        // Error results are dropped here, so their types never reach saveGeneratedRecommendations
        // and stored recommendations of those types stay as they are.
        if (future.get() != null && !future.get().getError()) {
          recommendations.add(future.get());
        }
      } catch (InterruptedException | ExecutionException e) {
        log.error("Error while getting timeseries data based recommendations", e);
      }
    }
    return recommendations;
  }

  /**
   * Finds the node with the most YSQL statements over the window and compares it with the average
   * of the other nodes. The result is also broken down per statement type. At most one
   * recommendation is produced.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getQueryLoadSkewRecommendations(
      UniverseConfig universeConfig) {
    // Get metric based cases
    int numNodes = universeConfig.getUniverseNodeConfigList().size();

    // With one node there is nothing to compare against. Returning here also avoids dividing by
    // numNodes - 1 = 0 below.
    if (numNodes == 1) {
      // Can't compare load vs. other nodes if this is the only node
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW).build();
    }

    UUID universeUUID = universeConfig.getUniverseUUID();
    int intervalMins =
        universeConfig.getRuntimeConfig().getInt(QUERY_SKEW_INTERVAL_PATH);
    // Rounded count of insert, select, update and delete RPCs per node and statement method over
    // the last intervalMins minutes, limited to this universe's YSQL server.
    String metricQuery = String.format(
        "round(sum by (exported_instance, service_method, universe_uuid)(increase("
            + "rpc_latency_count{universe_uuid='%s', export_type='ysql_export', server_type"
            + "='yb_ysqlserver', service_type='SQLProcessor', service_method=~'InsertStmt|SelectStmt"
            + "|UpdateStmt|DeleteStmt'}[%dm])))",
        universeUUID, intervalMins);
    Map<String, String> queryParam = new HashMap<>();
    queryParam.put("query", metricQuery);
    MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(queryParam);
    MetricResponse metricResponse;
    // A failed fetch returns an error result, so earlier QUERY_LOAD_SKEW recommendations are not
    // marked stale.
    try {
      metricResponse = metricQueryExecutor.getMetrics();
    } catch (Exception e) {
      log.error("Error while getting query load distribution metric data", e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }

    // A missing or non-success status falls through to the error return at the end of the method.
    if (metricResponse.getStatus() != null
        && metricResponse.getStatus().equals(MetricResponse.Status.SUCCESS)) {
      Map<String, Double> highestQueryLoadInfo = new HashMap<>();
      Map<String, Double> averageOfOtherNodesQueryLoadInfo = new HashMap<>();
      Map<String, Map<String, Double>> nodeToQueryLoadInfoMapping = new HashMap<>();
      List<MetricResponse.Result> result = metricResponse.getData().getResult();
      // We need to group the query load by node name so that we can determine if there is a node
      // with higher query load vs others
      for (MetricResponse.Result nodeResult : result) {
        String nodeName = (String) nodeResult.getMetric().get(EXPORTED_INSTANCE_LABEL);
        String serviceMethod = (String) nodeResult.getMetric().get("service_method");
        // Index 1 of a PromQL instant-vector value holds the sample as a string; index 0 is the
        // timestamp.
        Double value = Double.parseDouble((String) nodeResult.getValue().get(1));
        // Creates the node's map on its first series, so every map in nodeToQueryLoadInfoMapping
        // has at least one entry.
        nodeToQueryLoadInfoMapping.putIfAbsent(nodeName, new HashMap<>());
        Map<String, Double> queryLoadInfo = nodeToQueryLoadInfoMapping.get(nodeName);
        queryLoadInfo.put(serviceMethod, value);
      }

      String nodeWithHighestQueryLoad = null;
      double totalQueriesForHighestQueryLoadNode = 0;
      double totalQueries = 0;

      // Determine which node has highest query load.
      for (Map.Entry<String, Map<String, Double>> entry : nodeToQueryLoadInfoMapping.entrySet()) {
        String nodeName = entry.getKey();
        Map<String, Double> queryLoadInfo = entry.getValue();
        // Stream over queryLoadInfo map to get the total number of queries for the current node
        double totalQueriesForNode = queryLoadInfo.values().stream().reduce(Double::sum).get();
        totalQueries += totalQueriesForNode;
        // Strict comparison: when two nodes tie, the one reached first in HashMap iteration order
        // wins.
        if (totalQueriesForNode > totalQueriesForHighestQueryLoadNode) {
          totalQueriesForHighestQueryLoadNode = totalQueriesForNode;
          nodeWithHighestQueryLoad = nodeName;
          highestQueryLoadInfo = queryLoadInfo;
        }
      }

      int minQueriesPerHour =
          universeConfig.getRuntimeConfig().getInt(QUERY_SKEW_MIN_QUERIES_PATH);

      // Check if there are enough queries on the node with highest query load
      if (totalQueriesForHighestQueryLoadNode < minQueriesPerHour) {
        // There are not enough queries on the node with highest query load
        return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
            .recommendationType(PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW)
            .build();
      }

      // Calculate the average query load for the other nodes
      for (Map.Entry<String, Map<String, Double>> entry : nodeToQueryLoadInfoMapping.entrySet()) {
        String nodeName = entry.getKey();
        Map<String, Double> queryLoadInfo = entry.getValue();
        if (nodeName.equals(nodeWithHighestQueryLoad)) {
          continue;
        }
        for (Map.Entry<String, Double> queryLoadInfoEntry : queryLoadInfo.entrySet()) {
          String queryType = queryLoadInfoEntry.getKey();
          Double queryLoad = queryLoadInfoEntry.getValue();
          averageOfOtherNodesQueryLoadInfo.putIfAbsent(queryType, 0.0);
          averageOfOtherNodesQueryLoadInfo.put(queryType,
              averageOfOtherNodesQueryLoadInfo.get(queryType) + queryLoad);
        }
      }
      for (Map.Entry<String, Double> entry : averageOfOtherNodesQueryLoadInfo.entrySet()) {
        String queryType = entry.getKey();
        Double queryLoad = entry.getValue();
        // Divides by the configured node count minus one, not by the number of nodes that
        // reported. A node with no series therefore counts as zero load.
        averageOfOtherNodesQueryLoadInfo.put(queryType, queryLoad / (numNodes - 1));
      }

      // Example: 3 nodes with totals 300, 100 and 100 give totalQueries 500 and an average of (500
      // - 300) / 2 = 100 for the others.
      double averageOfOtherNodes = (totalQueries - totalQueriesForHighestQueryLoadNode)
          / (numNodes - 1);
      // Continuing the example: (300 - 100) / 100 * 100 = 200 percent. If the other nodes average
      // 0, the result is Infinity, which percentageString renders as "significantly".
      double percentageHigherThanAverage =
          (totalQueriesForHighestQueryLoadNode - averageOfOtherNodes) / averageOfOtherNodes * 100;
      double threshold =
          universeConfig.getRuntimeConfig().getDouble(QUERY_SKEW_THRESHOLD_PATH);

      // Inclusive threshold: a skew exactly equal to the threshold is reported.
      if (percentageHigherThanAverage < threshold) {
        return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
            .recommendationType(PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW)
            .build();
      }
      Map<String, Object> recommendationInfo = new HashMap<>();
      recommendationInfo.put("node_with_highest_query_load_details", highestQueryLoadInfo);
      recommendationInfo.put("other_nodes_average_query_load_details",
          averageOfOtherNodesQueryLoadInfo);
      // The observation is filled with the node, the percentage to two decimals, the number of
      // other nodes and the window.
      PerformanceRecommendation performanceRecommendation =
          Utils.createPerformanceRecommendation(universeConfig,
              PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW,
              nodeWithHighestQueryLoad, String.format(
                  PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW.getObservation(),
                  nodeWithHighestQueryLoad, percentageString(percentageHigherThanAverage, 2),
                  numNodes - 1, intervalMins),
              recommendationInfo, Utils.nowTruncatedToMicros());

      return RecommendationsRetrievalResult.builder().recommendations(Collections.singletonList(
              performanceRecommendation))
          .recommendationType(PerformanceRecommendation.RecommendationType.QUERY_LOAD_SKEW)
          .build();
    }
    log.error("Invalid metric query result while getting query load distribution metric data");
    return RecommendationsRetrievalResult.builder().error(true).build();
  }

  /**
   * Compares the node with the most YSQL connections against the average of the other nodes. It
   * emits at most one CONNECTION_SKEW recommendation, which includes the per-node counts.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getConnectionSkewRecommendations(
      UniverseConfig universeConfig) {
    // Get metric based cases
    int numNodes = universeConfig.getUniverseNodeConfigList().size();

    // Returning here also avoids the division by numNodes - 1 further down.
    if (numNodes == 1) {
      // Can't compare connections vs. other nodes if this is the only node
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.CONNECTION_SKEW)
          .build();
    }

    UUID universeUUID = universeConfig.getUniverseUUID();

    String nodeNameWithHighestConnectionCount = null;
    double highestConnectionCount = 0;
    double totalConnectionCount = 0;
    Map<String, Double> nodeToConnectionCountMapping = new HashMap<>();

    int intervalMins =
        universeConfig.getRuntimeConfig().getInt(CONNECTION_SKEW_INTERVAL_PATH);
    // Per instance, sums the peak of each connection series over the window and subtracts the
    // number of series, so each series adds its peak minus one. Example: two series peaking at 5
    // and 7 give 12 - 2 = 10.
    String metricQuery = String.format("(sum by(exported_instance, universe_uuid) "
            + "(max_over_time (yb_ysqlserver_connection_total{universe_uuid='%s'}[%dm])))"
            + " - (count by(exported_instance, universe_uuid) "
            + "(max_over_time (yb_ysqlserver_connection_total{universe_uuid='%s'}[%dm])))",
        universeUUID, intervalMins, universeUUID, intervalMins);
    Map<String, String> queryParam = new HashMap<>();
    queryParam.put("query", metricQuery);
    MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(queryParam);
    MetricResponse metricResponse;
    try {
      metricResponse = metricQueryExecutor.getMetrics();
    } catch (Exception e) {
      log.error("Error while getting connection distribution metric data", e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }

    if (metricResponse.getStatus() != null
        && metricResponse.getStatus().equals(MetricResponse.Status.SUCCESS)) {

      for (MetricResponse.Result result : metricResponse.getData().getResult()) {
        String nodeName = (String) result.getMetric().get(EXPORTED_INSTANCE_LABEL);
        double nodeConnectionCount = Double.parseDouble((String) result.getValue().get(1));
        // Keeps every node's count for the details map as well as the running total and the
        // maximum.
        nodeToConnectionCountMapping.put(nodeName, nodeConnectionCount);
        totalConnectionCount += nodeConnectionCount;
        // Strict comparison, so a node whose count is 0 never becomes the highest. The name stays
        // null if no node is above 0.
        if (nodeConnectionCount > highestConnectionCount) {
          highestConnectionCount = nodeConnectionCount;
          nodeNameWithHighestConnectionCount = nodeName;
        }
      }
    } else {
      log.error("Invalid metric query result while getting connection "
          + "distribution metric data");
      // A failed status returns an error result, so stored CONNECTION_SKEW recommendations are
      // left untouched.
      return RecommendationsRetrievalResult.builder().error(true).build();
    }

    int minConnections =
        universeConfig.getRuntimeConfig().getInt(CONNECTION_SKEW_MIN_CONNECTIONS_PATH);

    // A nearly idle universe is skipped, however uneven its connections are.
    if (highestConnectionCount < minConnections) {
      // There are not enough connections on the node with highest connection count
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.CONNECTION_SKEW)
          .build();
    }

    // Example: numNodes 3 with counts 50, 10 and 10 gives (70 - 50) / 2 = 10, then (50 - 10) / 10
    // * 100 = 400 percent. Nodes missing from the result count as zero in this average.
    double averageOfOtherNodes = (totalConnectionCount - highestConnectionCount) / (numNodes - 1);
    double percentageHigherThanAverage =
        (highestConnectionCount - averageOfOtherNodes) / averageOfOtherNodes * 100;
    double threshold =
        universeConfig.getRuntimeConfig().getDouble(CONNECTION_SKEW_THRESHOLD_PATH);

    if (percentageHigherThanAverage < threshold) {
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.CONNECTION_SKEW)
          .build();
    }
    Map<String, Object> recommendationInfo = new HashMap<>();
    recommendationInfo.put("node_with_highest_connection_count",
        nodeNameWithHighestConnectionCount);
    recommendationInfo.put("avg_connection_count_of_other_nodes", averageOfOtherNodes);
    recommendationInfo.put("details", nodeToConnectionCountMapping);
    // The observation gets the node, the percentage to two decimals, the number of other nodes and
    // the window in minutes.
    PerformanceRecommendation performanceRecommendation =
        Utils.createPerformanceRecommendation(universeConfig,
            PerformanceRecommendation.RecommendationType.CONNECTION_SKEW,
            nodeNameWithHighestConnectionCount, String.format(
                PerformanceRecommendation.RecommendationType.CONNECTION_SKEW.getObservation(),
                nodeNameWithHighestConnectionCount, percentageString(percentageHigherThanAverage, 2),
                numNodes - 1, intervalMins),
            recommendationInfo, Utils.nowTruncatedToMicros());
    return RecommendationsRetrievalResult.builder()
        .recommendations(Collections.singletonList(performanceRecommendation))
        .recommendationType(PerformanceRecommendation.RecommendationType.CONNECTION_SKEW).build();
  }

  /**
   * Reports the single node or pod with the highest CPU percentage when it exceeds the configured
   * threshold. Any exception, including a parse error or a missing runtime-config key, becomes an
   * error result.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getCpuUsageRecommendations(
      UniverseConfig universeConfig) {
    List<PerformanceRecommendation> recommendationList = new ArrayList<>();
    HashMap<String, String> params = new HashMap<>();
    // Empty until some node reports CPU above 0.0.
    String nodeNameWithHighestCpu = "";
    double nodeHighestCpu = 0.0;
    UUID universeUUID = universeConfig.getUniverseUUID();
    try {
      int intervalMins =
          universeConfig.getRuntimeConfig().getInt(CPU_USAGE_INTERVAL_PATH);
      // Holds the placeholders for both templates. Each template references only its own, and keys
      // it does not reference are ignored.
      Map<String, String> querySubMap = new HashMap<>();
      querySubMap.put("universeUuid", universeUUID.toString());
      querySubMap.put("k8sNamespaces", getK8SNamespaces(universeConfig));
      querySubMap.put("interval", String.valueOf(intervalMins));
      StringSubstitutor sub = new StringSubstitutor(querySubMap);
      // The template, and later the label and wording, are chosen from whether any node has a
      // Kubernetes namespace.
      String resolvedQueryString = sub.replace(getCpuUsageQueryTemplate(universeConfig));
      params.put("query", resolvedQueryString);

      OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
      // The current UTC time in epoch seconds, passed to the executor as the "start" parameter.
      params.put("start", String.valueOf(now.toEpochSecond()));
      MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(params);

      MetricResponse response = metricQueryExecutor.getMetrics();
      MetricResponse.Data metricData = response.getData();
      // Only a VECTOR result is read. Null data or another result type leaves nodeHighestCpu at
      // 0.0, so a recommendation would then need a negative threshold.
      if ((metricData != null)
          && metricData.getResultType().equals(MetricResponse.ResultType.VECTOR)) {
        double currentNodeCpuValue = 0.0;
        for (MetricResponse.Result nodeResult: metricData.getResult()) {
          // The node is identified by exported_instance for plain nodes and by pod_name for pods.
          String nodeName = (String)nodeResult.getMetric().get(getNodeOrPodLabelName(universeConfig));
          List<Object> metricValueTuple = nodeResult.getValue();
          if (metricValueTuple.get(1) instanceof String) {
            currentNodeCpuValue = Double.valueOf((String)metricValueTuple.get(1));
          }

          if (currentNodeCpuValue > nodeHighestCpu) {
            nodeHighestCpu = currentNodeCpuValue;
            nodeNameWithHighestCpu = nodeName;
          }
        }
      }
      double cpuUsageThreshold = universeConfig.getRuntimeConfig().getDouble(CPU_USAGE_THRESHOLD_PATH);
      // Example: a threshold of 90 and a hottest node at 95.0 produces one CPU_USAGE
      // recommendation. A node at exactly 90.0 does not.
      if (nodeHighestCpu > cpuUsageThreshold) {
        Map<String, Object> recommendationInfo = new HashMap<>();
        recommendationInfo.put("highestNodeName", nodeNameWithHighestCpu);
        recommendationInfo.put("highestNodeCpu", nodeHighestCpu);
        recommendationInfo.put("timeInterval", intervalMins);
        // Formatted with one decimal for the percentage and for the threshold, and with "Node" or
        // "Pod" as the capitalised subject.
        PerformanceRecommendation performanceRecommendation =
            Utils.createPerformanceRecommendation(universeConfig,
                PerformanceRecommendation.RecommendationType.CPU_USAGE,
                nodeNameWithHighestCpu, String.format(
                    PerformanceRecommendation.RecommendationType.CPU_USAGE.getObservation(),
                    getNodeOrPod(universeConfig, true), nodeNameWithHighestCpu,
                    percentageString(nodeHighestCpu, 1), intervalMins,
                    percentageString(cpuUsageThreshold, 1)),
                recommendationInfo, Utils.nowTruncatedToMicros());
        recommendationList.add(performanceRecommendation);
      }
    } catch (Exception e) {
      log.error("Failed to get CPU usage for universe " + universeUUID, e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }
    return RecommendationsRetrievalResult.builder().recommendations(recommendationList)
        .recommendationType(PerformanceRecommendation.RecommendationType.CPU_USAGE).build();
  }

  /**
   * Same CPU query as getCpuUsageRecommendations, but compares the hottest node against the
   * average of the others. The count of nodes comes from the result series rather than the config.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getCpuSkewRecommendations(
      UniverseConfig universeConfig) {
    // Clusters with one node or none return an empty result before any query is sent.
    if (universeConfig.getUniverseNodeConfigList().size() <= 1) {
      log.info("Skipping single-node cluster since no CPU skew possible..");
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.CPU_SKEW)
          .build();
    }
    List<PerformanceRecommendation> recommendationList = new ArrayList<>();
    HashMap<String, String> params = new HashMap<>();
    UUID universeUUID = universeConfig.getUniverseUUID();
    String nodeNameWithHighestCpu = "";
    double nodeHighestCpu = 0.0;
    double totalNodesCpuPartialSum = 0.0;
    // Counts result series, so nodes missing from the metrics do not lower the average as they do
    // in the query and connection checks.
    int numNodesCounted = 0;
    try {
      int intervalMins =
          universeConfig.getRuntimeConfig().getInt(CPU_SKEW_INTERVAL_PATH);
      Map<String, String> querySubMap = new HashMap<>();
      querySubMap.put("universeUuid", universeUUID.toString());
      querySubMap.put("k8sNamespaces", getK8SNamespaces(universeConfig));
      querySubMap.put("interval", String.valueOf(intervalMins));
      StringSubstitutor sub = new StringSubstitutor(querySubMap);
      String resolvedQueryString = sub.replace(getCpuUsageQueryTemplate(universeConfig));
      params.put("query", resolvedQueryString);

      OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
      params.put("start", String.valueOf(now.toEpochSecond()));
      MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(params);

      MetricResponse response = metricQueryExecutor.getMetrics();
      MetricResponse.Data metricData = response.getData();
      if ((metricData != null)
          && metricData.getResultType().equals(MetricResponse.ResultType.VECTOR)) {
        double currentNodeCpuValue = 0.0;
        for (MetricResponse.Result nodeResult: metricData.getResult()) {
          String nodeName = (String)nodeResult.getMetric().get(getNodeOrPodLabelName(universeConfig));
          List<Object> metricValueTuple = nodeResult.getValue();
          if (metricValueTuple.get(1) instanceof String) {
            currentNodeCpuValue = Double.valueOf((String)metricValueTuple.get(1));
          }

          if (currentNodeCpuValue > nodeHighestCpu) {
            nodeHighestCpu = currentNodeCpuValue;
            nodeNameWithHighestCpu = nodeName;
          }
          // Every series is added, including the hottest. The hottest is subtracted back out when
          // the average is computed.
          totalNodesCpuPartialSum += currentNodeCpuValue;
          ++numNodesCounted;
        }
      }
      // Check if CPU usage of the hottest node is above the cpuSkewMinUsage threshold.
      double minCpuUsage = universeConfig.getRuntimeConfig()
          .getDouble(CPU_SKEW_MIN_USAGE_PATH);
      // Gates on the hottest node's own CPU before skew is considered, so low absolute load is
      // never reported as skew.
      if (nodeHighestCpu < minCpuUsage) {
        // Hottest target node CPU usage is below the minimum threshold
        return RecommendationsRetrievalResult.builder()
            .recommendations(new ArrayList<>())
            .recommendationType(PerformanceRecommendation.RecommendationType.CPU_SKEW).build();
      }
      // At least two series are needed for an "other nodes" average. With fewer, the method
      // returns an empty but successful result.
      if (numNodesCounted > 1) {
        // Example: CPU 90, 30 and 30 give (150 - 90) / 2 = 30, then (90 - 30) / 30 * 100 = 200
        // percent.
        double avgOtherNodes = (totalNodesCpuPartialSum - nodeHighestCpu) / (numNodesCounted - 1);
        double percentageHigherThanAverage = (nodeHighestCpu - avgOtherNodes) / (avgOtherNodes) * 100;
        double threshold =
            universeConfig.getRuntimeConfig().getDouble(CPU_SKEW_THRESHOLD_PATH);
        // Inclusive threshold, unlike the strict comparison used for hot shards.
        if (percentageHigherThanAverage >= threshold) {
          log.info(String.format(
              "Detected CPU skew: node \"%s\" has CPU = %f, other %d nodes' average CPU = %f",
              nodeNameWithHighestCpu, nodeHighestCpu, numNodesCounted - 1, avgOtherNodes));
          Map<String, Object> recommendationInfo = new HashMap<>();
          recommendationInfo.put("highestNodeName", nodeNameWithHighestCpu);
          recommendationInfo.put("highestNodeCpu", nodeHighestCpu);
          recommendationInfo.put("otherNodesAvgCpu", avgOtherNodes);
          recommendationInfo.put("otherNodeCount", numNodesCounted - 1);
          recommendationInfo.put("timeInterval", intervalMins);
          PerformanceRecommendation performanceRecommendation =
              Utils.createPerformanceRecommendation(universeConfig,
                  PerformanceRecommendation.RecommendationType.CPU_SKEW,
                  nodeNameWithHighestCpu, String.format(
                      PerformanceRecommendation.RecommendationType.CPU_SKEW.getObservation(),
                      getNodeOrPod(universeConfig, true), nodeNameWithHighestCpu,
                      percentageString(100.0 * ((nodeHighestCpu / avgOtherNodes) - 1), 1),
                      numNodesCounted - 1,
                      getNodeOrPod(universeConfig, false),
                      intervalMins),
                  recommendationInfo, Utils.nowTruncatedToMicros());
          recommendationList.add(performanceRecommendation);
        }
      }
      // Returned even when empty, so successful runs without skew retire older CPU_SKEW
      // recommendations.
      return RecommendationsRetrievalResult.builder().recommendations(recommendationList)
          .recommendationType(PerformanceRecommendation.RecommendationType.CPU_SKEW)
          .build();
    } catch (Exception e) {
      log.error("Failed to get CPU skew for universe " + universeUUID
          + ". Exception while parsing async metric calls", e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }
  }

  /**
   * Sums the over-limit connection rejections of all nodes over the window. If the sum reaches the
   * threshold, it emits one recommendation naming the node with the most rejections.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getRejectedConnectionsRecommendations(
      UniverseConfig universeConfig) {
    UUID universeUUID = universeConfig.getUniverseUUID();
    int rejectedConnThreshold =
        universeConfig.getRuntimeConfig().getInt(REJECTED_CONNECTIONS_THRESHOLD_PATH);
    int intervalMins =
        universeConfig.getRuntimeConfig().getInt(REJECTED_CONNECTIONS_INTERVAL_PATH);
    // Increase of yb_ysqlserver_connection_over_limit_total per instance for server-level series
    // of this universe.
    String metricQuery = String.format("sum by (exported_instance, universe_uuid)"
            + "(increase(yb_ysqlserver_connection_over_limit_total{universe_uuid="
            + "'%s', metric_type='server'}[%dm]))",
        universeUUID, intervalMins);
    Map<String, String> queryParam = new HashMap<>();
    queryParam.put("query", metricQuery);
    MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(queryParam);
    MetricResponse metricResponse;
    try {
      metricResponse = metricQueryExecutor.getMetrics();
    } catch (Exception e) {
      log.error("Error while getting rejected connections metric data", e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }
    if (metricResponse.getStatus() != null
        && metricResponse.getStatus().equals(MetricResponse.Status.SUCCESS)) {
      List<MetricResponse.Result> result = metricResponse.getData().getResult();
      int sumRejectedConnections = 0;
      String nodeHighestRejectedConn = "";
      int highestNodeRejectedConnNum = 0;
      for (MetricResponse.Result nodeResult : result) {
        String nodeName = (String) nodeResult.getMetric().get(EXPORTED_INSTANCE_LABEL);
        // Truncates each node's value to an int, for example 2.9 becomes 2, before it is added or
        // compared.
        int currentNodeMetricData =
            (int) Double.parseDouble((String) nodeResult.getValue().get(1));
        // Strict comparison: ties keep the first node seen, and the name stays empty if no node
        // has more than 0.
        if (currentNodeMetricData > highestNodeRejectedConnNum) {
          nodeHighestRejectedConn = nodeName;
          highestNodeRejectedConnNum = currentNodeMetricData;
        }
        sumRejectedConnections += currentNodeMetricData;
      }

      // The decision uses the universe-wide sum. Example: with a threshold of 10 and nodes at 4, 3
      // and 3, the sum of 10 is enough.
      if (sumRejectedConnections < rejectedConnThreshold) {
        // The sum of rejected connections from all nodes is less than threshold
        return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
            .recommendationType(PerformanceRecommendation.RecommendationType
                .REJECTED_CONNECTIONS).build();
      }
      Map<String, Object> recommendationInfo = new HashMap<>();
      recommendationInfo.put("highestRejectedConnNodeName", nodeHighestRejectedConn);
      recommendationInfo.put("highestRejectedConnCount", highestNodeRejectedConnNum);
      // The observation is filled with the total count, the universe UUID and the window, while
      // the target is the worst node.
      PerformanceRecommendation performanceRecommendation =
          Utils.createPerformanceRecommendation(universeConfig,
              PerformanceRecommendation.RecommendationType.REJECTED_CONNECTIONS,
              nodeHighestRejectedConn, String.format(
                  PerformanceRecommendation.RecommendationType.REJECTED_CONNECTIONS.getObservation(),
                  sumRejectedConnections, universeUUID, intervalMins),
              recommendationInfo, Utils.nowTruncatedToMicros());
      return RecommendationsRetrievalResult.builder()
          .recommendations(Collections.singletonList(performanceRecommendation))
          .recommendationType(PerformanceRecommendation.RecommendationType
              .REJECTED_CONNECTIONS).build();
    }
    log.error("Invalid metric query result while getting rejected connections metric data");
    return RecommendationsRetrievalResult.builder().error(true).build();
  }

  /**
   * Runs the hot-shard comparison twice, once for writes and once for reads, and merges the two
   * results.
   */
  @VisibleForTesting
  protected RecommendationsRetrievalResult getHotShardRecommendations(
      UniverseConfig universeConfig) {
    int numNodes = universeConfig.getUniverseNodeConfigList().size();
    // With one node there is no other node to compare a table's activity against.
    if (numNodes == 1) {
      // Can't compare queries vs. other nodes if this is the only node
      return RecommendationsRetrievalResult.builder().recommendations(new ArrayList<>())
          .recommendationType(PerformanceRecommendation.RecommendationType.HOT_SHARD).build();
    }

    // Writes use the ql_write_latency_count metric and reads use the rocksdb_db_iter_bytes_read
    // metric. Each call reads its own thresholds and can fail on its own.
    RecommendationsRetrievalResult writeRecommendationsRetrievalResult =
        generateHotShardRecommendations(universeConfig, "ql_write_latency_count", "Writes");
    RecommendationsRetrievalResult readRecommendationsRetrievalResult =
        generateHotShardRecommendations(universeConfig, "rocksdb_db_iter_bytes_read", "Reads");
    return RecommendationsRetrievalResult.appendRecommendationsRetrievalResult(
        writeRecommendationsRetrievalResult, readRecommendationsRetrievalResult);
  }

  /**
   * For each table, finds the node with the highest metric increase over the window. It emits one
   * HOT_SHARD recommendation for every table where that node exceeds both the percentage threshold
   * and the minimum activity.
   */
  protected RecommendationsRetrievalResult generateHotShardRecommendations(
      UniverseConfig universeConfig, String metricName, String metricType) {

    UUID universeUUID = universeConfig.getUniverseUUID();

    // Key: table/database name pair; value: node to metric data mapping
    Map<Pair<String, String>, Map<String, Double>> metricDataMap = new HashMap<>();

    // Increase of the given metric per table, namespace and instance for this universe. The system
    // and system_platform namespaces and series with an empty namespace are left out.
    String metricQuery = String.format("sum by(table_name, namespace_name, exported_instance)"
            + "(increase(%s{universe_uuid='%s', namespace_name!='system', "
            + "namespace_name!='system_platform', namespace_name!=''}[%dm]))",
        metricName, universeUUID,
        universeConfig.getRuntimeConfig().getInt(HOT_SHARD_INTERVAL_PATH));
    Map<String, String> queryParam = new HashMap<>();
    queryParam.put("query", metricQuery);
    MetricQueryExecutor metricQueryExecutor = getMetricQueryExecutor(queryParam);
    MetricResponse metricResponse = null;
    try {
      metricResponse = metricQueryExecutor.getMetrics();
    } catch (Exception e) {
      String errMsg = String.format("Error while getting %s metric data", metricName);
      log.error(errMsg, e);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }

    if (metricResponse.getStatus() != null && metricResponse.getStatus().equals(
        MetricResponse.Status.SUCCESS)) {

      for (MetricResponse.Result result : metricResponse.getData().getResult()) {
        String tableName = (String) result.getMetric().get(TABLE_NAME_LABEL);
        String databaseName = (String) result.getMetric().get(DATABASE_NAME_LABEL);
        String nodeName = (String) result.getMetric().get(EXPORTED_INSTANCE_LABEL);
        double metricData = Double.parseDouble((String) result.getValue().get(1));

        Pair<String, String> tableDatabasePair = new Pair<>(tableName, databaseName);

        // getOrDefault does not store the new map, so the put below is what records a table the
        // first time it is seen.
        Map<String, Double> nodeToMetricDataMap =
            metricDataMap.getOrDefault(tableDatabasePair, new HashMap<>());
        nodeToMetricDataMap.put(nodeName, metricData);
        metricDataMap.put(tableDatabasePair, nodeToMetricDataMap);
      }
    } else {
      String errMsg = String.format("Invalid metric query result while getting %s metric data",
          metricName);
      log.error(errMsg);
      return RecommendationsRetrievalResult.builder().error(true).build();
    }

    // Any metric name other than the two known ones keeps both thresholds at zero.
    Double maxMetricThresholdPercentage = 0.0;
    int minimalMetricActivityThreshold = 0;
    if ("ql_write_latency_count".equals(metricName)) {
      maxMetricThresholdPercentage =
          universeConfig.getRuntimeConfig().getDouble(HOT_SHARD_WRITE_SKEW_THRESHOLD_PCT);
      minimalMetricActivityThreshold =
          universeConfig.getRuntimeConfig().getInt(HOT_SHARD_MIN_NODE_WRITES);
    } else if ("rocksdb_db_iter_bytes_read".equals(metricName)) {
      maxMetricThresholdPercentage =
          universeConfig.getRuntimeConfig().getDouble(HOT_SHARD_READ_SKEW_THRESHOLD_PCT);
      minimalMetricActivityThreshold =
          universeConfig.getRuntimeConfig().getInt(HOT_SHARD_MIN_NODE_READS);
    }

    List<PerformanceRecommendation> performanceRecommendations = new ArrayList<>();

    // Each table is checked on its own, so one call can produce several recommendations.
    for (Map.Entry<Pair<String, String>, Map<String, Double>> metricsDataPerTable :
        metricDataMap.entrySet()) {
      double totalMetricValue = 0;
      double highestMetricValue = 0;
      String nodeNameWithHotShard = null;
      int numMetricNodes = 0;
      String tableName = metricsDataPerTable.getKey().getFirst();
      String databaseName = metricsDataPerTable.getKey().getSecond();

      // Read once for each table. It is the same window the query used, and here it only fills the
      // observation text.
      int intervalMins = universeConfig.getRuntimeConfig().getInt(HOT_SHARD_INTERVAL_PATH);
      Map<String, Double> nodeToMetricValue = metricsDataPerTable.getValue();
      for (Map.Entry<String, Double> nodeToMetricData : nodeToMetricValue.entrySet()) {
        String nodeName = nodeToMetricData.getKey();
        double metricValue = nodeToMetricData.getValue();
        // Strict comparison, so the node name stays null when every value for the table is 0.
        if (metricValue > highestMetricValue) {
          highestMetricValue = metricValue;
          nodeNameWithHotShard = nodeName;
        }
        totalMetricValue += metricValue;
        ++numMetricNodes;
      }
      // Example: node values 1000, 100 and 100 give (1200 - 1000) / 2 = 100. A table reported by
      // one node gives 0 / 0 = NaN, which fails the comparison below.
      double averageOfOtherNodes = (totalMetricValue - highestMetricValue) / (numMetricNodes - 1);
      // Continuing the example: (1000 - 100) / 100 * 100 = 900 percent. If the other nodes are all
      // 0, the value is Infinity and passes any finite threshold.
      double percentageHigherThanAverage =
          (highestMetricValue - averageOfOtherNodes) / averageOfOtherNodes * 100;

      // Both comparisons are strict, so a value equal to either threshold produces no
      // recommendation.
      if (percentageHigherThanAverage > maxMetricThresholdPercentage
          && highestMetricValue > minimalMetricActivityThreshold) {
        Map<String, Object> hotShardRecommendationInfo = new HashMap<>();
        hotShardRecommendationInfo.put("table_name_with_hot_shard", tableName);
        hotShardRecommendationInfo.put("database_name_with_hot_shard", databaseName);
        hotShardRecommendationInfo.put("node_with_hot_shard", nodeNameWithHotShard);
        hotShardRecommendationInfo.put("hot_shard_node_operation_count", highestMetricValue);
        hotShardRecommendationInfo.put("avg_query_count_of_other_nodes", averageOfOtherNodes);
        hotShardRecommendationInfo.put("operation_count_per_node", nodeToMetricValue);

        // The observation gets the node, the percentage to two decimals, "Writes" or "Reads", the
        // number of other nodes, the table, the database and the window.
        PerformanceRecommendation performanceRecommendation =
            Utils.createPerformanceRecommendation(
                universeConfig,
                PerformanceRecommendation.RecommendationType.HOT_SHARD,
                nodeNameWithHotShard,
                String.format(
                    PerformanceRecommendation.RecommendationType.HOT_SHARD
                        .getObservation(),
                    nodeNameWithHotShard,
                    percentageString(percentageHigherThanAverage, 2),
                    metricType,
                    numMetricNodes - 1,
                    tableName, databaseName, intervalMins
                ),
                hotShardRecommendationInfo,
                Utils.nowTruncatedToMicros());
        performanceRecommendations.add(performanceRecommendation);
      }
    }

    return RecommendationsRetrievalResult.builder()
        .recommendations(performanceRecommendations)
        .recommendationType(PerformanceRecommendation.RecommendationType.HOT_SHARD).build();
  }

  /**
   * Entry point for one universe. The script phase runs first and blocks until every node task is
   * done, then the metric phase runs, and the combined results are saved together.
   */
  public void run(UniverseConfig universeConfig) {
    // Copies the universe through its builder with the injected config, because every check below
    // reads its thresholds from the runtime config.
    if (universeConfig.getRuntimeConfig() == null) {
      universeConfig = universeConfig.toBuilder()
          .runtimeConfig(config)
          .build();
    }
    List<RecommendationsRetrievalResult> recommendations = new ArrayList<>();
    recommendations.addAll(getDBQueryDataBasedRecommendations(universeConfig));
    recommendations.addAll(getTimeseriesDataBasedRecommendations(universeConfig));
    saveGeneratedRecommendations(universeConfig.getUniverseUUID(), recommendations);
  }

  @Transactional
  private void saveGeneratedRecommendations(
      UUID universeUUID, List<RecommendationsRetrievalResult> result) {

    List<PerformanceRecommendation> recommendations = new ArrayList<>();
    Set<PerformanceRecommendation.RecommendationType> staleRecommendationTypes = new HashSet<>();
    for (RecommendationsRetrievalResult recommendationsRetrievalResult : result) {
      // A result counts only when its error flag is present and false. Error results add no
      // recommendations and retire nothing.
      if (recommendationsRetrievalResult.getError() != null
          && !recommendationsRetrievalResult.getError()) {
        recommendations.addAll(recommendationsRetrievalResult.getRecommendations());
        // The type is added even when its list is empty, so a successful check that found nothing
        // still marks that type's old recommendations as stale.
        staleRecommendationTypes.add(recommendationsRetrievalResult.getRecommendationType());
      }
    }

    // Stale marking runs before the save. Reversing the order would list the new recommendations
    // as non-stale and mark them stale too.
    markPreviousRecommendationsAsStale(universeUUID, staleRecommendationTypes);
    performanceRecommendationService.save(recommendations);
  }

  /**
   * Lists this universe's recommendations that are not yet stale and have one of the given types,
   * sets isStale on each of them and saves the list back.
   */
  private void markPreviousRecommendationsAsStale(UUID universeUUID,
                                                  Set<PerformanceRecommendation.RecommendationType>
                                                      staleRecommendationTypes) {
    PerformanceRecommendationFilter performanceRecommendationFilter =
        PerformanceRecommendationFilter.builder()
            .universeId(universeUUID)
            .types(staleRecommendationTypes)
            .isStale(false).build();
    List<PerformanceRecommendation> staleRecommendationsList =
        performanceRecommendationService.list(performanceRecommendationFilter);
    for (PerformanceRecommendation recommendation : staleRecommendationsList) {
      recommendation.setIsStale(true);
    }
    performanceRecommendationService.save(staleRecommendationsList);
  }

  /**
   * Creates a new executor for each query, so checks that run at the same time share no executor
   * state.
   */
  @VisibleForTesting
  MetricQueryExecutor getMetricQueryExecutor(Map<String, String> queryParam) {
    return new MetricQueryExecutor(apiHelper, metricUrlProvider, queryParam);
  }

  /**
   * Creates one pushdown task per node, sharing this advisor's node manager. The task's call
   * result is what invokeAll collects.
   */
  @VisibleForTesting
  DbQueryPushdownTask getDbQueryPushdownTask(UniverseNodeConfigInterface nodeConfig,
                                             PerfAdvisorScriptConfig perfAdvisorScriptConfig,
                                             String perfAdvisorScriptDestPath) {
    return new DbQueryPushdownTask(nodeConfig,
        perfAdvisorScriptConfig,
        perfAdvisorScriptDestPath,
        nodeManagerInterface);
  }

  /**
   * Converts a percentage double number to a string with a fixed number of digits after the
   * decimal point. Infinity is rendered as "significantly".
   */
  private String percentageString(double percentage, int pointPrecision) {
    // Example: percentageString(200.0, 2) gives "200.00%". Only positive infinity is
    // special-cased, and NaN formats as "NaN%".
    return percentage == Double.POSITIVE_INFINITY
        ? "significantly"
        : String.format("%." + pointPrecision + "f%%", percentage);
  }

  /**
   * Return pipe-separated list of K8S namespaces for the given universe config.
   * Non-K8S cases return an empty string.
   */
  private String getK8SNamespaces(UniverseConfig config) {
    // Example: nodes in namespaces ns1, ns1 and ns2 give "ns1|ns2", which the pod query uses as a
    // regex with =~. Nodes with a null namespace are skipped.
    return config.getUniverseNodeConfigList()
        .stream()
        .map(UniverseNodeConfigInterface::getK8sNamespace)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.joining("|"));
  }

  private String getCpuUsageQueryTemplate(UniverseConfig config) {
    // A universe counts as Kubernetes when at least one node has a namespace. The namespaces are
    // recomputed on each call.
    return StringUtils.isEmpty(getK8SNamespaces(config)) ? NODE_CPU_QUERY_TEMPLATE :
        POD_CPU_QUERY_TEMPLATE;
  }

  /**
   * Must match the label that the chosen template groups by, or the node names read from the
   * results come back null.
   */
  private String getNodeOrPodLabelName(UniverseConfig config) {
    return StringUtils.isEmpty(getK8SNamespaces(config)) ? EXPORTED_INSTANCE_LABEL :
        "pod_name";
  }

  /**
   * Supplies the word used in the CPU observation strings, capitalised as a subject or lower-case
   * for "other nodes/pods".
   */
  private String getNodeOrPod(UniverseConfig config, boolean firstLetterUpperCase) {
    if (StringUtils.isEmpty(getK8SNamespaces(config))) {
      return firstLetterUpperCase ? "Node" : "node";
    } else {
      return firstLetterUpperCase ? "Pod" : "pod";
    }
  }
}
