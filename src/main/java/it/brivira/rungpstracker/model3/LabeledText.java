package it.brivira.rungpstracker.model3;

import android.content.Context;
import android.text.TextUtils;

import it.brivira.rungpstracker.R;

public class LabeledText {

	private String label;
	private String privacyPolicyUrl;

	public LabeledText(String label, String privacyPolicyUrl)
	{
		this.label = label;
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public String getPrivacyPolicyUrl()
	{
		return privacyPolicyUrl;
	}

	/**
	 * Only the presence of a privacyPolicyUrl matters: a non-empty privacyPolicyUrl appends a fixed
	 * string resource, never the URL text itself.
	 */
	public String getDisplayName(Context context)
	{
		String nameStr = label;
		if (!TextUtils.isEmpty(privacyPolicyUrl))
			nameStr += " - " + context.getString(R.string.title_activity_privacy);
		return nameStr;
	}

}
