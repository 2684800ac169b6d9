/*
 * No-op Notifier: every registration, removal and write is ignored, and createMessage only builds
 * a fresh Message. A caller can therefore hold a Notifier whose writes have no effect.
 */
package com.garsadex.lrasp.worker.api.notifier;

import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;

public class EmptyNotifier implements Notifier {

    @Override
    public void addReadCallback(String uniqueId, ReadChannelCallback callback) {

    }

    @Override
    public void removeReadCallback(String uniqueId) {

    }

    @Override
    public void addWriteCallback(String uniqueId, WriteChannelCallback callback) {

    }

    @Override
    public void removeWriteCallback(String uniqueId) {

    }

    @Override
    public void addGlobalCallback(String uniqueId, GlobalCallback callback) {

    }

    @Override
    public void removeGlobalCallback(String uniqueId) {

    }

    /**
     * The message is dropped; no callback runs, because none are stored.
     */
    @Override
    public <Q> void write(Message<Q> msg) {

    }

    /**
     * Each call returns a new Message with null ids and type; wrappers such as ModuleNotifier then
     * stamp their own values on it.
     */
    @Override
    public <Q> Message<Q> createMessage() {
        return new Message<Q>();
    }
}
