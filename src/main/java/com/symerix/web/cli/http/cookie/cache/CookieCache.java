package com.symerix.web.cli.http.cookie.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * In-memory cookie store of a PersistentCookieJar; its iterator supports remove().
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * Adds the cookie, replacing one it stands for.
     */
    void add(Cookie cookie);

    /**
     * Adds all the cookies, each replacing one it stands for.
     */
    void addAll(Collection<Cookie> cookies);

    /**
     * Removes every cookie.
     */
    void clear();
}
