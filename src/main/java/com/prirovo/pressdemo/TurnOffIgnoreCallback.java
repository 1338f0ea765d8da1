/*
 * Singleton one-argument callback whose invoke casts its argument to Boolean, discards it and
 * returns Unit.INSTANCE.
 */
package com.prirovo.pressdemo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TurnOffIgnoreCallback extends Lambda implements Function1 {
	public static final TurnOffIgnoreCallback INSTANCE = new TurnOffIgnoreCallback();

	TurnOffIgnoreCallback() {
		super(1);
	}

	public final void onResult(boolean success) {
	}

	@Override
	public Object invoke(Object result) {
		// Null or non-Boolean input throws here rather than being ignored.
		onResult((Boolean) result);
		return Unit.INSTANCE;
	}
}
