/*
 * Tests configure the fake with set and fail, hand getMetricsUrl to the advisor, and may read
 * requests afterwards. One handler answers every path under /api/v1. A query that mentions a
 * failing name gets the error even when a series also matches. Series are picked by the first
 * metric name, in the map's iteration order, found as a substring of the PromQL query.
 */
package org.yb.perf_advisor.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Prometheus' HTTP API on loopback, for the tests: a query gets the series set for the first
 * metric name that it holds, an error (HTTP 400) for a failing one.
 */
public class FakePrometheus implements MetricUrlProvider, AutoCloseable {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Metric name to its series, each already in the JSON shape of one vector result element.
   */
  private final Map<String, List<Map<String, Object>>> seriesByMetric = new ConcurrentHashMap<>();
  private final Set<String> failing = ConcurrentHashMap.newKeySet();
  private final HttpServer server;
  /** Path and params of each request. */
  public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

  public FakePrometheus() throws IOException {
    // Port 0 lets the system choose a free port, read back in getMetricsUrl.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/v1", this::answer);
    server.start();
  }

  /** Series of the metric, one a value, labelled label=n1, n2, ... on SELECTs of shop.orders. */
  public FakePrometheus set(String metric, String label, double... values) {
    // For example, set(m, "instance", 50, 10) gives two series labelled instance=n1 and n2, whose
    // values are the strings "50.0" and "10.0", sharing one fixed timestamp.
    List<Map<String, Object>> series = new ArrayList<>();
    for (int i = 0; i < values.length; i++) {
      series.add(Map.of(
          "metric", Map.of(label, "n" + (i + 1), "service_method", "SelectStmt",
              "table_name", "orders", "namespace_name", "shop"),
          "value", List.of(1796983090.94, String.valueOf(values[i]))));
    }
    // Setting the same metric again replaces its series.
    seriesByMetric.put(metric, series);
    return this;
  }

  /** Queries of the metric fail as Prometheus' bad queries do. */
  public FakePrometheus fail(String metric) {
    failing.add(metric);
    return this;
  }

  @Override
  public String getMetricsUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
  }

  @Override
  public void close() {
    // Stopping the server makes later queries fail to connect, which the storage test uses to fail
    // every metric check.
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    // Each parameter is split before it is decoded, so an encoded '&' or '=' inside a value does
    // not split it. Every request must carry a query string of key=value pairs.
    for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
      String[] pair = param.split("=", 2);
      params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
          URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    // Stored beside the params under "path", so a test can see which endpoint was called.
    params.put("path", exchange.getRequestURI().getPath());
    requests.add(params);
    String query = params.get("query");
    // A substring match: failing yb_ysqlserver_connection_total fails any query that mentions it,
    // whatever functions wrap it.
    boolean fails = failing.stream().anyMatch(query::contains);
    List<Map<String, Object>> series = seriesByMetric.entrySet().stream()
        .filter(e -> query.contains(e.getKey()))
        .map(Map.Entry::getValue).findFirst().orElse(List.of());
    byte[] body = MAPPER.writeValueAsBytes(fails
        ? Map.of("status", "error", "errorType", "bad_data", "error", "parse error")
        : Map.of("status", "success",
            "data", Map.of("resultType", "vector", "result", series)));
    // The length is the exact body size, so the client reads a fixed-length response.
    exchange.sendResponseHeaders(fails ? 400 : 200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
