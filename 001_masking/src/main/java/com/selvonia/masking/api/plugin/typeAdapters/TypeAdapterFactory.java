/*
 * Chooses the adapter class for one pairing of algorithm masking type and underlying data type,
 * then builds configured adapters from it. A static block instantiates each listed adapter once
 * and indexes its class by the type pair the adapter itself reports. The key therefore comes from
 * the adapter's code, not its name. Each factory resolves its class in the constructor, checking
 * caller overrides first and then the built-in map. getAdapter then returns a fresh configured
 * instance on every call, or a pass-through adapter when no class was found.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.UnsupportedTypeConversionException;
import com.selvonia.masking.api.plugin.utils.MaskValueMetadataImpl;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class TypeAdapterFactory {

  /**
   * Adapter classes registered at class load; each needs a no-argument constructor, because the
   * static block and getAdapter instantiate it reflectively.
   */
  private static final List<Class<? extends TypeAdapter<?, ?>>> adapterList =
      ImmutableList.of(BigDecimalToDouble.class, BigDecimalToLong.class, BigDecimalToString.class,
          ByteBufferToBinary.class, ByteBufferToString.class, LocalDateTimeToBigDecimal.class,
          LocalDateTimeToDate.class, LocalDateTimeToDouble.class, LocalDateTimeToLong.class,
          LocalDateTimeToString.class, StringToBigDecimal.class, StringToBinary.class,
          StringToByteBuffer.class, StringToDate.class, StringToDouble.class, StringToLong.class);

  private static final Map<Pair<MaskingType, UnderlyingDataType>, Class<? extends TypeAdapter<?, ?>>> adapterMap =
      new HashMap<>();
  private final Class<? extends TypeAdapter<?, ?>> adapterClass;
  private final MaskValueMetadataImpl metadata;
  
  private final MaskingType algorithmType;
  private final UnderlyingDataType underlyingType;
  private final MaskingAlgorithm<Object> maskingAlgorithm;

  static {
    // If two listed adapters report the same pair, the later one in adapterList replaces the
    // earlier. If any adapter fails to instantiate, loading of this class fails.
    adapterList.forEach(adapter -> {
        try {
          TypeAdapter<?, ?> instance = adapter.newInstance();
          Pair<MaskingType, UnderlyingDataType> pair =
              new ImmutablePair<>(instance.getAlgorithmType(), instance.getUnderlyingType());
          adapterMap.put(pair, adapter);
        } catch (InstantiationException | IllegalAccessException e) {
          throw new RuntimeException(
              "Failed to register TypeAdapter of Class " + adapter.getCanonicalName(), e);
        }
      });
  }

  public TypeAdapterFactory(MaskingType algorithmType, UnderlyingDataType underlyingType,
      MaskValueMetadataImpl metadata) {
    this(algorithmType, underlyingType, metadata, Collections.emptyMap(), null);
  }

  public TypeAdapterFactory(MaskingType algorithmType, UnderlyingDataType underlyingType,
      MaskValueMetadataImpl metadata,
      Map<Pair<MaskingType, UnderlyingDataType>, Class<? extends TypeAdapter<?, ?>>> overridesIn) {
    this(algorithmType, underlyingType, metadata, overridesIn, null);
  }
  
  public TypeAdapterFactory(MaskingType algorithmType, UnderlyingDataType underlyingType,
                     MaskValueMetadataImpl metadata,
                     Map<Pair<MaskingType, UnderlyingDataType>, Class<? extends TypeAdapter<?, ?>>> overridesIn,
                     @Nullable MaskingComponent maskingAlgorithmIn) {
    // ADVANCED_OBJECT resolves to the underlying type's natural masking type. For example,
    // ADVANCED_OBJECT over LONG looks up the pair (BIG_DECIMAL, LONG).
    this.algorithmType = (algorithmType == MaskingType.ADVANCED_OBJECT) ? underlyingType.getAlgorithmMaskingType(): algorithmType;
    this.underlyingType = underlyingType;
    // Writes the resolved type into the caller's metadata object, the same object later passed to
    // each adapter's configure.
    metadata.maskingType(this.algorithmType);
    Class<? extends TypeAdapter<?, ?>> classTemp =
        overridesIn.get(ImmutablePair.of(this.algorithmType, underlyingType));
    if (classTemp == null) {
      classTemp = adapterMap.get(ImmutablePair.of(this.algorithmType, underlyingType));
    }
    // Finding no adapter is accepted only when both types report the same type class, for example
    // STRING over STRING. adapterClass then stays null and getAdapter passes values through
    // unchanged.
    if (classTemp == null
        && !this.algorithmType.getTypeClass().equals(underlyingType.getTypeClass())) {
      throw new UnsupportedTypeConversionException(this.algorithmType.toString(),
          underlyingType.toString());
    }
    this.adapterClass = classTemp;
    this.metadata = metadata;
    // May be null; it is only passed on to the adapter's configure.
    this.maskingAlgorithm = (MaskingAlgorithm<Object>) maskingAlgorithmIn;
  }

  @SuppressWarnings("unchecked")
  public TypeAdapter<Object, Object> getAdapter() {
    if (adapterClass == null) {
      return new PassThroughAdapter(algorithmType, underlyingType);
    }
    try {
      // A new adapter per call, so configured state is never shared between callers.
      TypeAdapter<Object, Object> result = (TypeAdapter<Object, Object>) adapterClass.newInstance();
      result.configure(metadata, maskingAlgorithm);
      return result;
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(
          "Failed to create TypeAdapter instance of class " + adapterClass.getCanonicalName(), e);
    }
  }

}
