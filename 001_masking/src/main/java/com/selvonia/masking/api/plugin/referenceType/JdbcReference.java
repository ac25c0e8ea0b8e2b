/*
 * Describes a database connection made through an extended JDBC driver: the inherited value holds
 * the JDBC URL, next to a driver id and a reference to a credentials file. Jackson annotations on
 * the getters set the serialized property names url, driverId and credFileReference. Validation
 * runs the base blank-value check and then checks the credential file reference.
 */
package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class JdbcReference  extends GenericReference {
  @SuppressWarnings("CanBeFinal")
  Integer jdbcDriverId;
  @SuppressWarnings("CanBeFinal")
  public FileReference credFileReference;

  public JdbcReference() {
    super();
  }

  /**
   * @param jdbcDriverId id for the extended driver to use
   * @param jdbcUrl jdbc url for the database being connected to through extended driver
   * @param credFile file containing db credentials
   */
  public JdbcReference(Integer jdbcDriverId, String jdbcUrl, FileReference credFile) {
    super(jdbcUrl);
    this.jdbcDriverId = jdbcDriverId;
    this.credFileReference = credFile;
  }

  /**
   * Overridden only to carry the annotations, so the inherited value is serialized under the name
   * url instead of value.
   */
  @JsonProperty(value = "url", required = true)
  @JsonPropertyDescription("Jdbc URL of the database server")
  @Override
  public String getValue() {
    return super.getValue();
  }

  @JsonProperty(value = "driverId", required = true)
  @JsonPropertyDescription("ID of the extended jdbc driver")
  public Integer getJdbcDriverId() {
    return this.jdbcDriverId;
  }


  @JsonProperty(value = "credFileReference", required = true)
  @JsonPropertyDescription("The reference to the file storing the credentials in the form username")
  public FileReference getCredFileReference() {
    return this.credFileReference;
  }

  public void setJdbcDriverId(Integer driverId) {
    this.jdbcDriverId = driverId;
  }

  /**
   * A blank URL fails first, before the credential reference is examined; a null reference throws
   * here, and otherwise the reference's own checkValid decides.
   */
  @Override
  public void checkValid() throws ComponentConfigurationException {
    super.checkValid();
    if (credFileReference == null) {
      throw new ComponentConfigurationException("credFileReference is a required parameter to provide the credentials.");
    } else {
      this.credFileReference.checkValid();
    }
  }
}
