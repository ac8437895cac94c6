/*
 * Checks that an auth-completion URI is well formed and tied to a given request before it expires.
 * matches first validates the scheme, the host, the empty port, user, fragment and path, the
 * 32-hex request and the expiry. parameters then splits the raw query into exactly one value per
 * key, and matches requires exactly the request and token keys.
 */
package com.zenneren.chat;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

final class AuthPolicy {
    static boolean matches(String value, String request, long expires, long now) {
        if (value == null || value.length() > 256) return false;
        try {
            URI uri = new URI(value);
            boolean ok = "zenneren-auth".equals(uri.getScheme()) && "complete".equals(uri.getHost()) && uri.getPort() == -1 &&
                uri.getUserInfo() == null && uri.getFragment() == null && (uri.getPath() == null || uri.getPath().isEmpty()) &&
                request != null && request.matches("[a-f0-9]{32}") && expires > now;
            if (!ok) return false;
            Map<String, String> values = parameters(uri.getRawQuery());
            return values.size() == 2 && request.equals(values.get("request")) &&
                values.getOrDefault("token", "").matches("[a-f0-9]{64}");
        } catch (Exception ignored) { return false; }
    }
    static Map<String, String> parameters(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&", -1)) {
            String[] part = pair.split("=", -1);
            // Any pair without exactly one '=', or any repeated key, discards the whole map, so
            // matches sees size 0 and rejects; e.g. request=a&request=b fails.
            if (part.length != 2 || values.put(part[0], part[1]) != null) return new HashMap<>();
        }
        return values;
    }
}
