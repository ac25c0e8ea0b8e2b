// Stand-in for a masking engine (not available here): a small HTTP server on 127.0.0.1 that
// answers the calls of `maskScript install`. It accepts one user, keeps uploads and plugins in
// memory, and lists the objects it finds in each plugin jar.
package com.selvonia.masking.standin;

import com.selvonia.masking.JSON;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.utils.PluginLoader;
import com.selvonia.masking.model.FileUpload;
import com.selvonia.masking.model.Login;
import com.selvonia.masking.model.LoginResponse;
import com.selvonia.masking.model.Plugin;
import com.selvonia.masking.model.PluginList;
import com.selvonia.masking.model.PluginObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class MaskingEngineStandIn {

    private static final String ROOT = "/masking/api";
    private static final String ALGORITHM_TYPE = "EXTENDED_ALGORITHM";
    private static final String DRIVER_SUPPORT_TYPE = "DRIVER_SUPPORT";

    private final String user;
    private final String password;
    private final JSON json = new JSON();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Path> uploads = new HashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();

    private MaskingEngineStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Arguments PORT USER PASSWORD, or else the environment variables MASKING_STANDIN_PORT,
     * MASKING_STANDIN_USER and MASKING_STANDIN_PASSWORD.
     */
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv("MASKING_STANDIN_PORT");
        String user = args.length > 1 ? args[1] : System.getenv("MASKING_STANDIN_USER");
        String password = args.length > 2 ? args[2] : System.getenv("MASKING_STANDIN_PASSWORD");
        if (port == null || user == null || password == null) {
            System.out.println("Usage: MaskingEngineStandIn PORT USER PASSWORD");
            System.exit(1);
        }
        HttpServer server = start(Integer.parseInt(port), user, password);
        System.out.println("Masking engine stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + ROOT);
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, String user, String password) throws IOException {
        MaskingEngineStandIn engine = new MaskingEngineStandIn(user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT + "/", engine::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (method.equals("POST") && path.equals("/login")) {
                Login login = json.deserialize(new String(body, StandardCharsets.UTF_8), Login.class);
                if (!user.equals(login.getUsername()) || !password.equals(login.getPassword())) {
                    respond(exchange, 401, error("Invalid username or password"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                respond(exchange, 200, new LoginResponse(token));
            } else if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, error("Not logged in"));
            } else if (method.equals("POST") && path.equals("/file-uploads")) {
                respond(exchange, 200, upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (method.equals("GET") && path.equals("/plugin")) {
                String query = exchange.getRequestURI().getQuery();
                String type = query == null || !query.contains("plugin_type=") ? null
                        : query.substring(query.indexOf("plugin_type=") + "plugin_type=".length()).split("&")[0];
                synchronized (plugins) {
                    respond(exchange, 200, new PluginList(plugins.stream()
                            .filter(p -> type == null || type.equals(p.getPluginType()))
                            .collect(Collectors.toList())));
                }
            } else if (method.equals("POST") && path.equals("/plugin")) {
                Plugin request = json.deserialize(new String(body, StandardCharsets.UTF_8), Plugin.class);
                respond(exchange, 200, install(null, request));
            } else if (method.equals("PUT") && path.startsWith("/plugin/")) {
                Plugin request = json.deserialize(new String(body, StandardCharsets.UTF_8), Plugin.class);
                respond(exchange, 200, install(Integer.valueOf(path.substring("/plugin/".length())), request));
            } else {
                respond(exchange, 404, error("No such endpoint: " + method + " " + path));
            }
        } catch (EngineException e) {
            respond(exchange, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            respond(exchange, 400, error(e.toString()));
        }
    }

    private FileUpload upload(String contentType, byte[] body) throws IOException {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new EngineException(400, "Expected multipart form data");
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            throw new EngineException(400, "No file in the upload");
        }
        Path file = Files.createTempFile("upload", ".jar");
        Files.write(file, text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        String id = "file-" + UUID.randomUUID();
        synchronized (uploads) {
            uploads.put(id, file);
        }
        return new FileUpload(id);
    }

    /**
     * Creates a plugin (pluginId null) or updates one from an uploaded jar. A plugin with no type
     * given is a driver support when its jar provides one.
     */
    private Plugin install(Integer pluginId, Plugin request) throws IOException {
        Path jar;
        synchronized (uploads) {
            jar = uploads.get(request.getFileReferenceId());
        }
        if (jar == null) {
            throw new EngineException(404, "Unknown file reference " + request.getFileReferenceId());
        }
        List<PluginObject> objects = findObjects(jar);
        synchronized (plugins) {
            Plugin plugin;
            if (pluginId == null) {
                String type = request.getPluginType();
                if (type == null) {
                    boolean driverSupport = objects.stream()
                            .anyMatch(o -> o.getObjectType() == PluginObject.ObjectTypeEnum.DRIVER_SUPPORT);
                    type = driverSupport ? DRIVER_SUPPORT_TYPE : ALGORITHM_TYPE;
                }
                String pluginType = type;
                if (plugins.stream().anyMatch(p -> p.getPluginName().equals(request.getPluginName())
                        && p.getPluginType().equals(pluginType))) {
                    throw new EngineException(409, "Plugin " + request.getPluginName() + " already exists");
                }
                plugin = new Plugin();
                plugin.setPluginId(plugins.size() + 1);
                plugin.setPluginType(type);
                plugins.add(plugin);
            } else {
                plugin = plugins.stream().filter(p -> p.getPluginId().equals(pluginId)).findFirst()
                        .orElseThrow(() -> new EngineException(404, "Unknown plugin " + pluginId));
            }
            plugin.setPluginName(request.getPluginName());
            plugin.setFileReferenceId(request.getFileReferenceId());
            plugin.setPluginObjects(objects);
            return plugin;
        }
    }

    private static List<PluginObject> findObjects(Path jar) throws IOException {
        PluginLoader loader = new PluginLoader(jar.toString(), false);
        List<PluginObject> objects = new ArrayList<>();
        for (MaskingComponent framework : loader.discoverAlgorithms()) {
            objects.add(new PluginObject(framework.getName(), PluginObject.ObjectTypeEnum.ALGORITHM_FRAMEWORK));
            if (framework.getDefaultInstances() != null) {
                framework.getDefaultInstances().forEach(instance -> objects.add(
                        new PluginObject(instance.getName(), PluginObject.ObjectTypeEnum.ALGORITHM)));
            }
        }
        try {
            objects.add(new PluginObject(loader.discoverDriverSupport().getClass().getName(),
                    PluginObject.ObjectTypeEnum.DRIVER_SUPPORT));
        } catch (NoSuchElementException e) {
            // The jar provides no driver support.
        }
        return objects;
    }

    private static Map<String, String> error(String message) {
        return Collections.singletonMap("errorMessage", message);
    }

    private void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.serialize(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class EngineException extends RuntimeException {
        private final int status;

        private EngineException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
