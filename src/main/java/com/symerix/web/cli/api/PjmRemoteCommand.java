/*
 * Holds the settings for one remote call: credentials, service URL and action, proxy, query and
 * header parameters, client certificate, timeout, and the upload and output streams. The no-arg
 * constructor leaves defaults for callers to set, while the CommandLine constructor fills every
 * field from parsed options. It validates the certificate and upload files, checks that XML
 * uploads parse, opens the upload stream and creates the output directory. Any failure there
 * closes that stream and is rethrown as PjmClientException. initialize() then rejects a blank
 * service URL or action and applies the log level to the root logback logger.
 */
package com.symerix.web.cli.api;

import ch.qos.logback.classic.Level;

import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.CliUtils;
import com.symerix.web.cli.http.PjmClientException;
import com.symerix.web.cli.http.ssl.CertificateException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PjmRemoteCommand {

    private static final Logger LOG = LoggerFactory.getLogger(PjmRemoteCommand.class);
    /**
     * Used both as a file extension and as a substring of serviceUrl, each compared ignoring case,
     * to decide whether an upload is parsed first.
     */
    public static final String XML = "xml";
    @Getter
    @Setter
    private boolean secured = true;
    @Getter
    @Setter
    private boolean csvToXml = false;
    @Getter
    @Setter
    private boolean cookiesEnabled = true;
    /**
     * A secured action signs in through the SSO service unless this is turned off.
     */
    @Getter
    @Setter
    private boolean useSSO = true;
    @Setter
    @Getter
    private String action;
    @Setter
    @Getter
    private String username;
    @Setter
    @Getter
    private String password;
    @Setter
    @Getter
    private String serviceUrl;
    @Setter
    @Getter
    private String proxyHost;
    @Setter
    @Getter
    private int proxyPort = 80;
    /**
     * Zero means unset; the CLI constructor then copies proxyPort in, so giving only
     * proxyPort=8080 makes both ports 8080.
     */
    @Setter
    @Getter
    private int proxyPortSsl = 0;
    @Setter
    @Getter
    private String proxyUser;
    @Setter
    @Getter
    private String proxyPassword;
    /**
     * Each key maps to its values in the order the query options appear, so a repeated key holds
     * several values.
     */
    @Getter
    private final Map<String, List<String>> queryParams = new HashMap<>();
    @Getter
    private final Map<String, String> headerParams = new HashMap<>();
    /**
     * Parsed by initialize(), where an unrecognised name falls back to INFO.
     */
    @Setter
    @Getter
    private String logLevel = Level.INFO.toString();
    @Setter
    @Getter
    private File certificate;
    @Setter
    @Getter
    private String certificatePassword;
    @Setter
    @Getter
    private OutputStream outputStream;
    @Setter
    @Getter
    private InputStream inputStream;
    /**
     * Only the setter is generated; the getter below supplies a generated name when this is blank.
     */
    @Setter
    private String uploadFileName;
    @Setter
    @Getter
    private String outputFileName;
    @Getter
    private File outputDirectory;
    /**
     * Replaced by the timeout option; a non-numeric value makes the CLI constructor fail.
     */
    @Setter
    @Getter
    private int timeout = 60000;
    @Setter
    @Getter
    private boolean upload;
    @Setter
    @Getter
    private String mimeType;
    @Setter
    @Getter
    private HttpType httpType;


    public PjmRemoteCommand() throws PjmClientException {
        LOG.trace("Creating PJM Remote Command...");
    }

    /**
     * Any Throwable raised while reading options is logged with its root cause, the upload stream
     * is closed if it was opened, and it is rethrown wrapped in PjmClientException.
     */
    public PjmRemoteCommand(final CommandLine cmd) throws PjmClientException {
        LOG.trace("Creating PJM Remote Command from Apache CLI...");
        try {
            this.username = cmd.getOptionValue("username");
            this.password = cmd.getOptionValue("password");
            this.serviceUrl = CliUtils.appendSeparator(cmd.getOptionValue("serviceUrl"));
            // Leading slashes are removed, so "//secure/run" becomes "secure/run".
            this.action = StringUtils.stripStart(cmd.getOptionValue("action"), "/");
            this.logLevel = StringUtils.defaultIfBlank(cmd.getOptionValue("logging"), Level.INFO.toString());
            // A missing output option yields an empty string rather than null.
            this.outputFileName = StringUtils.defaultIfBlank(cmd.getOptionValue("output"), "");
            this.mimeType = StringUtils.defaultIfBlank(cmd.getOptionValue("mimeType"), "text/plain");
            // The presence of the cookies option turns cookies off.
            this.cookiesEnabled = !cmd.hasOption("cookies");
            final String certificateProperty = StringUtils.defaultIfBlank(cmd.getOptionValue("certificate"), "");
            if (StringUtils.isNotBlank(certificateProperty)) {
                // expected form: [certificate location]|[encrypted password]
                final String[] parts = StringUtils.split(certificateProperty, '|');
                // Split drops empty tokens, so "cert.p12|" or "|secret" also yields one part and
                // is rejected; parts after the second are ignored.
                if (parts.length <= 1) {
                    throw new CertificateException("Certificate parameter is expected to be in the form of [certificate location]|[password] but no '|' was detected.");
                }
                final String certUri = StringUtils.trimToEmpty(parts[0]);
                // The password part is decrypted before the certificate file is checked for
                // existence.
                this.certificatePassword = PasswordCryptor.decrypt(StringUtils.trimToEmpty(parts[1]));
                final File certFile = new File(certUri);
                if (!certFile.exists()) {
                    throw new CertificateException("Certificate file '" + certUri + "' is not found.");
                }
                this.setCertificate(certFile);
            }
            if (StringUtils.isNotBlank(cmd.getOptionValue("httpType"))) {
                try {
                    // The value must match an enum constant name exactly, including case.
                    this.httpType = HttpType.valueOf(cmd.getOptionValue("httpType"));
                } catch (IllegalArgumentException e) {
                    throw new PjmClientException("Unsupported httpType option is specified");
                }
            }
            // A null action gives false here rather than an exception.
            this.secured = Strings.CI.contains(this.action, "secure");
            this.csvToXml = cmd.hasOption("csvToXml");
            if (cmd.hasOption("timeout")) {
                this.timeout = Integer.parseInt(cmd.getOptionValue("timeout"));
            }
            final Properties proxyParams = cmd.getOptionProperties("proxy");
            proxyParams.stringPropertyNames().forEach(name -> {
                final String value = proxyParams.getProperty(name);
                // Proxy property names are matched ignoring case and unknown names are ignored; a
                // non-numeric port fails the whole constructor.
                if (Strings.CI.equals("proxyHost", name)) {
                    this.proxyHost = value;
                }
                if (Strings.CI.equals("proxyPort", name)) {
                    this.proxyPort = Integer.parseInt(value);
                }
                if (Strings.CI.equals("proxyPortSsl", name)) {
                    this.proxyPortSsl = Integer.parseInt(value);
                }
                if (Strings.CI.equals("proxyUser", name)) {
                    this.proxyUser = value;
                }
                if (Strings.CI.equals("proxyPassword", name)) {
                    this.proxyPassword = value;
                }
            });
            // This must follow the property loop so that a proxyPort given in any order is copied.
            if (this.proxyPortSsl == 0) {
                this.proxyPortSsl = this.proxyPort;
            }
            // each "query" option carries a key/value pair; repeated keys collect multiple values
            for (final Option option : cmd.getOptions()) {
                // Only query options with at least two values count; the first is the key, the
                // second the value, any further values are ignored. For example, query a=1 then
                // query a=2 gives a mapped to [1, 2].
                if (Strings.CI.equals(option.getLongOpt(), "query") && option.getValuesList().size() >= 2) {
                    final String key = option.getValuesList().get(0);
                    final String value = option.getValuesList().get(1);
                    // A key that already has a non-empty list gets the value appended; otherwise a
                    // new single-value list is stored.
                    if (!CliUtils.isEmpty(this.getQueryParams().get(key))) {
                        this.getQueryParams().get(key).add(value);
                    } else {
                        final List<String> values = new ArrayList<>();
                        values.add(value);
                        this.getQueryParams().put(key, values);
                    }
                }
            }
            final Properties headerParams = cmd.getOptionProperties("header");
            headerParams.stringPropertyNames().forEach(name -> {
                final String value = headerParams.getProperty(name);
                // Properties hold one value per name, so each header name ends up with a single
                // value.
                this.getHeaderParams().put(name, value);
            });
            if (cmd.hasOption("file")) {
                final File uploadFile = new File(cmd.getOptionValue("file"));
                // A missing path or a directory is rejected before anything is opened.
                if (!uploadFile.exists() || uploadFile.isDirectory()) {
                    throw new PjmClientException("File '" + uploadFile.getAbsolutePath() + "' is not a valid file");
                }
                // The check reads its own stream, closed by try-with-resources, so the upload
                // stream opened below starts at the beginning of the file.
                if (Strings.CI.equals(XML, FilenameUtils.getExtension(uploadFile.getName())) || Strings.CI.contains(this.serviceUrl, XML)) {
                    LOG.info("XML upload expected so checking for well formed XML...");
                    try (final InputStream xmlStream = new BufferedInputStream(FileUtils.openInputStream(uploadFile))) {
                        checkWellFormedXml(xmlStream);
                    }
                }
                // This stream is left open and handed over with the command; a later failure
                // closes it.
                final InputStream stream = new BufferedInputStream(FileUtils.openInputStream(uploadFile));
                this.setInputStream(stream);
                this.setUploadFileName(uploadFile.getName());
            }
            // A missing directory option gives new File(null), whose NullPointerException is
            // wrapped by the catch below; an existing directory is kept and a missing one is
            // created.
            this.setOutputDirectory(new File(cmd.getOptionValue("directory")));
        } catch (final Throwable th) {
            LOG.error("PjmRemoteCommand Exception: {} ", ExceptionUtils.getRootCauseMessage(th), th);
            IOUtils.closeQuietly(this.inputStream);
            throw new PjmClientException(th);
        }
    }

    public void initialize() throws PjmClientException {
        if (StringUtils.isBlank(this.serviceUrl)) {
            throw new PjmClientException("Service URL is a required field");
        }
        if (StringUtils.isBlank(this.action)) {
            throw new PjmClientException("Action is a required field");
        }
        // The cast requires logback to be the SLF4J binding; with another binding it throws
        // ClassCastException.
        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        root.setLevel(Level.toLevel(this.logLevel, Level.INFO));
    }

    /**
     * Parses the whole stream with a no-op handler, so only well-formedness is tested. Any
     * configuration or parse error becomes a RuntimeException carrying its message, and the caller
     * keeps ownership of the stream.
     */
    protected static void checkWellFormedXml(final InputStream input) {
        try {
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final XMLReader parser = parserFactory.newSAXParser().getXMLReader();
            parser.setContentHandler(new DefaultHandler());
            final InputSource source = new InputSource(input);
            parser.parse(source);
        } catch (final Exception e) {
            throw new RuntimeException("Input XML document is not well formed: " + e.getMessage());
        }
    }

    /**
     * Parent directories are created as needed, and the field is assigned only after creation
     * succeeds.
     */
    public void setOutputDirectory(final File outputDirectory) throws IOException {
        if (!outputDirectory.exists()) {
            FileUtils.forceMkdir(outputDirectory);
        }
        this.outputDirectory = outputDirectory;
    }

    /**
     * The generated UUID is stored, so repeated calls return the same name.
     */
    public String getUploadFileName() {
        if (StringUtils.isBlank(this.uploadFileName)) {
            this.uploadFileName = UUID.randomUUID().toString();
        }
        return this.uploadFileName;
    }
}
