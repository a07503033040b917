package com.soltator.util.web.server;

/**
 * A user name and password that the web server accepts.
 */
public interface ServerCredentials {

    String getName();

    String getPassword();
}
