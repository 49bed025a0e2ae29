/*
 * Lists the ad providers known to the consent SDK, each with a name and a privacy policy URL, and
 * opens that URL when a row is tapped. onCreate starts an asynchronous consent info update. Its
 * success callback first stores the personalized-ads preference derived from the returned status,
 * then fills the adapter. A failed update, or an exception in that callback, shows an error toast
 * and closes the screen.
 */
package it.brivira.rungpstracker;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import it.brivira.rungpstracker.adapter.PartnerAdapter;
import it.brivira.rungpstracker.model3.LabeledText;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;

public class PartnersListActivity extends BaseRunGpsActivity {

    private static final String TAG = PartnersListActivity.class.getCanonicalName();
    private RecyclerView recyclerView;
    private PartnerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partners_list);

        serviceBound = true;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerLayout);

        // Created without a list; the partners are supplied later through updateItems once consent
        // info arrives.
        adapter = new PartnerAdapter(null);
        adapter.setOnItemClickListener(new PartnerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                Log.d(TAG, "partner click");
                // Maps the tapped row view back to its holder so the adapter position can pick the
                // partner.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);


                if (holder != null) {
                    if (holder instanceof PartnerAdapter.PartnerViewHolder) {
                        // Each item is built with the provider URL as its second argument, and the
                        // click opens getPrivacyPolicyUrl() as a URL.
                        int position = holder.getAdapterPosition();

                        // ricava elemento
                        LabeledText currentPartner = adapter.getPartners().get(position);

                        if (currentPartner != null) {
                            try {
                                // Any failure while opening the link is only logged, so the list
                                // stays open.
                                AppUtils.openUrl(getApplicationContext(), currentPartner.getPrivacyPolicyUrl());
                            } catch (Exception ex) {
                                Log.w(TAG, "eccezione open ad partner privacy url: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {getString(R.string.admob_publisher_id)};
        // Asynchronous. Only the success callback fills the list, and either callback may close
        // the activity.
        consentInformation.requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        Log.d(TAG, "consent info updated, status: " + consentStatus.toString());
                        try {

                            // Keeps the app's stored ads preference in line with the status the
                            // SDK reports, before the provider list is built.
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                settings.setPersonalizedAds(true);
                            }
                            else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                settings.setPersonalizedAds(false);
                            }
                            else if (consentStatus == ConsentStatus.UNKNOWN) {
                                // With no recorded choice, personalized ads stay off when the
                                // user is in the EEA or unknown, and are turned on otherwise.
                                boolean inEea = ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
                                Log.d(TAG, "consent status sconosciuto, isEeaOrUnknown? " + inEea);
                                if (inEea) {
                                    settings.setPersonalizedAds(false);
                                } else {
                                    settings.setPersonalizedAds(true);
                                }
                            }

                            ArrayList<LabeledText> partners = new ArrayList<>();

                            for (AdProvider provider : ConsentInformation.getInstance(getApplicationContext()).getAdProviders()) {
                                String name = provider.getName();
                                String url = provider.getPrivacyPolicyUrlString();

                                // Providers lacking either a name or a privacy URL are left out,
                                // since each row needs both a label and a link to open.
                                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
                                    partners.add(new LabeledText(provider.getName(), provider.getPrivacyPolicyUrlString()));
                                }
                            }

                            adapter.updateItems(partners);
                            // Swaps the progress bar for the now-filled list.
                            showLoading(false);

                        } catch (Exception ex) {
                            Log.w(TAG, "eccezione aggiornamento lista ads provider: " + ex.getMessage());
                            showErrorAndFinish();
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                        Log.w(TAG, "failed to update consent info: " + errorDescription);
                        showErrorAndFinish();
                    }
                    }
        );

    }

    /**
     * Shows either the progress bar or the list, never both at once.
     */
    private void showLoading(boolean showLoading)
    {
        ProgressBar loadingView = (ProgressBar) findViewById(R.id.loadingAnimation);

        if (showLoading) {
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the application context for the toast, so the message can outlast the activity being
     * finished right after.
     */
    private void showErrorAndFinish() {
        try {

            AppUtils.showToast(getApplicationContext(), getString(R.string.get_ads_partner_error), Toast.LENGTH_LONG);

            finish();

        } catch (Exception ex) {
            Log.w(TAG, "eccezione visualizzazione errore lista partner: " + ex.getMessage());
        }
    }
}
