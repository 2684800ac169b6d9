/*
 * One-method callback mapping a T to an R, used as ConfigUtils's handlers.
 */
package com.garsadex.lrasp.module.common;

public abstract class Callback<T, R> {
		public abstract R call(T param);
}
