// Stand-in for the masking engine's REST client (not available here): POST /login.
package com.selvonia.masking.api;

import com.selvonia.masking.ApiException;
import com.selvonia.masking.Configuration;
import com.selvonia.masking.model.Login;
import com.selvonia.masking.model.LoginResponse;

public class LoginApi {

    public LoginResponse login(Login body) throws ApiException {
        return Configuration.getDefaultApiClient().invokeJson("POST", "/login", body, LoginResponse.class);
    }
}
