/*
 * A driver support plugin with one task. Before and after a job, the task writes one TASK_LOG row
 * per masked table through the service's target connection. setup must store the service before
 * either hook runs.
 */
package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.driverSupport.DriverSupport;
import com.selvonia.masking.api.driverSupport.Task;
import com.selvonia.masking.api.provider.ComponentService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;

/** One task, "flag", that records each step against each masked table in TASK_LOG. */
public class FlagDriverSupport implements DriverSupport {

  @Override
  public List<Task> getTasks() {
    return Collections.singletonList(new FlagTask());
  }

  public static class FlagTask implements Task {
    private ComponentService service;

    @Override
    public String getTaskName() {
      return "flag";
    }

    @Override
    public void setup(ComponentService serviceProvider) {
      service = serviceProvider;
    }

    @Override
    public void preJobExecute() throws Exception {
      record("pre");
    }

    @Override
    public void postJobExecute() throws Exception {
      record("post");
    }

    /**
     * Opens a new connection for each step and closes it together with the statement. All three
     * parameters are bound again for every table, so a job with no masked tables writes no rows.
     */
    private void record(String step) throws Exception {
      try (Connection connection = service.getTargetConnection();
           PreparedStatement insert = connection.prepareStatement(
               "INSERT INTO TASK_LOG(TASK, STEP, TABLE_NAME) VALUES (?, ?, ?)")) {
        for (String table : service.getJobInfo().getMaskedColumns().keySet()) {
          insert.setString(1, service.getInstanceName());
          insert.setString(2, step);
          insert.setString(3, table);
          insert.executeUpdate();
        }
      }
    }
  }
}
