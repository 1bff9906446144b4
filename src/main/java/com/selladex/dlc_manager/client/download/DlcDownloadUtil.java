package com.selladex.dlc_manager.client.download;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL text helpers for turning download links into file names.
 */
public final class DlcDownloadUtil {
    private DlcDownloadUtil() {}

    /**
     * Cuts at the first '?' or '#', so "a/b.jar?x=1#y" gives "a/b.jar". Null stays null.
     */
    public static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Decodes %XX escapes as UTF-8; "+" stays a plus, as it does in a path. A malformed escape
     * such as "%zz" or a trailing "%" leaves the text unchanged.
     */
    public static String decodeUrlPathSegment(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return segment;
        }
    }
}
