/*
 * Binds the real BluetoothLeConnectService into Robolectric, starts ECDeviceConnect with a name
 * and address and advances the main looper; start only prints toolbar, address and status,
 * asserting nothing.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tools.com.techolabz.www.techolabzbeacon.Activity.ECDeviceConnect;
import tools.com.techolabz.www.techolabzbeacon.R;
import tools.com.techolabz.www.techolabzbeacon.Service.BluetoothLeConnectService;
import tools.com.techolabz.www.techolabzbeacon.UTILS.SampleGattAttributes;

/**
 * The start: Robolectric is the host. Does the host's part (binds the real service, attaches the
 * stand-in beacon), launches ECDeviceConnect as the scanning screen would and prints what it shows.
 * Asserts nothing; run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    //Binds the real BluetoothLeConnectService for the app, as Android would
    public static ECDeviceConnect launch(String name, String address) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeConnectService service = Robolectric.setupService(BluetoothLeConnectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeConnectService.class), service.onBind(null));
        Intent intent = new Intent(app, ECDeviceConnect.class)
                .putExtra(ECDeviceConnect.EXTRAS_DEVICE_NAME, name)
                .putExtra(ECDeviceConnect.EXTRAS_DEVICE_ADDRESS, address);
        ECDeviceConnect activity = Robolectric.buildActivity(ECDeviceConnect.class, intent).setup().get();
        idle(0);
        return activity;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() {
        StandInBeacon beacon = new StandInBeacon("AA:BB:CC:DD:EE:01", SampleGattAttributes.TECHOLABZ_SERVICE,
                new byte[]{0, 5, 0x10, 7}, new byte[16], new byte[]{0}, new byte[20]);
        ECDeviceConnect activity = launch("Beacon", "AA:BB:CC:DD:EE:01");
        beacon.connect();
        idle(0);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Address: " + ((TextView) activity.findViewById(R.id.deviceAddress)).getText());
        System.out.println("Status:  " + ((TextView) activity.findViewById(R.id.deviceStatus)).getText());
    }
}
