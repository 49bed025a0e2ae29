/*
 * Screen for finding, connecting, disconnecting and resetting an ANT+ bike cadence sensor through
 * the bound service, and for choosing whether the connected sensor is saved as the preferred one
 * for auto connect. The screen has a connected layout and a disconnected layout, and updateLayout
 * picks one from the cadence state in ActivePlanStore when the service binds and on every resume.
 * After that, local broadcasts drive the changes: layout switches, scan-list refreshes, live
 * cadence values and error dialogs. The receiver is registered only between onResume and onPause,
 * so broadcasts sent while paused are missed, and the next resume rebuilds the layout from the
 * stored state. Two dialog fragments tell the user about a missing ANT dependency or an ANT SDK
 * that is too old.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.HashMap;

/**
 * Uses the service field and setServiceListener from BaseRunGpsActivity. service stays null until
 * binding completes, so every use of it here is null-checked.
 */
public class ManageAntCadenceSensorActivity extends BaseRunGpsActivity {

    private final static String TAG = ManageAntCadenceSensorActivity.class.getName();
    /**
     * Links each clickable scan row in linearLayoutDevices to the scan result it shows, keyed by
     * the row View itself. It is cleared whenever the list is rebuilt, so a tap only connects when
     * its row is in the current map.
     */
    private final HashMap<View, AsyncScanController.AsyncScanResultDeviceInfo> deviceViewMap = new HashMap<View, AsyncScanController.AsyncScanResultDeviceInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_ant_cadence_sensor);
        configureAds();

        // All state-dependent panels start hidden. The layout is chosen once the service is bound
        // or on resume, through updateLayout.
        deviceViewMap.clear();
        // An empty string hides the info line through setInfoText.
        setInfoText("");

        // onResume may call updateLayout before binding finishes, while service is still null and
        // the auto connect panel cannot be filled. onConnected runs updateLayout again once the
        // binder is available.
        final ServiceListener serviceListener = new ServiceListener() {
            @Override
            public void onConnected() {
                if (service == null) {
                    return;
                }
                Log.d(TAG, "on service connected");
                updateLayout();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "service disconnected");
            }

            @Override
            public void onUnbind() {
                Log.d(TAG, "before unbind");
            }
        };

        setServiceListener(serviceListener);

        final LinearLayout linearLayoutAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        linearLayoutAutoConnect.setVisibility(View.GONE);

        final Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.GONE);

        final LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
        linearLayoutCadence.setVisibility(View.GONE);

        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);

        // While a scan runs, search and reset stay hidden. They come back only when
        // showDisconnectedLayout runs, which happens on a disconnect broadcast, a no-adapter
        // broadcast or updateLayout.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Log.d(TAG, "search clicked");

                if (service != null) {
                    final Button buttonSearch = (Button) findViewById(R.id.button_search);
                    final Button buttonReset = (Button) findViewById(R.id.button_reset);

                    buttonSearch.setVisibility(View.GONE);
                    buttonReset.setVisibility(View.GONE);

                    setInfoText(getString(R.string.ble_sensors_search));

                    service.startCadenceScan();
                    // Shows any results the service already holds. Later results arrive through
                    // the DEVICE_FOUND broadcast, which calls updateDeviceList again.
                    updateDeviceList();
                } else {
                    // Without a bound service no scan can start, so the error goes to both a toast
                    // and the info line.
                    AppUtils.showToast(ManageAntCadenceSensorActivity.this, getString(R.string.error_scan_ble_devices), Toast.LENGTH_LONG);
                    setInfoText(getString(R.string.error_scan_ble_devices));
                }
            }
        });

        // The layout does not change here. It switches when the CADENCE_DISCONNECTED broadcast
        // arrives.
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (service != null) {
                    service.disconnectCadenceSensor();
                }
            }
        });

        // Reset makes the same disconnect call but is offered in the disconnected layout, with a
        // toast confirming it. With no service it does nothing.
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (service != null) {
                    service.disconnectCadenceSensor();
                    AppUtils.showToast(ManageAntCadenceSensorActivity.this, getString(R.string.ant_reset_notify), Toast.LENGTH_SHORT);
                }
            }
        });


        // Attaches the listener once at creation. setAutoConnectChecked attaches it again after
        // each programmatic change.
        attachAutoConnectListener();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Marks this screen as in the foreground in the shared store. onPause clears the flag, so
        // these two calls stay paired.
        ActivePlanStore.setCadenceSettingsInForeground(true);
        // Rebuilds the layout from the stored state before listening again, since any broadcasts
        // sent while paused did not reach this screen.
        updateLayout();
        LocalBroadcastManager.getInstance(this).registerReceiver(antPlusUpdateReceiver, buildIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        ActivePlanStore.setCadenceSettingsInForeground(false);
        // Matches the registration in onResume. After this, broadcasts no longer reach the views
        // until the next resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(antPlusUpdateReceiver);
    }

    /**
     * Chooses the layout from the stored cadence state. For example, state 2 gives the connected
     * layout, and any other value, including 0, gives the disconnected one.
     */
    private void updateLayout() {
        if (service != null) {
            // Runs before the state is read below. With no bound service, the last stored state is
            // used as it is.
            service.refreshCadenceSensorState();
        }

        final int stateAntPlus = ActivePlanStore.getAntPlusCadenceState();

        // 2 = cadence sensor connected
        if (stateAntPlus == 2) {
            // showConnectedLayout fills the connected view, and updateAlertText
            // then sets the alert line. The same pair runs on the connected broadcast.
            showConnectedLayout();
            updateAlertText();
        } else {
            showDisconnectedLayout();
        }

    }

    /**
     * Mirrors the stored preferred sensor in the box without saving anything. showConnectedDevice
     * uses it.
     */
    private void setAutoConnectChecked(final boolean isChecked) {
        final CheckBox checkBoxAutoConnect = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        // The listener is detached before setChecked so this programmatic change does not fire
        // onCheckedChanged and overwrite the saved preferred sensor; attachAutoConnectListener
        // below attaches it again.
        checkBoxAutoConnect.setOnCheckedChangeListener(null);
        checkBoxAutoConnect.setChecked(isChecked);

        attachAutoConnectListener();
    }

    private void attachAutoConnectListener() {
        // saves or clears the preferred cadence sensor when the auto connect check changes
        final CheckBox checkBoxAutoConnect = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        // Checking saves the connected sensor's ANT device number as text. For example, device
        // 12345 is stored as "12345", the value showConnectedDevice compares later. If the service
        // or its pcc is null, the box stays checked but nothing is saved.
        checkBoxAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d(TAG, "check autoconnect changed, is checked? " + isChecked);
                if (isChecked) {
                    if (service != null) {
                        AntPlusBikeCadencePcc pcc = service.getCadencePcc();
                        if (pcc != null) {
                            // Each write creates its own AppPreferences and releases it right
                            // after.
                            final AppPreferences mAppPreferences = new AppPreferences(buttonView.getContext());
                            mAppPreferences.setAntPlusPreferredCadenceSensor(String.valueOf(pcc.getAntDeviceNumber()));
                            mAppPreferences.release();
                        }
                    } else {
                        Log.w(TAG, "service binder null, impossibile modificare check state");
                    }
                } else {
                    // Unchecking stores an empty string. showConnectedDevice reads an empty value
                    // as "no preferred sensor".
                    final AppPreferences mAppPreferences = new AppPreferences(buttonView.getContext());
                    mAppPreferences.setAntPlusPreferredCadenceSensor("");
                    mAppPreferences.release();
                }

            }
        });
    }

    /**
     * The scan list is rebuilt first, then the search and reset controls are shown and every
     * connected-only panel is hidden.
     */
    private void showDisconnectedLayout() {
        updateDeviceList();

        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);

        buttonSearch.setVisibility(View.VISIBLE);
        buttonReset.setVisibility(View.VISIBLE);

        final Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.GONE);

        final LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
        linearLayoutCadence.setVisibility(View.GONE);

        final LinearLayout linearLayoutAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        linearLayoutAutoConnect.setVisibility(View.GONE);

        // This runs after updateDeviceList, so it replaces the scan hint that method sets when it
        // lists at least one result.
        setInfoText(getString(R.string.no_ble_sensor_connected));

        updateAlertText();
    }

    /**
     * The alert shows only while a run is in progress and the cadence state is 0. For example, a
     * run in progress with state 2 clears and hides it, and so does no run with any state.
     */
    private void updateAlertText() {
        final int stateAntPlus = ActivePlanStore.getAntPlusCadenceState();
        final TextView textViewAlertAntplus = (TextView) findViewById(R.id.textViewAlertAntPlus);

        if (ActivePlanStore.isRunInProgress() && stateAntPlus == 0) {
            textViewAlertAntplus.setText(R.string.heart_rate_monitor_connected_while_running);
            textViewAlertAntplus.setVisibility(View.VISIBLE);
        } else {
            textViewAlertAntplus.setText("");
            textViewAlertAntplus.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the connected layout. showConnectedDevice runs first so the device row and the
     * auto connect box are filled before the panels become visible.
     */
    private void showConnectedLayout() {
        showConnectedDevice();

        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);

        buttonSearch.setVisibility(View.GONE);
        buttonReset.setVisibility(View.GONE);

        final Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.VISIBLE);

        final TextView textViewCadence = (TextView) findViewById(R.id.textViewCadence);
        // The placeholder stays until a CADENCE_DATA_AVAILABLE broadcast brings a positive value.
        textViewCadence.setText("---");
        final LinearLayout linearLayoutCadence = (LinearLayout) findViewById(R.id.linearLayoutCadence);
        linearLayoutCadence.setVisibility(View.VISIBLE);

        setInfoText(getString(R.string.cadence_sensor_connected));

        if (service != null) {
            service.refreshCadenceSensorState();
        }

    }

    /**
     * Null or empty text hides the line, and any other text shows it.
     */
    private void setInfoText(final String text) {
        // A failure to find or set the view is logged and swallowed, so callers in onCreate and
        // the receiver keep going.
        try {
            final TextView textViewInfoAntPlus = (TextView) findViewById(R.id.textViewInfoAntPlus);
            textViewInfoAntPlus.setText(text);
            if (TextUtils.isEmpty(text)) {
                textViewInfoAntPlus.setVisibility(View.GONE);
            } else {
                textViewInfoAntPlus.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare testo antplus");
        }

    }

    /**
     * Replaces the device list with one non-clickable row for the connected sensor, then sets the
     * auto connect box from the saved preference. The map is cleared and this row is never added
     * to it, so taps on it connect nothing. If the service or its pcc is null, the list is left as
     * it was and the auto connect panel is hidden.
     */
    private void showConnectedDevice() {
        final LinearLayout linearLayoutAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);

        if (service != null) {
            deviceViewMap.clear();

            final AntPlusBikeCadencePcc connectedDevice = service.getCadencePcc();

            if (connectedDevice != null) {
                final LinearLayout devicesLayout = (LinearLayout) findViewById(R.id.linearLayoutDevices);
                devicesLayout.removeAllViews();

                // Reuses the same row layout as the scan list.
                final View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
                view.setClickable(false);

                final View viewDivider = view.findViewById(R.id.divider);
                // The single row needs no separator above it.
                viewDivider.setVisibility(View.GONE);

                final TextView textViewInfoBluetoothLeDeviceName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
                textViewInfoBluetoothLeDeviceName.setText(connectedDevice.getDeviceName());

                final TextView textViewInfoBluetoothLeDeviceDetails = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
                textViewInfoBluetoothLeDeviceDetails.setText(String.valueOf(connectedDevice.getAntDeviceNumber()));

                //verifica che il dispositivo sia autoconnesso
                final AppPreferences mAppPreferences = new AppPreferences(this);
                mAppPreferences.loadAntPlusPreferredCadenceSensor();
                final String preferredAddress = mAppPreferences.getAntPlusPreferredCadenceSensor();
                mAppPreferences.release();

                // There are three cases. An empty preference leaves the box unchecked. A saved
                // "12345" checks it when device 12345 is connected. The same saved value leaves it
                // unchecked when device 678 is connected.
                if (TextUtils.isEmpty(preferredAddress)) {
                    setAutoConnectChecked(false);
                } else {
                    if (preferredAddress.equals(String.valueOf(connectedDevice.getAntDeviceNumber()))) {
                        setAutoConnectChecked(true);
                    } else {
                        setAutoConnectChecked(false);
                    }
                }
                // The row is added only after the box is set.
                devicesLayout.addView(view);

                linearLayoutAutoConnect.setVisibility(View.VISIBLE);
            } else {
                Log.w(TAG, "connected device null, impossibile popolarla");
                linearLayoutAutoConnect.setVisibility(View.GONE);
            }
        } else {
            Log.w(TAG, "servicebinder null, impossibile popolare connected device");
            linearLayoutAutoConnect.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole list from the service's current scan results on every call. With no
     * service, the list is left untouched. With no results, the list ends empty and the info text
     * is not changed.
     */
    private void updateDeviceList() {
        if (service == null) {
            return;
        }

        deviceViewMap.clear();

        final LinearLayout devicesLayout = (LinearLayout) findViewById(R.id.linearLayoutDevices);
        devicesLayout.removeAllViews();

        boolean firstDevice = true;

        for (AsyncScanController.AsyncScanResultDeviceInfo result : service.getCadenceScanResults()) {
            final View view = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
            view.setClickable(true);

            // Only the first row hides its divider and sets the scan hint text. firstDevice makes
            // sure this happens once per rebuild.
            if (firstDevice) {
                final View viewDivider = view.findViewById(R.id.divider);
                viewDivider.setVisibility(View.GONE);

                setInfoText(getString(R.string.ble_sensor_info));
                firstDevice = false;
            }

            final TextView textViewInfoBluetoothLeDeviceName = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
            textViewInfoBluetoothLeDeviceName.setText(result.getDeviceDisplayName());

            // Bold marks results the scan reports as already connected. Other rows are reset to
            // normal because each row is freshly inflated.
            if (result.isAlreadyConnected()) {
                textViewInfoBluetoothLeDeviceName.setTypeface(null, Typeface.BOLD);
            } else {
                textViewInfoBluetoothLeDeviceName.setTypeface(null, Typeface.NORMAL);
            }

            final TextView textViewInfoBluetoothLeDeviceDetails = (TextView) view.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
            textViewInfoBluetoothLeDeviceDetails.setText(String.valueOf(result.getAntDeviceNumber()));

            // Taps look the row up in deviceViewMap, and rows not in the map are ignored. The
            // connection result arrives later through the CADENCE_CONNECTED broadcast, which
            // switches the layout.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d(TAG, "device click");
                    if (deviceViewMap.containsKey(v)) {
                        final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = deviceViewMap.get(v);

                        Log.d(TAG, "richiesta connessione a device cadenza name: " + deviceInfo.getDeviceDisplayName() + " address: " + deviceInfo.getAntDeviceNumber());

                        if (service != null) {
                            setInfoText(getString(R.string.connecting));
                            service.connectCadenceSensor(deviceInfo);
                        } else {
                            Log.w(TAG, "service binder null, impossibile connettersi al cardiofrequenzimetro");
                        }
                    }
                }
            });

            // The row View itself is the key the click listener above looks up.
            deviceViewMap.put(view, result);
            devicesLayout.addView(view);

        }
    }

    /**
     * Reads the dependency name and package from its arguments, which the receiver sets. Keeping
     * them in arguments rather than fields lets the fragment rebuild them when it is recreated. OK
     * opens the store page for the package; cancel dismisses.
     */
    public static class MissingDependencyDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final String deps_name = args.getString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME");
            final String market_uri = args.getString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.missing_dependency);
            builder.setMessage(getString(R.string.missing_ant_dependency_desc, deps_name));
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        final Uri uri = Uri.parse("market://details?id=" + market_uri);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "Impossibile aprire market per installare dipendenza: " + e.getMessage());
                        AppUtils.showToast(getActivity(), getString(R.string.ant_dependency_error), Toast.LENGTH_LONG);
                    }
                }
            });

            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "impossibile dismettere il dialog missing dependency: " + e.getMessage());
                    }
                }
            });

            return builder.create();
        }

    }

    /**
     * OK opens a mail chooser addressed to the support email string, with the app name as the
     * subject and the too-old message as the body. Any failure is only logged.
     */
    public static class SdkTooOldDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ant_sdk_too_old);
            builder.setMessage(R.string.ant_sdk_too_old_desc);
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        //send email notification
                        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", getString(R.string.support_email), null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ant_sdk_too_old));

                        // The chooser lets the user pick a mail app and is started from the
                        // fragment itself.
                        startActivity(Intent.createChooser(intent, getString(R.string.ant_sdk_too_old)));
                    } catch (Exception e) {
                        Log.w(TAG, "Impossibile inviare email notifica sdk troppo vecchio: " + e.getMessage());
                    }
                }
            });

            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "impossibile dismettere il dialog sdk too old: " + e.getMessage());
                    }
                }
            });

            return builder.create();
        }

    }

    /**
     * Holds the seven actions that antPlusUpdateReceiver compares. An action added here but not
     * there is only logged as unhandled, and one compared there but not added here is never
     * delivered.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DEVICE_FOUND");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DISCONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_CONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
        intentFilter.addAction("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so each branch updates views directly.
     */
    private final BroadcastReceiver antPlusUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "ant plus update receiver, action: " + action);

            if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER")) {
                AppUtils.showToast(context, getString(R.string.ant_adapter_not_detected), Toast.LENGTH_LONG);
                // Returning to the disconnected layout brings the search and reset controls back
                // after a failed scan.
                showDisconnectedLayout();
            } else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY")) {
                // The extras are copied into the fragment's arguments, where onCreateDialog reads
                // them under the same keys.
                final String deps_name = intent.getStringExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME");
                final String market_uri = intent.getStringExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE");

                final MissingDependencyDialog dialog = new MissingDependencyDialog();
                final Bundle args = new Bundle();
                args.putString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME", deps_name);
                args.putString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE", market_uri);
                dialog.setArguments(args);

                AppUtils.showDialogSafely(dialog, "Missing dependency dialog", ManageAntCadenceSensorActivity.this);
            } else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DEVICE_FOUND")) {
                // Each found device triggers a full rebuild of the list from the service's
                // results.
                updateDeviceList();
            } else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DISCONNECTED")) {
                showDisconnectedLayout();
            } else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_CONNECTED")) {
                showConnectedLayout();
                updateAlertText();
            } else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK")) {
                //invia notifica che serve una nuova versione
                final SdkTooOldDialog dialog = new SdkTooOldDialog();
                AppUtils.showDialogSafely(dialog, "SDK too old dialog", ManageAntCadenceSensorActivity.this);
            } else if (action.equals("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE")) {
                // A missing extra reads as 0. Zero or negative values show the placeholder, and
                // for example 87 shows "87".
                final int cadence = intent.getIntExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", 0);

                Log.d(TAG, "cadence: " + cadence);

                final TextView textViewCadence = (TextView) findViewById(R.id.textViewCadence);
                if (cadence > 0) {
                    textViewCadence.setText(String.valueOf(cadence));
                } else {
                    textViewCadence.setText("---");
                }

            }
            else {
                // Actions not listed above are only logged.
                Log.w(TAG, "action non gestita su antPlusUpdateReceiver: " + action);
            }
        }
    };

}
