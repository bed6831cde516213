/*
 * Loads the signed-in user's settings from the server, shows them in collapsible sections of
 * checkboxes, radio buttons and pickers, and posts the edited settings back when the OK menu item
 * is chosen. The loaded Settings object is the shared state: syncViews and its helpers copy it
 * into widgets, click handlers and popups write single fields into it directly, and updateSettings
 * reads the remaining widgets back into it before sending. Chat room language choices and GIF
 * autoplay are kept only in local preferences, with the room options keyed per user. Country and
 * language lists are fetched on first need, cached in fields and used to turn stored codes into
 * display names. The screen also compares the installed version with the store version and runs
 * the account withdrawal flow.
 */
package com.velvonia.app.mgf.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatRoomOption;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.NotificationUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.VersionChecker;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.primitives.Longs;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for most buttons in the layout; onClick branches on the view id.
 */
public class SettingsActivity extends TalkActionBarActivity implements View.OnClickListener {
    /**
     * Endpoint that returns the stored settings; refreshSettings posts the user id to it.
     */
    public static final String URL_CURRENT_SETTINGS = "https://lb.service.example:9002/user/setup/view";
    /**
     * Endpoint that receives the whole settings object as JSON from updateSettings.
     */
    private static final String URL_UPDATE_SETTINGS = "https://lb.service.example:9002/user/setup/update";
    /**
     * Endpoint that receives the withdrawal reason; its response body is read as a boolean.
     */
    public static final String URL_WITHDRAW = "https://lb.service.example:9002/user/drop/reason";
    private static final int AGE_MIN = 1;
    private static final int AGE_MAX = 101;
    /**
     * Settings model filled from the server response in refreshSettings, and null until the first
     * successful response arrives.
     */
    private Settings mCurrentSettings;
    private View mProgress;
    private View mContent;
    /**
     * Starts true and becomes false only when the settings response arrives, which is what lets
     * the OK item send an update.
     */
    private boolean isLoading = true;

    //% --Language info
    List<LanguagesResource> mLanguages;
    /**
     * Cached country list, loaded on first need by loadNationAndLanguageInfo and reused
     * afterwards; mLanguages is cached the same way.
     */
    List<Country> mCountries;

    private TextView mAge;
    private TextView mGender;
    private TextView mRatingText;
    private TextView mPracticing;
    private TextView mNative;
    private TextView mLives;
    private TextView mNation;

    private TextView mBtnPhraseBook;
    private TextView mBtnReceivedLanguage;
    private TextView mBtnSendingLanguage;

    private TextView mBtnNewChatAll;
    private TextView mBtnNewChatOptional;
    private TextView mBtnNewChatNone;

    private TextView mBtnGcOn;
    private TextView mBtnGcOff;
    private TextView mBtnLeOn;
    private TextView mBtnLeOff;
    private RatingBar mRating;
    private CheckBox mForeigner;

    /**
     * Fallback ages shown in the age label when the settings carry no start or end age.
     */
    private int mStartAgeBack = 10, mEndAgeBack = 80;
    private Button mBtnSilentStart;
    private Button mBtnSilentEnd;

    private ViewGroup mAccount;
    private ViewGroup mNotification;
    private ViewGroup mChatTranslation;
    private ViewGroup mMode;
    private ViewGroup mChatReceive;
    private View mChatOptionBox;
    private View mChatOptionBoxNoFriend;
    /**
     * Cleared by syncChatUI once the foreigner box shows the loaded value, after which the box's
     * change listener writes chatForeign.
     */
    private boolean isFirstChecked = true;

    private View mSubGroupNotification;
    private View mSubGroupMyPage;
    private View mSubGroupLE;
    private View mSubGroupDebate;
    private View mSubGroupDnd;
    private View mSubGroupStory;
    private View mSubGroupChat;
    private View mSubGroupFriend;
    private View mSubGroupHideOption;

    private TextView mNotificationTitle;
    private TextView mChatReceiveTitle;
    private TextView mChatTranslationTitle;
    private TextView mModeTitle ;
    private TextView mAccountTitle;
    private TextView mRelationAll;
    private TextView mRelationFriend;

    /**
     * Shared by the five section titles: each tap flips the title's selected state and shows or
     * hides the matching section body to match.
     */
    View.OnClickListener mMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isSelect = !v.isSelected();
            v.setSelected(isSelect);
            // Example: a title that was not selected becomes selected and its section becomes
            // VISIBLE; the next tap makes it GONE again.
            int visibility = isSelect ? View.VISIBLE : View.GONE;
            switch (v.getId()) {
                case R.id.setting_notification_title:
                    mNotification.setVisibility(visibility);
                    break;

                case R.id.setting_chat_receive_title:
                    mChatReceive.setVisibility(visibility);
                    break;

                case R.id.setting_chat_translation_title:
                    mChatTranslation.setVisibility(visibility);
                    break;

                case R.id.setting_mode_title:
                    mMode.setVisibility(visibility);
                    break;

                case R.id.setting_account_title:
                    mAccount.setVisibility(visibility);
                    break;
            }
        }
    };

    private TextView mVersionChecker;
    private TextView mVersionUpdate;
    private TextView mCurrentVersion;
    private TextView mLatestVersion;

    /**
     * Label pattern for the hide options: the option label followed by the relative expiry time in
     * parentheses.
     */
    private static final String FORMAT_HIDE = "%1$s (%2$s)";
    /**
     * Created with the activity on the main thread, so version messages posted from the background
     * thread in onCreate are handled on that thread, where setVersion can touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            setVersion(data.getString("version"));
        }

        ;
    };

    //% --Chat Room option
    private ChatRoomOption mChatRoomOption;

    /**
     * Binds every view, wires listeners, starts the store version lookup and then requests the
     * settings; the progress view stays up until that request answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mProgress = findViewById(R.id.progress);
        mContent = findViewById(R.id.scrollview);

        mNotificationTitle = findViewById(R.id.setting_notification_title);
        mChatReceiveTitle = findViewById(R.id.setting_chat_receive_title);
        mChatTranslationTitle = findViewById(R.id.setting_chat_translation_title);
        mModeTitle = findViewById(R.id.setting_mode_title);
        mAccountTitle = findViewById(R.id.setting_account_title);

        mNotificationTitle.setOnClickListener(mMenuListener);
        mChatReceiveTitle.setOnClickListener(mMenuListener);
        mChatTranslationTitle.setOnClickListener(mMenuListener);
        mModeTitle.setOnClickListener(mMenuListener);
        mAccountTitle.setOnClickListener(mMenuListener);

        mNotification = findViewById(R.id.setting_notification);
        mChatReceive = findViewById(R.id.setting_chat_receive);
        mChatTranslation = findViewById(R.id.setting_chat_translation);
        mMode = findViewById(R.id.setting_mode);
        mAccount = findViewById(R.id.setting_account);

        mSubGroupNotification = findViewById(R.id.group_container_notification);
        mSubGroupMyPage = findViewById(R.id.group_container_mypage);
        mSubGroupLE = findViewById(R.id.group_container_le);
        mSubGroupDebate = findViewById(R.id.group_container_debate);
        mSubGroupDnd = findViewById(R.id.group_container_dnd);
        mSubGroupStory = findViewById(R.id.group_container_open_story);
        mSubGroupChat = findViewById(R.id.group_container_chat);
        mSubGroupFriend = findViewById(R.id.group_container_friend);
        mSubGroupHideOption = findViewById(R.id.group_container_hide_meet_people);

        mBtnSilentEnd = findViewById(R.id.btn_end_time);
        mBtnSilentStart = findViewById(R.id.btn_start_time);

        mBtnSilentStart.setOnClickListener(this);
        mBtnSilentEnd.setOnClickListener(this);

        mCurrentVersion = findViewById(R.id.text_current_version);
        mLatestVersion = findViewById(R.id.text_latest_version);

        mVersionChecker = findViewById(R.id.version_latest);
        mVersionUpdate = findViewById(R.id.version_check);

        //% --New chat
        mChatOptionBox = findViewById(R.id.chat_optional_box);
        mChatOptionBoxNoFriend = findViewById(R.id.chat_option_no_friend);

        mBtnReceivedLanguage = findViewById(R.id.txt_receive_lang);
        mBtnReceivedLanguage.setOnClickListener(this);

        mBtnSendingLanguage = findViewById(R.id.txt_send_lang);
        mBtnSendingLanguage.setOnClickListener(this);

        mBtnPhraseBook = findViewById(R.id.txt_phrase_book);
        mBtnPhraseBook.setOnClickListener(this);

        mBtnNewChatAll = findViewById(R.id.newchat_all);
        mBtnNewChatAll.setOnClickListener(this);
        mBtnNewChatOptional = findViewById(R.id.newchat_optional);
        mBtnNewChatOptional.setOnClickListener(this);
        mBtnNewChatNone = findViewById(R.id.newchat_none);
        mBtnNewChatNone.setOnClickListener(this);

        mBtnLeOn = findViewById(R.id.le_on);
        mBtnLeOn.setOnClickListener(this);
        mBtnLeOff = findViewById(R.id.le_off);
        mBtnLeOff.setOnClickListener(this);

        mBtnGcOn = findViewById(R.id.gc_on);
        mBtnGcOn.setOnClickListener(this);
        mBtnGcOff = findViewById(R.id.gc_off);
        mBtnGcOff.setOnClickListener(this);

        mRelationAll = findViewById(R.id.relation_all);
        mRelationAll.setOnClickListener(this);
        mRelationFriend = findViewById(R.id.relation_friend);
        mRelationFriend.setOnClickListener(this);

        mNation = findViewById(R.id.txt_nation);
        mNation.setOnClickListener(this);

        mLives = findViewById(R.id.txt_lives);
        mLives.setOnClickListener(this);

        mNative = findViewById(R.id.txt_native);
        mNative.setOnClickListener(this);

        mPracticing = findViewById(R.id.txt_practice);
        mPracticing.setOnClickListener(this);

        mAge = findViewById(R.id.txt_age);
        mAge.setOnClickListener(this);

        mGender = findViewById(R.id.txt_gender);
        mGender.setOnClickListener(this);

        mRating = findViewById(R.id.rating_bar);
        // The listener consumes every touch, so the bar cannot be dragged; lifting the finger
        // opens the rating list instead.
        mRating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showRatingPopup();
                }
                return true;
            }
        });

        mRatingText = findViewById(R.id.txt_rating);
        mForeigner = findViewById(R.id.chk_foreigner);
        mForeigner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Change events are not written back until syncChatUI has set the box from the
                // loaded settings, so that change does not touch chatForeign. Each later change
                // stores "Y" or "N".
                if (!isFirstChecked) {
                    if (isChecked) {
                        mCurrentSettings.chatForeign = "Y";
                    } else {
                        mCurrentSettings.chatForeign = "N";
                    }
                } else {
                    isFirstChecked = false;
                }
            }
        });

        // Runs the store lookup off the main thread and hands the result to handler as a "version"
        // string in the message bundle.
        new Thread() {
            public void run() {
                String string = VersionChecker.getMarketVersionFast(getPackageName());
                Bundle msgBundle = new Bundle();
                msgBundle.putString("version", string);
                Message msg = handler.obtainMessage();
                msg.setData(msgBundle);
                handler.sendMessage(msg);
            }
        }.start();

        List<Object> ages = Lists.newArrayList();
        for (int i = AGE_MIN; i < AGE_MAX; i++) {
            ages.add(i);
        }

        List<String> ratings = Lists.newArrayList();
        for (double i = 1; i <= 5; i += 0.1) {
            String a = new DecimalFormat("#.#").format(i);
            if (a.length() < 2) {
                a += ".0";
            }
            ratings.add(a);
        }

        findViewById(R.id.group_notification).setOnClickListener(this);
        findViewById(R.id.group_mypage).setOnClickListener(this);
        findViewById(R.id.group_le).setOnClickListener(this);
        findViewById(R.id.group_debate).setOnClickListener(this);
        findViewById(R.id.group_chat).setOnClickListener(this);
        findViewById(R.id.group_friend).setOnClickListener(this);
        findViewById(R.id.group_open_story).setOnClickListener(this);
        findViewById(R.id.group_hide_meet_people).setOnClickListener(this);
        findViewById(R.id.button_withdraw).setOnClickListener(this);
        // The LE divider starts hidden and is shown only while the LE group is expanded by
        // onClick.
        findViewById(R.id.divider_le).setVisibility(View.GONE);
        // Runs after all fields are bound, because its response handler fills every widget found
        // above.
        refreshSettings();
    }

    /**
     * Enables the back arrow on the action bar and inflates the menu that holds the OK item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        getMenuInflater().inflate(R.menu.settings, menu);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ok:
                // Ignores OK until the settings have loaded, since updateSettings writes into
                // mCurrentSettings.
                if (isLoading) {
                    return false;
                }

                updateSettings();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the progress view and the scrolling content so only one of them is visible.
     */
    private void setLoading(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mContent.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the state of every checkbox, radio group and time button into mCurrentSettings,
     * stores the local-only options, then posts the whole object as JSON. Fields already set by
     * popups and chat buttons are in the object and are sent as they stand.
     */
    private void updateSettings() {
        setLoading(true);

        // Each checkbox becomes "Y" or "N" through convertSettingStatus.
        mCurrentSettings.alertSound = convertSettingStatus(((CheckBox) findViewById(R.id.chk_sound)).isChecked());
        mCurrentSettings.alertVibration = convertSettingStatus(((CheckBox) findViewById(R.id.chk_vibrate)).isChecked());
        mCurrentSettings.pushPenpalNewRequest = convertSettingStatus(((CheckBox) findViewById(R.id.chk_enable_penpal)).isChecked());
        mCurrentSettings.pushFollow = convertSettingStatus(((CheckBox) findViewById(R.id.followed_me)).isChecked());
        mCurrentSettings.pushStoryPost = convertSettingStatus(((CheckBox) findViewById(R.id.friend_story_write)).isChecked());
        mCurrentSettings.pushStoryCmt = convertSettingStatus(((CheckBox) findViewById(R.id.my_story_event)).isChecked());
        mCurrentSettings.pushStoryRpl = convertSettingStatus(((CheckBox) findViewById(R.id.tagging_story)).isChecked());
        mCurrentSettings.pushNoti = convertSettingStatus(((CheckBox) findViewById(R.id.anygram_notification)).isChecked());
        mCurrentSettings.popCorrection = convertSettingStatus(((CheckBox) findViewById(R.id.correction_on_my_post)).isChecked());
        mCurrentSettings.popBest = convertSettingStatus(((CheckBox) findViewById(R.id.selected_my_correction_best)).isChecked());
        mCurrentSettings.requestPenpal = convertSettingStatus(((CheckBox) findViewById(R.id.received_penpal_request)).isChecked());
        mCurrentSettings.pushPenpalNewMsg = convertSettingStatus(((CheckBox) findViewById(R.id.received_penpal_message)).isChecked());
        mCurrentSettings.pushAcceptPenpal = convertSettingStatus(((CheckBox) findViewById(R.id.accepted_penpal_request)).isChecked());
        mCurrentSettings.pushDebateMessage = convertSettingStatus(((CheckBox) findViewById(R.id.debate_opinion_comment_notification)).isChecked());

        // Comma-joined tags of the checked news feed boxes, or null when none is checked.
        mCurrentSettings.newsFeed = getNewsFeed();
        mCurrentSettings.relationOpen = convertSettingStatus(((CheckBox) findViewById(R.id.chk_relation_open)).isChecked());

        // "ALL" when the all-stories radio is checked, otherwise "FRD".
        mCurrentSettings.myStory = ((RadioButton) findViewById(R.id.radio_all)).isChecked() ? "ALL" : "FRD";
        mCurrentSettings.silentYn = getDnd();
        // The button shows "HH : mm", so removing the separator leaves the four-digit form
        // syncViews expects: "07 : 05" becomes "0705".
        mCurrentSettings.silentStart = mBtnSilentStart.getText().toString().replace(" : ", "");
        mCurrentSettings.silentEnd = mBtnSilentEnd.getText().toString().replace(" : ", "");
        mCurrentSettings.pushChatNewMsg = convertSettingStatus(((CheckBox) findViewById(R.id.chat_message_notification)).isChecked());
        mCurrentSettings.makeFriend = convertSettingStatus(((CheckBox) findViewById(R.id.chk_became_friend)).isChecked());
        mCurrentSettings.friendJoin = convertSettingStatus(((CheckBox) findViewById(R.id.chk_friend_join)).isChecked());
        mCurrentSettings.friendRequest = convertSettingStatus(((CheckBox) findViewById(R.id.chk_request_friend)).isChecked());
        mCurrentSettings.guestbookPost = convertSettingStatus(((CheckBox) findViewById(R.id.chk_write_guestbook)).isChecked());
        // The tag of the checked hide radio button, read as text.
        mCurrentSettings.hideType = getRadioGroupOption(R.id.radio_hide_option);

        mCurrentSettings.pushProfilePicUpdate = convertSettingStatus(((CheckBox) findViewById(R.id.chk_change_profile)).isChecked());
        mCurrentSettings.pushAgoraOpinion = convertSettingStatus(((CheckBox) findViewById(R.id.debate_opinion_notification)).isChecked());
        mCurrentSettings.pushAgoraPost = convertSettingStatus(((CheckBox) findViewById(R.id.debate_friend_notification)).isChecked());
        mCurrentSettings.pushFriendCorrectRequest = convertSettingStatus(((CheckBox) findViewById(R.id.received_friend_request)).isChecked());
        mCurrentSettings.pushFastCorrectRequest = convertSettingStatus(((CheckBox) findViewById(R.id.received_rapid_request)).isChecked());

        // Chat room options are stored per user id and are not part of the posted settings;
        // refreshSettings reads them back from the same key.
        Pref.save(SettingsActivity.this, "pref_key_str_chat_room_option_" + Account.getSavedAccount(this).userId, new Gson().toJson(mChatRoomOption));
        Pref.save(SettingsActivity.this, "pref_key_str_auto_gif_play", convertSettingStatus(((CheckBox) findViewById(R.id.chk_gif_autoplay)).isChecked()));
        AutoLoginRequest request = new AutoLoginRequest(SettingsActivity.this, Request.Method.POST, URL_UPDATE_SETTINGS, new Gson().toJson(mCurrentSettings), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(SettingsActivity.this, R.string.settings_updated, Toast.LENGTH_LONG).show();
                // Only after the server accepts the update is the local settings cache overwritten
                // with the sent values.
                Settings.saveSettings(SettingsActivity.this, new Gson().toJson(mCurrentSettings));
                syncViewLanguages();
                syncViewNation();

                Intent intent = new Intent();
                // Tells the caller whether GIF autoplay is now on.
                intent.putExtra("result", ((CheckBox) findViewById(R.id.chk_gif_autoplay)).isChecked());
                setResult(RESULT_OK, intent);

                finish();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the form comes back with the edits intact, so the user can press OK
                // again.
                setLoading(false);

                Toast.makeText(SettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Posts the saved user id; on a usable response it caches the body, normalises some fields,
     * restores the local options and fills the views. An empty or "false" body, or a network
     * error, shows a message and ends the activity.
     */
    private void refreshSettings() {
        setLoading(true);
        // Keeps OK inactive for the whole request.
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", Account.getSavedAccount(this).userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(SettingsActivity.this, Request.Method.POST, URL_CURRENT_SETTINGS, jsonObject, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                isLoading = false;
                // Treats an empty body and the literal "false" as failure.
                if (!TextUtils.isEmpty(response) && !"false".equals(response)) {
                    Settings.saveSettings(SettingsActivity.this, response);

                    // The response is parsed by reading back the cache it was just saved to.
                    mCurrentSettings = Settings.getSavedSettings(SettingsActivity.this);

                    // Clamps the end age to the end picker's maximum: a stored "120" becomes
                    // "100".
                    if (mCurrentSettings.endAge != null)
                    {
                        if (Integer.parseInt(mCurrentSettings.endAge) > 100)
                            mCurrentSettings.endAge = "100";
                    }
                    // Blank location and language filters are stored as "ALL", which the sync
                    // methods show as unfiltered.
                    if (TextUtils.isEmpty(mCurrentSettings.chatLives)) {
                        //% --All
                        mCurrentSettings.chatLives = "ALL";
                    }
                    if (TextUtils.isEmpty(mCurrentSettings.chatNativeLang)) {
                        //% --All
                        mCurrentSettings.chatNativeLang = "ALL";
                    }
                    if (TextUtils.isEmpty(mCurrentSettings.chatPracticeLang)) {
                        //% --All
                        mCurrentSettings.chatPracticeLang = "ALL";
                    }
                    if (TextUtils.isEmpty(mCurrentSettings.chatNation)) {
                        //% --All
                        mCurrentSettings.chatNation = "ALL";
                    }

                    // Without stored options a new ChatRoomOption is used, whose null fields
                    // syncViewLanguages later fills from the account.
                    String strChatRoomOption = (String) Pref.load(SettingsActivity.this, "pref_key_str_chat_room_option_" + Account.getSavedAccount(SettingsActivity.this).userId, null);
                    if(strChatRoomOption == null)
                    {
                        mChatRoomOption = new ChatRoomOption();
                    }
                    else {
                        mChatRoomOption = new Gson().fromJson(strChatRoomOption, new TypeToken<ChatRoomOption>() {
                        }.getType());
                    }
                    // GIF autoplay is taken from the local preference, defaulting to "N", rather
                    // than from the server response.
                    mCurrentSettings.autoGifPlay = (String) Pref.load(SettingsActivity.this, "pref_key_str_auto_gif_play", "N");
                    // Widgets are filled before the lists load; nation and language labels are
                    // filled by the two callbacks once each list is available.
                    syncViews();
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
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    SettingsActivity.this.finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                SettingsActivity.this.finish();
            }
        });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Copies mCurrentSettings into every widget, then attaches the listeners that react to later
     * changes, and finishes with the chat section.
     */
    private void syncViews() {
        ((CheckBox) findViewById(R.id.chk_sound)).setChecked(isEnabled(mCurrentSettings.alertSound));
        ((CheckBox) findViewById(R.id.chk_vibrate)).setChecked(isEnabled(mCurrentSettings.alertVibration));

        ((CheckBox) findViewById(R.id.chk_enable_penpal)).setChecked(mCurrentSettings.isNewPenpalAvailable());
        ((CheckBox) findViewById(R.id.followed_me)).setChecked(isEnabled(mCurrentSettings.pushFollow));
        ((CheckBox) findViewById(R.id.my_story_event)).setChecked(isEnabled(mCurrentSettings.pushStoryCmt));
        ((CheckBox) findViewById(R.id.tagging_story)).setChecked(isEnabled(mCurrentSettings.pushStoryRpl));
        ((CheckBox) findViewById(R.id.friend_story_write)).setChecked(isEnabled(mCurrentSettings.pushStoryPost));

        ((CheckBox) findViewById(R.id.anygram_notification)).setChecked(isEnabled(mCurrentSettings.pushNoti));
        ((CheckBox) findViewById(R.id.received_penpal_request)).setChecked(isEnabled(mCurrentSettings.requestPenpal));
        ((CheckBox) findViewById(R.id.correction_on_my_post)).setChecked(isEnabled(mCurrentSettings.popCorrection));
        ((CheckBox) findViewById(R.id.selected_my_correction_best)).setChecked(isEnabled(mCurrentSettings.popBest));
        ((CheckBox) findViewById(R.id.received_penpal_message)).setChecked(isEnabled(mCurrentSettings.pushPenpalNewMsg));

        ((CheckBox) findViewById(R.id.accepted_penpal_request)).setChecked(isEnabled(mCurrentSettings.pushAcceptPenpal));

        ((CheckBox) findViewById(R.id.chk_gif_autoplay)).setChecked(isEnabled(mCurrentSettings.autoGifPlay));

        ((CheckBox) findViewById(R.id.debate_opinion_comment_notification)).setChecked(isEnabled(mCurrentSettings.pushDebateMessage));
        ((CheckBox) findViewById(R.id.chk_relation_open)).setChecked(isEnabled(mCurrentSettings.relationOpen));

        ((CheckBox) findViewById(R.id.chat_message_notification)).setChecked(isEnabled(mCurrentSettings.pushChatNewMsg));

        ((CheckBox) findViewById(R.id.check_friend)).setChecked(isExist(mCurrentSettings.newsFeed, "FRD"));
        ((CheckBox) findViewById(R.id.check_penpal)).setChecked(isExist(mCurrentSettings.newsFeed, "PEN"));
        ((CheckBox) findViewById(R.id.check_follow)).setChecked(isExist(mCurrentSettings.newsFeed, "FLW"));

        ((CheckBox) findViewById(R.id.chk_became_friend)).setChecked(isEnabled(mCurrentSettings.makeFriend));
        ((CheckBox) findViewById(R.id.chk_friend_join)).setChecked(isEnabled(mCurrentSettings.friendJoin));
        ((CheckBox) findViewById(R.id.chk_request_friend)).setChecked(isEnabled(mCurrentSettings.friendRequest));
        ((CheckBox) findViewById(R.id.chk_write_guestbook)).setChecked(isEnabled(mCurrentSettings.guestbookPost));


        ((CheckBox) findViewById(R.id.chk_do_not_disturb)).setChecked(isEnabled(mCurrentSettings.silentYn));
        ((CheckBox) findViewById(R.id.chk_change_profile)).setChecked(isEnabled(mCurrentSettings.pushProfilePicUpdate));
        ((CheckBox) findViewById(R.id.debate_opinion_notification)).setChecked(isEnabled(mCurrentSettings.pushAgoraOpinion));
        ((CheckBox) findViewById(R.id.debate_friend_notification)).setChecked(isEnabled(mCurrentSettings.pushAgoraPost));
        ((CheckBox) findViewById(R.id.received_friend_request)).setChecked(isEnabled(mCurrentSettings.pushFriendCorrectRequest));
        ((CheckBox) findViewById(R.id.received_rapid_request)).setChecked(isEnabled(mCurrentSettings.pushFastCorrectRequest));
        // Stored times are four digits, hours then minutes: "2330" is shown as "23 : 30"; an empty
        // value clears the button text.
        mBtnSilentStart.setText(TextUtils.isEmpty(mCurrentSettings.silentStart) ? null : getTime(mCurrentSettings.silentStart.substring(0, 2), mCurrentSettings.silentStart.substring(2, 4)));
        mBtnSilentEnd.setText(TextUtils.isEmpty(mCurrentSettings.silentEnd) ? null : getTime(mCurrentSettings.silentEnd.substring(0, 2), mCurrentSettings.silentEnd.substring(2, 4)));

        // Keeps at least one news feed option checked
        CompoundButton.OnCheckedChangeListener onFriendCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Counts the checked news feed boxes after the change.
                int size = 0;
                if (((CheckBox) findViewById(R.id.check_friend)).isChecked()) {
                    size++;
                }

                if (((CheckBox) findViewById(R.id.check_follow)).isChecked()) {
                    size++;
                }

                if (((CheckBox) findViewById(R.id.check_penpal)).isChecked()) {
                    size++;
                }

                // When the change unchecked the last checked box, that box is checked again, so at
                // least one feed source stays selected.
                if (size == 0) {
                    buttonView.setChecked(true);
                }
            }
        };

        ((CheckBox) findViewById(R.id.check_friend)).setOnCheckedChangeListener(onFriendCheckedChangeListener);
        ((CheckBox) findViewById(R.id.check_penpal)).setOnCheckedChangeListener(onFriendCheckedChangeListener);
        ((CheckBox) findViewById(R.id.check_follow)).setOnCheckedChangeListener(onFriendCheckedChangeListener);

        // A myStory that occurs within "ALL", such as "ALL", selects the all radio; any other
        // value, such as "FRD", selects friends.
        if ("ALL".contains(mCurrentSettings.myStory))
            ((RadioButton) findViewById(R.id.radio_all)).setChecked(true);
        else ((RadioButton) findViewById(R.id.radio_friend)).setChecked(true);

        // Runs for each hide radio whose state changes and reads the whole group, so the unchecked
        // and the checked button lead to the same result. It stores the expiry time in hideDtm and
        // shows it beside the chosen option.
        CompoundButton.OnCheckedChangeListener hideChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean select) {
                if (((RadioButton) findViewById(R.id.chk_hide_none)).isChecked()) {
                    // "0" means no hiding; both labels go back to their plain text.
                    mCurrentSettings.hideDtm = "0";

                    ((RadioButton) findViewById(R.id.chk_hide_week)).setText(getString(R.string.hide_week));
                    ((RadioButton) findViewById(R.id.chk_hide_month)).setText(getString(R.string.hide_month));
                } else {
                    if (((RadioButton) findViewById(R.id.chk_hide_week)).isChecked()) {
                        // A fresh expiry is computed on each selection, seven days ahead for week
                        // and one month ahead for month.
                        mCurrentSettings.hideDtm = getHideDtm("W");
                        String query = String.format(FORMAT_HIDE, getString(R.string.hide_week), DateUtils.getRelativeTimeSpanString(Longs.tryParse(mCurrentSettings.hideDtm)));
                        ((RadioButton) findViewById(R.id.chk_hide_week)).setText(query);
                        ((RadioButton) findViewById(R.id.chk_hide_month)).setText(getString(R.string.hide_month));

                    } else if (((RadioButton) findViewById(R.id.chk_hide_month)).isChecked()) {
                        mCurrentSettings.hideDtm = getHideDtm("M");
                        String query = String.format(FORMAT_HIDE, getString(R.string.hide_month), DateUtils.getRelativeTimeSpanString(Longs.tryParse(mCurrentSettings.hideDtm)));
                        ((RadioButton) findViewById(R.id.chk_hide_week)).setText(getString(R.string.hide_week));
                        ((RadioButton) findViewById(R.id.chk_hide_month)).setText(query);
                    }
                }
            }
        };

        // Shows the quiet hours times only while do-not-disturb is checked.
        CompoundButton.OnCheckedChangeListener onDndCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEnable) {
                if (isEnable) {
                    mSubGroupDnd.setVisibility(View.VISIBLE);
                } else {
                    mSubGroupDnd.setVisibility(View.GONE);
                }
            }
        };

        ((CheckBox) findViewById(R.id.chk_do_not_disturb)).setOnCheckedChangeListener(onDndCheckedChangeListener);

        // The listener above is attached after the checkbox was set, so the starting visibility is
        // applied here directly.
        boolean isSilent = "Y".equals(getDnd());
        mSubGroupDnd.setVisibility(isSilent ? View.VISIBLE : View.GONE);

        // Restores the saved hide option and its expiry label before the hide listener is attached
        // below, so restoring the selection does not recompute hideDtm.
        if ("W".equalsIgnoreCase(mCurrentSettings.hideType)) {
            if (!TextUtils.isEmpty(mCurrentSettings.hideDtm)) {
                String query = String.format(FORMAT_HIDE, getString(R.string.hide_week), DateUtils.getRelativeTimeSpanString(Longs.tryParse(mCurrentSettings.hideDtm)));
                ((RadioButton) findViewById(R.id.chk_hide_week)).setText(query);
            }
            ((RadioButton) findViewById(R.id.chk_hide_week)).setChecked(true);
        } else if ("M".equalsIgnoreCase(mCurrentSettings.hideType)) {
            if (!TextUtils.isEmpty(mCurrentSettings.hideDtm)) {
                String query = String.format(FORMAT_HIDE, getString(R.string.hide_month), DateUtils.getRelativeTimeSpanString(Longs.tryParse(mCurrentSettings.hideDtm)));
                ((RadioButton) findViewById(R.id.chk_hide_month)).setText(query);
            }

            ((RadioButton) findViewById(R.id.chk_hide_month)).setChecked(true);
        } else ((RadioButton) findViewById(R.id.chk_hide_none)).setChecked(true);

        ((RadioButton) findViewById(R.id.chk_hide_none)).setOnCheckedChangeListener(hideChangeListener);
        ((RadioButton) findViewById(R.id.chk_hide_week)).setOnCheckedChangeListener(hideChangeListener);
        ((RadioButton) findViewById(R.id.chk_hide_month)).setOnCheckedChangeListener(hideChangeListener);

        syncChatUI();
    }

    /**
     * Marks the chosen new-chat, relation and LE buttons as selected, shows the option boxes that
     * belong to them, and fills age, gender, rating and the foreigner box. A new-chat value within
     * "A" picks all, "O" in any case picks optional and opens the option box, and anything else
     * picks none.
     */
    private void syncChatUI() {
        //new chat option
        if ("A".contains(mCurrentSettings.newChatOption)) {
            mBtnNewChatAll.setSelected(true);
            mBtnNewChatOptional.setSelected(false);
            mBtnNewChatNone.setSelected(false);
            mChatOptionBox.setVisibility(View.GONE);
        } else if ("O".equalsIgnoreCase(mCurrentSettings.newChatOption)) {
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

        //relation
        if (mCurrentSettings.relation == null || "ALL".contains(mCurrentSettings.relation)) {
            mRelationAll.setSelected(true);
            mRelationFriend.setSelected(false);
            // The no-friend options are shown only when all relations are allowed; a null relation
            // or one within "ALL" counts as all.
            mChatOptionBoxNoFriend.setVisibility(View.VISIBLE);
        } else {
            mRelationAll.setSelected(false);
            mRelationFriend.setSelected(true);
            mChatOptionBoxNoFriend.setVisibility(View.GONE);
        }

        syncAgeGender();

        //rating
        syncChatRating();

        //foreign
        if (mCurrentSettings.chatForeign != null && !mCurrentSettings.chatForeign.equals("N")) {
            mForeigner.setChecked(true);
        } else {
            mForeigner.setChecked(false);
        }
        // Cleared here as well because setChecked fires no change event when the box already has
        // that state; from now on each change writes chatForeign.
        isFirstChecked = false;

        // A null LE setting counts as on.
        if (mCurrentSettings.chatLe == null || "Y".equals(mCurrentSettings.chatLe)) {
            mBtnLeOn.setSelected(true);
            mBtnLeOff.setSelected(false);
        } else {
            mBtnLeOn.setSelected(false);
            mBtnLeOff.setSelected(true);
        }
    }

    /**
     * Shows country names for the nation and lives filters: a filter at "ALL" shows "ALL" in
     * black, a chosen country is shown in red. The names come from mCountries.
     */
    private void syncViewNation() {
        // A stored country code is looked up in the cached list by LocaleUtil and shown as that
        // country's name.
        String nation = (mCurrentSettings.chatNation == null || mCurrentSettings.chatNation.trim().equals("ALL")) ? "ALL" : LocaleUtil.getDisplayNameByCode(mCountries, mCurrentSettings.chatNation);
        String lives = (mCurrentSettings.chatLives == null || mCurrentSettings.chatLives.trim().equals("ALL")) ? "ALL" : LocaleUtil.getDisplayNameByCode(mCountries, mCurrentSettings.chatLives);
        mNation.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mCurrentSettings.chatNation.equals("ALL"))
            mNation.setTextColor(ContextCompat.getColor(this, R.color.g1_black));

        mLives.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mCurrentSettings.chatLives.equals("ALL"))
            mLives.setTextColor(ContextCompat.getColor(this, R.color.g1_black));

        mNation.setText(nation);
        mLives.setText(lives);
    }

    /**
     * The age label reads "start ~ end", e.g. "20 ~ 35"; without a start age it shows only the
     * start fallback of 10, and a missing end age shows 80, always in red. Gender shows "ALL" in
     * black when unset or when both "M" and "F" occur, otherwise the male or female string in red.
     */
    private void syncAgeGender() {
        mAge.setTextColor(ContextCompat.getColor(this, R.color.red));
        mGender.setTextColor(ContextCompat.getColor(this, R.color.red));

        if (mCurrentSettings.gender == null || (mCurrentSettings.gender.contains("M") && mCurrentSettings.gender.contains("F"))) {
            mGender.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
        }

        mAge.setText(mCurrentSettings.startAge == null ? String.valueOf(mStartAgeBack) : mCurrentSettings.startAge + " ~ " + (mCurrentSettings.endAge == null ? String.valueOf(mEndAgeBack) : mCurrentSettings.endAge));
        mGender.setText(mCurrentSettings.gender == null || (mCurrentSettings.gender.contains("M") && mCurrentSettings.gender.contains("F")) ? "ALL" : getString(mCurrentSettings.gender.contains("M") ? R.string.male : R.string.female));
    }

    /**
     * Walks the tenths from 1.0 to 5.0, formatted with US symbols so the point is always ".", and
     * applies the first that equals the stored rating: "3.5" sets the bar to 3.5 and the text to
     * "+3.5". A rating that matches none changes nothing; no rating sets the bar to 3 and leaves
     * the text as is.
     */
    private void syncChatRating() {
        if (mCurrentSettings.rating != null) {
            for (double i = 1; i <= 5; i += 0.1) {
                String a = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(i);
                // "#.#" drops a zero fraction, so 2.0 formats as "2" and gets ".0" added back to
                // give "2.0".
                if (a.length() < 2) {
                    a += ".0";
                }

                if (mCurrentSettings.rating.equals(a)) {
                    mRating.setRating(Float.valueOf(String.valueOf(a)));
                    mRatingText.setText("+" + a);
                    return;
                }
            }
        } else {
            mRating.setRating(3);
        }
    }

    /**
     * Fills unset chat room languages from the account, then shows display names for the three
     * room languages and the two chat language filters, red when set and black at "ALL".
     */
    private void syncViewLanguages() {
        // An unset or "ALL" received language becomes the account's native language, and the
        // sending language likewise becomes the practice language, so neither stays "ALL".
        if ((mChatRoomOption.receivedMessage == null) || mChatRoomOption.receivedMessage.equals("ALL"))
            mChatRoomOption.receivedMessage = Account.getSavedAccount(this).nativeLang;
        if ((mChatRoomOption.sendingMessage == null) || mChatRoomOption.sendingMessage.equals("ALL"))
            mChatRoomOption.sendingMessage = Account.getSavedAccount(this).practiceLang;
        if ((mChatRoomOption.phraseBook == null) || mChatRoomOption.phraseBook.equals("ALL"))
        {
            // The phrase book languages come from a stored JSON array of codes, with a built-in
            // default list.
            String jsonStringLangList = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
            List<String> languagesList = new Gson().fromJson(jsonStringLangList, new TypeToken<List<String>>() {
            }.getType());
            String selectedLanguage = "en";
            // The account's practice language is used when it is exactly one of those codes;
            // otherwise the phrase book falls back to "en".
            for(String s : languagesList) {
                if(Account.getSavedAccount(this).practiceLang.equals(s))
                {
                    selectedLanguage = s;
                    break;
                }
            }
            mChatRoomOption.phraseBook = selectedLanguage;
        }

        // Codes are turned into names through the cached language list, which has to be loaded
        // first.
        String receiveMsgLang = mChatRoomOption.receivedMessage.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.receivedMessage);
        String sendingMsgLang = mChatRoomOption.sendingMessage.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.sendingMessage);
        String phraseBook = mChatRoomOption.phraseBook.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mChatRoomOption.phraseBook);
        mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mChatRoomOption.receivedMessage.equals("ALL"))
            mBtnReceivedLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));

        mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mChatRoomOption.sendingMessage.equals("ALL"))
            mBtnSendingLanguage.setTextColor(ContextCompat.getColor(this, R.color.g1_black));

        mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mChatRoomOption.phraseBook.equals("ALL"))
            mBtnPhraseBook.setTextColor(ContextCompat.getColor(this, R.color.g1_black));

        mBtnReceivedLanguage.setText(receiveMsgLang);
        mBtnSendingLanguage.setText(sendingMsgLang);
        mBtnPhraseBook.setText(phraseBook);

        // Null or "ALL" filters show "ALL"; refreshSettings has already replaced blank values with
        // "ALL".
        String nativeLang = (mCurrentSettings.chatNativeLang == null || mCurrentSettings.chatNativeLang.equals("ALL")) ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mCurrentSettings.chatNativeLang);
        String practiceLang = (mCurrentSettings.chatPracticeLang == null || mCurrentSettings.chatPracticeLang.equals("ALL")) ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, mCurrentSettings.chatPracticeLang);
        mNative.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mCurrentSettings.chatNativeLang.equals("ALL"))
            mNative.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
        mPracticing.setTextColor(ContextCompat.getColor(this, R.color.red));
        if (mCurrentSettings.chatPracticeLang.equals("ALL"))
            mPracticing.setTextColor(ContextCompat.getColor(this, R.color.g1_black));
        mNative.setText(nativeLang);
        mPracticing.setText(practiceLang);
    }

    /**
     * "Y" for true and "N" for false, the form every flag is sent in.
     */
    private String convertSettingStatus(boolean isEnable) {
        return isEnable ? "Y" : "N";
    }

    /**
     * Only "Y" in either case counts as on; null and any other value count as off.
     */
    private boolean isEnabled(String status) {
        return "Y".equalsIgnoreCase(status);
    }

    /**
     * Substring test, so a feed list "FRD,FLW" matches "FLW".
     */
    private boolean isExist(String key, String target) {
        return key.contains(target);
    }

    /**
     * Joins the tags of the checked friend, penpal and follow boxes in that order with commas:
     * friend and follow checked give the friend tag, a comma and the follow tag. No box checked
     * gives null.
     */
    private String getNewsFeed() {
        int count = 0;
        String key = "";
        if (((CheckBox) findViewById(R.id.check_friend)).isChecked()) {
            key += findViewById(R.id.check_friend).getTag();
            count++;
        }

        if (((CheckBox) findViewById(R.id.check_penpal)).isChecked()) {
            if (count != 0) {
                key += ",";
            }

            key += findViewById(R.id.check_penpal).getTag();
            count++;
        }

        if (((CheckBox) findViewById(R.id.check_follow)).isChecked()) {
            if (count != 0) {
                key += ",";
            }

            key += findViewById(R.id.check_follow).getTag();
        }

        key = key.length() < 1 ? null : key;
        return key;
    }

    /**
     * Handles the option buttons, which update both their selection and the matching field of
     * mCurrentSettings, the popups, and the group headers that expand or collapse their
     * sub-groups.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newchat_all:
                mBtnNewChatAll.setSelected(true);
                mBtnNewChatOptional.setSelected(false);
                mBtnNewChatNone.setSelected(false);
                mChatOptionBox.setVisibility(View.GONE);

                // "A", "N" and "O" are the new-chat values that syncChatUI reads back.
                mCurrentSettings.newChatOption = "A";
                break;

            case R.id.newchat_none:
                mBtnNewChatAll.setSelected(false);
                mBtnNewChatOptional.setSelected(false);
                mBtnNewChatNone.setSelected(true);
                mChatOptionBox.setVisibility(View.GONE);

                mCurrentSettings.newChatOption = "N";
                break;

            case R.id.newchat_optional:
                mBtnNewChatAll.setSelected(false);
                mBtnNewChatOptional.setSelected(true);
                mBtnNewChatNone.setSelected(false);
                mChatOptionBox.setVisibility(View.VISIBLE);

                mCurrentSettings.newChatOption = "O";
                break;

            case R.id.le_on:
                mBtnLeOn.setSelected(true);
                mBtnLeOff.setSelected(false);

                mCurrentSettings.chatLe = "Y";
                break;

            case R.id.le_off:
                mBtnLeOn.setSelected(false);
                mBtnLeOff.setSelected(true);

                mCurrentSettings.chatLe = "N";
                break;

            case R.id.relation_all:
                mRelationAll.setSelected(true);
                mRelationFriend.setSelected(false);

                // "ALL" and "FRD" are the relation values that syncChatUI reads back.
                mCurrentSettings.relation = "ALL";
                break;

            case R.id.relation_friend:
                mRelationAll.setSelected(false);
                mRelationFriend.setSelected(true);

                mCurrentSettings.relation = "FRD";
                break;

            case R.id.txt_nation:
            case R.id.txt_lives:
                // The popup opens only once the country list is present, at once when cached,
                // otherwise after the fetch.
                loadNationAndLanguageInfo(
                        new Runnable() {
                            @Override
                            public void run() {
                                showNationPopup(v.getId());
                            }
                        }, null);
                break;

            case R.id.txt_practice:
            case R.id.txt_native:
            case R.id.txt_receive_lang:
            case R.id.txt_send_lang:
                // Language popups wait for the language list only; the country slot gets null.
                loadNationAndLanguageInfo(null,
                        new Runnable() {
                            @Override
                            public void run() {
                                showLanguagePopup(v.getId());
                            }
                        });
                break;

            case R.id.txt_phrase_book:
                loadNationAndLanguageInfo(null,
                        new Runnable() {
                            @Override
                            public void run() {
                                showPhraseLanguagePopup();
                            }
                        });
                break;

            case R.id.txt_age:
                showAgePicker();
                break;

            case R.id.txt_gender:
                showGender();
                break;

            case R.id.button_withdraw:
                askWithdraw();
                break;

            case R.id.btn_start_time:
            case R.id.btn_end_time:
                showTimePicker(v.getId());
                break;

            case R.id.group_le:
                // The header becomes selected when its sub-group was hidden, and the sub-group
                // follows the new state, so each tap toggles it.
                v.setSelected(mSubGroupLE.getVisibility() != View.VISIBLE);
                // The LE group also toggles the divider hidden in onCreate.
                findViewById(R.id.divider_le).setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                mSubGroupLE.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_debate:
                v.setSelected(mSubGroupDebate.getVisibility() != View.VISIBLE);
                mSubGroupDebate.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_mypage:
                v.setSelected(mSubGroupMyPage.getVisibility() != View.VISIBLE);
                mSubGroupMyPage.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_notification:
                v.setSelected(mSubGroupNotification.getVisibility() != View.VISIBLE);
                mSubGroupNotification.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_open_story:
                v.setSelected(mSubGroupStory.getVisibility() != View.VISIBLE);
                mSubGroupStory.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_chat:
                v.setSelected(mSubGroupChat.getVisibility() != View.VISIBLE);
                mSubGroupChat.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_friend:
                v.setSelected(mSubGroupFriend.getVisibility() != View.VISIBLE);
                mSubGroupFriend.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;

            case R.id.group_hide_meet_people:
                v.setSelected(mSubGroupHideOption.getVisibility() != View.VISIBLE);
                mSubGroupHideOption.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                break;
        }
    }

    /**
     * Makes sure both lists are present and runs each callback once its own list is ready,
     * directly when cached or after the fetch. The two fetches are independent; either failing
     * shows a message and finishes the activity. A null callback still loads its list.
     */
    private void loadNationAndLanguageInfo(final Runnable doAfterLoadCountryRunnable, final Runnable doAfterLanguageRunnable) {
            if(mCountries != null) {
                if(doAfterLoadCountryRunnable != null) doAfterLoadCountryRunnable.run();
            }
            else
            {
                LocaleUtil.fetchCountry(SettingsActivity.this, new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        // A null result from the country fetch counts as failure.
                        if (msg.obj == null) {
                            Toast.makeText(SettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            SettingsActivity.this.finish();
                        } else {
                            setCountries((List<Country>) msg.obj, doAfterLoadCountryRunnable);
                        }
                    }
                });
            }

            if(mLanguages != null)
            {
                if(doAfterLanguageRunnable != null) doAfterLanguageRunnable.run();
            }
            else
            {
                // Language names are requested in the device's language.
                TranslateExecutor.getLanguages(SettingsActivity.this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> list) {
                        // A null or empty list counts as failure.
                        if (list == null || list.isEmpty()) {
                            Toast.makeText(SettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            SettingsActivity.this.finish();
                        } else {
                            setLanguages(list, doAfterLanguageRunnable);
                        }
                    }
                });
            }
    }

    /**
     * Reads the tag of the checked button in the given radio group; the tag, not the label, is the
     * value sent to the server.
     */
    public String getRadioGroupOption(int id) {
        return String.valueOf(findViewById(((RadioGroup) findViewById(id)).getCheckedRadioButtonId()).getTag());
    }

    /**
     * "Y" when do-not-disturb is checked, else "N".
     */
    private String getDnd() {
        return (((CheckBox) findViewById(R.id.chk_do_not_disturb)).isChecked() ? "Y" : "N");
    }

    /**
     * Shows the installed and store versions; equal versions show the up-to-date label, a newer
     * store version shows the update button, and any other result hides both. Nothing is compared
     * when either version is null.
     */
    private void setVersion(String latestVersion) {
        // Shown as the current version when the package info cannot be read.
        String currentVersion = getString(R.string.error);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        mLatestVersion.setText(latestVersion);
        mCurrentVersion.setText(currentVersion);

        if (latestVersion != null && currentVersion != null) {
            // Both versions are compared as floats: "2.1" in the store against "2.0" installed
            // shows the update button.
            if (Float.parseFloat(latestVersion) == Float.parseFloat(currentVersion)) {
                mVersionChecker.setVisibility(View.VISIBLE);
                mVersionUpdate.setVisibility(View.GONE);
            } else if (Float.parseFloat(latestVersion) > Float.parseFloat(currentVersion)) {
                mVersionUpdate.setVisibility(View.VISIBLE);
                mVersionChecker.setVisibility(View.GONE);

                mVersionUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = getPackageName();
                        String strMarketUrl = "market://details?id=" + appPackageName;

                        Intent marketIntent;
                        // Opens the store page for this package; a missing handler gives a toast
                        // instead of a crash.
                        marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strMarketUrl));
                        marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        marketIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(SettingsActivity.this, R.string.not_found_processable_activity, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                mVersionChecker.setVisibility(View.GONE);
                mVersionUpdate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pads single-digit parts with a leading zero: "7" and "5" give "07 : 05".
     */
    private String getTime(String hours, String mins) {
        String hour = hours.length() < 2 ? "0" + hours : hours;
        String min = mins.length() < 2 ? "0" + mins : mins;
        return hour + " : " + min;
    }

    /**
     * Opens a picker for the quiet hours start or end, prefilled from the stored four-digit time
     * in mCurrentSettings, or 23:00 when that is missing or not four characters long. The picked
     * time is written only to the button; updateSettings later copies it into the settings.
     */
    private void showTimePicker(final int id) {
        int hour, minute;
        if (id == R.id.btn_start_time) {
            if (!TextUtils.isEmpty(mCurrentSettings.silentStart) && mCurrentSettings.silentStart.length() == 4) {
                hour = Integer.parseInt(mCurrentSettings.silentStart.subSequence(0, 2).toString());
                minute = Integer.parseInt(mCurrentSettings.silentStart.subSequence(2, 4).toString());
            } else {
                hour = 23;
                minute = 0;
            }
        } else {
            if (!TextUtils.isEmpty(mCurrentSettings.silentEnd) && mCurrentSettings.silentEnd.length() == 4) {
                hour = Integer.parseInt(mCurrentSettings.silentEnd.subSequence(0, 2).toString());
                minute = Integer.parseInt(mCurrentSettings.silentEnd.subSequence(2, 4).toString());
            } else {
                hour = 23;
                minute = 0;
            }
        }
        // The last argument selects 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                if (id == R.id.btn_start_time) {
                    mBtnSilentStart.setText(getTime(String.valueOf(hourOfDay), String.valueOf(minuteOfHour)));
                } else {
                    mBtnSilentEnd.setText(getTime(String.valueOf(hourOfDay), String.valueOf(minuteOfHour)));
                }
            }
        }, hour, minute, true);
        dialog.show();
    }

    /**
     * Returns the epoch milliseconds of 23:59:59 local time on the day seven days ahead for "W",
     * or one calendar month ahead for any other type; a call on a Monday with "W" gives the
     * following Monday at 23:59:59.
     */
    private String getHideDtm(String type) {
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        calendar.add("W".equals(type) ? Calendar.DATE : Calendar.MONTH, "W".equals(type) ? 7 : 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Builds the withdrawal dialog, where the confirm button follows the reason field after each
     * edit: enabled with a blue background when text is present, disabled with the hint colour
     * when empty.
     */
    private void showWithdrawPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_withdraw);

        final EditText reason = (EditText) dialog.findViewById(R.id.withdraw_reason);
        reason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    dialog.findViewById(R.id.positiveButton).setEnabled(true);
                    dialog.findViewById(R.id.positiveButton).setBackgroundResource(R.drawable.selector_button_blue);
                } else {
                    dialog.findViewById(R.id.positiveButton).setEnabled(false);
                    dialog.findViewById(R.id.positiveButton).setBackgroundColor(getResources().getColor(R.color.le_hint));
                }
            }
        });

        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the text again, so an empty reason never reaches withdrawAction.
                if (!TextUtils.isEmpty(reason.getText().toString())) {
                    withdrawAction(reason.getText().toString());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        if (!dialog.isShowing())
            dialog.show();
    }
    /**
     * Shows one of two notices, chosen by whether a drop time above zero has been stored;
     * confirming either opens the reason dialog.
     */
    private void askWithdraw() {
        if (((Long) Pref.load(this, "pref_key_long_drop_time", 0L)) > 0) {
            DialogUtil.alertMessage(this, R.string.info, R.string.ask_drop_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showWithdrawPopup();
                }
            });
        } else {
            DialogUtil.alertMessage(this, R.string.info, R.string.ask_withdraw_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showWithdrawPopup();
                }
            });
        }
    }

    /**
     * Cancels all notifications through NotificationUtil's manager before sending the withdrawal
     * request.
     */
    private void withdrawAction(String reason) {
        NotificationUtil.createNotificationChannel(this);
        NotificationUtil.notificationManager.cancelAll();

        doWithDraw(reason);
    }

    private void doWithDraw(String reason) {
        withdraw(reason, new Runnable() {
            @Override
            public void run() {
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
                Long withdrawCooldownMilis = 7 * 24 * 60 * 60 * 1000L;
                Long now = System.currentTimeMillis();
                // The first withdrawal records the current time; when a drop time already exists,
                // the stored value becomes one week from now.
                if (((Long) Pref.load(SettingsActivity.this, "pref_key_long_drop_time", 0L)) == 0) {
                    Pref.save(SettingsActivity.this, "pref_key_long_drop_time", now);
                } else {
                    Long dropTime = now + withdrawCooldownMilis;
                    Pref.save(SettingsActivity.this, "pref_key_long_drop_time", dropTime);
                }
                // The drop flag is reset on each successful withdrawal.
                Pref.save(SettingsActivity.this, "pref_key_bool_drop_flag", false);

                Toast.makeText(SettingsActivity.this, R.string.goodbye, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                // Tells the caller the account was withdrawn.
                intent.putExtra("withdraw", true);
                setResult(RESULT_OK, intent);
                SettingsActivity.this.finish();
            }
        });
    }

    /**
     * Posts the reason as a JSON object and runs the callback only when the body parses as true;
     * any other body does nothing visible, and a network error shows a toast.
     */
    private void withdraw(String reason, final Runnable callback) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("reason", reason);
        } catch (Exception e) {
        }

        AutoLoginRequest request = new AutoLoginRequest(SettingsActivity.this, Request.Method.POST, URL_WITHDRAW, reqObj.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Boolean.parseBoolean accepts "true" in any case; null or any other text
                        // is false.
                        if (Boolean.parseBoolean(response)) {
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });

        ((TalkApp) getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Caches the list, then runs the callback if one is given; setCountries does the same for
     * countries.
     */
    public void setLanguages(List<LanguagesResource> languages, Runnable doAfterLoadLanguagesRunnable) {
        this.mLanguages = languages;
        if(doAfterLoadLanguagesRunnable != null) doAfterLoadLanguagesRunnable.run();
    }

    public void setCountries(List<Country> mCountries, Runnable doAfterLoadCountryRunnable) {
        this.mCountries = mCountries;
        if(doAfterLoadCountryRunnable != null) doAfterLoadCountryRunnable.run();
    }

    /**
     * Native and practice lists start with "All", so item indexes are one ahead of mLanguages;
     * received and sending lists have no "All" entry and map straight onto mLanguages.
     */
    private void showLanguagePopup(final int id) {
        CharSequence[] strings;
        if (id == R.id.txt_native || id == R.id.txt_practice) {
            strings = new CharSequence[mLanguages.size() + 1];
            strings[0] = getString(R.string.all);
            int i = 1;
            for (LanguagesResource language : mLanguages) {
                strings[i++] = language.getName();
            }
        } else {
            strings = new CharSequence[mLanguages.size()];
            int i = 0;
            for (LanguagesResource language : mLanguages) {
                strings[i++] = language.getName();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (id) {
                    case R.id.txt_receive_lang:
                        mChatRoomOption.setReceivedMessage(mLanguages.get(which).getLanguage());
                        break;
                    case R.id.txt_send_lang:
                        mChatRoomOption.setSendingMessage(mLanguages.get(which).getLanguage());
                        break;
                    case R.id.txt_native:
                        // Example: picking item 3 stores the code of mLanguages.get(2); item 0
                        // stores "ALL".
                        mCurrentSettings.chatNativeLang = which > 0 ? mLanguages.get(which - 1).getLanguage() : "ALL";
                        break;
                    case R.id.txt_practice:
                        mCurrentSettings.chatPracticeLang = which > 0 ? mLanguages.get(which - 1).getLanguage() : "ALL";
                        break;
                }
                // Redraws all language labels so the new choice shows at once.
                syncViewLanguages();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists "All" followed by every cached country; the chosen country's code, or "ALL" for the
     * first item, goes into the nation or lives filter.
     */
    private void showNationPopup(final int id) {
        CharSequence[] strings;

        strings = new CharSequence[mCountries.size() + 1];
        strings[0] = getString(R.string.all);
        int i = 1;
        for (Country country : mCountries) {
            strings[i++] = country.getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (id) {
                    case R.id.txt_nation:
                        mCurrentSettings.chatNation = which > 0 ? mCountries.get(which - 1).getCode() : "ALL";
                        break;

                    case R.id.txt_lives:
                        mCurrentSettings.chatLives = which > 0 ? mCountries.get(which - 1).getCode() : "ALL";
                        break;
                }
                syncViewNation();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * "All" clears gender to null, which syncAgeGender shows as "ALL"; male and female store "M"
     * and "F".
     */
    private void showGender() {
        CharSequence[] strings;

        strings = new CharSequence[]{
                getString(R.string.all),
                getString(R.string.male),
                getString(R.string.female),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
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
                }
                syncAgeGender();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists rating values in tenths and stores the picked text as the rating, the same format
     * syncChatRating matches.
     */
    private void showRatingPopup() {
        CharSequence[] strings;
        // Sized at 41, one slot per tenth from 1.0 through 5.0.
        strings = new CharSequence[41];
        int el = 0;
        for (double i = 1; i <= 5; i += 0.1) {
            String a = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(i);
            if (a.length() < 2) {
                a += ".0";
            }
            strings[el++] = a;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored as text, e.g. "4.2".
                mCurrentSettings.rating = String.valueOf(strings[which]);
                syncChatRating();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows two pickers for the age range; values are written into mCurrentSettings only on OK.
     */
    private void showAgePicker() {
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_agepicker);
        // Back and outside taps do not close it; only its two buttons do.
        dialog.setCancelable(false);

        final NumberPicker mStartAge = dialog.findViewById(R.id.start_age);
        final NumberPicker mEndAge = dialog.findViewById(R.id.end_age);

        // The start picker allows ages 1 to 99 and the end picker ages 1 to 100.
        mStartAge.setMinValue(1);
        mStartAge.setMaxValue(99);

        mEndAge.setMinValue(1);
        mEndAge.setMaxValue(100);

        // Without saved ages the pickers start at 1 and 99.
        if (mCurrentSettings != null && mCurrentSettings.startAge != null) {
            mStartAge.setValue(Integer.parseInt(mCurrentSettings.startAge));
        } else mStartAge.setValue(1);

        if (mCurrentSettings != null && mCurrentSettings.endAge != null) {
            mEndAge.setValue(Integer.parseInt(mCurrentSettings.endAge));
        } else mEndAge.setValue(99);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    // Ages are stored as text, so 18 and 40 give "18" and "40", and the label is
                    // refreshed.
                    mCurrentSettings.startAge = String.valueOf(mStartAge.getValue());
                    mCurrentSettings.endAge = String.valueOf(mEndAge.getValue());
                    syncAgeGender();
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        });

        // Start age may not pass end age and vice versa
        mStartAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // A start value above the current end is reverted, e.g. start 41 with end 40 snaps
                // back to the old value; the end picker rejects values below the start the same
                // way.
                if (newVal > mEndAge.getValue())
                    numberPicker.setValue(oldVal);
            }
        });

        mEndAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (newVal < mStartAge.getValue())
                    numberPicker.setValue(oldVal);
            }
        });

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Offers the stored phrase book codes by display name and saves the chosen code in the chat
     * room options.
     */
    private void showPhraseLanguagePopup() {
        String jsonStringLangList = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
        List<String> languagesList = new Gson().fromJson(jsonStringLangList, new TypeToken<List<String>>(){}.getType());
        CharSequence[] strings = new CharSequence[languagesList.size()];

        int i = 0;
        for (String lang : languagesList) {
            // Names come from the cached language list, which onClick loads before calling this.
            strings[i++] = TranslateExecutor.getDisplayNameByCode(mLanguages, lang);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item index matches the code list, since the names were built from it in the
                // same order.
                mChatRoomOption.setPhraseBook(languagesList.get(which));
                syncViewLanguages();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
