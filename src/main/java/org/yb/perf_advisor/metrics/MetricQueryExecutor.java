/*
 * Fetches metrics over HTTP from the monitoring system and maps the JSON reply into a
 * MetricResponse. The constructor copies the caller's query parameters into its own map and, if
 * they carry a step, keeps it as the range step. getMetrics sends a range query when the
 * parameters hold an end, adding the step (default 10) if absent. Otherwise it sends an instant
 * query. Any failure is logged and rethrown unchecked.
 */
package org.yb.perf_advisor.metrics;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yb.perf_advisor.common.ApiHelper;

public class MetricQueryExecutor {
    private static final Logger log = LoggerFactory.getLogger(MetricQueryExecutor.class);
    private final ApiHelper apiHelper;
    private final Map<String, String> queryParam = new HashMap<>();
    private final MetricUrlProvider metricUrlProvider;
    private int queryRangeSecs = 10;

    public MetricQueryExecutor(ApiHelper apiHelper, MetricUrlProvider metricUrlProvider, Map<String, String> queryParam) {
        this.apiHelper = apiHelper;
        this.metricUrlProvider = metricUrlProvider;
        if (MapUtils.isNotEmpty(queryParam)) {
            this.queryParam.putAll(queryParam);
            if (queryParam.containsKey("step")) {
                // A non-numeric step throws NumberFormatException here, during construction.
                queryRangeSecs = Integer.parseInt(queryParam.get("step"));
            }
        }
    }

    public MetricResponse getMetrics() {
        return getMetrics(this.queryParam);
    }

    private MetricResponse getMetrics(Map<String, String> params) {
        try {
            // Works on a copy so that adding the default step never changes the stored parameters.
            Map<String, String> metricQueryParams = new HashMap<>();
            metricQueryParams.putAll(params);

            String queryUrl;
            if (queryParam.containsKey("end")) {
                queryUrl = metricUrlProvider.getMetricsUrl() + "/query_range";
                if (!metricQueryParams.containsKey("step")) {
                    metricQueryParams.put("step", String.valueOf(queryRangeSecs));
                }
            } else {
                queryUrl = metricUrlProvider.getMetricsUrl() + "/query";
            }

            JsonNode jsonNode = apiHelper.getRequest(queryUrl, metricQueryParams);
            // The JSON tree is turned back into text and parsed as MetricResponse.
            return apiHelper.getMapper().readValue(jsonNode.toString(), MetricResponse.class);
        }
        catch (Exception e) {
            log.error("Exception thrown while getting metrics: " + e);
            throw new RuntimeException("Query executor failed to get metrics from monitoring system: " + e.getMessage());
        }
    }
}
