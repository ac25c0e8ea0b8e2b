package com.selvonia.masking.api.driverSupport;

import com.selvonia.masking.api.provider.ComponentService;

/**
 * A step a driver support runs on the target database before and after a masking job.
 */
public interface Task {

  /**
   * The name this task is known by within its driver support.
   */
  String getTaskName();

  /**
   * Called before the job steps, with the services of the job's target.
   */
  void setup(ComponentService serviceProvider);

  /**
   * Runs before the job's masking steps, after setup has been called.
   */
  void preJobExecute() throws Exception;

  /**
   * Runs after the job's masking steps.
   */
  void postJobExecute() throws Exception;
}
