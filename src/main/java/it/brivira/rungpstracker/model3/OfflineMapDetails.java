/*
 * Describes the files and zoom range of an offline map: map and style paths, a map date stored as
 * a long, and minimum and maximum zoom levels, with JSON conversion in both directions. MapPath,
 * StylePath and MapDate are required when parsing, while the zoom levels are optional. The zoom
 * setters cap values from above, and getMapFileName derives a display name from the style file on
 * disk.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMapDetails
{
    private String mapPath;
    private String stylePath;
    private long mapDate;
    private int zoomLevelMax;
    private int zoomLevelMin;

    private static final String LOG_TAG = "it.brivira.rungpstracker.c.g";

    public OfflineMapDetails()
    {
        resetFields();

    }

    public OfflineMapDetails(String serializedData)
    {
        if (TextUtils.isEmpty(serializedData)) {
            Log.w(LOG_TAG, "richiesta costruzione track details da stringa vuota o null");
            resetFields();
            return;
        }

        try {
            JSONObject root = new JSONObject(serializedData);
            mapPath = root.getString("MapPath");
            stylePath = root.getString("StylePath");
			mapDate = root.getLong("MapDate");
            // A missing zoom key is not an error and stores -1, the same value resetFields uses. A
            // missing required key above throws instead, and then every field is reset.
            if (root.has("ZoomLevelMin"))
                zoomLevelMin = root.getInt("ZoomLevelMin");
            else
                zoomLevelMin = -1;
            if (root.has("ZoomLevelMax"))
                zoomLevelMax = root.getInt("ZoomLevelMax");
            else
                zoomLevelMax = -1;
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "eccezione get offline map details da stringa: " + e.getMessage() + " " + serializedData);
            resetFields();
        }
    }

    private void resetFields() {
        mapPath = "";
        stylePath = "";
		mapDate = 0;
        zoomLevelMax = -1;
        zoomLevelMin = -1;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("MapPath", mapPath);
        root.put("StylePath", stylePath);
		root.put("MapDate", mapDate);
        root.put("ZoomLevelMin", zoomLevelMin);
        root.put("ZoomLevelMax", zoomLevelMax);

        return root;
    }

    public String getMapPath() {
        return mapPath;
    }

    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }

    public String getStylePath() {
        return stylePath;
    }

    public String getMapFileName() {
        String fileName = "";
        // Returns empty text when no style path is set or the file does not exist. Otherwise a
        // trailing .xml in any letter case is dropped, so /maps/Alpine.XML gives Alpine, while a
        // name that is just .xml stays whole because stripping needs more than four characters.
        if (!TextUtils.isEmpty(stylePath)) {
            File file = new File(stylePath);
            if (file.exists()) {
                fileName = file.getName();
                if (fileName.length() > 4 && fileName.toLowerCase().endsWith(".xml"))
                    fileName = fileName.substring(0, fileName.length() - 4);
            }
        }
        return fileName;
    }

    public void setStylePath(String stylePath) {
        this.stylePath = stylePath;
    }

    public long getMapDate() {
        return mapDate;
    }

    public void setMapDate(long mapDate) {
        this.mapDate = mapDate;
    }

    public void setZoomLevelMax(int zoomLevelMax) {
        // Values above 128 are stored as 128. There is no lower bound, so -1 and other negatives
        // pass through unchanged.
        if (zoomLevelMax > 128)
            this.zoomLevelMax = 128;
        else
            this.zoomLevelMax = zoomLevelMax;
    }

    public void setZoomLevelMin(int zoomLevelMin) {
        // The minimum is capped one lower, at 127.
        if (zoomLevelMin > 127)
            this.zoomLevelMin = 127;
        else
            this.zoomLevelMin = zoomLevelMin;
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

    @Override
    public String toString() {return toJsonString();}


}
