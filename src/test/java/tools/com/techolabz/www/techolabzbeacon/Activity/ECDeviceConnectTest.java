/*
 * Drives ECDeviceConnect end to end under Robolectric: each test builds a beacon holding given
 * characteristic values, launches the screen with a name and address, brings the link up, then
 * clicks, types and advances the main looper before checking views, toasts, dialogs and the bytes
 * the beacon now holds. The helpers keep one order, launch then connect then act, and most actions
 * are followed by idle so posted work and broadcasts get delivered. Values read from the beacon
 * reach the form through BluetoothLeConnectService broadcasts, and written values are checked as
 * raw bytes with beacon.value.
 */
package tools.com.techolabz.www.techolabzbeacon.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Launcher;
import standin.StandInBeacon;
import tools.com.techolabz.www.techolabzbeacon.R;
import tools.com.techolabz.www.techolabzbeacon.UTILS.Converter;
import tools.com.techolabz.www.techolabzbeacon.UTILS.SampleGattAttributes;

@RunWith(RobolectricTestRunner.class)
public class ECDeviceConnectTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * 16 bytes; after a read the first 10 fill the namespace field and the last 6 the instance
     * field.
     */
    private static final String UID = "00112233445566778899AABBCCDDEEFF";
    /**
     * 20 bytes: a 16-byte UUID then 2 bytes each of major and minor, shown after a read as
     * 0102...0F10, 1112 and 1314.
     */
    private static final String IBEACON = "0102030405060708090A0B0C0D0E0F1011121314";
    //https://www. abc .com/ de
    private static final byte[] URL = {1, 'a', 'b', 'c', 0, 'd', 'e'};

    private StandInBeacon beacon;
    private ECDeviceConnect activity;

    //Launches the screen as the scanning screen would, for a beacon holding these values
    private void launch(String service, byte[] setting, byte[] url) {
        // The hex constants become raw byte arrays, which the screen shows back as hex after a
        // read.
        beacon = new StandInBeacon(ADDRESS, service, setting, Converter.hexStringToByteArray(UID), url,
                Converter.hexStringToByteArray(IBEACON));
        // Launcher binds the real service first, so the screen's connectGatt reaches the beacon's
        // interceptor, but the link stays down until beacon.connect().
        activity = Launcher.launch("My beacon", ADDRESS);
    }

    //Then brings up the beacon's link
    private void connect(String service, byte[] setting, byte[] url) {
        launch(service, setting, url);
        beacon.connect();
        // idle(0) runs what the connection callback posted to the main looper, including delivery
        // of the broadcasts to the screen.
        Launcher.idle(0);
    }

    private void connect() {
        // Setting record: 7 is the URL byte count (URL holds 7 bytes), 3 the interval, 0x10 the
        // URL broadcast type and 4 the power; readFillsTheForm sees these as interval position 2,
        // the URL radio and power progress 3.
        connect(SampleGattAttributes.TECHOLABZ_SERVICE, new byte[]{7, 3, 0x10, 4}, URL);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        Launcher.idle(0);
    }

    //Fills prefix, main, suffix and sub, then presses Generate
    private void generateUrl(int prefix, String main, int suffix, String sub) {
        ((Spinner) view(R.id.urlStart)).setSelection(prefix);
        type(R.id.mainURL, main);
        ((Spinner) view(R.id.urlEnd)).setSelection(suffix);
        type(R.id.lastURL, sub);
        click(R.id.getURL);
    }

    private void read() {
        click(R.id.readData);
        // Four seconds of looper time let any work the screen schedules with a delay after the
        // read click finish before the checks.
        Launcher.idle(4000);
    }

    @Test
    public void connectsShowsStatusAndLosesLink() {
        // An all-zero setting record is enough because this test never reads it.
        launch(SampleGattAttributes.TECHOLABZ_SERVICE, new byte[4], URL);
        assertEquals("My beacon", ((Toolbar) view(R.id.toolbar)).getTitle());
        assertEquals(ADDRESS, text(R.id.deviceAddress));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting...", shadowOf(dialog).getMessage());
        // Reading stays disabled until the link is up.
        assertFalse(view(R.id.readData).isEnabled());

        beacon.connect();
        Launcher.idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.connected), text(R.id.deviceStatus));
        assertTrue(view(R.id.readData).isEnabled());

        click(R.id.readData);
        assertEquals(View.VISIBLE, view(R.id.configurationSetting).getVisibility());
        beacon.disconnect();
        Launcher.idle(0);
        assertEquals(activity.getString(R.string.disconnected), text(R.id.deviceStatus));
        assertFalse(view(R.id.readData).isEnabled());
        // Losing the link disables reading, hides the configuration form and shows RCheckingBeacon
        // again.
        assertEquals(View.INVISIBLE, view(R.id.configurationSetting).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.RCheckingBeacon).getVisibility());
    }

    @Test
    public void rejectsDeviceWithoutBeaconService() {
        // Any service UUID other than TECHOLABZ_SERVICE, here the standard Battery Service, makes
        // the screen toast and finish.
        connect("0000180f-0000-1000-8000-00805f9b34fb", new byte[4], URL);
        assertEquals("This is not a Techolabz Beacon !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readFillsTheForm() {
        connect();
        read();
        // After a successful read the read button is removed from the layout, not just disabled.
        assertEquals(View.GONE, view(R.id.readData).getVisibility());
        assertEquals(2, ((Spinner) view(R.id.broadcastInterval)).getSelectedItemPosition());
        assertTrue(((RadioButton) view(R.id.broadcastURL)).isChecked());
        assertEquals(3, ((SeekBar) view(R.id.power)).getProgress());
        assertEquals("-3 dBm", text(R.id.powerValue));
        assertEquals("00112233445566778899", text(R.id.string));
        assertEquals("AABBCCDDEEFF", text(R.id.instanceId));
        assertEquals(1, ((Spinner) view(R.id.urlStart)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(R.id.urlEnd)).getSelectedItemPosition());
        assertEquals("abc", text(R.id.mainURL));
        assertEquals("de", text(R.id.lastURL));
        assertEquals("0102030405060708090A0B0C0D0E0F10", text(R.id.iBeaconUUID));
        assertEquals("1112", text(R.id.iBeaconMajor));
        assertEquals("1314", text(R.id.iBeaconMinor));
    }

    @Test
    public void readsUrlWithoutSuffix() {
        connect(SampleGattAttributes.TECHOLABZ_SERVICE, new byte[]{7, 1, 0x10, 1}, new byte[]{2, 'a', 'b', 'c', 'd', 'e', 'f'});
        read();
        assertEquals(2, ((Spinner) view(R.id.urlStart)).getSelectedItemPosition());
        assertEquals("no suffix", ((Spinner) view(R.id.urlEnd)).getSelectedItem());
        assertEquals("abcdef", text(R.id.mainURL));
        assertEquals("", text(R.id.lastURL));
    }

    @Test
    public void shortSettingsRecordAlertsAndFinishes() {
        // A two-byte record, shorter than its four fields, brings up an alert whose positive
        // button finishes the screen.
        connect(SampleGattAttributes.TECHOLABZ_SERVICE, new byte[]{7, 1}, URL);
        read();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void writesSettings() {
        connect();
        ((RadioButton) view(R.id.iBeacon)).setChecked(true);
        ((Spinner) view(R.id.broadcastInterval)).setSelection(2);
        ((SeekBar) view(R.id.power)).setProgress(5);
        // Written values are one above the positions: interval position 2 writes 3 and power
        // progress 5 writes 6; the iBeacon radio writes type 0x0F and the first byte is
        // ECDeviceConnect.firstBit.
        click(R.id.writeSetting);
        Launcher.idle(2000);
        assertArrayEquals(new byte[]{ECDeviceConnect.firstBit, 3, 0x0F, 6}, beacon.value(SampleGattAttributes.DEFAULT_CONFIG));
        assertEquals("Data written successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writesEddystoneUid() {
        connect();
        type(R.id.string, "A0A1A2A3A4A5A6A7A8A9");
        type(R.id.instanceId, "B0B1B2B3B4B5");
        click(R.id.generateInstance);
        // 10 plus 6 bytes give 32 hex digits behind 0x; the beacon receives 16 raw bytes, which
        // convertToHex turns back for comparison.
        assertEquals("0xA0A1A2A3A4A5A6A7A8A9B0B1B2B3B4B5", text(R.id.uuid));
        assertTrue(view(R.id.writeBeaconUUID).isEnabled());
        click(R.id.writeBeaconUUID);
        assertEquals("A0A1A2A3A4A5A6A7A8A9B0B1B2B3B4B5", Converter.convertToHex(beacon.value(SampleGattAttributes.UUID_CONFIG)));
    }

    @Test
    public void writesEddystoneUrl() {
        connect();
        generateUrl(3, "site", 7, "x");
        assertEquals("https://site.comx", text(R.id.completeURL));
        assertTrue(view(R.id.writeBeaconURL).isEnabled());
        click(R.id.writeBeaconURL);
        assertArrayEquals(new byte[]{3, 's', 'i', 't', 'e', 7, 'x'}, beacon.value(SampleGattAttributes.URL_CONFIG));
        Launcher.idle(2000);
        // Two seconds later the setting record's first byte holds the URL byte count, 7 here.
        assertEquals(7, beacon.value(SampleGattAttributes.DEFAULT_CONFIG)[0]);
    }

    @Test
    public void writesEddystoneUrlWithoutSuffix() {
        connect();
        // Suffix 14 is no suffix: no code byte is written and main and sub join, giving 5 bytes
        // and a count of 5.
        generateUrl(0, "ab", 14, "cd");
        assertEquals("http://www.abcd", text(R.id.completeURL));
        click(R.id.writeBeaconURL);
        assertArrayEquals(new byte[]{0, 'a', 'b', 'c', 'd'}, beacon.value(SampleGattAttributes.URL_CONFIG));
        Launcher.idle(2000);
        assertEquals(5, beacon.value(SampleGattAttributes.DEFAULT_CONFIG)[0]);
    }

    @Test
    public void writesIBeacon() {
        connect();
        type(R.id.iBeaconUUID, "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
        type(R.id.iBeaconMajor, "0A0B");
        type(R.id.iBeaconMinor, "0C0D");
        click(R.id.generateiBeaconUUID);
        assertEquals("0xF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF0A0B0C0D", text(R.id.iBeaconUUIDview));
        assertTrue(view(R.id.writeiBeaconUUID).isEnabled());
        click(R.id.writeiBeaconUUID);
        Launcher.idle(2000);
        assertEquals("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF0A0B0C0D", Converter.convertToHex(beacon.value(SampleGattAttributes.iBEACON_SETTING)));
    }

    @Test
    public void rejectsIncompleteInput() {
        connect();
        byte[] setting = beacon.value(SampleGattAttributes.DEFAULT_CONFIG);
        click(R.id.writeSetting);
        assertEquals("Select broadcast type", ShadowToast.getTextOfLatestToast());
        Launcher.idle(2000);
        // With no broadcast type chosen the screen only toasts, and the record is unchanged even
        // after the delay.
        assertArrayEquals(setting, beacon.value(SampleGattAttributes.DEFAULT_CONFIG));

        // 18 hex digits are 9 bytes, one short of the namespace.
        type(R.id.string, "A0A1A2A3A4A5A6A7A8");
        type(R.id.instanceId, "B0B1B2B3B4B5");
        click(R.id.generateInstance);
        assertEquals("10 Bytes Namespace and 6 bytes Instance ID needed", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.writeBeaconUUID).isEnabled());

        click(R.id.getURL);
        assertEquals("Enter main url", ShadowToast.getTextOfLatestToast());
        // The limit is 18 bytes: with a suffix 16 characters fit and here there are 17; without
        // one 17 fit and the next call has 18.
        generateUrl(0, "abcdefghijklmnop", 0, "q");
        assertEquals("Total Bytes 18 (1 Byte Prefix, 1 Byte Suffix and 16 bytes URL characters)", ShadowToast.getTextOfLatestToast());
        generateUrl(0, "abcdefghijklmnop", 14, "qr");
        assertEquals("Total Bytes 18 (1 Byte Prefix and 17 bytes URL characters)", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.writeBeaconURL).isEnabled());

        type(R.id.iBeaconUUID, "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
        // A one-byte major is rejected.
        type(R.id.iBeaconMajor, "0A");
        type(R.id.iBeaconMinor, "0C0D");
        click(R.id.generateiBeaconUUID);
        assertEquals("16 Bytes UUID, 2 bytes Major no. and 2 bytes Minor no.", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.writeiBeaconUUID).isEnabled());
    }

    @Test
    public void powerBarShowsDbm() {
        connect();
        ((SeekBar) view(R.id.power)).setProgress(7);
        // Progress 7 shows 3 dBm and 0 shows -18 dBm; readFillsTheForm adds progress 3 as -3 dBm.
        assertEquals("3 dBm", text(R.id.powerValue));
        ((SeekBar) view(R.id.power)).setProgress(0);
        assertEquals("-18 dBm", text(R.id.powerValue));
    }

    @Test
    public void privacyPolicyOpensItsAddress() {
        connect();
        click(R.id.privacypolicy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.beacon-vendor.example/privacypolicy.html", intent.getDataString());
    }

    @Test
    public void toolbarUpFinishes() {
        connect();
        // android.R.id.home is the toolbar's up button; handling it returns true and finishes the
        // screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
