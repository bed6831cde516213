/*
 * Shows the paged list of newest agora posts for the category chosen in the parent, with
 * pull-to-refresh, loading near the end of the list, a floating button to write a post and a
 * detail screen for each row. Posts come from loadAgora, which POSTs tab "N", the page number and
 * a category code taken from the lists the parent hands over through setLanguageInfo and
 * setCatePos. Page 0 replaces the rows, later pages append, and mCurrentPage advances only after a
 * non-empty page. Activities are started through the parent fragment, which forwards detail
 * results back here so rows are updated or removed in place.
 */
package com.velvonia.app.mgf.agora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.AgoraAdapter;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AgoraNewFragment extends Fragment implements BaseLazyLoadAdapter.OnCloseToEndListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	/**
	 * Both activities are started through the parent fragment, so the parent's onActivityResult
	 * receives these codes first.
	 */
	public static final int REQ_CODE_AGORA_DETAIL = 901;
	public static final int REQ_CODE_CREATE_AGORA = 301;

	public static final int REQ_CODE_AGORA_POPUP = 902;
	public static final int REQ_CODE_DAILY_HOT = 918;
	public static final String URL_AGORA_LIST = "https://api.talkserver.example:9002/agora/tab/list";
	public static final String URL_AGORA_CATEGORY = "https://api.talkserver.example:9002/agora/category/list";



	private Context mContext;
	private TalkApp mApp;

	private ProgressBar mProgress;
	private TextView mInfoText;
	private PullToRefreshListView mListView;

	/**
	 * Next page to request; reset to 0 on refresh and reselection, and increased after each
	 * non-empty response.
	 */
	private int mCurrentPage = 0;
	private ProgressBar mFooterProgress;
	private AgoraAdapter mAdapter;
	private List<Country> mCountryList;

	/**
	 * Set by setLanguageInfo and sent to the write screen as JSON; Gson writes "null" if it was
	 * never set.
	 */
	private ArrayList<String> mCodeList;
	/**
	 * Replaced by the parent's lists in setLanguageInfo; these empty lists apply only before that
	 * call.
	 */
	private ArrayList<String> mLocalCode = new ArrayList<>();
	private ArrayList<String> mLocalName = new ArrayList<>();
	private FloatingActionButton mFab;
	private ShowHideOnScroll mShowHideOnScroll;
	boolean isFirstSelection = true;
	/**
	 * True while a load started with showLoading runs; set false on response or error.
	 */
	private boolean isLoading = false;
	/**
	 * Spinner position from the parent; 0 means every category.
	 */
	private int catePos = 0;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mContext = context;
		mApp = (TalkApp) mContext.getApplicationContext();
		// Unlike the parent, this only reports the title when the host is a MainActivity.
		if (mContext instanceof MainActivity)
			((MainActivity) mContext).onSectionAttached(mContext.getString(R.string.agora));
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = createView(inflater);
		return root;
	}

	private View createView(LayoutInflater inflater) {
		View root = inflater.inflate(R.layout.fragment_agora, null);
		mListView = (PullToRefreshListView) root.findViewById(R.id.list);
		mInfoText = (TextView) root.findViewById(R.id.info_text);
		mProgress = (ProgressBar) root.findViewById(R.id.progress);
		mAdapter = new AgoraAdapter(mContext, 0);
		// The country list arrives asynchronously and is set on the adapter whenever it comes,
		// possibly after rows are shown.
		loadNation(new Runnable() {
			@Override
			public void run() {
				mAdapter.setNation(mCountryList);
			}
		});
		mAdapter.setOnItemClickedListener(this);
		mAdapter.setOnCloseToEndListener(this);
		mFooterProgress = new ProgressBar(mContext);
		mFooterProgress.setVisibility(View.GONE);

		// Shown while a near-end page is being fetched; setLoading(false) hides it.
		mListView.getRefreshableView().addFooterView(mFooterProgress);

		mListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		mFab = (FloatingActionButton) root.findViewById(R.id.fab);
		mFab.setVisibility(View.GONE);
		// The touch listener lets ShowHideOnScroll hide and show the button as the list is
		// dragged.
		mShowHideOnScroll = new ShowHideOnScroll(mFab);
		mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);
		mFab.setVisibility(View.VISIBLE);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AgoraWriteActivity.class);
				intent.putExtra("categoryCodes", new Gson().toJson(mCodeList));
				// The parent reloads this page when the write screen returns RESULT_OK.
				getParentFragment().startActivityForResult(intent, REQ_CODE_CREATE_AGORA);
			}
		});

		// The list stays hidden behind the progress bar until the parent's first loadAgora call
		// answers.
		setLoading(true);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh restarts at page 0 without the full-screen progress; the callback ends
				// the pull animation.
				mCurrentPage = 0;
				loadAgora(mCurrentPage, false, new Runnable() {
					@Override
					public void run() {
						refreshView.onRefreshComplete();
					}
				});
			}
		});
		mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops with the button hidden, it is shown again.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!mFab.isShown()) {
						try {
							mShowHideOnScroll.onScrollDown();
						} catch (Exception e) {
							mShowHideOnScroll.onScrollDown();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		return root;
	}



	/**
	 * With catePos 2 the code sent is mLocalCode.get(1), the second filtered code; with catePos 0
	 * it is null, and JSONObject.put with a null value removes the key, so no categoryCd is sent.
	 */
	public void loadAgora(final int page, boolean showLoading, final Runnable callback) {
		if (showLoading) {
			setLoading(true);
		}
		JSONObject params = new JSONObject();
		try {
			params.put("tab", "N");
			params.put("page", page);
			String categoryCd;
			if (catePos > 0) {
				categoryCd = mLocalCode.get(catePos-1);
			} else {
				categoryCd = null;
			}
			params.put("categoryCd", categoryCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_AGORA_LIST, params.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mContext == null) {
					return;
				}
				// The callback and the loading reset run before parsing, so they happen even when
				// the body cannot be parsed.
				if (callback != null) {
					callback.run();
				}
				setLoading(false);
				mListView.onRefreshComplete();

				List<AgoraSummary> items = null;
				try {
					items = new Gson().fromJson(response, new TypeToken<ArrayList<AgoraSummary>>() {
					}.getType());
				} catch (Exception e) {
					// On a parse failure the rows and mCurrentPage are left as they were.
					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
					return;
				}
				// The empty message appears only for an empty first page; an empty later page just
				// marks the adapter as having no more items.
				setInfoText(page == 0 && (items == null || items.isEmpty()));
				if (items == null || items.isEmpty()) {
					mAdapter.setHasMoreItemsEnd(false);
					return;
				}
				if (page == 0) {
					mAdapter.setItems(items);
					// The adapter is attached to the list only when a first page with rows
					// arrives.
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.addItems(items);
				}
				mCurrentPage++;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.run();
				}
				setLoading(false);
				mListView.onRefreshComplete();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(request);
	}

	/**
	 * Also keeps isLoading in step, which onItemSelected checks before reloading.
	 */
	private void setLoading(boolean loading) {
		isLoading = loading;
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
		if (!loading) {
			mFooterProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the list for the empty-result message.
	 */
	private void setInfoText(boolean visible) {
		mListView.setVisibility(visible ? View.GONE : View.VISIBLE);
		mInfoText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCloseToEnd(long id, int position) {
		mFooterProgress.setVisibility(View.VISIBLE);
		loadAgora(mCurrentPage, false, new Runnable() {
			@Override
			public void run() {
				mFooterProgress.setVisibility(View.VISIBLE);
			}
		});
		return true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The first call is skipped; later ones reload from page 0 unless a full-screen load is
		// running.
		if(!isFirstSelection) {
			if(isLoading) {
				return;
			} else {
				mCurrentPage = 0;
				loadAgora(mCurrentPage, true, null);
			}
		} else {
			isFirstSelection = false;
		}
	}

	private void loadNation(final Runnable callback) {
		// The Handler is bound to the calling thread's looper; a null msg.obj keeps the previous
		// country list, and the callback runs either way.
		LocaleUtil.fetchCountry(mContext, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mCountryList = (List<Country>) msg.obj;
				}
				if (callback != null) {
					callback.run();
				}
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AgoraSummary agora = (AgoraSummary) mAdapter.getItem(position);

		Intent intent = new Intent(mContext, AgoraDetailActivity.class);
		intent.putExtra("agoraCd", agora.agoraCd);
		getParentFragment().startActivityForResult(intent, REQ_CODE_AGORA_DETAIL);
	}
	/**
	 * Updates the counts of the first row whose agoraCd matches and redraws the list.
	 */
	public void notifyDataSetChanged(long agoraCd, int opinionCnt, int panelCnt) {
		List<AgoraSummary> items = mAdapter.getItems();
		for (AgoraSummary s : items) {
			if (s.agoraCd.equals(agoraCd)) {
				s.opinionCnt = opinionCnt;
				s.panelCnt = panelCnt;
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	public void notifyDataSetChanged(long agoraCd) {
		List<AgoraSummary> items = mAdapter.getItems();
		for (AgoraSummary s : items) {
			if (s.agoraCd.equals(agoraCd)) {
				// Breaking right after the removal stops the for-each before it touches the
				// changed list, which would otherwise throw ConcurrentModificationException.
				items.remove(s);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK carries new counts for one row and RESULT_DELETE names a removed row; an
		// agoraCd of -1 means the extra was missing and nothing changes.
		if (requestCode == REQ_CODE_AGORA_DETAIL) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					long agoraCd = data.getLongExtra("agoraCd", -1);
					int opinionCnt = data.getIntExtra("opinionCnt", 0);
					int panelCnt = data.getIntExtra("panelCnt", 0);
					if (agoraCd != -1) {
						notifyDataSetChanged(agoraCd, opinionCnt, panelCnt);
					}
				}
			} else if (resultCode == AgoraDetailActivity.RESULT_DELETE){
				long agoraCd = data.getLongExtra("agoraCd", -1);
				if (agoraCd != -1) {
					notifyDataSetChanged(agoraCd);
				}
			}
		}
	}


	/**
	 * Stores the parent's list references, not copies, so later refills by the parent are seen
	 * here.
	 */
	public void setLanguageInfo(ArrayList<String> mCode, ArrayList<String> mName, ArrayList<String> mLocalCode) {
		this.mCodeList = mCode;
		this.mLocalName = mName;
		this.mLocalCode = mLocalCode;
	}

	/**
	 * Takes effect at the next loadAgora call.
	 */
	public void setCatePos(int catePos) {
		this.catePos = catePos;
	}
}
