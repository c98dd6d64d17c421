/*
 * Connects to one BLE beacon chosen on a previous screen, checks that it exposes the expected
 * configuration service, and lets the user read and rewrite its four-byte settings record and its
 * Eddystone UID, Eddystone URL and iBeacon identifiers. The activity binds
 * BluetoothLeConnectService, which connects and then reports events as broadcasts, and the
 * receiver caches each characteristic value in a field. Reads and writes are spaced with fixed
 * Handler delays: readAllData queues one read per second and applies the cached values after four
 * seconds, and each write shows a progress dialog that closes on a timer. Static byte fields hold
 * the current settings, shared between the power slider, the write buttons and the read-back.
 */
package tools.com.techolabz.www.techolabzbeacon.Activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tools.com.techolabz.www.techolabzbeacon.R;
import tools.com.techolabz.www.techolabzbeacon.Service.BluetoothLeConnectService;
import tools.com.techolabz.www.techolabzbeacon.UTILS.Converter;
import tools.com.techolabz.www.techolabzbeacon.UTILS.SampleGattAttributes;
import tools.com.techolabz.www.techolabzbeacon.UTILS.UrlUtils;

/**
 * Acts as the click listener for every button wired in onCreate, and onClick dispatches on the
 * view id.
 */
public class ECDeviceConnect extends AppCompatActivity implements View.OnClickListener {
    //Local
    //Connecting service
    private BluetoothLeConnectService mBluetoothLeConnectService;
    /**
     * The one characteristic that currently has a notification enabled. readDataFromCharacteristic
     * switches it off before the next read and replaces it, so this field tracks at most one
     * notification at a time.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    /**
     * Address from the launching intent. It is used for the first connect once the service binds
     * and again on each resume.
     */
    private String S_DeviceAddress;
    /**
     * Set only by the connected and disconnected broadcasts. It gates both the read button and
     * readAllData.
     */
    private boolean mDeviceConnected; //FALSE
    private Context context = this;

    //Checkers
    private static String writeCompleteURL;

    //Counters
    public static int urlLength = 0;
    /**
     * These statics are public so other classes can set them. This class only reads urlLast and
     * urlFirst, using them to restore the URL prefix and suffix spinners after a read.
     */
    public static byte urlLast = 0x00;
    public static byte urlFirst = 0x00;
    /**
     * Byte count of the encoded URL, computed by the URL button: the hex length halved, plus one
     * prefix byte, plus one more when a suffix byte is used. It becomes byte 0 of the settings
     * record when the URL is written.
     */
    public static int urlLengthLocal = 0;

    //Configuration Settings
    public byte[] settingConfigByte = null; //ALL DATA OF SETTING CONFIG.
    /**
     * Only read in this class. After a read they refill the main and subpath URL fields when they
     * are not null.
     */
    public static String convertedSubUrl = null;
    public static String convertedMainUrl = null;

    /**
     * These three hold the latest raw replies cached by the broadcast receiver. They are not
     * cleared before a new read, so a reply that arrives late leaves the previous value in place
     * when readAllData applies them.
     */
    private String dataUUID = null;//ALL DATA OF UUID
    private String dataiBeacon = null;//ALL DATA OF iBeacon UUID
    private byte[] urlDataInByte; //ALL DATA OF URL

    //Default Setting
    public static byte firstBit = 0x02; //Max Length Broadcasting
    /**
     * Together with firstBit these form the settings record in order: byte 0 URL length, byte 1
     * interval, byte 2 broadcast type, byte 3 power. The defaults apply until a read replaces
     * them, the slider updates fourthBit, and the settings button sends firstBit unchanged.
     */
    public static byte secondBit = 0x05; //Interval between Broadcast
    /**
     * Broadcast type code. onClick and readAllData use the same table (0x10 URL, 0x00 UID, 0x7F
     * alternating, 0x0F iBeacon, 0x55 off), so both places must change together.
     */
    public static byte thirdBit = 0x10; //Configuration of Eddystone URL
    public static byte fourthBit = 0x07; //Power Setting

    //Defining UI Objects
    private TextView uuid, deviceStatus,iBeaconUUIDview;
    private TextView completeURL,powerValue;
    private Spinner broadcastInterval, startUrl, endUrl;
    private LinearLayout hideConfig;
    private ScrollView showConfiguration;
    private EditText namespace, instanceNumber, mainUrl, subUrl,iBeaconUUID,iBeaconMajor,iBeaconMinor;
    private Button BT_ReadData, writeToUUID, writeToURL, writeToiBeacon;
    private RadioGroup broadcastType;
    private ProgressBar connectingBar;
    private SeekBar powerBar;
    private RadioButton broadcastUrl, broadcastUuid, eddyAlt, iBeacon, offBeacon;
    private ProgressDialog mProgressDialog = null;
    /**
     * Posts to the main thread. Every timed read, write and dialog close goes through it, and
     * onDestroy drops whatever is still queued.
     */
    private Handler mHandler = new Handler();

    //Constants
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    //Service Container
    private ArrayList<BluetoothGattService> mServices = new ArrayList<>();
    /**
     * Both lists are refilled on each service discovery. Writes search mServices and reads search
     * the flat mCharacteristics list, so neither finds anything before discovery.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<>();

    //Bluetooth Broadcasting Service Connection
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs once the bind from onCreate completes. A failed initialize closes the screen.
        // Otherwise the first connect is issued here, because onResume skips connecting while the
        // service is still null.
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeConnectService = ((BluetoothLeConnectService.LocalBinder) service).getService();
            if (!mBluetoothLeConnectService.initialize()) {
                Log.e("KD", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeConnectService.connect(S_DeviceAddress);
            // The dialog stays up until ACTION_GATT_CONNECTED dismisses it. It is the only
            // cancelable message, so the user can back out of a connect that never completes.
            displayDialog(context, "Connecting...");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes onResume skip its reconnect.
            mBluetoothLeConnectService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecdevice_connect);

        //Receiving data from previous activity
        Intent intent = getIntent();
        // Both extras come from the launching screen. The name is used only to title the toolbar.
        final String s_DeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        S_DeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);


        // Toolbar and connecting to Device
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setTitle(s_DeviceName);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BT_ReadData = (Button) findViewById(R.id.readData);
        BT_ReadData.setOnClickListener(this);

        // Reading stays disabled until ACTION_GATT_CONNECTED enables it.
        BT_ReadData.setEnabled(false);

        connectingBar = (ProgressBar) findViewById(R.id.progress);

        //Power bar changes
        powerBar = (SeekBar) findViewById(R.id.power);
        powerValue = (TextView) findViewById(R.id.powerValue);
        powerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider positions start at 0 while power levels start at 1. For example, progress
                // 6 gives level 7, which is shown as "0 dBm" and stored in fourthBit. readAllData
                // reverses this with setProgress(level - 1).
                int value = progress + 1;
                displaySeekbarValue(value);
                fourthBit = (byte) value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        //Broadcast interval
        broadcastInterval = (Spinner) findViewById(R.id.broadcastInterval);
        // A position in this list becomes the interval byte by adding one on write and subtracting
        // one on read, so the array order decides which byte each entry sends.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.single_spinner_value, getResources().getStringArray(R.array.broadcastInterval));
        broadcastInterval.setAdapter(adapter);

        hideConfig = (LinearLayout) findViewById(R.id.RCheckingBeacon);
        showConfiguration = (ScrollView) findViewById(R.id.configurationSetting);
        // The configuration stays hidden until a read button press on a connected device shows it,
        // and a disconnect hides it again.
        showConfiguration.setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.deviceAddress)).setText(S_DeviceAddress);

        uuid = (TextView) findViewById(R.id.uuid);
        deviceStatus = (TextView) findViewById(R.id.deviceStatus);

        //Writing the setting config
        findViewById(R.id.writeSetting).setOnClickListener(this);

        //Broadcasting Type
        broadcastType = (RadioGroup) findViewById(R.id.broadcastType);
        broadcastUrl = (RadioButton) findViewById(R.id.broadcastURL);
        broadcastUuid = (RadioButton) findViewById(R.id.broadcastUUID);
        eddyAlt = (RadioButton) findViewById(R.id.eddyAlt);
        iBeacon = (RadioButton) findViewById(R.id.iBeacon);
        offBeacon = (RadioButton) findViewById(R.id.offBeacon);

        //UUID Hunt
        namespace = (EditText) findViewById(R.id.string);
        instanceNumber = (EditText) findViewById(R.id.instanceId);
        final Button getInstanceId = (Button) findViewById(R.id.generateInstance);
        getInstanceId.setOnClickListener(this);

        //Checking URL
        startUrl = (Spinner) findViewById(R.id.urlStart);
        // The selected position here is sent as the URL prefix byte and looked up in
        // UrlUtils.URI_SCHEMES for display, so this array must keep the same order as that list.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.urlStart));
        startUrl.setAdapter(adapter1);

        endUrl = (Spinner) findViewById(R.id.urlEnd);
        // Likewise, the suffix position is sent as a byte and looked up in UrlUtils.URL_CODES, so
        // the array order must match that list.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.urlEnd));
        endUrl.setAdapter(adapter2);

        mainUrl = (EditText) findViewById(R.id.mainURL);
        subUrl = (EditText) findViewById(R.id.lastURL);
        completeURL = (TextView) findViewById(R.id.completeURL);

        // Both watchers are empty. The URL text is only read when the URL button is pressed.
        mainUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        subUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        //iBeaconUUID
        iBeaconUUID = (EditText) findViewById(R.id.iBeaconUUID);
        iBeaconMajor = (EditText) findViewById(R.id.iBeaconMajor);
        iBeaconMinor = (EditText) findViewById(R.id.iBeaconMinor);
        iBeaconUUIDview = (TextView) findViewById(R.id.iBeaconUUIDview);

        Button genrateiBeaconUUID = (Button) findViewById(R.id.generateiBeaconUUID);
        genrateiBeaconUUID.setOnClickListener(this);

        writeToiBeacon = (Button) findViewById(R.id.writeiBeaconUUID);
        writeToiBeacon.setOnClickListener(this);
        // Each write button starts disabled and is enabled only by its generate button once the
        // length checks pass.
        writeToiBeacon.setEnabled(false);

        findViewById(R.id.privacypolicy).setOnClickListener(this);

        //Generate URL
        findViewById(R.id.getURL).setOnClickListener(this);

        //Write Namespace and Instance
        writeToUUID = (Button) findViewById(R.id.writeBeaconUUID);
        writeToUUID.setOnClickListener(this);
        writeToUUID.setEnabled(false);

        //WRITE URL TO Eddystone
        writeToURL = (Button) findViewById(R.id.writeBeaconURL);
        writeToURL.setOnClickListener(this);
        writeToURL.setEnabled(false);

        Intent gattServiceIntent = new Intent(this, BluetoothLeConnectService.class);
        // Binding with BIND_AUTO_CREATE starts the service if needed, and connecting continues in
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only while the screen is in the foreground. Broadcasts sent
        // while paused, including replies to reads still queued in mHandler, are not received.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeConnectService != null) {
            // When the user returns to the screen, this asks the bound service to reconnect to the
            // same address.
            boolean result = mBluetoothLeConnectService.connect(S_DeviceAddress);
            Log.d("KD", "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered after
        // the screen pauses.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending reads, writes and dialog closings are dropped with the screen.
        mHandler.removeCallbacksAndMessages(null);
        dismissDialog();
        // Unbinding after the queued steps are removed keeps any step from reaching the service
        // once it is released.
        unbindService(mServiceConnection);
        mBluetoothLeConnectService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Updating State of Device Connection
    private void updateConnectionState(final int resourceId) {
        // The text is set through runOnUiThread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceStatus.setText(resourceId);
            }
        });
    }

    /**
     * Lists every action the receiver handles. An action that is not added here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeConnectService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_UUID_DATA);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_URL_DATA);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_iBEACON_DATA);
        intentFilter.addAction(BluetoothLeConnectService.ACTION_SETTING_DATA);
        return intentFilter;
    }

    //Callback when Activity is connected or disconnected as per ACTIONS
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeConnectService.ACTION_GATT_CONNECTED.equals(action)) {
                // Closes the "Connecting..." dialog shown from onServiceConnected.
                dismissDialog();
                mDeviceConnected = true;
                BT_ReadData.setEnabled(true);
                updateConnectionState(R.string.connected);
            } else if (BluetoothLeConnectService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A disconnect returns the screen to its state before a read: the configuration is
                // hidden, the read prompt is shown and reading is disabled.
                BT_ReadData.setEnabled(false);
                showConfiguration.setVisibility(View.INVISIBLE);
                hideConfig.setVisibility(View.VISIBLE);
                connectingBar.setVisibility(View.INVISIBLE);
                mDeviceConnected = false;
                updateConnectionState(R.string.disconnected);
            } else if (BluetoothLeConnectService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Service discovery triggers the service check, which also fills mServices and
                // mCharacteristics for all later reads and writes.
                checkTecholabzBeacon(mBluetoothLeConnectService.getSupportedGattServices());
            } else if (BluetoothLeConnectService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Generic data is only logged. The values that readAllData uses come from the
                // typed actions below.
                Log.d("KD ACTUAL", intent.getStringExtra(BluetoothLeConnectService.ACTUAL_DATA));
                Log.d("KD CONVERTED", intent.getStringExtra(BluetoothLeConnectService.CONVERTED_DATA));
            } else if (BluetoothLeConnectService.ACTION_UUID_DATA.equals(action)) {
                Log.d("KD UUID", intent.getStringExtra(BluetoothLeConnectService.ACTUAL_DATA) + "");
                // UID and iBeacon values arrive as strings, while URL and settings values arrive
                // as byte arrays.
                dataUUID = intent.getStringExtra(BluetoothLeConnectService.ACTUAL_DATA);
            } else if (BluetoothLeConnectService.ACTION_iBEACON_DATA.equals(action)) {
                Log.d("KD iBeacon", intent.getStringExtra(BluetoothLeConnectService.ACTUAL_DATA));
                dataiBeacon = intent.getStringExtra(BluetoothLeConnectService.ACTUAL_DATA);
            } else if (BluetoothLeConnectService.ACTION_URL_DATA.equals(action)) {
                // Concatenating a byte array into a string logs its object identity, not its
                // contents.
                Log.d("KD URL", intent.getByteArrayExtra(BluetoothLeConnectService.ACTUAL_DATA) + "");
                urlDataInByte = intent.getByteArrayExtra(BluetoothLeConnectService.ACTUAL_DATA);
            } else if (BluetoothLeConnectService.ACTION_SETTING_DATA.equals(action)) {
                Log.d("KD DEFAULT", intent.getByteArrayExtra(BluetoothLeConnectService.ACTUAL_DATA) + "");
                settingConfigByte = intent.getByteArrayExtra(BluetoothLeConnectService.ACTUAL_DATA);
            }
        }
    };

    //Checking Techolabz Beacon
    private void checkTecholabzBeacon(List<BluetoothGattService> beaconService) {
        // Collects every service UUID and, in the same pass, flattens all characteristics into
        // mCharacteristics. If the expected service UUID from SampleGattAttributes is absent, it
        // disconnects, shows a toast and closes the screen. The lists are filled before that check
        // in either case.
        ArrayList<UUID> serviceUUID = new ArrayList<UUID>();
        mServices.clear();
        mCharacteristics.clear();
        for (BluetoothGattService gattservice : beaconService) {
            mServices.add(gattservice);
            serviceUUID.add(gattservice.getUuid());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattservice.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                mCharacteristics.add(gattCharacteristic);
            }
        }
        Log.d("KD", "Techolabz beacon : " + serviceUUID.contains(UUID.fromString(SampleGattAttributes.TECHOLABZ_SERVICE)));

        if (!serviceUUID.contains(UUID.fromString(SampleGattAttributes.TECHOLABZ_SERVICE))) {
            mBluetoothLeConnectService.disconnect();
            Toast.makeText(context, "This is not a Techolabz Beacon !", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case handles one button. Generate buttons validate text and enable a write button,
        // write buttons send data to the device, and the read button starts readAllData.
        switch (v.getId()) {
            case R.id.writeSetting:
                //Writing
                if (broadcastType.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(context, "Select broadcast type", Toast.LENGTH_SHORT).show();
                } else {
                    // selected radio button from radioGroup
                    int selectedId = broadcastType.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    RadioButton radioButton = (RadioButton) findViewById(selectedId);
                    //Getting Type of Broadcast in Binary
                    if (radioButton.getText().equals("Eddystone URL")) {
                        // The type is chosen by comparing the button label text, so these strings
                        // must match the layout labels exactly. A label that matches none of them
                        // leaves thirdBit as it was.
                        thirdBit = 0x10;//16
                    } else if (radioButton.getText().equals("Eddystone UID")) {
                        thirdBit = 0x00;
                    } else if (radioButton.getText().equals("Eddystone UID,URL and iBeacon Alternate")) {
                        thirdBit = 0x7F;//127
                    } else if (radioButton.getText().equals("iBeacon UUID")) {
                        thirdBit = 0x0F;//15
                    } else if (radioButton.getText().equals("Broadcast OFF")) {
                        thirdBit = 0x55;//85
                    }
                    // Sends firstBit unchanged (the default 0x02 or the value last read), the
                    // interval position plus one, and the slider progress plus one. For example,
                    // position 2 and progress 4 send interval 3 and power 5.
                    setTheDefaultSetting(firstBit, (byte) (broadcastInterval.getSelectedItemId() + 1), thirdBit, (byte) (powerBar.getProgress() + 1));
                }
                break;
            case R.id.generateInstance:

                // Inputs are trimmed and empty fields are reported first. After that, exact
                // lengths are required: 20 hex characters for the 10-byte namespace and 12 for the
                // 6-byte instance, as the toast states.
                if (namespace.getText().toString().trim().equals("") || instanceNumber.getText().toString().trim().equals("")) {
                    Toast.makeText(context, "10 Bytes Namespace and 6 bytes Instance ID needed", Toast.LENGTH_SHORT).show();
                } else {
                    if (namespace.getText().toString().trim().length() == 20 && instanceNumber.getText().toString().trim().length() == 12) {
                        String S_namespace = namespace.getText().toString().trim();
                        String S_instanceId = instanceNumber.getText().toString().trim();
                        // The "0x" prefix is only for display. writeBeaconUUID rebuilds the text
                        // without it.
                        String completeUUID = "0x" + S_namespace + S_instanceId;
                        uuid.setText(completeUUID);
                        writeToUUID.setEnabled(true);
                    } else {
                        Toast.makeText(context, "10 Bytes Namespace and 6 bytes Instance ID needed", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.generateiBeaconUUID:
                // Lengths are counted without trimming: 32 characters for the 16-byte UUID and 4
                // each for the 2-byte major and minor, 40 in total. A failed check also disables
                // the write button.
                if (iBeaconUUID.getText().toString().length() != 32 || iBeaconMajor.getText().toString().length() != 4 || iBeaconMinor.getText().toString().length() != 4) {
                    writeToiBeacon.setEnabled(false);
                    Toast.makeText(context, "16 Bytes UUID, 2 bytes Major no. and 2 bytes Minor no.", Toast.LENGTH_SHORT).show();
                } else {
                    String tempUUID = "0x" + iBeaconUUID.getText().toString() + iBeaconMajor.getText().toString() + iBeaconMinor.getText().toString();
                    iBeaconUUIDview.setText(tempUUID);
                    writeToiBeacon.setEnabled(true);
                }
                break;
            case R.id.getURL:
                if (mainUrl.getText().toString().trim().equals("")) {
                    Toast.makeText(context, "Enter main url", Toast.LENGTH_SHORT).show();
                } else {
                    String url = null;
                    // Looks up the suffix text for the selected end position. The entry "no
                    // suffix" chooses the branch that sends no suffix byte.
                    String check_suffix = UrlUtils.URL_CODES.get((int) endUrl.getSelectedItemId());
                    if (check_suffix == "no suffix") {
                        // Without a suffix byte, the two fields may hold up to 17 characters
                        // together, measured before trimming. For example, 10 + 7 passes, while 10
                        // + 8 is refused and leaves url null.
                        if (mainUrl.getText().toString().length() + subUrl.getText().toString().length() <= 17) {

                            url = UrlUtils.URI_SCHEMES.get((int) startUrl.getSelectedItemId()) + mainUrl.getText().toString().trim() + subUrl.getText().toString().trim();
                            completeURL.setText(url);
                            //Converting to Hex
                            String first = String.format("%02X", startUrl.getSelectedItemId());
                            String main = Converter.strToHex(mainUrl.getText().toString().trim());
                            String end = Converter.strToHex(subUrl.getText().toString().trim());

                            Log.d("SM main and end length", main.length() + "|" + end.length());

                            // The hex string is built as prefix, main part, then subpath, and
                            // writeCharacteristicData later turns it into bytes.
                            writeCompleteURL = first + main + end;
                            // Halving the hex length counts bytes, and one is added for the prefix
                            // byte. Hex lengths of 8 and 4 give 12 / 2 + 1 = 7.
                            urlLengthLocal = (main.length() + end.length()) / 2 + 1;

                        } else {
                            Toast.makeText(context, "Total Bytes 18 (1 Byte Prefix and 17 bytes URL characters)", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With a suffix byte the limit drops to 16 characters, so the total stays
                        // at 18 bytes, as the toast states.
                        if (mainUrl.getText().toString().length() + subUrl.getText().toString().length() <= 16) {
                            url = UrlUtils.URI_SCHEMES.get((int) startUrl.getSelectedItemId()) + mainUrl.getText().toString().trim()
                                    + UrlUtils.URL_CODES.get((int) endUrl.getSelectedItemId()) + subUrl.getText().toString().trim();
                            completeURL.setText(url);

                            String first = String.format("%02X", startUrl.getSelectedItemId());
                            String main = Converter.strToHex(mainUrl.getText().toString().trim());
                            String last = String.format("%02X", endUrl.getSelectedItemId());
                            String end = Converter.strToHex(subUrl.getText().toString().trim());

                            Log.d("SM main and end length", main.length() + "|" + end.length());

                            // The suffix byte goes between the main part and the subpath, in the
                            // same order as the displayed URL.
                            writeCompleteURL = first + main + last + end;
                            // Two bytes are added here, one for the prefix and one for the suffix.
                            // Hex lengths of 8 and 4 give 12 / 2 + 2 = 8.
                            urlLengthLocal = (main.length() + end.length()) / 2 + 2;
                        } else {
                            Toast.makeText(context, "Total Bytes 18 (1 Byte Prefix, 1 Byte Suffix and 16 bytes URL characters)", Toast.LENGTH_SHORT).show();
                        }
                    }
                    Log.d("SM Length", urlLength + "|" + urlLengthLocal);

                    // url stays null whenever a length check failed, which disables writing. In
                    // that case writeCompleteURL and urlLengthLocal keep their earlier values.
                    if (url != null) {
                        writeToURL.setEnabled(true);
                    } else {
                        writeToURL.setEnabled(false);
                    }
                }
                break;
            case R.id.readData:
                // The configuration is shown right after the read starts. The values fill in
                // later, when the four-second step of readAllData runs.
                if (mDeviceConnected) {
                    readAllData();
                    hideConfig.setVisibility(View.INVISIBLE);
                    showConfiguration.setVisibility(View.VISIBLE);
                } else {
                    showConfiguration.setVisibility(View.INVISIBLE);
                    hideConfig.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Connect to the device", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.privacypolicy:
                String url = "http://www.beacon-vendor.example/privacypolicy.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;

            case R.id.writeBeaconURL:
                //Writing URL to service

                Log.d("SM Writing URL", writeCompleteURL);
                Log.d("SM Writing URL Length", urlLengthLocal + "");

                displayDialog(context, "Writing URL...");

                // The URL bytes are written now. setTheDefaultSetting then writes the settings
                // record two seconds later with urlLengthLocal as byte 0, so the device receives
                // the length of the URL just sent. That call also replaces the dialog message and
                // closes the dialog after three seconds.
                writeCharacteristicData(writeCompleteURL, SampleGattAttributes.URL_CONFIG);
                setTheDefaultSetting((byte) urlLengthLocal, (byte) (broadcastInterval.getSelectedItemId() + 1), thirdBit, (byte) (powerBar.getProgress() + 1));
                break;
            case R.id.writeBeaconUUID:
                //Writing UUID to service
                displayDialog(context, "Writing UID");

                // The fields are read again at click time, so the text written is whatever they
                // hold now, without the "0x" prefix.
                String S_namespace = namespace.getText().toString().trim();
                String S_instanceId = instanceNumber.getText().toString().trim();
                String completeUUID = S_namespace + S_instanceId;

                writeCharacteristicData(completeUUID, SampleGattAttributes.UUID_CONFIG);

                // No completion callback is used here; the dialog simply closes after two seconds.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        dismissDialog();
                    }
                }, 2000);

                break;

            case R.id.writeiBeaconUUID:
                //Writing iBeacon UUID to service
                displayDialog(context, "Writing iBeacon UUID");

                // The write runs after two seconds and checks the combined length again, because
                // the fields may have changed since the generate check. The dialog closes one
                // second after that.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        String completeiBeacon = iBeaconUUID.getText().toString() + iBeaconMajor.getText().toString() + iBeaconMinor.getText().toString();
                        if (completeiBeacon.length() != 40) {
                            Toast.makeText(context, "16 Bytes UUID, 2 bytes Major no. and 2 bytes Minor no.", Toast.LENGTH_SHORT).show();
                        } else {
                            writeCharacteristicData(completeiBeacon, SampleGattAttributes.iBEACON_SETTING);
                        }
                    }
                }, 2000);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        dismissDialog();
                    }
                }, 3000);

                break;
            default:
                break;
        }

    }

    //Reading All the Data From Service after some delay
    public void readAllData() {
        // Steps are spaced one second apart so each read request goes out on its own: settings at
        // once, then UID, URL and iBeacon at 1, 2 and 3 seconds. Replies land in the receiver's
        // fields, the step at 4 seconds applies them to the screen, and the dialog closes at 5
        // seconds. A reply that arrives after the 4-second step is not shown until the next read.
        if (mDeviceConnected) {
            displayDialog(context, "Reading data...");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    readDataFromCharacteristic(SampleGattAttributes.DEFAULT_CONFIG);
                }
            });
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    readDataFromCharacteristic(SampleGattAttributes.UUID_CONFIG);
                }
            }, 1000);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    readDataFromCharacteristic(SampleGattAttributes.URL_CONFIG);
                }
            }, 2000);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    readDataFromCharacteristic(SampleGattAttributes.iBEACON_SETTING);
                }
            }, 3000);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Fewer than four settings bytes, or none at all, means the settings reply did
                    // not arrive in time. The alert then closes the screen when confirmed.
                    if (settingConfigByte != null && settingConfigByte.length >= 4) {
                        // After a good read the read button is removed, so it cannot be pressed
                        // again on this screen.
                        BT_ReadData.setVisibility(View.GONE);
                        firstBit = settingConfigByte[0];
                        secondBit = settingConfigByte[1];
                        thirdBit = settingConfigByte[2];
                        fourthBit = settingConfigByte[3];

                        Log.d("KD Default Data", String.format("%02x URL Length : Converted Byte = ", settingConfigByte[0]) + "Actual Byte - " + firstBit + " | " +
                                String.format("\n%02x Interval of Broadcast : Converted Byte = ", settingConfigByte[1]) + "Actual Byte - " + secondBit + " | " +
                                String.format("\n%02x URL or UUID : Converted Byte = ", settingConfigByte[2]) + "Actual Byte - " + thirdBit + " | " +
                                String.format("\n%02x Power Level : Converted Byte = ", settingConfigByte[3]) + "Actual Byte - " + fourthBit);

                        // The first settings byte is the URL length used to decode urlDataInByte
                        // below. A value of 0 skips restoring the URL.
                        urlLength = firstBit;
                        // Bytes are signed, so the range check also rejects negative values before
                        // one becomes a spinner position. For example, interval 3 selects position
                        // 2.
                        if (secondBit >= 1 && secondBit <= broadcastInterval.getCount()) {
                            broadcastInterval.setSelection(secondBit - 1);
                        }

                        // Reverse of the table in the write-settings case. An unknown byte leaves
                        // the radio group unchanged.
                        if (settingConfigByte[2] == 0x00) {
                            broadcastUuid.setChecked(true);
                        } else if (settingConfigByte[2] == 0x10) {
                            broadcastUrl.setChecked(true);
                        } else if (settingConfigByte[2] == 0x7F) {
                            eddyAlt.setChecked(true);
                        } else if (settingConfigByte[2] == 0x0F) {
                            iBeacon.setChecked(true);
                        } else if (settingConfigByte[2] == 0x55) {
                            offBeacon.setChecked(true);
                        }

                        // Level 0 is skipped because it would give progress -1. Level 7 sets
                        // progress 6 and the "0 dBm" label.
                        if (fourthBit != 0x00) {
                            displaySeekbarValue(fourthBit);
                            powerBar.setProgress(fourthBit - 1);
                        }

                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("ALERT")
                                .setMessage("Device not able to read the values properly do as follows,\n\n1. Reset Device\n2. Connect")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                    // The UID string is split at 20 and 32 characters into namespace and instance,
                    // the same lengths the generate check requires.
                    if (dataUUID != null && dataUUID.length() >= 32) {
                        namespace.setText(dataUUID.substring(0, 20));
                        instanceNumber.setText(dataUUID.substring(20, 32));
                    }

                    if (urlDataInByte != null && urlLength != 0) {
                        // decodeUrl is called here only to build the log text.
                        Log.d("KD Default Data", UrlUtils.decodeUrl(urlDataInByte, urlLength));

                        // The range checks keep a negative or too-large byte in urlFirst or
                        // urlLast from selecting a position that does not exist.
                        if (urlFirst >= 0 && urlFirst < startUrl.getCount()) {
                            startUrl.setSelection(urlFirst);
                        }
                        if (urlLast >= 0 && urlLast < endUrl.getCount()) {
                            endUrl.setSelection(urlLast);
                        }

                        if (convertedMainUrl != null) {
                            mainUrl.setText(convertedMainUrl);
                        }
                        if (convertedSubUrl != null) {
                            subUrl.setText(convertedSubUrl);
                        }
                    }
                    // The string is split at 32, 36 and 40 characters into UUID, major and minor,
                    // matching the lengths the generate check requires.
                    if (dataiBeacon != null && dataiBeacon.length() >= 40) {
                        iBeaconUUID.setText(dataiBeacon.substring(0, 32));
                        iBeaconMajor.setText(dataiBeacon.substring(32, 36));
                        iBeaconMinor.setText(dataiBeacon.substring(36, 40));
                    }
                }
            }, 4000);

            // The dialog closes one second after the values are applied, whether or not the read
            // succeeded.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, 5000);
        }
    }

    /**
     * The parameters shadow the static fields of the same names, so the statics firstBit through
     * fourthBit are not changed here. The four bytes are written as given after two seconds, and
     * the dialog closes after three. For example, URL length 7, interval 3, type 0x10 and power 5
     * go out as 07 03 10 05.
     */
    public void setTheDefaultSetting(final byte firstBit, final byte secondBit, final byte thirdBit, final byte fourthBit) {

        final byte data[] = {firstBit, secondBit, thirdBit, fourthBit};
        Log.d("KD Setting Write: ", Converter.convertToHex(data) + " | " + firstBit + " | " + secondBit + " | " + thirdBit + " | " + fourthBit);

        displayDialog(context, "Writing settings...");
        mHandler.postDelayed(new Runnable() {
            public void run() {
                writeCharacteristicData(data, SampleGattAttributes.DEFAULT_CONFIG);
            }
        }, 2000);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                dismissDialog();
            }
        }, 3000);
    }

    //Writing to Characteristic
    public void writeCharacteristicData(String data, String writeUUID) {
        // An empty string writes nothing and shows no message. Otherwise the hex text is converted
        // to bytes and written to every characteristic with the given UUID in every discovered
        // service, with one toast per match saying whether the service accepted the write.
        if (!data.equals("")) {
            for (BluetoothGattService gattService : mServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().equals(UUID.fromString(writeUUID))) {
                        if (mBluetoothLeConnectService.writeCharacteristic(gattCharacteristic, Converter.hexStringToByteArray(data))) {
                            Toast.makeText(context, "Data written successful", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "No data to write", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same search as the string overload but sends the bytes as given. A null array
     * writes nothing.
     */
    public void writeCharacteristicData(byte[] data, String writeUUID) {
        if (data != null) {
            for (BluetoothGattService gattService : mServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().equals(UUID.fromString(writeUUID))) {
                        if (mBluetoothLeConnectService.writeCharacteristic(gattCharacteristic, data)) {
                            Toast.makeText(context, "Data written successful", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "No data to write", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    //Reading from Characteristic
    private void readDataFromCharacteristic(String stringChar) {
        // For each characteristic with the UUID, a readable one gets a read request after any
        // previously enabled notification is switched off. A notifying one then becomes the single
        // tracked notification. The value itself arrives later as a broadcast.
        for (BluetoothGattCharacteristic gattCharacteristic : mCharacteristics) {
            if (gattCharacteristic.getUuid().equals(UUID.fromString(stringChar))) {
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    if (mBluetoothGattCharacteristic != null) {
                        mBluetoothLeConnectService.setCharacteristicNotification(mBluetoothGattCharacteristic, false);
                        mBluetoothGattCharacteristic = null;
                    }
                    mBluetoothLeConnectService.readCharacteristic(gattCharacteristic);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    mBluetoothGattCharacteristic = gattCharacteristic;
                    mBluetoothLeConnectService.setCharacteristicNotification(gattCharacteristic, true);
                }
            }
        }
    }

    private ProgressDialog displayDialog(Context context, String msg) {
        // An empty message falls back to "Wait...".
        if (msg.equals("")) {
            msg = "Wait...";
        }
        // One dialog is created on first use and then reused, so a later call only changes the
        // message of the dialog already showing.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(msg);
        // Only the connect dialog can be cancelled by the user. Read and write dialogs close on
        // their timers.
        if (msg.equals("Connecting...")) {
            mProgressDialog.setCancelable(true);
        } else {
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    private void dismissDialog() {
        // The null check covers timed dismiss calls that run before any dialog has been created.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Maps power levels 1 to 8 to their labels. Any other level sets the text to null, which
     * leaves the label empty.
     */
    public void displaySeekbarValue(int i) {
        String setValue = null;
        if (i == 1) {
            setValue = "-18 dBm";
        } else if (i == 2) {
            setValue = "-12 dBm";
        } else if (i == 3) {
            setValue = "-6 dBm";
        } else if (i == 4) {
            setValue = "-3 dBm";
        } else if (i == 5) {
            setValue = "-2 dBm";
        } else if (i == 6) {
            setValue = "-1 dBm";
        } else if (i == 7) {
            setValue = "0 dBm";
        } else if (i == 8) {
            setValue = "3 dBm";
        }
        powerValue.setText(setValue);
    }
}
