/*
 * Adds a watch id getter to the unwatching build step interface.
 */
package com.garsadex.lrasp.api.listener.ext;

public interface EventWatcher extends EventWatchBuilder.IBuildingForUnWatching {

    public int getWatchId();

}
