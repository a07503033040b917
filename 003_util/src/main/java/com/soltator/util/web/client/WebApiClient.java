package com.soltator.util.web.client;

import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.InvalidUrlException;
import com.soltator.util.web.UrlUnreachableException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;


import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import java.net.ConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * A class for making API calls to a single web host over HTTP or HTTPS. Takes care of all authentication etc., so
 * the caller just needs to supply the required path and parameters.
 * <p>
 * To perform a request, the API client author creates a {@link WebApiClient.WebApiSimpleRequest} (or 
 * {@link WebApiClient.WebApiMultiPartRequest}) and popualtes it with the parameters required to perform the call. It is
 * created with the base URL of the API request, and then popualted with parameters. Note that the method to use 
 * (GET or POST) is defined by the method called on the client.
 *
 * @see WebApiClient#execute(WebApiPostRequest, WebApiReader)
 * @see WebApiClient#query(WebApiGetRequest, WebApiReader)
 */
public class WebApiClient {

    public static final Logger LOG = Logger.getLogger(WebApiClient.class.getName());

    private static final int DEFAULT_HTTP_PORT = 80;

    private static final int DEFAULT_HTTPS_PORT = 443;

    private static boolean _debug = false;

    public static void setDebug(boolean debug) {
        _debug = debug;
    }

    private final String host;

    private final int port;

    private final String protocol;

    private final DefaultHttpClient httpClient;

    private final Map<String, ExecutorService> nodeExecutors = new ConcurrentHashMap<String, ExecutorService>();

    private final ExecutorService globalExecutor = Executors.newCachedThreadPool();

    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Read once when the class is initialised. Changing these system properties later does not
     * affect clients built with the six-argument constructor.
     */
    private static final String truststoreLocationProperty = System.getProperty("javax.net.ssl.trustStore");
    private static final String truststorePasswordProperty = System.getProperty("javax.net.ssl.trustStorePassword");

    /**
     * Construct a WebApiClient with the given credentials.
     * 
     * @param url The URL of the Web service.
     * @param username Username for authenticating against the specified web service.
     * @param password Password for authenticating against the specified web service.
     * @param realm Security realm to associate with username and password.
     * @param authMethod Authentication method (e.g. BASIC) to use when logging into the specified web service.
     * @param socketTimeout Socket timeout in milliseconds.
     */
    public WebApiClient(String url, String username, String password, String realm, AuthenticationMethod authMethod,
        int socketTimeout) {
    	this(url, username, password, realm, authMethod, socketTimeout, truststoreLocationProperty, truststorePasswordProperty);
    }

    /**
     * Construct a WebApiClient with the given credentials and trustores to access the web service (if using HTTPS).
     * 
     * @param url The URL of the Web service.
     * @param username Username for authenticating against the specified web service.
     * @param password Password for authenticating against the specified web service.
     * @param realm Security realm to associate with username and password.
     * @param authMethod Authentication method (e.g. BASIC) to use when logging into the specified web service.
     * @param socketTimeout Socket timeout in milliseconds.
     * @param truststoreLocation If not null, the location of the truststore to use.
     * @param truststorePassword If not null, the password for the specified truststore.
     */
    public WebApiClient(String url, String username, String password, String realm, AuthenticationMethod authMethod,
        int socketTimeout, String truststoreLocation, String truststorePassword) {

        if (url == null) {
            throw new IllegalStateException("no URL supplied");
        }

        int protocolSeparator = url.indexOf("://");
        if (protocolSeparator == -1) {
            throw new InvalidUrlException("format: " + url);
        }

        protocol = url.substring(0, protocolSeparator);
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new InvalidUrlException("only HTTP and HTTPS supported: " + url);
        }

        // Drops the scheme plus the three characters of "://", leaving host, optional port and
        // optional path.
        url = url.substring(protocol.length() + 3);

        // A single trailing slash is accepted and stripped. Any character after it is rejected, so
        // the client is always rooted at the host.
        int pathStart = url.indexOf('/');
        if (pathStart >= 0) {
            if (url.length() > pathStart + 1) {
                throw new InvalidUrlException("no path permitted: " + url);
            }
            url = url.substring(0, pathStart);
        }

        // At most one colon is allowed: host alone, or host and port. A port that is not a number
        // makes parseInt throw NumberFormatException.
        String parts[] = url.split(":");
        if (parts.length > 2) {
            throw new InvalidUrlException("only 1 port permitted: " + url);
        }

        host = parts[0];
        if (parts.length > 1) {
            port = Integer.parseInt(parts[1]);
        } else {
            // Without an explicit port: https uses 443, http uses 80.
            port = protocol.equals("https") ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
        }

        // A null realm gives a scope that matches any realm on this host and port.
        AuthScope authScope = new AuthScope(host, port, realm);

        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // The default charset for text entities that do not state their own. The form entities
        // below state UTF-8 explicitly.
        HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
        // With Expect: 100-continue, the server can reject a POST, for example with 401, before
        // the body is uploaded.
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // In milliseconds; 0 means reads never time out.
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        HttpProtocolParams.setUserAgent(httpParams, WebApiClient.class.getName());
        // All requests go to one host and port, so the per-route limit of 20 is the effective cap
        // on concurrent connections.
        ConnManagerParams.setMaxTotalConnections(httpParams, 200);
        ConnPerRouteBean connectionsPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connectionsPerRoute);

        SocketFactory socketFactory = null;
        if (protocol.equals("http")) {
            socketFactory = PlainSocketFactory.getSocketFactory();
        }

        if (protocol.equals("https")) {
            try {
                // A null location uses the JVM's default trust material. Otherwise a JKS file is
                // loaded from disk.
                if (truststoreLocation == null) {
                    socketFactory = SSLSocketFactory.getSocketFactory();
                } else {
                    KeyStore trustStore = KeyStore.getInstance("JKS");
                    InputStream instream = new FileInputStream(truststoreLocation);
                    // With a null password the keystore is loaded without its integrity check.
                    trustStore.load(instream, truststorePassword != null ? truststorePassword.toCharArray() : null);
                    instream.close();
                    socketFactory = new SSLSocketFactory(trustStore);
                }
            } catch (Exception e) {
                ExceptionUtils.throwRuntime("Problem setting up SSL", e);
            }
        }

        // set scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the URL's own scheme is registered, with its port as the default. Requests can
        // therefore only use that scheme.
        schemeRegistry.register(new Scheme(protocol, socketFactory, port));

        // set connection manager
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, httpParams);

        Credentials credentials = new UsernamePasswordCredentials(username, password);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, credentials);
        httpClient.setCredentialsProvider(credsProvider);

        if (AuthenticationMethod.BASIC.equals(authMethod)) {
            // Preemptive BASIC auth. If no scheme has been chosen yet for the target, the stored
            // credentials and a BasicScheme are attached. The first request then carries an
            // Authorization header instead of waiting for a 401 challenge. The interceptor does
            // not check the realm.
            HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                    // "http.auth.target-scope" is the context attribute holding the auth state for
                    // the target host, not for a proxy.
                    final AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
                    if (authState.getAuthScheme() == null) {
                        authState.setCredentials(credentials);
                        authState.setAuthScheme(new BasicScheme());
                    }
                }
            };
            // Index 0 puts this interceptor ahead of the client's default interceptors, so the
            // auth state is filled in before the request is processed further.
            httpClient.addRequestInterceptor(preemptiveAuth, 0);
        }
    }

    /**
     * Disposing the web client - will inform all of the executors that they should shutdown, and block for up to 30
     * seconds waiting for them to close. 
     */
    public void dispose() {
        // compareAndSet makes only the first call do the shutdown; later or concurrent calls
        // return at once.
        if (disposed.compareAndSet(false, true)) {
            // One deadline is shared by all executors, so the whole call waits at most about 30
            // seconds in total, not 30 seconds per executor.
            long endTime = System.currentTimeMillis() + 30 * 1000;
            // Every executor is told to shut down before any wait begins, so they all drain in
            // parallel during the shared wait.
            for (ExecutorService executor : nodeExecutors.values()) {
                executor.shutdown();
            }
            globalExecutor.shutdown();
            try {

                for (ExecutorService executor : nodeExecutors.values()) {
                    long timeToWaitMillis = endTime - System.currentTimeMillis();
                    if (timeToWaitMillis > 0)
                        executor.awaitTermination(timeToWaitMillis, TimeUnit.MILLISECONDS);
                }
                long timeToWaitMillis = endTime - System.currentTimeMillis();
                if (timeToWaitMillis > 0)
                    globalExecutor.awaitTermination(timeToWaitMillis, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
                // Restores the interrupt flag; the finally block still forces every executor down.
                Thread.currentThread().interrupt();
            } finally {
                // Runs on timeout and on interrupt alike. Tasks still running are interrupted, and
                // queued tasks are dropped.
                for (ExecutorService executor : nodeExecutors.values()) {
                    executor.shutdownNow();
                }
                globalExecutor.shutdownNow();
                // closes the pooled connections
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * A null category uses the shared pool. Each non-null category gets its own single-thread
     * executor, created on first use and kept until dispose. That is what gives same-category
     * requests their submission order.
     */
    private Executor getExecutor(final String category) {
        if (category == null) {
            return globalExecutor;
        } else {
            // atomic, so concurrent first uses of a category share one executor
            return nodeExecutors.computeIfAbsent(category, c -> Executors.newSingleThreadExecutor());
        }
    }

    /**
     * Same as {@link #executeAsync(String, WebApiPostRequest)} but with a null category - which means the call is
     * run on a shared thread pool, with no ordering relative to other calls.
     */
    public void executeAsync(final WebApiPostRequest req) {
        executeAsync(null, req);
    }

    /**
     * Executes the given request asynchronously, with the specified category. Requests with the same (non-null)
     * category are executed on a single thread, in the order that they were supplied. Requests with a null category
     * are executed on a shared thread pool.
     */
    public void executeAsync(final String category, final WebApiPostRequest req) {
        if (disposed.get()) {
            throw new IllegalStateException("Web client is disposed; cannot send request");
        }
        Executor e = getExecutor(category);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("WebClient: ASYNC: Scheduling Web request for " + req.getUrl());
        }
        e.execute(new Runnable() {
            public void run() {
                // The response is discarded. Failures are thrown on the worker thread and never
                // reach the caller of executeAsync.
                doExecute(req, null);
            }
        });
    }

    /**
     * For making a GET request from a full URL, passing on its query parameters.
     */
    public InputStream query(URL url) {
        // Only the path and query of the URL are used. Its protocol, host and port are ignored,
        // and the request goes to this client's host.
        String path = url.getPath();
        String queries = url.getQuery();

        WebApiSimpleRequest req = new WebApiSimpleRequest(path);

        if (queries != null) {
            // Names and values are decoded here, as getQuery encodes them again. Only the first
            // "=" splits name from value: "a=b=c" yields a="b=c". A bare "flag" yields flag="".
            for (String query : queries.split("&")) {
                String[] queryParts = query.split("=", 2);
                req.addParameter(URLDecoder.decode(queryParts[0], StandardCharsets.UTF_8),
                    queryParts.length > 1 ? URLDecoder.decode(queryParts[1], StandardCharsets.UTF_8) : "");
            }
        }

        return query(req);
    }
    
    /**
     * No response handler is used here, so an error status does not raise an exception; the caller
     * gets the error body. The caller must read or close the stream to free the pooled connection.
     */
    public InputStream query(WebApiGetRequest req) {
        if (disposed.get()) {
            throw new IllegalStateException("Web client is disposed; cannot send request");
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("WebClient: Making web request for " + req.getUrl());
        }
        try {
            // The query string is encoded by getQuery. createURI throws
            // IllegalArgumentException-free failures as URISyntaxException, which the generic
            // handler below rethrows.
            HttpGet httpget = new HttpGet(URIUtils.createURI(protocol, host, port, req.getUrl(), req.getQuery(), null));
            long initialTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpget);
            long elapsedTime = System.currentTimeMillis() - initialTime;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(elapsedTime));
            }
            return response.getEntity().getContent();
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (ConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode()
                + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Executes the given GET request synchronously, and if it succeeds, passes the response from the server to the
     * "reader".
     * <p>
     * The reader may be null - which means that the response is discarded (although an exception 
     * will be thrown if any non-success response is received).
     */
    public void query(WebApiGetRequest req, WebApiReader reader) {
        if (disposed.get()) {
            throw new IllegalStateException("Web client is disposed; cannot send request");
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("WebClient: Making web request for " + req.getUrl());
        }

        // BasicResponseHandler returns the body as a string. It throws HttpResponseException for
        // any status of 300 or above, which is mapped by throwHttpResponseException.
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            HttpGet httpget = new HttpGet(URIUtils.createURI(protocol, host, port, req.getUrl(), req.getQuery(), null));
            long initialTime = System.currentTimeMillis();
            String responseString = httpClient.execute(httpget, responseHandler);
            long elapsedTime = System.currentTimeMillis() - initialTime;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(elapsedTime));
            }
            if (reader != null) {
                reader.onResponse(responseString);
            }
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (ConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode()
                + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }    
    
    /**
     * Executes the given POST request synchronously, and if it succeeds, passes the response from the server to the
     * "reader".
     * <p>
     * The reader may be null - which means that the response is discarded (although an exception 
     * will be thrown if any non-success response is received).
     */
    public void execute(final WebApiPostRequest req, final WebApiReader reader) {
        if (disposed.get()) {
            throw new IllegalStateException("Web client is disposed; cannot send request");
        }
        doExecute(req, reader);
    }

    /** The request itself, without the disposed check: async requests queued before dispose still run. */
    private void doExecute(final WebApiPostRequest req, final WebApiReader reader) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("WebClient: Making web request for " + req.getUrl());
        }
        
        HttpPost httppost = new HttpPost(protocol + "://" + host + ":" + port + req.getUrl());
        
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            // A null entity sends a POST with no body.
            httppost.setEntity(req.getEntity());
            long initialTime = System.currentTimeMillis();
            String responseString = httpClient.execute(httppost, responseHandler);
            long elapsedTime = System.currentTimeMillis() - initialTime;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(elapsedTime));
            }
            if (reader != null) {
                reader.onResponse(responseString);
            }
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (ConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode()
                + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Executes the given POST request synchronously and returns the content of the response.
     */
    public InputStream execute(final WebApiPostRequest req) {
        if (disposed.get()) {
            throw new IllegalStateException("Web client is disposed; cannot send request");
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("WebClient: Making web request for " + req.getUrl());
        }

        // Same URL rules as the other execute method.
        HttpPost httppost = new HttpPost(protocol + "://" + host + ":" + port + req.getUrl());

        try {
            httppost.setEntity(req.getEntity());
            
            long initialTime = System.currentTimeMillis();
            // As with query(WebApiGetRequest), no status check is made and the returned stream
            // must be consumed or closed.
            HttpResponse response = httpClient.execute(httppost);
            long elapsedTime = System.currentTimeMillis() - initialTime;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(elapsedTime));
            }
            return response.getEntity().getContent();
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (ConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode()
                + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Maps the given {@link HttpResponseException} onto the most appropriate exception
     */
    private RuntimeException throwHttpResponseException(HttpResponseException e) {
        // This method always throws and never returns. Its return type lets callers write "throw
        // throwHttpResponseException(e)" so the compiler sees the path end. 401 means bad
        // credentials; any 5xx code becomes HttpServerException; anything else, such as 404 or
        // 3xx, goes to the generic handler.
        int statusCode = e.getStatusCode();
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new InvalidCredentialsException(e);
        } else if (Integer.toString(statusCode).startsWith("5")) {
            throw new HttpServerException(e.getMessage(), e, statusCode);
        } else {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * A reader for reading a web response line by line.
     */
    public abstract static class WebApiLineReader implements WebApiReader {
        /**
         * Final, so subclasses only see lines. Lines end at \n, \r or \r\n, and the terminators
         * are not passed on.
         */
        public final void onResponse(String response) throws IOException {
            BufferedReader br = new BufferedReader(new StringReader(response));
            String line = null;
            while ((line = br.readLine()) != null) {
                onLine(line);
            }
        }

        protected abstract void onLine(String line);
    }

    /**
     * Represents a general API call that uses the GET method. A call to this API will have parameters and
     * a query component.
     *
     */
    public interface WebApiGetRequest {
        /**
         * @return the path component of the URL to use for this request.
         */
        String getUrl();

        /**
         * @return the query string (everything after the ? in the request)
         */
        String getQuery();
    }

    /**
     * Represents a general API call that uses the POST method. A call to this API has an
     * entity.
     *
     */
    public interface WebApiPostRequest {
        /**
         * @return the path component of the URL to use for this request.
         */
        String getUrl();

        /**
         * @return the entity to be sent (or null if there is no entity with the request).
         */
        HttpEntity getEntity();
    }

    /**
     * Callback for reading a web response.
     */
    public static interface WebApiReader {
        /**
         * Called when a web call has yielded a response. The entire response is stored in the
         * {@code response} string.
         *
         * @param response The response yielded from the web call made to the specified API.
         * @throws IOException If the {@code response} string cannot be fully read.
         */
        void onResponse(String response) throws IOException;
    }

    /**
     * An API call (either POST or GET) that is constructed simply from a base URL and set of parameters
     */
    public static class WebApiSimpleRequest implements WebApiGetRequest, WebApiPostRequest {
        /**
         * The same ordered list serves as the form body for POST and the query string for GET.
         * Duplicate names are kept, in insertion order.
         */
        private final List<NameValuePair> args;
        private final String url;

        /**
         * Creates a request with the given base URL (some combination of protocol, host, port and path) and parameters.
         * 
         * @param baseUrl the URL of the request (before any parameters)
         * @param parameters the parameters (name/value pairs) to be passed in the request
         */
        public WebApiSimpleRequest(String baseUrl, Map<String, String> parameters) {
            this(baseUrl);
            // Parameter order follows the map's iteration order.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                addParameter(parameter.getKey(), parameter.getValue());
            }
        }

        /**
         * Creates a request with the given base URL (with no parameters below).
         * 
         * @param baseUrl the URL of the request (before any parameters)
         */
        public WebApiSimpleRequest(String baseUrl) {
            this.args = new ArrayList<NameValuePair>();
            this.url = baseUrl;
        }

        /**
         * Populates the next parameter with the given name and value. 
         */
        public void addParameter(String name, String value) {
            args.add(new BasicNameValuePair(name, value));
        }

        public HttpEntity getEntity() {
            try {
                // A new entity is built on each call, so parameters added later are included, and
                // the request can be sent more than once.
                return new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        public String getUrl() {
            return url;
        }

        public String getQuery() {
            // Example: parameters a="x y" and b="1" give "a=x+y&b=1".
            return URLEncodedUtils.format(args, "UTF-8");
        }
    }
    
    /**
     * A POST API call whose entity is built up from multipart form parts.
     */
    public static class WebApiMultiPartRequest implements WebApiPostRequest {
        private final MultipartEntity entity;
        private final String url;

        /**
         * Creates a request with the given base URL (some combination of protocol, host, port and path).
         * 
         * @param baseUrl the URL of the request (before any parameters)
         */
        public WebApiMultiPartRequest(String baseUrl) {
            this.url = baseUrl;
            // One entity is shared by every call to getEntity, so sending the request twice sends
            // the same parts.
            this.entity = new MultipartEntity();
        }

        /**
         * Adds a text part with the given name and value.
         */
        public void addParameter(String name, String value) {
            try {
                entity.addPart(name, new StringBody(value, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        public void addParameter(String name, ByteArrayOutputStream stream) {
            try {
                // The part name doubles as the filename reported for the part.
                entity.addPart(name, new ByteArrayOutputStreamBody(stream, name));
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        public String getUrl() {
            return url;
        }

        public HttpEntity getEntity() {
            return entity;
        }
    }

    /**
     * Wraps a ByteArrayOutputStream as a binary multipart part. Its bytes are copied at send time,
     * so anything written to the stream before the request is sent is included.
     */
    private static final class ByteArrayOutputStreamBody extends AbstractContentBody {
        private final ByteArrayOutputStream outputStream;

        private final String fileName;

        private ByteArrayOutputStreamBody(ByteArrayOutputStream outputStream, String fileName) {
            super("application/octet-stream");
            this.outputStream = outputStream;
            this.fileName = fileName;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            outputStream.writeTo(out);
        }

        @Override
        public String getFilename() {
            return fileName;
        }

        @Override
        public String getCharset() {
            // A null charset means no charset parameter on the part's content type.
            return null;
        }

        @Override
        public long getContentLength() {
            // The current size of the stream at the moment the length is asked for.
            return outputStream.size();
        }

        @Override
        public String getTransferEncoding() {
            return "binary";
        }
    }
    
}
