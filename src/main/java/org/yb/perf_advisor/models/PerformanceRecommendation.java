/*
 * Ebean entity for one stored recommendation. Its type enum also holds the String.format template
 * of the observation text. The order and kind of each %s and %d must match the arguments. For
 * example, CONNECTION_SKEW with n1, "400.00%", 2 and 10 gives "Node n1 handled 400.00% more
 * connections than the average of the other 2 nodes in the last 10 minutes."
 */
package org.yb.perf_advisor.models;

import io.ebean.annotation.DbJson;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
public class PerformanceRecommendation {

  @RequiredArgsConstructor
  public enum RecommendationType {
    UNUSED_INDEX("Unused index on table %s of database %s: no node has scanned it."
        + " Drop it to save space and speed up writes."),
    RANGE_SHARDING("Hash-sharded index on a date or time column of table %s of database %s:"
        + " range sharding serves range queries on such a column better."),
    QUERY_LOAD_SKEW("Node %s processed %s more queries than the average of the other %d nodes"
        + " in the last %d minutes."),
    CONNECTION_SKEW("Node %s handled %s more connections than the average of the other %d nodes"
        + " in the last %d minutes."),
    CPU_USAGE("%s %s used %s CPU on average in the last %d minutes, above the %s threshold."),
    /**
     * The s written right after a %s pluralises the word passed there, so "node" reads "nodes".
     */
    CPU_SKEW("%s %s used %s more CPU than the average of the other %d %ss"
        + " in the last %d minutes."),
    REJECTED_CONNECTIONS("%d connections to universe %s were rejected in the last %d minutes."),
    HOT_SHARD("Node %s has a hot shard, %s above the average (%s, against the other %d nodes,"
        + " on table %s of database %s, in the last %d minutes).");

    @Getter
    private final String observation;
  }

  @Id
  private UUID id;

  private UUID universeId;

  /**
   * Stored by constant name, so renaming a constant stops old rows from reading back, while
   * reordering constants does not.
   */
  @Enumerated(EnumType.STRING)
  private RecommendationType recommendationType;

  @Lob
  private String entityName;

  @Lob
  private String observation;

  /**
   * Written as JSON, so values come back as JSON types; a number may return as another Number
   * class, which is why the storage test casts to Number.
   */
  @DbJson
  private Map<String, Object> recommendationInfo;

  private Instant recommendationTimestamp;

  /**
   * Boxed, so the filter's isStale can compare against it; a row holding null here matches neither
   * true nor false.
   */
  private Boolean isStale;
}
