/*
 * Checks UrlPolicy built for an https home: which URLs count as the home site and which may be
 * opened in another app.
 */
package com.zenneren.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    private final UrlPolicy policy = new UrlPolicy("https://portal.example/");

    @Test public void internalIsTheHomeHostOverHttpsOnly() {
        assertTrue(policy.isInternal("https://portal.example/chat?x=1"));
        assertTrue(policy.isInternal("https://WWW.Portal.Example:443/"));
        assertFalse(policy.isInternal("http://portal.example/"));
        // A non-default port, userinfo, a longer or sub host and an unencoded space all fail.
        assertFalse(policy.isInternal("https://portal.example:8443/"));
        assertFalse(policy.isInternal("https://me@portal.example/"));
        assertFalse(policy.isInternal("https://portal.example.evil.example/"));
        assertFalse(policy.isInternal("https://cdn.portal.example/"));
        assertFalse(policy.isInternal("https://portal.example/a b"));
    }

    @Test public void externalTakesWebLinksWithAHostAndSafeSchemes() {
        assertTrue(policy.canOpenExternal("http://news.example/a"));
        assertTrue(policy.canOpenExternal("mailto:hi@portal.example"));
        assertTrue(policy.canOpenExternal("TEL:+380441234567"));
        // Links that carry credentials or have no host fail, and javascript: is refused.
        assertFalse(policy.canOpenExternal("https://me:pw@news.example/"));
        assertFalse(policy.canOpenExternal("https:///path"));
        assertFalse(policy.canOpenExternal("javascript:alert(1)"));
    }
}
