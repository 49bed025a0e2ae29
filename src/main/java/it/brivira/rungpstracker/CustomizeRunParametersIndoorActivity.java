/*
 * Portrait editor for the indoor metric layout. It loads the saved indoor layout from
 * AppPreferences into a RunInfoPanel, then lets the user tap the row-count area or one of five
 * metric slots, and each tap opens a list dialog. The dialogs are static nested fragments that
 * reach the host through getActivity() and call its private setRowCount or setParameter. The slot
 * travels as the "Pos" argument (0 to 4), and the picked list index is used as the metric index,
 * so the dialog list order and the setParameter mapping must match. onPause writes the panel back
 * as JSON, and onDestroy frees the panel and the preferences.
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
import it.brivira.rungpstracker.model3.RunInfoPanel;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;

public class CustomizeRunParametersIndoorActivity extends BaseRunGpsActivity 
{
	/**
	 * Also used by the nested dialog classes for their log lines, since they share this outer
	 * class's scope.
	 */
	private static final String TAG = "it.brivira.rungpstracker.CustomizeRunParametersIndoorActivity";
	
	/**
	 * The layout being edited. Every dialog choice changes it in memory, and nothing reaches
	 * storage until onPause serializes it.
	 */
	private RunInfoPanel parametersView;
	/**
	 * Supplies the saved indoor layout at start and receives the JSON string at pause. It is
	 * released in onDestroy.
	 */
	private AppPreferences runSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customize_run_parameters_indoor);
		
		configureAds();
		
		LinearLayout indoorRunLayout = (LinearLayout)findViewById(R.id.linearLayoutIndoorRun);
		LinearLayout linearLayoutRunDetails = (LinearLayout)findViewById(R.id.linearLayoutRunDetails);
		View divider = findViewById(R.id.dividerUnscaled);
		
		// The run-details block and its divider are hidden, so only the metric grid is shown while
		// editing.
		linearLayoutRunDetails.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);

		runSettings = new AppPreferences(this);
		// The load must come before the getter on the next line hands the indoor parameters to the
		// panel.
		runSettings.loadActivityParametersIndoor();
		parametersView = new RunInfoPanel(indoorRunLayout, this, runSettings.getActivityParametersIndoor());
		parametersView.setRowsEnabled(true);
		
		// Must run after parametersView is built, because it reads the row count from the panel.
		updateChosenRowsLabel();
		
		LinearLayout linearLayoutPickNumRows = (LinearLayout)findViewById(R.id.linearLayoutNumRows);
		
		LinearLayout linearLayoutRow1 = (LinearLayout)findViewById(R.id.linearLayoutRow1);
		LinearLayout linearLayoutRow2Element1 = (LinearLayout)findViewById(R.id.linearLayoutRow2Pos1);
		LinearLayout linearLayoutRow2Element2 = (LinearLayout)findViewById(R.id.linearLayoutRow2Pos2);
		LinearLayout linearLayoutRow3Element1 = (LinearLayout)findViewById(R.id.linearLayoutRow3Pos1);
		LinearLayout linearLayoutRow3Element2 = (LinearLayout)findViewById(R.id.linearLayoutRow3Pos2);
		
		// The chosen count comes back through NumRowsDialog into setRowCount.
		linearLayoutPickNumRows.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new NumRowsDialog();
				AppUtils.showDialogSafely(newFragment, getString(R.string.number_of_rows), CustomizeRunParametersIndoorActivity.this);
			}
		});
		
		// Each slot listener sends its own slot number in "Pos": 0 is row 1, 1 and 2 are the first
		// and second slots of row 2, and 3 and 4 those of row 3. These numbers match the branches
		// at the end of setParameter.
		linearLayoutRow1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 0);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorActivity.this);
			}
		});
		
		linearLayoutRow2Element1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 1);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorActivity.this);
			}
		});
		
		linearLayoutRow2Element2.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 2);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorActivity.this);
			}
		});
		
		linearLayoutRow3Element1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 3);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorActivity.this);
			}
		});
		
		linearLayoutRow3Element2.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				DialogFragment newFragment = new PickParameterDialog();
				Bundle params = new Bundle();
				params.putInt("Pos", 4);
				newFragment.setArguments(params);
				AppUtils.showDialogSafely(newFragment, getString(R.string.pick_parameter), CustomizeRunParametersIndoorActivity.this);
			}
		});
	}
	
	/**
	 * Saves the whole panel each time the screen leaves the foreground, including just before the
	 * rotate action finishes this activity. Any exception from serializing or storing is caught
	 * and logged rather than thrown out of the lifecycle call.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		try
		{		
			String json = parametersView.toJsonString();
			runSettings.setActivityParametersIndoor(json);
			Log.d(TAG, "parametri attività salvati");
			// Reached only when both the serialization and the store call above returned without
			// throwing.
			ActivePlanStore.setIndoorParametersChanged(true);
		}
		catch(Exception ex)
		{
			Log.w(TAG, "eccezione salvataggio parametri: " + ex.getMessage());
		}
	}
	
	/**
	 * Android always runs onPause before onDestroy, so the layout is already saved when the panel
	 * is disposed here.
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
	 * If the layout has no textViewChosenRows view, the method does nothing instead of failing.
	 */
	private void updateChosenRowsLabel()
	{
		TextView label = (TextView)findViewById(R.id.textViewChosenRows);
		
		if(label != null) {
			label.setText(String.valueOf(parametersView.getNumRows()));
		}
	}
	
	/**
	 * The panel is updated first, so the label then reads back the new count.
	 */
	private void setRowCount(int count)
	{
		parametersView.setNumRows(count);
		updateChosenRowsLabel();
	}

	/**
	 * Turns a dialog index and a slot number into a metric name placed in that slot. Both ranges
	 * are checked first: a position of -1, sent when the dialog had no "Pos" argument, or an index
	 * outside 0 to 14 leaves the panel unchanged. Indexes follow the order of the 15 entries in
	 * PickParameterDialog; for example, index 8 is the ninth entry, actual_cadence, and becomes
	 * "Cadence".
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
		
		// Because of the range check above, the final else is reached only for position 4.
		if(position == 0){
			parametersView.setRow1Pos1Metric(paramName);
		}
		else if(position == 1){
			parametersView.setRow2Pos1Metric(paramName);
		}
		else if(position == 2){
			parametersView.setRow2Pos2Metric(paramName);
		}
		else if(position == 3){
			parametersView.setRow3Pos1Metric(paramName);
		}
		else{
			parametersView.setRow3Pos2Metric(paramName);
		}
	}
	
	/**
	 * Offers row counts of 2 or 3 and passes the choice to the host activity.
	 */
	public static class NumRowsDialog extends DialogFragment 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    
		    final String[] items = 
		    {
		    		"2",
		    		"3"
		    };
		    
		    builder
		    	.setTitle(R.string.number_of_rows)
		    	.setItems(items, new DialogInterface.OnClickListener() 
		    	{
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Converts the list position into a count. Tapping "3" gives which = 1,
                        // and 1 + 2 = 3.
                        int rowCount = which + 2;
                        
                        // The host cast and the call on it stay inside the try block. If there is
                        // no host, or a host of another type, the error is logged instead of being
                        // raised from the click.
                        try
                        {
                        	Log.d(TAG, "numero di righe scelte: " + rowCount);
                        	((CustomizeRunParametersIndoorActivity)getActivity()).setRowCount(rowCount);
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
	 * Lists 15 metrics in a fixed order, and the tapped index goes straight to setParameter.
	 * Inserting or reordering an entry here needs the same change in setParameter's chain.
	 */
	public static class PickParameterDialog extends DialogFragment 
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
		    		public void onClick(DialogInterface dialog, int index) 
		    		{		    		
		    			// Stays -1 when the fragment has no "Pos" argument, and setParameter then
		    			// ignores the choice.
		    			int position = -1;	                    
	                    
	                    try
	                    {
	                    	Bundle params = getArguments();
	                    	if(params != null && params.containsKey("Pos"))
	                    	{
	                    		position = params.getInt("Pos");
	                    	}
	                    	
	                    	Log.d(TAG, "parametro scelto: " + index + " pos: " + position);
	                    	
	                    	((CustomizeRunParametersIndoorActivity)getActivity()).setParameter(index, position);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_customize_run_parameters_indoor, menu);
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	        // The label is read from the panel again after reset, so it shows whatever row count
	        // reset leaves.
	        case R.id.action_reset_defaults:
	        	parametersView.reset();
				updateChosenRowsLabel();		        
		        return true;	
	        	
			// Opens the landscape editor and finishes this one. This activity's onPause saves the
			// portrait layout first; the landscape editor works on its own preference entry.
			case R.id.action_rotate_layout:
				Intent it = new Intent(this, CustomizeRunParametersIndoorLandscapeActivity.class);
				startActivity(it);
				finish();
				
				return true;
	            
	        default:
	            // Any other menu item is handled by the base activity.
	            return super.onOptionsItemSelected(item);
	    }
	}
}
