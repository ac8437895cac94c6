package com.zenneren.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushPolicyTest {
    @Test public void acceptsOnlyTheBoundUserAndBindingWhileEnabled() {
        assertTrue(PushPolicy.accepts(true, 42, "b", "42", "b"));
        assertFalse(PushPolicy.accepts(false, 42, "b", "42", "b"));
        assertFalse(PushPolicy.accepts(true, 0, "b", "0", "b"));
        assertFalse(PushPolicy.accepts(true, 42, "", "42", ""));
        assertFalse(PushPolicy.accepts(true, 42, "b", "042", "b"));
        assertFalse(PushPolicy.accepts(true, 42, "b", "42", null));
    }

    @Test public void textIsCleanedTrimmedDefaultedAndCut() {
        assertEquals("Привіт", PushPolicy.text(" При\u0007віт\n", "x", 100));
        assertEquals("Вулик", PushPolicy.text(" \t", "Вулик", 100));
        assertEquals("Вулик", PushPolicy.text(null, "Вулик", 100));
        assertEquals("abc", PushPolicy.text("abcdef", "x", 3));
    }

    @Test public void pathStaysOnThePortal() {
        assertEquals("/chat/7?m=1", PushPolicy.path("/chat/7?m=1"));
        assertEquals("/", PushPolicy.path("//evil.example/x"));
        assertEquals("/", PushPolicy.path("chat/7"));
        assertEquals("/", PushPolicy.path("/a\\b"));
        assertEquals("/", PushPolicy.path("/a\nb"));
        assertEquals("/", PushPolicy.path("/" + "a".repeat(512)));
        assertEquals("/", PushPolicy.path(null));
    }
}
