/*
 * Models a stored offline map as an id, a name, an integer status kept under the JSON key
 * IsActive, and its OfflineMapDetails, with JSON conversion in both directions. The string
 * constructor reads the top-level keys itself and hands the Details value to OfflineMapDetails to
 * parse. toJson nests details.toJson() under the same key.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMap
{
	private long id;
	private String name;
	private int status;
	private OfflineMapDetails details;

	private static final String LOG_TAG = "it.brivira.rungpstracker.c.h";

	public OfflineMap()
	{
		resetFields();

	}

	public OfflineMap(String serializedData)
	{
		if (TextUtils.isEmpty(serializedData)) {
			Log.w(LOG_TAG, "richiesta costruzione offline map model da stringa vuota o null");
			resetFields();
			return;
		}

		try {
			JSONObject root = new JSONObject(serializedData);
			id = root.getLong("Id");
			name = root.getString("Name");
			status = root.getInt("IsActive");
			// OfflineMapDetails handles its own parse errors, so a bad Details value gives default
			// details while Id, Name and IsActive keep their parsed values.
			details = new OfflineMapDetails(root.getString("Details"));
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "eccezione get offline map da stringa: " + e.getMessage() + " " + serializedData);
			resetFields();
		}
	}

	/**
	 * Defaults are id -1 and status 0, with fresh empty details, so details is non-null after
	 * either constructor.
	 */
	private void resetFields() {
		name = "";
		id = -1;
		status = 0;
		details = new OfflineMapDetails();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("Id", id);
		root.put("Name", name);
		root.put("IsActive", status);
		root.put("Details", details.toJson());

		return root;
	}

	public String toJsonString()
	{
		try {
			return toJson().toString();
		} catch (Exception e) {
			Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public OfflineMapDetails getDetails() {
		return details;
	}

	public void setDetails(OfflineMapDetails details) {
		this.details = details;
	}

	@Override
	public String toString() {return toJsonString();}
}
