package com.welbelia.sunfacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welbelia.lunasolcallibrary.ClickSpan;

public class AboutInfoFragment extends Fragment {
	/**
	 * One flag is shared by all three click handlers. After the first of them fires, every later
	 * click in this fragment instance is ignored.
	 */
	private boolean mHandledClick = false;

	/**
	 * Example subject: "<app name> V<versionName> (<versionCode>) (Android: <release> - Device:
	 * <manufacturer> <model>)". If the package lookup fails, the version part is left out and the
	 * rest is still sent.
	 */
	private void sendFeedbackEmail() {
		final Activity activity = getActivity();

		if(activity != null) {
			String subject = ((SunFactsApp) activity.getApplication()).getAppName();
			try {
				PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				subject += " V" + pi.versionName + " (" + pi.versionCode + ")";
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String release = Build.VERSION.RELEASE;
			final String device = "Device: " + Build.MANUFACTURER + " " + Build.MODEL;
			subject += " (Android: " + release + " - " + device + ")";

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, "");
			try {
				// If no app can handle the send intent, the user gets a toast instead of a crash.
				startActivity(Intent.createChooser(intent, getString(R.string.sendEmail)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View infoView = inflater.inflate(R.layout.fragment_about_info, container, false);
		
		final Activity activity = getActivity();

		if(activity != null) {
			SunFactsApp app = (SunFactsApp)activity.getApplication();

			// Pro users have the upgrade section hidden. All other users get a button that opens
			// UpgradeActivity.
			if (app.isProVersion()) {
				LinearLayout linearLayout = infoView.findViewById(R.id.upgradeLinearLayout);
				linearLayout.setVisibility(View.GONE);
			} else {
				Button upgradeButton = infoView.findViewById(R.id.upgradeButton);
				upgradeButton.setText(activity.getString(R.string.upgradePro));
				upgradeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(view.getContext(), UpgradeActivity.class));
					}
				});
			}

			String appAndVersion = "";
			try {
				PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES);
				appAndVersion = pi.versionName + " (" + pi.versionCode + ")";
			} catch(PackageManager.NameNotFoundException nnfe) { }

			appAndVersion = app.getAppName() + " " + appAndVersion;

			TextView tv = infoView.findViewById(R.id.appVersion);
			tv.setText(appAndVersion);

			tv = infoView.findViewById(R.id.emailFeedback);
			ClickSpan.clickify(tv, "feedback@app.example",
					new ClickSpan.OnClickListener() {
				@Override
				public void onClick() {
					if (!mHandledClick) {
						mHandledClick = true; // handle the click only once
						sendFeedbackEmail();
						// The about screen closes once the email chooser has been started.
						activity.finish();
					}
				}
			});

			TextView reviewTextView = infoView.findViewById(R.id.reviewAppText);
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
				// The link text is appended to the label so that clickify can find that substring
				// and make it clickable.
				String title = getString(R.string.reviewInStore) + getString(R.string.rateInStoreLink);
				reviewTextView.setText(title);
				ClickSpan.clickify(reviewTextView, getString(R.string.rateInStoreLink), new ClickSpan.OnClickListener() {
					@Override
					public void onClick() {
						if (!mHandledClick) {
							mHandledClick = true; // handle the click only once
							// The market URI targets this app's own package name.
							Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+ activity.getPackageName()));
							startActivity(goToMarket);
						}
					}
				});
			}
			else
				reviewTextView.setVisibility(View.GONE);

			tv = infoView.findViewById(R.id.emailFeedback);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mHandledClick) {
						mHandledClick = true; // handle the click only once
						sendFeedbackEmail();
						activity.finish();
					}
				}
			});
		}
		return infoView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// upgrade to pro done?
		Activity activity = getActivity();
		if(activity!= null) {
			// Checked again on resume so that an upgrade completed in UpgradeActivity hides the
			// section when the user returns.
			if (((SunFactsApp) activity.getApplication()).isProVersion()) {
				LinearLayout linearLayout = activity.findViewById(R.id.upgradeLinearLayout);
				linearLayout.setVisibility(View.GONE);
			}
		}
	}
}
