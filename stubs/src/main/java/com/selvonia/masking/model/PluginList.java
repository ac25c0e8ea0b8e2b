// Stand-in for the masking engine's REST client (not available here): a page of plugins.
package com.selvonia.masking.model;

import java.util.ArrayList;
import java.util.List;

public class PluginList {

    private List<Plugin> responseList = new ArrayList<>();

    public PluginList() {
    }

    public PluginList(List<Plugin> responseList) {
        this.responseList = responseList;
    }

    public List<Plugin> getResponseList() {
        return responseList;
    }
}
