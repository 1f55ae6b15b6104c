package com.symerix.web.cli.http;

import com.symerix.web.cli.Launcher;
import com.symerix.web.cli.api.CsvToXml;
import com.symerix.web.cli.api.HttpType;
import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.cookie.PersistentCookieJar;
import com.symerix.web.cli.http.ssl.CertificateException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PjmClient {

	private static final Logger LOG = LoggerFactory.getLogger(PjmClient.class);

	public static final String CERTIFICATE = "certificate";
	public static final String SERVICE_URL = "serviceUrl";
	public static final String ACTION = "action";
	public static final String QUERY = "query";
	public static final String HEADER = "header";
	public static final String DIRECTORY = "directory";
	public static final String OUTPUT_FILE = "output";
	public static final String INPUT_FILE = "file";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String LOGGING = "logging";
	public static final String PROXY = "proxy";
	public static final String TIMEOUT = "timeout";
	public static final String CSV_TO_XML = "csvToXml";
	public static final String COOKIES = "cookies";
	public static final String MIME_TYPE = "mimeType";
	public static final String HTTP_TYPE = "httpType";

	private static final String AUTH_RESPONSE = "PJM Authenticated";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String MIME_TYPE_OASIS = "text/x-oasis-csv";
	private static final String MIME_TYPE_XML = "application/xml";
	private static final String MIME_TYPE_ZIP = "application/zip";
	private static final CharSequence OPENAM_COOKIE_PREFIX = "AQI";

	public static PjmResult execute(PjmRemoteCommand cmd) throws PjmClientException {
		if (cmd == null) {
			throw new PjmClientException("Remote Command is required for execute method.");
		}
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		cmd.initialize();

		PjmResult result = new PjmResult();

		// Starts at 500 so that any failure before a response arrives ends as a failure result.
		int httpStatusCode = 500;
		OutputStream outputStream = null;
		Response response = null;
		try {

			// see if have valid URLs
			try {
				// Some strings the URL constructor accepts, such as ones containing spaces, are
				// rejected by toURI.
				URL u = new URL(cmd.getServiceUrl());
				u.toURI(); // throws an exception if invalid syntax
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format("Service URL '%s' is not a valid URL.", cmd.getServiceUrl()));
			}

			// Computed before authentication because the same store name is used both to load and
			// to persist cookies.
			String storeName = createStoreName(cmd);

			// The action is joined with no separator, so the service URL must end with "/". For
			// example "host/api/" plus "files" gives "host/api/files".
			String actionUrl = cmd.getServiceUrl() + cmd.getAction();

			// initialize HTTP client
			Map<String, Object> clientOptions = new HashMap<String, Object>();
			clientOptions.put(SsoClient.URL_SERVICE, cmd.getServiceUrl());
			clientOptions.put(SsoClient.PROXY_HOST, cmd.getProxyHost());
			clientOptions.put(SsoClient.PROXY_PORT, cmd.getProxyPort());
			clientOptions.put(SsoClient.PROXY_PORT_SSL, cmd.getProxyPortSsl());
			clientOptions.put(SsoClient.PROXY_USER, cmd.getProxyUser());
			clientOptions.put(SsoClient.PROXY_PASS, cmd.getProxyPassword());
			clientOptions.put(SsoClient.TIMEOUT, cmd.getTimeout());
			clientOptions.put(SsoClient.USER_AGENT, Launcher.getUserAgent());

			// The certificate is passed on only when a certificate password is set.
			if (StringUtils.isNotBlank(cmd.getCertificatePassword())) {
				clientOptions.put(SsoClient.CERTIFICATE, cmd.getCertificate());
				clientOptions.put(SsoClient.CERTIFICATE_PASSWORD, cmd.getCertificatePassword());
			}
			SsoClient client = new SsoClient(clientOptions);

			// authenticate if secured through SSO
			if (cmd.isSecured() && cmd.isUseSSO()) {
				// The cast requires the SsoClient's cookie jar to be a PersistentCookieJar.
				PersistentCookieJar cookieJar = (PersistentCookieJar) client.getHttpClient().cookieJar();

				// load stored cookies and see if we can still authenticate with them
				if (cmd.isCookiesEnabled()) {
					cookieJar.load(storeName);
				}

				String authUrl = cmd.getServiceUrl() + "rest/secure/authenticate";

				// Tries the stored cookies first, and logs in only if they no longer authenticate.
				String authenticated = client.authenticate(authUrl);
				if (!StringUtils.equalsIgnoreCase(authenticated, AUTH_RESPONSE)) {
					LOG.info("Authenticating with PJM...");
					final String decrypted = PasswordCryptor.decrypt(cmd.getPassword());

					// authenticates the httpClient and keeps the session cookies in the cookie jar
					String authResponse = client.login(cmd.getUsername(), decrypted);
					if (cmd.isCookiesEnabled()) {
						// Cookies are saved right after login, before the second authenticate call
						// confirms them.
						cookieJar.persist(storeName);
					}
					// A login response starting with the OpenAM cookie prefix counts as a finished
					// login. Any other response is checked with a second authenticate call.
					if (BooleanUtils.isFalse(StringUtils.startsWith(authResponse, OPENAM_COOKIE_PREFIX))) {
						// re-authenticate with new cookies
						authenticated = client.authenticate(authUrl);
						LOG.info("Authenticate Response: {}", authenticated);
						if (!StringUtils.equalsIgnoreCase(authenticated, AUTH_RESPONSE)) {
							if (StringUtils.equalsIgnoreCase(authenticated, "Certificate Required")) {
								throw CertificateException.certificateRequiedException();
							}
							throw new SecurityException("Could not authenticate with PJM!");
						}
					}
				}
			}

			if (cmd.isSecured()) {
				// Authentication complete.
				stopWatch.suspend();
				LOG.info("Authenticate steps completed ({}).", stopWatch.toString());
				stopWatch.resume();
			}
			// OASIS CSV always goes through upload as a PUT, whatever httpType is set.
			if (cmd.isUpload() || MIME_TYPE_OASIS.equalsIgnoreCase(cmd.getMimeType())) {
				response = upload(client, actionUrl, cmd);
			} else {
				if (cmd.getHttpType() == null) {
					// Default HTTP Type is GET unless Action has 'upload' in it
					// then PUT is used.

					cmd.setHttpType(StringUtils.containsIgnoreCase(cmd.getAction(), "upload") ? HttpType.PUT : HttpType.GET);
				}
				switch (cmd.getHttpType()) {
				case DELETE:
					response = delete(client, actionUrl, cmd);
					break;
				case GET:
					// Action is download.
					response = download(client, actionUrl, cmd);
					break;
				case POST:
					response = post(client, actionUrl, cmd);
					break;
				case PUT:
					// upload is sent as PUT
					response = upload(client, actionUrl, cmd);
					break;

				default:
					throw new PjmClientException("Unsupported httpType option is specified");
				}
			}

			// Every switch branch either assigns the response or throws, so response is set here.
			httpStatusCode = response.code();

			stopWatch.suspend();
			LOG.info("Finished = {} {} ({})", httpStatusCode, response.message(), stopWatch.toString());
			stopWatch.resume();

			// OK, the file was downloaded, time to stream output stream to file.
			String headerLength = StringUtils.defaultString(response.header("Content-Length"), "0");
			// A missing Content-Length becomes "0" so BigInteger does not throw. A response
			// without the header then reports size 0 and its contents are never logged.
			BigInteger contentLength = new BigInteger(headerLength);

			LOG.info("Output Size: {}", FileUtils.byteCountToDisplaySize(contentLength));
			CliUtils.spacerInfo();

			// default output name is an HTML error page when the status is above 202
			String outputName = httpStatusCode > 202 ? "error.html" : "output.txt";

			Map<String, String> headerMap = new HashMap<String, String>();
			// Repeated header names keep only their last value, because the map overwrites earlier
			// entries.
			for (Pair<? extends String, ? extends String> header : response.headers()) {
				headerMap.put(header.component1(), header.component2());
			}
			result.setHeaderMap(headerMap);

			String incomingFileName = CliUtils.parseFileName(response.header("content-disposition"), outputName);
			// use directory name to check if we are in streaming mode
			File directory = cmd.getOutputDirectory();
			// With no output directory the result is streamed to the caller's stream and no file
			// is created.
			if (directory == null) {
				outputStream = cmd.getOutputStream();
			} else {
				outputName = StringUtils.defaultIfBlank(cmd.getOutputFileName(), incomingFileName);
				// converted CSV output gets the .xml extension in place of .csv
				if (cmd.isCsvToXml()) {
					// Replaces only the first ".csv" in the name, so "data.csv" becomes
					// "data.xml".
					outputName = StringUtils.replaceOnce(outputName, ".csv", ".xml");
				}
				File outputFile = new File(directory, outputName);
				// Only a name taken from the server's content-disposition header is checked for
				// containment. A name given in the command is used as is.
				if (StringUtils.isBlank(cmd.getOutputFileName()) && !isInsideDirectory(directory, outputFile)) {
					throw new PjmClientException(String.format("Output file name '%s' is not inside the output directory.", outputName));
				}
				CliUtils.spacerInfo();
				LOG.info("Output File: {}", outputFile.getAbsolutePath());
				outputStream = new BufferedOutputStream(FileUtils.openOutputStream(outputFile));
			}

			// read the response bytes and write them to the output stream
			ResponseBody body = response.body();
			if (body != null) {
				// The whole body is read into memory once. It cannot be read a second time, so
				// later steps work from the copied bytes.
				byte[] out = body.bytes();
				// Files less than 512 are just text responses such as API, OAuth, and other calls.
				// These will be logged for debugging and help users see what went wrong.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(out);
				if (cmd.isCsvToXml()) {
					inputStream = CsvToXml.convertCsvToXml(incomingFileName, new ByteArrayInputStream(out));
				}
				// Rewinds to the start so the copy below writes the full content.
				inputStream.reset();

				IOUtils.copy(inputStream, outputStream);
				inputStream.close();
				outputStream.close();
				// Only bodies of 1 to 511 bytes, as announced by Content-Length, are logged as
				// text, and zip bodies are never logged.
				if (contentLength.intValue() > 0 && contentLength.intValue() < 512) {
					if (!isZipFile(result)) {
						LOG.info("Output Contents: {}", StringUtils.toEncodedString(out, StandardCharsets.UTF_8));
						CliUtils.spacerInfo();
					}
				}
			}

			result.setFileName(outputName);
			result.setOutputStream(outputStream);

			// clean up
			if (cmd.isSecured() && !cmd.isCookiesEnabled()) {
				client.logout();
			}

		} catch (Throwable ex) {
			httpStatusCode = 500;
			LOG.error("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
			if (LOG.isDebugEnabled()) {
				LOG.debug("ERROR with stacktrace: ", ex);
			}
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				LOG.trace("Failed closing output stream.");
			}

			if (response != null)
				response.close();

			stopWatch.stop();
		}

		CliUtils.spacerInfo();

		// Only 202 and below count as success, so 200, 201 and 202 give 0. 204 or any redirect
		// gives -1.
		if (httpStatusCode <= 202) {
			LOG.info("SUCCESS ({})", stopWatch.toString());
			result.setResultCode(PjmResult.CLI_SUCCESS);
		} else {
			LOG.error("FAILURE ({})", stopWatch.toString());
			result.setResultCode(PjmResult.CLI_FAILURE);
		}
		return result;
	}
	
	/**
	 * Uploads a file using PUT.
	 * <p>
	 * @param client HTTP Client with proper authentication
	 * @param serviceUrl Action URL where file will be uploaded.
	 * @param cmd Contains File Stream reference and other parameters.
	 * @return Response from call.
	 * @throws PjmClientException Thrown if required parameters are missing.
	 * @throws IOException Throws various IO Exceptions, including Pjm Client Exceptions.
	 */
	private static Response upload(SsoClient client, String serviceUrl, PjmRemoteCommand cmd) throws PjmClientException, IOException {
		LOG.info("Upload executing...");
		InputStream inputStream = cmd.getInputStream();
		if (inputStream == null) {
			throw new PjmClientException("Input File Stream parameter is missing and is a required parameter for file uploads");
		}

		// non-OASIS uploads carry the file name in the URL
		String newUrl = serviceUrl;
		String mimeType = StringUtils.defaultString(cmd.getMimeType());

		// check to send as XML only if .xml is used as file extension
		if (StringUtils.endsWithIgnoreCase(cmd.getUploadFileName(), "xml")) {
			mimeType = MIME_TYPE_XML;
		}

		// OASIS uploads go to the action URL unchanged.
		if (!mimeType.equalsIgnoreCase(MIME_TYPE_OASIS)) {
			newUrl = CliUtils.appendSeparator(serviceUrl) + cmd.getUploadFileName();
		}
		newUrl = addQueryParametersToUrl(cmd, newUrl);

		// The whole input stream is read into memory before sending.
		RequestBody body = RequestBody.create(CliUtils.streamBytes(inputStream), MediaType.parse(mimeType));
		Request.Builder builder = new Request.Builder().url(newUrl).put(body);
		addHeaderParameters(cmd, builder);

		return client.execute(builder.build());
	}

	/**
	 * Sends an HTTP POST, with the input stream as body when one is given.
	 * 
	 * @param client HTTP Client.
	 */
	private static Response post(SsoClient client, String serviceUrl, PjmRemoteCommand cmd) throws PjmClientException, IOException {
		LOG.info("HTTP POST executing...");
		InputStream inputStream = cmd.getInputStream();

		// non-OASIS posts carry the file name in the URL unless it is a UUID
		String newUrl = serviceUrl;
		String mimeType = StringUtils.defaultString(cmd.getMimeType());

		// check to send as XML only if .xml is used as file extension
		if (StringUtils.endsWithIgnoreCase(cmd.getUploadFileName(), "xml")) {
			mimeType = MIME_TYPE_XML;
		}

		// A UUID name is not added to the URL path.
		if (!mimeType.equalsIgnoreCase(MIME_TYPE_OASIS) && !CliUtils.isUUID(cmd.getUploadFileName())) {
			newUrl = CliUtils.appendSeparator(serviceUrl) + cmd.getUploadFileName();
		}

		newUrl = addQueryParametersToUrl(cmd, newUrl);
		Request.Builder builder = new Request.Builder().url(newUrl);

		RequestBody body = null;
		if (inputStream == null) {
			// With no input stream an empty body with no media type is sent, because POST requires
			// a body.
			body = RequestBody.create("", null);
		} else {
			body = RequestBody.create(CliUtils.streamBytes(inputStream), MediaType.parse(mimeType));
		}

		builder.post(body);
		addHeaderParameters(cmd, builder);

		return client.execute(builder.build());
	}

	/**
	 * HTTP DELETE support.
	 * 
	 * @param client HTTP Client used for call.
	 * @param serviceUrl Service URL.
	 * @return Returned response from deleting service URL.
	 * @throws PjmClientException Thrown if required parameters are missing.
	 * @throws IOException Throws various IO Exceptions, including Pjm Client Exceptions.
	 */
	private static Response delete(SsoClient client, String serviceUrl, PjmRemoteCommand cmd) throws PjmClientException, IOException {
		LOG.info("HTTP DELETE executing...");
		String newUrl = addQueryParametersToUrl(cmd, serviceUrl);

		Request.Builder builder = new Request.Builder().url(newUrl).delete();
		addHeaderParameters(cmd, builder);

		return client.execute(builder.build());
	}

	/**
	 * Downloads response from HTTP GET call
	 * 
	 * @param client HTTP Client already authenticated.
	 * @param serviceUrl Service to call to download response for.
	 * @param cmd Pjm remote command containing required query parameters.
	 * @return Response
	 * @throws PjmClientException Thrown if required parameters are missing.
	 * @throws IOException Throws various IO Exceptions, including Pjm Client Exceptions.
	 */
	private static Response download(SsoClient client, String serviceUrl, PjmRemoteCommand cmd) throws PjmClientException, IOException {
		LOG.info("Download executing...");
		String newUrl = addQueryParametersToUrl(cmd, serviceUrl);

		Request.Builder builder = new Request.Builder().url(newUrl).get();
		addHeaderParameters(cmd, builder);

		return client.execute(builder.build());
	}

	private static String addQueryParametersToUrl(PjmRemoteCommand cmd, String url) throws UnsupportedEncodingException {
		Map<String, List<String>> queryParams = cmd.getQueryParams();
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
			for (String value : entry.getValue()) {
				String encodedValue = URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
				stringBuilder.append(entry.getKey()).append("=").append(encodedValue).append("&");
			}
		}
		if (stringBuilder.length() > 0) {
			// Drops the trailing "&". For example, a=[1,2] gives "?a=1&a=2". Values are
			// form-encoded in UTF-8, so a space becomes "+", while keys are used as given.
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			return url + "?" + stringBuilder.toString();
		}
		// Return original url if the query parameters are empty
		return url;
	}

	private static void addHeaderParameters(PjmRemoteCommand cmd, Request.Builder request) {
		// addHeader appends rather than replaces, so a User-Agent in the header params is sent as
		// a second value.
		request.addHeader("User-Agent", Launcher.getUserAgent());
		Map<String, String> headerParams = cmd.getHeaderParams();
		for (Map.Entry<String, String> entry : headerParams.entrySet()) {
			LOG.info("Header Param: {}={}", entry.getKey(), entry.getValue());
			request.addHeader(entry.getKey(), entry.getValue());
		}
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve "..", and the trailing separator keeps a sibling such as
		// "/outx/a" from passing as inside "/out".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Returns true if the content-type header is 'application/zip'
	 * @param result PJMResult containing the header map.
	 * @return True if content-type is application/zip, false if not.
	 */
	private static boolean isZipFile(PjmResult result) {
		Set<Map.Entry<String, String>> headers = result.getHeaderMap().entrySet();
		for (Map.Entry<String, String> header : headers) {
			String name = header.getKey();
			String value = header.getValue();
			// Header names are compared ignoring case, but the value must be exactly
			// "application/zip", so a value carrying parameters does not match.
			if (StringUtils.equalsIgnoreCase(name, HEADER_CONTENT_TYPE)
					&& StringUtils.equalsIgnoreCase(value, MIME_TYPE_ZIP)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates a store name to use for cookies.
	 * 
	 * @param cmd Remote Command.
	 * @return String with environment included to separate cookies. Format: [USERNAME]-[ENV]
	 */
	private static String createStoreName(PjmRemoteCommand cmd) {
		String url = cmd.getServiceUrl();
		String user = cmd.getUsername();
		String result = user + "-PRD";
		
		// Checked in order test, stage, train, with production as the default. For example, user
		// "u1" with "stage." in the URL gives "u1-STG".
		if (StringUtils.containsIgnoreCase(url, "test.")){
			result = user + "-TST";
		} else if (StringUtils.containsIgnoreCase(url, "stage.")){
			result = user + "-STG";
		} else if (StringUtils.containsIgnoreCase(url, "train.")){
			result = user + "-TRN";
		} 
		return result;
	}
}
