// Stand-in for the masking engine's REST client (not available here): the token login returns.
package com.selvonia.masking.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginResponse {

    @JsonProperty("Authorization")
    private String authorization;

    public LoginResponse() {
    }

    public LoginResponse(String authorization) {
        this.authorization = authorization;
    }

    public String getAuthorization() {
        return authorization;
    }
}
