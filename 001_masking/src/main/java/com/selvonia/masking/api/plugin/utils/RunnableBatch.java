/*
 * Collects values for one masking algorithm, which masks them in place through this batch's
 * getters and setters when run. Failures are kept by value index, and an exception thrown out of
 * the algorithm is recorded against every index.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingBatch;
import com.selvonia.masking.api.plugin.exception.MaskingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class RunnableBatch<T> implements MaskingBatch<T>, Runnable {

  private final MaskingAlgorithm<T> algorithm;
  private final List<T> values;
  /**
   * Keyed by position in values; an index with no entry had no error.
   */
  private final Map<Integer, Exception> errors = new HashMap<>();

  public RunnableBatch(MaskingAlgorithm<T> algorithmIn) {
    this.algorithm = algorithmIn;
    this.values = new ArrayList<>();
  }

  /**
   * batchSize only presizes the list: size() stays zero until add is called, and setValue works
   * only on indexes already added.
   */
  public RunnableBatch(MaskingAlgorithm<T> algorithmIn, int batchSize) {
    this.algorithm = algorithmIn;
    this.values = new ArrayList<>(batchSize);
  }

  @Override
  public T getValue(int index) {
    return values.get(index);
  }

  public List<T> getAllValues() {
    return values;
  }

  @Override
  public void setValue(int index, T value) {
    values.set(index, value);
  }

  public Exception getError(int index) {
    return errors.get(index);
  }

  @Override
  public void setError(int index, @Nonnull MaskingException e) {
    errors.put(index, e);
  }

  /**
   * Stores the same exception for every current index, replacing any per-index error set before.
   */
  public void setGeneralError(Exception e) {
    for (int i = 0 ; i < values.size() ; i++) {
      errors.put(i, e);
    }
  }

  /**
   * Empties errors as well as values, so a reused batch carries no stale failures.
   */
  public void clear() {
    values.clear();
    errors.clear();
  }

  @Override
  public int size() {
    return values.size();
  }

  public void add(T item) {
    values.add(item);
  }

  @Override
  public void run() {
    try {
      algorithm.maskBatch(this);
    } catch (Exception e) {
      setGeneralError(e);
    }
  }
}
