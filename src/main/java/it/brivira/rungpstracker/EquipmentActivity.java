/*
 * Shows a form for creating or editing one equipment item and stores it in the equipments table of
 * RunGpsContentProvider. onCreate picks the mode from the launching intent. It either loads the
 * row into the shared equipment field or builds a new item whose start of use is now. It then
 * fills the views and enables only the rows allowed in that mode. The nested dialog fragments
 * collect dates, distances and a price and pass them back through the apply methods, which update
 * equipment and refresh one view each. Saving or deleting writes through the ContentResolver,
 * sends a local broadcast and closes the screen.
 */
package it.brivira.rungpstracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.Workout;
import it.brivira.rungpstracker.utils.AppUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 *
 * Activity relativa a gestione attrezzatura (scarpe/elementi dell'equipaggiamento)
 */
public class EquipmentActivity extends BaseRunGpsActivity 
{
	private static final String TAG = EquipmentActivity.class.getName();

	/* Tipo di unità di distanza impostata */
	private int distanceUnit = 0; //0 km 1 miglia	
	
	/* Equipaggiamento attuale: può essere un nuovo elemento della'attrezzatura o uno da modificare */
	private Equipment equipment = null;
	
	/**
	 * Builds the whole screen in one pass: reads the distance unit, loads or creates equipment,
	 * fills every view through updateInterface, then sets row behaviour and listeners for edit or
	 * new mode. Every dialog opened from here reports back by casting its host activity to
	 * EquipmentActivity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);
		
		configureAds();		

		//Legge preferenze
		AppPreferences preferences = new AppPreferences(this);
		// The unit is loaded before it is read, and the preferences object is released right
		// after. The distanceUnit field is not read again later, so a unit change takes effect
		// here only when the activity is created again.
		preferences.loadDistanceUnit();
		this.distanceUnit = preferences.getDistanceUnit();	
		preferences.release();
		
		Intent intent = getIntent();
		boolean editMode = false;
		Bundle extras = null;        
    	// With no intent or no extras, the "ElementId" check below fails and the screen falls into
    	// new item mode.
    	if(intent != null)
    		extras = intent.getExtras();
    	else
    		Log.w(EquipmentActivity.TAG, "intent null, impossibile ottenere extra");
    	
    	// The key being present is what selects edit mode, and its long value is the _id of the
    	// row to load.
    	if(extras != null && extras.containsKey("ElementId"))
    	{    		
    		long dbId = extras.getLong("ElementId");
    		final String[] columns = {			
    				"_id",
    				"name",
    				"description",
    				"distance_used",
    				"time_used",    				
    				"extra_data"
    		};

    		Cursor cursor = null;            		        		
    		// The result columns come back in the order of the columns array, so the indices 0 to
    		// 5 used below map to _id, name, description, distance_used, time_used and extra_data.
    		cursor = getContentResolver().query(RunGpsContentProvider.EQUIPMENTS_URI
    				,columns
    				,"_id=" + dbId
    				,null
    				,null);
	        	        	        	
    		try
    		{
    			// An empty result makes moveToFirst false, so equipment stays null and the null
    			// check further down closes the activity.
    			if (cursor != null && cursor.moveToFirst())  
    			{
	    			equipment = new Equipment();
	        		long id = cursor.getLong(0);
	    			String name = cursor.getString(1);
	    			// Null description, distance and time columns become "" and 0, so the update
	    			// methods and later saves never read nulls from these three values.
	    			String notes = cursor.isNull(2) ? "" : cursor.getString(2);
	    			float distanceUsed = cursor.isNull(3) ? 0 : cursor.getFloat(3);
	    			long timeUsed = cursor.isNull(4) ? 0 : cursor.getLong(4);
	    			// extra_data holds the text written by toJsonString when the item was saved,
	    			// and it is parsed back into the Workout that carries the dates, price,
	    			// typology and max distance.
	    			Workout extraData = new Workout(cursor.getString(5));
	    			
	    			equipment.setId(id);
	    			equipment.setName(name);
	    			equipment.setNotes(notes);
	    			equipment.setDistanceUsed(distanceUsed);
	    			equipment.setTimeUsed(timeUsed);
	    			// An item counts as active exactly when it has no end of use, that is end
	    			// usage 0 or less. The same rule is applied again when the end date is cleared
	    			// or picked.
	    			equipment.setActive(extraData.getEndUsage() <= 0);    			
	    			equipment.setExtraData(extraData);
    			}
    		}
    		catch(Exception ex)
    		{
    			// Any failure while reading the row is only logged. If it happens before equipment
    			// is assigned, the null check below closes the screen.
    			Log.w(EquipmentActivity.TAG, "eccezione query attività salvata: " + ex.getMessage());
    		}
    		finally
    		{
    			// Runs on success and on failure, so the cursor is closed in every case.
    			if(cursor != null && !cursor.isClosed())
    				cursor.close();
    		}    
    		
    		editMode = true;
		}
    	else
    	{
    		//Nuovo elemento dell'attrezzatura
			equipment = new Equipment();
			// A new item starts with its start of use set to the current time. The start date row
			// therefore shows today, and the end-before-start check on save has a value to compare
			// against.
			Workout extraData = new Workout();
			extraData.setStartUsage(System.currentTimeMillis());
			equipment.setExtraData(extraData);
    	}    	
		
		// equipment can only be null here in edit mode, when the row was missing or could not be
		// read.
		if(equipment == null)
		{
			//TODO toast errore??
			finish();
			return;
		}
		
		//Aggiorna controlli dell'interfaccia
		updateInterface();
		
		//Spinner con opzioni per inserire una foto
		final Spinner spinner = (Spinner) findViewById(R.id.add_media_spinner);
		// The choices come from the add_photo_options resource array and use the platform's simple
		// spinner layouts.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.add_photo_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		final LinearLayout layoutPrice = (LinearLayout) findViewById(R.id.linearLayoutPrice);
		final LinearLayout layoutStartUsage = (LinearLayout) findViewById(R.id.linearLayoutStartUsageDate);
		final LinearLayout layoutDistanceUsage = (LinearLayout) findViewById(R.id.linearLayoutTraveledDistance);
		final LinearLayout layoutMaxDistance = (LinearLayout) findViewById(R.id.linearLayoutMaxDistance);
		final LinearLayout layoutEndUsage = (LinearLayout) findViewById(R.id.linearLayoutEndUsageDate);
		final ImageView clearEndDate = (ImageView) findViewById(R.id.clearEndDate);
		final Button buttonSave = (Button) findViewById(R.id.button_save_equipment);
		final Button buttonDelete = (Button) findViewById(R.id.button_delete_equipment);
		final TextView textViewInfo = (TextView) findViewById(R.id.textViewInfoEquipments);
		final LinearLayout layoutEndUsageContainer = (LinearLayout) findViewById(R.id.linearLayoutEndUsageDateContainer);
		final View endUsageDivider = findViewById(R.id.dividerEndUsage);
		final EditText editGearName = (EditText) findViewById(R.id.editTextEquipmentName);
		final EditText editGearTypology = (EditText) findViewById(R.id.editTextEquipmentTypology);				
		
		// Edit mode locks the values that describe how the item was first set up. Traveled
		// distance, price, max distance and start date lose their click listener, focus and
		// pressed background. Name and typology are disabled. The end date row, its divider and
		// the delete button are shown. Notes stay editable.
		if(editMode)
		{
			//In modalità modifica la distanza corrente, il prezzo e la data di inizio usura non sono modificabili
			layoutEndUsageContainer.setVisibility(View.VISIBLE);
			endUsageDivider.setVisibility(View.VISIBLE);
			layoutDistanceUsage.setClickable(false);
			layoutDistanceUsage.setFocusable(false);
			
			//valori che non si possono modificare in un'attrezzatura esistente
			layoutDistanceUsage.setBackground(null);
			layoutDistanceUsage.setOnClickListener(null);
			layoutPrice.setClickable(false);
			layoutPrice.setFocusable(false);
			layoutPrice.setBackground(null);
			layoutPrice.setOnClickListener(null);
			layoutMaxDistance.setClickable(false);
			layoutMaxDistance.setFocusable(false);
			layoutMaxDistance.setBackground(null);
			layoutMaxDistance.setOnClickListener(null);			
			
			buttonDelete.setVisibility(View.VISIBLE);
			layoutStartUsage.setClickable(false);
			layoutStartUsage.setFocusable(false);
			layoutStartUsage.setOnClickListener(null);
			layoutStartUsage.setBackground(null);
			
			textViewInfo.setVisibility(View.GONE);
			editGearName.setEnabled(false);
			editGearTypology.setEnabled(false);
		}
		else
		{
			//Nuovo elemento da aggiungere
			editGearName.setEnabled(true);
			editGearTypology.setEnabled(true);
			
			// A new item has no end of use yet, so the end date container and its divider are
			// hidden, along with the delete button. Each value row gets the pressed background and
			// a listener that opens its dialog.
			textViewInfo.setVisibility(View.VISIBLE);
			buttonDelete.setVisibility(View.GONE);
			layoutEndUsageContainer.setVisibility(View.GONE);
			endUsageDivider.setVisibility(View.GONE);
			layoutDistanceUsage.setClickable(true);
			layoutDistanceUsage.setFocusable(true);
			layoutDistanceUsage.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_pressed));
			
			layoutDistanceUsage.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Log.d(EquipmentActivity.TAG, "traveled distance clicked");			
	            	
					//Avvia un dialog per impostare la distanza già percorsa con l'attrezzatura
	            	DialogFragment fragment = new DistanceDialog();
	            	Bundle extras = new Bundle();
	            	extras.putInt("Type", 0); //Tipo di dialog (0: già percorso, 1: max distanza)
	            	
	            	// The current value is passed as a whole number in the display unit. For
	            	// example, 12,400 m becomes 12.4 km, which Math.round turns into 12, and the
	            	// dialog pre-fills "12".
	            	if(equipment != null)
            			extras.putFloat("Distance", distanceUnit == 0 ? Math.round(equipment.getDistanceUsed() / 1000f) : Math.round(TrackerUtils.metersToMiles(equipment.getDistanceUsed())));
	            	
	            	fragment.setArguments(extras);
	            	
	            	AppUtils.showDialogSafely(fragment, "Distance traveled dialog", EquipmentActivity.this);
				}				
			});
			
			//button for setting start usage date
			layoutStartUsage.setClickable(true);
			layoutStartUsage.setFocusable(true);
			layoutStartUsage.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_pressed));
			layoutStartUsage.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					Log.d(EquipmentActivity.TAG, "start date clicked");
					
					//Apre un dialog per impostare la data di inizio usura
	            	DatePickerFragment newFragment = new DatePickerFragment();	            	
	            	Bundle extras = new Bundle();
	            	
	            	// year, month and day are only passed when a start date exists. Without them
	            	// the picker opens on today.
	            	if(equipment != null && equipment.getExtraData() != null)
	            	{
	            		long startUsage = equipment.getExtraData().getStartUsage();
	            		
	            		if(startUsage > 0)
	            		{
	            			Calendar c = Calendar.getInstance();
	            			c.setTime(new Date(startUsage));
	            			
	            			extras.putInt("year", c.get(Calendar.YEAR));
	                    	// Calendar.MONTH is 0-based, the same scale DatePickerDialog uses, so
	                    	// the value is passed through unchanged.
	                    	extras.putInt("month", c.get(Calendar.MONTH));
	                    	extras.putInt("day", c.get(Calendar.DAY_OF_MONTH));
	            		}
	            	}
	            	
	            	// Type 0 makes DatePickerFragment.onDateSet send the chosen date to
	            	// applyStartDate.
	            	extras.putInt("Type", 0);
	            	
	            	newFragment.setArguments(extras);
	            	
	            	AppUtils.showDialogSafely(newFragment, "Date picker start", EquipmentActivity.this);	            	
				}
			});
			
			layoutPrice.setClickable(true);
			layoutPrice.setFocusable(true);
			layoutPrice.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_pressed));
			layoutPrice.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					Log.d(EquipmentActivity.TAG, "price clicked");
					
					DialogFragment dialog = new PriceDialog();
					Bundle args = new Bundle();
					// With no extra data the dialog receives 0, and PriceDialog then leaves its
					// field empty.
					double price = (equipment == null || equipment.getExtraData() == null) ? 0 : equipment.getExtraData().getPrice();
					args.putDouble("Price", price);
					dialog.setArguments(args);
					
					AppUtils.showDialogSafely(dialog, "Price dialog", EquipmentActivity.this);	            	
				}				
			});
			
			layoutMaxDistance.setClickable(true);
			layoutMaxDistance.setFocusable(true);
			layoutMaxDistance.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_pressed));
			layoutMaxDistance.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Log.d(EquipmentActivity.TAG, "max distance clicked");
					
					//Avvia un dialog per impostare la distanza massima consentita dell'attrezzatura
					
	            	DialogFragment fragment = new DistanceDialog();
	            	Bundle extras = new Bundle();	            	
	            	extras.putInt("Type", 1); //Tipo di dialog (0: già percorso, 1: max distanza)	
	            	
	            	//Imposta distanza se disponibile
	            	if(equipment != null && equipment.getExtraData() != null)
	            		extras.putFloat("Distance", distanceUnit == 0 ? Math.round(equipment.getExtraData().getMaxDistance() / 1000f) : Math.round(TrackerUtils.metersToMiles(equipment.getExtraData().getMaxDistance())));
	            	
	            	fragment.setArguments(extras);
	            	
	            	AppUtils.showDialogSafely(fragment, "Max distance dialog", EquipmentActivity.this);
				}
			});
			
		}
		
		// This listener is set in both modes, but its container is hidden in new mode, so in
		// practice only an existing item can get an end date.
		layoutEndUsage.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				Log.d(EquipmentActivity.TAG, "end date clicked");
				
				//Apre un dialog per impostare la data di fine usura
            	DatePickerFragment newFragment = new DatePickerFragment();
            	
            	Bundle extras = new Bundle();
            	// Type 1 sends the chosen date to applyEndDate instead of applyStartDate.
            	extras.putInt("Type", 1);
            	
            	if(equipment != null && equipment.getExtraData() != null)
            	{
            		long endUsage = equipment.getExtraData().getEndUsage();
            		
            		// When there is no end date yet, no date keys are passed and the picker opens
            		// on today.
            		if(endUsage > 0)
            		{
            			Calendar c = Calendar.getInstance();
            			c.setTime(new Date(endUsage));
            			
            			extras.putInt("year", c.get(Calendar.YEAR));
                    	extras.putInt("month", c.get(Calendar.MONTH));
                    	extras.putInt("day", c.get(Calendar.DAY_OF_MONTH));
            		}
            	}
            	
            	newFragment.setArguments(extras);
            	
            	AppUtils.showDialogSafely(newFragment, "Date picker end", EquipmentActivity.this);		            				
			}
		});
		
		clearEndDate.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				Log.d(EquipmentActivity.TAG, "clear end date clicked");
				
				//Azzera data di consumo
				if(equipment != null && equipment.getExtraData()!= null)
				{
					// End usage 0 means no end of use, and the item is made active again to match
					// the rule used when loading. Like every edit on this screen, the change stays
					// in memory until Save is pressed.
					equipment.getExtraData().setEndUsage(0);
					equipment.setActive(true);
					
					//Aggiorna interfaccia
					updateEndDate();
				}
			}
		});
		
		//Listener inserimento variazioni dati dell'equipaggiamento
		buttonSave.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				Log.d(EquipmentActivity.TAG, "save button clicked");
				// Save copies the text fields into equipment, validates, writes one row,
				// broadcasts the change and closes the screen. Any validation error returns before
				// the database is touched, and the screen stays open.
				boolean errors = false;
				
				if(equipment != null && equipment.getExtraData() != null)
				{
					final EditText editTextEquipmentName = (EditText) findViewById(R.id.editTextEquipmentName);
					final EditText editTextEquipmentTypology = (EditText) findViewById(R.id.editTextEquipmentTypology);	
					final EditText editTextEquipmentNotes = (EditText) findViewById(R.id.editTextEquipmentNotes);
					// Errors from an earlier attempt are cleared first, so only the problems found
					// in this attempt are shown.
					editTextEquipmentName.setError(null);
					editTextEquipmentTypology.setError(null);
					editTextEquipmentNotes.setError(null);
					
					// The fields are copied even in edit mode, where name and typology are
					// disabled. They still hold the values updateInterface filled in from the
					// loaded row.
					equipment.setName(editTextEquipmentName.getText().toString());
	    		  	equipment.setNotes(editTextEquipmentNotes.getText().toString());
	    		  	
	    		  	if(equipment.getExtraData() != null)
	    		  	{
	    		  		equipment.getExtraData().setTypology(editTextEquipmentTypology.getText().toString());
		    		  
			    		//Verifica data di inizio e fine usura
			    		long startUsage = equipment.getExtraData().getStartUsage();
			    		long endUsage = equipment.getExtraData().getEndUsage();
			    		
			    		// An end date at or before the start is rejected. For example, start 1000
			    		// and end 1000 fails. End 0 means no end date and is never checked.
			    		if(endUsage > 0 && endUsage <= startUsage)
	    		  		{
			    			errors = true;		    			
	    		  			AppUtils.showToast(EquipmentActivity.this, getString(R.string.date_before_error), Toast.LENGTH_LONG);
	    		  		}
	    		  	}
						
	    		  	// TextUtils.isEmpty is true for null and for "", so both give the name error
	    		  	// on the field and in a toast.
	    		  	if(TextUtils.isEmpty(equipment.getName()))
	    		  	{
	    		  		errors = true;
	    		  		editTextEquipmentName.setError(getString(R.string.equipment_name_invalid));
	    		  		AppUtils.showToast(EquipmentActivity.this, getString(R.string.equipment_name_invalid), Toast.LENGTH_LONG);
	    		  	}	    		         		
				}
    		  	else
    		  	{
    		  		AppUtils.showToast(EquipmentActivity.this, getString(R.string.equipment_save_error), Toast.LENGTH_LONG);
    		  		errors = true;
    		  	}
				
				if(errors)
				{
					//Ci sono errori, non continuare
					return;
				}
				
				//Salva su DB						
				ContentResolver resolver = getContentResolver();
				// The columns match those read in onCreate, plus is_active. The Workout holding
				// typology, dates, price and max distance is stored as the text from toJsonString.
				ContentValues values = new ContentValues();
				
				values.put("name", equipment.getName());
	    		values.put("description", equipment.getNotes());
	    		values.put("distance_used", equipment.getDistanceUsed());
	    		values.put("time_used", equipment.getTimeUsed());
	    		values.put("is_active", equipment.isActive());
	    		values.put("extra_data", equipment.getExtraData().toJsonString());
				
				// A positive id means the item came from the database, so its row is updated by
				// _id. Otherwise a new row is inserted and its id is taken from the returned Uri.
				if(equipment.getId() > 0)
				{
					//aggiornamento su DB					
					resolver.update(
							RunGpsContentProvider.EQUIPMENTS_URI, 
							values, 
							"_id=" + equipment.getId(), 
							null);
				}
				else
				{
					//inserimento su DB
					Uri rowUri = resolver.insert(RunGpsContentProvider.EQUIPMENTS_URI, values);
					long id = TrackerUtils.parseIdFromUri(rowUri);
					
					equipment.setId(id);
				}
				
				AppUtils.showToast(EquipmentActivity.this, getString(R.string.equipment_saved), Toast.LENGTH_SHORT);
				
				// The broadcast goes out before finish, so listeners in the app learn about the
				// change while this screen closes.
				notifyEquipmentsUpdated();
				
				finish();				
			}
		});
		
		//Listener per la cancellazione di un elemento dell'attrezzatura
		buttonDelete.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// The row is not deleted here. The confirmation dialog's positive button calls
				// deleteEquipment.
				Log.d(EquipmentActivity.TAG, "end goal clicked");	
				
				DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog();
				deleteConfirmDialog.setCancelable(true);
				// Because the dialog is cancelable, back or a touch outside it dismisses it
				// without deleting.
				deleteConfirmDialog.show(getSupportFragmentManager(), "Confirm gear deletion");					
			}
		});
	}
	
	/**
	 * onStart and onStop only log the lifecycle step and add nothing to the platform behaviour.
	 */
	@Override
	protected void onStart() 
	{
		Log.d(EquipmentActivity.TAG, "onStart");
		super.onStart();		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(EquipmentActivity.TAG, "onStop");
	}
	
	/**
	 * Sends an action-only intent through LocalBroadcastManager, so only receivers registered in
	 * this app process for that action string receive it. It is called after both save and delete.
	 */
	private void notifyEquipmentsUpdated()
	{
		//Segnala l'aggiornamento dell'attrezzatura tramite broadcast locale
		Intent intent = new Intent("it.brivira.rungpstracker.UpdateEquipmentsIntent");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
	}
	
	/**
	 * Sets the two distance labels to the unit chosen in onCreate. The traveled-distance label
	 * reads differently for a saved item (id above 0) and for a new item, where the value is the
	 * distance already covered before tracking.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		//Imposta testo delle label con le opportune unità di misura (km/mi)
		final TextView textViewTraveledDistance = (TextView) findViewById(R.id.textViewTraveledDistanceLabel);
		final TextView textViewMaxDistance = (TextView) findViewById(R.id.textViewMaxDistanceLabel);
		
		if(distanceUnit == 0)
		{
			// getId() above 0 is the same saved-item test that the save listener uses to choose
			// between update and insert.
			if(equipment != null && equipment.getId() > 0)
  				textViewTraveledDistance.setText(getString(R.string.equipment_traveled_distance, getString(R.string.km_abbreviation)));
  			else
  				textViewTraveledDistance.setText(getString(R.string.equipment_already_traveled_distance, getString(R.string.km_abbreviation)));
			
			textViewMaxDistance.setText(getString(R.string.equipment_max_distance, getString(R.string.km_abbreviation)));
		}
	    else
	    {    	
	    	if(equipment != null && equipment.getId() > 0)
	  			textViewTraveledDistance.setText(getString(R.string.equipment_traveled_distance, getString(R.string.mi_abbreviation)));
	  		else
	  			textViewTraveledDistance.setText(getString(R.string.equipment_already_traveled_distance, getString(R.string.mi_abbreviation)));               	
	  		
	  		textViewMaxDistance.setText(getString(R.string.equipment_max_distance, getString(R.string.mi_abbreviation)));
	    }	    	
	}
	
	/**
	 * Copies the current text of name, notes and typology into equipment before serialising it.
	 * Unsaved typing, as well as values picked in the dialogs, then survives recreation of the
	 * activity.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
	{	
		Log.d(EquipmentActivity.TAG, "salvo instance state");
		
		final EditText editTextEquipmentName = (EditText) findViewById(R.id.editTextEquipmentName);
		final EditText editTextEquipmentTypology = (EditText) findViewById(R.id.editTextEquipmentTypology);	
		final EditText editTextEquipmentNotes = (EditText) findViewById(R.id.editTextEquipmentNotes);

		equipment.setName(editTextEquipmentName.getText().toString());
		equipment.setNotes(editTextEquipmentNotes.getText().toString());
			
		if(equipment.getExtraData() != null)
			equipment.getExtraData().setTypology(editTextEquipmentTypology.getText().toString());
			
		// The whole item is stored as one string under "Equipment", the key that
		// onRestoreInstanceState reads back.
		savedInstanceState.putString("Equipment", equipment.toJsonString());	
		
		super.onSaveInstanceState(savedInstanceState);
	}
	 
	/**
	 * The platform calls this after onCreate and onStart when a saved state exists. The equipment
	 * loaded or built in onCreate is replaced by the unsaved copy, while the row locking set in
	 * onCreate for the mode stays as it was.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) 
		{
			Log.d(EquipmentActivity.TAG, "restore saved instance state");
			equipment = new Equipment(savedInstanceState.getString("Equipment"));
			
			//aggiorna interfaccia
			updateInterface();
		}
	}
	
	/**
	 * Refreshes every displayed value from equipment. The eight updaters are independent of each
	 * other, and each one does nothing when equipment, or for most of them its extra data, is
	 * null.
	 */
	private void updateInterface()
	{
		updatePrice();
		updateStartDate();
		updateEndDate();
		updateName();
		updateTypology();
		updateNotes();
		updateMaxDistance();	
		updateTraveledDistance();
	}

	/**
	 * Shows the traveled distance rounded to a whole display unit, or "---" when that rounds to 0.
	 * For example, 12,400 m shows as 12 km, while 400 m rounds 0.4 down to 0 and shows "---".
	 */
	private void updateTraveledDistance()
	{		
		if(equipment != null)
		{
			TextView textViewTraveledDistance = (TextView) findViewById(R.id.textViewTraveledDistance);
			
			int distanceUsed = 0;
			String formattedDistance = "";
			
			if(distanceUnit == 0)
			{
				distanceUsed = Math.round(equipment.getDistanceUsed() / 1000f);
				formattedDistance = TrackerUtils.formatDecimal(distanceUsed, false);		
			}		
		  	else
		  	{
		  		distanceUsed = Math.round(TrackerUtils.metersToMiles(equipment.getDistanceUsed()));
		  		formattedDistance = TrackerUtils.formatDecimal(distanceUsed, false);		  					  					  			
		  	}
			
			if(distanceUsed > 0)
				textViewTraveledDistance.setText(formattedDistance);
			else	
				textViewTraveledDistance.setText("---");
		}
	}

	/**
	 * Same rounding and "---" rule as updateTraveledDistance, applied to the max distance kept in
	 * the extra data in meters.
	 */
	private void updateMaxDistance()
	{		
		if(equipment != null && equipment.getExtraData() != null)
		{
			TextView textViewMaxDistance = (TextView) findViewById(R.id.textViewMaxDistance);
			
			int maxDistance = 0;
			String formattedDistance = "";
			
			if(distanceUnit == 0)
			{
				maxDistance = Math.round(equipment.getExtraData().getMaxDistance() / 1000f);
				formattedDistance = TrackerUtils.formatDecimal(maxDistance, false);		
			}		
		  	else
		  	{
		  		maxDistance = Math.round(TrackerUtils.metersToMiles(equipment.getExtraData().getMaxDistance()));
		  		formattedDistance = TrackerUtils.formatDecimal(maxDistance, false);		  					  					  			
		  	}
			
			if(maxDistance > 0)
				textViewMaxDistance.setText(formattedDistance);
			else	
				textViewMaxDistance.setText("---");
		}	
	}

	/**
	 * An empty or null name leaves the field blank.
	 */
	private void updateName()
	{				
		if(equipment != null)
		{
			String nameValue = equipment.getName();
			EditText editTextName = (EditText) findViewById(R.id.editTextEquipmentName);

			if(!TextUtils.isEmpty(nameValue))
				editTextName.setText(nameValue);
			else
				editTextName.setText("");
		}		
	}
	
	/**
	 * An empty or null typology from the extra data leaves the field blank.
	 */
	private void updateTypology()
	{				
		if(equipment != null && equipment.getExtraData() != null)
		{
			String typologyValue = equipment.getExtraData().getTypology();
			EditText editTextTypology = (EditText) findViewById(R.id.editTextEquipmentTypology);
			
			if(!TextUtils.isEmpty(typologyValue))
				editTextTypology.setText(typologyValue);	
			else
				editTextTypology.setText("");
		}
	}
	
	/**
	 * An empty or null note leaves the field blank. This updater runs only when the extra data is
	 * present.
	 */
	private void updateNotes()
	{			
		if(equipment != null && equipment.getExtraData() != null)
		{
			String notesValue = equipment.getNotes();
			EditText editTextNotes = (EditText) findViewById(R.id.editTextEquipmentNotes);
			
			if(!TextUtils.isEmpty(notesValue))
				editTextNotes.setText(notesValue);
			else
				editTextNotes.setText("");
		}
	}
	
	/**
	 * A start of use of 0 or less shows "---". Otherwise the timestamp is formatted through
	 * AppUtils.formatDate.
	 */
	private void updateStartDate()
	{		
		if(equipment != null && equipment.getExtraData() != null)
		{				
			long startUsage = equipment.getExtraData().getStartUsage();		
			TextView textView = (TextView) findViewById(R.id.textViewStartUsageDate);
			
			if(startUsage > 0)
			{
				String date = AppUtils.formatDate(this, startUsage); 
				textView.setText(date);
    		}
			else
				textView.setText("---");
		}
	}
	
	/**
	 * The clear icon is visible only while an end date is set, so clearing is offered only when
	 * there is something to clear.
	 */
	private void updateEndDate()
	{		
		if(equipment != null && equipment.getExtraData() != null)
		{
			TextView textView = (TextView) findViewById(R.id.textViewEndUsageDate);
			ImageView imageViewClear = (ImageView) findViewById(R.id.clearEndDate);
			
			long endUsage = equipment.getExtraData().getEndUsage();
			if(endUsage > 0)
	    	{
	    		String date = AppUtils.formatDate(this, endUsage); 
				textView.setText(date);
				imageViewClear.setVisibility(View.VISIBLE);
	    	}
			else
			{
				textView.setText("---");
				imageViewClear.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * Formats a positive price with the default locale's currency format. A price of 0 or less
	 * shows "---". Any exception while reading the price, including a missing equipment or extra
	 * data, is logged and also shows "---".
	 */
	private void updatePrice()
	{
		TextView textView = (TextView) findViewById(R.id.textViewPrice);	
		try
		{
			if(equipment.getExtraData().getPrice() > 0)
			{
				NumberFormat nf = NumberFormat.getCurrencyInstance();				
				String price = nf.format(equipment.getExtraData().getPrice());
				
				textView.setText(price);
    		}
			else
				textView.setText("---");
		}
		catch(Exception ex)
		{
			Log.w(EquipmentActivity.TAG, "impossibile aggiornare prezzo: " + ex.getMessage());
			textView.setText("---");
		}
	}
	
	/**
	 * Stores the price from PriceDialog and refreshes only the price view. Nothing is written to
	 * the database here.
	 */
	private void applyPrice(double price)
	{		
		if(equipment != null && equipment.getExtraData() != null)		
		{			
			equipment.getExtraData().setPrice(price);
			updatePrice();
		}		
	}
	
	/**
	 * Only the date parts change, so the time of day of the existing start of use is kept. For
	 * example, a start at 18:30 moved to another day still reads 18:30.
	 */
	private void applyStartDate(int year, int month, int dayOfMonth)
	{
		if(equipment != null && equipment.getExtraData() != null)
		{			
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(equipment.getExtraData().getStartUsage()));
			
			//imposta nuova data
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month); //0-based
			c.set(Calendar.DATE, dayOfMonth);
				    	
	    	equipment.getExtraData().setStartUsage(c.getTimeInMillis());
			
			updateStartDate();
		}
	}
	
	private void applyEndDate(int year, int month, int dayOfMonth)
	{
		if(equipment != null && equipment.getExtraData() != null)
		{
			Calendar c = Calendar.getInstance();
			// With no end date set, the base timestamp is 0, so the time of day of the result
			// comes from that instant in the device's time zone.
			c.setTime(new Date(equipment.getExtraData().getEndUsage()));
			
			//imposta nuova data
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month); //0-based
			c.set(Calendar.DATE, dayOfMonth);
				    	
	    	equipment.getExtraData().setEndUsage(c.getTimeInMillis());
	    	// After a date is picked, end usage is a positive time in any realistic case, so the
	    	// item becomes inactive.
	    	equipment.setActive(equipment.getExtraData().getEndUsage() <= 0);
			
			updateEndDate();	
		}
	}
	
	/**
	 * Converts the whole number typed in DistanceDialog to meters. For example, 12 km gives 12,000
	 * m. A failed parse arrives as 0, which clears the value and makes the view show "---".
	 */
	private void applyTraveledDistance(int traveledDistance)
	{
  		if(equipment != null)
  		{
  			if(distanceUnit == 0)
    		{
				equipment.setDistanceUsed(traveledDistance * 1000f);
    		}
  		  	else
  		  	{
  		  		equipment.setDistanceUsed(TrackerUtils.milesToMeters(traveledDistance));
  		  	}
  			
  			updateTraveledDistance();
  		}
	}
	
	/**
	 * Same conversion as applyTraveledDistance, but the result goes into the extra data's max
	 * distance.
	 */
	private void applyMaxDistance(int maxDistance)
	{
		if(equipment != null && equipment.getExtraData() != null)
		{			
			if(distanceUnit == 0)
    		{
				equipment.getExtraData().setMaxDistance(maxDistance * 1000f);
    		}
  		  	else
  		  	{
  		  		equipment.getExtraData().setMaxDistance(TrackerUtils.milesToMeters(maxDistance));
  		  	}
			
			//Aggiorna l'interfaccia
			updateMaxDistance();
		}
	}
	
	/**
	 * Deletes the row matching this item's _id, then shows a toast, broadcasts the change and
	 * closes the screen. It is reached only from the delete confirmation dialog.
	 */
	private void deleteEquipment() 
	{		
		getContentResolver().delete(
				RunGpsContentProvider.EQUIPMENTS_URI, 
				"_id=" + equipment.getId(), 
				null);
	
		AppUtils.showToast(this, getString(R.string.equipment_deleted), Toast.LENGTH_SHORT);
		
		notifyEquipmentsUpdated();
		
		finish();
	}
	
	//---------------------------------
	// Delete Equipment Dialog
	//---------------------------------
	
	public static class DeleteConfirmDialog extends DialogFragment
	{
		/**
		 * Builds a two-button confirmation. Only the positive button deletes, by calling
		 * deleteEquipment on the host activity.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(R.string.confirmation_required);
			builder.setMessage(R.string.confirm_equipment_deletion);
			builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Log.d(EquipmentActivity.TAG, "confermata cancellazione");
					//cancella l'elemento dell'attrezzatura
					try
					{					
						((EquipmentActivity)getActivity()).deleteEquipment();
					}	
					catch(Exception ex)
					{
						// A failed delete is logged, and the error toast is shown only while the
						// fragment is still attached, because getActivity returns null once it is
						// detached.
						Log.w(EquipmentActivity.TAG, "eccezione cancellazione attrezzatura: " + ex.getMessage());
						
						if(getActivity() != null)
						{
							AppUtils.showToast(getActivity(),
									getString(R.string.equipment_delete_error), Toast.LENGTH_LONG);
						}
					}
									
				}
			});
			// A null listener means the negative button only dismisses the dialog.
			builder.setNegativeButton(R.string.confirm_ko, null);
			
			return builder.create();
		}		
	}
	
	//---------------------------------
	// Date picker Dialog
	//---------------------------------
	
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
	{
	    /**
	     * Starts from today's date and overrides year, month and day one by one with any that are
	     * present in the arguments.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        
	        Bundle args = getArguments();
	        
	        if(args != null)
	        {
	        	// Each key is checked on its own, so missing keys keep today's value for that
	        	// part.
	        	if(args.containsKey("year"))
	        		year = args.getInt("year", c.get(Calendar.YEAR));
	        	
	        	if(args.containsKey("month"))
	        		month = args.getInt("month", c.get(Calendar.MONTH));
	        	
	        	if(args.containsKey("day"))
	        		day = args.getInt("day", c.get(Calendar.DAY_OF_MONTH));
	        }

	        Log.d(EquipmentActivity.TAG, "avvio date picker, year: " + year + " month: " + month + " day: " + day);
	        
	        /* Create a new instance of DatePickerDialog and return it */
	        Context ctx = getActivity();
	        
	        // When the AppUtils device check returns true, the picker is built on a context
	        // wrapped with the platform Holo Light dialog theme instead of the activity's own
	        // theme.
	        if(AppUtils.isSamsungLollipop())
	        {
	        	//Forza il tema Holo Light per il date picker
	        	ctx = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
	        }
	        	
	        return new DatePickerDialog(ctx, this, year, month, day);
	    }

	    /**
	     * Passes the chosen date to the host activity. The month is 0-based, as DatePickerDialog
	     * reports it.
	     */
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) 
	    {
	    	Log.d(EquipmentActivity.TAG, "data impostata, anno: " + year + " mese: " + month + " day: " + day);
        	int type = 0; //0 start date, 1 end date
        	
        	Bundle args = getArguments();
        	if(args != null)
        	{
        		if(args.containsKey("Type"))
            	{
            		type = args.getInt("Type");
            		Log.d(EquipmentActivity.TAG, "tipo di data ricavato: " + type);
            	}	
        	}       	
        	
        	// Missing arguments or a missing "Type" key leave type at 0, so the date is treated as
        	// a start date. Any other value is treated as an end date.
        	if(type == 0)
        		((EquipmentActivity)getActivity()).applyStartDate(year, month, day);
        	else
        		((EquipmentActivity)getActivity()).applyEndDate(year, month, day);
	    }
	}
	
	//---------------------------------
	// Distance Dialog
	//---------------------------------
	
	public static class DistanceDialog extends DialogFragment 
	{
	    /**
	     * Reads the distance unit from the preferences itself, so its title uses the same unit as
	     * the stored setting. "Type" picks the title and the target apply method, and "Distance"
	     * pre-fills the field.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        //Legge preferenze
			AppPreferences preferences = new AppPreferences(getActivity());
			preferences.loadDistanceUnit();
			int distanceUnit = preferences.getDistanceUnit();
			preferences.release();
	        
	        //Distanza recuperata da impostare nei campi
	        float distance = 0;
	        
	        //imposta il titolo in base all'unità di distanza configurata e al tipo di dialog (distanza già percorsa o max distanza consentita)
	        int type = 0; //0 distanza già percorsa, 1 max distanza consentita
	        Bundle args = getArguments();
	        if(args != null)
	        {
	        	if(args.containsKey("Type"))
	        		type = args.getInt("Type");
	        	
	        	if(args.containsKey("Distance"))
	        		distance = args.getFloat("Distance");
	        }
	        
	        // Both the title string and the unit abbreviation are chosen here. Type 0 uses the
	        // traveled-distance title even for a new item.
	        if(type == 0)
	        {
		        if(distanceUnit == 0)
		        	builder.setTitle(getString(R.string.equipment_traveled_distance, getString(R.string.km_abbreviation)));
		        else
		        	builder.setTitle(getString(R.string.equipment_traveled_distance, getString(R.string.mi_abbreviation)));
	        }
	        else //1
	        {
	        	if(distanceUnit == 0)
	        		builder.setTitle(getString(R.string.equipment_max_distance, getString(R.string.km_abbreviation)));
		        else
		        	builder.setTitle(getString(R.string.equipment_max_distance, getString(R.string.mi_abbreviation)));
	        }

	        // Get the layout inflater to fill dialog with custom view
	        LayoutInflater inflater = getActivity().getLayoutInflater();

	        View dialogView = inflater.inflate(R.layout.dialog_equipment_distance, null);
	        // The passed distance is shown cut to an integer. A value of 0 or less leaves the
	        // field empty.
	        EditText distanceEdit = (EditText) dialogView.findViewById(R.id.editEquipmentDistance);
	        
	        //imposta distanza da recuperare
	        if(distance > 0)
	        	distanceEdit.setText(String.valueOf((int)distance));
	        else
	        	distanceEdit.setText("");
	        
	        // Inflate and set the layout for the dialog
	        // Pass null as the parent view because its going in the dialog layout
	        builder.setView(dialogView)
	        // Add action buttons
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	//recupera la distanza impostata
	            	Dialog selDialog = getDialog();	            	
	            	// The value is read back from the view of the dialog currently shown, not from
	            	// the local distanceEdit reference.
	            	EditText txt = (EditText) selDialog.findViewById(R.id.editEquipmentDistance);	            	
	            	String dist = txt.getText().toString();
	            	//estrae la distanza impostata
	            	int distanceSet = 0;
	            	int dialogType = 0;
	            	
	            	Bundle args = getArguments();
	            	if(args != null && args.containsKey("Type"))
	        		{
	            		dialogType = args.getInt("Type");
		            	Log.d(EquipmentActivity.TAG, "dialog type ricavato dagli argomenti: " + dialogType + " distanza: " + dist);	
	        		}
	            	
	            	try
	            	{
	            		// Only whole numbers parse. Empty text or a value such as "12.5" throws,
	            		// is logged, and leaves distanceSet at 0, which is still applied.
	            		distanceSet = Integer.parseInt(dist);
	            	}
	            	catch(Exception ex)
	            	{
	            		Log.w(EquipmentActivity.TAG, "eccezione parsing distanza: " + ex.getMessage());
	            	}
	            	
	            	// Type 0, the default, updates the traveled distance. Any other value updates
	            	// the max distance.
	            	if(dialogType == 0)
		        		((EquipmentActivity)getActivity()).applyTraveledDistance(distanceSet);
		        	else //1
		        		((EquipmentActivity)getActivity()).applyMaxDistance(distanceSet);		            	
	            }
	        })
	        .setNegativeButton(R.string.cancel, null);      
	        
	        return builder.create();
	    }
	}
	
	//---------------------------------
	// Price Dialog
	//---------------------------------
	
	public static class PriceDialog extends DialogFragment 
	{
	    /**
	     * Shows a single price field titled with the default locale's currency symbol and
	     * pre-filled from the "Price" argument when that is positive.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {	    	
	    	//imposta il prezzo se presente
	        double price = 0;
	        
	        Bundle args = getArguments();
	        if(args != null)
	        {	        		        	
	        	if(args.containsKey("Price"))
	        		price = args.getDouble("Price");
	        }
	        
	        Log.d(EquipmentActivity.TAG, "prezzo da impostare: " + price);

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // The symbol comes from the currency of the default locale and is shown in that
	        // locale.
	        String symbol = Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
	        builder.setTitle(getString(R.string.equipment_price) + " (" + symbol + ")");

	        // Get the layout inflater to fill dialog with custom view
	        LayoutInflater inflater = getActivity().getLayoutInflater();

	        View dialogView = inflater.inflate(R.layout.dialog_price, null);
	        // A positive price is pre-filled with String.valueOf, so 89.9 shows as "89.9". A price
	        // of 0 leaves the field empty.
	        EditText priceEdit = (EditText) dialogView.findViewById(R.id.editTextPrice);
	        
	        //imposta prezzo da recuperare
	        if(price > 0)
	        	priceEdit.setText(String.valueOf(price));
	        else
	        	priceEdit.setText("");	       
	        
	        // Inflate and set the layout for the dialog
	        // Pass null as the parent view because its going in the dialog layout
	        builder.setView(dialogView)
	        // Add action buttons
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	try
					{
	            		//recupera il prezzo impostato
		            	Dialog selDialog = getDialog();	            	
		            	EditText txt = (EditText) selDialog.findViewById(R.id.editTextPrice);	            	
		            	String priceStr = txt.getText().toString();
		            	
						// The typed text goes through AppUtils.parseDoubleSafe before it reaches
						// applyPrice.
						double priceSet = AppUtils.parseDoubleSafe(priceStr);		    					
						
						((EquipmentActivity)getActivity()).applyPrice(priceSet);					

					}
					catch(Exception ex)
					{
						// On any exception while reading or applying the price, the price is set
						// to 0, which shows "---".
						Log.w(EquipmentActivity.TAG, "eccezione get prezzo: " + ex.getMessage());
						((EquipmentActivity)getActivity()).applyPrice(0);
					}	           
	            }
	        })
	        .setNegativeButton(R.string.cancel, null);      
	        
	        return builder.create();
	    }
	}
}
