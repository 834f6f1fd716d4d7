package org.yb.perf_advisor.metrics;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** The JSON that Prometheus' HTTP API answers. */
@Getter
@Setter
public class MetricResponse {

  /**
   * Prometheus sends these in lower case. ApiHelper's mapper reads enums case-insensitively.
   */
  public enum Status { SUCCESS, ERROR }

  public enum ResultType { VECTOR, MATRIX, SCALAR, STRING }

  private Status status;
  private Data data;

  @Getter
  @Setter
  public static class Data {
    private ResultType resultType;
    private List<Result> result;
  }

  /**
   * One series. In a vector, value is a pair such as [1796983090.94, "40.0"].
   */
  @Getter
  @Setter
  public static class Result {
    // The labels of the series
    private Map<String, Object> metric;
    // A timestamp and the value as a string
    private List<Object> value;
  }
}
