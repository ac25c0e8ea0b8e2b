package com.selvonia.masking.api.plugin;

import com.selvonia.masking.api.plugin.exception.MaskingException;

import javax.annotation.Nonnull;

/**
 * Values masked together; each index holds either its masked value or its error.
 */
public interface MaskingBatch<T> {

  T getValue(int index);

  void setValue(int index, T value);

  /**
   * Marks this index as failed; the error must not be null.
   */
  void setError(int index, @Nonnull MaskingException e);

  /**
   * Indexes run from 0 to size() - 1.
   */
  int size();
}
