/*
 * Tests the DynamicCallPath cache helpers on a plain map. Each source kind keeps the first call
 * seen and stays open until it has been removed as many times as it was added. The chain text
 * joins the open kinds' first calls in first-seen order with the sink last.
 */
package com.garsadex.lrasp.api;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DynamicCallPathTest {

    @Test
    public void chainTextListsLiveSourcesInFirstSeenOrder() {
        final Map<String, Object> cache = new HashMap<String, Object>();
        DynamicCallPath.addCallToCache(cache, DynamicCallPath.FromDeserialize, "java.io.ObjectInputStream#readObject");
        DynamicCallPath.addCallToCache(cache, DynamicCallPath.FromExpr, "ognl.Ognl#getValue");
        // A second call of an open kind is not listed in the chain text; it only keeps the kind
        // open through one more removal.
        DynamicCallPath.addCallToCache(cache, DynamicCallPath.FromDeserialize, "other#readObject");

        assertEquals("java.io.ObjectInputStream#readObject -> ognl.Ognl#getValue -> java.lang.ProcessBuilder#start",
                DynamicCallPath.getAttackChainDataFromCache(cache, "java.lang.ProcessBuilder#start"));
        // The extend message names the open kinds in the order they were first added.
        assertEquals("deserialization and expression injection", DynamicCallPath.getExtendMessageFromCache(cache));

        // The second deserialization call is still open, so only the expression source drops out.
        DynamicCallPath.removeCallFromCache(cache, DynamicCallPath.FromDeserialize);
        DynamicCallPath.removeCallFromCache(cache, DynamicCallPath.FromExpr);
        // A null sink adds no trailing arrow or name.
        assertEquals("java.io.ObjectInputStream#readObject",
                DynamicCallPath.getAttackChainDataFromCache(cache, null));

        DynamicCallPath.removeCallFromCache(cache, DynamicCallPath.FromDeserialize);
        // Once every kind is fully removed, both texts are empty strings, not null.
        assertEquals("", DynamicCallPath.getAttackChainDataFromCache(cache, "sink"));
        assertEquals("", DynamicCallPath.getExtendMessageFromCache(cache));
    }
}
