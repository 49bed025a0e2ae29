package it.brivira.rungpstracker.model3;

import android.content.Context;
import android.text.TextUtils;

import it.brivira.rungpstracker.R;

public class LabeledText {

	private String label;
	private String suffix;

	public LabeledText(String label, String suffix)
	{
		this.label = label;
		this.suffix = suffix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	/**
	 * Only the presence of a suffix matters: a non-empty suffix appends a fixed string resource,
	 * never the suffix text itself.
	 */
	public String getDisplayName(Context context)
	{
		String nameStr = label;
		if (!TextUtils.isEmpty(suffix))
			nameStr += " - " + context.getString(R.string.title_activity_privacy);
		return nameStr;
	}

}
