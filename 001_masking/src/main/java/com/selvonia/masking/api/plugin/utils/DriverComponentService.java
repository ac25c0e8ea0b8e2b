/*
 * Gives a driver support task its services: the instance name and job info passed to the
 * constructor, a fresh connection to the target database on each request, and a log service. Value
 * metadata is null. The services meant for masking algorithms throw UnsupportedOperationException
 * naming the called method; these cover input files, JDBC and mapping references, algorithm
 * lookup, crypto and Janino expressions. The URL, user and password are kept only to open target
 * connections.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.driverSupport.jobInfo.JobInfo;
import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.plugin.referenceType.JdbcReference;
import com.selvonia.masking.api.plugin.referenceType.KeyReference;
import com.selvonia.masking.api.plugin.referenceType.MappingSetReference;
import com.selvonia.masking.api.provider.ComponentService;
import com.selvonia.masking.api.provider.CryptoService;
import com.selvonia.masking.api.provider.LogService;
import com.selvonia.masking.api.provider.MaskValueMetadata;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.annotation.Nonnull;

import org.codehaus.janino.ExpressionEvaluator;

/**
 * The services a driver support task is set up with: its name, the job's details and connections
 * to the job's target database. The services meant for masking algorithms are not available.
 */
public class DriverComponentService implements ComponentService {
  private final String instanceName;
  private final String url;
  private final String user;
  private final String password;
  private final JobInfo jobInfo;
  /**
   * The anonymous LogService overrides nothing, so it keeps the interface's default behaviour.
   * MaskingLogService wraps it using ComponentCache's default log rate.
   */
  private final LogService logService = new MaskingLogService(new LogService() {
  }, ComponentCache.DEFAULT_LOG_RATE);

  public DriverComponentService(String instanceName, String url, String user, String password, JobInfo jobInfo) {
    this.instanceName = instanceName;
    this.url = url;
    this.user = user;
    this.password = password;
    this.jobInfo = jobInfo;
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public JobInfo getJobInfo() {
    return jobInfo;
  }

  /**
   * A new connection on each call, opened with this class's privileges so that the task's limited
   * permissions do not apply to the driver.
   */
  @Override
  public Connection getTargetConnection() {
    try {
      // The cast picks the PrivilegedExceptionAction overload of doPrivileged. With it, the
      // checked SQLException from DriverManager comes back wrapped in PrivilegedActionException
      // instead of needing a catch inside the lambda.
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Connection>) () -> DriverManager.getConnection(url, user, password));
    } catch (PrivilegedActionException e) {
      // The inner exception is unwrapped for both the message and the cause. Callers therefore get
      // an unchecked exception that names the URL and gives the driver's reason.
      throw new RuntimeException("Failed to connect to " + url + ": " + e.getException().getMessage(), e.getException());
    }
  }

  @Override
  public LogService getLogService() {
    return logService;
  }

  @Override
  public MaskValueMetadata getMaskValueMetadata() {
    // A task has no value being masked, so this is always null and callers must handle that.
    return null;
  }

  /**
   * Returns the exception rather than throwing it. Each caller then writes "throw
   * notAvailable(...)", and the compiler sees that the method ends there without needing a return
   * value.
   */
  private static UnsupportedOperationException notAvailable(String service) {
    return new UnsupportedOperationException(service + " is not available for Driver Support tasks.");
  }

  @Override
  public InputStream openInputFile(@Nonnull FileReference fref) {
    throw notAvailable("openInputFile");
  }

  @Override
  public Connection openJdbcConnection(@Nonnull JdbcReference jref) {
    throw notAvailable("openJdbcConnection");
  }

  @Override
  public Connection openMappingConnection(@Nonnull MappingSetReference mref) {
    throw notAvailable("openMappingConnection");
  }

  @Override
  public <U> MaskingAlgorithm<U> getAlgorithmByName(@Nonnull AlgorithmInstanceReference ref,
      @Nonnull MaskingAlgorithm.MaskingType mtype, @Nonnull MaskValueMetadata metadata) {
    throw notAvailable("getAlgorithmByName");
  }

  @Override
  public CryptoService getCryptoService(KeyReference keyRef) {
    throw notAvailable("getCryptoService");
  }

  @Override
  public ExpressionEvaluator createJaninoExpressionEvaluator() {
    throw notAvailable("createJaninoExpressionEvaluator");
  }

  @Override
  public void cookJaninoExpression(ExpressionEvaluator ee, String expr) {
    throw notAvailable("cookJaninoExpression");
  }
}
