/*
 * Runs the real node script against the tests' PostgreSQL through local nodes, and checks the
 * unused-index and range-sharding findings. createIndexes first builds a schema whose index usage
 * is known. universe reuses the timeseries test's config, then swaps in local nodes and script
 * settings taken from the Ebean datasource. That way the script reads the same database the tests
 * write to.
 */
package org.yb.perf_advisor.services.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.avaje.config.Config;
import io.ebean.DB;

import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yb.perf_advisor.configs.PerfAdvisorScriptConfig;
import org.yb.perf_advisor.configs.UniverseConfig;
import org.yb.perf_advisor.metrics.FakePrometheus;
import org.yb.perf_advisor.models.PerformanceRecommendation;
import org.yb.perf_advisor.models.PerformanceRecommendation.RecommendationType;
import org.yb.perf_advisor.query.LocalNodeManager;
import org.yb.perf_advisor.responses.PerfAdvisorScriptResponse;
import org.yb.perf_advisor.responses.RecommendationsRetrievalResult;

/** The node script on this machine's PostgreSQL, through two local nodes. */
class DbQueryRecommendationsTest {

  // The database, user and port of the Ebean Database's settings
  static final URI DATABASE_URL =
      URI.create(Config.get("datasource.db.url").substring("jdbc:".length()));
  static final String DATABASE = DATABASE_URL.getPath().substring(1);
  /**
   * The order matters: the first test expects its results in this order.
   */
  static final List<RecommendationType> SCRIPT_TYPES =
      List.of(RecommendationType.UNUSED_INDEX, RecommendationType.RANGE_SHARDING);

  /** Table events: events_name is used, events_pkey and the hash index events_created not. */
  @BeforeAll
  static void createIndexes() throws Exception {
    try (Connection connection = DB.getDefault().dataSource().getConnection();
        Statement statement = connection.createStatement()) {
      // Autocommit makes the schema and the scan visible to the script's own connections.
      connection.setAutoCommit(true);
      // With sequential scans off, the planner uses events_name even on an empty table, so that
      // index counts as scanned.
      statement.execute("DROP SCHEMA IF EXISTS advisor_test CASCADE; CREATE SCHEMA advisor_test;"
          + "CREATE TABLE advisor_test.events (id int PRIMARY KEY, name text, created_at"
          + " timestamptz); CREATE INDEX events_name ON advisor_test.events (name);"
          + "CREATE INDEX events_created ON advisor_test.events USING hash (created_at);"
          + "SET enable_seqscan = off");
      // The only query on the table, and it scans events_name alone.
      statement.executeQuery("SELECT * FROM advisor_test.events WHERE name = 'a'").close();
      // Flushes this session's statistics now, so the script's read of the index-scan counters
      // already sees the scan.
      statement.executeQuery("SELECT pg_stat_force_next_flush()").close();
    }
  }

  static UniverseConfig universe(UUID universeUuid, String... nodeIps) throws Exception {
    // Starts from the timeseries test's universe, then replaces its nodes, script settings and
    // script folder.
    return TimeseriesRecommendationsTest.universe(universeUuid, 0, null).toBuilder()
        .universeNodeConfigList(List.of(nodeIps).stream()
            .map(ip -> new LocalNodeManager.LocalNode(ip, null, null))
            .collect(Collectors.toList()))
        .perfAdvisorScriptConfig(PerfAdvisorScriptConfig.builder()
            .databases(List.of(DATABASE))
            .databaseUser(Config.get("datasource.db.username"))
            .databasePort(DATABASE_URL.getPort())
            .recommendationTypes(SCRIPT_TYPES)
            .enableYsqlAuth(true)
            .build())
        .perfAdvisorScriptDestPath(Files.createTempDirectory("perf-advisor").toString())
        .build();
  }

  /**
   * Keeps only advisor_test entities, named database.schema.index, so indexes elsewhere in the
   * database do not change the sets.
   */
  private static Set<String> entities(RecommendationsRetrievalResult result) {
    return result.getRecommendations().stream().map(PerformanceRecommendation::getEntityName)
        .filter(name -> name.startsWith(DATABASE + ".advisor_test."))
        .collect(Collectors.toSet());
  }

  @Test
  void scriptFindsUnusedAndHashShardedTimeIndexes() throws Exception {
    // The fake serves only as the advisor's metrics URL; these checks give it no series.
    try (FakePrometheus prometheus = new FakePrometheus()) {
      // Both nodes are this machine, so both report the same index usage.
      List<RecommendationsRetrievalResult> results = TimeseriesRecommendationsTest
          .advisor(prometheus)
          .getDBQueryDataBasedRecommendations(universe(UUID.randomUUID(), "127.0.0.1",
              "127.0.0.1"));

      assertEquals(SCRIPT_TYPES, results.stream()
          .map(RecommendationsRetrievalResult::getRecommendationType)
          .collect(Collectors.toList()));
      // events_created is both unscanned and hash-sharded on a timestamp, so it is in both
      // results, while the scanned events_name is in neither.
      assertEquals(Set.of(DATABASE + ".advisor_test.events_pkey",
          DATABASE + ".advisor_test.events_created"), entities(results.get(0)));
      assertEquals(Set.of(DATABASE + ".advisor_test.events_created"), entities(results.get(1)));
      // The template takes the table, then the database.
      assertEquals(String.format(RecommendationType.RANGE_SHARDING.getObservation(), "events",
          DATABASE), results.get(1).getRecommendations().get(0).getObservation());
    }
  }

  @Test
  void unusedOnlyWhenEveryNodeReportsIt() throws Exception {
    try (FakePrometheus prometheus = new FakePrometheus()) {
      PlatformPerfAdvisor advisor = TimeseriesRecommendationsTest.advisor(prometheus);
      UniverseConfig universe = universe(UUID.randomUUID(), "127.0.0.1", "127.0.0.2");
      // Calls the script task directly for the first node alone.
      PerfAdvisorScriptResponse oneNode = advisor.getDbQueryPushdownTask(
          universe.getUniverseNodeConfigList().get(0), universe.getPerfAdvisorScriptConfig(),
          universe.getPerfAdvisorScriptDestPath()).call();
      // events_pkey is unscanned on the first node, yet one response out of a two-node universe
      // yields no unused index.
      assertEquals(List.of(), advisor.parseAndFetchUnusedIndexRecommendations(universe,
          List.of(oneNode)).getRecommendations());

      // Nothing listens on the second node: only range sharding comes back
      assertEquals(List.of(RecommendationType.RANGE_SHARDING),
          advisor.getDBQueryDataBasedRecommendations(universe).stream()
              .map(RecommendationsRetrievalResult::getRecommendationType)
              .collect(Collectors.toList()));

      // With no types requested, no results come back at all, not even empty ones.
      assertEquals(List.of(), advisor.getDBQueryDataBasedRecommendations(
          universe.toBuilder().perfAdvisorScriptConfig(PerfAdvisorScriptConfig.builder()
              .recommendationTypes(List.of()).build()).build()));
    }
  }
}
