/*
 * Defines a two-way converter between the value type A that an algorithm masks and the stored type
 * D. underlyingToAlgorithm runs before masking and algorithmToUnderlying after it.
 * TypeAdapterFactory calls configure on each new adapter before handing it out.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.exception.PostMaskTypeConversionException;
import com.selvonia.masking.api.plugin.exception.PreMaskTypeConversionException;
import com.selvonia.masking.api.provider.MaskValueMetadata;

import javax.annotation.Nullable;

public interface TypeAdapter<A, D> {
  public MaskingType getAlgorithmType();

  public UnderlyingDataType getUnderlyingType();

  default void configure(MaskValueMetadata metadata) {
  }

  /**
   * Adapters that need only the metadata override the one-argument form; this default forwards to
   * it and ignores the algorithm.
   */
  default void configure(MaskValueMetadata metadata, @Nullable MaskingAlgorithm<A> algorithm) {
    configure(metadata);
  }

  D algorithmToUnderlying(A algorithmValue) throws PostMaskTypeConversionException;

  A underlyingToAlgorithm(D underValue) throws PreMaskTypeConversionException;
}
