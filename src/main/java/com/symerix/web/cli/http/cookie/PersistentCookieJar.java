package com.symerix.web.cli.http.cookie;

import com.symerix.web.cli.http.cookie.cache.CookieCache;
import com.symerix.web.cli.http.cookie.persistence.SerializableCookie;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preserve the Session by saving/loading the SESSION cookies to a
 * session file.  This is accomplished by implementing the okhttp3.CookieJar
 * interface and using a CookieCache to keep the SESSION cookies in memory.
 *
 *
 * TODO: Make the session file's location configurable
 * TODO: Externalize the session file format
 * TODO: Make file location / name configurable as well
 *
 */
public class PersistentCookieJar implements CookieJar
{
    private static final Logger LOG = LoggerFactory.getLogger(PersistentCookieJar.class);
    /**
     * The %s takes the lower-cased username, so "Bob" and "bob" share one file, e.g. "Bob" maps to
     * pjmcli-bob.session.
     */
    public static final String FILE_SESSION = "pjmcli-%s.session";
    
    private final CookieCache cache;

    /** 
     * Construct a PersistentCookieJar to manage all of our SESSION cookies.
     */
    public PersistentCookieJar(final CookieCache cache) 
    {
        this.cache = cache;
    }

    /**
     * Save a list of cookies from the passed OKHttp response to
     * the CookieCache.
     */
    @Override
    public synchronized void saveFromResponse(final HttpUrl url, final List<Cookie> cookies) 
    {
        cache.addAll(cookies);
    }

    /**
     * Load the cached, unexpired cookies that match the HttpUrl provided.
     * Expired cookies are removed from the cache.
     */
    @Override
    public synchronized List<Cookie> loadForRequest(final HttpUrl url) 
    {
        final List<Cookie> validCookies = new ArrayList<>();

        // Expired cookies are removed through the iterator as the cache is walked, even when they
        // do not match the url.
        for (final Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            final Cookie currentCookie = it.next();

            if (isCookieExpired(currentCookie)) {
                it.remove();

            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }

        return validCookies;
    }

    /**
     * Get a collection of all unexpired Cookies saved to the cache.
     * Expired cookies are removed from the cache.
     */
    public synchronized List<Cookie> getCookies() 
    {
        final List<Cookie> validCookies = new ArrayList<>();

        for (final Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            final Cookie currentCookie = it.next();

            if (isCookieExpired(currentCookie)) {
                it.remove();
            } else {
                validCookies.add(currentCookie);
            }
        }

        return validCookies;
    }

    /**
     * Add the single passed cookie to the cache, unless it has expired.
     */
    public synchronized void addCookie(Cookie cookie) 
    {
        // load() re-adds decoded lines through here, so a cookie that expired while on disk is not
        // restored.
        if (!isCookieExpired(cookie)) {
            cache.add(cookie);
        }
    }

    /**
     * Clear out all saved Cookies from the cache.
     */
    public synchronized void clear() 
    {
        cache.clear();
    }

    /**
     * Load cookies from the session file, one serialized cookie per line.
     */
    public synchronized void load(final String username) 
    {
        final File file = getFile(username);

        // If restrictToOwner throws, for example because the path is a symbolic link, the cache is
        // left as it was. Once clear() has run, a later failure leaves only the lines decoded so
        // far.
        try {

            // If no session file exists, nothing to do
            if (!file.exists()) {
                return;

            // Otherwise, read in each line and create a valid Cookie from
            // each record.
            } else {

                // the session file must be accessible to its owner only
                restrictToOwner(file);

                // remove any existing cookies
                clear();

                // read a line from the file to parse into a Cookie
                final List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
                for (final String serializedCookie : lines) {

                    // Decode returns null if the input cookie line is invalid.
                    // Otherwise, we will add the cookie to the cache.
                    final Cookie cookie = new SerializableCookie().decode(serializedCookie);
                    if (cookie != null) {
                        addCookie(cookie);
                    }
                }

            }

        } catch (Exception e) {
            // This catches every Exception, including runtime errors from decoding, so a bad file
            // never stops start-up.
            LOG.debug("Could not read SESSION file so will start a new session: {}", file.getAbsolutePath());
        }
    }

    /**
     * Persist all SESSION cookies held in this cache to a session file.
     */
    public synchronized void persist(final String username) 
    {
        final File file = getFile(username);

        try {
            final List<String> lines = new ArrayList<>(getCookies().size());
            final List<Cookie> cookies = getCookies();

            for (final Cookie cookie : cookies) {
                // getCookies() has already dropped expired cookies. This check only catches one
                // that expired between that call and this loop.
                if (!isCookieExpired(cookie)) {
                    lines.add(new SerializableCookie().encode(cookie));
                }
            }

            // The file is created owner-only before any cookie is written to it. A symbolic link
            // at the path aborts the write.
            restrictToOwner(file);
            // The whole file is overwritten. An empty cache leaves an empty file, not a missing
            // one.
            FileUtils.writeLines(file, lines);
        
        } catch (IOException e) {
            LOG.warn("Could not write SESSION cookies to file: {}", file.getAbsolutePath());
        }
    }

    /**
     * TODO: Make this configurable
     */
    private static File getFile(final String username)
    {
        // The file lives in java.io.tmpdir. A null username lower-cases to null, so the name
        // becomes pjmcli-null.session.
        return new File(SystemUtils.JAVA_IO_TMPDIR, String.format(FILE_SESSION, StringUtils.lowerCase(username)));
    }

    /**
     * Create the session file if needed and limit its access to the owner.
     */
    private static void restrictToOwner(final File file) throws IOException
    {
        final Path path = file.toPath();
        // This check comes first so that the permission changes below are never applied through a
        // link to some other file.
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Session file is a symbolic link: " + file.getAbsolutePath());
        }

        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            final Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
            if (!file.exists()) {
                // Creating the file with the attribute means it never exists, even briefly, with
                // default permissions.
                Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly));
            }
            // This also tightens a file that already existed with wider permissions.
            Files.setPosixFilePermissions(path, ownerOnly);
        } else {
            if (!file.exists()) {
                Files.createFile(path);
            }
            // Order matters: access is revoked for everyone first, then granted back to the owner
            // only.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        }
    }

    private static boolean isCookieExpired(final Cookie cookie) 
    {
        // expiresAt is in epoch milliseconds. A cookie expiring at exactly the current millisecond
        // still counts as valid.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

}
