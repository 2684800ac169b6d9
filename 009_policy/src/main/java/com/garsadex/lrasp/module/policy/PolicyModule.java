/*
 * Lets other loaded modules have their blocking mode and per-algorithm settings changed and
 * reported at run time, and lets whitelist entries be added, replaced, deleted and listed, both in
 * the shared global whitelist map and in each module's own policy map. It reaches into a target
 * module by reading its fields named "policy" and "moduleCheckerManager" through Reflection, so a
 * module lacking them is either skipped or reported as an error, depending on the command. The
 * add, replace and mode/algorithm commands first validate and build changes, then apply them one
 * at a time while recording undo data, and replay that data if any exception occurs. Every command
 * except isModuleLoaded is synchronized on this instance, so commands never interleave with one
 * another, and results and errors go back through the notifier passed to each command.
 */
package com.garsadex.lrasp.module.policy;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Reflection;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.annotation.Command;
import com.garsadex.lrasp.api.policy.CheckEntry;
import com.garsadex.lrasp.api.policy.GlobalWhiteList;
import com.garsadex.lrasp.api.policy.ModuleCheckerManager;
import com.garsadex.lrasp.api.policy.ModuleWhiteListEntry;
import com.garsadex.lrasp.api.policy.Policy;
import com.garsadex.lrasp.api.policy.PolicyAction;
import com.garsadex.lrasp.api.resource.ModuleManager;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.api.notifier.TaskNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 策略与白名单管理模块
 */
@Information(
        id = "policy",
        version = "2.1.0",
        author = "vendor"
)
public class PolicyModule implements Module {
    /**
     * Injected resource; the only way this class finds other modules, either by id or by listing
     * all of them.
     */
    @Resource
    private ModuleManager moduleManager;

    @Resource
    private Logger logger;

    /**
     * Each map in the list is its own transaction: a failure undoes only that map's changes, sets
     * the notifier result to false and moves on to the next map, so maps that succeeded earlier
     * stay applied.
     */
    @Command("update")
    public synchronized void update(List<Map<String, Object>> policys, TaskNotifier notifier) {
        for (Map<String, Object> param : policys) {
            // These four are declared outside the try so the catch block can read them; each stays
            // null if the failure happened before it was obtained, which tells the catch there is
            // nothing of that kind to undo.
            ModuleCheckerManager moduleCheckerManager = null;
            List<Map<String, String>> backup = new LinkedList<>();
            PolicyAction moduleAction = null;
            Policy policy = null;
            try {
                String moduleId = (String) param.get("moduleId");
                String action = (String) param.get("mode");
                Module module;
                // The assignment inside the condition runs only when both moduleId and mode are
                // present, because of short-circuit evaluation.
                if (moduleId == null || action == null || (module = moduleManager.get(moduleId)) == null) {
                    throw new ParseException("request param error");
                }
                try {
                    // Any failure of the reflective read, not only a missing field, becomes this
                    // one message.
                    moduleCheckerManager = (ModuleCheckerManager) Reflection.getField(module, "moduleCheckerManager");
                } catch (Exception e) {
                    throw new ParseException("policy update failed, this module no moduleCheckerManager controller");
                }

                // A missing key is rejected, but an empty list is accepted and leaves every
                // algorithm setting untouched, so only the mode changes.
                List<Object> algorithm = (List<Object>) param.get("algorithm");
                if (algorithm == null) {
                    throw new ParseException("Wrong parameter");
                }
                if (!algorithm.isEmpty()) {
                    for (Object item : algorithm) {
                        // A null item throws NullPointerException here, which the outer catch also
                        // handles with the same rollback.
                        if (!Map.class.isAssignableFrom(item.getClass())) {
                            throw new ParseException("Wrong array item type");
                        }
                        Map<String, String> algorithmMap = (Map<String, String>) item;
                        String algorithmId = algorithmMap.get("algorithmId");
                        String algorithmName = algorithmMap.get("algorithmName");
                        String algorithmPolicyAction = algorithmMap.get("algorithmPolicyAction");
                        if (algorithmId == null || algorithmName == null || algorithmPolicyAction == null) {
                            throw new ParseException("Wrong algorithm data");
                        }
                        Map<String, String> backupItem = new HashMap<>();
                        // The current entry is read before changing it so its checker type and
                        // action can be saved; an unknown id aborts before this item changes
                        // anything.
                        CheckEntry entry = moduleCheckerManager.getCheckEntry(algorithmId);
                        if (entry == null) {
                            throw new ParseException("AlgorithmId " + algorithmId + " not exists");
                        }
                        backupItem.put("algorithmId", algorithmId);
                        backupItem.put("algorithmName", entry.getCheckerType());
                        backupItem.put("algorithmPolicyAction", entry.getPolicyAction().toString().toLowerCase());

                        // The old values are saved before the update is attempted, so an item
                        // whose update returns false is also rewritten with its old values during
                        // rollback. Inserting at the head keeps the newest first: for algorithms A
                        // then B the backup is [B, A], so undo runs in reverse order.
                        backup.add(0, backupItem);

                        if (!moduleCheckerManager.update(algorithmId, algorithmName, algorithmPolicyAction)) {
                            throw new ParseException("Update algorithm failed");
                        }
                    }
                }

                try {
                    policy = (Policy) Reflection.getField(module, "policy");
                } catch (Exception e) {
                    throw new ParseException("policy update failed, this module no policy controller");
                }
                // The old action is captured just before the change so the catch can restore it;
                // because it is set only after policy was read, a non-null moduleAction also
                // guarantees policy is non-null there.
                moduleAction = policy.getAction();
                // The mode text is lowercased before being passed on, and a false return means the
                // policy did not accept it.
                boolean result = policy.update(action.toLowerCase());
                if (!result) {
                    throw new ParseException("update policy failed, action error");
                }
                logger.info("policy updated. [module={}, policy={}]", moduleId, action);

            } catch (Exception e) {
                // Restores each saved algorithm, newest first, putting the saved checker type back
                // as the algorithm name.
                if (null != moduleCheckerManager) {
                    for (Map<String, String> item : backup) {
                        moduleCheckerManager.update(item.get("algorithmId"), item.get("algorithmName"), item.get("algorithmPolicyAction").toLowerCase());
                    }
                }
                if (null != moduleAction) {
                    policy.update(moduleAction.toString().toLowerCase());
                }
                // The exception is not rethrown, so the loop continues with the next request map.
                notifier.setResult(false);
                notifier.addExtMessage("error when update policy, no policy changed. " + e.getMessage());
                // ParseException captures no stack trace, so for those errors only the message
                // carries information.
                logger.warn("error when update policy.", e);
            }
        }
    }

    /**
     * Builds a map with moduleId, algorithm list and mode for one module. With listAll true, a
     * module without a policy or a checker manager yields null instead of an exception, but an
     * unknown module id always throws, whatever listAll is. The mode is the action's toString, not
     * lowercased.
     */
    private Map<String, Object> getStateById(String moduleId, boolean listAll) throws ParseException {
        Module module = this.moduleManager.get(moduleId);
        if (module == null) {
            throw new ParseException("request param error");
        }

        Policy policy;
        try {
            policy = (Policy) Reflection.getField(module, "policy");
        } catch (Exception e) {
            if (listAll) {
                return null;
            }
            throw new ParseException("get state failed, this module does not have policy controller");
        }

        ModuleCheckerManager moduleCheckerManager;
        try {
            moduleCheckerManager = (ModuleCheckerManager) Reflection.getField(module, "moduleCheckerManager");
        } catch (Exception e) {
            if (listAll) {
                return null;
            }
            throw new ParseException("get state failed, this module no moduleCheckerManager controller");
        }

        String action = policy.getAction().toString();
        Map<String, Object> results = new HashMap<>();
        results.put("moduleId", moduleId);
        results.put("algorithm", moduleCheckerManager.getAlgorithm());
        results.put("mode", action);
        return results;
    }

    /**
     * 请求模块的状态
     */
    @Command("state")
    public synchronized void state(List<String> ids, Notifier notifier) throws ParseException {
        // An empty id list means every loaded module. In both branches, modules without the needed
        // fields are dropped silently. An unknown id in an explicit list throws out of this method
        // before any message is written.
        Message<List<Map<String, Object>>> message = notifier.createMessage();
        List<Map<String, Object>> results = new ArrayList<>();
        if (ids.isEmpty()) {
            for (Module module : this.moduleManager.list()) {
                Map<String, Object> res = this.getStateById(this.getModuleId(module), true);
                if (res == null) {
                    continue;
                }
                results.add(res);
            }
        } else {
            for (String moduleId : ids) {
                Map<String, Object> res = this.getStateById(moduleId, true);
                if (res == null) {
                    continue;
                }
                results.add(res);
            }
        }
        message.setData(results);
        notifier.write(message);
    }

    /**
     * Reads the id from the module class's Information annotation; a class without that annotation
     * makes info null, and this line then throws NullPointerException.
     */
    private String getModuleId(Module module) {
        Information info = module.getClass().getAnnotation(Information.class);
        return info.id();
    }

    @Command("addWhitelist")
    public synchronized void addWhitelist(List<Map<String, Object>> param, TaskNotifier taskNotifier) {
        List<Map<String, Object>> added = new LinkedList<>();
        try {
            // Phase one builds every entry before any map is touched, so a validation error here
            // leaves nothing to undo.
            List<Map<String, Object>> resultList = new ArrayList<>(param.size());
            for (Map<String, Object> item : param) {
                resultList.add(this.generateEntryMap(item));
            }
            Message<List<Map<String, String>>> returnMessage = taskNotifier.createMessage();
            List<Map<String, String>> returnMessageResult = new ArrayList<>(param.size());
            for (Map<String, Object> item : resultList) {
                String moduleId = (String) item.get("moduleId");
                Object entry = item.get("entry");
                String entryId = (String) item.get("entryId");
                if (moduleId == null) {
                    Map<String, GlobalWhiteList.GlobalWhiteListEntry> entryMap = GlobalWhiteList.getGlobalWhiteListEntryMap();
                    // A duplicate id is rejected, including one repeated inside the same batch:
                    // the first copy is already in the map when the second is checked, and the
                    // whole batch is then rolled back.
                    if (entryMap.containsKey(entryId)) {
                        throw new ParseException("EntryId already exists: " + entryId);
                    }
                    entryMap.put(entryId, (GlobalWhiteList.GlobalWhiteListEntry) entry);
                } else {
                    Policy policy = (Policy) item.get("policy");
                    Map<String, ModuleWhiteListEntry> entryMap = policy.getWhiteListEntryMap();
                    if (entryMap.containsKey(entryId)) {
                        throw new ParseException("EntryId already exists: " + entryId);
                    }
                    entryMap.put(entryId, (ModuleWhiteListEntry) entry);
                }
                // Head insertion makes rollback remove entries in reverse order of insertion.
                added.add(0, item);
                Map<String, String> returnMessageResultItem = new HashMap<>();
                // The reply lists the added entry ids in input order.
                returnMessageResultItem.put("entryId", entryId);
                returnMessageResult.add(returnMessageResultItem);
            }
            returnMessage.setData(returnMessageResult);
            taskNotifier.write(returnMessage);
        } catch (Exception e) {
            // Removes every entry this call inserted, from the global map or from the module
            // policy recorded with it.
            for (Map<String, Object> item : added) {
                String moduleId = (String) item.get("moduleId");
                String entryId = (String) item.get("entryId");
                if (moduleId == null) {
                    GlobalWhiteList.getGlobalWhiteListEntryMap().remove(entryId);
                    continue;
                }
                Policy policy = (Policy) item.get("policy");
                policy.getWhiteListEntryMap().remove(entryId);
            }
            taskNotifier.setResult(false);
            taskNotifier.addExtMessage("add whitelist failed, exception: " + e.getMessage());
        }
    }

    /**
     * Validates one request and builds a holder map with entryId, entry, moduleId and, for module
     * entries, the policy; it reads no current whitelist contents, so checks for duplicates or
     * existence are left to callers. A missing moduleId means a global entry built from the ip and
     * url lists; a module entry also takes hookPoint and algorithmId lists, and at least one of
     * its lists must be non-null.
     */
    private synchronized Map<String, Object> generateEntryMap(Map<String, Object> data) throws ParseException {
        Map<String, Object> returnResults = new HashMap<>();
        String moduleId = (String) data.get("moduleId");
        String entryId = (String) data.get("entryId");
        if (entryId == null) {
            throw new ParseException("EntryId cannot be null");
        }
        List<String> ips = (List<String>) data.get("ip");
        List<String> urls = (List<String>) data.get("url");
        if (moduleId == null) {
            if (ips == null && urls == null) {
                throw new ParseException("Empty whitelist for global");
            }
            GlobalWhiteList.GlobalWhiteListEntry entry;
            try {
                // Any exception from building the entry is reported as an IP parse error.
                entry = new GlobalWhiteList.GlobalWhiteListEntry(ips, urls);
            } catch (Exception e) {
                throw new ParseException("IP parse exception: " + e.getMessage());
            }
            entry.setEntryId(entryId);
            returnResults.put("entryId", entryId);
            returnResults.put("entry", entry);
            // An explicit null, so callers' get("moduleId") picks the global branch.
            returnResults.put("moduleId", null);
        } else {
            Module module = this.moduleManager.get(moduleId);
            if (module == null) {
                throw new ParseException("Unknown module id");
            }

            List<String> hookPoints = (List<String>) data.get("hookPoint");
            List<String> algorithms = (List<String>) data.get("algorithmId");
            if (ips == null && urls == null && hookPoints == null && algorithms == null) {
                throw new ParseException("Empty whitelist for module");
            }

            Policy policy;
            try {
                policy = (Policy) Reflection.getField(module, "policy");
            } catch (Exception e) {
                throw new ParseException("Module whitelist update failed, this module does not have policy controller");
            }

            // 模块的entry
            ModuleWhiteListEntry entry;
            try {
                entry = new ModuleWhiteListEntry(ips, urls, hookPoints, algorithms);
            } catch (Exception e) {
                throw new ParseException("IP parse exception: " + e.getMessage());
            }
            entry.setModuleId(moduleId);
            entry.setEntryId(entryId);
            returnResults.put("entryId", entryId);
            returnResults.put("entry", entry);
            returnResults.put("moduleId", moduleId);
            // The policy is stored with the entry so that apply and rollback use the same map
            // without another reflective lookup.
            returnResults.put("policy", policy);
        }
        return returnResults;
    }

    @Command("deleteWhitelist")
    public synchronized void deleteWhitelist(List<Map<String, String>> param, TaskNotifier taskNotifier) {
        try {
            // Every entryId is checked for null before anything is removed, so one missing id
            // deletes nothing.
            List<String> ids = new ArrayList<>(param.size());
            for (Map<String, String> item : param) {
                String entryId = item.get("entryId");
                if (entryId == null) {
                    throw new ParseException("EntryId cannot be null");
                }
                ids.add(entryId);
            }
            List<String> idNotFound = new ArrayList<>(ids.size());
            // The global map is searched first, and only the ids not found there carry on to the
            // module maps.
            for (String id : ids) {
                GlobalWhiteList.GlobalWhiteListEntry globalEntry =
                        GlobalWhiteList.getGlobalWhiteListEntryMap().remove(id);
                if (globalEntry == null) {
                    idNotFound.add(id);
                }
            }
            ids = idNotFound;
            // Returns without writing a reply message once every id has been found and removed.
            if (ids.isEmpty()) {
                return;
            }
            // Modules are searched in list order, and each id is removed from the first module
            // that holds it. For ids [a, b] with a global and b in the second module, the global
            // pass leaves [b], the first module leaves [b], and the second removes it and returns.
            // Ids found nowhere are ignored without an error.
            for (Module module : this.moduleManager.list()) {
                Policy policy;
                try {
                    policy = (Policy) Reflection.getField(module, "policy");
                } catch (NoSuchFieldException e) {
                    continue;
                }

                idNotFound = new ArrayList<>(ids.size());
                for (String id : ids) {
                    ModuleWhiteListEntry entry =
                            policy.getWhiteListEntryMap().remove(id);
                    if (entry == null) {
                        idNotFound.add(id);
                    }
                }
                ids = idNotFound;
                if (ids.isEmpty()) {
                    return;
                }
            }
        } catch (Exception e) {
            taskNotifier.setResult(false);
            taskNotifier.addExtMessage("delete whitelist failed, exception: " + e.getMessage());
        }
    }

    @Command("updateWhitelist")
    public synchronized void updateWhitelist(List<Map<String, Object>> param, TaskNotifier taskNotifier) {
        // Replaces existing entries; each entryId must already exist. The message is created only
        // to mark that the notifier worked, because the catch reports a failure only when it is
        // non-null.
        Message<Map<String, String>> message = null;
        List<Map<String, Object>> added = new LinkedList<>();
        try {
            message = taskNotifier.createMessage();

            List<Map<String, Object>> resultList = new ArrayList<>(param.size());
            for (Map<String, Object> item : param) {
                resultList.add(this.generateEntryMap(item));
            }

            Message<List<Map<String, String>>> returnMessage = taskNotifier.createMessage();
            List<Map<String, String>> returnMessageResult = new ArrayList<>(param.size());
            for (Map<String, Object> item : resultList) {
                String moduleId = (String) item.get("moduleId");
                Object entry = item.get("entry");
                String entryId = (String) item.get("entryId");
                if (moduleId == null) {
                    Map<String, GlobalWhiteList.GlobalWhiteListEntry> entryMap = GlobalWhiteList.getGlobalWhiteListEntryMap();
                    if (!entryMap.containsKey(entryId)) {
                        throw new ParseException("Key not exists: " + entryId);
                    }
                    // The previous entry is kept in the item map so rollback can put it back.
                    item.put("old", entryMap.get(entryId));
                    entryMap.put(entryId, (GlobalWhiteList.GlobalWhiteListEntry) entry);
                } else {
                    Policy policy = (Policy) item.get("policy");
                    Map<String, ModuleWhiteListEntry> entryMap = policy.getWhiteListEntryMap();
                    if (!entryMap.containsKey(entryId)) {
                        throw new ParseException("Key not exists: " + entryId);
                    }
                    item.put("old", entryMap.get(entryId));
                    entryMap.put(entryId, (ModuleWhiteListEntry) entry);
                }
                // Newest first, so an id updated twice in one batch rolls back correctly:
                // original, then new1, then new2 gives saved olds of original and new1, and
                // rollback writes new1 and then original.
                added.add(0, item);
                Map<String, String> returnMessageResultItem = new HashMap<>();
                returnMessageResultItem.put("entryId", entryId);
                returnMessageResult.add(returnMessageResultItem);
            }
            returnMessage.setData(returnMessageResult);
            taskNotifier.write(returnMessage);
        } catch (Exception e) {
            for (Map<String, Object> item : added) {
                String moduleId = (String) item.get("moduleId");
                String entryId = (String) item.get("entryId");
                Object old = item.get("old");
                if (moduleId == null) {
                    GlobalWhiteList.getGlobalWhiteListEntryMap().put(entryId, (GlobalWhiteList.GlobalWhiteListEntry) old);
                    continue;
                }
                Policy policy = (Policy) item.get("policy");
                policy.getWhiteListEntryMap().put(entryId, (ModuleWhiteListEntry) old);
            }
            // If createMessage itself threw, the entries are still restored, but no failure is
            // reported.
            if (null != message) {
                taskNotifier.setResult(false);
                taskNotifier.addExtMessage("update whitelist failed, exception: " + e.getMessage());
            }
        }
    }

    @Command("getWhitelist")
    public synchronized void getWhitelist(Map<String, String> param, Notifier taskNotifier) {
        // No moduleId lists the global whitelist, "allModule" lists every module that has a
        // policy, and any other id lists that module and fails on an unknown id or a missing
        // policy. Errors are written back as data under an "error" key rather than by setting the
        // result to false.
        try {
            Message<List<Object>> message = null;
            List<Object> results = new LinkedList<>();
            message = taskNotifier.createMessage();
            String moduleId = param.get("moduleId");
            if (moduleId == null) {
                message.setData(this.getGlobalWhitelist());
            } else if (moduleId.equals("allModule")) {
                for (Module module : this.moduleManager.list()) {
                    List<Object> res = this.getModuleWhitelist(this.getModuleId(module), true);
                    if (res == null) {
                        continue;
                    }
                    results.addAll(res);
                }
                message.setData(results);
            } else {
                message.setData(this.getModuleWhitelist(moduleId, false));
            }
            taskNotifier.write(message);
        } catch (Exception e) {
            Message<Map<String, String>> message = taskNotifier.createMessage();
            Map<String, String> results = new HashMap<>();
            results.put("error", "get whitelist failed, exception: " + e.getMessage());
            message.setData(results);
            taskNotifier.write(message);
        }
    }

    /**
     * Each entry is wrapped in a one-key map of entry id to entry, following the global map's key
     * iteration order.
     */
    private List<Object> getGlobalWhitelist() {
        List<Object> entries = new LinkedList<>();
        for (String key : GlobalWhiteList.getGlobalWhiteListEntryMap().keySet()) {
            GlobalWhiteList.GlobalWhiteListEntry entry = GlobalWhiteList.getGlobalWhiteListEntryMap().get(key);
            Map<String, Object> res = new HashMap<>();
            res.put(key, entry);
            entries.add(res);
        }
        return entries;
    }

    /**
     * With listAll true, an unknown module or a missing policy field yields null so the caller can
     * skip it; otherwise either case throws.
     */
    private List<Object> getModuleWhitelist(String moduleId, boolean listAll) throws ParseException {
        List<Object> results;
        Module module = this.moduleManager.get(moduleId);
        if (module == null) {
            if (listAll) {
                return null;
            }
            throw new ParseException("Unknown module id");
        }

        Policy policy;
        try {
            policy = (Policy) Reflection.getField(module, "policy");
        } catch (Exception e) {
            if (listAll) {
                return null;
            }
            throw new ParseException("Module whitelist update failed, this module does not have policy controller");
        }
        results = new LinkedList<>();
        for (String key : policy.getWhiteListEntryMap().keySet()) {
            ModuleWhiteListEntry entry = policy.getWhiteListEntryMap().get(key);
            Map<String, Object> res = new HashMap<>();
            res.put(key, entry);
            results.add(res);
        }
        return results;
    }

    @Command("isModuleLoaded")
    public void isModuleLoaded(Map<String, String> param, TaskNotifier taskNotifier) {
        // Not synchronized, as it only asks the module manager whether the id resolves to a
        // module.
        try {
            Message<Map<String, Object>> message = null;
            Map<String, Object> result = new HashMap<>();
            message = taskNotifier.createMessage();
            String moduleId = param.get("moduleId");
            result.put("moduleId", moduleId);
            result.put("isLoaded", this.moduleManager.get(moduleId) != null);
            message.setData(result);
            taskNotifier.write(message);
        } catch (Exception e) {
            taskNotifier.setResult(false);
            taskNotifier.addExtMessage("isModuleLoaded, exception: " + e.getMessage());
        }
    }

    /**
     * Keeps its message in its own field and overrides getMessage instead of passing the message
     * to the superclass. fillInStackTrace returns this without capturing frames, so these
     * exceptions are cheap to throw and are logged without a stack trace.
     */
    private static class ParseException extends Exception {
        final String message;

        public ParseException(String message) {
            this.message = message;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }
}
