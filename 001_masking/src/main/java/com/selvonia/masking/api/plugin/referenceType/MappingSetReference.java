/*
 * Points to a mapping set by algorithm name, the required JSON property "algorithmName", with
 * optional connection details for a remote database. The fields are public and also exposed
 * through annotated getters, so Jackson reads and writes them as the listed properties. checkValid
 * always requires the name. Only when isRemote is true does it also require host, port, database,
 * schema and a properties file, and then it validates that file reference too.
 */
package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import org.apache.commons.lang.StringUtils;

public final class MappingSetReference extends GenericReference {

  public String host;
  public Integer port;
  public String database;
  public String schema;
  public FileReference propertiesRef;
  /**
   * This is a primitive, so it is false unless set; local references need no connection details.
   */
  public boolean isRemote;

  public MappingSetReference() {
  }

  /**
   * Sets isRemote to false explicitly and leaves the connection fields null, so checkValid then
   * needs only the name.
   */
  public MappingSetReference(String algorithmName) {
    super(algorithmName);
    this.isRemote = false;
  }

  public MappingSetReference(String algorithmName, String host, Integer port, String database, String schema,
      FileReference propertiesRef, boolean isRemote) {
    super(algorithmName);
    this.host = host;
    this.port = port;
    this. database = database;
    this.schema = schema;
    this.propertiesRef = propertiesRef;
    this.isRemote = isRemote;
  }

  @Override
  @JsonProperty(value = "algorithmName", required = true)
  @JsonPropertyDescription(value = "algorithmName")
  public String getValue() {
    return super.getValue();
  }

  @JsonProperty(value = "host", required = false)
  @JsonPropertyDescription(value = "host")
  public String getHost() {
    return host;
  }

  @JsonProperty(value = "port", required = false)
  @JsonPropertyDescription(value = "port")
  public Integer getPort() {
    return port;
  }

  @JsonProperty(value = "database", required = false)
  @JsonPropertyDescription(value = "database")
  public String getDatabase() {
    return database;
  }

  @JsonProperty(value = "schema", required = false)
  @JsonPropertyDescription(value = "schema")
  public String getSchema() {
    return schema;
  }

  @JsonProperty(value = "propertiesRef", required = false)
  @JsonPropertyDescription(value = "propertiesRef")
  public FileReference getPropertiesRef() {
    return propertiesRef;
  }

  @JsonProperty(value = "isRemote", required = false)
  @JsonPropertyDescription(value = "isRemote")
  public boolean getIsRemote() { return isRemote; }

  @Override
  public void checkValid() throws ComponentConfigurationException {
    // Only null is rejected here; an empty name passes.
    if (this.getValue() == null) {
      throw new ComponentConfigurationException("Missing value for MappingSetReference");
    }
    // The checks run in a fixed order and stop at the first missing value, so each call reports
    // only one problem. StringUtils.isBlank treats null, empty and whitespace-only strings as
    // missing. The port is checked only for presence, not for range.
    if (isRemote) {
      if (StringUtils.isBlank(this.host)) {
        throw new ComponentConfigurationException(
            "Host is a required parameter if using a remote database.");
      }
      if (this.port == null) {
        throw new ComponentConfigurationException(
            "Port is a required parameter if using a remote database.");
      }
      if (StringUtils.isBlank(this.database)) {
        throw new ComponentConfigurationException(
            "Database is a required parameter if using a remote database.");
      }
      if (StringUtils.isBlank(this.schema)) {
        throw new ComponentConfigurationException(
            "Schema is a required parameter if using a remote database.");
      }
      if (this.propertiesRef == null) {
        throw new ComponentConfigurationException(
            "A properties file must be provided if using a remote database.");
      } else {
        // The nested file reference must itself parse to a supported scheme, so a bad URI fails
        // the whole mapping set reference.
        this.propertiesRef.checkValid();
      }
    }
  }
}
