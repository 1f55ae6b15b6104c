/*
 * Builds and drives an OkHttp client that signs in to an OpenAM single sign-on service, using
 * settings from a caller-supplied options map. The constructor configures the client with
 * timeouts, redirects disabled, a persistent cookie jar, header logging, an optional HTTP proxy
 * and an optional TLS client certificate. Every request goes through execute, which copies the
 * latest pjmauth cookie from the jar into ssoCookie. The call order is: authenticate, whose 302
 * response sets ssoAuthUrl; then login, which needs that URL, returns the tokenId and resets the
 * jar to the SSO cookie alone. logout discards the client, so execute can't be used after it.
 */
package com.symerix.web.cli.http;

import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.cookie.PersistentCookieJar;
import com.symerix.web.cli.http.cookie.cache.SetCookieCache;
import com.symerix.web.cli.http.ssl.CertificateException;
import com.symerix.web.cli.http.ssl.KeyStoreLoader;


import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold mutable session state (the client, the SSO cookie and the auth base URL), and the
 * public methods change it without synchronization.
 */
@SuppressWarnings("squid:S4507")
public class SsoClient {

    /**
     * Keys into the options map. The code here reads URL_SERVICE, PROXY_HOST, PROXY_USER,
     * PROXY_PASS and CERTIFICATE_PASSWORD as String, CERTIFICATE as a File, and TIMEOUT and both
     * proxy ports as Integer, with TIMEOUT in milliseconds.
     */
    public static final String URL_SERVICE = "serviceURL";
    public static final String CERTIFICATE = "certificate";
    public static final String CERTIFICATE_PASSWORD = "certificatePassword";
    public static final String CERTIFICATE_NAME = "certificateName";
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_PORT_SSL = "proxyPortSsl";
    public static final String PROXY_USER = "proxyUser";
    public static final String PROXY_PASS = "proxyPassword";
    public static final String TIMEOUT = "timeout";
    public static final String USER_AGENT = "userAgent";

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String REDIRECT_HEADER = "Location";
    /**
     * Path suffixes appended to ssoAuthUrl, which authenticate builds with an empty path.
     */
    private static final String OPENAM_URL_AUTHENTICATE = "/access/authenticate/";
    private static final String OPENAM_URL_AUTHENTICATE_CERT = "/access/authenticate/pjmauthcert";    
    private static final String OPENAM_URL_LOGOUT = "/access/logout/";
    /**
     * Request headers that carry the login credentials; configureLogging redacts the password
     * header.
     */
    private static final String OPENAM_USERNAME = "X-OpenAM-Username";
    private static final String OPENAM_PASSWORD = "X-OpenAM-Password";
    /**
     * Cookie-name prefix matched by evaluateCookies with startsWith, not an exact name.
     */
    private static final String OPENAM_COOKIE = "pjmauth";


    private static final Logger LOG = LoggerFactory.getLogger(SsoClient.class);

    private OkHttpClient httpClient;
    /**
     * Held by reference: createHttpClient reads it once at construction, but login checks
     * CERTIFICATE again on every call.
     */
    private final Map<String, Object> options;
    /**
     * Null until execute finds a matching cookie in the jar; login puts it back into the cleared
     * jar.
     */
    private Cookie ssoCookie;
    /**
     * Set only by authenticate on a 302 with a non-blank Location; login rejects it when blank.
     */
    private String ssoAuthUrl;

    /**
     * Builds the client right away, so a bad certificate, a missing TIMEOUT or a missing proxy
     * port fails here.
     */
    public SsoClient(final Map<String, Object> options) throws PjmClientException {
        super();
        this.options = options;
        createHttpClient();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }


    /**
     * The caller must close the returned response. By the time the call returns, OkHttp has passed
     * the Set-Cookie headers to the jar, so evaluateCookies sees them. Exceptions other than
     * PjmClientException are wrapped in one.
     */
    public Response execute(final Request request) throws PjmClientException {
        try {
            final Response response = httpClient.newCall(request).execute();
            evaluateCookies(response);
            return response;
        } catch (final PjmClientException pjmex) {
            throw pjmex;
        } catch (final Exception ex) {
            throw new PjmClientException(ex);
        }
    }
    
    
    public String login(final String username, final Object credential) throws PjmClientException {
        String tokenId = null;
        LOG.debug("Authenticating with OpenAM ...");
        Validate.notBlank(ssoAuthUrl, "SSO login URL could not be determined!");
        String authenticateURL = ssoAuthUrl + OPENAM_URL_AUTHENTICATE;
        // A configured certificate switches to the certificate endpoint; the username and
        // credential headers are still sent.
        if (options.containsKey(CERTIFICATE)) {
            authenticateURL = ssoAuthUrl + OPENAM_URL_AUTHENTICATE_CERT;
        }
        final Request request = new Request.Builder()
                .url(authenticateURL)
                .post(RequestBody.create("", MediaType.parse(APPLICATION_JSON)))
                .header(CONTENT_TYPE, APPLICATION_JSON)
                .header(OPENAM_USERNAME, username)
                .header(OPENAM_PASSWORD, credential.toString())
                .build();
                
        try (Response response = execute(request)) {
            // A 401 or 403 becomes a not-associated certificate error. Any other status except 200
            // raises IllegalStateException, which the generic catch wraps in PjmClientException.
            if (response.code() == 401 || response.code() == 403) {
                throw CertificateException.notAssociatedException();
            } else if (response.code() != 200) {
                throw new IllegalStateException("Unexpected error attempting to login to the SSO. HTTP Status = " + response.code());
            }
            final ResponseBody body = response.body();
            // With no body, login returns null without touching the cookie jar.
            if (body != null) {
                // A light parse that relies on tokenId being the first key. For
                // {"tokenId":"abc","x":"y"}: removing quotes gives {tokenId:abc,x:y}, splitting on
                // ':' gives ["{tokenId", "abc,x", "y"], and the text before the first comma of
                // tokens[1] is "abc".
                final String json = StringUtils.remove(body.string(), '"');
                final String[] tokens = StringUtils.split(json, ':');
                if (tokens.length <= 1) {
                    throw new IllegalStateException("OpenAM JSON login payload did not contain 'tokenId'.");
                } else {
                    tokenId = StringUtils.substringBefore(tokens[1], ",");
                    // The cast holds because createHttpClient installs a PersistentCookieJar.
                    // Clearing the jar leaves only the SSO cookie for later requests.
                    PersistentCookieJar cookieJar = (PersistentCookieJar) httpClient.cookieJar();
                    cookieJar.clear();
                    cookieJar.addCookie(ssoCookie);                    
                    LOG.info("Authentication with OpenAM successful.");
                }
            }
        } catch (final PjmClientException ce) {
            throw ce;
        } catch (final Exception ioex) {
            throw new PjmClientException(ioex);
        }        
        return tokenId;
    }

    /**
     * Failures, including a null ssoAuthUrl producing an invalid URL, are only logged. The client
     * is dropped once any response arrives, whatever its status.
     */
    public void logout() {
        LOG.info("Logging out...");
        try {
            final Request request = new Request.Builder()
                    .url(ssoAuthUrl + OPENAM_URL_LOGOUT)
                    .post(RequestBody.create("", MediaType.parse(APPLICATION_JSON)))
                    .build();
            try (final Response response = execute(request)) {
                httpClient = null;
            }
        } catch (final Exception e) {
            LOG.error("Error Logging out: {}", ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Posts an empty body with no media type. Redirects are disabled, so a 302 arrives here
     * instead of being followed.
     */
    public String authenticate(final String url) throws PjmClientException {        
        String result = null;
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create("", null))
                .build();
        try (final Response authResponse = execute(request)) {
            final ResponseBody body = authResponse.body();
            // A null body returns null before the status is checked.
            if (body == null) {
                return result;
            }
            // The body is read before the status checks, so any status other than 403 or a 302
            // with a Location returns the raw body text.
            result = body.string();
            if (authResponse.code() == 403) {
                throw PjmClientException.notAuthorized();
            } else if (authResponse.code() == 302) {
                final String redirectLocation = authResponse.header(REDIRECT_HEADER);
                if (StringUtils.isNotBlank(redirectLocation)) {
                    final URL redirectUrl = new URL(redirectLocation);
                    LOG.debug("Redirecting to {}", redirectUrl);
                    ssoAuthUrl = new URL(redirectUrl.getProtocol(), redirectUrl.getHost(), redirectUrl.getPort(), "").toString();                    
                    LOG.debug("OpenAm SSO Auth URL: {}", ssoAuthUrl);
                    result = "Certificate Required";
                }
            }
        } catch (final PjmClientException pjmex) {
            throw pjmex;
        } catch (final Exception e) {
            LOG.debug("Authentication Error: {}", ExceptionUtils.getRootCauseMessage(e));
            throw new PjmClientException("Authentication Falure: " + e, e);
        }
        return result;
    }

    private void createHttpClient() throws PjmClientException {
        LOG.debug("Connecting ...");
        final OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // Unboxing fails if TIMEOUT is absent or not an Integer. The same value is used for the
        // read and connect timeouts.
        final int timeout = (Integer) options.get(TIMEOUT);
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        // Needed so authenticate can read the 302 and its Location header.
        builder.followRedirects(false);
        // login and evaluateCookies cast the client's jar back to this type.
        builder.cookieJar(new PersistentCookieJar(new SetCookieCache()));
        configureLogging(builder);
        configureProxy(builder);
        configureSSL(builder);
        httpClient = builder.build();
    }

    @SuppressWarnings("squid:S2629")
    private void configureLogging(final OkHttpClient.Builder builder) {
        // Routes each OkHttp log line to this class's logger at info level, so request lines show
        // up without debug enabled.
        final HttpLoggingInterceptor.Logger httpLogger = new HttpLoggingInterceptor.Logger() {
            @Override
            @SuppressFBWarnings("SLF4J_SIGN_ONLY_FORMAT")
            public void log(final String message) {
                SsoClient.LOG.info("{}", message);
            }
        };
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(httpLogger);
        // The X-OpenAM-Password value is masked in the logged headers, so the login credential
        // does not reach the log.
        logging.redactHeader(OPENAM_PASSWORD);
        // HEADERS adds all request and response headers; BASIC logs only the request and response
        // lines.
        if (LOG.isDebugEnabled()) {
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }
        builder.addInterceptor(logging);
    }

    private void configureProxy(final OkHttpClient.Builder builder) {
        final String proxyHost = (String) options.get(PROXY_HOST);
        // An https service URL goes through PROXY_PORT_SSL, any other through PROXY_PORT. That port
        // must be an Integer even when no proxy host is set, since it is unboxed before the host
        // check.
        final boolean https = Strings.CI.startsWith((String) options.get(URL_SERVICE), "https:");
        final int proxyPort = (Integer) options.get(https ? PROXY_PORT_SSL : PROXY_PORT);
        final String proxyUser = (String) options.get(PROXY_USER);
        // Decrypted even when no proxy host is set. The captured user and password are reused on
        // every proxy challenge.
        final String proxyPass = PasswordCryptor.decrypt((String) options.get(PROXY_PASS));
        if (StringUtils.isNotBlank(proxyHost)) {
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            LOG.info("Proxy = {}", proxy);
            builder.proxy(proxy);
            if (StringUtils.isNotBlank(proxyUser)) {
                // OkHttp calls this when the proxy answers 407. The retried request carries a
                // Basic Proxy-Authorization header.
                final Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    public Request authenticate(final Route route, final Response response) throws IOException {
                        String credential = Credentials.basic(proxyUser, proxyPass);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    }
                };
                builder.proxyAuthenticator(proxyAuthenticator);
            }
        }
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    private void configureSSL(final OkHttpClient.Builder builder) throws CertificateException {
        SSLContext sslContext = null;
        X509TrustManager x509TrustManager = null;
        final String certPassword = (String) options.get(CERTIFICATE_PASSWORD);
        if (StringUtils.isBlank(certPassword)) {
            LOG.trace("No certificate loaded");
            return;
        }        
        String certName = "unknown";
        try {
            final File certFile = (File) options.get(CERTIFICATE);
            // A missing or nonexistent file is an error only once a password has been given.
            if (certFile == null || !certFile.exists()) {
                throw new CertificateException("Certificate file is required!");
            }
            certName = certFile.getName();
            final InputStream certStream = new BufferedInputStream(FileUtils.openInputStream(certFile));
            final KeyStore keyStore = KeyStoreLoader.getKeyStore(certStream, certPassword);
            final X509Certificate x509 = KeyStoreLoader.getX509Certificate(keyStore);
            // Only expiry is checked, against the current time. A certificate past its notAfter
            // date is rejected before any TLS setup.
            if (x509.getNotAfter().before(new Date())) {
                throw CertificateException.expiredException(certName, x509.getNotAfter());
            }
            LOG.info("Certificate:\r\n {}", KeyStoreLoader.toString(x509));
            // The JDK default trust managers validate the server, and the key managers from the
            // keystore present the client certificate.
            final TrustManager[] trustManagers = getTrustManagers();
            x509TrustManager = findX509TrustManager(trustManagers);
            final KeyManager[] keyManagers = KeyStoreLoader.getKeyManagers(keyStore, certPassword);
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
        } catch (final CertificateException ce) {
            throw ce;
        } catch (final Exception e) {
            // Maps known root-cause message texts to specific certificate errors, checked in
            // order, with the first match winning. Any other failure keeps the generic message
            // with the cause attached.
            final String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            final String error = "Certificate file could not be loaded. Reason: " + rootCauseMessage;
            CertificateException certException = new CertificateException(error, e);
            if (Strings.CS.contains(rootCauseMessage, "object ID (tag =")) {
                certException = CertificateException.algorithmException(certName);
            } else if (Strings.CS.contains(rootCauseMessage, "rejects tag type 45") 
                    || Strings.CS.contains(rootCauseMessage, "DER input, Integer tag error")) {
                certException = CertificateException.missingPrivateKeyException(certName);
            } else if (Strings.CS.contains(rootCauseMessage, "Such issues can arise if a bad key is used during decryption.") 
                    || Strings.CS.contains(rootCauseMessage, "wrong password")) {
                certException = CertificateException.invalidPasswordException(certName);
            }
            LOG.debug("Certification Error: {}", ExceptionUtils.getRootCauseMessage(e), certException);
            throw certException;
        }
        // Reached only after the try block succeeds, so sslContext and x509TrustManager are set.
        builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    @SuppressWarnings("PMD.SystemPrintln")
    private void evaluateCookies(final Response response) {
        PersistentCookieJar cookieJar = (PersistentCookieJar) httpClient.cookieJar();
        final List<Cookie> cookies = cookieJar.getCookies();
        LOG.trace("COOKIES:");
        for (Cookie cookie : cookies) {
            LOG.trace("   Cookie: {}", cookie);
            if (cookie.name().startsWith(OPENAM_COOKIE)) {
                // ONLY SAVE THE SSO pjmauth Cookie.
                this.ssoCookie = cookie;
            }
        }
        CliUtils.spacerTrace(); 
    }
    
    /**
     * Initializing with a null KeyStore makes the factory use the platform's default trust store.
     */
    private TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmFactory.init((KeyStore) null);
        return tmFactory.getTrustManagers();
    }

    /**
     * OkHttp needs an explicit X509TrustManager next to the socket factory, so the first one in
     * the array is taken.
     */
    private static X509TrustManager findX509TrustManager(final TrustManager[] trustManagers) throws KeyStoreException {
        for (final TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

}
