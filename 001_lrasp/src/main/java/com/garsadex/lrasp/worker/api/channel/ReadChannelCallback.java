/*
 * Handler for a read message of payload type T; may throw.
 */
package com.garsadex.lrasp.worker.api.channel;

import com.garsadex.lrasp.worker.api.Message;

public interface ReadChannelCallback<T> {
    void onRead(Message<T> msg) throws Throwable;
}
