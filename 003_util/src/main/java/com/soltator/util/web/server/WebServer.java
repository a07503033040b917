package com.soltator.util.web.server;

import java.net.URL;

/**
 * A web server that can be started and stopped.
 */
public interface WebServer {

    void start() throws Exception;

    void stop() throws Exception;

    /**
     * The URL the server is reachable on; null until started.
     */
    URL getBaseUrl();
}
