/*
 * Screen that lets the user scan for ANT+ heart rate monitors through the bound service, connect
 * to one, watch its live heart rate and choose it for auto-connect. The layout is driven by
 * settings.getAntPlusState(), where 2 means connected and any other value means disconnected.
 * While the screen is resumed, a local broadcast receiver turns service events into layout
 * switches, device-list rebuilds, heart rate updates or dialogs. Each scanned device row is tied
 * to its scan result through viewDeviceMap, so tapping a row connects to that device. The
 * auto-connect checkbox stores the connected monitor's device number, or an empty string, in
 * AppPreferences.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.HashMap;

public class ManageAntPlusActivity extends BaseRunGpsActivity {

    /**
     * Used as the log tag here and by the static dialog classes below.
     */
    private static final String logTag = ManageAntPlusActivity.class.getCanonicalName();
    /**
     * Maps each clickable row built by updateDeviceList to the scan result it shows. It is cleared
     * on every rebuild, so only rows from the latest list can start a connection.
     */
    private final HashMap<View, AsyncScanController.AsyncScanResultDeviceInfo> viewDeviceMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_ant_plus); //carico layout
        configureAds();

        // An empty info text hides the info view, because setInfoText hides the view on empty
        // input.
        viewDeviceMap.clear();
        setInfoText("");

        //--------------- GESTIONE LISTENER ---------------------
        setServiceListener(new ServiceListener() {
            @Override
            public void onConnected() {
                if (service == null) return;
                Log.d(logTag, "on service connected");
                updateLayout();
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

        // The auto-connect row, the disconnect button and the heart rate row start hidden. They
        // are shown only by showConnectedLayout and showConnectedDevice.
        LinearLayout linearLayoutAutoConnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        linearLayoutAutoConnect.setVisibility(View.GONE);

        // disconnect button
        final Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.GONE);

        LinearLayout linearHearthRate= (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
        linearHearthRate.setVisibility(View.GONE);

        // search button
        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "search clicked");
                // Without a bound service no search can start, so the user gets both a toast and
                // the same message in the info text.
                if (service != null) {
                    final Button buttonSearch = (Button) findViewById(R.id.button_search);
                    final Button buttonReset = (Button) findViewById(R.id.button_reset);
                    // Search and reset stay hidden during the search; they come back when
                    // showDisconnectedLayout runs.
                    buttonSearch.setVisibility(View.GONE);  // Hide "Search Again" button
                    buttonReset.setVisibility(View.GONE);
                    setInfoText(getString(R.string.ble_sensors_search));
                    // Results the service already holds are drawn at once. Devices found later
                    // arrive through the DEVICE_FOUND broadcast, which calls updateDeviceList
                    // again.
                    service.startAntPlusSearch();
                    updateDeviceList();
                }
                else {
                    AppUtils.showToast(ManageAntPlusActivity.this, getString(R.string.error_scan_ble_devices), Toast.LENGTH_LONG);
                    setInfoText(getString(R.string.error_scan_ble_devices));
                }
            }
        });

        // Only asks the service to reset and changes no views here. The screen switches when the
        // receiver or updateLayout sees the new state.
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service !=null){
                    service.resetAntPlus();
                }
            }
        });

        // Does the same service call as disconnect, and also shows a toast confirming the reset.
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service !=null){
                    service.resetAntPlus();
                    AppUtils.showToast(ManageAntPlusActivity.this,getString(R.string.ant_reset_notify),Toast.LENGTH_SHORT);
                }
            }
        });


        // The listener is attached once here. setAutoConnectChecked detaches it and attaches it
        // again around programmatic changes.
        attachAutoConnectListener();
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        settings.setAntPlusActivityVisible(true); //diciamo al sistema che siamo in activity
        updateLayout();

        // The receiver is registered only while resumed and must stay paired with the unregister
        // in onPause. updateLayout above redraws the screen for anything missed while
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(antPlusUpdateReceiver, buildUpdateFilter());
    }



    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
        settings.setAntPlusActivityVisible(false);  //diciamo a sistema che non siamo più nell'activity

        LocalBroadcastManager.getInstance(this).unregisterReceiver(antPlusUpdateReceiver);
    }


    /**
     * Asks the bound service, if any, to refresh its status, then reads the state from settings.
     * State 2 shows the connected layout plus the running alert. Any other value, such as 0 or 1,
     * shows the disconnected layout, which updates the alert itself. With no service bound, the
     * stored state is still used.
     */
    private void updateLayout() {
        if (service !=null){
            service.refreshAntPlusStatus();
        }
        // state 2: heart rate monitor connected
        int antPlusState = settings.getAntPlusState();
        if (antPlusState == 2){
            showConnectedLayout();
            updateAlertText();
        } else{
            showDisconnectedLayout();
        }

    }

    /**
     * Sets the auto-connect check box state without triggering its listener
     * @param checked new check box state
     */
    private void setAutoConnectChecked(boolean checked) {
        CheckBox antPlusAutoconnectCheckbox = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        antPlusAutoconnectCheckbox.setOnCheckedChangeListener(null);
        antPlusAutoconnectCheckbox.setChecked(checked);
        attachAutoConnectListener();
    }

    /**
     * Checking the box saves the connected monitor's device number as a string, but only when the
     * service is bound and a monitor is connected. Otherwise nothing is saved, even though the box
     * stays checked. Unchecking always stores "", which showConnectedDevice reads as no
     * preference.
     */
    private void attachAutoConnectListener() {
        CheckBox antPlusAutoconnectCheckbox = (CheckBox) findViewById(R.id.checkBoxAutoConnect);
        antPlusAutoconnectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(logTag, "check autoconnect changed, is checked? " + isChecked);

                if (isChecked) {
                    if (service != null) {
                        AntPlusHeartRatePcc pcc = service.getConnectedHeartRateMonitor();
                        if (pcc != null) {
                            // A new AppPreferences is made for each write and released straight
                            // after.
                            AppPreferences appPreferences = new AppPreferences(buttonView.getContext());
                            appPreferences.setAntPlusPreferredHrm(String.valueOf(pcc.getAntDeviceNumber()));
                            appPreferences.release();
                        }
                    } else {
                        Log.w(logTag, "service binder null, impossibile modificare check state");
                    }
                } else {
                    AppPreferences appPreferences = new AppPreferences(buttonView.getContext());
                    appPreferences.setAntPlusPreferredHrm("");
                    appPreferences.release();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
    }
    /**
     * Rebuilds the device list first, then shows the search and reset buttons and hides the
     * connected-only controls. If results exist, updateDeviceList sets the info text to
     * ble_sensor_info, but the call below then overwrites it, so the final text here is always
     * no_ble_sensor_connected.
     */
    private void showDisconnectedLayout() {
        updateDeviceList();

        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);

        buttonSearch.setVisibility(View.VISIBLE);  // show search b sbutton
        buttonReset.setVisibility(View.VISIBLE);
        Button buttonDisconnect =(Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.GONE);

        LinearLayout linearHRM = (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
        linearHRM.setVisibility(View.GONE);

        LinearLayout linearAutoconnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        linearAutoconnect.setVisibility(View.GONE);


        setInfoText(getString(R.string.no_ble_sensor_connected));

        updateAlertText();
    }

    /**
     * The warning appears only while an activity is running and the state is exactly 0. With state
     * 1, state 2 or no running activity, the text is cleared and the view hidden.
     */
    private void updateAlertText() {
        final int antPlusState = settings.getAntPlusState();
        final TextView textViewAlertAntPlus = (TextView) findViewById(R.id.textViewAlertAntPlus);

        if (settings.isActivityRunning() && antPlusState == 0) {
            textViewAlertAntPlus.setText(R.string.heart_rate_monitor_connected_while_running);
            textViewAlertAntPlus.setVisibility(View.VISIBLE);

        } else {
            textViewAlertAntPlus.setText("");
            textViewAlertAntPlus.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the search and reset buttons for the disconnect button, and shows "---" as the heart
     * rate until the first HEART_RATE_DATA broadcast with a positive value arrives. It also
     * requests a status refresh from the service.
     */
    private void showConnectedLayout() {
        showConnectedDevice();

        final Button buttonSearch = (Button) findViewById(R.id.button_search);
        final Button buttonReset = (Button) findViewById(R.id.button_reset);
        buttonSearch.setVisibility(View.GONE);  //hide Search Button
        buttonReset.setVisibility(View.GONE);
        Button buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        buttonDisconnect.setVisibility(View.VISIBLE);

        final TextView textView = (TextView) findViewById(R.id.textViewHearthRate);
        textView.setText("---");

        LinearLayout linearHRM = (LinearLayout) findViewById(R.id.linearLayoutHearthRate);
        linearHRM.setVisibility(View.VISIBLE);

        setInfoText(getString(R.string.heart_rate_monitor_connected));
        if (service !=null){
            service.refreshAntPlusStatus();
        }

    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one hides the view. Any exception
     * while finding or updating the view is logged and swallowed.
     */
    private void setInfoText(String text) {
        try {
            final TextView textView = (TextView) findViewById(R.id.textViewInfoAntPlus);
            textView.setText(text);
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w(logTag, "impossibile impostare testo antplus");
        }
    }

    /**
     * Replaces the device list with one non-clickable row for the connected monitor, and sets the
     * checkbox from the saved preferred id. The id is compared as a string with the device number.
     * For example, saved "12345" with connected number 12345 gives checked, while saved "" or
     * "678" gives unchecked. The map is cleared because none of the old scan rows remain.
     */
    private void showConnectedDevice() {

        final LinearLayout linearAutoconnect = (LinearLayout) findViewById(R.id.linearLayoutAutoConnect);
        if (service !=null){
            viewDeviceMap.clear();
            AntPlusHeartRatePcc connectedDevice = service.getConnectedHeartRateMonitor();
            if (connectedDevice!=null){
                LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
                linearLayoutDevices.removeAllViews();

                final View deviceView = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
                deviceView.setClickable(false);
                deviceView.findViewById(R.id.divider).setVisibility(View.GONE);
                final TextView textViewInfoBluetoothBleName = (TextView) deviceView.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
                textViewInfoBluetoothBleName.setText(connectedDevice.getDeviceName());
                final TextView textViewInfoBluetoothBleDetails = (TextView) deviceView.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
                textViewInfoBluetoothBleDetails.setText(String.valueOf(connectedDevice.getAntDeviceNumber()));
                AppPreferences appPrefs = new AppPreferences(this);

                //proviamo a vedere se già ci sono preferenze salvate
                appPrefs.loadAntPlusPreferredHrm();

                String savedPreferredHrmId = appPrefs.getAntPlusPreferredHrm();
                appPrefs.release();
                if (TextUtils.isEmpty(savedPreferredHrmId)) {
                    setAutoConnectChecked(false);
                } else {
                    //controllo se è lo stesso device
                    if (savedPreferredHrmId.equals(String.valueOf(connectedDevice.getAntDeviceNumber()))) {
                        setAutoConnectChecked(true);
                    } else {
                        setAutoConnectChecked(false);
                    }
                }

                linearLayoutDevices.addView(deviceView);
                // The auto-connect row is visible only when a connected device row was actually
                // built.
                linearAutoconnect.setVisibility(View.VISIBLE);
            }
            else {
                // The device list is left as it was, and only the auto-connect row is hidden.
                Log.w(logTag, "connected device null, impossibile popolarla");
                linearAutoconnect.setVisibility(View.GONE);
            }
        }
        else{
            Log.w(logTag, "servicebinder null, impossibile popolare connected device");
            linearAutoconnect.setVisibility(View.GONE);
        }

    }

    /**
     * Handles exactly the actions added in buildUpdateFilter, and logs any other action.
     * LocalBroadcastManager delivers on the main thread, so views are updated directly here.
     */
    private final BroadcastReceiver antPlusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "ant plus update receiver, action: "+action);
            // No Ant+ adapter connected
            if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER")) {
                AppUtils.showToast(context, getString(R.string.ant_adapter_not_detected), Toast.LENGTH_LONG);
                // A missing adapter is reported with a toast and also forces the disconnected
                // layout.
                showDisconnectedLayout();
            }
            // No dependency error, show dialog with details
            else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY")) {
                // The extras are copied into the fragment's arguments under the same keys. This
                // lets MissingDependencyDialog rebuild its text from getArguments when it is
                // recreated.
                String missingDependencyName = intent.getStringExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME");
                String missingDependencyPackage = intent.getStringExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE");
                DialogFragment dialogFragment = new ManageAntPlusActivity.MissingDependencyDialog();
                Bundle args = new Bundle();
                args.putString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME", missingDependencyName);
                args.putString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE", missingDependencyPackage);
                dialogFragment.setArguments(args);
                AppUtils.showDialogSafely(dialogFragment, "Missing dependency dialog", ManageAntPlusActivity.this);
            }
            // new device found, rebuild devices view
            else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DEVICE_FOUND")) {
                updateDeviceList();
            }
            else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DISCONNECTED")){
                showDisconnectedLayout();
            }
            else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CONNECTED")){
                // A connection event rebuilds the connected layout and refreshes the running
                // alert.
                showConnectedLayout();
                updateAlertText();
            }
            else if (action.equals("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK")){
                // Opens a dialog with no arguments that offers to email support.
                DialogFragment dialogFragment = new ManageAntPlusActivity.SdkTooOldDialog();
                AppUtils.showDialogSafely(dialogFragment, "SDK too old dialog", ManageAntPlusActivity.this);
            }

            else if (action.equals("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE")) {
                // A missing extra defaults to 0. Zero and negative values display "---" instead of
                // a number.
                int heartRate = intent.getIntExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", 0);
                Log.d(logTag,"heartrate: "+heartRate);
                TextView textHeartrate = (TextView) findViewById(R.id.textViewHearthRate);
                if (heartRate>0){
                    textHeartrate.setText(String.valueOf(heartRate));
                }
                else{
                    textHeartrate.setText("---");
                }

            }
            else{
                Log.w(logTag,"action non gestita su antPlusUpdateReceiver: "+action);
            }
        }
    };
    /**
     * Returns without touching any views when no service is bound. Otherwise it discards all rows
     * and rebuilds one row per current scan result. Devices the scan marks as already connected
     * are shown in bold.
     */
    private void updateDeviceList() {
        if (service==null) return;
        viewDeviceMap.clear();
        LinearLayout linearLayoutDevices = (LinearLayout) findViewById(R.id.linearLayoutDevices);
        linearLayoutDevices.removeAllViews();

        boolean isFirstDevice = true;
        for (AsyncScanController.AsyncScanResultDeviceInfo  result: service.getAntPlusScanResults()){
            final View deviceView = getLayoutInflater().inflate(R.layout.heart_rate_monitor, null);
            deviceView.setClickable(true);

            // Only the first row hides its top divider. Reaching this row also means at least one
            // result exists, which switches the info text to the sensor hint.
            if (isFirstDevice) {
                isFirstDevice = false;
                deviceView.findViewById(R.id.divider).setVisibility(View.GONE);
                setInfoText(getString(R.string.ble_sensor_info));
            }
            final TextView textViewInfoBluetoothBleName = (TextView) deviceView.findViewById(R.id.textViewInfoBluetoothLeDeviceName);
            textViewInfoBluetoothBleName.setText(result.getDeviceDisplayName());
            if (result.isAlreadyConnected()){
                textViewInfoBluetoothBleName.setTypeface(null, Typeface.BOLD);
            }
            else {
                textViewInfoBluetoothBleName.setTypeface(null, Typeface.NORMAL);
            }
            final TextView textViewInfoBluetoothBleDetails = (TextView) deviceView.findViewById(R.id.textViewInfoBluetoothLeDeviceDetails);
            textViewInfoBluetoothBleDetails.setText(String.valueOf(result.getAntDeviceNumber()));

            deviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag,"device click");
                    AsyncScanController.AsyncScanResultDeviceInfo device = null;
                    // A tap on a row that was dropped from the map by a later rebuild finds no
                    // entry and does nothing.
                    if (viewDeviceMap.containsKey(v)) {
                        device = viewDeviceMap.get(v);
                        Log.d(logTag, "richiesta connessione a device name: " + device.getDeviceDisplayName() + " address: " + device.getAntDeviceNumber());

                        if (service!=null){
                            setInfoText(getString(R.string.connecting));
                            // The info text shows the connecting message until a CONNECTED or
                            // DISCONNECTED broadcast redraws the layout.
                            service.connectAntPlusDevice(device);
                        }
                        else{
                            Log.w(logTag,"service binder null, impossibile connettersi al cardiofrequenzimetro");
                        }

                    }

                }
            });
            // Registered before the row is added, so a tap on a visible row always finds its scan
            // result.
            viewDeviceMap.put(deviceView, result);
            linearLayoutDevices.addView(deviceView);
        }
    }

    /**
     * Any action missing from this filter never reaches antPlusUpdateReceiver. Any new action also
     * needs its own branch in onReceive.
     */
    private static IntentFilter buildUpdateFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER");
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY");
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DEVICE_FOUND");
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DISCONNECTED");
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CONNECTED");
        filter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
        filter.addAction("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
        return filter;
    }

    /**
     * MissingDependencyDialog to show when one of the required dependencies is missing
     */

    public static class MissingDependencyDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle b = getArguments();
            String dependencyName = b.getString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME");
            final String packageName = b.getString("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.missing_dependency);
            builder.setMessage(getString(R.string.missing_ant_dependency_desc, dependencyName));
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // The package name comes from the receiver's NO_DEPENDENCY extra, passed
                        // through the arguments bundle.
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(marketIntent);
                    } catch (Exception e) {
                        Log.w(logTag, "Impossibile aprire market per installare dipendenza: " +e.getMessage());
                        AppUtils.showToast(getActivity(), getString(R.string.ant_dependency_error), Toast.LENGTH_LONG);
                    }
                }
            }
        );
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception e){
                        Log.w(logTag,"impossibile dismettere il dialog missing dependency: "+e.getMessage());
                    }
                }
            }
        );

            return builder.create();
        }
    }

    /**
     * OK opens a chooser for a mailto intent addressed to the support_email resource, with the app
     * name as subject and the ant_sdk_too_old text as body. Cancel just dismisses the dialog.
     */
    public static class SdkTooOldDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ant_sdk_too_old);
            builder.setMessage(R.string.ant_sdk_too_old_desc);
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", getString(R.string.support_email), null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ant_sdk_too_old));
                        // Wrapping the intent in a chooser lets the user pick the mail app, and
                        // any failure to start it is only logged.
                        SdkTooOldDialog.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.ant_sdk_too_old)
                                 ));
                    } catch (Exception e) {
                        Log.w(logTag, "Impossibile inviare email notifica sdk troppo vecchio: " + e.getMessage());
                    }
                }
            });
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception e){
                        Log.w(logTag,"impossibile dismettere il dialog sdk too old: "+e.getMessage());
                    }
                }
            }
        );

            return builder.create();
        }
    }
}
