// Stand-in for the masking engine's REST client (not available here): a call that did not succeed.
package com.selvonia.masking;

public class ApiException extends Exception {

    private final int code;
    private final String responseBody;

    public ApiException(int code, String responseBody) {
        super("HTTP " + code);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
