/*
 * Shows notices from the list endpoint in an expandable list, where consecutive entries with the
 * same noticeCd are grouped under the first of them. onCreate loads the first page through
 * refreshListView. The adapter's close-to-end callback then calls appendExtendList, which requests
 * mCurrentPage, adds the result to mRawList and regroups the whole list into mTitle and mChild.
 * Both load paths advance mCurrentPage after a response. The static showNoticePopup fetches a
 * single notice, shows it in a dialog and offers a button that opens this activity.
 */
package com.velvonia.app.mgf.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.MyGiftAdapter;
import com.velvonia.app.mgf.adapter.NoticeAdapter;
import com.velvonia.app.mgf.data.NoticeSummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends TalkActionBarActivity implements MyGiftAdapter.OnPhotoItemClickListener, View.OnClickListener {


	private TalkApp mApp;
	/**
	 * mTitle holds group heads in arrival order, and mChild maps a noticeCd to the entries of its
	 * group; the adapter receives these same objects, which splitRawList clears and refills.
	 */
	private List<NoticeSummary> mTitle;
	private HashMap<Long, List<NoticeSummary>> mChild;
	/**
	 * All entries loaded so far, in order; it is only assigned by a non-empty refreshListView
	 * response.
	 */
	private List<NoticeSummary> mRawList;
	/**
	 * Page to request next; it is incremented after each handled response.
	 */
	private int mCurrentPage = 0;

	private ExpandableListView mListView;
	private ProgressBar 		mProgress;
	private TextView 			mInfoTextView;
	private NoticeAdapter mAdapter;
	private ProgressBar 		mFooterProgressBar;


	private static final String URL_NOTICE_LIST = "https://lb.talkapp.example:9002/notice/list";
	public static final String URL_NOTICE_VIEW = "https://lb.talkapp.example:9002/notice/view";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notice);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		mApp = (TalkApp) getApplicationContext();
		mChild = new HashMap<>();
		mTitle = new ArrayList<>();
		mListView = (ExpandableListView) findViewById(R.id.list);
		mFooterProgressBar = new ProgressBar(this);
		// The footer spinner is shown only while appendExtendList waits for a response.
		mListView.addFooterView(mFooterProgressBar);
		mAdapter = new NoticeAdapter(this, mTitle, mChild);
		mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
			@Override
			public boolean onCloseToEnd(long id, int pos) {
				appendExtendList();
				return true;
			}
		});
		mInfoTextView =(TextView) findViewById(R.id.info_text);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		mListView.setAdapter(mAdapter);

		mCurrentPage = 0;
		// Requests page 0, and a non-empty reply moves mCurrentPage to 1 for the first append.
		refreshListView(0, true, null);
	}

	/**
	 * A network error shows nothing; the request is queued on the application's shared queue.
	 */
	public static void showNoticePopup(final Context context, long noticeCd) {
		JSONObject j = new JSONObject();
		try {
			j.put("noticeCd", noticeCd);
		} catch (Exception e) {}

		AutoLoginRequest req = new AutoLoginRequest(context, Method.POST, URL_NOTICE_VIEW, j.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						NoticeSummary notice = new Gson().fromJson(response, new TypeToken<NoticeSummary>(){}.getType());

						final TalkDialog.Builder builder = new TalkDialog.Builder(context);
						builder.setTitle(notice.title);
						builder.setMessage(notice.content);
						builder.setPositiveButton(context.getString(android.R.string.ok), null);

						builder.setNegativeButton(context.getString(R.string.notice_list), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Started from the dialog's context, which must be able to start
								// activities.
								Intent intent = new Intent(context, NoticeActivity.class);
								context.startActivity(intent);
							}
						});
						builder.show();
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		((TalkApp) context.getApplicationContext()).getRequestQueue().add(req);
	}


	/**
	 * More-items is turned off until a non-empty page arrives, so no append can start while this
	 * request is pending; callback runs only when the page has entries.
	 */
	public synchronized void refreshListView(final int page, boolean setLoading, final Runnable callback) {
		if (setLoading) {
			setLoading(true);
		}
		mAdapter.setHasMoreItemsEnd(false);

		JSONObject j = new JSONObject();
		try {
			j.put("osFlag", "AND");
			j.put("page", page);
		} catch (Exception e) {
		}

		AutoLoginRequest req = new AutoLoginRequest(this, Method.POST, URL_NOTICE_LIST, j.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						setLoading(false);

						List<NoticeSummary> list = null;
						try {
							list = new Gson().fromJson(response, new TypeToken<List<NoticeSummary>>(){}.getType());
						} catch (Exception e) {
							// On a parse failure the spinner is already hidden and the list keeps
							// its previous contents.
							return;
						}

						if(list == null || list.isEmpty()) {
							// An empty first page clears the adapter and shows the empty text;
							// mCurrentPage is not advanced and appends stay disabled.
							mAdapter.refreshListBy(new ArrayList<NoticeSummary>(), new HashMap<Long, List<NoticeSummary>>());
							mListView.setAdapter(mAdapter);
							setEmptyInfoText(true);
						} else {
							setEmptyInfoText(false);
							// The raw list is replaced, not extended, so a refresh starts the
							// accumulation again.
							mRawList = list;
							splitRawList(list);

							mAdapter.setHasMoreItemsEnd(true);
							mAdapter.refreshListBy(mTitle, mChild);
							mListView.setAdapter(mAdapter);
							// The page counter is incremented whatever page was requested.
							mCurrentPage++;
							if (callback != null) {
								callback.run();
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
						Toast.makeText(NoticeActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Shows either the spinner or the list, and always hides the info text.
	 */
	private void setLoading(boolean loading_Flag) {
		mProgress.setVisibility(loading_Flag? View.VISIBLE : View.GONE);
		mListView.setVisibility(loading_Flag? View.GONE : View.VISIBLE);

		mInfoTextView.setVisibility(View.GONE);
	}


	private void setEmptyInfoText(boolean emptyFlag) {

		mInfoTextView.setVisibility(emptyFlag ? View.VISIBLE : View.GONE);
		mListView.setVisibility(emptyFlag ? View.GONE : View.VISIBLE);
		mInfoTextView.setText(R.string.empty_notice_list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.notice);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onPhotoClicked(String photo) {
	}

	private void splitRawList(List<NoticeSummary> list) {

		mTitle.clear();
		mChild.clear();

		for (NoticeSummary ns : list) {
			// Only neighbouring entries are grouped; for example, codes [5, 5, 7] give heads [5,
			// 7] with 5 → [first, second] and 7 → [third].
			if (mTitle.isEmpty() || !ns.noticeCd.equals(mTitle.get(mTitle.size() - 1).noticeCd)) {
				mTitle.add(ns);
				List<NoticeSummary> nsList = Lists.newArrayList();
				nsList.add(ns);
				mChild.put(ns.noticeCd, nsList);
			} else {
				mChild.get(ns.noticeCd).add(ns);
			}
		}
	}

	/**
	 * Fetches mCurrentPage and rebuilds the groups from all raw entries, so a group split across
	 * pages joins up again.
	 */
	private void appendExtendList() {
		mFooterProgressBar.setVisibility(View.VISIBLE);
		JSONObject j = new JSONObject();

		try {
			j.put("page", mCurrentPage);
			j.put("osFlag", "AND");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(this, Method.POST, URL_NOTICE_LIST, j.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mFooterProgressBar.setVisibility(View.GONE);
						List<NoticeSummary> list = null;
						try {
							list = new Gson().fromJson(response, new TypeToken<List<NoticeSummary>>(){}.getType());
						} catch (Exception e) {
							return;
						}

						if(list == null || list.isEmpty()) {
							// An empty page stops further append requests, but the counter still
							// advances.
							mAdapter.setHasMoreItemsEnd(false);
						} else {
							mRawList.addAll(list);
							splitRawList(mRawList);
							mAdapter.refreshListBy(mTitle, mChild);
							mAdapter.setHasMoreItemsEnd(true);
						}

						mCurrentPage++;
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mFooterProgressBar.setVisibility(View.GONE);
						// setLoading also makes the list visible and hides the info text.
						setLoading	(false);
						Toast.makeText(NoticeActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				});
		mApp.getRequestQueue().add(req);
	}
}
