/*
 * Collects the outcome of one task instead of passing writes on. Write keeps only the latest
 * payload, addExtMessage builds a newline-joined text, and setResult records success, which starts
 * true. Messages it creates come from the wrapped notifier and are stamped with the module id and
 * task id. The message type is left as the wrapped notifier set it. Every callback registration or
 * removal throws UnsupportedOperationException.
 */
package com.garsadex.lrasp.worker.api.notifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;

public class TaskNotifier implements Notifier {
    private final String moduleId;
    private final Notifier notifier;
    private final String taskId;

    /**
     * Null until the first addExtMessage call, so getExtMessage returns null if nothing was added.
     */
    private String message;
    /**
     * Starts true, so a task that never calls setResult(false) reports success.
     */
    private boolean result = true;
    private Object data;

    public TaskNotifier(String moduleId, String taskId, Notifier notifier) {
        this.moduleId = moduleId;
        this.notifier = notifier;
        this.taskId = taskId;
    }

    @Override
    public <Q> void write(Message<Q>msg) {
        // Only the payload is kept; the ids, type and extras of the message are lost, and a later
        // write replaces the stored value.
        data = msg.getData();
    }

    /**
     * Shares the slot with the Message overload; an argument whose static type is Object lands
     * here and is stored as is, even if it is a Message.
     */
    public void write(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public <Q> Message<Q> createMessage() {
        // Unlike ModuleNotifier, this sets no message type, so the type is whatever the wrapped
        // notifier gave.
        final Message<Q> msg = notifier.createMessage();
        msg.setModuleId(this.moduleId);
        msg.setTaskId(this.taskId);
        return msg;
    }

    @Override
    public void addReadCallback(String uniqueId, ReadChannelCallback<JsonNode> callback) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    @Override
    public void removeReadCallback(String uniqueId) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    @Override
    public void addWriteCallback(String uniqueId, WriteChannelCallback callback) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    @Override
    public void removeWriteCallback(String uniqueId) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    @Override
    public void addGlobalCallback(String uniqueId, GlobalCallback callback) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    @Override
    public void removeGlobalCallback(String uniqueId) {
        throw new UnsupportedOperationException("embedded task notifier can't add callback");
    }

    /**
     * Each call formats its arguments with String.format, so a bad format string throws
     * IllegalFormatException and leaves the text unchanged.
     */
    public void addExtMessage(String format, Object... objs) {
        // Example: addExtMessage("a=%d", 1) and then addExtMessage("done") yield "a=1\ndone", with
        // no trailing newline.
        if (null == message) {
            message = String.format(format, objs);
        } else {
            message += "\n" + String.format(format, objs);
        }
    }

    public String getExtMessage() {
        return message;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean getResult() {
        return this.result;
    }
}
