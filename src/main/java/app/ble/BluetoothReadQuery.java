/*
 * Holds one pending characteristic read: the characteristic to read, whether the queue should move
 * on after a success, and a callback that receives the outcome as a kotlin Result holding either
 * the bytes or a failure. All fields are final, and equality and hashing cover all three.
 */
package app.ble;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothReadQuery {
    private final BleCharacteristic characteristic;
    private final boolean nextQueueOnSuccess;
    private final Function1<Result<byte[]>, Unit> callback;

    public BluetoothReadQuery(BleCharacteristic characteristic, boolean nextQueueOnSuccess, Function1<? super Result<byte[]>, Unit> callback) {
        this.characteristic = characteristic;
        this.nextQueueOnSuccess = nextQueueOnSuccess;
        this.callback = (Function1)callback;
    }

    /**
     * Kotlin default-argument constructor: when bit 2 of defaultsMask is set, the caller left
     * nextQueueOnSuccess out, so it becomes true whatever was passed. For example, mask 2 with
     * false gives true, while mask 0 with false keeps false.
     */
    public BluetoothReadQuery(BleCharacteristic bleCharacteristic, boolean nextQueueOnSuccess, Function1 callback, int defaultsMask, DefaultConstructorMarker marker) {
        this(bleCharacteristic, (defaultsMask & 2) != 0 ? true : nextQueueOnSuccess, callback);
    }

    public final Function1<Result<byte[]>, Unit> getCallback() {
        return callback;
    }

    public final BleCharacteristic getCharacteristic() {
        return characteristic;
    }

    public final boolean getNextQueueOnSuccess() {
        return this.nextQueueOnSuccess;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof BluetoothReadQuery)) {
            return false;
        } else {
            BluetoothReadQuery other = (BluetoothReadQuery) object;
            if (this.characteristic != other.characteristic) {
                return false;
            } else if (this.nextQueueOnSuccess != other.nextQueueOnSuccess) {
                return false;
            }

            // Callbacks are compared with equals, so two queries built from different lambda
            // instances are unequal even when they target the same characteristic.
            return Intrinsics.areEqual(this.callback, other.callback);
        }
    }

    @Override
    public final int hashCode() {
        // Combines the fields as 31 * (31 * characteristic hash + flag) + callback hash, with int
        // overflow wrapping around.
        int characteristicHash = 31 * this.characteristic.hashCode();
        int hash = characteristicHash + (this.nextQueueOnSuccess ? 1 : 0);
        hash *= 31;
        return hash + this.callback.hashCode();
    }

    @Override
    public final String toString() {
        String prefix = "BluetoothReadQuery(characteristic=" + this.characteristic + ", ";
        return prefix + "nextQueueOnSuccess=" + this.nextQueueOnSuccess + ", callback=" + this.callback + ")";
    }
}
