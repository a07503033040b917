/*
 * Holds a username, password, realm and authentication method, set once in the constructor and
 * read back through getters. All fields are final, and none is checked for null.
 */
package com.soltator.util.web.client;

import com.soltator.util.web.AuthenticationMethod;

/**
 * The credentials a web client logs in with.
 */
public class CredentialsConfig {

    private final String username;
    private final String password;
    private final String realm;
    /**
     * Picks how the credentials are sent; BASIC is the only constant defined.
     */
    private final AuthenticationMethod authMethod;

    public CredentialsConfig(String username, String password, String realm, AuthenticationMethod authMethod) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.authMethod = authMethod;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public AuthenticationMethod getAuthMethod() {
        return authMethod;
    }
}
