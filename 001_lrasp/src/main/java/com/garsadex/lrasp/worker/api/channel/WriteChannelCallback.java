/*
 * Hook given a written message; ModuleNotifier calls it before forwarding.
 */
package com.garsadex.lrasp.worker.api.channel;

import com.garsadex.lrasp.worker.api.Message;

public interface WriteChannelCallback {
    <Q> void onWrite(Message<Q> msg);
}
