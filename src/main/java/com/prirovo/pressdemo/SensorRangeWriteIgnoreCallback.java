/*
 * Singleton one-argument callback handed to writeSensorBoundary; it casts the result to Boolean,
 * ignores it and returns Unit.
 */
package com.prirovo.pressdemo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SensorRangeWriteIgnoreCallback extends Lambda implements Function1 {
	public static final SensorRangeWriteIgnoreCallback INSTANCE = new SensorRangeWriteIgnoreCallback();

	SensorRangeWriteIgnoreCallback() {
		// Arity 1 matches Function1.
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
