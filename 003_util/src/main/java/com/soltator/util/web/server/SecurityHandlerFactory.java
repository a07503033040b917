package com.soltator.util.web.server;

import org.mortbay.jetty.security.SecurityHandler;

/**
 * Creates the security handler for each context of a {@link WebApiServer}.
 */
public interface SecurityHandlerFactory {

    SecurityHandler newSecurityHandler();
}
