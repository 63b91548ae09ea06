/*
 * Backs Robolectric's BluetoothGatt with a Thermometer unit. putOnAir sets a connection
 * interceptor on the unit's remote device. When the library connects, attach stores the gatt and
 * the unit, publishes the unit's services with notifications allowed, reports the connection and
 * hands itself to the unit as its Radio. From then on, reads, writes and descriptor writes reach
 * the unit before Robolectric's own handling, and the unit calls notify and dropLink back.
 */
package uk.co.galnorio.thermalib.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import uk.co.galnorio.blestub.Thermometer;

/**
 * Puts the thermometer stand-in on the air through Robolectric's Bluetooth shadows: the phone's
 * GATT connection to the unit. The unit serves each read and takes each write before Robolectric
 * answers it, and its notifications and link loss reach the phone's callback.
 * Use with @Config(shadows = ShadowThermometerGatt.class).
 */
@Implements(BluetoothGatt.class)
public class ShadowThermometerGatt extends ShadowBluetoothGatt implements Thermometer.Radio {
    private Thermometer unit;
    private BluetoothGatt gatt;

    /** Bluetooth on, with LE, before the library builds its scanner. */
    public static void enableBluetooth(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The unit answers connections from now on. */
    public static BluetoothDevice putOnAir(final Thermometer unit) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
        shadowOf(device).setName(unit.getName());
        // The cast holds only while this class is the registered BluetoothGatt shadow, hence the
        // @Config.
        shadowOf(device).setGattConnectionInterceptor(gatt -> ((ShadowThermometerGatt) Shadow.extract(gatt)).attach(gatt, unit));
        return device;
    }

    /** The unit's advert reaches every LE scan running. */
    public static void advertise(Thermometer unit) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // -60 is the RSSI argument, the same for every advert.
            scan.onLeScan(device, -60, unit.getAdvertisement());
        }
    }

    /** The unit goes out of range. */
    public static void dropLink(Thermometer unit) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowThermometerGatt link = Shadow.extract(gatt);
            // Only live links are dropped, and the unit hears of it before the phone's callback
            // does.
            if (link.isConnected()) {
                unit.disconnected();
                link.dropLink();
            }
        }
    }

    private void attach(BluetoothGatt gatt, Thermometer unit) {
        this.gatt = gatt;
        this.unit = unit;
        for (BluetoothGattService service : unit.getServices()) {
            addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Allowed on every characteristic, so the library may enable notifications on any
                // of them.
                allowCharacteristicNotification(c);
            }
        }
        // Reported before unit.connected, so the phone sees the connection before the unit can
        // send anything.
        notifyConnection(unit.getAddress());
        unit.connected(this);
    }

    @Override
    public void notify(BluetoothGattCharacteristic characteristic) {
        // Sends the value the unit last set on the characteristic.
        getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void dropLink() {
        notifyDisconnection(unit.getAddress());
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // unit is null for a gatt that putOnAir never attached; Robolectric's default handling
        // applies then.
        if (unit != null) {
            // Served first, so the reply Robolectric gives carries the unit's value.
            unit.serve(characteristic);
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A rejected write gets GATT_FAILURE. Returning true says the request was started, and
        // super is skipped so no success follows.
        if (unit != null && !unit.take(characteristic)) {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
            return true;
        }
        return super.writeCharacteristic(characteristic);
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (unit != null) {
            unit.configure(descriptor);
        }
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected void disconnect() {
        // The unit learns of a disconnect the phone asks for, as well as of a dropped link.
        super.disconnect();
        if (unit != null) {
            unit.disconnected();
        }
    }
}
