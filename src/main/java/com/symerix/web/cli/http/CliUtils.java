package com.symerix.web.cli.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small shared helpers of the command line client.
 */
public final class CliUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CliUtils.class);
    private static final String SPACER = "----------------------------------------------------------------------";
    private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private CliUtils() {
    }

    /**
     * Logs a separator line at INFO.
     */
    public static void spacerInfo() {
        LOG.info(SPACER);
    }

    /**
     * Logs a separator line at TRACE.
     */
    public static void spacerTrace() {
        LOG.trace(SPACER);
    }

    /**
     * Adds a trailing "/" when it is missing.
     */
    public static String appendSeparator(final String value) {
        return Strings.CS.appendIfMissing(value, "/");
    }

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The filename of a Content-Disposition header, quoted or not, else the default name.
     */
    public static String parseFileName(final String contentDisposition, final String defaultName) {
        if (contentDisposition != null) {
            final Matcher matcher = FILE_NAME.matcher(contentDisposition);
            if (matcher.find()) {
                final String name = StringUtils.defaultString(matcher.group(1), matcher.group(2));
                return StringUtils.defaultIfBlank(name, defaultName);
            }
        }
        return defaultName;
    }

    /**
     * Reads all bytes of the stream.
     */
    public static byte[] streamBytes(final InputStream inputStream) throws IOException {
        return IOUtils.toByteArray(inputStream);
    }

    /**
     * True only for a UUID string such as 123e4567-e89b-12d3-a456-426614174000.
     */
    public static boolean isUUID(final String value) {
        return value != null && UUID.matcher(value).matches();
    }
}
