/*
 * Lets the user find, connect and disconnect a Bluetooth LE cadence sensor through the bound
 * service, and shows its live cadence. Once the service connects, the screen either shows the
 * connected layout or starts a 10-second scan filtered to the cadence service UUID. Scan results
 * are collected in foundDevices and drawn as clickable rows, and tapping a row asks the service to
 * connect. The service reports connection, disconnection, cadence data and pairing requests as
 * local broadcasts, which are received only between onResume and onPause. The auto-connect
 * checkbox saves the connected sensor's address as the preferred sensor in AppPreferences.
 */
package it.brivira.rungpstracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.model.BleUuids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Implements the legacy LeScanCallback so the activity itself receives scan results in onLeScan;
 * startScan and stopScan both pass this as the callback.
 */
public class ManageBleCadenceSensorActivity extends BaseRunGpsActivity implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = ManageBleCadenceSensorActivity.class.getCanonicalName();

    /**
     * Blocks a second scan from starting and tells onPause and row clicks whether stopScan is
     * needed; only startScan sets it true and only stopScan sets it false.
     */
    private boolean isScanning = false;
    /**
     * Created in onCreate and nulled in onDestroy; startScan and the reset button check it for
     * null, so nothing is posted after destruction.
     */
    private Handler handler = null;
    /**
     * Holds at most one pending timeout, because startScan removes the previous one before posting
     * a new one.
     */
    private Runnable scanTimeout = null;

    /**
     * Devices seen during the current scan, in discovery order; cleared at scan start and on
     * disconnect, and updateDeviceList renders them in this order.
     */
    private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * Maps each row view currently in the list to its device; it is rebuilt on every list refresh,
     * so a click resolves only rows of the latest rendering.
     */
    private final HashMap<View, BluetoothDevice> deviceViews = new HashMap<>();

    /* BLE */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        // Dispatches on the action string, matching the four actions registered by
        // buildIntentFilter; any other action is only logged.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "gatt update receiver, action: " + action);
            if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_CONNECTED".equals(action)) {
                showConnectedLayout();
                updateAlertText();
            }

            else if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_DISCONNECTED".equals(action)) {
                // On disconnect the stale results are emptied and updateDeviceList clears the
                // rows; the screen then returns to the search state, hiding the disconnect,
                // cadence and auto-connect controls.
                foundDevices.clear();
                updateDeviceList();
                Button buttonSearch = (Button) findViewById(R.id.button_search);
                Button buttonReset = (Button) findViewById(R.id.button_reset);
                buttonSearch.setVisibility(View.VISIBLE);
                buttonReset.setVisibility(View.VISIBLE);
                Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
                buttonDisconnect.setVisibility(View.GONE);
                LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
                linearLayoutCadence.setVisibility(View.GONE);
                LinearLayout autoConnectLayout = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
                autoConnectLayout.setVisibility(View.GONE);
                setInfoText(getString(R.string.no_ble_sensor_connected));
                updateAlertText();
            }

            else if("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE".equals(action)) {
                // Defaults to 0 when the extra is missing; zero or negative values show "---",
                // while for example 85 shows "85".
                int value = intent.getIntExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", 0);
                Log.d(TAG, "cadence: " + value);
                TextView tv = (TextView) findViewById(R.id.textViewCadence);
                if(value > 0)
                    tv.setText(String.valueOf(value));
                else
                    tv.setText("---");
            }

            else if("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_PAIRING_REQUIRED".equals(action)) {
                Log.d(TAG, "necessario pairing sensore cadenza ble");
                // Pairing is delegated to the service; if the service is not bound yet, the
                // request is only logged and dropped.
                if(service != null) {
                    service.pairCadenceSensor();
                } else {
                    Log.w(TAG, "impossibile effettuare pairing, serviceBinder null");
                }
            }

            else
                Log.w(TAG, "action non gestita su gattUpdateReceiver: " + action);
        }
    };
    /* /BLE */

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_ble_cadence_sensor);

        configureAds();

        // Created on the UI thread, so it uses the main looper and the scan timeout and delayed
        // enable request run on the UI thread.
        handler = new Handler();
        isScanning = false;
        foundDevices.clear();
        deviceViews.clear();

        // Runs when the bound service becomes available and picks the initial screen: connected
        // layout, an immediate scan, or, for any other state, the initializing text stays.
        setServiceListener(new ServiceListener() {
            @Override
            public void onConnected() {
                if(service == null)
                    return;
                Log.d(TAG, "on service connected");
                service.refreshCadenceSensor();

                // 2 = connected, 0 = disconnected
                int serviceState = service.getCadenceSensorState();
                if(serviceState == 2)
                    showConnectedLayout();
                else if(serviceState == 0)
                    startScan(true); //TODO se c'è l'opzione per il launch automatic va lanciato?
                else
                    Log.d(TAG, "nessuna azione da fare per lo stato attuale: "+serviceState);
                updateAlertText();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "service disconnected");
            }

            @Override
            public void onUnbind() {
                Log.d(TAG, "before unbind");
            }
        });

        // These controls stay hidden until a sensor is connected; showConnectedLayout reveals them
        // and the DISCONNECTED broadcast hides them again.
        LinearLayout autoConnectLayout = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        autoConnectLayout.setVisibility(View.GONE);

        Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.GONE);

        LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
        linearLayoutCadence.setVisibility(View.GONE);

        Button buttonSearch = (Button) findViewById(R.id.button_search);
        Button buttonReset = (Button) findViewById(R.id.button_reset);

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the adapter is off, the system is asked to enable it instead of scanning;
                // when the user accepts, onActivityResult starts the scan under the same request
                // code 1008. Without a service the code falls through to startScan, which shows
                // the error toast.
                if(service!=null) {
                    BluetoothAdapter adapter =service.getBluetoothAdapter();
                    if(adapter!=null && !adapter.isEnabled()) {
                        Log.d(TAG, "bluetooth disabilitato, provo a riattivarlo");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1008);
                        return;
                    }
                }
                // Taps during a running scan are ignored, so no second timeout or callback
                // registration is created.
                if(!isScanning) {
                    startScan(true);
                }
            }
        });

        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome arrives later as the DISCONNECTED broadcast, which resets the UI.
                if(service != null)
                    service.disconnectCadenceSensor(false);
            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "bluetooth reset click");
                // Reset turns the adapter off if it is on, then after 1000 ms asks the system to
                // re-enable it; acceptance goes through onActivityResult and starts a scan.
                // Without a service nothing happens.
                if(service!=null) {
                    BluetoothAdapter adapter = service.getBluetoothAdapter();
                    if(adapter!=null && adapter.isEnabled()) {
                        adapter.disable();
                    }
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1008);
                            }
                        }, 1000);
                    }
                }
            }
        });


        // setAutoConnectChecked later detaches and re-attaches this listener around programmatic
        // changes.
        attachAutoConnectListener();

        // This text stays until onConnected, a broadcast or a scan replaces it.
        setInfoText(getString(R.string.bluetooth_initializing));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drops the pending scan timeout and any delayed enable request, so neither runs against
        // the destroyed activity.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Checking the box saves the connected device's address as the preferred sensor, and
     * unchecking saves an empty string. If the box is checked with no service or no connected
     * device, nothing is saved, although the box stays checked.
     */
    private void attachAutoConnectListener() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxAutoConnect);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "check autoconnect changed, is checked? " + isChecked);
                if(isChecked) {
                    if(service != null) {
                        BluetoothDevice connectedDevice = service.getConnectedCadenceDevice();
                        if(connectedDevice!=null) {
                            AppPreferences pref = new AppPreferences(buttonView.getContext());
                            pref.setBlePreferredCadenceSensor(connectedDevice.getAddress());
                            pref.release();
                        }
                    } else
                        Log.w(TAG, "service binder null, impossibile modificare check state");
                } else {
                    AppPreferences pref = new AppPreferences(buttonView.getContext());
                    pref.setBlePreferredCadenceSensor("");
                    pref.release();
                }
            }
        });
    }

    /**
     * The listener is detached while the state is set, so a programmatic update writes no
     * preference; otherwise showing "unchecked" for a non-preferred sensor would overwrite the
     * saved address with "".
     */
    private void setAutoConnectChecked(boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        attachAutoConnectListener();
    }

    /**
     * Switches the screen to the connected state: one device row, disconnect button, cadence
     * readout and auto-connect box. The box is checked only when the connected device's address
     * equals the saved preferred address, and it is unchecked when the service or device is
     * missing.
     */
    private void showConnectedLayout() {

        showConnectedDevice();

        Button buttonSearch = (Button) findViewById(R.id.button_search);
        Button buttonReset = (Button) findViewById(R.id.button_reset);
        buttonSearch.setVisibility(View.GONE);
        buttonReset.setVisibility(View.GONE);
        Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.VISIBLE);

        TextView textViewCadence = (TextView) findViewById(R.id.textViewCadence);
        // Stays at "---" until the first cadence data broadcast arrives.
        textViewCadence.setText("---");
        LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
        linearLayoutCadence.setVisibility(View.VISIBLE);

        LinearLayout autoConnectLayout = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        autoConnectLayout.setVisibility(View.VISIBLE);

        setInfoText(getString(R.string.cadence_sensor_connected));

        if(service != null) {
            service.refreshCadenceSensor();

            AppPreferences pref = new AppPreferences(this);
            pref.loadBlePreferredCadenceSensor();
            String preferredSenorAddress = pref.getBlePreferredCadenceSensor();
            pref.release();

            BluetoothDevice connectedDevice = service.getConnectedCadenceDevice();
            if(connectedDevice!=null) {
                String realConnSensorAddress = connectedDevice.getAddress();
                if(preferredSenorAddress.equals(realConnSensorAddress)) {
                    setAutoConnectChecked(true);
                } else
                    setAutoConnectChecked(false);
            } else
                setAutoConnectChecked(false);
        } else
            setAutoConnectChecked(false);
    }

    /**
     * The running-activity warning appears only when the plan store reports a running activity and
     * the sensor state is 0, which is also the value used when there is no service; otherwise the
     * general alert is shown.
     */
    private void updateAlertText() {
        int state = service != null ? service.getCadenceSensorState() : 0;
        TextView textView = (TextView) findViewById(R.id.textViewAlertBluetoothLe);
        if(ActivePlanStore.isActivityRunning() && state == 0) {
            textView.setText(R.string.heart_rate_monitor_connected_while_running);
        } else
            textView.setText(R.string.ble_wifi_alert);
    }

    /**
     * Lookup and setText failures are caught and logged, so callers such as the scan timeout and
     * the scan error path cannot crash here.
     */
    private void setInfoText(String txt) {
        try {
            TextView tv = (TextView) findViewById(R.id.textViewInfoBluetoothLe);
            tv.setText(txt);
        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare info text: "+e.getMessage());
        }
    }

    /**
     * Replaces the device list with a single non-clickable row for the connected device;
     * deviceViews is cleared so no older row maps to a device. If the service or device is
     * missing, the rows are left as they were.
     */
    private void showConnectedDevice() {

        if(service != null) {
            deviceViews.clear();

            BluetoothDevice connectedDevice = service.getConnectedCadenceDevice();
            if(connectedDevice != null) {
                LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
                linearLayoutDevices.removeAllViews();
                View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
                view.setClickable(false);
                view.findViewById(R.id.divider).setVisibility(View.GONE);

                TextView textViewName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
                textViewName.setText(connectedDevice.getName());

                TextView textViewAddress = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
                textViewAddress.setText(connectedDevice.getAddress());
                linearLayoutDevices.addView(view);
            } else
                Log.w(TAG, "connected device null, impossibile popolarla");
        } else
            Log.w(TAG, "servicebinder null, impossibile popolare connected device");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // This flag is set while the screen is visible and cleared in onPause.
        ActivePlanStore.setSensorsScreenActive(true);
        if(service != null)
            service.refreshCadenceSensor();
        // The receiver is registered only while the screen is resumed, so broadcasts sent during a
        // pause are missed; updateAlertText then refreshes the alert from the current service
        // state.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, buildIntentFilter());
        updateAlertText();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        ActivePlanStore.setSensorsScreenActive(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver);
        // The pending timeout stays posted, so it later calls stopScan again and, if the sensor is
        // still disconnected, restores the search buttons.
        if (isScanning) {
            stopScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode: "+requestCode);
        // Only an accepted enable request with code 1008, from either the search or the reset
        // button, starts a scan; a refusal leaves the screen as it is.
        if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "bluetooth correttamente abilitato");
            if(!isScanning) {
                startScan(true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startScan(final boolean enable) {

        boolean errore = false;

        // A missing service or adapter aborts with a toast and an info text; prepareCadenceScan
        // still runs first whenever a service exists.
        boolean serviceOk = service != null;
        BluetoothAdapter adapter = null;
        if(service != null) {
            adapter = service.getBluetoothAdapter();
            service.prepareCadenceScan();
        }
        if (adapter == null) {
            errore = true;
            serviceOk = false;
        }

        if(!serviceOk || errore) {
            AppUtils.showToast(this, getString(R.string.error_scan_ble_devices), Toast.LENGTH_LONG);
            setInfoText(getString(R.string.error_scan_ble_devices));
            return;
        }

        // With enable false, or with handler null after onDestroy, nothing below runs and no scan
        // starts.
        if (enable && handler != null) {
            if(scanTimeout != null)
                handler.removeCallbacks(scanTimeout);
            // Stops scanning after a predefined scan period.
            scanTimeout = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    if(service != null && service.getCadenceSensorState() == 0) {
                        Button buttonSearch = (Button) findViewById(R.id.button_search);
                        Button buttonReset = (Button) findViewById(R.id.button_reset);
                        buttonSearch.setVisibility(View.VISIBLE);
                        buttonReset.setVisibility(View.VISIBLE);
                        if(foundDevices.size()==0)
                            setInfoText(getString(R.string.no_ble_sensor_found));
                        else
                            setInfoText(getString(R.string.ble_sensor_info));
                        updateDeviceList();
                    }
                }
            };
            handler.postDelayed(scanTimeout, 10000L);

            Log.d(TAG, "avvio scansione per bluetooth_le devices");
            isScanning = true;
            Button buttonSearch = (Button) findViewById(R.id.button_search);
            Button buttonReset = (Button) findViewById(R.id.button_reset);
            buttonSearch.setVisibility(View.GONE);
            buttonReset.setVisibility(View.GONE);
            setInfoText(getString(R.string.ble_sensors_search));
            // The list is emptied before scanning, so it reflects only this scan's results.
            foundDevices.clear();
            updateDeviceList();
            // Filters on the advertised cadence service UUID, so only sensors offering that
            // service are reported.
            UUID[] filter = new UUID[1];
            filter[0] = BleUuids.CADENCE_SERVICE;
            adapter.startLeScan(filter, this);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Scan callbacks may arrive off the UI thread; posting to the UI thread keeps foundDevices
        // and the views touched only on the main thread. BluetoothDevice equality compares
        // addresses, so repeated advertisements from one sensor add only one row.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "trovata nuova device bluetooth_le: " + device.getName());
                if(!foundDevices.contains(device)) {
                    foundDevices.add(device);
                    updateDeviceList();
                }
            }
        });
    }

    /**
     * The action strings must match exactly those tested in gattUpdateReceiver, or the broadcasts
     * are not delivered to it.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_CONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_DISCONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_PAIRING_REQUIRED");
        return intentFilter;
    }

    /**
     * Rebuilds the whole list from foundDevices on each call. The first row's divider is hidden so
     * separators appear only between rows; with three devices, only the second and third rows show
     * a divider.
     */
    private void updateDeviceList() {

        deviceViews.clear();

        final LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
        linearLayoutDevices.removeAllViews();
        boolean firstTime = true;
        for(final BluetoothDevice dev : foundDevices) {
            View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
            view.setClickable(true);

            if(firstTime) {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
                firstTime = false;
            }

            TextView textViewName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
            textViewName.setText(dev.getName());

            TextView textViewAddress = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
            textViewAddress.setText(dev.getAddress());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "device click");
                    // The device is looked up through deviceViews, so a row from a replaced
                    // rendering is ignored. The scan is stopped before connecting, and the result
                    // arrives as the CONNECTED broadcast.
                    if(deviceViews.containsKey(v)) {
                        final BluetoothDevice device = deviceViews.get(v);
                        Log.d(TAG, "device name: "+device.getName()+" address: "+device.getAddress());
                        if(service != null) {
                            if (isScanning)
                                stopScan();
                            setInfoText(getString(R.string.connecting));
                            service.connectCadenceSensor(device);
                        } else
                            Log.w(TAG, "service binder null, impossibile connettersi a bluetooth device");
                    }
                }
            });

            deviceViews.put(view, dev);
            linearLayoutDevices.addView(view);
        }
    }

    /**
     * isScanning is cleared first, so the flag is false even if the stop call fails; a null
     * service throws inside the try and is only logged.
     */
    private void stopScan() {
        isScanning = false;
        try {
            service.getBluetoothAdapter().stopLeScan(this);
            Log.d(TAG, "terminata scansione per bluetooth_le devices");
        } catch (Exception e) {
            Log.w(TAG, "eccezione stop scan bluetooth_le: "+e.getMessage());
        }
    }
}
