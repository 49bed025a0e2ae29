/*
 * Lets the user find, connect to and disconnect a Bluetooth LE heart-rate sensor through a bound
 * service, showing either a list of scanned devices or the connected device with its live heart
 * rate. Once the service binds, its connection state decides whether the connected layout is shown
 * or a ten-second scan filtered on the heart-rate service UUID starts. Scan results arrive in
 * onLeScan and are drawn as clickable rows, and a click stops the scan and asks the service to
 * connect. Connection changes, heart-rate values and pairing requests come back as local
 * broadcasts, received only between onResume and onPause, which switch the layout. A checkbox
 * stores the connected device's address as the preferred monitor in app preferences.
 */
package it.brivira.rungpstracker;

import android.annotation.TargetApi;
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

import it.brivira.rungpstracker.model.BleUuids;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Registers itself as the scan callback, so results of startLeScan come back to onLeScan and the
 * same instance is passed to stopLeScan.
 */
public class ManageBluetoothLEActivity extends BaseRunGpsActivity implements BluetoothAdapter.LeScanCallback {

    private static final String logTag = ManageBluetoothLEActivity.class.getName();

    /**
     * Set only when a scan is started with a timeout, and cleared by stopScan; the search
     * button, onActivityResult and device clicks use it to avoid starting a second scan or to stop
     * the running one.
     */
    private boolean scanning = false;
    /**
     * Created in onCreate on the UI thread, so the scan timeout and the delayed enable request run
     * there. Once onDestroy nulls it, startScan starts no scan and the reset button posts no
     * enable request.
     */
    private Handler handler = null;
    /**
     * Timeout of the latest scan, kept so that a new scan can cancel it before posting its own.
     */
    private Runnable scanTimeout = null;

    /**
     * Devices seen in the current scan, in arrival order and without repeats. Cleared when a scan
     * starts and when the disconnected broadcast arrives.
     */
    private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Maps each row currently in the device list to its device, so the row click listener can find
     * which device was tapped. Rebuilt by updateDeviceList and emptied by showConnectedDevice.
     */
    private final HashMap<View, BluetoothDevice> deviceByView = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_bluetooth_le);

        configureAds();

        handler = new Handler();
        scanning = false;

        foundDevices.clear();
        deviceByView.clear();

        // Runs when the service binds. Until then service may be null, which every handler below
        // checks.
        setServiceListener(new ServiceListener() {
            @Override
            public void onConnected() {
                if (service == null) {
                    return;
                }

                Log.d(logTag, "on service connected");

                service.refreshState();

                int state = service.getConnectionState();
                // State 2 shows the connected device, state 0 starts a timed scan, and any other
                // value leaves the screen in its initial layout.
                if (state == 2) {
                    showConnectedLayout();
                } else if (state == 0) {
                    startScan(true);
                } else {
                    Log.d(logTag, "nessuna azione da fare per lo stato attuale: " + state);
                }

                updateAlertText();
            }

            @Override
            public void onDisconnected() {
                Log.d(logTag, "service disconnected");
            }

            @Override
            public void onUnbind() {
                Log.d(logTag, "before unbind");
            }
        });
        // The parts used only while connected start hidden. showConnectedLayout reveals them and
        // the disconnected broadcast hides them again.
        LinearLayout lLAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        lLAutoConnect.setVisibility(View.GONE);
        Button disconnect = (Button) findViewById(R.id.button_disconnect);
        disconnect.setVisibility(View.GONE);
        LinearLayout lLHeartRate = (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
        lLHeartRate.setVisibility(View.GONE);
        Button search = (Button) findViewById(R.id.button_search);
        Button reset = (Button) findViewById(R.id.button_reset);

        // If the adapter is off, the system enable dialog is shown and the scan waits for
        // onActivityResult with request code 1008. Otherwise a scan starts unless one is running.
        // With no service, startScan itself reports the error.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) {
                    BluetoothAdapter bluetoothAdapter = service.getBluetoothAdapter();
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        Log.d(logTag, "bluetooth disabilitato, provo a riattivarlo");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1008);
                        return;
                    }
                }
                if (!scanning) {
                    startScan(true);
                }
            }
        });
        // Changes no views itself. The layout returns to search mode in gattUpdateReceiver on the
        // disconnected action.
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) {
                    service.disconnect(false);
                }
            }
        });
        // Turns the adapter off and, one second later, asks the user to enable it again. The
        // answer goes to onActivityResult under the same request code as the search button, and a
        // scan starts on success. Nothing happens while the service is unbound.
        reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(logTag, "bluetooth reset click");
                if (service != null) {
                    BluetoothAdapter bluetoothAdapter = service.getBluetoothAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1008);
                            }
                        }, 1000l);
                    }
                }
            }
        });

        attachAutoConnectListener();

        // Stays visible until onConnected changes the layout or startScan replaces the text.
        showInfoText(getString(R.string.bluetooth_initializing));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");

        // Drops the pending scan timeout and any delayed enable request, so neither touches the
        // views of a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    /**
     * Checking stores the connected device's address as the preferred monitor. Checking with no
     * connected device stores nothing. Unchecking stores an empty string.
     */
    private void attachAutoConnectListener() {
        CheckBox checkBoxAutoConnect = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        checkBoxAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(logTag, "check autoconnect changed, is checked? " + isChecked);

                if (isChecked) {
                    if (service != null) {
                        BluetoothDevice connectedDevice = service.getConnectedDevice();
                        if (connectedDevice != null) {
                            AppPreferences prefs = new AppPreferences(buttonView.getContext());
                            prefs.setBlePreferredHrm(connectedDevice.getAddress());
                            prefs.release();
                        }
                    } else {
                        Log.w(logTag, "service binder null, impossibile modificare check state");
                    }
                } else {
                    AppPreferences prefs = new AppPreferences(buttonView.getContext());
                    prefs.setBlePreferredHrm("");
                    prefs.release();
                }
            }
        });
    }

    /**
     * Detaches the listener while setting the state in code. Otherwise setChecked would fire it
     * and rewrite the preference; for example, unchecking for a different device would clear the
     * stored address.
     */
    private void setAutoConnectChecked(boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        attachAutoConnectListener();
    }

    private void updateAlertText() {
        // Defaults to 0 when the service is unbound, so tracking with no service still shows the
        // while-running message.
        int serviceState = 0;
        if (service != null) {
            serviceState = service.getConnectionState();
        }

        TextView text = (TextView) findViewById(R.id.textViewAlertBluetoothLe);
        if (ActivePlanStore.isTrackingActive() && serviceState == 0) {
            text.setText(R.string.heart_rate_monitor_connected_while_running);
        } else {
            text.setText(R.string.ble_wifi_alert);
        }
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");

        super.onResume();

        // Set here and cleared in onPause, so it is true only while this screen is in the
        // foreground.
        ActivePlanStore.setHeartRateScreenActive(true);

        if (service != null) {
            service.refreshState();
        }

        // Paired with the unregister in onPause. Broadcasts sent while the screen is paused are
        // not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, buildIntentFilter());

        updateAlertText();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(logTag, "onPause");

        ActivePlanStore.setHeartRateScreenActive(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver);

        // A running scan is stopped on leaving the screen. Only a scan with scanning set is
        // stopped.
        if (scanning) {
            stopScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult, requestCode: " + requestCode);

        // Handles only the enable request from search or reset. A refused dialog leaves the screen
        // idle with its buttons as they were.
        if (requestCode == 1008 && resultCode == RESULT_OK) {
            Log.d(logTag, "bluetooth correttamente abilitato");
            if (!scanning) {
                startScan(true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startScan(boolean withTimeout) {
        boolean continueScan = service != null;
        BluetoothAdapter bluetoothAdapter = null;
        if (service != null) {
            bluetoothAdapter = service.getBluetoothAdapter();
            service.prepareForScan();
        }
        if (bluetoothAdapter == null) {
            continueScan = false;
        }

        if (!continueScan) {
            AppUtils.showToast(this, getString(R.string.error_scan_ble_devices), Toast.LENGTH_LONG);
            showInfoText(getString(R.string.error_scan_ble_devices));
            return;
        }

        if (withTimeout && handler != null) {
            // Cancels the previous timer so only the latest scan's ten seconds decide when
            // scanning stops.
            if (scanTimeout != null)
                handler.removeCallbacks(scanTimeout);
            scanTimeout = new Runnable() {
                @Override
                public void run() {
                    // After stopping, if the state is still 0, search and reset return and the
                    // text says either that nothing was found or how to pick a sensor. With any
                    // other state the layout is left as it is.
                    stopScan();

                    if (service != null && service.getConnectionState() == 0) {
                        //mostra frase per indicare che nessun sensore ha le caratteristiche
                        //richieste è stato trovato

                        Button search = (Button) findViewById(R.id.button_search);
                        Button reset = (Button) findViewById(R.id.button_reset);
                        search.setVisibility(View.VISIBLE);
                        reset.setVisibility(View.VISIBLE);

                        if (foundDevices.size() == 0) {
                            showInfoText(getString(R.string.no_ble_sensor_found));
                        } else {
                            showInfoText(getString(R.string.ble_sensor_info));
                        }

                        updateDeviceList();//show the found ble items list
                    }
                }
            };
            // 10000 ms, so a scan runs ten seconds unless a row click or onPause stops it sooner.
            handler.postDelayed(scanTimeout, 10000L);

            Log.d(logTag, "avvio scansione per bluetooth_le devices");

            // Set before the scan starts, so search clicks and enable results during the scan do
            // not start a second one.
            scanning = true;

            Button search = (Button) findViewById(R.id.button_search);
            Button reset = (Button) findViewById(R.id.button_reset);
            search.setVisibility(View.GONE);
            reset.setVisibility(View.GONE);

            showInfoText(getString(R.string.ble_sensors_search));
            // Empties the rows left from the previous scan before new results arrive.
            foundDevices.clear();
            updateDeviceList();//show the found ble items list

            // Only advertisers of the heart-rate service UUID are reported, each through onLeScan.
            bluetoothAdapter.startLeScan(new UUID[]{BleUuids.HEART_RATE_SERVICE_UUID}, this);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The callback can arrive off the UI thread. Posting keeps every change to foundDevices
        // and the views on the UI thread. Repeated reports of one device fail the contains check,
        // so three advertisements from one sensor still give one row.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "trovata nuova device bluetooth_le: " + device.getName());
                if (!foundDevices.contains(device)) {
                    foundDevices.add(device);

                    updateDeviceList();
                }
            }
        });
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(logTag, "gatt update receiver, action: " + action);

            // The action strings must match those added in buildIntentFilter, or the receiver
            // never sees them.
            if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                showConnectedLayout();

                updateAlertText();
            } else if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnection the old scan results are dropped and the screen returns to
                // search mode, with the connected-only parts hidden.
                foundDevices.clear();

                updateDeviceList();

                Button search = (Button) findViewById(R.id.button_search);
                Button reset = (Button) findViewById(R.id.button_reset);
                search.setVisibility(View.VISIBLE);
                reset.setVisibility(View.VISIBLE);

                Button disconnect = (Button) findViewById(R.id.button_disconnect);
                disconnect.setVisibility(View.GONE);

                LinearLayout lLHeartRate = (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
                lLHeartRate.setVisibility(View.GONE);

                LinearLayout lLAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
                lLAutoConnect.setVisibility(View.GONE);

                showInfoText(getString(R.string.no_ble_sensor_connected));

                updateAlertText();
            } else if ("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE".equals(action)) {
                // A missing extra gives 0, which is shown as "---" like any value that is not
                // positive.
                int heartRate = intent.getIntExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", 0);

                Log.d(logTag, "heartrate: " + heartRate);

                TextView valueLabel = (TextView) findViewById(R.id.textViewHearthRate);
                if (heartRate > 0) {
                    valueLabel.setText(String.valueOf(heartRate));
                } else {
                    valueLabel.setText("---");
                }
            } else if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_PAIRING_REQUIRED".equals(action)) {
                Log.d(logTag, "necessario pairing");
                // Pairing is handed to the service. With the service unbound the request is only
                // logged.
                if (service != null) {
                    service.startPairing();
                } else {
                    Log.w(logTag, "impossibile effettuare pairing, serviceBinder null");
                }
            } else {
                Log.w(logTag, "action non gestita su gattUpdateReceiver: " + action);
            }
        }
    };

    /**
     * Shows the connected device row and its controls. The checkbox is ticked only when the stored
     * preferred address equals the connected device's address. An empty stored value, written when
     * the box is unchecked, never matches a real address, so the box stays clear.
     */
    private void showConnectedLayout() {
        showConnectedDevice();

        Button search = (Button) findViewById(R.id.button_search);
        Button reset = (Button) findViewById(R.id.button_reset);
        search.setVisibility(View.GONE);
        reset.setVisibility(View.GONE);

        Button disconnect = (Button) findViewById(R.id.button_disconnect);
        disconnect.setVisibility(View.VISIBLE);

        TextView valueLabel = (TextView) findViewById(R.id.textViewHearthRate);
        // Stays "---" until the first heart-rate broadcast arrives.
        valueLabel.setText("---");

        LinearLayout lLHeartRate = (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
        lLHeartRate.setVisibility(View.VISIBLE);

        LinearLayout lLAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        lLAutoConnect.setVisibility(View.VISIBLE);

        showInfoText(getString(R.string.heart_rate_monitor_connected));

        if (service != null) {
            service.refreshState();

            AppPreferences prefs = new AppPreferences(this);
            prefs.loadBlePreferredHrm();
            String lastConnectedAddress = prefs.getBlePreferredHrm();
            prefs.release();

            //gestisci lo stato del checkbox "collegati sempre a questo dispositivo"
            BluetoothDevice connectedDevice = service.getConnectedDevice();
            if (connectedDevice != null) {
                if (lastConnectedAddress.equals(connectedDevice.getAddress())) {
                    setAutoConnectChecked(true);
                } else {
                    setAutoConnectChecked(false);
                }
            } else {
                setAutoConnectChecked(false);
            }
        } else {
            setAutoConnectChecked(false);
        }
    }

    /**
     * Called from timers, broadcasts and callbacks. A failure to find or set the text view is
     * logged instead of thrown.
     */
    private void showInfoText(String info) {
        try {
            TextView text = (TextView) findViewById(R.id.textViewInfoBluetoothLe);
            text.setText(info);
        } catch (Exception err) {
            Log.w(logTag, "impossibile impostare info text: " + err.getMessage());
        }
    }

    /**
     * Rebuilds the whole list from foundDevices on every call. Only the first row hides its
     * divider, so dividers appear only between rows. All rows share the same click logic, which
     * resolves the device through deviceByView.
     */
    private void updateDeviceList() {
        deviceByView.clear();

        LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
        linearLayoutDevices.removeAllViews();

        boolean first = true;

        for (final BluetoothDevice device : foundDevices) {
            View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
            view.setClickable(true);

            if (first) {
                first = false;
                View divider = view.findViewById(R.id.divider);
                divider.setVisibility(View.GONE);
            }

            TextView textViewName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
            textViewName.setText(device.getName());
            TextView textViewAddress = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
            textViewAddress.setText(device.getAddress());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "device click");
                    // A row whose map entry was cleared, for example by showConnectedDevice, is
                    // ignored.
                    if (deviceByView.containsKey(v)) {
                        BluetoothDevice device = deviceByView.get(v);
                        Log.d(logTag, "device name: " + device.getName() + " address: " + device.getAddress());

                        if (service != null) {
                            // Stops the scan before connecting, so no further results redraw the
                            // list during the connection.
                            if (scanning) {
                                stopScan();
                            }

                            showInfoText(getString(R.string.connecting));

                            service.connect(device);
                        } else {
                            Log.w(logTag, "service binder null, impossibile connettersi a bluetooth device");
                        }
                    }
                }
            });

            deviceByView.put(view, device);

            linearLayoutDevices.addView(view);
        }
    }

    private void stopScan() {
        // Cleared first, so the flag is false even if stopping throws. The catch also covers an
        // unbound service or a null adapter.
        scanning = false;
        try {
            BluetoothAdapter bluetoothAdapter = service.getBluetoothAdapter();
            bluetoothAdapter.stopLeScan(this);
            Log.d(logTag, "terminata scansione per bluetooth_le devices");
        } catch (Exception err) {
            Log.w(logTag, "eccezione stop scan bluetooth_le: " + err.getMessage());
        }
    }

    /**
     * Replaces the list with a single row for the connected device that cannot be clicked, and
     * clears deviceByView so no row maps to a device. If there is no connected device, the list is
     * left unchanged.
     */
    private void showConnectedDevice() {
        if (service != null) {
            deviceByView.clear();

            BluetoothDevice connectedDevice = service.getConnectedDevice();
            if (connectedDevice != null) {
                LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
                linearLayoutDevices.removeAllViews();

                View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
                view.setClickable(false);

                View divider = view.findViewById(R.id.divider);
                divider.setVisibility(View.GONE);

                TextView textViewName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
                textViewName.setText(connectedDevice.getName());
                TextView textViewAddress = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
                textViewAddress.setText(connectedDevice.getAddress());

                linearLayoutDevices.addView(view);
            } else {
                Log.w(logTag, "connected device null, impossibile popolarla");
            }
        } else {
            Log.w(logTag, "servicebinder null, impossibile popolare connected device");
        }
    }

    /**
     * Rebuilt on each onResume. These four actions are the only ones gattUpdateReceiver handles.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_PAIRING_REQUIRED");

        return intentFilter;
    }
}
