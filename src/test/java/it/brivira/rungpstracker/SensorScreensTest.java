/*
 * Drives the sensor screens against one real RunGpsService: the service is created and its binder
 * is made the answer to bindService, then a screen is built and the device side is played through
 * Robolectric shadows. The Bluetooth LE tests enable the adapter, feed results to the scan
 * callback the screen registered, and simulate GATT connection changes and callbacks. They then
 * check the screen's device list and the service's connection state. The main looper is idled
 * after each event because the screens' reactions run as queued work. The ANT+ test searches and
 * expects a dialog naming the missing radio service.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.brivira.rungpstracker.model.BleUuids;

/** Jobs 15: the sensor screens find, pair and connect sensors through the bound RunGpsService. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /**
     * The one instance both the screens and the assertions reach, so state the screens cause can
     * be read back from it.
     */
    private RunGpsService service;

    @Before
    public void bindRunGpsService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RunGpsService.class).create().get();
        // From here on, any bindService for this component receives this service's binder, so the
        // screen talks to the same object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RunGpsService.class), service.onBind(new Intent(app, RunGpsService.class)));
    }

    @Test
    public void bleHeartRateMonitorIsFoundPairedAndItsRateReachesTheService() {
        BluetoothAdapter adapter = service.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        ManageBluetoothLEActivity screen = Robolectric.buildActivity(ManageBluetoothLEActivity.class).setup().get();
        // Runs work queued while the screen started, so it is ready before the first scan result
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // A heart-rate monitor in reach answers the screen's scan.
        BluetoothDevice hrm = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(hrm).setName("HRM Pro");
        shadowOf(hrm).setCreatedBond(true);
        // Relies on the screen having registered exactly one LE scan callback; -60 is the signal
        // strength and the empty array the scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(hrm, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout devices = screen.findViewById(R.id.linearLayoutDevices);
        assertEquals(1, devices.getChildCount());
        assertEquals("HRM Pro", ((TextView) devices.getChildAt(0).findViewById(R.id.textViewInfoBluetoothLeDeviceName)).getText().toString());

        // Tapping it connects; the monitor offers the heart-rate service.
        devices.getChildAt(0).performClick();
        // The click must have opened a GATT connection on this device, and the first one recorded
        // is the one the screen uses.
        BluetoothGatt gatt = shadowOf(hrm).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BleUuids.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        measurement.addDescriptor(config);
        BluetoothGattService hrService = new BluetoothGattService(BleUuids.HEART_RATE_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hrService.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(hrService);
        // The shadow answers service discovery with hrService, so the screen finds the measurement
        // characteristic and its config descriptor.
        shadowOf(hrm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Its first answer asks for pairing: the screen has the service bond with it.
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, config, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        shadowOf(Looper.getMainLooper()).idle();
        // A bonded state shows that the failed descriptor write made the screen ask the service to
        // bond, handled during the idle above.
        assertEquals(BluetoothDevice.BOND_BONDED, hrm.getBondState());

        // Notifications are then enabled, and the monitor sends 142 bpm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Flags byte 0 marks an 8-bit value in the standard heart-rate measurement format; the
        // cast stores 142 as the signed byte -114, so showing "142" proves it is read unsigned.
        measurement.setValue(new byte[]{0, (byte) 142});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        shadowOf(Looper.getMainLooper()).idle();

        // Checked on the test's own instance, which is the one the screen was bound to.
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState());
        assertEquals("142", ((TextView) screen.findViewById(R.id.textViewHearthRate)).getText().toString());
    }

    @Test
    public void bleListRules() {
        BluetoothAdapter adapter = service.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        ManageBluetoothLEActivity screen = Robolectric.buildActivity(ManageBluetoothLEActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice hrm = adapter.getRemoteDevice("00:11:22:33:44:66");

        // A monitor advertising again is listed once.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(hrm, -60, new byte[0]);
        // The same address with a different signal strength must not add a second row.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(hrm, -58, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout devices = screen.findViewById(R.id.linearLayoutDevices);
        assertEquals(1, devices.getChildCount());

        // When the link drops the list empties and searching is offered again.
        devices.getChildAt(0).performClick();
        shadowOf(hrm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // The list empties only after the idle, since the disconnect is handled as queued
        // main-looper work.
        assertEquals(0, devices.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_search).getVisibility());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState());
    }

    /**
     * Nothing in the test environment provides the ANT services, so a search is expected to end in
     * the missing-dependency dialog.
     */
    @Test
    public void antPlusSearchReportsTheMissingAntServices() {
        ManageAntPlusActivity screen = Robolectric.buildActivity(ManageAntPlusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.button_search).performClick();
        // Advancing the clock 3 s lets work the search posted, delayed or not, run before the
        // fragment lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("Missing dependency dialog");
        assertNotNull(dialog);
        // The dialog carries the missing service's name as an argument under this key.
        assertEquals("ANT Radio Service", dialog.getArguments()
                .getString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME"));
    }
}
