/*
 * Keeps one GATT connection to a beacon and turns each event on it into a broadcast Intent for
 * whatever screen listens for these actions. A client binds, gets the service object through
 * LocalBinder, then calls initialize and connect; the callback answers a new connection by
 * starting service discovery, after which the client can read, write or enable notifications on
 * characteristics. Read and notified values come back asynchronously through broadcastUpdate,
 * which picks the action by characteristic UUID. mBluetoothGatt and mBluetoothDeviceAddress are
 * shared by connect and every GATT call below, so those calls need a prior connect.
 */
package tools.com.techolabz.www.techolabzbeacon.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import tools.com.techolabz.www.techolabzbeacon.UTILS.Converter;
import tools.com.techolabz.www.techolabzbeacon.UTILS.SampleGattAttributes;

/**
 * Bound service that holds the GATT connection to the beacon and broadcasts what happens on it.
 */
public class BluetoothLeConnectService extends Service {
    //Actions and extras, as ECDeviceConnect receives them
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_UUID_DATA = "com.example.bluetooth.le.ACTION_UUID_DATA";
    public static final String ACTION_URL_DATA = "com.example.bluetooth.le.ACTION_URL_DATA";
    public static final String ACTION_iBEACON_DATA = "com.example.bluetooth.le.ACTION_iBEACON_DATA";
    public static final String ACTION_SETTING_DATA = "com.example.bluetooth.le.ACTION_SETTING_DATA";
    /**
     * Key of the value extra: a byte array for the setting and URL actions, an upper-case hex
     * string for the UID, iBeacon and generic actions.
     */
    public static final String ACTUAL_DATA = "com.example.bluetooth.le.ACTUAL_DATA";
    /**
     * Only ACTION_DATA_AVAILABLE carries this extra, holding the raw bytes turned into a String
     * with the platform default charset.
     */
    public static final String CONVERTED_DATA = "com.example.bluetooth.le.CONVERTED_DATA";

    //Local
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address passed to the last connect that created a GATT; together with mBluetoothGatt it
     * decides whether connect reuses that GATT.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();

    //Connection changes, discovered services and read values
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status is not checked, and only the connected and disconnected states broadcast;
            // connecting and disconnecting states send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts as soon as the link is up, so ACTION_GATT_SERVICES_DISCOVERED
                // follows ACTION_GATT_CONNECTED without the client asking for it.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery that does not succeed broadcasts nothing, so a listener waiting for
            // services gets no signal in that case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads that do not succeed are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values take the same path as read values, so a listener cannot tell them
            // apart by action.
            broadcastUpdate(characteristic);
        }
    };

    //Each beacon characteristic has its own action; settings and URL go as bytes, UID and iBeacon as hex
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        final byte[] data = characteristic.getValue();
        final Intent intent;
        // Each constant is parsed on every call and compared in this order; a UUID matching none
        // of the four falls through to the generic action.
        if (uuid.equals(UUID.fromString(SampleGattAttributes.DEFAULT_CONFIG))) {
            intent = new Intent(ACTION_SETTING_DATA).putExtra(ACTUAL_DATA, data);
        } else if (uuid.equals(UUID.fromString(SampleGattAttributes.UUID_CONFIG))) {
            // Example: a 16-byte UID value 0x00 0x11 ... 0xFF goes out as the 32-character string
            // "0011...FF".
            intent = new Intent(ACTION_UUID_DATA).putExtra(ACTUAL_DATA, Converter.convertToHex(data));
        } else if (uuid.equals(UUID.fromString(SampleGattAttributes.URL_CONFIG))) {
            intent = new Intent(ACTION_URL_DATA).putExtra(ACTUAL_DATA, data);
        } else if (uuid.equals(UUID.fromString(SampleGattAttributes.iBEACON_SETTING))) {
            intent = new Intent(ACTION_iBEACON_DATA).putExtra(ACTUAL_DATA, Converter.convertToHex(data));
        } else {
            intent = new Intent(ACTION_DATA_AVAILABLE).putExtra(ACTUAL_DATA, Converter.convertToHex(data))
                    .putExtra(CONVERTED_DATA, new String(data));
        }
        sendBroadcast(intent);
    }

    /**
     * Hands bound clients the service object itself, so they call its methods directly; this works
     * only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeConnectService getService() {
            return BluetoothLeConnectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //False when the device has no Bluetooth
    public boolean initialize() {
        // The manager is fetched once and kept, while the adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("KD", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("KD", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    //A repeated call for the same address reconnects the existing GATT
    public boolean connect(final String address) {
        // Until initialize has succeeded, mBluetoothAdapter is null and every connect fails here.
        if (mBluetoothAdapter == null || address == null) {
            Log.w("KD", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // In the reuse case the result is that of BluetoothGatt.connect(), not a fixed true.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        // autoConnect false asks for a direct connection; the outcome arrives later through
        // onConnectionStateChange, so true here only means the attempt was started.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Precondition: connect has created mBluetoothGatt. The resulting STATE_DISCONNECTED callback
     * is what broadcasts ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    /**
     * Gives the services found by discovery, so it is meaningful once
     * ACTION_GATT_SERVICES_DISCOVERED has arrived.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }

    //The value comes back through onCharacteristicRead
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    //Whether the write was issued
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value must be set first, because the write sends whatever the characteristic holds
        // at that moment.
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns local delivery of this characteristic's notifications to onCharacteristicChanged on or
     * off.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
