/*
 * Jackson reads the "type" property of each element of the script's data list and builds the
 * subclass registered under that name. Only the two names listed below are registered. The element
 * list comes from the "data" key, and its items take the subclass's item type.
 */
package org.yb.perf_advisor.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The script's findings of one recommendation type, named by its "type". */
@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // The names are spelled as the RecommendationType constants, so a script block lines up with
    // its enum type.
    @JsonSubTypes.Type(value = UnusedIndexesRecommendationData.class, name = "UNUSED_INDEX"),
    @JsonSubTypes.Type(value = RangeShardingRecommendationData.class, name = "RANGE_SHARDING")})
public abstract class RecommendationTypeData<T> {
  @JsonProperty("data")
  private List<T> recommendationTypeDataItems;
}
