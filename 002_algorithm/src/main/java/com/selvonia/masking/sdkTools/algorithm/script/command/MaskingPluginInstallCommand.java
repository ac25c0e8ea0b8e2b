/*
 * Uploads a plugin jar to a masking engine over its REST API and creates or updates the plugin
 * there. run picks the plugin name, falling back to the jar's manifest, and finds the password. It
 * then calls setApiClient, login, uploadFile and installPlugin in that order. The three steps
 * after setApiClient share the ApiClient that it registers as the default, and login stores the
 * authorization key on it, so the upload and install need the earlier steps to have run first.
 * Every failure is rethrown as MaskingScriptException.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import com.selvonia.masking.ApiClient;
import com.selvonia.masking.ApiException;
import com.selvonia.masking.Configuration;
import com.selvonia.masking.api.FileUploadApi;
import com.selvonia.masking.api.LoginApi;
import com.selvonia.masking.api.PluginApi;
import com.selvonia.masking.api.plugin.utils.PluginMetadata;
import com.selvonia.masking.model.FileUpload;
import com.selvonia.masking.model.Login;
import com.selvonia.masking.model.LoginResponse;
import com.selvonia.masking.model.Plugin;
import com.selvonia.masking.model.PluginList;
import com.selvonia.masking.model.PluginObject;

import java.io.Console;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.lang.StringUtils;

public class MaskingPluginInstallCommand implements ScriptCommand {

    private static final String ARG_JAR_PATH = "jar";

    private static final String ARG_PLUGIN_NAME = "name";
    private static final String ARG_HOST = "host";
    private static final String ARG_PORT = "port";
    private static final String ARG_USER = "user";
    private static final String ARG_NO_SECURE = "no-secure";
    /**
     * storeFalse with this dest makes "secure" default to true, so https is used unless -k is
     * given.
     */
    private static final String ARG_NO_SECURE_DEST = "secure";
    private static final String ARG_PLUGIN_TYPE = "plugin_type";
    public static final String PASSWORD_ENV = "MASKING_ENGINE_PASSWORD";
    static final String MASKING_ROOT = "/masking/api";
    static final String HTTP_SCHEME = "http";
    static final String HTTPS_SCHEME = "https";
    static final String ALGORITHM_TYPE = "EXTENDED_ALGORITHM";
    static final String DRIVER_SUPPORT_TYPE = "DRIVER_SUPPORT";
    static final int HTTP_DEFAULT_PORT = 80;
    static final int HTTPS_DEFAULT_PORT = 443;
    private static final String[] SUPPORTED_PLUGIN_TYPES = new String[] {ALGORITHM_TYPE, DRIVER_SUPPORT_TYPE};

    public MaskingPluginInstallCommand(Subparser subparser) {
        subparser.addArgument("-j", "--jar")
                .required(true)
                .metavar("ALGORITHM_JAR_PATH")
                .help("Specify the jar path.");
        subparser.addArgument("-n", "--name")
                .metavar("PLUGIN_NAME")
                .help("Specify the name of the plugin.");
        subparser.addArgument("-t", "--plugin_type")
                .choices(SUPPORTED_PLUGIN_TYPES)
                .metavar("PLUGIN_TYPE")
                .help("Specify plugin type.");
        subparser.addArgument("-H", "--host")
                .required(true)
                .metavar("MASKING_SERVER_HOST")
                .help("Specify the masking server host address.");
        subparser.addArgument("-P", "--port")
                .type(int.class)
                .metavar("MASKING_SERVER_PORT")
                .help("Specify the masking server port."
                        + "(Default: " + HTTPS_DEFAULT_PORT  +
                        " if secure otherwise " + HTTP_DEFAULT_PORT + ")");
        subparser.addArgument("-u", "--user")
                .required(true)
                .metavar("MASKING_SERVER_USER")
                .help("Specify the masking server user.");
        subparser.addArgument("-k", "--no-secure")
                .metavar("")
                .dest(ARG_NO_SECURE_DEST)
                .action(Arguments.storeFalse())
                .help("Whether to use https or not.");
    }

    @Override
    public void run(Namespace ns) throws MaskingScriptException {
        String jarPath = ns.getString(ARG_JAR_PATH);
        String pluginName = ns.getString(ARG_PLUGIN_NAME);
        if (StringUtils.isBlank(pluginName)) {
            pluginName = getDefaultPluginName(jarPath);
        }
        String host  = ns.getString(ARG_HOST);
        // Null when -P is absent; setApiClient then picks the default port for the chosen scheme.
        Integer port = ns.getInt(ARG_PORT);
        String user  = ns.getString(ARG_USER);
        Boolean secure  = ns.getBoolean(ARG_NO_SECURE_DEST);
        String pluginType = ns.getString(ARG_PLUGIN_TYPE);
        // The password is looked up first as a system property, then as an environment variable of
        // the same name, then by prompting.
        String password = System.getProperty(PASSWORD_ENV);

        if (StringUtils.isBlank(password)) {
            password = System.getenv(PASSWORD_ENV);
        }
        if (StringUtils.isBlank(password)) {
            Console console = System.console();
            // The prompt repeats until a non-blank password is entered.
            do {
                password = String.valueOf(console.readPassword("Enter masking engine password: "));
            } while (StringUtils.isBlank(password));
        }
        try {
            setApiClient(host, port, secure);

            login(user, password);

            FileUpload fileUpload = uploadFile(jarPath);

            installPlugin(pluginName, fileUpload, pluginType);
        } catch (ApiException e) {
            System.out.println("Error in installing plugin");
            // A server-side ApiException prints the response body first. Every failure is wrapped
            // in MaskingScriptException.
            System.out.println(e.getResponseBody());
            throw new MaskingScriptException(e);
        } catch (Exception e) {
            throw new MaskingScriptException(e);
        }
    }

    private String getDefaultPluginName(String jarPath) {
        PluginMetadata pluginMeta = PluginMetadata.readManifest(Paths.get(jarPath));
        return pluginMeta.getPluginName();
    }

    /**
     * Finds an existing plugin of the given type with an exactly equal name and updates it with
     * the uploaded file; otherwise it creates a new one. It then prints a summary and the plugin
     * as JSON.
     */
    void installPlugin(String pluginName, FileUpload fileUpload, String pluginType) throws ApiException {
        ApiClient apiClient = Configuration.getDefaultApiClient();
        PluginApi pluginApi = new PluginApi();
        PluginList pluginList = pluginApi.getAllPlugins(null, null, pluginType);
        Plugin plugin = pluginList.getResponseList().stream()
                .filter(p -> p.getPluginName().equals(pluginName))
                .findFirst()
                .orElse(null);
        String action = "created";
        if (plugin == null) {
            plugin = pluginApi.createPlugin(fileUpload.getFileReferenceId(), pluginName, pluginType);
        } else {
            action = "updated";
            // The update call passes no plugin type; only the lookup above and createPlugin use
            // it.
            plugin = pluginApi.updatePlugin(plugin.getPluginId(), fileUpload.getFileReferenceId(), pluginName);
        }
        Map<PluginObject.ObjectTypeEnum, List<String>> pluginObjectMap = new HashMap<>();
        // Groups object names by type; two objects of one type with names "a" and "b" give
        // {TYPE=[a, b]}.
        for (PluginObject pluginObject : plugin.getPluginObjects()) {
            if (pluginObjectMap.containsKey(pluginObject.getObjectType())) {
                pluginObjectMap.get(pluginObject.getObjectType()).add(pluginObject.getObjectName());
            } else {
                pluginObjectMap.put(pluginObject.getObjectType(), Stream.of(pluginObject.getObjectName()).collect(Collectors.toList()));
            }
        }
        System.out.println(String.format("Plugin \"%s\" %s with plugin objects: %s",
                pluginName, action, pluginObjectMap));
        System.out.println(apiClient.getJSON().serialize(plugin));
    }

    /**
     * Returns the server's upload record, whose file reference ID is then passed to installPlugin
     * when it creates or updates the plugin.
     */
    FileUpload uploadFile(String jarPath) throws ApiException {
        FileUploadApi fileUploadApi = new FileUploadApi();
        return fileUploadApi.uploadFile(Paths.get(jarPath).toFile());
    }

    private void setApiClient(String host, Integer port, Boolean secure) throws MalformedURLException {
        ApiClient apiClient = new ApiClient();
        String urlScheme = HTTPS_SCHEME;
        if (!secure) {
            urlScheme = HTTP_SCHEME;
            if (port == null) {
                port = HTTP_DEFAULT_PORT;
            }
        } else {
            if (port == null) {
                port = HTTPS_DEFAULT_PORT;
            }
        }

        URL maskingUrl = new URL(urlScheme, host, port, MASKING_ROOT);
        apiClient.setBasePath(maskingUrl.toString());
        apiClient.setVerifyingSsl(true);
        Configuration.setDefaultApiClient(apiClient);
    }

    void login(String user, String password) throws ApiException {
        ApiClient apiClient = Configuration.getDefaultApiClient();
        LoginApi loginApi = new LoginApi();

        Login login = new Login();
        login.setUsername(user);
        login.setPassword(password);
        LoginResponse loginResponse = loginApi.login(login);
        // Later calls are authenticated because the returned authorization value is stored on the
        // shared default client.
        apiClient.setApiKey(loginResponse.getAuthorization());
    }
}
