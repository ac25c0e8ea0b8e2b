// Stand-in for the masking engine's REST client (not available here): an installed plugin.
package com.selvonia.masking.model;

import java.util.ArrayList;
import java.util.List;

public class Plugin {

    private Integer pluginId;
    private String pluginName;
    private String pluginType;
    private String fileReferenceId;
    private List<PluginObject> pluginObjects = new ArrayList<>();

    public Integer getPluginId() {
        return pluginId;
    }

    public void setPluginId(Integer pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getFileReferenceId() {
        return fileReferenceId;
    }

    public void setFileReferenceId(String fileReferenceId) {
        this.fileReferenceId = fileReferenceId;
    }

    public List<PluginObject> getPluginObjects() {
        return pluginObjects;
    }

    public void setPluginObjects(List<PluginObject> pluginObjects) {
        this.pluginObjects = pluginObjects;
    }
}
