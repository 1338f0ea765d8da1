/*
 * Holds one pending characteristic write: the target characteristic, the bytes to send, whether
 * the queue should move on after a success, and a callback given a Boolean when the write ends.
 * Equality and hashing cover all four fields.
 */
package app.ble;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothWriteQuery {
    private final BleCharacteristic characteristic;
    private final byte[] data;
    private final boolean nextQueueOnSuccess;
    private final Function1<Boolean, Unit> callback;

    public BluetoothWriteQuery(BleCharacteristic characteristic, byte[] data, boolean nextQueueOnSuccess, Function1<? super Boolean, Unit> callback) {
        this.characteristic = characteristic;
        this.data = data;
        this.nextQueueOnSuccess = nextQueueOnSuccess;
        this.callback = (Function1)callback;
    }

    /**
     * Kotlin default-argument constructor: bit 4 of defaultsMask marks nextQueueOnSuccess as
     * omitted and turns it into true, so a mask of 4 with false yields true.
     */
    public BluetoothWriteQuery(BleCharacteristic bleCharacteristic, byte[] data, boolean nextQueueOnSuccess, Function1 callback, int defaultsMask, DefaultConstructorMarker marker) {
        this(bleCharacteristic, data, (defaultsMask & 4) != 0 ? true : nextQueueOnSuccess, callback);
    }

    public final Function1<Boolean, Unit> getCallback() {
        return callback;
    }

    public final BleCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its bytes also changes
     * this query's data.
     */
    public final byte[] getData() {
        return this.data;
    }

    public final boolean getNextQueueOnSuccess() {
        return this.nextQueueOnSuccess;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof BluetoothWriteQuery)) {
            return false;
        } else {
            BluetoothWriteQuery other = (BluetoothWriteQuery) object;
            if (this.characteristic != other.characteristic) {
                return false;
            } else if (!Intrinsics.areEqual(this.data, other.data)) {
                return false;
            } else if (this.nextQueueOnSuccess != other.nextQueueOnSuccess) {
                return false;
            } else {

                return Intrinsics.areEqual(this.callback, other.callback);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Unlike equals, the hash uses the array contents through Arrays.hashCode; equal queries
        // share one array and so still hash alike.
        int baseHash = 31 * (31 * this.characteristic.hashCode() + Arrays.hashCode(this.data));
        int hash = baseHash + (this.nextQueueOnSuccess ? 1 : 0);
        hash *= 31;
        return hash + this.callback.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder builder = (new StringBuilder()).append("BluetoothWriteQuery(characteristic=").append(this.characteristic).append(", ");
        // Arrays.toString prints the bytes as signed decimals in brackets.
        return builder.append("data=" + Arrays.toString(this.data) + ", nextQueueOnSuccess=" + this.nextQueueOnSuccess).append(", callback=").append(this.callback).append(")").toString();
    }
}
