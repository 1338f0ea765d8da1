/*
 * Singleton callback given to writeTimeCache; the write outcome arrives as a Boolean and is
 * dropped, so no result reaches the screen.
 */
package com.prirovo.pressdemo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TimeCacheWriteIgnoreCallback extends Lambda implements Function1 {
	public static final TimeCacheWriteIgnoreCallback INSTANCE = new TimeCacheWriteIgnoreCallback();

	TimeCacheWriteIgnoreCallback() {
		super(1);
	}

	public final void onResult(boolean success) {
	}

	@Override
	public Object invoke(Object result) {
		onResult((Boolean) result);
		return Unit.INSTANCE;
	}
}
