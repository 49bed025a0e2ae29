package it.brivira.rungpstracker.model3;

import android.graphics.drawable.Drawable;

public class MapLayerItem {
	private String packageName;
	private String label;
	private Drawable icon;

	private final static String TAG = "it.brivira.rungpstracker.c.e";

	public MapLayerItem(String packageName, String label, Drawable icon) {
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Throws NullPointerException when the argument is null. A null stored package name simply gives
	 * false.
	 */
	public boolean matchesPackageName(String packageName) {
		return (packageName.equals(this.packageName));
	}

	/**
	 * Equality looks at the package name only; label and icon are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null) return false;
		if (o instanceof MapLayerItem == false) return false;
		if (o == this) return true;

		return (((MapLayerItem) o).getPackageName().equals(getPackageName()));
	}
}
