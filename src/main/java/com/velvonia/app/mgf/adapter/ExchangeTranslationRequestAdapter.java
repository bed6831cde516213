/*
 * Binds each ExchangeRequestSummary to a row that shows either text or an image thumbnail, the
 * source and target language names, points, comment count and the writer's profile. Tapping the
 * writer's photo opens the signed-in user's own page, or another writer's story page. The
 * translate button opens the write screen with the request code, routed through the parent
 * fragment when one is set. The report button asks for confirmation, then posts the request code
 * to the server through the app's request queue; on a non-empty reply it notifies the registered
 * OnReportClickedListener.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeRequestSummary;
import com.velvonia.app.mgf.data.TodayPost;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestFragment;
import com.velvonia.app.mgf.exchange.ExchangeWriteRequestActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTranslationRequestAdapter extends BaseLazyLoadAdapter<ExchangeRequestSummary> implements
		View.OnClickListener {
	/**
	 * Caches a row's child views so recycled rows skip findViewById; the first group describes the
	 * request itself, the second its writer and the report control.
	 */
	private static class ViewHolder {
		public NetworkImageView image_content;
		public TextView content;
		public TextView before_translate;
		public TextView point;
		public TextView after_translate;
		public TextView commentCount;
		public Button btnTranslate;

		public NetworkImageView image;
		public TextView name;
		public TextView age;
		public ImageView badge;
		public TextView date;
		public Button btnReport;
		public ProgressBar btnReportProgress;
	}

	/**
	 * Key under which the report button stores its row's ViewHolder, kept apart from the plain tag
	 * that holds the summary; onClick reads both.
	 */
	public static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;

	private Context mContext;
	private Account mAccount;
	private ImageLoader mImageLoader;

	private TalkApp mApp;

	public void setOnReportClickedListener(OnReportClickedListener l) {
		this.mOnReportClickedListener = l;
	}

	private static final String FORMAT_URL_REQUEST_IMAGE_THUMB = "https://cdn.example/translation/%s/%s/%s_thumb";

	/**
	 * The context must be an Activity whose Application is a TalkApp, or the casts throw
	 * ClassCastException. The account is read once here and reused by the photo click handler.
	 */
	public ExchangeTranslationRequestAdapter(Context context) {
		super();
		mContext = context;
		mAccount = Account.getSavedAccount(mContext);

		mImageLoader = ((TalkApp) ((Activity) context).getApplication())
				.getImageLoader();

		mApp = (TalkApp) ((Activity) context).getApplication();
	}
	
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// Before any items are set the list may be null, so the count falls back to 0 instead of
		// throwing.
		if (getItems() == null)
			return 0;
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {

		// The request code doubles as the row id.
		return getItems().get(position).translationReqCd;
	}
	
	/**
	 * Null until setLanguageList is called, so rows bound before then pass null to the
	 * display-name lookup.
	 */
	private List<LanguagesResource> mLanglist;
	
	/**
	 * When set, translate clicks start the activity from its parent fragment with
	 * REQ_CODE_WRITE_TRANSLATE so the result returns there; when null the activity is started
	 * without a result.
	 */
	private Fragment mFragment;

	private OnReportClickedListener mOnReportClickedListener;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);

		ViewHolder holder;
		// The holder is built once per inflated view and stored as the view's tag, so recycled
		// views only rebind data below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.row_translate_request, null);

			holder = new ViewHolder();
			holder.image_content = (NetworkImageView) convertView
					.findViewById(R.id.image_content);
			holder.image_content
					.setDefaultImageResId(R.drawable.shape_image_default_gray);
			holder.image_content.setErrorImageResId(R.drawable.ic_img_fail);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.point = (TextView) convertView.findViewById(R.id.point);
			holder.before_translate = (TextView) convertView
					.findViewById(R.id.before_translate);
			holder.after_translate = (TextView) convertView
					.findViewById(R.id.after_translate);
			holder.commentCount = (TextView) convertView
					.findViewById(R.id.comment_count);
			holder.btnTranslate = (Button) convertView
					.findViewById(R.id.btn_translate);

			holder.image = (NetworkImageView) convertView
					.findViewById(R.id.image);
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setErrorImageResId(R.drawable.ic_profile_default);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.badge = (ImageView) convertView.findViewById(R.id.badge);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.btnReport = (Button) convertView.findViewById(R.id.report);
			holder.btnReportProgress = (ProgressBar) convertView.findViewById(R.id.report_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ExchangeRequestSummary t = getItems().get(position);

		holder.content.setText(t.reqContent);
		// Any content type other than "T" is treated as an image: the text is hidden and the
		// thumbnail URL is filled with writer id, request code and picture name, in that order.
		if (!"T".equals(t.reqContentType)) { // image
			holder.image_content.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.GONE);

			holder.image_content.setImageUrl(String.format(
					FORMAT_URL_REQUEST_IMAGE_THUMB, t.userId,
					t.translationReqCd, t.picNm), mImageLoader);
		} else {
			holder.image_content.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
		}

		holder.commentCount.setText(String.valueOf(t.translationCnt));
		holder.before_translate.setText(TranslateExecutor
				.getDisplayNameByCode(mLanglist, t.nativeLang));
		holder.after_translate.setText(TranslateExecutor.getDisplayNameByCode(
				mLanglist, t.practiceLang));
		holder.point.setText(t.point.toString() + "P");

		holder.btnTranslate.setTag(t);

		holder.name.setText(t.name);
		holder.date.setText(DateFormats.getRelativeTime(t.writeDtm));
		// A request that already has a best translation gets the ic_badge_nor drawable; one
		// without gets ic_badge_sel.
		if (t.bestTranslationCd != null) {
			holder.badge.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_badge_nor));
		} else {
			holder.badge.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_badge_sel));
		}

		// A birthday of 0 clears the age text, so a recycled row does not keep the previous
		// writer's age.
		if (t.birthday != 0)
			holder.age.setText(DateUtil.getAge(t.birthday));
		else
			holder.age.setText("");

		// The lowercased nation code is looked up as a drawable name in this package and drawn
		// left of the name; a name with no match resolves to 0, which draws no icon.
		if (t.nation != null) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getIdentifier(t.nation.toLowerCase(Locale.ROOT),
							"drawable", mContext.getPackageName()), 0, 0, 0);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The adapter itself handles report clicks; both tags are reset on every bind because
		// views are recycled, so they always point at the item this row now shows.
		holder.btnReport.setOnClickListener(this);
		holder.btnReport.setTag(t);
		holder.btnReport.setTag(TAG_KEY_VIEW_HOLDER, holder);

		String userImgUrl = String.format(
				"https://cdn.example/userProfile/%s/photo_thumb",
				t.userId);
		holder.image.setImageUrl(userImgUrl, mImageLoader);
		makeUserStoryLinkable(holder.image, t);

		// The translate button appears only when the request is not marked translated, was not
		// written by the signed-in user, and has no best translation yet.
		if (!"Y".equalsIgnoreCase(t.translationYn)
				&& !t.userId.equals(Account.getSavedAccount(mContext).userId)
				&& t.bestTranslationCd == null) {
			holder.btnTranslate.setVisibility(View.VISIBLE);
		} else {
			holder.btnTranslate.setVisibility(View.GONE);
		}

		// The request is read from the button's tag at click time rather than captured, so it
		// follows whichever item the recycled row currently shows.
		holder.btnTranslate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ExchangeWriteRequestActivity.class);

				intent.putExtra("translationReqCd",
						((ExchangeRequestSummary) v.getTag()).translationReqCd);
				if (mFragment != null)
				{
					mFragment.getParentFragment().startActivityForResult(
							intent,
							ExchangeTranslationRequestFragment.REQ_CODE_WRITE_TRANSLATE);
				}
				else
				{
					mContext.startActivity(intent);
				}
				
			}
		});
		
		// The date text is set above, but the view is hidden on every bind.
		holder.date.setVisibility(View.INVISIBLE);

		return convertView;
	}
	
	/**
	 * Stores the list used to turn language codes into display names and redraws the visible rows
	 * with it.
	 */
	public void setLanguageList(List<LanguagesResource> languageList)
	{
		mLanglist = languageList;
		notifyDataSetChanged();
	}

	/**
	 * Gives the view the item selector background and a click that compares the writer id with the
	 * account loaded in the constructor.
	 */
	private void makeUserStoryLinkable(View view, final ExchangeRequestSummary value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Long ownerId = value.userId;
				
				// A null account id always takes the other-user branch, passing the writer id to
				// the story page.
				if( mAccount.userId != null && mAccount.userId.equals( ownerId ) ) {
					Intent intent = new Intent( mContext, MyPageActivity.class );
					mContext.startActivity(intent);
				}
				else {
					Intent intent = new Intent( mContext, UserStoryActivity.class );
					intent.putExtra("userId", ownerId);
					mContext.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Only confirming the dialog swaps the button for its progress bar and sends the request;
	 * dismissing it leaves the row unchanged.
	 */
	public void askReport(final ViewHolder viewHolder, final ExchangeRequestSummary summary) {
		DialogUtil.alertMessage(mContext, R.string.warning,
				R.string.ask_report, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						viewHolder.btnReport.setVisibility(View.INVISIBLE);
						viewHolder.btnReportProgress.setVisibility(View.VISIBLE);
						reportCorrection(viewHolder, summary);
					}
				});
	}

	/**
	 * Posts a JSON body holding only the request code. Both the success and error paths hide the
	 * progress bar and show the button again, so the row returns to its idle state whatever the
	 * outcome.
	 */
	public void reportCorrection(final ViewHolder viewHolder, final ExchangeRequestSummary summary) {
		JSONObject json = new JSONObject();
		try {
			json.put("translationReqCd", summary.translationReqCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "https://api.example:9002/mypage/today/translationreq/accuse";

		AutoLoginRequest stringRequest = new AutoLoginRequest(mContext,
				Request.Method.POST, url, json.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// An empty reply is treated as a failure and the listener is not told; a
						// non-empty reply is parsed as a TodayPost before the listener is notified
						// and a success toast is shown.
						if (result == null || TextUtils.isEmpty(result)) {
							Toast.makeText(mContext,
									R.string.network_unstable,
									Toast.LENGTH_SHORT).show();
						} else {
							TodayPost item = new Gson().fromJson(result,
									new TypeToken<TodayPost>() {
									}.getType());
							mOnReportClickedListener.OnReportClicked(summary);
							Toast.makeText(mContext,
									R.string.report_success,
									Toast.LENGTH_SHORT).show();

						}

						viewHolder.btnReportProgress.setVisibility(View.GONE);
						viewHolder.btnReport.setVisibility(View.VISIBLE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(mContext, R.string.network_unstable,
								Toast.LENGTH_SHORT).show();
						viewHolder.btnReportProgress.setVisibility(View.GONE);
						viewHolder.btnReport.setVisibility(View.VISIBLE);
					}
				});

		// Volley delivers both callbacks on the main thread, which is what allows the view changes
		// inside them.
		mApp.getRequestQueue().add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		// Only the report button's id is handled; clicks from any other view do nothing.
		switch (v.getId()) {
			case R.id.report: {
				ViewHolder viewHolder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
				ExchangeRequestSummary summary = (ExchangeRequestSummary) v.getTag();
				askReport(viewHolder, summary);
				break;
			}
		}
	}

	/**
	 * Called after the server returns a non-empty reply to a report, with the reported summary, so
	 * the host can react to that item.
	 */
	public interface OnReportClickedListener {
		public void OnReportClicked( ExchangeRequestSummary data );
	}

}
