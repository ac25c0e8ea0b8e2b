// Stand-in for the masking engine's REST client (not available here): the /plugin calls.
package com.selvonia.masking.api;

import com.selvonia.masking.ApiException;
import com.selvonia.masking.Configuration;
import com.selvonia.masking.model.Plugin;
import com.selvonia.masking.model.PluginList;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

public class PluginApi {

    public PluginList getAllPlugins(Integer pageNumber, Integer pageSize, String pluginType) throws ApiException {
        StringBuilder query = new StringBuilder("/plugin?");
        if (pageNumber != null) {
            query.append("page_number=").append(pageNumber).append('&');
        }
        if (pageSize != null) {
            query.append("page_size=").append(pageSize).append('&');
        }
        if (pluginType != null) {
            query.append("plugin_type=").append(URLEncoder.encode(pluginType, StandardCharsets.UTF_8));
        }
        return Configuration.getDefaultApiClient().invoke("GET", query.toString(),
                HttpRequest.BodyPublishers.noBody(), "application/json", PluginList.class);
    }

    public Plugin createPlugin(String fileReferenceId, String pluginName, String pluginType) throws ApiException {
        Plugin body = new Plugin();
        body.setFileReferenceId(fileReferenceId);
        body.setPluginName(pluginName);
        body.setPluginType(pluginType);
        return Configuration.getDefaultApiClient().invokeJson("POST", "/plugin", body, Plugin.class);
    }

    public Plugin updatePlugin(Integer pluginId, String fileReferenceId, String pluginName) throws ApiException {
        Plugin body = new Plugin();
        body.setFileReferenceId(fileReferenceId);
        body.setPluginName(pluginName);
        return Configuration.getDefaultApiClient().invokeJson("PUT", "/plugin/" + pluginId, body, Plugin.class);
    }
}
