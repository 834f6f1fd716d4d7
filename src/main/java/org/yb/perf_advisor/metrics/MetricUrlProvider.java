package org.yb.perf_advisor.metrics;

/**
 * This interface has a single method, so a lambda such as () -> url can serve as one.
 */
public interface MetricUrlProvider {

  /** The base URL of Prometheus' HTTP API, ending in /api/v1. */
  String getMetricsUrl();
}
