/*
 * Carries one payload of type T, tagged with a module id, a task id and a message type, plus a map
 * of extra values keyed by string. The tags stay null until their setters are called. Only the
 * extras map is created up front.
 */
package com.garsadex.lrasp.worker.api;

import java.util.concurrent.ConcurrentHashMap;

public class Message<T> {
    /**
     * The constructor does not apply this value, so taskId stays null until setTaskId is called.
     */
    public static final String DEFAULT_TASK_ID = "default-task-id";

    private String moduleId;
    private String taskId;

    protected T data;
    /**
     * A ConcurrentHashMap, so setExt and getExt may run from several threads, but a null key or
     * value makes put throw NullPointerException.
     */
    protected ConcurrentHashMap<String, Object> exts;

    private MESSAGE_TYPE messageType;

    public Message() {
        exts = new ConcurrentHashMap<String, Object>();
    }

    public void setModuleId(String id) {
        this.moduleId = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setMessageType(MESSAGE_TYPE type) {
        this.messageType = type;
    }

    public MESSAGE_TYPE getMessageType() {
        return messageType;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setExt(String key, Object val) {
        exts.put(key, val);
    }

    public Object getExt(String key) {
        return exts.get(key);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public static enum MESSAGE_TYPE {
        MESSAGE_NONE,
        COMMAND_MESSAGE,
        TRACE_MESSAGE,
        DATA_MESSAGE,
        HEARTBEAT_MESSAGE,
        LOG_MESSAGE,
        TELEMETRY_MESSAGE,
        TASK_MESSAGE
    }
}
