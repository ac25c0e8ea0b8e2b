package com.selvonia.masking.api.driverSupport;

import java.util.List;

/**
 * The entry point of a driver support plugin, registered in
 * META-INF/services/com.selvonia.masking.api.driverSupport.DriverSupport.
 */
public interface DriverSupport {

  /**
   * The tasks this driver support provides, each known by its own task name.
   */
  List<Task> getTasks();
}
