/*
 * Tests GaStringUtils.matching, where '*' takes any run of characters, '?' takes exactly one, and
 * the pattern must span the whole text.
 */
package com.garsadex.lrasp.api.util;

import static com.garsadex.lrasp.api.util.GaStringUtils.matching;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GaStringUtilsTest {

    @Test
    public void starMatchesAnyRunAndQuestionMarkOneChar() {
        assertTrue(matching("/app/login.do", "/app/*.do"));
        // '*' may match an empty run, so an empty text matches a lone '*'.
        assertTrue(matching("", "*"));
        assertTrue(matching("module-mgr", "module-*"));
        // the first '*' must give back characters for the match to succeed
        assertTrue(matching("aXbYbZc", "a*b*c"));
        assertTrue(matching("abc", "a?c"));
        // '?' needs exactly one character between 'a' and 'c', and "ac" has none.
        assertFalse(matching("ac", "a?c"));
    }

    @Test
    public void wholeStringMustMatchAndPatternIsSecondArgument() {
        assertFalse(matching("abcd", "abc"));
        assertFalse(matching("abc", "abcd"));
        // A '*' in the first argument is only a literal character, because the pattern is always
        // the second argument.
        assertFalse(matching("*", "abc"));
    }
}
