package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This is a helper class meant to
 * <li>configure {@link MaskingComponent} objects from JSON configuration </li>
 * <li>extract {@link MaskingComponent} objects to JSON configuration </li>
 *
 * Any values only meant to be evaluated by configuration must be created with JsonProperty fields or getters/setters.
 * </p>
 */

public final class ComponentConfigurator {
  /**
   * One mapper is shared by every component and configured once in the static block.
   * getObjectMapper hands out this same instance, so any change made through it affects all
   * callers.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
    .registerModule(new Jdk8Module())
    .registerModule(new JavaTimeModule());

  static {
    // disable unnecessary properties
    mapper.disable(MapperFeature.AUTO_DETECT_CREATORS,
      MapperFeature.AUTO_DETECT_FIELDS,
      MapperFeature.AUTO_DETECT_GETTERS,
      MapperFeature.AUTO_DETECT_SETTERS,
      MapperFeature.AUTO_DETECT_IS_GETTERS);
    // avoid errors on serializing classes with no fields annotated for serialization
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
  }

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private ComponentConfigurator() {
    throw new RuntimeException("Constructor suppressed");
  }

  /**
   * Applies configuration from JSON to fields, adding to set values which have default values.
   *
   * @param component   {@populated-by-selvonia} object to add configuration to
   * @param json        Configuration in JSON form
   * @throws ComponentConfigurationException if there is a configuration exception
   */
  public static void applyConfiguration(MaskingComponent component, String json)
    throws ComponentConfigurationException {
    // Updates the given component in place. Properties absent from the JSON keep their current
    // values, so defaults survive.
    ObjectReader objectReader = mapper.readerForUpdating(component);
    try {
      // Null, empty or whitespace-only JSON leaves the component unchanged and raises no error.
      if (!StringUtils.isBlank(json)) {
        // Because auto-detection is disabled, only explicitly annotated members are bound.
        objectReader.readValue(json);
      }
    } catch (IOException e) {
      throw new ComponentConfigurationException(e);
    }
  }

  /**
   * Applies configuration from a Jackson JsonNode to fields, adding to set values which have default values.
   *
   * @param component   {@populated-by-selvonia} object to add configuration to
   * @param json        Configuration in JsonNode form
   * @throws ComponentConfigurationException if there is a configuration exception
   */
  public static void applyConfiguration(MaskingComponent component, JsonNode json)
    throws ComponentConfigurationException {
    ObjectReader objectReader = mapper.readerForUpdating(component);
    try {
      // Both a Java null and a JSON null node leave the component unchanged.
      if (json != null && !json.isNull()) {
        objectReader.readValue(json);
      }
    } catch (IOException e) {
      throw new ComponentConfigurationException(e);
    }
  }

  /**
   * Generates JSON from fields, including fields with default values.
   *
   * @param component   The component to extract from
   * @return            Configuration as a JSON string
   * @throws ComponentConfigurationException if the component can't be serialized
   */
  public static String extractConfigString(MaskingComponent component) throws ComponentConfigurationException {
    try {
      // Only annotated members are written. A class with none becomes "{}" because
      // FAIL_ON_EMPTY_BEANS is off.
      return mapper.writeValueAsString(component);
    } catch (JsonProcessingException e) {
      throw new ComponentConfigurationException(e);
    }
  }

  /**
   * Generates JsonNode from fields, including fields with default values.
   *
   * @param component   The component to extract from
   * @return            Configuration as a JsonNode
   */
  public static JsonNode extractConfigJsonNode(MaskingComponent component) {
    // Failures surface as Jackson's unchecked IllegalArgumentException, not
    // ComponentConfigurationException.
    return mapper.valueToTree(component);
  }


  /**
   * Generates JSON Schema from fields, including fields with default values.
   *
   * @param component        The component to extract from
   * @return                 Configuration JSON Schema
   */
  public static JsonSchema generateSchema(MaskingComponent component) {
    // The schema comes from the class, not the instance's values. Using the shared mapper applies
    // the same disabled auto-detection as serialization.
    final JsonSchemaGenerator schemaGen = new JsonSchemaGenerator(mapper);
    try {
      return schemaGen.generateSchema(component.getClass());
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Generates JSON Schema from fields, including fields with default values.
   *
   * @param component        The component to extract from
   * @return                 Configuration JSON Schema as a string
   */
  public static String generateSchemaText(MaskingComponent component) {
    try {
      JsonSchema schema = generateSchema(component);
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(schema);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  public static ObjectMapper getObjectMapper() {
    return mapper;
  }
}
