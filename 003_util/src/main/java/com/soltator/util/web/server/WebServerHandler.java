package com.soltator.util.web.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the requests under one path prefix of a {@link WebApiServer}.
 */
public interface WebServerHandler {

    /**
     * The context path this handler serves, e.g. "/api".
     */
    String getRequestPrefix();

    /**
     * @param target the full request path, including the prefix
     */
    void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Called when the server is stopped.
     */
    void stop();
}
