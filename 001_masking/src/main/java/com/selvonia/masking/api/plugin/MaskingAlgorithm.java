package com.selvonia.masking.api.plugin;

import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.plugin.utils.GenericDataRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A masking algorithm over values of type T. The type argument must be named directly on the
 * implementing class, for example {@code class MyAlgorithm implements MaskingAlgorithm<String>}.
 */
public interface MaskingAlgorithm<T> extends MaskingComponent {

  /**
   * The value types an algorithm may mask, each with the Java class of its values.
   */
  enum MaskingType {
    STRING(String.class),
    BIG_DECIMAL(BigDecimal.class),
    LOCAL_DATE_TIME(LocalDateTime.class),
    BYTE_BUFFER(ByteBuffer.class),
    GENERIC_DATA_ROW(GenericDataRow.class),
    ADVANCED_OBJECT(Object.class);

    private final Class<?> typeClass;

    MaskingType(Class<?> typeClass) {
      this.typeClass = typeClass;
    }

    /**
     * Throws IllegalArgumentException for a class that no masking type uses.
     */
    public static MaskingType getByClass(Class<?> clazz) {
      // Matches the exact class only, so a subclass or a primitive such as double is refused.
      // ADVANCED_OBJECT matches Object.class alone, not every class.
      for (MaskingType type : values()) {
        if (type.typeClass.equals(clazz)) {
          return type;
        }
      }
      throw new IllegalArgumentException(clazz.getName() + " is not a valid class for MaskingType");
    }
  }

  enum MaskingMode {
    MASK,
    TOKENIZE,
    REIDENTIFY
  }

  /**
   * A logical field of a multi-column algorithm; an optional one need not be assigned.
   */
  final class MultiColumnField {
    private final String name;
    private final boolean optional;

    public MultiColumnField(String name, boolean optional) {
      this.name = name;
      this.optional = optional;
    }

    public String getName() {
      return name;
    }

    public boolean isOptional() {
      return optional;
    }
  }

  T mask(T input) throws MaskingException;

  /**
   * Masks each value of the batch in place; a value that fails keeps its error at its index.
   */
  default void maskBatch(MaskingBatch<T> batch) {
    // A failed value keeps its input at its index, since setValue is skipped for it, and the loop
    // goes on with the next index. Only MaskingException is caught; an unchecked exception ends
    // the batch partway through.
    for (int i = 0; i < batch.size(); i++) {
      try {
        batch.setValue(i, mask(batch.getValue(i)));
      } catch (MaskingException e) {
        batch.setError(i, e);
      }
    }
  }

  /**
   * Ignored by default, so an algorithm that does not override it masks the same way in every
   * mode.
   */
  default void setMaskingMode(MaskingMode mode) {
  }

  /**
   * Multi-column algorithms: the logical fields this algorithm changes, with their types.
   */
  default Map<String, MaskingType> listMaskedFields() {
    return Collections.emptyMap();
  }

  /**
   * Multi-column algorithms: the logical fields this algorithm only reads; may be null.
   */
  default Map<String, MaskingType> listReadOnlyFields() {
    // Null rather than an empty map, so every caller must check, as listMultiColumnFields does.
    return null;
  }

  /**
   * Multi-column algorithms: every logical field. By default all masked and read-only fields, none
   * optional.
   */
  default Collection<MultiColumnField> listMultiColumnFields() {
    List<MultiColumnField> fields = new ArrayList<>();
    // Every field is made required; an algorithm with optional fields must override this method. A
    // name in both maps is listed twice.
    listMaskedFields().keySet().forEach(name -> fields.add(new MultiColumnField(name, false)));
    // Called twice, so it should return the same fields on each call.
    if (listReadOnlyFields() != null) {
      listReadOnlyFields().keySet().forEach(name -> fields.add(new MultiColumnField(name, false)));
    }
    return fields;
  }
}
