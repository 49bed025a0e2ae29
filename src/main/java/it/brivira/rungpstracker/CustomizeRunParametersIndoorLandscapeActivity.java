/*
 * Landscape counterpart of the indoor layout editor. It builds a DataRowsPanel from the indoor
 * landscape entry in AppPreferences, which is stored separately from the portrait layout, and
 * edits it through the same dialog flow. Five slots, three in row 1 and two in row 2, send their
 * number as the "Pos" argument to PickParameterLandscapeDialog, and setParameter maps the picked
 * index to a metric name. NumRowsLandscapeDialog sets a count of 1 or 2. onPause writes the panel
 * back as JSON and sets a change flag on ActivePlanStore. Back, Up and the rotate action each
 * start the portrait editor and finish this one.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.DataRowsPanel;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;

/**
 * permette la configurazione dei parametri dell'allenamento indoor in modalità orizzontale
 */
public class CustomizeRunParametersIndoorLandscapeActivity extends BaseRunGpsActivity 
{
	/**
	 * Also used by the nested dialog classes for their log lines.
	 */
	private static final String TAG = "it.brivira.rungpstracker.CustomizeRunParametersIndoorLandscapeActivity";

	/**
	 * The landscape layout being edited. Dialog choices change it in memory, and only onPause
	 * writes it to storage.
	 */
	private DataRowsPanel parametersView;
	/**
	 * Supplies the saved landscape layout at start, takes the JSON string at pause, and is
	 * released in onDestroy.
	 */
	private AppPreferences runSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customize_run_parameters_indoor_landscape);
		
		configureAds();
		
		LinearLayout indoorRunLayout = (LinearLayout)findViewById(R.id.linearLayoutIndoorRun);
		LinearLayout linearLayoutRunDetails = (LinearLayout)findViewById(R.id.linearLayoutRunDetails);
		View divider = findViewById(R.id.dividerUnscaled);
		
		// The run-details block and its divider are hidden, so only the metric grid is shown while
		// editing.
		linearLayoutRunDetails.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);

		runSettings = new AppPreferences(this);
		// The landscape entry must be loaded before the getter on the next line passes it to the
		// panel.
		runSettings.loadActivityParametersIndoorLandscape();
		parametersView = new DataRowsPanel(indoorRunLayout, this, runSettings.getActivityParametersIndoorLandscape());
		parametersView.setRowsClickable(true);
		
		// Must follow the panel's construction, because the label reads its row count.
		updateChosenRowsLabel();
		
		LinearLayout linearLayoutPickNumRows = (LinearLayout)findViewById(R.id.linearLayoutNumRows);
		
		LinearLayout linearLayoutRow1Element1 = (LinearLayout)findViewById(R.id.linearLayoutRow1Pos1);
		LinearLayout linearLayoutRow1Element2 = (LinearLayout)findViewById(R.id.linearLayoutRow1Pos2);
		LinearLayout linearLayoutRow1Element3 = (LinearLayout)findViewById(R.id.linearLayoutRow1Pos3);
		LinearLayout linearLayoutRow2Element1 = (LinearLayout)findViewById(R.id.linearLayoutRow2Pos1);
		LinearLayout linearLayoutRow2Element2 = (LinearLayout)findViewById(R.id.linearLayoutRow2Pos2);
		
		// The picked count returns through NumRowsLandscapeDialog into setRowCount.
		linearLayoutPickNumRows.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new NumRowsLandscapeDialog();
				AppUtils.showDialogSafely(newFragment, getString(R.string.number_of_rows), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
		
		// Slot numbers run 0, 1 and 2 across row 1 and 3 and 4 across row 2. These match the
		// position branches at the end of setParameter.
		linearLayoutRow1Element1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterLandscapeDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 0);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
		
		linearLayoutRow1Element2.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterLandscapeDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 1);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
		
		linearLayoutRow1Element3.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterLandscapeDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 2);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
		
		linearLayoutRow2Element1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterLandscapeDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 3);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
		
		linearLayoutRow2Element2.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterLandscapeDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 4);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorLandscapeActivity.this);
			}
		});
	}
	
	/**
	 * Back, Up and rotate all call finish(), and onPause runs before the activity goes away, so
	 * every exit path saves the landscape layout. Errors are caught and only logged.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		try
		{		
			String json = parametersView.toJsonString();
			runSettings.setActivityParametersIndoorLandscape(json);
			Log.d(TAG, "parametri attività salvati");
			// Reached only when serializing and storing both succeeded. This flag is the landscape
			// one, separate from the flag the portrait editor sets.
			ActivePlanStore.setIndoorLandscapeParametersChanged(true);
		}
		catch(Exception ex)
		{
			Log.w(TAG, "eccezione salvataggio parametri: " + ex.getMessage());
		}
	}
	
	/**
	 * onPause has already run and saved by this point, so disposing the panel loses no edits.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		Log.d(TAG, "onDestroy");
		
		parametersView.dispose();
		runSettings.release();
	}
	
	/**
	 * Does nothing if the layout has no textViewChosenRows view.
	 */
	private void updateChosenRowsLabel()
	{
		TextView label = (TextView)findViewById(R.id.textViewChosenRows);
		
		if(label != null) {
			label.setText(String.valueOf(parametersView.getRowCount()));
		}
	}
	
	/**
	 * The panel is changed before the label is refreshed, so the label shows the new count.
	 */
	private void setRowCount(int count)
	{
		parametersView.setRowCount(count);
		updateChosenRowsLabel();
	}

	/**
	 * Maps a dialog index and slot number to a metric name. A position of -1, used when the dialog
	 * lacked "Pos", and an index outside 0 to 14 both return with no change. Indexes follow the
	 * order of the 15 entries in PickParameterLandscapeDialog; for example, index 14 is the last
	 * entry, lap_time, and becomes "LapTime".
	 */
	private void setParameter(int index, int position)
	{
		if(position < 0 || position > 4)
			return;
		
		if(index < 0 || index > 14)
			return;
		
		String paramName = "Clock";
		
		if(index == 0){
			paramName = "Time";
		}
		else if(index == 1){
			paramName = "Calories";
		}
		else if(index == 2){
			paramName = "HeartRate";
		}
		else if(index == 3){
			paramName =  "AverageHeartRate";
		}
		else if(index == 4){
			paramName = "IntervalAverageHeartRate";
		}
		else if(index == 5){
			paramName = "Clock";
		}
		else if(index == 6){
			paramName = "Steps";
		}
		else if(index == 7){
			paramName = "StepsPerMinute";
		}
		else if(index == 8){
			 paramName  = "Cadence";
		}
		else if(index == 9){
			paramName = "AverageCadence";
		}
		else if(index == 10){
			paramName = "IntervalAverageCadence";
		}
		else if(index == 11){
			paramName = "HeartRateHrMax";
		}
		else if(index == 12){
			paramName = "AverageHeartRateHrMax";
		}
		else if(index == 13){
			paramName = "IntervalAverageHeartRateHrMax";
		}
		else if(index == 14){
			paramName = "LapTime";
		}
		
		// Positions 0 to 2 fill row 1 from the first to the third slot, and 3 and 4 fill row 2.
		if(position == 0){
			parametersView.setRow1Pos1Type(paramName);
		}
		else if(position == 1){
			parametersView.setRow1Pos2Type(paramName);
		}
		else if(position == 2){
			parametersView.setRow1Pos3Type(paramName);
		}
		else if(position == 3){
			parametersView.setRow2Pos1Type(paramName);
		}
		else{
			parametersView.setRow2Pos2Type(paramName);
		}
	}
	
	/**
	 * Offers row counts of 1 or 2, fewer than the portrait editor's 2 or 3.
	 */
	public static class NumRowsLandscapeDialog extends DialogFragment 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    
		    final String[] items = 
		    {
		    		"1",
		    		"2"
		    };
		    
		    builder
		    	.setTitle(R.string.number_of_rows)
		    	.setItems(items, new DialogInterface.OnClickListener() 
		    	{
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Converts the list position into a count. Tapping "2" gives which = 1,
                        // and 1 + 1 = 2.
                        int rowCount = which + 1;
                        
                        // The host cast and the call on it are guarded, so a missing or different
                        // host is logged instead of being raised from the click.
                        try
                        {
                        	Log.d(TAG, "numero di righe scelte: " + rowCount);
                        	((CustomizeRunParametersIndoorLandscapeActivity)getActivity()).setRowCount(rowCount);
                        }
                        catch(Exception ex)
                        {
                        	Log.w(TAG, "impossibile gestire scelta numero righe: " + ex.getMessage());
                        }
                    }
                });
		    
		    return builder.create();
		}
	}
	
	/**
	 * The 15 entries must keep the order that setParameter's index chain expects, because the
	 * tapped index is passed on unchanged.
	 */
	public static class PickParameterLandscapeDialog extends DialogFragment 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    
		    ArrayList<String> itemsList = new ArrayList<String>();
		    itemsList.add(getString(R.string.activity_time));
		    itemsList.add(getString(R.string.activity_calories));
		    itemsList.add(getString(R.string.activity_heartbeat)); 
		    itemsList.add(getString(R.string.activity_average_heartbeat));
		    itemsList.add(getString(R.string.activity_interval_average_heartbeat));
		    itemsList.add(getString(R.string.activity_clock));
		    itemsList.add(getString(R.string.activity_steps));
		    itemsList.add(getString(R.string.activity_steps_per_minute));
		    itemsList.add(getString(R.string.actual_cadence));
		    itemsList.add(getString(R.string.average_cadence));
		    itemsList.add(getString(R.string.interval_average_cadence));
		    itemsList.add(getString(R.string.activity_heartbeat_hr_max));
		    itemsList.add(getString(R.string.activity_average_heartbeat_hr_max));
		    itemsList.add(getString(R.string.activity_interval_average_heartbeat_hr_max));
		    itemsList.add(getString(R.string.lap_time));
		    
				    
		    builder
		    	.setTitle(R.string.pick_parameter)
		    	.setItems(itemsList.toArray(new CharSequence[itemsList.size()]), new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int which) 
		    		{
		    			// Stays -1 when no "Pos" argument was set, which makes setParameter ignore
		    			// the pick.
		    			int position = -1;	                    
	                    
	                    try
	                    {
	                    	Bundle params = getArguments();
	                    	if(params != null && params.containsKey("Pos"))
	                    	{
	                    		position = params.getInt("Pos");
	                    	}
	                    	
	                    	Log.d(TAG, "parametro scelto: " + which + " pos: " + position);
	                    	
	                    	((CustomizeRunParametersIndoorLandscapeActivity)getActivity()).setParameter(which, position);
	                    }
	                    catch(Exception ex)
	                    {
	                    	Log.w(TAG, "impossibile gestire scelta parametro: " + ex.getMessage());
	                    }
                    }
                });
		    
		    return builder.create();
		}
	}
	
	/**
	 * Back leads to the portrait editor rather than to the screen underneath, and finish() removes
	 * this activity after onPause has saved its layout.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent i = new Intent(this, CustomizeRunParametersIndoorActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_customize_run_parameters_indoor_landscape, menu);
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	        // Resets the panel, then reads its row count again for the label.
	        case R.id.action_reset_defaults:
	        	parametersView.reset();
				updateChosenRowsLabel();		        
		        return true;
	        	
			// Switches to the portrait editor. This activity's onPause stores the landscape layout
			// before it finishes.
			case R.id.action_rotate_layout:
				Intent it = new Intent(this, CustomizeRunParametersIndoorActivity.class);
				startActivity(it);
				finish();
				
				return true;
				
			// The Up arrow behaves the same as Back and opens the portrait editor.
			case android.R.id.home:
				Intent i = new Intent(this, CustomizeRunParametersIndoorActivity.class);
				startActivity(i);
				finish();
				
				return true;
				
	        default:
	            // Unhandled items go to the base activity.
	            return super.onOptionsItemSelected(item);
	    }
	}
}
