/*
 * Stateless singleton callback for resetSensorOnTime that takes the Boolean success result and
 * discards it.
 */
package com.prirovo.pressdemo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ResetWarmupIgnoreCallback extends Lambda implements Function1 {
	public static final ResetWarmupIgnoreCallback INSTANCE = new ResetWarmupIgnoreCallback();

	ResetWarmupIgnoreCallback() {
		super(1);
	}

	public final void onResult(boolean success) {
	}

	@Override
	public Object invoke(Object result) {
		// A null result throws on unboxing, and a non-Boolean one throws ClassCastException.
		onResult((Boolean) result);
		return Unit.INSTANCE;
	}
}
