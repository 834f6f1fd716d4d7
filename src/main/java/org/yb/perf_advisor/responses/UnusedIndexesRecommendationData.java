/*
 * Jackson target for the script's UNUSED_INDEX findings, read from the same JSON layout as range
 * sharding. Each item holds the database, schema, table and index names under recommendation_data,
 * with @Data providing the setters.
 */
package org.yb.perf_advisor.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

public class UnusedIndexesRecommendationData extends
    RecommendationTypeData<UnusedIndexesRecommendationData.UnusedIndexesRecommendationDataItem> {

  @Data
  public static class UnusedIndexesRecommendationDataItem {
    @JsonProperty("recommendation_data")
    private RecommendationData recommendationData;
  }

  @Data
  public static class RecommendationData {
    @JsonProperty("database_name")
    private String databaseName;
    @JsonProperty("schema_name")
    private String schemaName;
    @JsonProperty("table_name")
    private String tableName;
    @JsonProperty("index_name")
    private String indexName;
  }
}
