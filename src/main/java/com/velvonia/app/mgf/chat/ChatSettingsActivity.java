/*
 * Shows and edits a user's chat preferences, either as account-wide filters saved on a server or
 * as per-room languages when opened with isChatRoom and a room JSON extra. onCreate binds the
 * views and calls refreshSettings, which fetches the settings, fills empty filters with "ALL",
 * loads the room option from Pref and syncs the views. Countries and translation languages are
 * fetched lazily and cached. Each edit changes mCurrentSettings, mChatRoomOption or room, raises
 * isUpdateRO or isUpdateTD, and calls updateSettings. Click handlers read mCurrentSettings, so
 * they assume the fetch has finished.
 */
package com.velvonia.app.mgf.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatRoomOption;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSettingsActivity extends TalkActionBarActivity implements View.OnClickListener {

	/**
	 * Room parsed from the "room" extra; stays null without that extra and is read only on
	 * isChatRoom paths.
	 */
	private ChatRoomV2 room;

	/**
	 * Extra filter panel, visible only while newChatOption is "O".
	 */
	private View mChatOptionBox;

	/**
	 * Filter panel hidden when relation is anything but null or "ALL", i.e. friends only.
	 */
	private View mChatOptionBoxNoFriend;

	private TextView mBtnSendingLanguage;

	private TextView mBtnReceivedLanguage;

	private TextView mBtnPhraseBook;

	/**
	 * The three new-chat buttons act as one choice mapped to newChatOption "N", "O" and "A".
	 */
	private TextView mBtnNewChatNone;

	private TextView mBtnNewChatOptional;

	private TextView mBtnNewChatAll;

	/**
	 * Notification buttons map to pushChatNewMsg "Y" / "N"; null counts as on.
	 */
	private TextView mBtnNotificationOn;

	private TextView mBtnNotificationOff;

	/**
	 * Relation buttons map to "ALL" and "FRD".
	 */
	private TextView mRelationAll;

	private TextView mRelationFriend;

	private TextView mNation;

	private TextView mLives;

	private TextView mNative;

	private TextView mPracticing;

	private TextView mAge;

	private TextView mGender;

	/**
	 * Rating bar used as a display and a tap target; the value is picked from a list popup.
	 */
	private RatingBar mRating;

	private TextView mRatingText;

	private TextView mBtnGcOn;

	private TextView mBtnGcOff;

	/**
	 * Buttons mapped to chatLe "Y" / "N"; null counts as on.
	 */
	private TextView mBtnLeOn;

	private TextView mBtnLeOff;

	private CheckBox mForeigner;

	/**
	 * "Edited" notice shown for 3 seconds after a language change is saved.
	 */
	private TextView mGroupTD;

	/**
	 * "Edited" notice shown for 3 seconds after a filter change is saved.
	 */
	private TextView mGroupRM;

	private View mProgress;

	/**
	 * Hidden in room mode.
	 */
	private View mRecieveBox;

	/**
	 * Ages shown in the age label when startAge or endAge is null; they are not written back to
	 * the settings.
	 */
	private int mStartAgeBack = 10;

	private int mEndAgeBack = 80;

	/**
	 * Per-user default languages, stored as JSON in Pref under a key suffixed with the userId;
	 * created in refreshSettings.
	 */
	private ChatRoomOption mChatRoomOption;

	/**
	 * Bounds for the ages list in onCreate; AGE_MAX is exclusive, so the list runs 1 to 100.
	 */
	private static final int AGE_MIN = 1;

	private static final int AGE_MAX = 101;

	/**
	 * Takes the whole Settings object serialized as the POST body.
	 */
	private static final String URL_UPDATE_SETTINGS = "https://api.settings-host.example:9002/user/setup/update";

	/**
	 * Takes a JSON body holding only userId and answers with the settings JSON.
	 */
	public static final String URL_CURRENT_SETTINGS = "https://api.settings-host.example:9002/user/setup/view";

	/**
	 * Null until the refresh response arrives; then holds both server values and local edits that
	 * have not been saved yet.
	 */
	private Settings mCurrentSettings;

	/**
	 * Cached country list, null until the first fetch succeeds.
	 */
	List<Country> mCountries;

	/**
	 * Cached translation languages; display names for language codes are looked up here.
	 */
	List<LanguagesResource> mLanguages;

	/**
	 * Set when a language choice changes; after a successful server save it shows mGroupTD, then
	 * it is cleared.
	 */
	boolean isUpdateTD = false;

	/**
	 * Set when a filter changes; after a successful server save it shows mGroupRM, then it is
	 * cleared.
	 */
	boolean isUpdateRO = false;

	/**
	 * True when the screen edits one room's languages and stores them locally instead of posting
	 * filters.
	 */
	boolean isChatRoom = false;

	/**
	 * A checked-change fired by the first sync is skipped. Any later change sets chatForeign to "Y" or "N" and
	 * saves.
	 */
	private boolean isFirstChecked = true;

	/**
	 * Binds every control to this activity's onClick, except the rating bar and the checkbox,
	 * which get their own listeners, and starts refreshSettings, which drives the rest of the
	 * screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		mProgress = findViewById(R.id.progress);

		/*** TalkRoom information **/
		Intent intent = getIntent();
		// Without a "room" extra, room stays null, so room mode needs both extras.
		if (intent != null) {
			isChatRoom = intent.getBooleanExtra("isChatRoom", false);
			String strRoom = intent.getStringExtra("room");
			if (strRoom != null) {
				room = new Gson().fromJson(strRoom, new TypeToken<ChatRoomV2>() {
				}.getType());
			}
		}

		mRecieveBox = findViewById(R.id.receive_box);
		// Room mode edits only languages, so the receive-filter section is hidden.
		mRecieveBox.setVisibility(isChatRoom ? View.GONE : View.VISIBLE);

		mGroupTD = (TextView) findViewById(R.id.txt_translate_destination_edited);
		mGroupRM = (TextView) findViewById(R.id.txt_receive_option_edited);

		mChatOptionBox = findViewById(R.id.chat_optional_box);
		mChatOptionBoxNoFriend = findViewById(R.id.chat_option_no_friend);

		mBtnReceivedLanguage = (TextView) findViewById(R.id.txt_receive_lang);
		mBtnReceivedLanguage.setOnClickListener(this);
		mBtnSendingLanguage = (TextView) findViewById(R.id.txt_send_lang);
		mBtnSendingLanguage.setOnClickListener(this);
		mBtnPhraseBook = (TextView) findViewById(R.id.txt_phrase_book);
		mBtnPhraseBook.setOnClickListener(this);

		mBtnNotificationOn = (TextView) findViewById(R.id.notification_on);
		mBtnNotificationOn.setOnClickListener(this);
		mBtnNotificationOff = (TextView) findViewById(R.id.notification_off);
		mBtnNotificationOff.setOnClickListener(this);

		mBtnNewChatAll = (TextView) findViewById(R.id.newchat_all);
		mBtnNewChatAll.setOnClickListener(this);
		mBtnNewChatOptional = (TextView) findViewById(R.id.newchat_optional);
		mBtnNewChatOptional.setOnClickListener(this);
		mBtnNewChatNone = (TextView) findViewById(R.id.newchat_none);
		mBtnNewChatNone.setOnClickListener(this);

		mBtnLeOn = (TextView) findViewById(R.id.le_on);
		mBtnLeOn.setOnClickListener(this);
		mBtnLeOff = (TextView) findViewById(R.id.le_off);
		mBtnLeOff.setOnClickListener(this);
		mBtnGcOn = (TextView) findViewById(R.id.gc_on);
		mBtnGcOn.setOnClickListener(this);
		mBtnGcOff = (TextView) findViewById(R.id.gc_off);
		mBtnGcOff.setOnClickListener(this);

		mRelationAll = (TextView) findViewById(R.id.relation_all);
		mRelationAll.setOnClickListener(this);
		mRelationFriend = (TextView) findViewById(R.id.relation_friend);
		mRelationFriend.setOnClickListener(this);

		mNation = (TextView) findViewById(R.id.txt_nation);
		mNation.setOnClickListener(this);

		mLives = (TextView) findViewById(R.id.txt_lives);
		mLives.setOnClickListener(this);

		mNative = (TextView) findViewById(R.id.txt_native);
		mNative.setOnClickListener(this);

		mPracticing = (TextView) findViewById(R.id.txt_practice);
		mPracticing.setOnClickListener(this);

		mAge = (TextView) findViewById(R.id.txt_age);
		mAge.setOnClickListener(this);
		mGender = (TextView) findViewById(R.id.txt_gender);
		mGender.setOnClickListener(this);

		mRating = (RatingBar) findViewById(R.id.rating_bar);
		// Returning true consumes every touch, so the bar cannot be dragged; only the release
		// opens the rating list.
		mRating.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showRatingPopup();
				}
				return true;
			}
		});
		mRatingText = (TextView) findViewById(R.id.txt_rating);

		mForeigner = (CheckBox) findViewById(R.id.chk_foreigner);
		mForeigner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The first change comes from syncing the saved settings, not from the user
				if (isFirstChecked) {
					isFirstChecked = false;
					return;
				}
				// Checked maps to "Y" and unchecked to "N"; the change is posted at once without
				// the progress view.
				if (isChecked) {
					mCurrentSettings.chatForeign = "Y";
				} else {
					mCurrentSettings.chatForeign = "N";
				}
				isUpdateRO = true;
				updateSettings(false);
			}
		});

		// Builds ages 1 to 100 from the AGE_MIN and AGE_MAX bounds.
		List<Integer> ages = Lists.newArrayList();
		for (int i = AGE_MIN; i < AGE_MAX; i++) {

			ages.add(i);
		}

		// Builds labels from 1.0 up in 0.1 steps; "#.#" formats 1.0 as "1", so ".0" is appended to
		// give "1.0", while "1.1" already has length 3 and is kept.
		List<String> ratings = Lists.newArrayList();
		for (double i = 1.0; i <= 5.0; i += 0.1) {
			String value = new DecimalFormat("#.#").format(i);
			if (value.length() < 2) {
				value = value + ".0";
			}
			ratings.add(value);
		}

		refreshSettings();
	}

	/**
	 * Shows the back arrow and inflates the menu that holds the reset action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		getMenuInflater().inflate(R.menu.chat_settings, menu);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Up arrow closes the screen without saving anything further.
		case android.R.id.home:
			finish();
			return true;

		// Reset falls through to the superclass after resetting, and the method then returns its
		// result.
		case R.id.action_reset:
			resetSettings();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Nulling the three room-option languages makes syncViewLanguages refill them from the
	 * account, and the filters return to fixed defaults. The ages 8 and 90 match the picker's
	 * fallback values. isUpdateRO is not set, so no notice is shown.
	 */
	private void resetSettings() {
		mChatRoomOption.setSendingMessage(null);
		mChatRoomOption.setReceivedMessage(null);
		mChatRoomOption.setPhraseBook(null);

		mCurrentSettings.chatLives = "ALL";
		mCurrentSettings.chatForeign = "N";
		mCurrentSettings.chatNation = "ALL";
		mCurrentSettings.chatPracticeLang = "ALL";
		mCurrentSettings.chatNativeLang = "ALL";
		mCurrentSettings.chatLe = "Y";
		mCurrentSettings.newChatOption = "A";
		mCurrentSettings.startAge = "8";
		mCurrentSettings.endAge = "90";
		mCurrentSettings.gender = null; // ALL
		mCurrentSettings.relation = "ALL";

		// true shows the progress view during the save.
		updateSettings(true);
	}

	private void setLoading(boolean loading) {
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves the current edits on one of two paths. Room mode is synchronous: room languages are
	 * defaulted, the room row is written to the local chat database and the TD notice is shown.
	 * Otherwise the room option goes to Pref and the settings are POSTed. On success the views
	 * re-sync, RESULT_OK is set and the notices follow the flags. isRefresh only controls the
	 * progress view.
	 */
	private void updateSettings(final boolean isRefresh) {
		if (isRefresh) {
			setLoading(true);
		}
		if (isChatRoom) {
			// The database helper is initialized before each write, then opened and closed around
			// this one update.
			ChatDbV2.initializeInstance(new ChatHelper(this), this);
			ChatDbV2.getInstance().openDatabase();
			ChatDbV2 chatDbV2 = ChatDbV2.getInstance();
			// Runs before the write so a null or "ALL" room language is replaced by the default
			// first.
			syncViewLanguages();
			chatDbV2.updateChatRoom(room.roomId, room, Account.getSavedAccount(this).userId);
			chatDbV2.closeDatabase();
			// In room mode the TD notice is shown on every save, whatever isUpdateTD holds.
			updateTD();
			isUpdateTD = false;
			if (isRefresh) {
				setLoading(false);
			}
		} else {

			// Written before the request is sent, so room-option languages persist even if the
			// server call fails; refreshSettings reads this same key.
			Pref.save(this, "pref_key_str_chat_room_option_" + Account.getSavedAccount(this).userId, new Gson().toJson(mChatRoomOption));

			AutoLoginRequest requestSettings = new AutoLoginRequest(this, Method.POST, URL_UPDATE_SETTINGS, new Gson().toJson(mCurrentSettings), new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					// Stores the local object that was sent, not the response body, as the saved
					// settings.
					Settings.saveSettings(ChatSettingsActivity.this, new Gson().toJson(mCurrentSettings));
					syncViews(mCurrentSettings);
					syncViewLanguages();
					syncViewNation();
					Intent data = new Intent();
					// Tells the caller that settings changed.
					setResult(RESULT_OK, data);

					if (isUpdateRO) {
						updateRO();
					}

					if (isUpdateTD) {
						updateTD();
					}

					// Both flags are cleared only here; after an error they stay set, so the next
					// successful save still shows the notice.
					isUpdateRO = false;
					isUpdateTD = false;

					if (isRefresh) {
						setLoading(false);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					// On failure mCurrentSettings keeps the unsent edits while the server keeps
					// its old values.
					if (isRefresh) {
						setLoading(false);
					}
					Toast.makeText(ChatSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}
			});

			((TalkApp) getApplication()).getRequestQueue().add(requestSettings);
		}
	}

	/**
	 * Loads the settings and brings the screen to a usable state. An empty or "false" response
	 * closes the screen, as does a network error. The response is saved and then read back through
	 * Settings. Missing filters become "ALL", so later equals calls in the sync methods have a
	 * value to compare. The room option comes from Pref. Nation and language labels are filled in
	 * callbacks once their lists are loaded.
	 */
	private void refreshSettings() {

		setLoading(true);

		JSONObject param = new JSONObject();
		try {
			// If put fails, the stack trace is printed and the request is sent without userId.
			param.put("userId", Account.getSavedAccount(this).userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest requestSettings = new AutoLoginRequest(this, Method.POST, URL_CURRENT_SETTINGS, param, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				setLoading(false);
				Gson gson = new Gson();

				if (TextUtils.isEmpty(response) || "false".equals(response)) {
					Toast.makeText(ChatSettingsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				// The raw response is saved first, and the typed object is then read back from the
				// saved copy.
				Settings.saveSettings(ChatSettingsActivity.this, response);
				mCurrentSettings = Settings.getSavedSettings(ChatSettingsActivity.this);

				// Keeps endAge within the end picker's maximum; "120" becomes "100".
				if (mCurrentSettings.endAge != null && Integer.parseInt(mCurrentSettings.endAge) > 100) {
					mCurrentSettings.endAge = "100";
				}

				if (TextUtils.isEmpty(mCurrentSettings.chatLives)) {
					mCurrentSettings.chatLives = "ALL";
				}

				if (TextUtils.isEmpty(mCurrentSettings.chatNativeLang)) {
					mCurrentSettings.chatNativeLang = "ALL";
				}

				if (TextUtils.isEmpty(mCurrentSettings.chatPracticeLang)) {
					mCurrentSettings.chatPracticeLang = "ALL";
				}

				if (TextUtils.isEmpty(mCurrentSettings.chatNation)) {
					mCurrentSettings.chatNation = "ALL";
				}

                // A null entry means no saved room option yet, so a fresh ChatRoomOption is used.
                String roomOptionStr = (String) Pref.load(ChatSettingsActivity.this, "pref_key_str_chat_room_option_" + Account.getSavedAccount(ChatSettingsActivity.this).userId, null);
                if (roomOptionStr == null) {
                    mChatRoomOption = new ChatRoomOption();
                } else {

                	mChatRoomOption = gson.fromJson(roomOptionStr, new TypeToken<ChatRoomOption>() {
                	}.getType());
                	
                }
				

				// Copies the local GIF preference into the settings, so the next update also sends
				// it; "N" when never saved.
				String autoPlayGif = (String) Pref.load(ChatSettingsActivity.this, "pref_key_str_auto_gif_play", "N");

				mCurrentSettings.autoGifPlay = autoPlayGif;

				syncViews(mCurrentSettings);

				// The first callback needs countries and the second needs languages; each runs
				// once its list is cached.
				loadNationAndLanguageInfo(new Runnable() {
					
					@Override
					public void run() {
						syncViewNation();
					}
				}, new Runnable() {
					
					@Override
					public void run() {
						syncViewLanguages();
					}
				});
				

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ChatSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
				finish();
			}
		});

		((TalkApp) getApplication()).getRequestQueue().add(requestSettings);
	}

	/**
	 * Maps the stored codes onto selection states, visibility and label text. newChatOption "A"
	 * selects All and "O" (any case) selects Optional and opens its panel; any other value selects
	 * None. A null relation or "ALL" selects All and shows the non-friend panel.
	 */
	private void syncViews(Settings settings) {

		if ("A".contains(settings.newChatOption)) {
			mBtnNewChatAll.setSelected(true);
			mBtnNewChatOptional.setSelected(false);
			mBtnNewChatNone.setSelected(false);
			mChatOptionBox.setVisibility(View.GONE);
		} else if ("O".equalsIgnoreCase(settings.newChatOption)) {
			mBtnNewChatAll.setSelected(false);
			mBtnNewChatOptional.setSelected(true);
			mBtnNewChatNone.setSelected(false);
			mChatOptionBox.setVisibility(View.VISIBLE);
		} else {
			mBtnNewChatAll.setSelected(false);
			mBtnNewChatOptional.setSelected(false);
			mBtnNewChatNone.setSelected(true);
			mChatOptionBox.setVisibility(View.GONE);
		}

		if (settings.relation == null || "ALL".contains(settings.relation)) {
			mRelationAll.setSelected(true);
			mRelationFriend.setSelected(false);
			mChatOptionBoxNoFriend.setVisibility(View.VISIBLE);
		} else {
			mRelationAll.setSelected(false);
			mRelationFriend.setSelected(true);
			mChatOptionBoxNoFriend.setVisibility(View.GONE);
		}

		if (settings.rating != null) {
			// Rebuilds the same labels as the rating list and stops at the first one equal to the
			// stored rating; with no match the bar and text are left unchanged.
			for (double i = 1.0; i <= 5.0; i += 0.1) {

				String value = new DecimalFormat("#.#").format(i);
				if (value.length() < 2) {
					value = value + ".0";
				}
				if (settings.rating.equals(value)) {
					// DecimalFormat uses the locale's separator, so a label may read "3,5";
					// swapping the comma lets Float parse it as 3.5, while the text still shows
					// "+3,5".
					mRating.setRating(Float.valueOf(String.valueOf(value).replace(',', '.')));
					mRatingText.setText("+" + value);
					break;
				}
			}
		} else {
			mRating.setRating(3.0f);
		}

		if (settings.chatForeign == null || settings.chatForeign.equals("N")) {
			mForeigner.setChecked(false);
		} else {
			mForeigner.setChecked(true);
		}
		// If setChecked left the box state unchanged, the listener did not fire; clearing the flag
		// here keeps the user's next tap from being skipped.
		isFirstChecked = false;

		mAge.setTextColor(ContextCompat.getColor(this, R.color.red));
		mGender.setTextColor(ContextCompat.getColor(this, R.color.red));

		// Gender goes black only when there is no filter: null, or a value containing both "M" and
		// "F".
		if (settings.gender == null || settings.gender.contains("M") && settings.gender.contains("F")) {
			mGender.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
		}
		// e.g. startAge "18" and endAge "40" give "18 ~ 40"; a null side shows 10 or 80.
		mAge.setText((settings.startAge == null ? String.valueOf(mStartAgeBack) : settings.startAge) + " ~ " + (settings.endAge == null ? String.valueOf(mEndAgeBack) : settings.endAge));
		// A value containing "M" alone shows male and any other single value shows female.
		mGender.setText((settings.gender == null || settings.gender.contains("M") && settings.gender.contains("F")) ? "ALL" : (settings.gender.contains("M") ? getString(R.string.male) : getString(R.string.female)));

		if (mCurrentSettings.pushChatNewMsg == null || "Y".equals(mCurrentSettings.pushChatNewMsg)) {
			mBtnNotificationOn.setSelected(true);
			mBtnNotificationOff.setSelected(false);
		} else {
			mBtnNotificationOn.setSelected(false);
			mBtnNotificationOff.setSelected(true);
		}

		if (mCurrentSettings.chatLe == null || "Y".equals(mCurrentSettings.chatLe)) {
			mBtnLeOn.setSelected(true);
			mBtnLeOff.setSelected(false);
		} else {
			mBtnLeOn.setSelected(false);
			mBtnLeOff.setSelected(true);
		}
	}

	/**
	 * A null or trimmed "ALL" code shows "ALL"; any other code is shown by its country name from
	 * mCountries. Labels are red when a filter is set and black for "ALL".
	 */
	private void syncViewNation() {

		String strNationDisplayName = mCurrentSettings.chatNation == null || mCurrentSettings.chatNation.trim().equals("ALL") ? "ALL" : LocaleUtil.getDisplayNameByCode(mCountries, mCurrentSettings.chatNation);
		String strLivesDisplayName = mCurrentSettings.chatLives == null || mCurrentSettings.chatLives.trim().equals("ALL") ? "ALL" : LocaleUtil.getDisplayNameByCode(mCountries, mCurrentSettings.chatLives);

		mNation.setTextColor(ContextCompat.getColor(this, R.color.red));
		if (mCurrentSettings.chatNation.equals("ALL")) {
			mNation.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
		}

		mLives.setTextColor(ContextCompat.getColor(this, R.color.red));
		if (mCurrentSettings.chatLives.equals("ALL")) {
			mLives.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
		}

		mNation.setText(strNationDisplayName);
		mLives.setText(strLivesDisplayName);

	}

	/**
	 * Fills missing defaults, then writes the language labels. Receive defaults to the account's
	 * native language and send to its practice language. The phrase book takes the practice
	 * language if it is in the phrase list, else "en". In room mode each room language that is
	 * null or "ALL" inherits that default and turns black, so red marks a room's own choice.
	 * Otherwise the native and practice filters are also shown.
	 */
	private void syncViewLanguages() {

		if (mChatRoomOption.receivedMessage == null || mChatRoomOption.receivedMessage.equals("ALL")) {
			mChatRoomOption.receivedMessage = Account.getSavedAccount(this).nativeLang;
		}

		if (mChatRoomOption.sendingMessage == null || mChatRoomOption.sendingMessage.equals("ALL")) {
			mChatRoomOption.sendingMessage = Account.getSavedAccount(this).practiceLang;
		}

		if (mChatRoomOption.phraseBook == null || mChatRoomOption.phraseBook.equals("ALL")) {
			// The phrase list comes from Pref, with 18 fixed codes as the fallback when nothing is
			// stored.
			String strPhraseLanguages = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
			List<String> phraseLanguages = new Gson().fromJson(strPhraseLanguages, new TypeToken<List<String>>() {
			}.getType());
			String phraseBook = "en";
			// e.g. practiceLang "ko" is in the fallback list, so the phrase book becomes "ko"; a
			// code absent from the list leaves "en".
			for (String lang : phraseLanguages) {
				if (Account.getSavedAccount(this).practiceLang.equals(lang)) {
					phraseBook = lang;
					break;
				}
			}
			mChatRoomOption.phraseBook = phraseBook;
		}

		if (isChatRoom) {

			mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (room.receiveLang == null || room.receiveLang.equals("ALL")) {
				room.receiveLang = mChatRoomOption.receivedMessage;
				mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}

			mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (room.sendLang == null || room.sendLang.equals("ALL")) {
				room.sendLang = mChatRoomOption.sendingMessage;
				mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}

			mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (room.phraseLang == null || room.phraseLang.equals("ALL")) {
				room.phraseLang = mChatRoomOption.phraseBook;
				mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}

			// Codes are shown by their translation-language display names from mLanguages.
			String receiveLang = room.receiveLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.receiveLang);
			String sendingLang = room.sendLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.sendLang);
			String phraseBook = room.phraseLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.phraseLang);
			mBtnReceivedLanguage.setText(receiveLang);
			mBtnSendingLanguage.setText(sendingLang);
			mBtnPhraseBook.setText(phraseBook);

		} else {

			String receiveLang = mChatRoomOption.receivedMessage.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.receivedMessage);
			String sendingLang = mChatRoomOption.sendingMessage.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.sendingMessage);
			String phraseBook = mChatRoomOption.phraseBook.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.phraseBook);
			mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (mChatRoomOption.receivedMessage.equals("ALL")) {
				mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}

			mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (mChatRoomOption.sendingMessage.equals("ALL")) {
				mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}
			mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (mChatRoomOption.phraseBook.equals("ALL")) {
				mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}
			mBtnReceivedLanguage.setText(receiveLang);
			mBtnSendingLanguage.setText(sendingLang);
			mBtnPhraseBook.setText(phraseBook);

			// Null or "ALL" shows "ALL"; the equals calls below rely on refreshSettings having set
			// empty filters to "ALL".
			String nativeLang = (mCurrentSettings.chatNativeLang == null || mCurrentSettings.chatNativeLang.equals("ALL")) ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mCurrentSettings.chatNativeLang);
			String practiceLang = (mCurrentSettings.chatPracticeLang == null || mCurrentSettings.chatPracticeLang.equals("ALL")) ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mCurrentSettings.chatPracticeLang);
			mNative.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (mCurrentSettings.chatNativeLang.equals("ALL")) {
				mNative.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}
			mPracticing.setTextColor(ContextCompat.getColor(this, R.color.red));
			if (mCurrentSettings.chatPracticeLang.equals("ALL")) {
				mPracticing.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
			}
			mNative.setText(nativeLang);
			mPracticing.setText(practiceLang);
		}

	}

	/**
	 * Toggle cases update the selection at once, store the code, raise isUpdateRO and save without
	 * the progress view. Picker cases open dialogs that save on choice. Language and nation cases
	 * first make sure their list is loaded.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.le_on:
			mBtnLeOn.setSelected(true);
			mBtnLeOff.setSelected(false);
			mCurrentSettings.chatLe = "Y";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.le_off:
			mBtnLeOn.setSelected(false);
			mBtnLeOff.setSelected(true);
			mCurrentSettings.chatLe = "N";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.newchat_all:
			mBtnNewChatAll.setSelected(true);
			mBtnNewChatOptional.setSelected(false);
			mBtnNewChatNone.setSelected(false);
			mChatOptionBox.setVisibility(View.GONE);
			mCurrentSettings.newChatOption = "A";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.newchat_optional:
			mBtnNewChatAll.setSelected(false);
			mBtnNewChatOptional.setSelected(true);
			mBtnNewChatNone.setSelected(false);
			mChatOptionBox.setVisibility(View.VISIBLE);
			mCurrentSettings.newChatOption = "O";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.newchat_none:
			mBtnNewChatAll.setSelected(false);
			mBtnNewChatOptional.setSelected(false);
			mBtnNewChatNone.setSelected(true);
			mChatOptionBox.setVisibility(View.GONE);
			mCurrentSettings.newChatOption = "N";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.notification_on:
			mBtnNotificationOn.setSelected(true);
			mBtnNotificationOff.setSelected(false);
			mCurrentSettings.pushChatNewMsg = "Y";
			isUpdateRO = true;
			updateSettings(false);
			break;
		case R.id.notification_off:
			mBtnNotificationOn.setSelected(false);
			mBtnNotificationOff.setSelected(true);
			mCurrentSettings.pushChatNewMsg = "N";
			isUpdateRO = true;
			updateSettings(false);
			break;
		case R.id.relation_all:
			mRelationAll.setSelected(true);
			mRelationFriend.setSelected(false);
			mCurrentSettings.relation = "ALL";
			isUpdateRO = true;
			updateSettings(false);
			break;
		case R.id.relation_friend:
			mRelationAll.setSelected(false);
			mRelationFriend.setSelected(true);
			mCurrentSettings.relation = "FRD";
			isUpdateRO = true;
			updateSettings(false);
			break;

		case R.id.txt_age:
			showAgePicker();
			break;

		case R.id.txt_gender:
			showGender();
			break;

		case R.id.txt_send_lang:
		case R.id.txt_receive_lang:

		case R.id.txt_native:

		case R.id.txt_practice:
			// Only the language callback is passed, so the popup waits for mLanguages; countries
			// still load in the background if missing.
			loadNationAndLanguageInfo(null, new Runnable() {

				@Override
				public void run() {
					showLanguagePopup(v.getId());
				}
			});
			break;

		case R.id.txt_nation:
		case R.id.txt_lives:
			// Only the country callback is passed, so the popup waits for mCountries.
			loadNationAndLanguageInfo(new Runnable() {

				@Override
				public void run() {
					showNationPopup(v.getId());
				}
			}, null);
			break;

		case R.id.txt_phrase_book:
			loadNationAndLanguageInfo(null, new Runnable() {
				
				@Override
				public void run() {
					showPhraseLanguagePopup();
				}
			});
			break;
		}

	}

	/**
	 * Runs two independent lazy loads: countries, then languages. A cached list runs its callback
	 * at once; a fetched one runs it from the result callback, so the callbacks can come in either
	 * order. A null callback is skipped. An empty or failed fetch shows a toast and closes the
	 * screen.
	 */
	private void loadNationAndLanguageInfo(final Runnable successCallback1, final Runnable successCallback2) {

		if (mCountries == null) {
			LocaleUtil.fetchCountry(this, new Handler() {

				@Override
				public void handleMessage(Message msg) {

					if (msg.obj == null) {
						Toast.makeText(ChatSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
						finish();
						return;
					} else {
						List<Country> data = (List<Country>) msg.obj;
						setCountries(data, successCallback1);
					}
				}

			});
		} else {

			if (successCallback1 != null) {
				successCallback1.run();
			}
		}

		// The device's language code is passed to the language fetch.
		final Locale locale = Locale.getDefault();
		String language = locale.getLanguage();

		// Languages
		if (mLanguages == null) {

			TranslateExecutor.getLanguages(this, language, new TranslateExecutor.OnLanguagesListener() {

				@Override
				public void onFetchLanguages(List<LanguagesResource> data) {
					if (data == null || data.isEmpty()) {
						Toast.makeText(ChatSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
						finish();
						return;
					} else {
						setLanguages(data, successCallback2);
					}

				}
			});
		} else {

			if (successCallback2 != null) {
				successCallback2.run();
			}
		}
	}

	/**
	 * Caches the list so later loads skip the fetch, then runs the callback.
	 */
	public void setLanguages(List<LanguagesResource> languages, Runnable successCallback) {
		mLanguages = languages;

		if (successCallback != null) {
			successCallback.run();
		}
	}

	/**
	 * Caches the list so later loads skip the fetch, then runs the callback.
	 */
	public void setCountries(List<Country> countries, Runnable successCallback) {
		mCountries = countries;
		if (successCallback != null) {
			successCallback.run();
		}
	}

	/**
	 * Lists language names for one of four labels. Native and practice lists start with an "All"
	 * entry, so item which maps to mLanguages index which - 1 and item 0 stores "ALL". Send and
	 * receive lists have no "All" entry and index mLanguages directly. Room mode writes the room,
	 * otherwise the room option.
	 */
	private void showLanguagePopup(final int viewId) {
		CharSequence[] language;

		if (viewId == R.id.txt_native || viewId == R.id.txt_practice) {
			language = new CharSequence[mLanguages.size() + 1];
			int i = 0;
			language[i++] = getString(R.string.all);

			for (LanguagesResource lang : mLanguages) {
				language[i++] = lang.getName();
			}
		} else {
			language = new CharSequence[mLanguages.size()];

			int i = 0;
			for (LanguagesResource lang : mLanguages) {
				language[i++] = lang.getName();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);

		builder.setItems(language, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (viewId) {
				case R.id.txt_receive_lang:
					if (isChatRoom) {
						room.receiveLang = mLanguages.get(which).getLanguage();
					} else {
						mChatRoomOption.setReceivedMessage(mLanguages.get(which).getLanguage());
					}
					isUpdateTD = true;
					break;

				case R.id.txt_send_lang:
					if (isChatRoom) {
						room.sendLang = mLanguages.get(which).getLanguage();
					} else {
						mChatRoomOption.setSendingMessage(mLanguages.get(which).getLanguage());
					}
					isUpdateTD = true;
					break;

				case R.id.txt_native:
					// e.g. which 3 selects mLanguages.get(2); which 0 clears the filter to "ALL".
					mCurrentSettings.chatNativeLang = (which > 0 ? mLanguages.get(which - 1).getLanguage() : "ALL");
					isUpdateRO = true;
					break;

				case R.id.txt_practice:
					mCurrentSettings.chatPracticeLang = (which > 0 ? mLanguages.get(which - 1).getLanguage() : "ALL");
					isUpdateRO = true;
					break;

				}

				// Any choice saves at once; send and receive raise isUpdateTD, native and practice
				// raise isUpdateRO.
				updateSettings(false);
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Lists country names after an "All" entry; item 0 stores "ALL" and item n stores the code at
	 * mCountries index n - 1. Both nation and lives raise isUpdateRO.
	 */
	private void showNationPopup(final int viewId) {

		CharSequence[] nation = new CharSequence[mCountries.size() + 1];
		int i = 0;
		nation[i++] = getString(R.string.all);

		for (Country country : mCountries) {
			nation[i++] = country.getName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);

		builder.setItems(nation, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (viewId) {
				case R.id.txt_nation:
					mCurrentSettings.chatNation = (which > 0 ? mCountries.get(which - 1).getCode() : "ALL");
					break;
				case R.id.txt_lives:
					mCurrentSettings.chatLives = (which > 0 ? mCountries.get(which - 1).getCode() : "ALL");
					break;
				}

				isUpdateRO = true;
				updateSettings(false);

			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Item 0 stores null, which syncViews shows as "ALL"; items 1 and 2 store "M" and "F".
	 */
	private void showGender() {
		CharSequence[] gender = { getString(R.string.all), getString(R.string.male), getString(R.string.female) };

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);

		builder.setItems(gender, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					mCurrentSettings.gender = null;
					break;
				case 1:
					mCurrentSettings.gender = "M";
					break;
				case 2:
					mCurrentSettings.gender = "F";
					break;
				default:
					break;
				}

				isUpdateRO = true;
				updateSettings(false);
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Rebuilds the same 1.0 to 5.0 labels as onCreate and syncViews, and stores the picked label
	 * text as the rating, so syncViews finds it with the same formatting.
	 */
	private void showRatingPopup() {

		List<String> ratings = Lists.newArrayList();
		for (double i = 1.0; i <= 5.0; i += 0.1) {
			String value = new DecimalFormat("#.#").format(i);
			if (value.length() < 2) {
				value = value + ".0";
			}
			ratings.add(value);
		}

		CharSequence[] rat = new CharSequence[ratings.size()];
		int i = 0;
		for (String rating : ratings) {
			rat[i++] = rating;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);

		builder.setItems(rat, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				mCurrentSettings.rating = String.valueOf(rat[which]);
				isUpdateRO = true;
				updateSettings(false);

			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Shows the notice, then hides it 3000 ms later through a Handler created on the calling
	 * thread's looper.
	 */
	private void updateTD() {

		mGroupTD.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				mGroupTD.setVisibility(View.GONE);
			}
		}, 3000);
	}

	/**
	 * Shows the notice, then hides it 3000 ms later through a Handler created on the calling
	 * thread's looper.
	 */
	private void updateRO() {

		mGroupRM.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				mGroupRM.setVisibility(View.GONE);
			}
		}, 3000);
	}

	/**
	 * The start picker ranges from 1 to 99 and the end picker from 1 to 100. A missing or
	 * non-numeric stored age falls back to 8 or 90.
	 */
	private void showAgePicker() {

		final Dialog dialog = new Dialog(ChatSettingsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_agepicker);
		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);

		final NumberPicker startAge = (NumberPicker) dialog.findViewById(R.id.start_age);
		final NumberPicker endAge = (NumberPicker) dialog.findViewById(R.id.end_age);

		startAge.setMinValue(1);
		startAge.setMaxValue(99);
		endAge.setMinValue(1);
		endAge.setMaxValue(100);

		try {
			startAge.setValue(Integer.parseInt(mCurrentSettings.startAge));
		} catch (Exception e) {
			startAge.setValue(8);
		}

		try {
			endAge.setValue(Integer.parseInt(mCurrentSettings.endAge));
		} catch (Exception e) {
			endAge.setValue(90);
		}

		// Closes without changing the settings.
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dialog != null) {

					// Both ages are stored as strings and saved at once, then the dialog closes.
					mCurrentSettings.startAge = String.valueOf(startAge.getValue());
					mCurrentSettings.endAge = String.valueOf(endAge.getValue());
					isUpdateRO = true;
					updateSettings(false);

					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});

		// Keeps start at or below end; e.g. with end at 40, moving start from 40 to 41 snaps it
		// back to 40.
		startAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				if (newVal > endAge.getValue()) {
					picker.setValue(oldVal);
				}
			}
		});

		// Keeps end at or above start, reverting any move below it.
		endAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal < startAge.getValue()) {
					picker.setValue(oldVal);
				}
			}
		});

		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Lists the phrase-language codes, from Pref or the 18-code fallback, by display name from
	 * mLanguages. The chosen code goes to the room in room mode, otherwise to the room option, and
	 * it raises isUpdateTD and saves at once.
	 */
	private void showPhraseLanguagePopup() {
        
        final String strPhraseLanguages = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
        final List<String> phraseLanguages = new Gson().fromJson(strPhraseLanguages, new TypeToken<List<String>>() {
        }.getType());

        CharSequence[] phaseLang = new CharSequence[phraseLanguages.size()];        
        int j = 0;
        for (String name : phraseLanguages) {
            phaseLang[j++] = TranslateExecutor.getDisplayNameByCode(mLanguages, name);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);
        
        builder.setItems(phaseLang, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
                if (isChatRoom) {
                    room.phraseLang = phraseLanguages.get(which);
                } else {
                    mChatRoomOption.setPhraseBook(phraseLanguages.get(which));
                }
                           
                isUpdateTD = true;
                updateSettings(false);
            }
        });
        
        AlertDialog ad = builder.create();
        ad.show();
    }
}
