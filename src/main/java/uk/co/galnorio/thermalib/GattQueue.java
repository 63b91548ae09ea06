/*
 * Turns GATT descriptor writes and characteristic reads and writes into command objects and
 * submits them to the inherited CommandQueue instead of calling BluetoothGatt directly. Each
 * command makes its BluetoothGatt call in execute. On completion it passes three things to
 * logResult: the operation name, a text form of the attribute from the BleDevice formatter, and
 * the status.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import uk.co.galnorio.thermalib.util.CommandQueue;

class GattQueue extends CommandQueue implements GattWriter {
  private final BluetoothGatt gatt;
  /**
   * Used only to turn characteristics and descriptors into text for the completion log.
   */
  private final BleDevice formatter;

  GattQueue(BluetoothGatt gatt, BleDevice formatter) {
    this.gatt = gatt;
    this.formatter = formatter;
  }

  private void logCharacteristic(final String operation,
                                 BluetoothGattCharacteristic characteristic,
                                 Status status) {
    logResult("characteristic " + operation, describeCharacteristic(characteristic), status);
  }

  private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
    return formatter.formatCharacteristic(characteristic);
  }

  private void logDescriptor(final String operation,
                             BluetoothGattDescriptor descriptor,
                             Status status) {
    logResult("descriptor " + operation, describeDescriptor(descriptor), status);
  }

  private String describeDescriptor(BluetoothGattDescriptor descriptor) {
    return formatter.formatDescriptor(descriptor);
  }

  private void logResult(String description, String value, Status status) {
    switch (status) {
      default:
        break;
    }
  }

  /**
   * Queues the write rather than doing it now. The bytes sent are whatever the characteristic
   * object holds when the command executes, because BluetoothGatt reads the value from it at that
   * point.
   */
  @Override
  public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    submit(new CharacteristicWriteCommand(characteristic));
  }

  @Override
  public void writeDescriptor(BluetoothGattDescriptor descriptor) {
    submit(new DescriptorWriteCommand(descriptor));
  }

  /**
   * Queued in the same way as the writes. The value read comes back through the connection's
   * BluetoothGattCallback, not through this method.
   */
  public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    submit(new CharacteristicReadCommand(characteristic));
  }

  private class DescriptorWriteCommand extends AsyncCommand {
    private final BluetoothGattDescriptor descriptor;

    DescriptorWriteCommand(BluetoothGattDescriptor descriptor) {
      this.descriptor = descriptor;
    }

    /**
     * Returns BluetoothGatt's own result, which is false when Android could not start the
     * operation, for example while another GATT operation on this connection is still outstanding.
     */
    @Override
    public boolean execute() {
      return gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onComplete(Status status) {
      logDescriptor("write", descriptor, status);
    }
  }

  private class CharacteristicWriteCommand extends AsyncCommand {
    private final BluetoothGattCharacteristic characteristic;

    CharacteristicWriteCommand(BluetoothGattCharacteristic characteristic) {
      this.characteristic = characteristic;
    }

    @Override
    public boolean execute() {
      return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onComplete(Status status) {
      logCharacteristic("write", characteristic, status);
    }
  }

  private class CharacteristicReadCommand extends AsyncCommand {
    private final BluetoothGattCharacteristic characteristic;

    CharacteristicReadCommand(BluetoothGattCharacteristic characteristic) {
      this.characteristic = characteristic;
    }

    /**
     * Follows the same pattern as the write commands, but passes the label "read" to the log.
     */
    @Override
    public boolean execute() {
      return gatt.readCharacteristic(characteristic);
    }

    @Override
    public void onComplete(Status status) {
      logCharacteristic("read", characteristic, status);
    }
  }
}
