// Stand-in for the masking engine's REST client (not available here): an object a plugin provides.
package com.selvonia.masking.model;

public class PluginObject {

    public enum ObjectTypeEnum {
        ALGORITHM_FRAMEWORK,
        ALGORITHM,
        DRIVER_SUPPORT
    }

    private String objectName;
    private ObjectTypeEnum objectType;

    public PluginObject() {
    }

    public PluginObject(String objectName, ObjectTypeEnum objectType) {
        this.objectName = objectName;
        this.objectType = objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public ObjectTypeEnum getObjectType() {
        return objectType;
    }
}
