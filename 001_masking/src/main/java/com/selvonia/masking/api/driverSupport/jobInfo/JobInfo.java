package com.selvonia.masking.api.driverSupport.jobInfo;

import java.util.List;
import java.util.Map;

/**
 * The masking ruleset of a job: each table it masks, with that table's masked columns.
 */
public class JobInfo {
  /**
   * Table name to that table's masked column names; null until set.
   */
  private Map<String, List<String>> maskedColumns;

  /**
   * Returns the stored map itself, so changes made through it show here.
   */
  public Map<String, List<String>> getMaskedColumns() {
    return maskedColumns;
  }

  public void setMaskedColumns(Map<String, List<String>> maskedColumns) {
    this.maskedColumns = maskedColumns;
  }
}
