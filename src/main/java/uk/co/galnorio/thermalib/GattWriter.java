package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Sends values to the connected device. Writes are queued: BluetoothGatt runs one operation at a
 * time.
 */
interface GattWriter {
    void writeCharacteristic(BluetoothGattCharacteristic characteristic);
    void writeDescriptor(BluetoothGattDescriptor descriptor);
}
