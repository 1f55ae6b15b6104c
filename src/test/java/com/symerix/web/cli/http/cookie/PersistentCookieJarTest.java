/*
 * Round-trips okhttp cookies through PersistentCookieJar over a SetCookieCache: saveFromResponse
 * collects them, persist(user) writes a per-user session file, and load(user) on a fresh jar reads
 * it back. The tests also check that cookies are replaced by name and path, that expired cookies
 * are dropped, and that bad file lines are skipped.
 */
package com.symerix.web.cli.http.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.symerix.web.cli.http.cookie.cache.SetCookieCache;
import com.symerix.web.cli.http.cookie.persistence.SerializableCookie;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PersistentCookieJarTest {

    private final String user = "jar-" + UUID.randomUUID();
    /**
     * The jar is expected to write to this temp-folder path, since the tests read its permissions
     * and write to it directly; the random user name keeps each test's file separate.
     */
    private final Path file = new File(SystemUtils.JAVA_IO_TMPDIR, "pjmcli-" + user + ".session").toPath();

    @AfterEach
    void removeFile() throws Exception {
        Files.deleteIfExists(file);
    }

    @Test
    void sessionIsStoredOwnerOnlyAndLoadedBack() throws Exception {
        final HttpUrl url = HttpUrl.get("https://sso.example.com/app");
        // This session cookie has no expiry, and its value holds a space and an encoded semicolon,
        // to check that both survive the file.
        final Cookie session = Cookie.parse(url, "pjmauth=a b%3B; Path=/; Secure; HttpOnly");
        final Cookie persistent = new Cookie.Builder().name("lb").value("x").domain("example.com").path("/app")
                .expiresAt(System.currentTimeMillis() + 60_000).build();
        final PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache());
        jar.saveFromResponse(url, List.of(session, persistent));
        // Max-Age=0 arrives already expired, so the cookie must be neither stored nor written.
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "old=1; Max-Age=0")));
        jar.persist(user);

        final PersistentCookieJar loaded = new PersistentCookieJar(new SetCookieCache());
        loaded.load(user);

        assertEquals(List.of(session, persistent), loaded.getCookies());
        // The file must be readable and writable by its owner only; getPosixFilePermissions throws
        // on file systems without POSIX attributes.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    void renewedCookieReplacesTheOldAndExpiredOnesAreDropped() {
        final HttpUrl url = HttpUrl.get("http://localhost/");
        final PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache());
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "pjmauth=1"), Cookie.parse(url, "pjmauth=2; Path=/x")));
        // This cookie has the same name and default path as pjmauth=1, so it replaces that cookie
        // in its place, while pjmauth=2 with Path=/x stays separate, giving [3, 2].
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "pjmauth=3")));

        assertEquals(List.of("3", "2"), jar.getCookies().stream().map(Cookie::value).collect(Collectors.toList()));

        jar.saveFromResponse(url, List.of(Cookie.parse(url, "pjmauth=gone; Max-Age=0")));
        assertEquals(List.of("2"), jar.getCookies().stream().map(Cookie::value).collect(Collectors.toList()));
    }

    @Test
    void unreadableLinesAreSkipped() throws Exception {
        final Cookie cookie = Cookie.parse(HttpUrl.get("http://localhost/"), "pjmauth=1");
        // A line with no tabs and a line with a non-numeric expiry field come before one valid
        // encoded cookie.
        Files.writeString(file, "garbage\nname\tvalue\tnot-a-number\tlocalhost\t/\tfalse\tfalse\ttrue\ttrue\n"
                + new SerializableCookie().encode(cookie) + "\n");

        final PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache());
        jar.load(user);

        assertEquals(List.of(cookie), jar.getCookies());
        assertNull(new SerializableCookie().decode(""));
    }
}
