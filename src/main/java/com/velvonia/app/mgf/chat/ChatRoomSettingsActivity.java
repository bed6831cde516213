/*
 * Provides the settings screen for one chat room. It is started with the room, the opponent's
 * account and a manner record as JSON extras. onCreate sets up the views, and refreshSettings then
 * fetches the user's server settings and the stored room options. Only after the language list
 * arrives does syncViewLanguages fill in the room's receive, send and phrase-book languages and
 * show them. Button taps go through the one onClick switch, which can toggle favorite, rate,
 * report, block, clear messages, exit or email a backup. Leaving through the back arrow, the back
 * key or an exit action goes through onBackPress, which returns the room, opponent, manner record
 * and the exit and clear flags to the caller.
 */
package com.velvonia.app.mgf.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatRoomOption;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.T;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every row, button and language label registered in
 * onCreate is handled by the single onClick switch below.
 */
public class ChatRoomSettingsActivity extends TalkActionBarActivity implements View.OnClickListener {
    /**
     * Each endpoint is posted through AutoLoginRequest. This one receives the current user's id
     * and answers with the settings JSON that refreshSettings saves.
     */
    public static final String URL_CURRENT_SETTINGS = "https://api.chat.example:9002/user/setup/view";
    /**
     * Receives the target user id and the chosen score. The response body is read as a boolean in
     * setRating.
     */
    public static final String URL_CHAT_MANNER_ADD = "https://api.chat.example:9002/ch/manner/score/add";
    public static final String URL_BLOCK_USER = "https://api.chat.example:9002/fs/block/add";
    public static final String URL_REPORT_USER = "https://api.chat.example:9002/ch/accuse/add";
    /**
     * Loading indicator that setLoading shows or hides. refreshSettings turns it off again when
     * its response arrives.
     */
    private View mProgress;
    /**
     * Stays null until refreshSettings gets a usable response. It is then normalised there so that
     * empty filters read "ALL" and endAge is at most 100.
     */
    private Settings mCurrentSettings;
    /**
     * Deserialised from the required "room" extra. Many handlers change its fields in place, and
     * onBackPress sends it back to the caller as JSON.
     */
    private ChatRoomV2 room;
    private Account mAccount;
    /**
     * Gson returns null when the "opponent" extra is missing. That is why each action that needs
     * the opponent first checks for a non-null, positive userId.
     */
    private Account mOpponent;
    private NetworkImageView mProfile;
    private TextView name;
    private RelativeLayout mBtnOptionProfile;
    private RelativeLayout mBtnOptionDelete;
    private RelativeLayout mBtnOptionExit;
    private RelativeLayout mBtnBackupEmail;
    private Button mBtnOptionFavorite;
    private Button mBtnOptionRate;
    private Button mBtnOptionReport;
    private Button mBtnOptionBlock;
    private TextView mBtnReceivedLanguage;
    private TextView mBtnSendingLanguage;
    private TextView mBtnPhraseBook;
    /**
     * Stays null until the first successful fetch in loadNationAndLanguageInfo. After that it is
     * reused, so the language list is requested at most once while the list stays set.
     */
    List<LanguagesResource> mLanguages;
    private TextView mGroupTD;
    /**
     * Set when a receive, send or phrase language is picked, and cleared again at the end of
     * updateSettings.
     */
    boolean isUpdateTD = false;
    private ChatDbV2 mChatDb;
    private boolean isFirstChecked = true;
    /**
     * True when the database has no message id of 1 or more for this room. It stops a new favorite
     * from being set and stops the user from being reported.
     */
    private boolean isEmptyChat = false;
    /**
     * Per-user default languages loaded from preferences inside refreshSettings. syncViewLanguages
     * dereferences it, so that method must not run before the settings response has arrived.
     */
    private ChatRoomOption mChatRoomOption;
    private ProgressDialog mProgDlg;
    /**
     * Read from the "isBlockForMe" extra, and only for rooms that are not random. While it is
     * true, tapping the profile row does nothing.
     */
    private boolean mBlockForme = false;
    private LinearLayout mOptionButtonBox;
    /**
     * Manner record from the "manner" extra. scoreFromMe is this user's earlier rating of the
     * opponent, and setRating changes score, countUser and scoreFromMe locally after a successful
     * submit.
     */
    private ChatManner mChatManner;

    /**
     * Reads the extras, opens the chat database, binds the views, then adapts the buttons to the
     * room type. Finally it checks whether the room is empty and starts the settings fetch, which
     * fills in the languages later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_room_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mProgress = findViewById(R.id.progress);

        Intent intent = getIntent();
        if (intent != null) {
            String jsonRoom = intent.getStringExtra("room");
            if (jsonRoom != null) {
                // The anonymous TypeToken subclass supplies the full ChatRoomV2 type to Gson for
                // deserialisation.
                room = new Gson().fromJson(jsonRoom, new TypeToken<ChatRoomV2>() {
                }.getType());
            }
        }

        mAccount = Account.getSavedAccount(this);

        mOpponent = new Gson().fromJson(intent.getStringExtra("opponent"), Account.class);
        mChatManner = new Gson().fromJson(intent.getStringExtra("manner"), ChatManner.class);

        // Each creation of this screen initialises and opens the shared database instance.
        // updateSettings closes it again after writing the room.
        ChatDbV2.initializeInstance(new ChatHelper(this), this);
        ChatDbV2.getInstance().openDatabase();
        mChatDb = ChatDbV2.getInstance();

        name = (TextView) findViewById(R.id.name);
        mProfile = (NetworkImageView) findViewById(R.id.image);

        mGroupTD = (TextView) findViewById(R.id.txt_translate_destination_edited);
        mOptionButtonBox = (LinearLayout) findViewById(R.id.optionTop);
        mBtnOptionProfile = (RelativeLayout) findViewById(R.id.name_box);
        mBtnOptionDelete = (RelativeLayout) findViewById(R.id.box_option_delete);
        mBtnOptionExit = (RelativeLayout) findViewById(R.id.box_option_exit);
        mBtnBackupEmail = (RelativeLayout) findViewById(R.id.box_send_message_for_email);

        mBtnOptionFavorite = (Button) findViewById(R.id.setting_favorite);
        mBtnOptionRate = (Button) findViewById(R.id.setting_rate);
        mBtnOptionReport = (Button) findViewById(R.id.setting_report);
        mBtnOptionBlock = (Button) findViewById(R.id.setting_block);

        mBtnOptionProfile.setOnClickListener(this);
        mBtnOptionFavorite.setOnClickListener(this);
        mBtnOptionRate.setOnClickListener(this);
        mBtnOptionDelete.setOnClickListener(this);
        mBtnBackupEmail.setOnClickListener(this);
        mBtnOptionReport.setOnClickListener(this);
        mBtnOptionBlock.setOnClickListener(this);
        mBtnOptionExit.setOnClickListener(this);

        mBtnReceivedLanguage = (TextView) findViewById(R.id.txt_receive_lang);
        mBtnReceivedLanguage.setOnClickListener(this);
        mBtnSendingLanguage = (TextView) findViewById(R.id.txt_send_lang);
        mBtnSendingLanguage.setOnClickListener(this);
        mBtnPhraseBook = (TextView) findViewById(R.id.txt_phrase_book);
        mBtnPhraseBook.setOnClickListener(this);

        mProgDlg = new ProgressDialog(this);

        // In random rooms the profile row is hidden, and favorite, rate and block are disabled and
        // dimmed to 0.6 alpha. Group random rooms also hide the whole option box and disable
        // report.
        if (room.type.equals(ChatRoomV2.Type.RANDOM)) {
            mBtnOptionProfile.setVisibility(View.GONE);
            mBtnOptionFavorite.setEnabled(false);
            mBtnOptionRate.setEnabled(false);
            mBtnOptionBlock.setEnabled(false);

            mBtnOptionFavorite.setAlpha((float) 0.6);
            mBtnOptionRate.setAlpha((float) 0.6);
            mBtnOptionBlock.setAlpha((float) 0.6);

            // 랜덤 대화 방인 경우
            if (room.isMuc) {
                mOptionButtonBox.setVisibility(View.GONE);
                mBtnOptionReport.setEnabled(false);
            }
        } else {
            // A usable opponent needs a non-null userId greater than zero. The profile thumbnail
            // path is built from that id and loaded through the app's shared image loader.
            if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {
                mProfile.setImageUrl(String.format("https://images.chat.example/userProfile/%s/photo_thumb", mOpponent.userId),
                        ((TalkApp) getApplication()).getImageLoader());

                name.setText(mOpponent.name);
            } else {
                // 상대방 정보가 없는 경우
                mBtnOptionProfile.setVisibility(View.GONE);
                // Without opponent data, rating and blocking are disabled but favorite stays
                // available.
                mBtnOptionRate.setEnabled(false);
                mBtnOptionBlock.setEnabled(false);
            }

            // The "on" drawable is looked up by resource name at runtime and set as the top
            // compound drawable. The selected state matches it.
            if (room.isFavorite) {
                mBtnOptionFavorite.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        getResources().getIdentifier("selector_btn_option_favorite_on", "drawable", getPackageName()),
                        0,
                        0);
                mBtnOptionFavorite.setSelected(true);
            }

            mBlockForme = intent.getBooleanExtra("isBlockForMe", false);
        }

        // getChatLastId returns the room's last stored message id. A value of 0 marks the room as
        // empty, while 1 or more means it has messages.
        isEmptyChat = mChatDb.getChatLastId(room.roomId) >= 1 ? false : true;
        // Settings are fetched last, once every view the response callback touches has been bound.
        refreshSettings();
    }

    /**
     * No menu items are inflated. This only turns on the back arrow in the action bar, and
     * returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow takes the same path as the back key, so the caller always gets the
            // result extras.
            case android.R.id.home:
                onBackPress();
                return true;

            // No default
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onBackPress sets the result and calls finish before the default handling runs. The caller
     * therefore receives the extras built here.
     */
    @Override
    public void onBackPressed() {
        onBackPress();

        super.onBackPressed();
    }

    private void setLoading(boolean enabled) {
        mProgress.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies a language change. It shows the resolved labels, writes the room to the database
     * under the saved account's id, closes the database and flashes the confirmation label.
     * isShowLoading only decides whether the spinner is shown first.
     */
    private void updateSettings(boolean isShowLoading) {
        if (isShowLoading)
            setLoading(true);

        syncViewLanguages();
        mChatDb.updateChatRoom(room.roomId, room, Account.getSavedAccount(this).userId);
        mChatDb.closeDatabase();

        // updateTD shows the confirmation label for three seconds.
        updateTD();
        isUpdateTD = false;
    }

    /**
     * Posts the user's id for the current settings. On success it stores them, normalises the
     * values and loads the room options and the auto-GIF flag, then loads the language list before
     * showing the languages. An empty or "false" body, or a network error, shows a toast and
     * closes the screen.
     */
    private void refreshSettings() {
        setLoading(true);

        JSONObject json = new JSONObject();
        try {
            json.put("userId", Account.getSavedAccount(this).userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_CURRENT_SETTINGS, json,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        setLoading(false);

                        // 설정값 획득 실패 처리
                        if (TextUtils.isEmpty(json) || "false".equals(json)) {
                            Toast.makeText(ChatRoomSettingsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        // The raw JSON is saved first and then read back, so mCurrentSettings is
                        // the parsed copy that other screens also read.
                        Settings.saveSettings(ChatRoomSettingsActivity.this, json);
                        mCurrentSettings = Settings.getSavedSettings(ChatRoomSettingsActivity.this);

                        // 100 이상 설정한 경우의 예외처리
                        if (mCurrentSettings.endAge != null) {
                            if (Integer.parseInt(mCurrentSettings.endAge) > 100) {
                                mCurrentSettings.endAge = "100";
                            }
                        }

                        // An empty filter value means no restriction, so it is replaced with
                        // "ALL".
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

                        // Room options are stored per user under a key that ends with the account
                        // id. If nothing is stored, a fresh ChatRoomOption starts with no
                        // languages, and syncViewLanguages then fills those defaults in.
                        String strJson = (String) Pref.load(ChatRoomSettingsActivity.this, "pref_key_str_chat_room_option_" + Account.getSavedAccount(ChatRoomSettingsActivity.this).userId, null);
                        if (strJson == null) {
                            mChatRoomOption = new ChatRoomOption();
                        } else {
                            mChatRoomOption = new Gson().fromJson(strJson, new TypeToken<ChatRoomOption>() {
                            }.getType());
                        }

                        // The auto-GIF flag is kept in local preferences rather than in the server
                        // settings, and it defaults to "N".
                        mCurrentSettings.autoGifPlay = (String) Pref.load(ChatRoomSettingsActivity.this, "pref_key_str_auto_gif_play", "N");

                        // Showing the languages is deferred until mLanguages is loaded, because
                        // the labels need display names from that list.
                        loadNationAndLanguageInfo(null, new Runnable() {
                            @Override
                            public void run() {
                                syncViewLanguages();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure closes the screen, because the settings below cannot be shown
                // without the response.
                Toast.makeText(ChatRoomSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Resolves the languages in two steps. Missing or "ALL" option values take the account's
     * languages, and missing or "ALL" room values take the option values. A label stays red when
     * the room had its own explicit language and turns black when the value was inherited.
     */
    private void syncViewLanguages() {

        // The received-message default is the account's nativeLang.
        if (mChatRoomOption.receivedMessage == null || mChatRoomOption.receivedMessage.equals("ALL")) {
            // 내 언어
            mChatRoomOption.receivedMessage = Account.getSavedAccount(this).nativeLang;
        }

        // The sending-message default is the account's practiceLang.
        if (mChatRoomOption.sendingMessage == null || mChatRoomOption.sendingMessage.equals("ALL")) {
            // 상대방 언어
            mChatRoomOption.sendingMessage = Account.getSavedAccount(this).practiceLang;
        }

        if (mChatRoomOption.phraseBook == null || mChatRoomOption.phraseBook.equals("ALL")) {
            // The phrase-book default is the account's practiceLang when it is in the stored
            // phrase-language list, and "en" otherwise. For example, a practiceLang of "ja" gives
            // "ja", while a code not in the list gives "en".
            String json = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
            List<String> languages = new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());

            String overlapPracticeLang = "en";
            for (String l : languages) {
                if (Account.getSavedAccount(this).practiceLang.equals(l)) {
                    overlapPracticeLang = l;
                    break;
                }
            }

            mChatRoomOption.phraseBook = overlapPracticeLang;
        }

        // Red is set first and only replaced with black in the branch where the room inherits the
        // option value.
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

        // Room codes are converted to display names through mLanguages. A room value that is still
        // "ALL" here, which happens only if the account language itself is "ALL", is shown as that
        // literal.
        String receiveLang = room.receiveLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.receiveLang);
        String sendLang = room.sendLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.sendLang);
        String phraseLang = room.phraseLang.equals("ALL") ? "ALL" : TranslateExecutor.getDisplayNameByCode(mLanguages, room.phraseLang);

        mBtnReceivedLanguage.setText(receiveLang);
        mBtnSendingLanguage.setText(sendLang);
        mBtnPhraseBook.setText(phraseLang);
    }

    /**
     * Dispatches every tap registered in onCreate. In group rooms the favorite and rate buttons
     * act as delete-messages and exit.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        switch (viewId) {
            // Opens the opponent's story screen with the "finish_if_chat_clicked" flag. The tap is
            // ignored when this user is blocked, when the room is a group room, or when there is
            // no valid opponent.
            case R.id.name_box: {
                if (mBlockForme) {
                    //	차단당했을 경우
                    return;
                }

                if (room.isMuc) {

                    // MUC 모드라면 클릭되지 않도록
                    return;
                }

                if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {
                    Intent intent = new Intent(this, UserStoryActivity.class);
                    intent.putExtra("userId", mOpponent.userId);
                    intent.putExtra("finish_if_chat_clicked", true);
                    startActivity(intent);

                    supportInvalidateOptionsMenu();
                }
            }
            break;

            case R.id.setting_favorite: {
                // In group rooms this button asks to delete all messages instead of toggling the
                // favorite.
                if (room.isMuc) {
                    askDeleteMessages();
                    break;
                }

                // An empty room cannot be made a favorite, but an existing favorite can still be
                // removed.
                if (isEmptyChat && !room.isFavorite) {
                    T.makeToast(this, R.string.first_chat, Toast.LENGTH_SHORT, Gravity.CENTER);
                    break;
                }
                // Each toggle keeps the drawable, the selected state, room.isFavorite and the
                // database row the same.
                if (room.isFavorite) {
                    mBtnOptionFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            getResources().getIdentifier("selector_btn_option_favorite", "drawable", getPackageName()),
                            0,
                            0);
                    room.isFavorite = false;
                    mBtnOptionFavorite.setSelected(false);
                    mChatDb.updateChatRoom(room.roomId, room, mAccount.userId);
                } else {
                    mBtnOptionFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            getResources().getIdentifier("selector_btn_option_favorite_on", "drawable", getPackageName()),
                            0,
                            0);
                    mBtnOptionFavorite.setSelected(true);
                    room.isFavorite = true;
                    mChatDb.updateChatRoom(room.roomId, room, mAccount.userId);
                }
            }
            break;

            case R.id.setting_rate: {
                // In group rooms this button leaves the room instead of rating.
                if (room.isMuc) {
                    exitRoom();
                    break;
                }

                if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {

                    // Rating is offered when the user has rated before, meaning scoreFromMe is
                    // above 0, or when the message counts pass isEnoughForSetRating.
                    if (mChatManner.scoreFromMe > 0 || isEnoughForSetRating()) {
                        supportInvalidateOptionsMenu();
                        showRatingPopupView(mOpponent.userId, false);
                    } else {
                        T.makeToast(this, R.string.not_conditions_rate, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                }
            }
            break;

            case R.id.box_option_delete:
                askDeleteMessages();
                break;

            case R.id.box_option_exit:
                exitRoom();
                break;

            case R.id.box_send_message_for_email:

                // Email backup needs a membershipYn of "Y", in any case. Other users see the
                // premium suggestion popup instead.
                if (!"Y".equalsIgnoreCase(mAccount.membershipYn)) {
                    showSuggestPremiumPopup();
                    return;
                }

                Intent intent = new Intent(this, EmailSenderActivity.class);
                // The email screen gets the current room, including any changes made on this
                // screen, as JSON.
                intent.putExtra("room", new Gson().toJson(room));
                startActivity(intent);

                break;

            case R.id.setting_report:
                if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {
                    askReportUser();
                }
                break;

            case R.id.setting_block:
                // The confirmation shows the room title, except in one-to-one random rooms, where
                // the unknown-name string is shown. Both branches need a valid opponent.
                if (room.isMuc || !room.type.equals(ChatRoomV2.Type.RANDOM)) {
                    // 그룹 채팅방이거나 퍼블릭 채팅방인 경우
                    if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {
                        askBlockUser(mOpponent.userId, room.title);
                    }
                } else {
                    // 랜덤 채팅방 대 랜덤인 경우 처리
                    if (mOpponent != null && mOpponent.userId != null && mOpponent.userId > 0) {
                        askBlockUser(mOpponent.userId, getString(R.string.unknown));
                    }
                }
                break;

            case R.id.txt_receive_lang:
            case R.id.txt_send_lang:

                // Makes sure the language list is loaded, then opens the picker for the tapped
                // label. viewId is passed on so the popup knows which field to set.
                loadNationAndLanguageInfo(null, new Runnable() {
                    @Override
                    public void run() {
                        showLanguagePopup(viewId);
                    }
                });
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
     * If mLanguages is already set, the callback runs at once on the calling thread. Otherwise the
     * list is requested with the device locale's language code. An empty or null result shows a
     * toast and closes the screen, and callbackOfFail is not used.
     */
    private void loadNationAndLanguageInfo(Runnable callbackOfFail, final Runnable languageCallback) {
        if (mLanguages != null) {
            if (languageCallback != null) {
                languageCallback.run();
            }
        } else {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            TranslateExecutor.getLanguages(this, lang, new TranslateExecutor.OnLanguagesListener() {

                @Override
                public void onFetchLanguages(List<LanguagesResource> languages) {
                    if (languages == null || languages.isEmpty()) {
                        Toast.makeText(ChatRoomSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    setLanguages(languages, languageCallback);
                }
            });
        }
    }

    /**
     * Stores the fetched list so later calls reuse it, and then runs the pending callback if there
     * is one.
     */
    public void setLanguages(List<LanguagesResource> languages, final Runnable callback) {
        mLanguages = languages;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Builds the picker items from mLanguages. Only the txt_native and txt_practice ids get a
     * leading "All" item, which would shift each index by one. The ids used here get a one-to-one
     * list, so which maps straight to mLanguages.get(which).
     */
    private void showLanguagePopup(final int viewId) {
        CharSequence[] languages;
        if (viewId == R.id.txt_native || viewId == R.id.txt_practice) {
            languages = new CharSequence[mLanguages.size() + 1];
            languages[0] = getString(R.string.all);

            int i = 1;
            for (LanguagesResource language : mLanguages) {
                languages[i] = language.getName();
                i++;
            }
        } else {
            languages = new CharSequence[mLanguages.size()];
            int i = 0;
            for (LanguagesResource language : mLanguages) {
                languages[i] = language.getName();
                i++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (viewId) {
                    case R.id.txt_receive_lang:
                        // The stored value is the language code, such as "de", not the display
                        // name shown in the list.
                        room.receiveLang = mLanguages.get(which).getLanguage();
                        isUpdateTD = true;
                        break;

                    case R.id.txt_send_lang:
                        room.sendLang = mLanguages.get(which).getLanguage();
                        isUpdateTD = true;
                        break;
                }

                // Runs for every pick, and it also rewrites the room row and closes the database.
                updateSettings(false);
            }
        });

        builder.create().show();
    }

    /**
     * Shows the confirmation label, then hides it 3000 ms later through a Handler on the thread
     * that called this method.
     */
    private void updateTD() {
        mGroupTD.setVisibility(View.VISIBLE);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGroupTD.setVisibility(View.GONE);
            }
        }, 3000);
    }

    private void showPhraseLanguagePopup() {
        // The phrase-book choices come from a preference list of language codes, with a built-in
        // default list. This is the same list syncViewLanguages uses for its default.
        String json = (String) Pref.load(this, "pref_key_str_phrase_languages", "[\"ar\",\"de\",\"en\",\"es\",\"fr\",\"hi\",\"id\",\"it\",\"ja\",\"ko\",\"pt\",\"ru\",\"th\",\"tl\",\"tr\",\"vi\",\"zh\",\"zh-TW\"]");
        final List<String> languages = new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());

        CharSequence[] displayLanguages;
        displayLanguages = new CharSequence[languages.size()];
        {
            int i = 0;
            for (String l : languages) {
                // Each code is turned into a display name through mLanguages, so this popup relies
                // on the list having been loaded first.
                displayLanguages[i] = TranslateExecutor.getDisplayNameByCode(mLanguages, l);
                i++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(displayLanguages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The stored value is the picked code, taken at the same index as the displayed
                // name.
                room.phraseLang = languages.get(which);
                isUpdateTD = true;
                updateSettings(false);
            }
        });

        builder.create().show();
    }

    /**
     * Asks for confirmation with the room title in the message. Only OK clears the messages.
     */
    private void askDeleteMessages() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.ask_delete_all_chat_message, room.title));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearMessages();
                supportInvalidateOptionsMenu();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Deletes every stored message of this room. isClear tells the caller, through onBackPress,
     * that its message list is out of date.
     */
    private void clearMessages() {
        mChatDb.deleteAllChat(room.roomId, true);
        isClear = true;
    }

    /**
     * The three result flags are returned by onBackPress as the "exit", "leExit" and "isClear"
     * extras.
     */
    private boolean isExit = false;
    private boolean isLeExit = false;
    private boolean isClear = false;
    /**
     * Ignores a null or zero id. On OK it blocks the user and, only if the block request succeeds,
     * leaves the room through exitRoom.
     */
    private void askBlockUser(final Long userId, String prefName) {
        if (userId == null || userId == 0) {
            return;
        }

        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.format_ask_block_user, prefName));
        // The dismiss listener only closes the dialog itself.
        builder.setDismiss(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUser(userId, new Runnable() {
                    @Override
                    public void run() {
                        exitRoom();
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * An empty room cannot be reported. On OK it reports the user, then in rooms that are not
     * group rooms it also blocks them. After a successful block it marks the exit and returns to
     * the caller.
     */
    private void askReportUser() {
        if (isEmptyChat) {
            Toast.makeText(this, R.string.cant_report_empty_chat, Toast.LENGTH_LONG).show();
            return;
        }

        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.format_chat_report_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // reportUser runs its callback on success and on network error alike. The
                // follow-up block is therefore tried even when the report fails.
                reportUser(mOpponent.userId, new Runnable() {
                    @Override
                    public void run() {
                        if (!room.isMuc) blockUser(mOpponent.userId, new Runnable() {
                            @Override
                            public void run() {
                                isExit = true;
                                onBackPress();
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Posts the user id to be blocked, with a progress dialog open. On success it shows a toast
     * with the room title, adds the id to the locally stored block set and runs the callback. On
     * error it only shows a toast, so the callback and any exit do not happen.
     */
    private void blockUser(final Long userId, final Runnable callback) {
        showProgressDlg(getString(R.string.processing_block_user), true);

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_BLOCK_USER, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        showProgressDlg(getString(R.string.loading), false);
                        Toast.makeText(ChatRoomSettingsActivity.this, getString(R.string.format_blocked, room.title), Toast.LENGTH_LONG).show();

                        Type type = new com.google.gson.reflect.TypeToken<Set<Long>>() {
                        }.getType();
                        Set<Long> myBlockedList;
                        // Gson gives null when no block list is stored yet. In that case nothing
                        // is saved locally, and the id is only added to a set that already exists.
                        myBlockedList = new Gson().fromJson((String) Pref.load(ChatRoomSettingsActivity.this, "pref_key_str_my_block_list",
                                null), type);
                        if (myBlockedList != null && userId != null) {
                            myBlockedList.add(userId);
                            Pref.save(ChatRoomSettingsActivity.this, "pref_key_str_my_block_list", new Gson().toJson(myBlockedList));
                        }

                        if (callback != null) callback.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(getString(R.string.loading), false);
                Toast.makeText(ChatRoomSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Posts the user and room ids. The callback runs once the request finishes, on a response or
     * on an error. If building the JSON fails, it runs before the request is sent.
     */
    private void reportUser(final Long userId, final Runnable callback) {
        showProgressDlg(getString(R.string.wait_a_moment), true);

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("roomId", room.roomId);
        } catch (JSONException e) {
            if (callback != null) callback.run();
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_REPORT_USER, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        showProgressDlg(getString(R.string.loading), false);
                        if (callback != null) callback.run();

                        // A body of "true", in any case, means a new report was made. Any other
                        // body is shown as already reported.
                        if ("true".equalsIgnoreCase(json)) {
                            Toast.makeText(ChatRoomSettingsActivity.this, R.string.report_success_chat, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ChatRoomSettingsActivity.this, R.string.already_reported, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(getString(R.string.loading), false);
                Toast.makeText(ChatRoomSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                if (callback != null) callback.run();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * With isShow true it sets the message and shows the single shared dialog. With isShow false
     * the message is ignored, and the dialog is dismissed only if it is showing.
     */
    private synchronized void showProgressDlg(String msg, boolean isShow) {
        if (isShow) {
            mProgDlg.setMessage(msg);
            mProgDlg.show();
        } else if (mProgDlg != null && mProgDlg.isShowing()) {
            mProgDlg.dismiss();
        }
    }

    /**
     * Rating needs at least 21 messages in total, including at least 20 from the opponent and at
     * least 1 from this user. For example, 1 and 20 give 21 and pass, while 5 and 19 fail on the
     * opponent's count.
     */
    private boolean isEnoughForSetRating() {
        final int mySendCnt = mChatDb.getMessageCount(room.roomId, mAccount.userId);
        final int opponentSendCnt = mChatDb.getMessageCount(room.roomId, mOpponent.userId);

        if ((mySendCnt + opponentSendCnt) < 21) {
            return false;
        }

        if (opponentSendCnt < 20 || mySendCnt < 1) {
            return false;
        }

        return true;
    }

    /**
     * Opens the rating dialog with the earlier score filled in. The caption is the text array item
     * at the rounded score, so 3.5 gives item 4, and the array must cover every value the bar
     * allows. In this class useClose is always false, so no exit follows.
     */
    private void showRatingPopupView(final long userId, final boolean useClose) {
        final Dialog rankDialog = new Dialog(this, R.style.Dialog_MyTheme);
        rankDialog.setContentView(R.layout.footer_manner_rating);
        rankDialog.setCancelable(true);

        final RatingBar ratingBar = (RatingBar) rankDialog.findViewById(R.id.rating_manner);
        final TextView ratingText = (TextView) rankDialog.findViewById(R.id.rating_text);
        final CharSequence[] ratingTextArray = this.getResources().getTextArray(R.array.chat_manner_rating_text);

        ratingBar.setRating(mChatManner.scoreFromMe);
        ratingText.setText(ratingTextArray[Math.round(mChatManner.scoreFromMe)]);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float ratingScore, boolean b) {
                ratingText.setText(ratingTextArray[Math.round(ratingScore)]);
            }
        });

        Button updateButton = (Button) rankDialog.findViewById(R.id.btn_rating);
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A zero rating is rejected with a toast. A non-zero rating is sent, and the
                // dialog closes only when setRating runs its callback.
                if (ratingBar.getRating() != 0) {
                    setRating(userId, ratingBar.getRating(), new Runnable() {
                        @Override
                        public void run() {
                            if (useClose) {
                                exitRoom();
                            }

                            rankDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(ChatRoomSettingsActivity.this, getString(R.string.empty_rating_score), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button laterButton = (Button) rankDialog.findViewById(R.id.btn_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (useClose) {
                    exitRoom();
                }

                // "Later" still marks the room as rated, both in the database and in the room that
                // goes back to the caller.
                mChatDb.updateRating(room.roomId);
                room.rating = 1;
                rankDialog.dismiss();
            }
        });

        // This runs on every dismissal, including after a submit or a cancel, so room.rating is
        // always set to 1 once the dialog has closed.
        rankDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mChatDb.updateRating(room.roomId);
                room.rating = 1;
            }
        });

        rankDialog.show();

    }

    /**
     * Posts the score. On a "true" response a re-rating swaps the old score for the new one in the
     * total, for example 30 + 5 - 3 = 32, with int casts cutting off fractions. A first rating
     * adds to the total and increments countUser. The callback runs in every case, and a network
     * error also shows a toast.
     */
    private void setRating(final long userId, final float score, final Runnable callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("score", score);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_CHAT_MANNER_ADD, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        boolean result = Boolean.parseBoolean(json);
                        if (result) {
                            if (mChatManner.scoreFromMe > 0) {
                                mChatManner.score = (int) (mChatManner.score + score);
                                mChatManner.score = (int) (mChatManner.score - mChatManner.scoreFromMe);
                                mChatManner.scoreFromMe = score;
                            } else {
                                mChatManner.score = (int) (mChatManner.score + score);
                                ++mChatManner.countUser;
                                mChatManner.scoreFromMe = score;
                            }
                        }

                        if (callback != null) callback.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.run();

                Toast.makeText(ChatRoomSettingsActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);

    }

    /**
     * Returns the edited room, opponent and manner record as JSON along with the three flags. It
     * then finishes the screen with a slide-out animation.
     */
    private void onBackPress() {
        Intent data = new Intent();
        data.putExtra("room", new Gson().toJson(room));
        data.putExtra("opponent", new Gson().toJson(mOpponent));
        data.putExtra("manner", new Gson().toJson(mChatManner));
        data.putExtra("exit", isExit);
        data.putExtra("leExit", isLeExit);
        data.putExtra("isClear", isClear);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * When leState is 1 it first asks for confirmation, and "yes" sets isLeExit before leaving.
     * Otherwise isExit is set and the screen closes at once.
     */
    private void exitRoom() {
        if (room.leState == 1) {
            // le 활용중이라면 사전팝업 노출
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ChatRoomSettingsActivity.this);
            builder.setTitle(getString(R.string.info));
            builder.setMessage(getString(R.string.activated_le));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    isLeExit = true;
                    onBackPress();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            });
            builder.show();
        } else {
            isExit = true;
            onBackPress();
        }
    }
     // 멤버쉽 팝업.
    private void showSuggestPremiumPopup() {
        // Shows a title-less premium dialog. Cancel closes it, and the premium button opens the
        // membership screen before closing it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_suggest_premium);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Close dialog
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChatRoomSettingsActivity.this, MemberShipActivity.class));

                // Close dialog
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
