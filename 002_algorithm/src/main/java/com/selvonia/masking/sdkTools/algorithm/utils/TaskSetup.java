package com.selvonia.masking.sdkTools.algorithm.utils;

import com.selvonia.masking.api.driverSupport.jobInfo.JobInfo;
import com.selvonia.masking.api.plugin.utils.DriverComponentService;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a taskExecute config holds: the JDBC connection of the target database and the job's
 * masking ruleset.
 */
public class TaskSetup {
    @JsonProperty(value = "url", required = true)
    private String url;
    @JsonProperty("user")
    private String user;
    @JsonProperty("password")
    private String password;
    /**
     * A config that omits jobInfo keeps this empty one rather than null.
     */
    @JsonProperty("jobInfo")
    private JobInfo jobInfo = new JobInfo();

    /**
     * Each call builds a new service from the same connection fields.
     */
    public DriverComponentService getDriverComponentService(String taskInstanceName) {
        return new DriverComponentService(taskInstanceName, url, user, password, jobInfo);
    }
}
