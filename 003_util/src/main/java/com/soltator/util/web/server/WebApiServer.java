/*
 * Runs an embedded Jetty server that mounts each registered WebServerHandler at its own request
 * prefix. Each handler gets a new security handler from the factory, and RootServlet routes its
 * GET and POST requests to it. Protocol, port, SSL keystore and address are set before start.
 * Start picks the connector, moves to the first free port from the requested one, starts Jetty and
 * records the base URL. Handlers can only be added before start, and stop, join, isActive and
 * getServer rely on start having run.
 */
package com.soltator.util.web.server;

import com.soltator.util.NetworkUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * A simple web server, that serves a collection of given {@link WebServerHandler} handlers.
 *
 */
public class WebApiServer implements WebServer {

    protected static final Logger LOG = Logger.getLogger(WebApiServer.class.getCanonicalName());

    private final SecurityHandlerFactory securityHandlerFactory;
    private final List<WebServerHandler> handlers = new ArrayList<WebServerHandler>();
    /**
     * The value -1 means unset, and start replaces it with 8080 for http or 8443 for https. After
     * start it holds the port the probe found free.
     */
    private int port = -1;
    private String protocol = "http";
    private String sslKeystore = null;
    private String sslKeystorePassword = null;
    private String sslKeyPassword = null;
    private String preferredAddress;
    private Server server;
    private SocketConnector connector;
    private URL serverUrl;

    /**
     * Marked volatile so that start on one thread is seen by addHandler on another.
     */
    private volatile boolean started;

    public WebApiServer(SecurityHandlerFactory securityHandlerFactory, WebServerHandler ... handler) {
        this.securityHandlerFactory = securityHandlerFactory;
        for (WebServerHandler h : handler) {
            handlers.add(h);
        }
    }

    /**
     * Returns null until start has finished.
     */
    public URL getBaseUrl() {
        return serverUrl;
    }

    public final void addHandler(WebServerHandler handler) {
        if (started) {
            throw new IllegalStateException("Cannot add web-server-handler after web-server is started: "+handler);
        }
        handlers.add(handler);
    }

    public final void start() throws Exception {
        // Set before anything else, so addHandler rejects new handlers from here on, even if start
        // later fails.
        started = true;
        server = new Server();
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);

        for (WebServerHandler handler : handlers) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Adding handler "+handler+" for "+handler.getRequestPrefix());
            Context root = new Context(contexts, handler.getRequestPrefix(), Context.SESSIONS);
            root.setSecurityHandler(securityHandlerFactory.newSecurityHandler());
            root.addServlet(new ServletHolder(new RootServlet(handler)), "/*");

        }

        if(this.protocol.equals("http")) {
            this.connector = new SocketConnector();
            if(port==-1){port = 8080;}
        }
        if(this.protocol.equals("https")) {
            SslSocketConnector sslConnector = new SslSocketConnector();
                sslConnector.setKeystore(this.sslKeystore);
                sslConnector.setPassword(this.sslKeystorePassword);
                sslConnector.setKeyPassword(this.sslKeyPassword);
                sslConnector.setWantClientAuth(false);
            this.connector = sslConnector;
            if(port==-1){port = 8443;}
        }

        // Protocol names are matched exactly, so a value such as "HTTP" or "ftp" creates no
        // connector and ends up here.
        if (this.connector == null) {
            throw new IllegalStateException("Invalid protocol: "+this.protocol);
        }

        server.addConnector(connector);

        // Check and update the port setting.
        boolean successful = false;
        boolean firstError = true;
        // Probes each port by binding and closing a plain ServerSocket. For example, if 8080 is
        // busy and 8081 is free, one info line is logged, port becomes 8081 and the loop ends.
        // Only a BindException moves on to the next port, and any other IOException propagates out
        // of start.
        while(!successful){
            try {
                new ServerSocket(port).close();
                successful = true;
            } catch (BindException e) {
                // try next port number on error (as port is in use)
                if (firstError) {
                    firstError = false;
                    LOG.info("Web server's requested port "+port+" is not available. Will now try higher ports.");
                } else {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("Port: "+port+" in use, web server trying "+(port+1));
                }
                port++;
            }
        }
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Starting web server using port "+port);
        connector.setPort(port);

        server.start();
        // Jetty can start while this connector fails to open, so the connector is checked
        // separately.
        if (connector.isFailed()) {
            throw new IllegalStateException(String.format("Web server failed to start using protocol %s and port %d", protocol, port));
        }
        // The URL host is the preferred address if one is set, otherwise the connector's host,
        // otherwise a local IPv4 address from NetworkUtil. The port comes from getLocalPort, not
        // from the probed value.
        String host;
        if (preferredAddress != null) {
            host = preferredAddress;
        } else if (connector.getHost() != null) {
            host = connector.getHost();
        } else {
            host = NetworkUtil.findPreferredLocalIp4().getHostAddress();
        }
        serverUrl = new URL(protocol+"://"+host+":"+connector.getLocalPort());
        LOG.info("Started web server, on "+serverUrl);
    }

    /**
     * Stops every handler first and Jetty second. Needs start to have run, because connector and
     * server are null before it.
     */
    public final void stop() throws Exception {
        LOG.info("stopping web server on "+connector.getHost()+":"+connector.getLocalPort());
        for (WebServerHandler h : handlers) {
            h.stop();
        }
        server.stop();
    }

    public final void join() throws InterruptedException {
        server.join();
    }

    public final void setPort(int port){
        this.port = port;
    }

    public final int getPort(){
        return this.port;
    }

    public final void setProtocol(String protocol){
        this.protocol = protocol;
    }

    public final String getProtocol(){
        return this.protocol;
    }

    public final void setSslKeystore(String keystore){
        this.sslKeystore = keystore;
    }

    public final String getSslKeystore(){
        return this.sslKeystore;
    }

    public final void setSslKeystorePassword(String keystorePassword){
        this.sslKeystorePassword = keystorePassword;
    }

    public final String getSslKeystorePassword(){
        return this.sslKeystorePassword;
    }

    public final void setSslKeyPassword(String keyPassword){
        this.sslKeyPassword = keyPassword;
    }

    public final String getSslKeyPassword(){
        return this.sslKeyPassword;
    }

    public final org.mortbay.jetty.Server getServer() {
        return this.server;
    }

    /**
     * Throws a NullPointerException before start, because server is still null.
     */
    public final boolean isActive(){
        return this.server.isRunning();
    }

    public final void setPreferredAddress(String preferredAddress) {
        this.preferredAddress = preferredAddress;
    }

    private static class RootServlet extends HttpServlet {

        private WebServerHandler handler;
        private static final long serialVersionUID = -7815230234692162892L;

        public RootServlet(WebServerHandler handler) {
            this.handler = handler;
        }

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Rebuilds the full path from prefix and path info. For prefix "/api", a request to
            // "/api/status" has path info "/status" and gives the target "/api/status".
            String target = handler.getRequestPrefix()+request.getPathInfo();
            handler.doGetRequest(target, request, response);
        }

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String target = handler.getRequestPrefix()+request.getPathInfo();
            handler.doPostRequest(target, request, response);
        }
    }
}
