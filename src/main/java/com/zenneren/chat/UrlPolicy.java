package com.zenneren.chat;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
  private final String homeHost;

  UrlPolicy(String home) {
    // An unparsable home URL throws here; nothing catches it.
    homeHost = host(URI.create(home));
  }

  boolean isInternal(String url) {
    try {
      URI uri = URI.create(url);
      String host = host(uri);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
          && (port(uri) == -1 || port(uri) == 443)
          && (homeHost.equals(host) || ("www." + homeHost).equals(host));
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  boolean canOpenExternal(String url) {
    try {
      URI uri = URI.create(url);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if (scheme.equals("https") || scheme.equals("http"))
        return uri.getRawUserInfo() == null && !host(uri).isEmpty();
      return scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")
          || scheme.equals("geo") || scheme.equals("market");
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  private static String host(URI uri) {
    String host = uri.getHost();
    // getHost is null when URI cannot parse the authority as a server name. The host is then taken
    // from the raw authority, and any user info, percent escapes or brackets yield "".
    if (host == null) {
      String authority = uri.getRawAuthority();
      if (authority == null || authority.contains("@") || authority.contains("%")
          || authority.contains("["))
        return "";
      // Strips a trailing :port. Any colon left over means the authority is malformed.
      host = authority.replaceFirst(":\\d+$", "");
      if (host.contains(":"))
        return "";
    }
    // IDN.toASCII throws IllegalArgumentException for invalid labels, and the callers catch that.
    return IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
  }

  private static int port(URI uri) {
    if (uri.getPort() != -1)
      return uri.getPort();
    String authority = uri.getRawAuthority();
    if (authority == null || !authority.contains(":"))
      return -1;
    // This fallback reads the port from the raw authority. A non-numeric port is rethrown as
    // IllegalArgumentException, so isInternal returns false.
    String port = authority.substring(authority.lastIndexOf(':') + 1);
    try {
      return Integer.parseInt(port);
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException(error);
    }
  }
}
