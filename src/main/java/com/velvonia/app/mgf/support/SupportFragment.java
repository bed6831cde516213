/*
 * Help screen that registers itself as the click listener of seven rows. The notice row opens
 * NoticeActivity. The contact row opens a mail composer whose subject holds the app name and
 * version. Every other row opens BrowserActivity with the page for its view id from urlMap.
 * onAttach requires a MainActivity host and passes it the section title.
 */
package com.velvonia.app.mgf.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvonia.app.mgf.BrowserActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.google.api.client.util.Maps;

import java.util.Map;

public class SupportFragment extends MainFragment implements View.OnClickListener {
	private Context mContext;

	/**
	 * Keyed by view id; it covers the five rows that reach the default branch of onClick.
	 */
	private static final Map<Integer, String> urlMap = Maps.newHashMap();
 	static {
 		urlMap.put(R.id.usage, "http://www.talkapp.example/support/usage.html");
		urlMap.put(R.id.safety_guide, "http://www.talkapp.example/support/safety_guide.html");
 		urlMap.put(R.id.terms, "http://www.talkapp.example/support/terms.html");
 		urlMap.put(R.id.privacy_policy, "http://www.talkapp.example/support/privacy_policy.html");
 		urlMap.put(R.id.about, "http://www.talkapp.example/support/about.html");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not resolved against the
		// container.
		return inflater.inflate(R.layout.fragment_support, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.notice).setOnClickListener(this);
		view.findViewById(R.id.contact).setOnClickListener(this);
		view.findViewById(R.id.usage).setOnClickListener(this);
		view.findViewById(R.id.safety_guide).setOnClickListener(this);
		view.findViewById(R.id.terms).setOnClickListener(this);
		view.findViewById(R.id.privacy_policy).setOnClickListener(this);
		view.findViewById(R.id.about).setOnClickListener(this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		((MainActivity) context).onSectionAttached(mContext.getString(R.string.help));
	}


	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.contact:
				Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@talkapp.example"));
				// The subject has the form "[<app name> v<versionName>]", and the body starts
				// empty.
				sendMail.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s v%s]", mContext.getString(R.string.app_name), getVersionName()));
				sendMail.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(sendMail);
				break;

			case R.id.notice:
				startActivity(new Intent(mContext, NoticeActivity.class));
				break;

			default:
				Intent browser = new Intent(getActivity(), BrowserActivity.class);
				// An id missing from urlMap would put a null url extra.
				browser.putExtra("url", urlMap.get(view.getId()));
				startActivity(browser);
				break;
		}
	}

	private String getVersionName() {
		try {
			// Looks up the app's own package, so NameNotFoundException is turned into an unchecked
			// exception instead of being returned.
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
