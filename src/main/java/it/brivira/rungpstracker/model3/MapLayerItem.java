package it.brivira.rungpstracker.model3;

import android.graphics.drawable.Drawable;

public class MapLayerItem {
	private String name;
	private String path;
	private Drawable icon;

	private final static String TAG = "it.brivira.rungpstracker.c.e";

	public MapLayerItem(String name, String path, Drawable icon) {
		this.name = name;
		this.path = path;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Throws NullPointerException when the argument is null. A null stored name simply gives
	 * false.
	 */
	public boolean matchesName(String name) {
		return (name.equals(this.name));
	}

	/**
	 * Equality looks at the name only; path and icon are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null) return false;
		if (o instanceof MapLayerItem == false) return false;
		if (o == this) return true;

		return (((MapLayerItem) o).getName().equals(getName()));
	}
}
