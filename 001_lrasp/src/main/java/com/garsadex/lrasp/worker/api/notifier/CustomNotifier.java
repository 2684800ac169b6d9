/*
 * Base decorator around another Notifier. Global callback registration and removal go straight to
 * the wrapped notifier. Subclasses implement the rest through the protected notifier field.
 */
package com.garsadex.lrasp.worker.api.notifier;

import com.garsadex.lrasp.worker.api.channel.GlobalCallback;

public abstract class CustomNotifier implements Notifier {
    /**
     * Not null-checked; a null value fails only at the first delegated call.
     */
    protected Notifier notifier;

    protected CustomNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void addGlobalCallback(String uniqueId, GlobalCallback callback) {
        notifier.addGlobalCallback(uniqueId, callback);
    }

    @Override
    public void removeGlobalCallback(String uniqueId) {
        notifier.removeGlobalCallback(uniqueId);
    }
}
