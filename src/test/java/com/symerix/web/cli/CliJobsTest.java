/*
 * Runs each job of the command line client end to end: the options are parsed with
 * CLI.createOptions, turned into a PjmRemoteCommand and passed to PjmClient.execute, with a
 * MockWebServer standing in for the application, its SSO service or a proxy. Most tests queue
 * fixed responses in order, while the sign-in tests install SsoDispatcher, which answers by path
 * and by the pjmauth cookie. Every run writes into the per-test temporary directory, and the
 * stored session file for the random user is deleted after each test. Each test then checks the
 * result code, the recorded requests and the files that were written.
 */
package com.symerix.web.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.PjmClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the client, run as CLI joins it: options parsed, PjmRemoteCommand built from them,
 * PjmClient.execute against a MockWebServer.
 */
class CliJobsTest {

    /**
     * JUnit gives each test a fresh directory, and it is passed as -d, so downloads, error pages
     * and the files to upload all land there.
     */
    @TempDir
    Path dir;

    private MockWebServer server;
    /**
     * JUnit makes a new instance for each test method, so each test has its own user and therefore
     * its own session file; a session stored by another test or an earlier run is never reused.
     */
    private final String user = "jobs-" + UUID.randomUUID();

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
        // The session file lives in the system temp directory rather than the TempDir, so it has
        // to be removed here or it would remain after the test.
        Files.deleteIfExists(sessionFile());
    }

    private PjmResult run(final String action, final String... more) throws Exception {
        return runAt(server.url("/").toString(), action, more);
    }

    /**
     * The fixed options come first and the caller's options are appended after them. The proxy
     * tests call this directly so that -s can name a host the mock server only reaches as a proxy.
     */
    private PjmResult runAt(final String serviceUrl, final String action, final String... more) throws Exception {
        final String[] args = ArrayUtils.addAll(new String[] {"-s", serviceUrl, "-a", action, "-d", dir.toString()}, more);
        return PjmClient.execute(new PjmRemoteCommand(new DefaultParser().parse(CLI.createOptions(), args)));
    }

    private Path upload(final String name, final String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    private Path sessionFile() {
        // This is where the tests expect the stored session for this user:
        // pjmcli-<user>-prd.session in the JVM's temp directory.
        return new File(SystemUtils.JAVA_IO_TMPDIR, "pjmcli-" + user + "-prd.session").toPath();
    }

    @Test
    void downloadIsSavedUnderTheContentDispositionNameWithQueryAndHeaders() throws Exception {
        // The quoted filename form is used here. The -q value contains a space, which the
        // assertion below expects to arrive encoded as "+".
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"report.csv\"").setBody("a,b\n1,2\n"));

        assertEquals(0, run("api/download", "-q", "id=5 6", "-h", "X-Trace=abc").getResultCode());

        final RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/api/download?id=5+6", request.getPath());
        assertEquals("abc", request.getHeader("X-Trace"));
        assertEquals("a,b\n1,2\n", Files.readString(dir.resolve("report.csv")));
    }

    @Test
    void csvDownloadIsConvertedToXmlUnderTheXmlName() throws Exception {
        // The unquoted filename form is used here. The expected XML is named by swapping the
        // extension, turns the header "Start Date" into the element start_date, escapes "&",
        // rewrites 03/15/2021 as 2021-03-15 and counts both lines, header included; the CSV itself
        // is not kept.
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=data.csv").setBody("Name,Start Date\nA & B,03/15/2021\n"));

        assertEquals(0, run("download", "-c").getResultCode());

        final String xml = Files.readString(dir.resolve("data.xml"));
        assertTrue(xml.contains("<csvtoxml file=\"data.csv\" lines=\"2\">"), xml);
        assertTrue(xml.contains("<name>A &amp; B</name>"), xml);
        assertTrue(xml.contains("<start_date>2021-03-15</start_date>"), xml);
        assertFalse(Files.exists(dir.resolve("data.csv")));
    }

    @Test
    void uploadPutsTheFileToTheActionUrlPlusItsName() throws Exception {
        // A 201 counts as success. The file name is appended to the action path, and the
        // Content-Type is expected to follow the .txt extension.
        server.enqueue(new MockResponse().setResponseCode(201));

        assertEquals(0, run("api/upload", "-f", upload("in.txt", "hello").toString()).getResultCode());

        final RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/api/upload/in.txt", request.getPath());
        assertEquals("hello", request.getBody().readUtf8());
        assertEquals("text/plain", request.getHeader("Content-Type"));
    }

    @Test
    void postSendsTheFileAndWithoutOneKeepsTheActionUrl() throws Exception {
        // Two runs take the queued responses in order, so the first request recorded belongs to
        // the run with -f.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        assertEquals(0, run("api/notes", "-t", "POST", "-f", upload("note.xml", "<a/>").toString()).getResultCode());
        assertEquals(0, run("api/notify", "-t", "POST").getResultCode());

        final RecordedRequest withFile = server.takeRequest();
        assertEquals("POST", withFile.getMethod());
        assertEquals("/api/notes/note.xml", withFile.getPath());
        assertEquals("<a/>", withFile.getBody().readUtf8());
        assertEquals("application/xml", withFile.getHeader("Content-Type"));
        // Without -f the action URL is left unchanged and the body is empty.
        final RecordedRequest empty = server.takeRequest();
        assertEquals("/api/notify", empty.getPath());
        assertEquals(0, empty.getBodySize());
    }

    @Test
    void deleteSendsDelete() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202));

        assertEquals(0, run("api/files/old.txt", "-t", "DELETE", "-q", "force=true").getResultCode());

        final RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals("/api/files/old.txt?force=true", request.getPath());
    }

    /**
     * A status of 202 still succeeds, as the test above shows; 404 makes the run return -1 and the
     * response body is saved as error.html.
     */
    @Test
    void statusAbove202FailsAndKeepsTheErrorPage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("<html>missing</html>"));

        assertEquals(-1, run("download").getResultCode());
        assertEquals("<html>missing</html>", Files.readString(dir.resolve("error.html")));
    }

    /**
     * Plays the application and its SSO service: authenticate answers 302 until the pjmauth cookie
     * it issued comes back; login checks the X-OpenAM headers.
     */
    private final class SsoDispatcher extends Dispatcher {
        private final String password;
        private final List<String> paths = new ArrayList<>();
        private final List<RecordedRequest> logins = new ArrayList<>();

        SsoDispatcher(final String password) {
            this.password = password;
        }

        @Override
        public MockResponse dispatch(final RecordedRequest request) {
            final String path = request.getPath();
            paths.add(path);
            // The check is null-safe, so a request carrying no Cookie header counts as not signed
            // in.
            final boolean signedIn = Strings.CS.contains(request.getHeader("Cookie"), "pjmauth=token-1");
            if (path.startsWith("/access/authenticate/")) {
                logins.add(request);
                // A wrong user or password gets a 401 and no cookie, so any later call still falls
                // through to the 302 branch.
                if (!user.equals(request.getHeader("X-OpenAM-Username")) || !password.equals(request.getHeader("X-OpenAM-Password"))) {
                    return new MockResponse().setResponseCode(401);
                }
                // A successful login sets the cookie that signedIn looks for, and the JSON body
                // carries the same token.
                return new MockResponse().setHeader("Set-Cookie", "pjmauth=token-1; Path=/").setBody("{\"tokenId\":\"token-1\",\"successUrl\":\"/\"}");
            }
            if (path.startsWith("/access/logout/")) {
                return new MockResponse();
            }
            // Any other path without the cookie is redirected to the login page, so an
            // unauthenticated authenticate check answers 302 and not 200.
            if (!signedIn) {
                return new MockResponse().setResponseCode(302).setHeader("Location", server.url("/access/login").toString());
            }
            if (path.equals("/rest/secure/authenticate")) {
                return new MockResponse().setBody("PJM Authenticated");
            }
            return new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"secret.txt\"").setBody("classified");
        }
    }

    @Test
    void securedActionSignsInThenReusesTheStoredSession() throws Exception {
        final SsoDispatcher sso = new SsoDispatcher("s3cret");
        server.setDispatcher(sso);

        assertEquals(0, run("secure/report", "-u", user, "-p", "s3cret").getResultCode());
        // On the first run the client checks authentication, gets a 302, logs in, checks again and
        // only then calls the action.
        assertEquals(List.of("/rest/secure/authenticate", "/access/authenticate/", "/rest/secure/authenticate", "/secure/report"), sso.paths);
        assertEquals("classified", Files.readString(dir.resolve("secret.txt")));
        assertTrue(Files.exists(sessionFile()));

        sso.paths.clear();
        assertEquals(0, run("secure/report", "-u", user, "-p", "s3cret").getResultCode());
        // The second run reads the stored session, so the check passes at once and no second login
        // happens, which logins.size() confirms.
        assertEquals(List.of("/rest/secure/authenticate", "/secure/report"), sso.paths);
        assertEquals(1, sso.logins.size());
    }

    @Test
    void encryptedPasswordIsSentAsItsClearText() throws Exception {
        final SsoDispatcher sso = new SsoDispatcher("s3cret");
        server.setDispatcher(sso);

        assertEquals(0, run("secure/report", "-u", user, "-p", PasswordCryptor.encrypt("s3cret")).getResultCode());
        assertEquals("s3cret", sso.logins.get(0).getHeader("X-OpenAM-Password"));
    }

    @Test
    void refusedLoginFailsAndWithoutCookiesNothingIsStoredAndTheSessionEnds() throws Exception {
        final SsoDispatcher sso = new SsoDispatcher("s3cret");
        server.setDispatcher(sso);

        // The refused login makes the run fail before the action is requested.
        assertEquals(-1, run("secure/report", "-u", user, "-p", "wrong").getResultCode());
        assertFalse(sso.paths.contains("/secure/report"));

        sso.paths.clear();
        // With -k, which turns cookies off, the run still succeeds but ends with a logout call and
        // leaves no session file.
        assertEquals(0, run("secure/report", "-u", user, "-p", "s3cret", "-k").getResultCode());
        assertEquals("/access/logout/", sso.paths.get(sso.paths.size() - 1));
        assertFalse(Files.exists(sessionFile()));
    }

    @Test
    void forbiddenAuthenticationFailsBeforeTheAction() throws Exception {
        // Only one response is queued: the 403 answers the first authentication check, and the run
        // stops there without calling the action.
        server.enqueue(new MockResponse().setResponseCode(403));

        assertEquals(-1, run("secure/report", "-u", user, "-p", "s3cret").getResultCode());
        assertEquals(1, server.getRequestCount());
    }

    private Path certificate() throws Exception {
        final Path store = dir.resolve("client.p12");
        final String keytool = SystemUtils.getJavaHome() + "/bin/keytool";
        // keytool from the running JDK writes a PKCS12 store with an RSA key pair valid for 2
        // days. Both passwords are certpass, which the test below relies on.
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "certpass", "-keypass", "certpass")
                .redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so a full pipe cannot block the process.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return store;
    }

    @Test
    void certificateSignsInThroughTheCertificateEndpointAndAWrongPasswordIsRefused() throws Exception {
        final SsoDispatcher sso = new SsoDispatcher("s3cret");
        server.setDispatcher(sso);
        final Path store = certificate();

        // A wrong store password is refused while the options are read, so the server records no
        // request at all.
        assertEquals(-1, run("secure/report", "-u", user, "-p", "s3cret", "-r", store + "|wrongpass").getResultCode());
        assertEquals(0, server.getRequestCount());

        // An ENC(...) store password is accepted, and the login then goes to the certificate
        // endpoint instead of the plain one.
        assertEquals(0, run("secure/report", "-u", user, "-p", "s3cret", "-r", store + "|" + PasswordCryptor.encrypt("certpass")).getResultCode());
        assertEquals("/access/authenticate/pjmauthcert", sso.logins.get(0).getPath());
    }

    @Test
    void callerBuiltCommandStreamsToItsOutputStream() throws Exception {
        server.enqueue(new MockResponse().setBody("streamed"));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command is built with setters instead of parsed options. With SSO turned off there
        // is no authentication check, so the single recorded request is the action itself,
        // streamed to out rather than written to a file.
        final PjmRemoteCommand cmd = new PjmRemoteCommand();
        cmd.setServiceUrl(server.url("/").toString());
        cmd.setAction("secure/feed");
        cmd.setUseSSO(false);
        cmd.setOutputStream(out);

        final PjmResult result = PjmClient.execute(cmd);

        assertEquals(0, result.getResultCode());
        assertEquals("streamed", out.toString(StandardCharsets.UTF_8));
        assertEquals("/secure/feed", server.takeRequest().getPath());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void serverFileNameOutsideTheDirectoryIsRefusedButAnOutputNameIsUsed() throws Exception {
        // The first server name points outside the directory: that run returns -1 and writes
        // nothing there. On the second run -o takes the place of the server's name.
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"../escape.txt\"").setBody("x"));
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"server.txt\"").setBody("y"));

        assertEquals(-1, run("download").getResultCode());
        assertFalse(Files.exists(dir.resolve("../escape.txt")));

        assertEquals(0, run("download", "-o", "mine.txt").getResultCode());
        assertEquals("y", Files.readString(dir.resolve("mine.txt")));
        assertFalse(Files.exists(dir.resolve("server.txt")));
    }

    @Test
    void proxyCarriesTheRequestAndItsCredentials() throws Exception {
        // The mock server acts as the proxy. The .invalid host never resolves, so the request can
        // only arrive through the proxy; the 407 challenge makes the client retry with Basic
        // credentials built from the decrypted password.
        server.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
        server.enqueue(new MockResponse().setBody("via proxy"));
        final String proxyPassword = PasswordCryptor.encrypt("pw");

        assertEquals(0, runAt("http://app.invalid/", "download", "-x", "proxyHost=" + server.getHostName(), "-x", "proxyPort=" + server.getPort(),
                "-x", "proxyUser=proxy", "-x", "proxyPassword=" + proxyPassword).getResultCode());

        assertEquals("GET http://app.invalid/download HTTP/1.1", server.takeRequest().getRequestLine());
        final RecordedRequest retried = server.takeRequest();
        assertEquals(Credentials.basic("proxy", "pw"), retried.getHeader("Proxy-Authorization"));
    }

    @Test
    void httpsGoesToTheSslProxyPortAndHttpToTheProxyPort() throws Exception {
        // The separate server stands in for the SSL proxy, and its 403 refuses the CONNECT, so the
        // https run fails; its result is deliberately not asserted.
        final MockWebServer sslProxy = new MockWebServer();
        sslProxy.enqueue(new MockResponse().setResponseCode(403));
        server.enqueue(new MockResponse());
        final String[] proxy = {"-x", "proxyHost=" + server.getHostName(), "-x", "proxyPort=" + server.getPort(), "-x", "proxyPortSsl=" + sslProxy.getPort(), "-z", "2000"};

        try {
            runAt("https://app.invalid/", "download", proxy);
            assertEquals(0, runAt("http://app.invalid/", "download", proxy).getResultCode());

            assertEquals("CONNECT app.invalid:443 HTTP/1.1", sslProxy.takeRequest().getRequestLine());
            assertEquals("GET http://app.invalid/download HTTP/1.1", server.takeRequest().getRequestLine());
            // The plain proxy saw only the http request, which shows the https run went only to
            // proxyPortSsl.
            assertEquals(1, server.getRequestCount());
        } finally {
            // This server is not covered by the stop method, so it is shut down here even when an
            // assertion fails.
            sslProxy.shutdown();
        }
    }
}
