package org.yb.perf_advisor.query;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.yb.perf_advisor.common.ApiHelper;
import org.yb.perf_advisor.configs.PerfAdvisorScriptConfig;
import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.filters.PerformanceRecommendationFilter;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;
import org.yb.perf_advisor.services.db.PerformanceRecommendationService;
import org.yb.perf_advisor.services.generation.PlatformPerfAdvisor;

/**
 * Uses the library as its caller does, on this machine: runs the advisor once on a universe of
 * local nodes and prints its recommendations that are not stale. Its settings are -D flags.
 */
public class PerfAdvisorExample {

  public static void main(String[] args) {
    try {
      runOnce();
      // Exits 0 on success; any Throwable, errors included, prints its stack trace and exits 1.
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
    // Either way it exits: the advisor's thread pool would keep the JVM alive
  }

  private static void runOnce() throws Exception {
    Config config = ConfigFactory.load();
    // Stores in the default Ebean Database, opened from application.properties
    PerformanceRecommendationService service = new PerformanceRecommendationService();
    // Defaults to a Prometheus on this machine's usual port; the lambda serves as the
    // MetricUrlProvider.
    String metricsUrl = System.getProperty("example.metrics_url", "http://127.0.0.1:9090/api/v1");
    PlatformPerfAdvisor advisor = new PlatformPerfAdvisor(config, service, new LocalNodeManager(),
        () -> metricsUrl, new ApiHelper());

    // A fixed default UUID makes repeated runs act on the same universe's rows.
    UUID universeUuid = UUID.fromString(System.getProperty("example.universe_uuid",
        "00000000-0000-0000-0000-000000000001"));
    List<UniverseNodeConfigInterface> nodes = new ArrayList<>();
    // Three nodes by default, each with no namespace or temp dir, so every node runs the script on
    // this machine.
    for (int i = 0; i < Integer.getInteger("example.nodes", 3); i++) {
      nodes.add(new LocalNodeManager.LocalNode("127.0.0.1", null, null));
    }
    UniverseConfig universe = UniverseConfig.builder()
        .universeUUID(universeUuid)
        .universeNodeConfigList(nodes)
        .perfAdvisorScriptConfig(PerfAdvisorScriptConfig.builder()
            .databases(List.of(System.getProperty("example.databases", "perf_advisor").split(" ")))
            .databaseUser(System.getProperty("example.database_user", "postgres"))
            .databasePort(Integer.getInteger("example.database_port", 5432))
            .recommendationTypes(
                List.of(RecommendationType.UNUSED_INDEX, RecommendationType.RANGE_SHARDING))
            .enableYsqlAuth(true)
            .build())
        .perfAdvisorScriptDestPath(Files.createTempDirectory("perf-advisor").toString())
        .build();

    advisor.run(universe);
    // Reads only after run returns, and keeps only rows not marked stale.
    for (PerformanceRecommendation recommendation : service.list(PerformanceRecommendationFilter
        .builder().universeId(universeUuid).isStale(false).build())) {
      System.out.println(recommendation.getRecommendationType() + " "
          + recommendation.getEntityName() + ": " + recommendation.getObservation());
    }
  }
}
