/*
 * Stores a track's id, name, active flag and distance and converts them to and from JSON under the
 * keys Id, Name, IsActive and Distance. The string constructor needs all four keys: empty text, or
 * any missing or mistyped key, resets every field through resetDefaults. toJsonString, which
 * toString returns, gives null if serialization throws.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackModel
{
	private static final String logTag = "it.brivira.rungpstracker.c.p";
	
	private long id;
	private String name;
	private int isActive;
	private float distance;
	
	public TrackModel ()
	{
		resetDefaults();
	}
	
	public TrackModel(String jsonString)
	{
		if (TextUtils.isEmpty(jsonString))
		{
			Log.w(logTag, "richiesta costruzione track model da stringa vuota o null");
			resetDefaults();
		}
		else
		{
			try
			{
				JSONObject obj = new JSONObject(jsonString);
				this.id = obj.getLong("Id");
				this.name = obj.getString("Name");
				this.isActive = obj.getInt("IsActive");
				// Distance is read as a double and narrowed to float, the type that toJson writes
				// back.
				this.distance = (float)obj.getDouble("Distance");
			}
			catch (Exception ex)
			{
				Log.w(logTag, "eccezione get track da stringa: " + ex.getMessage() + " " + jsonString);
				resetDefaults();
			}
		}
	}
	
	/**
	 * Defaults are id -1, an empty name, IsActive 0 and distance 0, so a failed parse yields an
	 * inactive track.
	 */
	private void resetDefaults()
	{
		this.id = -1;
		this.name = "";
		this.isActive = 0;
		this.distance = 0;
	}
	
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("Id", this.id);
		obj.put("Name", this.name);
		obj.put("IsActive", this.isActive);
		obj.put("Distance", this.distance);
		return obj;
	}

	public String toJsonString()
	{
		try
		{
			return this.toJson().toString();
		}
		catch (Exception ex)
		{
			Log.w(logTag, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
			return null;
		}
	}
	
	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	
	public float getDistance()
	{
		return this.distance;
	}
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getIsActive()
	{
		return isActive;
	}

	public void setIsActive(int isActive)
	{
		this.isActive = isActive;
	}
	
	@Override
	public String toString()
	{
		return toJsonString();
	}
}
