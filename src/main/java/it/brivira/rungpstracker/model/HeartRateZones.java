/*
 * Maps each heart-rate-zone name from the string array resource to its array position, and loads
 * the array lazily on the first lookup. getZoneName turns an index into its name and getZoneIndex
 * turns a name back into its index.
 */
package it.brivira.rungpstracker.model;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * associa ad ogni zona di battito definita nelle string arrays il suo indice
 */
public class HeartRateZones
{
	private final LinkedHashMap<Integer, String> zoneNames=new LinkedHashMap<Integer, String>();
	
	public void reloadZones(Context context)
	{
		// Clearing first is required because loadZones returns early while the map holds entries.
		zoneNames.clear();
		loadZones(context);
	}
	
	private void loadZones(Context context)
	{
		if(zoneNames.size()>0)
		{
			return;
		}
		
		String[] zones=context.getResources().getStringArray(AppResources.ArrayResources.heart_rate_zones_options);
		
		for(int i=0;i<zones.length;i++)
		{
			//distribuisce numeri da 0 a n
			zoneNames.put(i, zones[i]);
		}
	}
	
	public String getZoneName(int index, Context context)
	{
		if(zoneNames.size()==0)
		{//vuota
			loadZones(context);
		}
		
		// An index equal to or past the entry count returns an empty string.
		if(zoneNames.size()>index)
		{
			return zoneNames.get(index).toString();
		}
		
		return "";
	}
	
	public int getZoneIndex(String zoneName, Context context)
	{
		if(zoneNames.size()==0)
		{//vuota
			loadZones(context);
		}
		
		for(Map.Entry<Integer,String> zone:zoneNames.entrySet())
		{
			if(zone.getValue().equals(zoneName))
			{
				return zone.getKey();
			}
		}
		
		// An unknown name returns 0, the same as the first zone's index.
		return 0;
	}
}
