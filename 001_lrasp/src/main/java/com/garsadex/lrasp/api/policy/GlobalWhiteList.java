/*
 * Keeps one process-wide, mutable set of whitelist entries, each keyed by a random UUID and
 * consulted before any per-module rule. Every entry pairs an IP matcher with a URL matcher that
 * WhitelistUtils builds from string lists. Jackson skips the matcher fields and instead writes the
 * lists back out through getters, together with moduleId, entryId and two hookPoint/algorithmId
 * lists that are always empty. ModuleCheckerManager reads the shared map to decide whether a
 * request bypasses all checks.
 */
package com.garsadex.lrasp.api.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalWhiteList {
    // 全局白名单，随时可变，可作为请求前的第一个预白名单验证
    private static ConcurrentHashMap<String, GlobalWhiteListEntry> globalWhiteListEntryMap = new ConcurrentHashMap<String, GlobalWhiteListEntry>();

    /**
     * Returns the map itself, not a copy, so changes made through it are seen by all callers. It is
     * concurrent, so request threads iterate it while entries are added or removed.
     */
    public static synchronized ConcurrentHashMap<String, GlobalWhiteListEntry> getGlobalWhiteListEntryMap() {
        return globalWhiteListEntryMap;
    }

    /**
     * Each call makes a new UUID key, so adding the same entry twice stores it under two keys. The
     * key is returned so the caller can find or remove the entry later. The entry's own entryId is
     * not set to this key.
     */
    public static synchronized String addGlobalWhiteListEntry(GlobalWhiteListEntry whiteListEntry) {
        String uuid = UUID.randomUUID().toString();
        globalWhiteListEntryMap.put(uuid, whiteListEntry);
        return uuid;
    }

    /**
     * An entry matches only when both of its matchers accept the request, as tested in
     * ModuleCheckerManager.
     */
    public static class GlobalWhiteListEntry {
        @JsonIgnore
        public WhitelistUtils.WhitelistIP whiteRequestSip;
        @JsonIgnore
        public WhitelistUtils.WhitelistURL whiteRequestUrl;

        @JsonProperty(value = "moduleId", index = 0)
        public String moduleId = "";
        @JsonProperty(value = "entryId", index = 1)
        public String entryId = null;

        /**
         * Both lists are turned into matchers at once. If WhitelistIP throws, the constructor
         * fails and no entry is created.
         */
        public GlobalWhiteListEntry(List<String> whiteRequestSip, List<String> whiteRequestUrl) throws Exception{
            this.whiteRequestSip = new WhitelistUtils.WhitelistIP(whiteRequestSip);
            this.whiteRequestUrl = new WhitelistUtils.WhitelistURL(whiteRequestUrl);
        }

        public void setWhiteRequestSip(List<String> whiteRequestSip) throws Exception{
            this.whiteRequestSip = new WhitelistUtils.WhitelistIP(whiteRequestSip);
        }

        public void setWhiteRequestUrl(List<String> whiteRequestUrl) {
            this.whiteRequestUrl = new WhitelistUtils.WhitelistURL(whiteRequestUrl);
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        /**
         * The JSON field order follows the index values: moduleId, entryId, ip, url, hookPoint,
         * algorithmId.
         */
        @JsonProperty(value = "ip", index = 2)
        public List<String> getWhiteRequestSip(){ return whiteRequestSip.getIps();}

        @JsonProperty(value = "url", index = 3)
        public List<String> getWhiteRequestUrl(){ return whiteRequestUrl.getUrls();}

        /**
         * Global entries have no hook-point or algorithm filter, so these lists always serialize
         * as empty arrays.
         */
        @JsonProperty(value = "hookPoint", index = 4)
        public List<String> getHookPoint(){ return Collections.emptyList();}

        @JsonProperty(value = "algorithmId", index = 5)
        public List<String> getAlgorithmId(){ return Collections.emptyList();}
    }
}
