/*
 * Screen where the user writes one text of at least 20 characters, sends it out for correction,
 * and keeps an unsent draft in preferences between visits. Pressing post starts a chain:
 * showPointCalcDialog checks the text and estimates the cost; a confirm dialog, shown only when
 * that cost is above zero, calls invalidatePoint to refresh mCurrentPoints; checkPenalty asks
 * PenaltyChecker whether the user may post; and post sends the JSON request. The enabled state of
 * the post button acts as the lock across that chain. onPause stores the draft unless
 * mPostCompleted is set, and onCreate offers to restore it once the views are bound. The translate
 * button sends the text through TranslatorActivity and replaces the field with the result.
 */
package com.velvonia.app.mgf.exchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TranslatorActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeWritePostActivity extends TalkActionBarActivity implements View.OnClickListener {
	private static final String URL_MY_POINT = "https://lb.langapp.example:9002/user/point";
	private static final String URL_POST = "https://lb.langapp.example:9002/le/post/registration";
	private static final String URL_REDIRECT = "http://langapp.example/redirect_app.html";
	private static final String URL_DEFAULT_ICON = "http://langapp.example/icon.png";
	/**
	 * Used in three places: the "n/500" counter, the threshold for the limit dialog, and the
	 * text-length term of the cost, where each full 500 characters adds one text-limit charge.
	 */
	private static final int SENTENCE_POST_LIMIT = 500;
	/**
	 * Preference key under which the draft is kept as Gson JSON.
	 */
	private static final String KEY_TEMP_EXCHANGE_WRITE = "pref_key_str_exchange_post_writing_temp";
	/**
	 * Compared with the int requestCode in onActivityResult through auto-unboxing.
	 */
	private static final Integer REQ_TRANSLATE = 2;
	private Button mBtnTrans;
	private EditText mEdtSentence;
	private Button mBtnPost;
	private TextView mCharCountInput;
	/**
	 * Read from the correction count spinner when the post button is pressed. At 3, the correction
	 * term of the point calculation is zero.
	 */
	private int mCorrectionAllowCount = 3;
	private Spinner mBtnCorrectionCount;
	private Spinner mPublic;
	private Spinner mBtnPointToBest;
	private int mTranslatePoint = 2;
	private ProgressDialog mProgressDlg;
	/**
	 * Makes the limit dialog show once per crossing of 500 characters. It is cleared again when
	 * the count drops below the limit.
	 */
	private boolean mIsLimitCharsNotified = false;
	/**
	 * Set only after a successful post, just before finish(). Without it, the onPause that follows
	 * finish() would write the draft back right after clearTemporaryData removed it.
	 */
	private boolean mPostCompleted = false;
	/**
	 * Stays -1 until invalidatePoint gets a numeric reply. If the balance request fails before any
	 * success, the check after confirmation compares -1 with a positive cost and shows the
	 * not-enough-points dialog.
	 */
	private int mCurrentPoints = -1;
	
	// 임시 저장되는 글 내용
	private static class TemporaryData {
		public List<String> sentenceList;
		public String title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_write_post);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// The views must be bound before the text watcher is attached and before a draft can be
		// loaded into the field, so these three calls keep this order.
		initView();
		initSentenceEditView();
		askLoadTempData();
	}
	
	/**
	 * 화면 초기화
	 */
	private void initView() {
		mTranslatePoint = Points.getTranslatePoint(this);
		mEdtSentence = (EditText) findViewById(R.id.edt_sentence);
		mCharCountInput = (TextView) findViewById(R.id.char_count_input);
		mBtnTrans = (Button) findViewById(R.id.translate);
		mBtnCorrectionCount = (Spinner) findViewById(R.id.btn_correction_allow_count);
		mPublic = (Spinner) findViewById(R.id.spinner_public);
		mBtnPointToBest = (Spinner) findViewById(R.id.btn_point_to_best_correction);
		mBtnPost = (Button) findViewById(R.id.btn_post);
		mProgressDlg = new ProgressDialog(this);
		// Shows "0/500" before any typing happens.
		changeInputCharCount(0);
		setPublicItems();
		// 교정 횟수 스핀너
		mBtnCorrectionCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			@Override
			public void onItemSelected(AdapterView<?> spinner, View arg1, int arg2, long arg3) {
				// Child 0 of the spinner is the view that shows the current choice. It can be null
				// before layout, so the style is applied only when it exists.
				TextView tv	=	(TextView) spinner.getChildAt(0);
				if (tv != null) {
					tv.setTextSize(14f);
					tv.setTextColor (getResources().getColor(R.color.le_title));
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
		});
		
		// 베스트 교정 포인트 스핀너
		mBtnPointToBest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			@Override
			public void onItemSelected(AdapterView<?> spinner, View arg1, int arg2,	long arg3) {
				TextView tv	=	(TextView) spinner.getChildAt(0);
				if (tv != null) {
					tv.setTextSize(14f);
					tv.setTextColor (getResources().getColor(R.color.le_title));
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
		});
		
		mBtnTrans.setOnClickListener(this);
		mBtnPost.setOnClickListener(this);		
	}
	
	private void changeInputCharCount(int inputCharCount) {
		// For example, 37 characters gives "37/500".
		mCharCountInput.setText(String.format("%d/%d", inputCharCount, SENTENCE_POST_LIMIT));
	}
	
	private void initSentenceEditView() {
		mEdtSentence.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including setText from a translation result or a restored
				// draft, so the counter always follows the field.
				changeInputCharCount(s.length());
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(R.string.new_correction_request);
		bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
		// Returning true shows the menu; no items are inflated, so the bar holds only the back
		// arrow.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving this way still goes through onPause, which saves the draft.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post:
			// Disabled here to block a second submission. Every exit path turns it back on: the
			// validation returns, the confirm dialog's cancel, and both post callbacks.
			mBtnPost.setEnabled(false);
			showPointCalcDialog();
			break;
		case R.id.translate:
			translate(mEdtSentence.getText().toString());
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The draft is written on every pause, so it survives both backing out and the app going
		// to the background.
		if (!mPostCompleted)
			saveTemporaryData();
		if (mEdtSentence != null) {
			InputMethodManager imm = 
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so it does not stay open over the next screen.
			imm.hideSoftInputFromWindow(mEdtSentence.getWindowToken(), 0);
		}
	}
	
	/**
	 * Fetches the balance behind a progress dialog. A reply of "false" re-enables the post button
	 * and skips the callback. A numeric reply goes into mCurrentPoints and then runs the callback.
	 * A network error also runs the callback, using whatever mCurrentPoints held before.
	 */
	private void invalidatePoint(final Runnable callback) {
		showProgressDlg(getString(R.string.loading), true);
		AutoLoginRequest point = new AutoLoginRequest(this, Request.Method.POST, URL_MY_POINT,
				null, new Response.Listener<String>() {
			@Override
			public void onResponse(String pointString) {
				showProgressDlg(null, false);
				if (!"false".equals(pointString)) {
					final NumberFormat f = NumberFormat.getInstance(Locale.US);
					mCurrentPoints = Integer.valueOf(pointString); 
					if (callback != null) callback.run();
				} else {
					mBtnPost.setEnabled(true);
				}
			}
		}, new Response.ErrorListener() {
			@Override 
			public void onErrorResponse(VolleyError e) {
				showProgressDlg(null, false);
				if (callback != null) callback.run();
			}
		});
		((TalkApp) getApplication()).getRequestQueue().add(point);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_TRANSLATE && resultCode == RESULT_OK) {
			String translateResult = data.getStringExtra("translate_result");
			// The translation replaces the whole field rather than being appended to it.
			mEdtSentence.setText(translateResult);
		}
	}
	
	private void notifySentenceCharsLimitBreak() {
		TalkDialog.Builder dialog = new TalkDialog.Builder(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.sentence_chars_limit);
		dialog.setNeutralButton(android.R.string.ok, null);
		dialog.show();
	}
	
	/**
	 * Called from loadTempData. A restored draft of 500 or more characters therefore shows the
	 * limit dialog once.
	 */
	private void updateSentenceTargetCharsCount() {
		final int charCount = getSentenceTargetCharCount();
		if (charCount >= SENTENCE_POST_LIMIT && !mIsLimitCharsNotified) {
			mIsLimitCharsNotified = true;
			notifySentenceCharsLimitBreak();
		} else if (charCount < SENTENCE_POST_LIMIT && mIsLimitCharsNotified) {
			mIsLimitCharsNotified = false;
		}
	}
	
	private int getSentenceTargetCharCount() {
		return mEdtSentence.getText().length();
	}
	
	/**
	 * The text goes out under "translate_input" and comes back under "translate_result" in
	 * onActivityResult.
	 */
	private void translate(String translateTarget) {
		Intent i = new Intent(this, TranslatorActivity.class);
		i.putExtra("translate_input", translateTarget);
		startActivityForResult(i, REQ_TRANSLATE);
	}
	
	private void checkPenalty() {
		final Account info = Account.getSavedAccount(this);
		PenaltyChecker.loadChatManner(this, info.userId, new Runnable() {
			@Override
			public void run() {
				// Reads the static result that loadChatManner set before running this callback. A
				// user who may not post gets the button back and a toast.
				if (PenaltyChecker.possible)
					post();
				else {
					mBtnPost.setEnabled(true);
					Toast.makeText(ExchangeWritePostActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void post() {
		// The spinner entries are numeric strings, so the chosen text parses directly as the
		// best-correction reward.
		final int bestPoint = Integer.valueOf(mBtnPointToBest.getSelectedItem().toString());
		final JSONObject data = new JSONObject();
		try {
			data.put("point", bestPoint);
			data.put("correctionAllow", mCorrectionAllowCount);
			// R.array.story_publish order: 0 = A, 1 = G, 2 = F, 3 = P.
			data.put("publicType", new String[] {StorySummary.SCOPE_OPEN_PUBLIC, StorySummary.SCOPE_PAGE_PUBLIC,
					StorySummary.SCOPE_FRIENDS, StorySummary.SCOPE_PRIVATE}[mPublic.getSelectedItemPosition()]);
			data.put("fb", "N");
			JSONArray sentences = new JSONArray();
			// Sends a single sentence object with an empty "native" field and the whole text as
			// "practice".
			sentences.put(new JSONObject().put("native", "").put("practice", mEdtSentence.getText().toString()));
			data.put("sentList", sentences);
		} catch (JSONException e) {
			e.printStackTrace();
			mBtnPost.setEnabled(true);
		}
		
		AutoLoginRequest posting = new AutoLoginRequest(this, Request.Method.POST, URL_POST, data.toString(),
				new Response.Listener<String>() {
			@Override
			public void onResponse(String returnValue) {
				try {
					// Boolean.valueOf yields true only for "true", ignoring case. Any other reply,
					// including an error message, is treated as not having enough points.
					boolean resultWhether = Boolean.valueOf(returnValue);
					mBtnPost.setEnabled(true);
					if (resultWhether) {
						mPostCompleted = true;
						clearTemporaryData();
						Toast.makeText(ExchangeWritePostActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Points.showNotEnoughPointDialog(ExchangeWritePostActivity.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ExchangeWritePostActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				mBtnPost.setEnabled(true);
				Toast.makeText(ExchangeWritePostActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		
		((TalkApp) getApplication()).getRequestQueue().add(posting);
	}
	
	/**
	 * The message is used only when showing the dialog; the dismiss calls pass null.
	 */
	private synchronized void showProgressDlg(String message, boolean isShow) {
		if (isShow) {
			mProgressDlg.setMessage(message);
			mProgressDlg.show();
		} else {
			mProgressDlg.dismiss();
		}
	}
	
	/**
	 * 현재 입력된 내용을 임시 저장하는 메소드
	 */
	private void saveTemporaryData() {
		// 아무것도 입력하지 않은 상태에서는 아무런 작업을 하지 않도록 한다.
		if (mEdtSentence.getText() == null || mEdtSentence.getText().toString().isEmpty()) return;
		
		TemporaryData tempData = new TemporaryData();
		tempData.sentenceList = Lists.newArrayList();
		tempData.sentenceList.add(mEdtSentence.getText().toString());
		
		// Stored as, for example, {"sentenceList":["my text"]}. Gson leaves out the null title.
		Pref.save(this, KEY_TEMP_EXCHANGE_WRITE, new Gson().toJson(tempData));
	}
	
	/**
	 * 현재까지 임시 저장한 정보를 초기화 시켜주는 메소드
	 */
	private void clearTemporaryData() {
		Pref.remove(this, KEY_TEMP_EXCHANGE_WRITE);
	}
	
	/**
	 * 과거 임시 저장한 정보가 있으면 불러올지 여부를 물어보고 처리해주는 메소드
	 */
	private void askLoadTempData() {
		String savedRawData = (String) Pref.load(this, KEY_TEMP_EXCHANGE_WRITE, null);
		// A null load means there is no draft, so no prompt is shown. Yes restores the draft and
		// No deletes it.
		if (savedRawData == null) return;
		TalkDialog.Builder dialog = new TalkDialog.Builder(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.ask_load_exchange_temp);
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadTempData();
			}
		});
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearTemporaryData();
			}
		});
		dialog.show();
	}
	
	/**
	 * 과거 임시저장했던 내용을 불러오게끔 하는 메소드
	 */
	private void loadTempData() {
		String savedRawData = (String) Pref.load(this, KEY_TEMP_EXCHANGE_WRITE, null);
		if (savedRawData != null) {
			// The entries are joined with no separator. Since the save writes exactly one entry,
			// the field gets back the exact saved text.
			TemporaryData tmp = new Gson().fromJson(savedRawData, TemporaryData.class);
			StringBuffer resultSentence = new StringBuffer();
			for (String s : tmp.sentenceList) {
				resultSentence.append(s);
			}
			mEdtSentence.setText(resultSentence);
			updateSentenceTargetCharsCount();
		}
	}
	
	/**
	 * 예상 사용 포인트를 계산하여 보여준다.
	 */
	private void showPointCalcDialog() {
		final int bestPoint = Integer.valueOf(mBtnPointToBest.getSelectedItem().toString());
		// Stored in the field because post() later sends the count read here.
		mCorrectionAllowCount = Integer.valueOf(mBtnCorrectionCount.getSelectedItem().toString());
		
		// 입력된 문장이 비어 있을 때 메시지 보여줌
		if (mEdtSentence.getText().toString().isEmpty()) {
			mEdtSentence.requestFocus();
			Toast.makeText(this, R.string.empty_sentence, Toast.LENGTH_SHORT).show();
			mBtnPost.setEnabled(true);
			return;
		}
		// 20자 미만이면 요청하지 않음
		if (mEdtSentence.getText().toString().length() < 20) {
			Toast.makeText(this, R.string.correct_request_character_length, Toast.LENGTH_SHORT).show();
			mBtnPost.setEnabled(true);
			return;
		}
		// 계산 
		int resultPoint = bestPoint + 
				((mCorrectionAllowCount / 3) - 1) * Points.getPostCorrectionAllowPoint(this) +
				(getSentenceTargetCharCount() / SENTENCE_POST_LIMIT) * Points.getPostTextLimitPoint(this);
		// 차감 포인트가 0 이하면 확인창을 띄우지 않는다.
		if (resultPoint <= 0) checkPenalty();
		else {
			final int argPoint = resultPoint;
			TalkDialog.Builder dialog = new TalkDialog.Builder(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(getString(R.string.point_calc_result, resultPoint));
			// A one-element array, so the OK listener can set the flag and the dismiss listener
			// can read it from inside anonymous classes.
			final boolean[] confirmed = {false};
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmed[0] = true;
					dialog.dismiss();
					// The balance is fetched fresh at confirmation time, so the check compares
					// against the server's current value rather than an older one.
					invalidatePoint(new Runnable() {
						@Override
						public void run() {
							if (mCurrentPoints < argPoint) {
								mBtnPost.setEnabled(true);
								Points.showNotEnoughPointDialog(ExchangeWritePostActivity.this);
							}
							else checkPenalty();
						}
					});
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, null);
			// Runs on cancel and on OK alike. After OK the button stays off until the point,
			// penalty or post flow ends.
			dialog.setDismiss(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!confirmed[0]) mBtnPost.setEnabled(true);
				}
			});
			dialog.show();
		}
	}
	
	private void setPublicItems() {
		// The adapter order is the order of R.array.story_publish. post() maps the selected
		// position by index, so the two must stay in step.
		String[] datas = getResources().getStringArray(R.array.story_publish);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, R.layout.simple_title_item, datas);
		adapter.setDropDownViewResource(R.layout.simple_list_item_1);
		mPublic.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
