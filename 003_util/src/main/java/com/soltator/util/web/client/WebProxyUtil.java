package com.soltator.util.web.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WebProxyUtil {

    /**
     * Default timeout of 30 * 1000 = 30,000 passed to WebApiClient when no timeout is given; the
     * same unit as the explicit timeout argument.
     */
    private static final int WEB_REQUEST_TIMEOUT = 30 * 1000;
    private final WebApiClient webApiClient;
    private final Gson gson;

    public WebProxyUtil(String serverUrl, Gson gson, CredentialsConfig credentials) {
        this(serverUrl, gson, credentials, WEB_REQUEST_TIMEOUT);
    }

    public WebProxyUtil(URL serverUrl, Gson gson, CredentialsConfig credentials, int timeout) {
        this(serverUrl.toString(),gson,credentials,timeout);
    }

    public WebProxyUtil(String serverUrl, Gson gson, CredentialsConfig credentials, int timeout) {
        // Credentials are unpacked immediately, so a null credentials object fails here with a
        // NullPointerException.
        this.webApiClient = new WebApiClient(serverUrl, credentials.getUsername(), credentials.getPassword(), credentials.getRealm(), credentials.getAuthMethod(), timeout);
        this.gson = gson;
    }

    /**
     * Query the web server, using a get request.
     *
     * Response object will be converted using the given gson.
     */
    public <T> T query(String requestPath, Type type) {
        return query(requestPath, Collections.<String, String> emptyMap(), type);
    }

    /**
     * Query the web server, using a get request.
     *
     * Response object will be converted using the given gson.
     */
    public <T> T query(String requestPath, Map<String, String> parameters, final Type type) {
        WebApiClient.WebApiSimpleRequest request = new WebApiClient.WebApiSimpleRequest(requestPath, parameters);
        // An AtomicReference holds the value because the anonymous reader can only capture final
        // locals.
        final AtomicReference<T> result = new AtomicReference<T>();
        // The callback stores the converted value in result; if it has not been invoked by the
        // time query returns, this method returns null.
        webApiClient.query(request, new WebApiClient.WebApiReader() {
            public void onResponse(String response) throws IOException {
                result.set(gson.<T> fromJson(response, type));
            }
        });
        return result.get();
    }

    /**
     * Perform post request, with no parameters or body, and return the result
     * converted to the given type.
     */
    public <T> T post(String requestPath, Type type) {
        return post(requestPath, Collections.<String, String> emptyMap(), type);
    }

    /**
     * Perform post request, with given parameters, and no body, and return the
     * result converted to the given type.
     */
    public <T> T post(String requestPath, Map<String, String> parameters, Type type) {
        WebApiClient.WebApiSimpleRequest request = new WebApiClient.WebApiSimpleRequest(requestPath, parameters);
        String responseJson = post(request);
        // The response is converted with the Gson given to the constructor into the requested
        // type.
        return gson.<T> fromJson(responseJson, type);
    }

    /**
     * Perform post request, with given parameters and body, and return the
     * result converted to the given type.
     */
    public <T> T post(WebApiClient.WebApiPostRequest request, Type type) {
        String responseJson = post(request);
        return gson.<T> fromJson(responseJson, type);
    }

    /**
     * Perform post request, and return the raw http reponse as String.
     */
    public String post(WebApiClient.WebApiPostRequest request) {
        final AtomicReference<String> result = new AtomicReference<String>();
        // Same capture pattern as query: null is returned if the callback has not run when execute
        // returns.
        webApiClient.execute(request, new WebApiClient.WebApiReader() {
            public void onResponse(String response) throws IOException {
                result.set(response);
            }
        });
        return result.get();
    }
}
