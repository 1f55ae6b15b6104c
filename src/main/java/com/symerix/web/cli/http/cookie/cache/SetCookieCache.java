package com.symerix.web.cli.http.cookie.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Holds at most one cookie for each name, domain and path: a cookie added with the same three
 * replaces the one held, so a renewed session cookie replaces the old one.
 */
public class SetCookieCache implements CookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    @Override
    public void add(final Cookie cookie) {
        cookies.put(cookie.name() + ';' + cookie.domain() + ';' + cookie.path(), cookie);
    }

    @Override
    public void addAll(final Collection<Cookie> newCookies) {
        newCookies.forEach(this::add);
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
