/*
 * Sends HTTP GET requests with URL-encoded query parameters and parses the answer as a JSON tree.
 * Each instance shares one HttpClient and one ObjectMapper. getRequest sends synchronously and
 * turns any status of 400 or above into an IOException. The mapper is exposed by its getter for
 * reading trees into typed classes.
 */
package org.yb.perf_advisor.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

public class ApiHelper {

  private final HttpClient httpClient = HttpClient.newHttpClient();

  // Reads Prometheus' lower-case enum values and skips the fields that nothing reads
  @Getter
  private final ObjectMapper mapper = JsonMapper.builder()
      .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
      .build();

  public JsonNode getRequest(String url, Map<String, String> params)
      throws IOException, InterruptedException {
    // Keys and values are each encoded as UTF-8, so a PromQL query with spaces or braces survives.
    // Pairs follow the map's iteration order. For example, {query=up} gives query=up, and an empty
    // map gives an empty query after the '?'.
    String query = params.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?" + query)).GET().build();
    HttpResponse<String> response =
        httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    // Prometheus answers bad queries with 400 and a JSON error body, and that body is kept in the
    // message rather than parsed.
    if (response.statusCode() >= 400) {
      throw new IOException("GET " + url + " answered " + response.statusCode() + ": "
          + response.body());
    }
    // A body that is not JSON makes readTree throw a Jackson exception, which is itself an
    // IOException.
    return mapper.readTree(response.body());
  }
}
