// Stand-in for the masking engine's REST client (not available here): the client the APIs use.
package com.selvonia.masking;

public class Configuration {

    private static ApiClient defaultApiClient = new ApiClient();

    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }

    public static void setDefaultApiClient(ApiClient apiClient) {
        defaultApiClient = apiClient;
    }
}
