/*
 * Shows the heart-rate zone boundaries and lets the user edit each one through a dialog; the
 * values are kept as one JSON settings row behind RunGpsContentProvider. onResume and every
 * accepted edit call loadHeartRateZones, which re-reads that row into zoneSettings and rewrites
 * all five labels, so the screen mirrors what was last stored. Each dialog pre-fills from
 * getExtraSettings and, on OK, passes the raw text and a type code 1–4 to setZoneValue.
 * setZoneValue checks the value against the neighbouring boundaries, then saveExtraSettings
 * replaces the stored row and starts the wear settings task before the reload. The reset button
 * recomputes the zones from the stored age and reloads them.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.utils.AppUtils;

public class HeartRateZonesActivity extends BaseRunGpsActivity {

    private static final String LOG_TAG = HeartRateZonesActivity.class.getPackage().getName() + "." + HeartRateZonesActivity.class.getSimpleName();

    /**
     * Last settings read from the provider; null only before the first load. setZoneValue
     * dereferences it without a check, so it relies on loadHeartRateZones having run in onResume
     * before any dialog can be confirmed.
     */
    private ExtraSettings zoneSettings = null;

    /**
     * Pre-fills with the easy-zone maximum and submits type 1, so confirming changes
     * getHeartRateEasyMax, the value shown as the lower bound of the fat-burning label.
     */
    public static class FatBurningDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.heart_rate_zone_edit);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_heart_zone, null);
            EditText editText = (EditText) view.findViewById(R.id.editTextHeartZone);
            // The cast requires the fragment to be hosted by HeartRateZonesActivity;
            // getExtraSettings hands back a default object when nothing is loaded, so the pre-fill
            // never dereferences null.
            editText.setText(String.valueOf(((HeartRateZonesActivity)getActivity()).getExtraSettings().getHeartRateEasyMax()));
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The field is looked up again through getDialog() at click time; the
                            // text is passed on unparsed, and all parsing and range checks happen
                            // in setZoneValue.
                            Dialog fragment = getDialog();
                            EditText editText = (EditText) fragment.findViewById(R.id.editTextHeartZone);
                            String value = editText.getText().toString();
                            Log.d(LOG_TAG, "nuovo valore: " + value);
                            ((HeartRateZonesActivity)getActivity()).setZoneValue(value, 1);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Pre-fills with the fat-burning maximum and submits type 2, so confirming changes
     * getFatBurningMax, the boundary between the fat-burning and aerobic labels.
     */
    public static class AerobicDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.heart_rate_zone_edit);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_heart_zone, null);
            EditText editText = (EditText) view.findViewById(R.id.editTextHeartZone);
            editText.setText(String.valueOf(((HeartRateZonesActivity)getActivity()).getExtraSettings().getFatBurningMax()));
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog fragment = getDialog();
                            EditText editText = (EditText) fragment.findViewById(R.id.editTextHeartZone);
                            String value = editText.getText().toString();
                            Log.d(LOG_TAG, "nuovo valore: " + value);
                            ((HeartRateZonesActivity)getActivity()).setZoneValue(value, 2);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Pre-fills with the aerobic maximum and submits type 3, so confirming changes getAerobicMax,
     * the boundary between the aerobic and anaerobic labels.
     */
    public static class AnaerobicDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.heart_rate_zone_edit);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_heart_zone, null);
            EditText editText = (EditText) view.findViewById(R.id.editTextHeartZone);
            editText.setText(String.valueOf(((HeartRateZonesActivity)getActivity()).getExtraSettings().getAerobicMax()));
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog fragment = getDialog();
                            EditText editText = (EditText) fragment.findViewById(R.id.editTextHeartZone);
                            String value = editText.getText().toString();
                            Log.d(LOG_TAG, "nuovo valore: " + value);
                            ((HeartRateZonesActivity)getActivity()).setZoneValue(value, 3);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Pre-fills with the anaerobic maximum and submits type 4, so confirming changes
     * getAnaerobicMax, the value at which the red-line label starts.
     */
    public static class RedLineDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.heart_rate_zone_edit);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_heart_zone, null);
            EditText editText = (EditText) view.findViewById(R.id.editTextHeartZone);
            editText.setText(String.valueOf(((HeartRateZonesActivity)getActivity()).getExtraSettings().getAnaerobicMax()));
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog fragment = getDialog();
                            EditText editText = (EditText) fragment.findViewById(R.id.editTextHeartZone);
                            String value = editText.getText().toString();
                            Log.d(LOG_TAG, "nuovo valore: " + value);
                            ((HeartRateZonesActivity)getActivity()).setZoneValue(value, 4);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate_zones);

        configureAds();

        // Only four labels get click handlers; the easy label has no dialog of its own, and its
        // upper bound is edited through the fat-burning label.
        TextView fatTextView = (TextView) findViewById(R.id.textViewFatBurning);
        TextView aerobicTextView = (TextView) findViewById(R.id.textViewAerobic);
        TextView anaerobicTextView = (TextView) findViewById(R.id.textViewAnaerobic);
        TextView redLineTextView = (TextView) findViewById(R.id.textViewRedLine);
        Button resetButton = (Button) findViewById(R.id.button_reset);

        fatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "fat click");
                AppUtils.showDialogSafely(new FatBurningDialog(), "1", HeartRateZonesActivity.this);
            }
        });
        aerobicTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "aerobic click");
                AppUtils.showDialogSafely(new AerobicDialog(), "2", HeartRateZonesActivity.this);
            }
        });
        anaerobicTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "anaerobic click");
                AppUtils.showDialogSafely(new AnaerobicDialog(), "3", HeartRateZonesActivity.this);
            }
        });
        redLineTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "red line click");
                AppUtils.showDialogSafely(new RedLineDialog(), "4", HeartRateZonesActivity.this);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "reset heart rate zones");
                // Loads the age into a short-lived AppPreferences, resets the zones from it, then
                // releases the preferences. The reload must follow the reset because the labels
                // are rebuilt only from the provider row, not from in-memory values.
                AppPreferences appPreferences = new AppPreferences(HeartRateZonesActivity.this);
                appPreferences.loadPersonalAge();
                AppUtils.resetHeartRateZones(appPreferences.getAgeYears(), HeartRateZonesActivity.this);
                appPreferences.release();
                loadHeartRateZones();
                AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zones_reset), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "on resume");
        super.onResume();
        // Loading here, rather than only in onCreate, sets zoneSettings before any dialog can be
        // opened and refreshes it each time the screen comes back.
        loadHeartRateZones();
    }

    private ExtraSettings getExtraSettings() {
        return zoneSettings == null ? new ExtraSettings() : zoneSettings;
    }

    /**
     * The field is cleared first, so a null cursor, an empty result or a failing parse before
     * assignment all fall through to a default ExtraSettings. Only the first row is read, which
     * matches saveExtraSettings keeping a single row.
     */
    private void loadHeartRateZones() {
        zoneSettings = null;
        ContentResolver contentResolver = getContentResolver();
        String[] projection = {"settings"};
        Cursor cursor = contentResolver.query(RunGpsContentProvider.EXTRA_SETTINGS_URI, projection, null, null, null);
        //recupero impostazioni
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String settingsString = cursor.getString(0);
                    zoneSettings = new ExtraSettings(settingsString);
                }
            }
        } finally {
            // Runs in finally, so the cursor is closed even when the ExtraSettings constructor
            // throws on the stored string.
            if (cursor != null) {
                if (!cursor.isClosed()) cursor.close();
            }
        }
        if (zoneSettings == null) {
            Log.d(LOG_TAG, "settings non trovati nel db, costruisco oggetto di default");
            zoneSettings = new ExtraSettings();
        }
        TextView easyTextView = (TextView) findViewById(R.id.textViewEasy);
        TextView fatTextView = (TextView) findViewById(R.id.textViewFatBurning);
        TextView aerobicTextView = (TextView) findViewById(R.id.textViewAerobic);
        TextView anaerobicTextView = (TextView) findViewById(R.id.textViewAnaerobic);
        TextView redLineTextView = (TextView) findViewById(R.id.textViewRedLine);

        // Each middle label is formatted with its two neighbouring boundaries; for example, with
        // easy 120 and fat-burning 140, the fat label gets "120" and "140". The easy label gets
        // only its maximum, and the red line gets only the anaerobic maximum.
        easyTextView.setText(getString(R.string.heart_rate_zone_easy, String.valueOf(zoneSettings.getHeartRateEasyMax())));
        fatTextView.setText(getString(R.string.heart_rate_zone_fat,
                String.valueOf(zoneSettings.getHeartRateEasyMax()),
                String.valueOf(zoneSettings.getFatBurningMax())));
        aerobicTextView.setText(getString(R.string.heart_rate_zone_aerobic,
                String.valueOf(zoneSettings.getFatBurningMax()),
                String.valueOf(zoneSettings.getAerobicMax())));
        anaerobicTextView.setText(getString(R.string.heart_rate_zone_anaerobic,
                String.valueOf(zoneSettings.getAerobicMax()),
                String.valueOf(zoneSettings.getAnaerobicMax())));
        redLineTextView.setText(getString(R.string.heart_rate_zone_red_line,
                String.valueOf(zoneSettings.getAnaerobicMax())));
    }

    /**
     * Writes the settings as JSON under the "settings" column. Deleting every row before inserting
     * leaves exactly one row, the one loadHeartRateZones reads with moveToFirst. If the insert did
     * not land, the next load finds no row and falls back to defaults.
     */
    private void saveExtraSettings() {
        if (zoneSettings == null) {
            Log.w(LOG_TAG, "extra settings null, impossibile salvare");
            return;
        }
        //query aggiornamento db
        ContentResolver contentResolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("settings", zoneSettings.toJsonString());
        //elimino eventuali record doppi
        contentResolver.delete(RunGpsContentProvider.EXTRA_SETTINGS_URI, null, null);
        //salvataggio settings
        contentResolver.insert(RunGpsContentProvider.EXTRA_SETTINGS_URI, contentValues);
        // Started only after the new row has been inserted.
        TaskIntentService.startSendWearSettings(this, 4);
    }

    /**
     * Each boundary must stay strictly between its neighbours: easy in (30, fat), fat in (easy,
     * aerobic), aerobic in (fat, anaerobic) and anaerobic in (aerobic, 254). With 120/140/160/180,
     * type 2 with "150" passes because 120 < 150 < 160, so fat becomes 150. "160" is rejected
     * because it is not below aerobic. A rejected value shows a toast and changes nothing.
     */
    private void setZoneValue(String newValue, int type) {
        try {
            // Empty or non-numeric text makes Integer.valueOf throw, which lands in the catch
            // below and shows the same invalid-value toast. A type code outside 1–4 does nothing.
            int castedValue = Integer.valueOf(newValue);
            if (type == 1) {
                //fat
                if (castedValue < zoneSettings.getFatBurningMax() && castedValue > 30) {
                    zoneSettings.setHeartRateEasyMax(castedValue);
                    // Saves before reloading, because the reload replaces zoneSettings with
                    // whatever the provider returns.
                    saveExtraSettings();
                    loadHeartRateZones();
                } else {
                    AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zone_value_invalid), Toast.LENGTH_LONG);
                }
            } else if (type == 2) {
                //aerobic
                if (castedValue < zoneSettings.getAerobicMax() && castedValue > zoneSettings.getHeartRateEasyMax()) {
                    zoneSettings.setFatBurningMax(castedValue);
                    saveExtraSettings();
                    loadHeartRateZones();
                } else {
                    AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zone_value_invalid), Toast.LENGTH_LONG);
                }
            } else if (type == 3) {
                //anaerobic
                if (castedValue < zoneSettings.getAnaerobicMax() && castedValue > zoneSettings.getFatBurningMax()) {
                    zoneSettings.setAerobicMax(castedValue);
                    saveExtraSettings();
                    loadHeartRateZones();
                } else {
                    AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zone_value_invalid), Toast.LENGTH_LONG);
                }
            } else if (type == 4) {
                //red
                if (castedValue > zoneSettings.getAerobicMax() && castedValue < 254) {
                    zoneSettings.setAnaerobicMax(castedValue);
                    saveExtraSettings();
                    loadHeartRateZones();
                } else {
                    AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zone_value_invalid), Toast.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
            AppUtils.showToast(HeartRateZonesActivity.this, getString(R.string.heart_rate_zone_value_invalid), Toast.LENGTH_LONG);
        }
    }
}
