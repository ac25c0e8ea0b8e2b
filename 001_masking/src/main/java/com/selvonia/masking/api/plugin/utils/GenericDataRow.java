/*
 * Holds one row as an immutable map from string keys to GenericData; get returns null for an
 * absent key.
 */
package com.selvonia.masking.api.plugin.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** To hold type-agnostic row for {@link com.selvonia.masking.api.plugin.MaskingAlgorithm}. */
public final class GenericDataRow {
  private ImmutableMap<String, GenericData> row;

  private GenericDataRow(final Map<String, GenericData> map) {
    // copyOf takes a snapshot of the caller's map and rejects null keys or values.
    this.row = ImmutableMap.copyOf(map);
  }

  public static GenericDataRow from(final Map<String, GenericData> map) {
    return new GenericDataRow(map);
  }

  public GenericData get(final String key) {
    return row.get(key);
  }
}
