/*
 * Declares lifecycle steps for a worker and exposes its Notifier.
 */
package com.garsadex.lrasp.worker.api;

import com.garsadex.lrasp.worker.api.notifier.Notifier;

public interface Worker {
    void init();
    void start();
    void shutdown();
    void destroy();
    Notifier getNotifier();
}
