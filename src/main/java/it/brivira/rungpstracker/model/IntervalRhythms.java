/*
 * Pairs the interval rhythm names array with its parallel values array, keyed by the parsed value
 * and loaded lazily on first use. Callers move between list position, numeric value and display
 * name; positions follow the map's insertion order.
 */
package it.brivira.rungpstracker.model;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * associa ai ritmi definiti nelle string arrays il loro valore
 */
public class IntervalRhythms
{
	private final LinkedHashMap<Integer, String> rhythms=new LinkedHashMap<Integer, String>();
	
	private void loadRhythms(Context context)
	{
		if(rhythms.size()>0)
		{
			return;
		}
		//carica dalle string arrays
		
		String[] rhythmNames=context.getResources().getStringArray(AppResources.ArrayResources.trainings_interval_rhythm_options);
		String[] rhythmValues=context.getResources().getStringArray(AppResources.ArrayResources.trainings_interval_rhythm_values);
		
		for(int i=0;i<rhythmNames.length;i++)
		{
			// An empty or unparseable value becomes key 0. A repeated key replaces the earlier
			// name but keeps its first position.
			rhythms.put(TrackerUtils.parseIntOrZero(rhythmValues[i]), rhythmNames[i]);
		}
	}
	
	public int getRhythmValue(int position, Context context)
	{
		if(rhythms.size()==0)
		{//vuota
			loadRhythms(context);
		}
		
		int i=0;
		int result=-1;
		
		// Walks the entries in insertion order. With values 1, 5, 10, position 1 returns 5; a
		// position past the end returns -1.
		for(Map.Entry<Integer,String> rhythm:rhythms.entrySet())
		{
			if(i==position)
			{//ritorno il valore dell'elemento
				return rhythm.getKey();
			}
			
			i++;
		}
		
		return result;
	}
	
	public String getRhythmName(int value, Context context)
	{
		if(rhythms.size()==0)
		{//vuota
			loadRhythms(context);
		}
		
		// The check compares the key against the entry count. With keys 1, 5, 10, value 5 returns
		// "".
		if(rhythms.size()>value)
		{
			return rhythms.get(value).toString();
		}
		
		return "";
	}
	
	public int getRhythmValueForName(String name, Context context)
	{
		if(rhythms.size()==0)
		{//vuota
			loadRhythms(context);
		}
		
		for(Map.Entry<Integer,String> rhythm:rhythms.entrySet())
		{
			if(rhythm.getValue().equals(name))
			{
				return rhythm.getKey();
			}
		}
		
		return 0;
	}
	
	public Collection<String> getRhythmNames(Context context)
	{
		if(rhythms.size()==0)
		{//vuota
			loadRhythms(context);
		}
		
		// The map's values view, in insertion order; it reflects any later reload.
		return rhythms.values();
	}
	
	public void reloadRhythms(Context context)
	{
		// Clearing first is required because loadRhythms returns early when entries exist.
		rhythms.clear();
		loadRhythms(context);
	}
}
