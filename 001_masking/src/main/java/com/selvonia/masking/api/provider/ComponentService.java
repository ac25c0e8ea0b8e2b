package com.selvonia.masking.api.provider;

import com.selvonia.masking.api.driverSupport.jobInfo.JobInfo;
import com.selvonia.masking.api.driverSupport.taskInfo.SingleOperationTaskInfo;
import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.plugin.referenceType.JdbcReference;
import com.selvonia.masking.api.plugin.referenceType.KeyReference;
import com.selvonia.masking.api.plugin.referenceType.MappingSetReference;
import com.selvonia.masking.api.plugin.utils.MaskValueMetadataImpl;

import java.io.InputStream;
import java.sql.Connection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.janino.ExpressionEvaluator;

public interface ComponentService {

  public String getInstanceName();

  public InputStream openInputFile(@Nonnull FileReference fref);

  /**
   * When opening a JDBC connection to the end-user-provided URL,
   * you MUST use try-with-resource to close
   * that connection at the end of operation and NOT store it anywhere.
   *
   * @param jref user-provided JdbcReference
   * @return
   */
  public Connection openJdbcConnection(@Nonnull JdbcReference jref);

  /**
   * When opening a managed JDBC connection (to the locked H2 instance),
   * you MUST use try-with-resource to close
   * that connection at the end of operation and NOT store it anywhere.
   *
   * @param mref user-provided URI Reference
   * @return
   */
  public Connection openMappingConnection(@Nonnull MappingSetReference mref);

  /**
   * Shorthand that passes a fresh MaskValueMetadataImpl, so callers without column metadata still
   * satisfy the non-null metadata parameter.
   */
  public default <U> MaskingAlgorithm<U> getAlgorithmByName(@Nonnull AlgorithmInstanceReference ref, @Nonnull MaskingAlgorithm.MaskingType mtype) {
    return getAlgorithmByName(ref, mtype, new MaskValueMetadataImpl());
  }

  public <U> MaskingAlgorithm<U> getAlgorithmByName(@Nonnull AlgorithmInstanceReference ref, @Nonnull MaskingAlgorithm.MaskingType mtype, @Nonnull MaskValueMetadata metadata);

  public CryptoService getCryptoService(KeyReference keyRef);

  /**
   * The evaluator returned here is the one to pass to cookJaninoExpression.
   */
  public ExpressionEvaluator createJaninoExpressionEvaluator();

  public void cookJaninoExpression(ExpressionEvaluator ee, String expr) throws Exception;

  /**
   * Get a LogService for adding messages into the logs.
   *
   * @return
   */
  public LogService getLogService();

  /**
   * May be null; callers such as StringUtil.getSizeLimit treat a null result as no known field
   * size.
   */
  @Nullable
  public MaskValueMetadata getMaskValueMetadata();

  /**
   * Get information about current synchronous job execution
   *
   * @return
   */
  public JobInfo getJobInfo();

  /**
   * Get a connection to the target database.
   *
   * Use as few and short lived connections as possible to avoid locking up the target database.
   *
   * If using a connection Pool close the connection when finished so it can be reused.
   *
   * If you retrieve a connection from this function, you MUST commit everything, consume,
   * rollback, and close the requested resources before the plugin returns a value.
   *
   *
   * @return - a connection to the target database.
   */
  public Connection getTargetConnection();

  /**
   * Get information about current async job execution
   *
   * @return
   */
  public default SingleOperationTaskInfo getSingleOperationTaskInfo() {
    // Returns null unless an implementation overrides it, so callers must handle a missing async
    // task context.
    return null;
  }
}
