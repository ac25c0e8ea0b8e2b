package com.selvonia.masking.api.plugin.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class JdbcReferenceUtils {
  private JdbcReferenceUtils() {
    throw new RuntimeException("Suppress default constructor for non-instantiability");
  }

  /**
   * Opens and returns a new JDBC connection using the provided reference fields.
   *
   * @param driver Driver object to create java.sql.Connection.
   * @param credentialStream InputStream to read credentials.
   * @param url The database URL of the form jdbc:subprotocol:subname.
   * @return a new Connection object to the given url
   * @throws IOException if reading from credentialStream throws exception.
   * @throws SQLException if the url is null or a database access error occurs.
   */
  public static Connection open(
      final Driver driver, final InputStream credentialStream, final String url)
      throws IOException, SQLException {
    Properties properties = new Properties();
    ObjectMapper objectMapper = new ObjectMapper();
    Credentials credentials = objectMapper.readValue(credentialStream, Credentials.class);
    // Properties is a Hashtable and rejects null values, so JSON lacking username or password
    // throws NullPointerException here.
    properties.put("user", credentials.username);
    properties.put("password", credentials.password);
    // A given driver is used directly, and by JDBC contract returns null if it does not accept the
    // url. Otherwise DriverManager picks a registered driver.
    return driver != null
        ? driver.connect(url, properties)
        : DriverManager.getConnection(url, properties);
  }

  public static class Credentials {
    @JsonProperty("username")
    String username;

    @JsonProperty("password")
    String password;
  }
}
