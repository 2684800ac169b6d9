/*
 * Hook with no arguments or result, registered under a unique id.
 */
package com.garsadex.lrasp.worker.api.channel;

public interface GlobalCallback {
    void run();
}
