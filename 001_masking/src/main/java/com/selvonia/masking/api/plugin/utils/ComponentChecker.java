package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.InvalidDependencyException;
import com.selvonia.masking.api.plugin.exception.InvalidMaskingAssignmentException;
import com.selvonia.masking.api.plugin.exception.MissingGenericDataRowFieldException;
import com.selvonia.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.plugin.referenceType.GenericReference;
import com.selvonia.masking.api.plugin.referenceType.JdbcReference;
import com.selvonia.masking.api.plugin.referenceType.KeyReference;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Utility class to use during the validation of {@link MaskingComponent} objects to verify the integrity of plugins.
 * These functions are used by framework instances, and are not directly callable by plugin objects.
 */
public final class ComponentChecker {

  /**
   * Entries are dropped once a component is no longer strongly referenced elsewhere. WeakHashMap
   * is not thread-safe, so every access goes through the synchronized block in
   * validateReferenceDeclared. Each map is built once per component, so references added to the
   * component after its first check are never seen.
   */
  private static final WeakHashMap<MaskingComponent, Map<String, GenericReference>> referenceCache =
    new WeakHashMap<>();

  private ComponentChecker() {
  }

  /**
   * Gets the {@link com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType} of a masking object.
   *
   * @param obj {@populated-by-selvonia} An algorithm instance
   * @return The declared data type of the algorithm instance, or null if the object does not implement a valid
   * MaskingAlgorithm interface
   */
  public static MaskingAlgorithm.MaskingType getMaskingType(MaskingComponent obj) {
    // When no class in the hierarchy implements MaskingAlgorithm<...> directly, or implements it
    // with a type variable, this returns null instead of throwing.
    ParameterizedType maskingInterface = findMaskingInterface(obj);
    if (maskingInterface == null || !(maskingInterface.getActualTypeArguments()[0] instanceof Class)) {
      return null;
    }
    // MaskingAlgorithm has a single type parameter
    Class<?> maskTypeClass = (Class<?>) maskingInterface.getActualTypeArguments()[0];
    return MaskingAlgorithm.MaskingType.getByClass(maskTypeClass);
  }

  /**
   * Checks that the algorithm implements at least one MaskingAlgorithm interface.
   *
   * @param obj {@populated-by-selvonia} An algorithm instance
   * @return A parameterized type for a masking interface, or null if one can't be found
   */
  private static ParameterizedType findMaskingInterface(MaskingComponent obj) {
    // Matches the full type name, for example
    // "com.selvonia.masking.api.plugin.MaskingAlgorithm<java.lang.String>". A raw MaskingAlgorithm
    // does not match because the pattern requires "<...>". Only interfaces each class names
    // directly are examined, not interfaces those interfaces extend.
    Pattern pattern = Pattern.compile(String.format("^%s<.*>$", Pattern.quote(MaskingAlgorithm.class.getName())));
    Class<?> clazz = obj.getClass();
    // Walks from the runtime class up to Object. The first match on the most-derived class wins.
    do {
      for (Type t : clazz.getGenericInterfaces()) {
        if (pattern.matcher(t.getTypeName()).matches()) {
          return (ParameterizedType) t;
        }
      }
      clazz = clazz.getSuperclass();
    } while (clazz != null);
    return null;
  }

  /**
   * Gets a list of all declared AlgorithmInstanceReference dependencies for a component, including those found
   * in arrays, collections, and other reflected objects.
   */
  public static Set<AlgorithmInstanceReference> getAllAlgorithmInstanceRefs(MaskingComponent component) {
    // A fresh visited set on each call keeps separate lookups independent. Field publicity is not
    // enforced here.
    return getDependenciesInternal(component, AlgorithmInstanceReference.class, new HashSet<>(), false);
  }

  /**
   * Gets a list of all declared FileReference objects for a component, including those found in arrays, collections,
   * and other reflected objects.
   */
  public static Set<FileReference> getAllFileRefs(MaskingComponent component) {
    return getDependenciesInternal(component, FileReference.class, new HashSet<>(), false);
  }

  /**
   * Gets a list of all declared KeyReference objects for a component, including those found in arrays, collections,
   * and other reflected objects.
   */
  public static Set<KeyReference> getAllKeyRefs(MaskingComponent component) {
    return getDependenciesInternal(component, KeyReference.class, new HashSet<>(), false);
  }

  /**
   * Gets a list of all declared JdbcReference objects for a component, including those found in arrays, collections,
   * and other reflected objects.
   */
  public static Set<JdbcReference> getAllJdbcRefs(MaskingComponent component) {
    return getDependenciesInternal(component, JdbcReference.class, new HashSet<>(), false);
  }


  /**
   * Finds all instances of a dependency (references) type for the component, recursively, including collections, arrays
   * and other references.
   *
   * @param obj               Statically declared {@link MaskingComponent} object to recursively search
   * @param clazz             Dependency class to match
   * @param visited           Set of objects encountered already during recursion
   * @param validatePublicity if true, require any fields encountered which might match the dependency type to be
   *                          public, and throw an exception otherwise.
   * @param <T>               Dependency type to search for and return
   * @return A set of dependencies in the component tree
   */
  @SuppressWarnings("unchecked")
  private static <T> Set<T> getDependenciesInternal(Object obj, Class<?> clazz, Set<Object> visited,
                                                    boolean validatePublicity) {
    // This is a mutable accumulator. Every exit after the visited check returns an immutable copy
    // of it.
    Set<T> results = new HashSet<>();
    // do not count null or visited objects twice, or it will possibly trigger a stack overflow
    if (obj == null || visited.contains(obj)) {
      return Collections.emptySet();
    }

    // mark object visited to avoid endless cycles
    visited.add(obj);

    // An object that matches is still searched below, so references nested inside a reference are
    // also collected.
    if (clazz.isInstance(obj)) {
      results.add((T) obj);
    }

    if (obj instanceof Collection) {
      ((Collection<?>) obj).forEach(o -> results.addAll(getDependenciesInternal(o, clazz, visited, validatePublicity)));
      return ImmutableSet.copyOf(results);
    }

    // Only map values are searched. Keys are never inspected.
    if (obj instanceof Map) {
      ((Map<?, ?>) obj).values()
        .forEach(o -> results.addAll(getDependenciesInternal(o, clazz, visited, validatePublicity)));
      return ImmutableSet.copyOf(results);
    }

    // This only matches arrays of reference types. Primitive arrays fall through to the field
    // scan, where an array class has no declared fields, so they yield nothing.
    if (obj instanceof Object[]) {
      for (Object arrayObj : (Object[]) obj) {
        results.addAll(getDependenciesInternal(arrayObj, clazz, visited, validatePublicity));
      }
      return ImmutableSet.copyOf(results);
    }

    // Only fields declared on the runtime class itself are scanned. Superclass fields are skipped,
    // and static fields are read like instance fields.
    Field[] fields = obj.getClass().getDeclaredFields();

    if (fields.length == 0) {
      return ImmutableSet.copyOf(results);
    }

    // When checking for dependencies, any non-public fields must be allowed to be ignored.  If validatePublicity
    // is set for this check, assume any non-public field of the dependency type is a bug which will cause issues
    // during run time
    for (Field field : fields) {
      try {
        // No setAccessible is used, so a field not accessible from this class throws
        // IllegalAccessException and its contents are not searched.
        results.addAll(getDependenciesInternal(field.get(obj), clazz, visited, validatePublicity));
      } catch (IllegalAccessException e) {
        // Decided by the declared field type. A non-public field declared as Object or as a
        // collection is skipped silently even while validating.
        if (validatePublicity && clazz.isAssignableFrom(field.getType())) {
          // Fail should only fail on non-public field ACCESS, not non-public fields being part of the object model
          throw new RuntimeException("Component contains field " + field.getName() + " of type " +
            field.getType() + " which must allow public access");
        }
      }
    }
    return ImmutableSet.copyOf(results);
  }

  /**
   * Checks whether a {@link GenericReference} object is declared in the component instance.
   *
   * @param component {@populated-by-selvonia} Component object to search
   * @param reference {@populated-by-selvonia} reference to find in the component object.
   */
  static void validateReferenceDeclared(MaskingComponent component,
                                        GenericReference reference) {
    Map<String, GenericReference> componentRefs;
    // Lookup and fill happen under one lock, so concurrent checks on the same component build its
    // map only once.
    synchronized (referenceCache) {
      componentRefs = referenceCache.get(component);
      if (componentRefs == null) {
        Map<String, GenericReference> tempMap = new HashMap<>();
        ComponentChecker.<GenericReference>getDependenciesInternal(component, GenericReference.class,
            new HashSet<>(), true)
          .forEach(r -> {
            if (r != null && r.getValue() != null) {
              // The map is keyed by value only. When two declared references share a value, one
              // entry remains, whichever is iterated last.
              tempMap.put(r.getValue(), r);
            }
          });
        componentRefs = tempMap;
        referenceCache.put(component, tempMap);
      }
    }

    GenericReference foundRef = componentRefs.get(reference.getValue());
    // Both the value and the exact runtime class must match. A subclass instance does not match a
    // reference of its parent class.
    if (foundRef != null && foundRef.getClass().equals(reference.getClass())) {
      return;
    }

    throw new InvalidDependencyException("Reference of type " + reference.getClass().getSimpleName() + " with " +
      "value \"" + reference.getValue() + "\" not found in the component objects's declared fields.");
  }

  /**
   * <p>
   * Checks that the fields declared as used by a generic masking algorithm are exactly the ones provided.
   * <p>
   * For example, an algorithm implementing {@link MaskingAlgorithm#mask(Map, Map)} to mask the field "name" and map
   * the field "greeting" to "name" will pass on {@code maskedFields = { "name" }, readOnlyFields = { "greeting
   * " }, providedFields = { "greeting", "name" }}.
   *
   * @param algorithmName name of the algorithm instance
   * @param algorithm {@populated-by-selvonia} the {@link MaskingAlgorithm} implementation for which to get the
   *                  declared used
   *                  fields
   * @param providedFields {@populated-by-selvonia} the set of fields which have actually been provided as input
   * @throws MissingGenericDataRowFieldException if the sets of required and provided fields don't match
   */
  public static void validateGenericDataFields(String algorithmName,
                                               MaskingAlgorithm<GenericDataRow> algorithm,
                                               Set<String> providedFields) {
    validateGenericDataFields(algorithmName, getAllGenericAlgorithmFields(algorithm).keySet(), providedFields);
  }

  public static Map<String, MaskingAlgorithm.MaskingType> getAllGenericAlgorithmFields(
    MaskingAlgorithm<GenericDataRow> maskingAlgorithm) {
    final Map<String, MaskingAlgorithm.MaskingType> allFields = new HashMap<>();
    // listMaskedFields must not return null. Read-only entries are put afterwards, so a field
    // listed in both keeps its read-only type.
    allFields.putAll(maskingAlgorithm.listMaskedFields());

    // listReadOnlyFields may return null
    if (maskingAlgorithm.listReadOnlyFields() != null) {
      allFields.putAll(maskingAlgorithm.listReadOnlyFields());
    }

    return allFields;
  }

  /**
   * <p>
   * Checks that the fields required by a generic masking algorithm are exactly the ones provided.
   * <p>
   * For example, a generic algorithm implementing {@link MaskingAlgorithm#mask(Map)} to mask the field "name" and map
   * the field "greeting" to "name" will pass on {@code requiredFields = { "greeting", "name" }, providedFields =
   * { "greeting", "name" }}.
   *
   * @param algorithmName  Name of the algorithm instance
   * @param requiredFields {@populated-by-selvonia} fields that this generic algorithm masks or reads
   * @param providedFields   {@populated-by-selvonia} fields that this generic algorithm will have available to read in
   *                         with {@link MaskingAlgorithm#mask(Map)}
   * @throws MissingGenericDataRowFieldException if the sets of required and provided fields don't match
   */
  public static void validateGenericDataFields(String algorithmName,
                                               Set<String> requiredFields,
                                               Set<String> providedFields) {
    // Equal sizes plus containsAll means the sets are equal. For example, required {a, b} against
    // provided {a, c} throws. Two empty sets pass.
    if (requiredFields.size() != providedFields.size() || !requiredFields.containsAll(providedFields)) {
      throw new MissingGenericDataRowFieldException(algorithmName, requiredFields, providedFields);
    }
  }

  /**
   * Checks what a multi-column algorithm declares about its logical fields: names that are valid,
   * value types a GenericData can hold, and a multi-column field list naming exactly the masked and
   * read-only fields.
   */
  public static void validateMultiColumnAlgorithm(MaskingAlgorithm<GenericDataRow> algorithm) {
    Map<String, MaskingAlgorithm.MaskingType> fields = getAllGenericAlgorithmFields(algorithm);
    String className = algorithm.getClass().getCanonicalName();
    fields.forEach((name, type) -> {
      ObjectNameValidator.validateUnscopedName(name, className,
          ObjectNameValidator.ObjectType.ALGORITHM_LOGICAL_FIELD);
      if (type == null || type == MaskingAlgorithm.MaskingType.GENERIC_DATA_ROW
          || type == MaskingAlgorithm.MaskingType.ADVANCED_OBJECT) {
        throw new IllegalArgumentException("Logical field " + name + " has unsupported type " + type);
      }
    });
    Set<String> listedFields = new HashSet<>();
    algorithm.listMultiColumnFields().forEach(f -> listedFields.add(f.getName()));
    if (!listedFields.equals(fields.keySet())) {
      throw new IllegalArgumentException("Multi-column fields " + listedFields
          + " differ from the masked and read-only fields " + fields.keySet());
    }
  }

  /**
   * Checks logical fields assigned to a multi-column algorithm: every required field must be
   * assigned, and every assigned field must be one the algorithm lists.
   *
   * @throws InvalidMaskingAssignmentException naming the missing and the unexpected fields
   */
  public static void validateMultiColumnAssignment(MaskingAlgorithm<GenericDataRow> algorithm,
                                                   List<String> logicalFields) {
    Set<String> missingFields = new HashSet<>();
    Set<String> extraFields = new HashSet<>(logicalFields);
    algorithm.listMultiColumnFields().forEach(f -> {
      extraFields.remove(f.getName());
      if (!f.isOptional() && !logicalFields.contains(f.getName())) {
        missingFields.add(f.getName());
      }
    });
    if (!missingFields.isEmpty() || !extraFields.isEmpty()) {
      throw new InvalidMaskingAssignmentException(algorithm.getName(), missingFields, extraFields);
    }
  }
}
