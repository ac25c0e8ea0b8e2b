package com.selvonia.masking.api.driverSupport.taskInfo;

/**
 * Details of an asynchronous single-operation task; none are supplied outside the engine.
 */
public interface SingleOperationTaskInfo {
}
