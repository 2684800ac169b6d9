/*
 * Declares a single accessor returning an array of Filter objects.
 */
package com.garsadex.lrasp.api.listener.ext;

import com.garsadex.lrasp.api.filter.Filter;

public interface EventWatchCondition {

    Filter[] getOrFilterArray();

}
