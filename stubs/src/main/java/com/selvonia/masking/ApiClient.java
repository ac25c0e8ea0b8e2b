// Stand-in for the masking engine's REST client (not available here): HTTP calls under the base
// path, sending the Authorization token once one is set.
package com.selvonia.masking;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class ApiClient {

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final JSON json = new JSON();
    private String basePath = "http://localhost/masking/api";
    private String apiKey;

    public JSON getJSON() {
        return json;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Plain HTTP needs no verification, and this client trusts only the JDK's certificates for
     * HTTPS; there is nothing to turn off.
     */
    public void setVerifyingSsl(boolean verifyingSsl) {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Sends the body with its content type and returns the response read as the given type.
     * Throws ApiException carrying the body for a response that is not a success.
     */
    public <T> T invoke(String method, String path, HttpRequest.BodyPublisher body, String contentType,
                 Class<T> returnType) throws ApiException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(basePath + path))
                .method(method, body)
                .header("Content-Type", contentType)
                .header("Accept", "application/json");
        if (apiKey != null) {
            request.header("Authorization", apiKey);
        }
        HttpResponse<String> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ApiException(0, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(0, e.toString());
        }
        if (response.statusCode() / 100 != 2) {
            throw new ApiException(response.statusCode(), response.body());
        }
        return json.deserialize(response.body(), returnType);
    }

    public <T> T invokeJson(String method, String path, Object body, Class<T> returnType) throws ApiException {
        return invoke(method, path, HttpRequest.BodyPublishers.ofString(json.serialize(body)),
                "application/json", returnType);
    }
}
