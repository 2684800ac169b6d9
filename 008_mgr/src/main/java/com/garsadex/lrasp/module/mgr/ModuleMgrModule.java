/*
 * Runs module-management commands that arrive as command messages on the task channel. Once
 * loading completes, a "command" read callback is registered on the injected notifier. For each
 * message it looks up the module named in the message envelope, matches a method by the command
 * text through CommandUtils and invokes it reflectively. It then writes one TaskData reply, which
 * starts as FAIL and turns to SUCCESS only when the command's TaskNotifier reports a result. The
 * @Command handlers query, load, unload, activate and freeze modules through ModuleManager. They
 * share alreadyFrozenModules and the static ApplicationModel.frozenReason, so freezing, activating
 * and activeAll affect one another.
 */
package com.garsadex.lrasp.module.mgr;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleException;
import com.garsadex.lrasp.api.ModuleType;
import com.garsadex.lrasp.api.ModuleUtils;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.annotation.Command;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.api.resource.ModuleManager;
import com.garsadex.lrasp.api.util.GaStringUtils;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.annotion.NResource;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.data.TaskData;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.api.notifier.TaskNotifier;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id given here is what search matches against for this module, but callCommand dispatches to
 * whatever module id a message names, not only to this one.
 */
@Information(id = "module-mgr", author = "exampleTeam", version = "2.0.0")
public class ModuleMgrModule implements Module, LoadCompleted {

    @Resource
    private ConfigInfo config;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleManager moduleManager;

    /**
     * This notifier both receives incoming command messages and carries the replies, and its class
     * loader becomes the thread context loader while a command runs.
     */
    @NResource(id = "zmq", type = Message.MESSAGE_TYPE.TASK_MESSAGE)
    private Notifier taskNotifier;

    /**
     * Ids of modules that were explicitly frozen. frozen and frozenAll add ids after a contains
     * check, so an id is never listed twice. active removes the ids it matches, and activeAll
     * skips every id still listed.
     */
    private List<String> alreadyFrozenModules = new ArrayList<String>();

    @Override
    public void loadCompleted() {
        // Messages of any other type on the "command" channel are ignored without a reply.
        taskNotifier.addReadCallback("command", new ReadChannelCallback<JsonNode>() {
            @Override
            public void onRead(Message<JsonNode> msg) throws Throwable {
                if (msg.getMessageType() ==  Message.MESSAGE_TYPE.COMMAND_MESSAGE) {
                    callCommand(msg);
                }
            }
        });
    }

    /**
     * The earlier checks each write the prepared FAIL reply and return. An exception from building
     * the argument array propagates without any reply. Otherwise the reply is written once, after
     * the invocation and its cleanup.
     */
    private void callCommand(Message<JsonNode> msg) throws Throwable {
        JsonNode data = msg.getData();

        JsonNode commandNode = data.get("command");
        JsonNode parameter = data.get("parameter");

        String moduleId = msg.getModuleId();
        String taskId = msg.getTaskId();
        // Per-task notifier handed to CommandUtils when the arguments are built; its result, data
        // and ext message are read back after the call to fill the reply.
        TaskNotifier taskDataNotifier = new TaskNotifier(moduleId, taskId, taskNotifier);

        TaskData taskData = new TaskData();
        // Failure is the default, so every early exit reports FAIL without touching the status
        // again; only the success branch below changes it.
        taskData.setStatus(TaskData.STATUS.FAIL);
        Message<TaskData> taskMsg = taskNotifier.createMessage();
        taskMsg.setTaskId(taskId);
        taskMsg.setData(taskData);

        // Both keys must be present in the payload; for example {"command":"state"} with no
        // "parameter" key is rejected with the info text below.
        if (null == commandNode || null == parameter) {
            logger.warn("command or parameter not exists in parameters. ");
            taskData.setInfo("command or parameter not exists in in parameters.");
            taskNotifier.write(taskMsg);
            return;
        }
        // Jackson's textValue gives null when the command node is not a JSON string.
        String command = commandNode.textValue();
        // The target module comes from the message envelope, not from the payload.
        Module module = moduleManager.get(moduleId);
        if (null == module) {
            logger.warn("module not exists. module-id={}", moduleId);
            taskData.setInfo("module not exists");
            taskNotifier.write(taskMsg);
            return;
        }

        Method method = CommandUtils.matchingModuleMethod(command, module.getClass());
        if (null == method) {
            logger.warn("command not exists. command={}", command);
            taskData.setInfo("command not exists.");
            taskNotifier.write(taskMsg);
            return;
        }
        Object[] parameterObjectArray = CommandUtils.generateParameterObjectArray(method, taskDataNotifier, parameter);

        // 保存原始值
        boolean isAccessible = method.isAccessible();
        // Both the accessibility flag and the thread's context loader are captured so the finally
        // block can put them back even when the command throws.
        ClassLoader oriThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            method.setAccessible(true);
            // Code inside the command that resolves classes through the thread context loader sees
            // the loader that defined the notifier.
            Thread.currentThread().setContextClassLoader(taskNotifier.getClass().getClassLoader());
            // The module id is set on the reply only on this path; the early-exit replies are
            // written without this call.
            taskMsg.setModuleId(moduleId);
            method.invoke(module, parameterObjectArray);
            // Success is decided by the command's TaskNotifier, not by the absence of an
            // exception. For example, load with a non-list "modules" value returns normally but
            // sets the result to false, so the reply stays FAIL with "wrong modules".
            if (taskDataNotifier.getResult()) {
                taskData.setStatus(TaskData.STATUS.SUCCESS);
                taskData.setInfo("");
                taskData.setData(taskDataNotifier.getData());
            } else {
                taskData.setInfo(taskDataNotifier.getExtMessage());
            }
        } catch (IllegalAccessException iae) {
            logger.warn("invoke module {} method {} occur access denied.", moduleId, command, iae);
            taskData.setInfo("illegal access.");
        } catch (InvocationTargetException ite) {
            // The command's own exception is unwrapped for the log, while the reply only says
            // "invocation error."
            Throwable targetCause = ite.getTargetException();
            logger.warn("invoke module {} method {} occur error.", moduleId, command, targetCause);
            taskData.setInfo("invocation error.");
        } catch (Exception e) {
            logger.warn("invoke module {} method {} occur error.", moduleId, command, e);
            taskData.setInfo(e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(oriThreadContextClassLoader);
            method.setAccessible(isAccessible);
        }
        // Written after the finally block, so the thread's original context loader is already back
        // in place.
        taskNotifier.write(taskMsg);
    }

    private Collection<Module> search(String idsStringPattern) {
        Collection<Module> foundModules = new ArrayList<Module>();
        for (Module module : moduleManager.list()) {
            Information moduleInfo = module.getClass().getAnnotation(Information.class);
            if (!GaStringUtils.matching(moduleInfo.id(), idsStringPattern)) {
                continue;
            }
            foundModules.add(module);
        }
        return foundModules;
    }

    /**
     * Reports liveness, the current frozen reason and one entry per listed module. The top-level
     * is_active is true when at least one module is activated.
     */
    @Command("state")
    public void state(Notifier notifier) {
        Message<Map<String, Object>> msg = notifier.createMessage();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        List<Object> moduleList = new ArrayList<Object>();
        dataMap.put("is_alive", true);
        dataMap.put("frozen_reason", ApplicationModel.frozenReason);
        dataMap.put("module_list", moduleList);
        int total = 0;
        int active_modules_count = 0;
        for (Module module : moduleManager.list()) {
            Map<String, Object> moduleMap = new HashMap<String, Object>();
            // The entry is added before it is filled, so a module whose lookups throw
            // ModuleException appears as an empty map and is not counted in total.
            moduleList.add(moduleMap);
            Information info = module.getClass().getAnnotation(Information.class);
            String uniqueId = info.id();

            try {
                boolean isActivated = moduleManager.isActivated(uniqueId);
                boolean isLoaded = moduleManager.isLoaded(uniqueId);
                int cCnt = moduleManager.cCnt(uniqueId);
                int mCnt = moduleManager.mCnt(uniqueId);

                total += 1;
                moduleMap.put("module_id", uniqueId);
                moduleMap.put("is_active", isActivated);
                if (isActivated) {
                    active_modules_count += 1;
                }

                moduleMap.put("is_loaded", isLoaded);
                moduleMap.put("class_count", cCnt);
                moduleMap.put("method_count", mCnt);

                moduleMap.put("version", info.version());
                // Type is sent as the ModuleType ordinal, not its name.
                moduleMap.put("type", moduleManager.getModuleType(uniqueId).ordinal());
            } catch (ModuleException me) {
                logger.warn("get module info occur error when list modules, module[id={};class={};], error={}, ignore this module.", 
                    me.getUniqueId(), module.getClass(), me.getErrorCode(), me);
            }
        }

        dataMap.put("is_active", active_modules_count != 0);
        dataMap.put("total", total);

        msg.setData(dataMap);
        notifier.write(msg);
    }

    @Command("flush")
    public void flush(Map<String, Boolean> param, Notifier notifier) throws ModuleException {
        // A missing "force" key means a non-forced flush.
        Boolean isForce = ModuleUtils.getValueWithDefault(param, "force", false);
        moduleManager.flush(isForce);
        logger.info("module flush finished, total={};", moduleManager.list().size());
    }

    @Command("reset")
    public void reset() throws ModuleException {
        moduleManager.reset();
        logger.info("module reset finished, total={}", moduleManager.list().size());
    }

    @Command("load")
    public void load(Map<String, Object> param, TaskNotifier notifier) {
        int total = 0;

        String password = (String)param.get("password");
        Object modules = param.get("modules");
        List<String> moduleList = null;
        if (null != modules && List.class.isAssignableFrom(modules.getClass()) &&
            ((List)modules).size() != 0 && 
            String.class.isAssignableFrom(((List)modules).get(0).getClass())) {
            moduleList = ((List<String>) modules);
        }
        if (null != moduleList) {
            // Each name is loaded in its own call with a one-element array, and total sums the
            // counts returned. For ["a","","b"], the empty name is skipped and two calls are made.
            for (String moduleName : moduleList) {
                if (null == moduleName || moduleName.length() == 0) {
                    continue;
                }

                total += moduleManager.loadOptionalModules(new String[] { moduleName }, password);
            }
        } else {
            notifier.setResult(false);
            notifier.addExtMessage("wrong modules");
        }

        logger.info("total {} modules need to be loaded, {} modules loaded.", null == moduleList ? 0 : moduleList.size(), total);
    }

    @Command("unload")
    public void unload(List<String> idsStrings, TaskNotifier notifier) {
        int total = 0;

        for (String idString : idsStrings) {
            for (Module module : search(idString)) {
                Information info = module.getClass().getAnnotation(Information.class);
                String uniqueId = info.id();
                try {
                    if (moduleManager.getModuleType(uniqueId) != ModuleType.SYSTEM) {
                        moduleManager.unload(uniqueId);
                        total += 1;
                    } else {
                        logger.warn("try to unload system module[id={}].", uniqueId);
                    }
                } catch (ModuleException me) {
                    logger.warn("unload module[id={};] occur error={}.", me.getUniqueId(), me.getErrorCode(), me);
                }
            }
        }

        // For example, ["x","y"] where y is a SYSTEM module gives total 1 and the message "1
        // module unloaded, 1 module unload failed."
        if (idsStrings.size() != total) {
            notifier.setResult(false);
            notifier.addExtMessage(String.format("%d module unloaded, %d module unload failed.", total, idsStrings.size() - total));
        }

        logger.info("total {} modules need to be unloaded, {} modules unloaded.", idsStrings.size(), total);
    }

    @Command("active")
    public void active(List<String> idsStrings, TaskNotifier notifier) throws ModuleException {
        int total = 0;
        ApplicationModel.frozenReason = "";
        for (String idString : idsStrings) {
            for (Module module : search(idString)) {
                Information info = module.getClass().getAnnotation(Information.class);
                String moduleId = info.id();
                alreadyFrozenModules.remove(moduleId);
                boolean isActivated = moduleManager.isActivated(moduleId);
                if (isActivated) {
                    total += 1;
                } else {
                    try {
                        moduleManager.active(info.id());
                        total += 1;
                    } catch (ModuleException me) {
                        logger.warn("active module[id={};] occur error={}.", me.getUniqueId(), me.getErrorCode(), me);
                    }
                }
            }
        }

        if (idsStrings.size() != total) {
            notifier.setResult(false);
            notifier.addExtMessage(String.format("%d module activated, %d module activate failed.", total, idsStrings.size() - total));
        }

        logger.info("total {} modules need to be activated, {} modules activated.", idsStrings.size(), total);
    }

    @Command("activeAll")
    public void activeAll(TaskNotifier notifier) throws ModuleException {
        int total = 0;
        ApplicationModel.frozenReason = "";
        Collection<Module> modules = moduleManager.list();
        for (Module module : modules) {
            Information info = module.getClass().getAnnotation(Information.class);
            String moduleId = info.id();
            if (alreadyFrozenModules.contains(moduleId)) {
                continue;
            }
            boolean isActivated = moduleManager.isActivated(moduleId);
            if (isActivated) {
                total += 1;
            } else {
                try {
                    moduleManager.active(info.id());
                    total += 1;
                } catch (ModuleException me) {
                    logger.warn("active module[id={};] occur error={}.", me.getUniqueId(), me.getErrorCode(), me);
                }
            }
        }

        logger.info("total {} modules need to be activated, {} modules activated.", modules.size(), total);
    }

    @Command("frozen")
    public void frozen(List<String> idsStrings, TaskNotifier notifier) throws ModuleException {
        int total = 0;
        for (String idString : idsStrings) {
            for (Module module : search(idString)) {
                Information info = module.getClass().getAnnotation(Information.class);
                String moduleId = info.id();
                if(!alreadyFrozenModules.contains(moduleId)) {
                    alreadyFrozenModules.add(moduleId);
                }
                boolean isActivated = moduleManager.isActivated(moduleId);
                if (isActivated) {
                    try {
                        moduleManager.frozen(info.id());
                        total += 1;
                    } catch (ModuleException me) {
                        logger.warn("frozen module[id={};] occur error={}.", me.getUniqueId(), me.getErrorCode(), me);
                    }
                } else {
                    total += 1;
                }
            }
        }

        if (idsStrings.size() != total) {
            notifier.setResult(false);
            notifier.addExtMessage(String.format("%d module frozen, %d module freeze failed.", total, idsStrings.size() - total));
        }

        logger.info("total {} modules need to be frozen, {} modules frozen.", idsStrings.size(), total);
    }

    @Command("frozenAll")
    public void frozenAll(TaskNotifier notifier, Map<String, String> param) throws ModuleException {
        // Without a "reason" key, the previous frozenReason is kept.
        String reason = param.get("reason");
        if (null != reason) {
            ApplicationModel.frozenReason = reason;
        }
        int total = 0;
        Collection<Module> modules = moduleManager.list();
        for (Module module : modules) {
            Information info = module.getClass().getAnnotation(Information.class);
            String moduleId = info.id();
            boolean isActivated = moduleManager.isActivated(moduleId);
            // Only modules that were inactive are added to alreadyFrozenModules. So after
            // frozenAll, a later activeAll reactivates the modules that had been active and leaves
            // the previously inactive ones alone.
            if (isActivated) {
                try {
                    moduleManager.frozen(info.id());
                    total += 1;
                } catch (ModuleException me) {
                    logger.warn("frozen module[id={};] occur error={}.", me.getUniqueId(), me.getErrorCode(), me);
                }
            } else {
                if(!alreadyFrozenModules.contains(moduleId)) {
                    alreadyFrozenModules.add(moduleId);
                }
                total += 1;
            }
        }

        if (modules.size() != total) {
            notifier.setResult(false);
            notifier.addExtMessage(String.format("%d module frozen, %d module freeze failed.", total, modules.size() - total));
        }

        logger.info("total {} modules need to be frozen, {} modules frozen.", modules.size(), total);
    }

    @Command("detail")
    public void detail(List<String> ids, Notifier notifier) throws ModuleException {
        Message<List<Map<String, Object>>> msg = notifier.createMessage();
        List<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>();
        // An empty id list means every listed module. Otherwise the first blank or unknown id ends
        // the command with only a log line, and no data message is written.
        if (ids.isEmpty()) {
            for (Module module : moduleManager.list()) {
                msgList.add(getDetailFromModule(module));
            }
        } else {
            for (String uniqueId : ids) {
                if (StringUtils.isBlank(uniqueId)) {
                    logger.warn("moduleId parameter was required.");
                    return;
                }
                Module module = moduleManager.get(uniqueId);
                if (null == module) {
                    logger.warn("module[id={}] is not existed.", uniqueId);
                    return;
                }
                msgList.add(getDetailFromModule(module));
            }
        }

        msg.setData(msgList);
        notifier.write(msg);
    }

    /**
     * A ModuleException from any of these lookups propagates and ends detail. The "loader" entry
     * holds the ClassLoader object itself. "mode" is the annotation array rendered by
     * ArrayUtils.toString, in the form {a,b}.
     */
    private Map<String, Object> getDetailFromModule(Module module) throws ModuleException {
        Map<String, Object> msgMap = new HashMap<String, Object>();
        Information info = module.getClass().getAnnotation(Information.class);
        boolean isActivated = moduleManager.isActivated(info.id());
        int cCnt = moduleManager.cCnt(info.id());
        int mCnt = moduleManager.mCnt(info.id());
        File jarFile = moduleManager.getJarFile(info.id());
        msgMap.put("module_id", info.id());
        msgMap.put("version", info.version());
        msgMap.put("author", info.author());
        msgMap.put("jar_file", jarFile.getPath());
        msgMap.put("is_active", isActivated);
        msgMap.put("mode", ArrayUtils.toString(info.mode()));
        msgMap.put("class", module.getClass().getName());
        msgMap.put("loader", module.getClass().getClassLoader());
        msgMap.put("class_count", cCnt);
        msgMap.put("method_count", mCnt);

        return msgMap;
    }

}
