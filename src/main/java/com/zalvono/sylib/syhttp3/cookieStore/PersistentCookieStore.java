package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in preferences, so cookies (the session id among them) outlive the process.
 * Session cookies are kept too. Every instance on the same preferences sees the same cookies.
 */
public class PersistentCookieStore implements CookieStore {
    private final SharedPreferences mPrefs;

    protected PersistentCookieStore(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Turns an entry into the text kept in preferences; the base class keeps it as it is.
     */
    protected String encode(String entry) {
        return entry;
    }

    /**
     * Reverses encode; null when the text cannot be read.
     */
    protected String decode(String stored) {
        return stored;
    }

    private static String key(String host, HttpCookie cookie) {
        return cookie.getName() + "|" + (cookie.getDomain() != null ? cookie.getDomain() : host) + "|" + cookie.getPath();
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * An expired cookie (e.g. max-age 0) removes the stored one.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        String host = uri.getHost();
        if (cookie.hasExpired()) {
            mPrefs.edit().remove(key(host, cookie)).apply();
            return;
        }
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        String entry = TextUtils.join("\n", new Object[]{host, expiry, cookie.getName(), orEmpty(cookie.getValue()),
                orEmpty(cookie.getDomain()), orEmpty(cookie.getPath()), cookie.getSecure(), cookie.isHttpOnly(),
                cookie.getVersion()});
        mPrefs.edit().putString(key(host, cookie), encode(entry)).apply();
    }

    /**
     * The stored cookies, each with the host that set it; expired and unreadable entries are
     * removed.
     */
    private Map<HttpCookie, String> load() {
        Map<HttpCookie, String> cookies = new LinkedHashMap<>();
        SharedPreferences.Editor editor = mPrefs.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> stored : mPrefs.getAll().entrySet()) {
            String entry = stored.getValue() instanceof String ? decode((String) stored.getValue()) : null;
            String[] f = entry != null ? entry.split("\n", -1) : new String[0];
            long expiry = f.length == 9 ? Long.parseLong(f[1]) : 0;
            if (expiry >= 0 && expiry <= now) {
                editor.remove(stored.getKey());
                continue;
            }
            HttpCookie cookie = new HttpCookie(f[2], f[3]);
            cookie.setDomain(f[4].isEmpty() ? null : f[4]);
            cookie.setPath(f[5].isEmpty() ? null : f[5]);
            cookie.setSecure(Boolean.parseBoolean(f[6]));
            cookie.setHttpOnly(Boolean.parseBoolean(f[7]));
            cookie.setVersion(Integer.parseInt(f[8]));
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
            cookies.put(cookie, f[0]);
        }
        editor.apply();
        return cookies;
    }

    /**
     * Cookies set by the URI's host or for a domain that holds it.
     */
    @Override
    public List<HttpCookie> get(URI uri) {
        String host = uri.getHost();
        List<HttpCookie> result = new ArrayList<>();
        for (Map.Entry<HttpCookie, String> entry : load().entrySet()) {
            HttpCookie cookie = entry.getKey();
            if (entry.getValue().equalsIgnoreCase(host) || HttpCookie.domainMatches(cookie.getDomain(), host)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        return new ArrayList<>(load().keySet());
    }

    @Override
    public List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (String host : load().values()) {
            try {
                URI uri = new URI("http", host, null, null);
                if (!uris.contains(uri)) {
                    uris.add(uri);
                }
            } catch (URISyntaxException e) {
                // not a valid host: left out
            }
        }
        return uris;
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        String key = key(uri.getHost(), cookie);
        boolean found = mPrefs.contains(key);
        mPrefs.edit().remove(key).apply();
        return found;
    }

    @Override
    public boolean removeAll() {
        boolean found = !mPrefs.getAll().isEmpty();
        mPrefs.edit().clear().apply();
        return found;
    }
}
