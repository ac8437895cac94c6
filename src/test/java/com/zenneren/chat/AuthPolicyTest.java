package com.zenneren.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthPolicyTest {
    private static final String REQUEST = "0123456789abcdef".repeat(2), TOKEN = "5e".repeat(32);
    private static final String QUERY = "?request=" + REQUEST + "&token=" + TOKEN;

    @Test public void matchesOnlyAWellFormedLinkForTheRequestBeforeItExpires() {
        assertTrue(AuthPolicy.matches("zenneren-auth://complete" + QUERY, REQUEST, 2, 1));
        for (String bad : new String[]{"https://complete" + QUERY, "zenneren-auth://other" + QUERY,
                "zenneren-auth://complete:1" + QUERY, "zenneren-auth://me@complete" + QUERY,
                "zenneren-auth://complete" + QUERY + "#x", "zenneren-auth://complete/x" + QUERY,
                "zenneren-auth://complete?token=" + TOKEN, "zenneren-auth://complete" + QUERY + "&request=" + REQUEST,
                "zenneren-auth://complete" + QUERY + "&next=x", "zenneren-auth://complete" + QUERY.substring(0, QUERY.length() - 1),
                "zenneren-auth://complete" + QUERY.replace("=" + REQUEST, "=" + "0".repeat(32)), null})
            assertFalse(bad, AuthPolicy.matches(bad, REQUEST, 2, 1));
        assertFalse(AuthPolicy.matches("zenneren-auth://complete" + QUERY, REQUEST, 1, 1));
        assertFalse(AuthPolicy.matches("zenneren-auth://complete" + QUERY, REQUEST.toUpperCase(), 2, 1));
        assertFalse(AuthPolicy.matches("zenneren-auth://complete?request=abc&token=" + TOKEN, "abc", 2, 1));
    }
}
