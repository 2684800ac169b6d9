/*
 * Keeps one process-wide registry mapping a module id to the CheckEntry that runs its whitelist
 * check, and dispatches check calls to that entry. Entries are registered, looked up, removed and
 * cleared through static methods, so every caller shares the same map.
 */
package com.garsadex.lrasp.api.policy;

import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WhiteCheckerManager {

    /**
     * Shared by all callers. Register, remove, clear, get and check hold the class lock; the
     * key-set getters return the live, unguarded key view.
     */
    private static HashMap<String, CheckEntry> whiteActionModuleCheckEntryMap =
            new HashMap<String, CheckEntry>();

    public synchronized static void registerWhiteActionCheckEntry(String moduleId,
            CheckEntry whiteListCheckEntry) {
        // Registering an id that already exists replaces its previous entry.
        whiteActionModuleCheckEntryMap.put(moduleId, whiteListCheckEntry);
    }

    public static Set<String> getAllWhiteActionModuleIds() {
        return whiteActionModuleCheckEntryMap.keySet();
    }

    public synchronized static void clearAllCheckEntries() {
        whiteActionModuleCheckEntryMap.clear();
    }

    public synchronized static CheckEntry getWhiteActionCheckEntry(String moduleId) {
        return whiteActionModuleCheckEntryMap.get(moduleId);
    }

    public static Set<String> getAllWhiteModuleIdSet() {
        return whiteActionModuleCheckEntryMap.keySet();
    }

    public synchronized static boolean removeWhiteCheckerEntry(String moduleId) {
        // Returns true only when an entry existed for the id; an unknown id leaves the map
        // unchanged.
        final CheckEntry whiteCheckEntry = whiteActionModuleCheckEntryMap.remove(moduleId);
        if (whiteCheckEntry != null) {
            return true;
        }
        return false;
    }

    public static SecurityInfo check(String moduleId, Map<String, Object> requestInfo,
            Advice advice, Map<String, Object> attachment, Object... checkParams) {
        // The lookup holds the class lock, but the entry's own check runs outside it, so a slow
        // check does not hold up registration. A module with no entry yields null.
        final CheckEntry checkEntry = getWhiteActionCheckEntry(moduleId);
        if (checkEntry != null) {
            return checkEntry.check(requestInfo, advice, attachment, checkParams);
        }
        return null;
    }
}
