package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tools.com.techolabz.www.techolabzbeacon.UTILS.SampleGattAttributes;

/**
 * Stand-in for the beacon, a device that can't be had here (test scope). Through Robolectric's
 * Bluetooth shadows it serves one GATT service with the four characteristics, holding the values
 * its caller gives; a read answers the value and a write stores it. Another service UUID plays a
 * device that is not a beacon.
 */
public class StandInBeacon {
    private final String address;
    private final BluetoothGattService service;
    private BluetoothGatt gatt;

    public StandInBeacon(String address, String serviceUuid, byte[] setting, byte[] uid, byte[] url, byte[] iBeacon) {
        this.address = address;
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(SampleGattAttributes.DEFAULT_CONFIG, setting);
        add(SampleGattAttributes.UUID_CONFIG, uid);
        add(SampleGattAttributes.URL_CONFIG, url);
        add(SampleGattAttributes.iBEACON_SETTING, iBeacon);
        //The app's connectGatt lands here; the link comes up only when connect() is called
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
        });
    }

    private void add(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    public void connect() {
        shadowOf(gatt).notifyConnection(address);
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    //What the characteristic holds now
    public byte[] value(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid)).getValue();
    }
}
