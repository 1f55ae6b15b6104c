package com.symerix.web.cli.http.cookie.persistence;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a cookie into one line of the session file and back. The line holds name, value,
 * expiresAt, domain, path, secure, httpOnly, hostOnly and persistent, separated by tabs, with the
 * text fields URL-encoded.
 */
public class SerializableCookie {

    private static final Logger LOG = LoggerFactory.getLogger(SerializableCookie.class);
    private static final String SEPARATOR = "\t";
    private static final int FIELDS = 9;

    /**
     * Encodes the cookie as one line of text.
     */
    public String encode(final Cookie cookie) {
        return String.join(SEPARATOR,
                encodeText(cookie.name()),
                encodeText(cookie.value()),
                Long.toString(cookie.expiresAt()),
                encodeText(cookie.domain()),
                encodeText(cookie.path()),
                Boolean.toString(cookie.secure()),
                Boolean.toString(cookie.httpOnly()),
                Boolean.toString(cookie.hostOnly()),
                Boolean.toString(cookie.persistent()));
    }

    /**
     * Decodes a line made by encode, or returns null for a line it cannot read.
     */
    public Cookie decode(final String line) {
        try {
            final String[] fields = line.split(SEPARATOR, -1);
            if (fields.length != FIELDS) {
                return null;
            }
            final Cookie.Builder builder = new Cookie.Builder()
                    .name(decodeText(fields[0]))
                    .value(decodeText(fields[1]))
                    .path(decodeText(fields[4]));
            final String domain = decodeText(fields[3]);
            if (Boolean.parseBoolean(fields[7])) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            if (Boolean.parseBoolean(fields[8])) {
                builder.expiresAt(Long.parseLong(fields[2]));
            }
            if (Boolean.parseBoolean(fields[5])) {
                builder.secure();
            }
            if (Boolean.parseBoolean(fields[6])) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (final RuntimeException e) {
            LOG.debug("Skipping unreadable cookie line: {}", e.getMessage());
            return null;
        }
    }

    private static String encodeText(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String decodeText(final String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
