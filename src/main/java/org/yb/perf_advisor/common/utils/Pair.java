/*
 * An immutable pair of two values, whose getters, equals and hashCode come from Lombok's @Value.
 */
package org.yb.perf_advisor.common.utils;

import lombok.Value;

@Value
public class Pair<F, S> {
  F first;
  S second;
}
