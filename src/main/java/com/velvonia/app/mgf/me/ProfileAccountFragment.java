/*
 * Lets the user edit their own profile and saves each change to the server as it happens. onAttach
 * loads the saved Account, onViewCreated binds the views and fills them from it, and country and
 * language lists fetched asynchronously then build the spinners. Each editable control sets one of
 * the change flags and calls requestAccountUpdate, either at once or, for the three text fields,
 * after three seconds without typing; that method posts only the flagged fields and clears the
 * flags on success. Photo and background work shares the isBackgroundImage flag, which picks
 * endpoints and crop shape for the pick, crop, upload, delete and set-default steps, each ending
 * with a refresh of the photo lists from the server.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.NewProfilePhotoAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.Tags;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.HashTagDialog;
import com.velvonia.app.mgf.util.HorizontalListView;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TagUtil.Chip;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.VersionChecker;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ClearCacheRequest;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the photo-click listener for the profile-photo list only; the background list gets its
 * own anonymous listener in onViewCreated, which sets isBackgroundImage to true before branching
 * the same way.
 */
public class ProfileAccountFragment extends Fragment implements View.OnClickListener, NewProfilePhotoAdapter.OnPhotoItemClickListener {
    /**
     * Request code of the crop screen; onActivityResult uploads the cropped file it returns with
     * RESULT_OK.
     */
    private static final int REQ_CODE_CROP = 0;
    /**
     * Every endpoint is called with POST through AutoLoginRequest. The account update and the two
     * upload calls send multipart bodies, the set-default and delete calls send a JSON text body,
     * and the account-info and favorite-tag calls send no body.
     */
    public static final String URL_ACCOUNT_INFO = "https://api.example:9002/user/account";
    public static final String URL_ACCOUNT_UPDATE = "https://api.example:9002/user/update";
    private static final String URL_DELETE_BACKGROUND_PHOTO = "https://api.example:9002/user/background/delete";
    private static final String URL_DELETE_PHOTO = "https://api.example:9002/user/profilepic/delete";
    public static final String URL_FAVORITE_TAG = "https://api.example:9002/hashtag/favorite";
    private static final String URL_SET_DEFAULT_BACKGROUND_PHOTO = "https://api.example:9002/user/background/default";
    private static final String URL_SET_DEFAULT_PHOTO = "https://api.example:9002/user/profilepic/default";
    private static final String URL_UPLOAD_BACKGROUND_PHOTO = "https://api.example:9002/user/background/add";
    private static final String URL_UPLOAD_PHOTO = "https://api.example:9002/user/profilepic/add";
    /**
     * Each change flag marks one form section as edited but not yet saved. Setting one goes
     * together with putting the ic_check_sel icon on the matching t-prefixed title. A successful
     * update clears it, swaps in ic_check_nor and shows the matching e-prefixed label.
     * requestAccountUpdate sends a request while any of the nine section flags is set. changePhoto
     * is separate: photo operations set it and only refreshPhotos reads it.
     */
    private boolean changeAboutMe;
    private boolean changeBirth;
    private boolean changeGender;
    private boolean changeGreeting;
    private boolean changeLanguage;
    private boolean changeName;
    private boolean changeNation;
    private boolean changePhoto;
    private boolean changeService;
    private boolean changeTag;
    private TextView eAboutMe;
    private TextView eCountry;
    private TextView eGreeting;
    private TextView eInformation;
    private TextView eInterest;
    private TextView eLanguage;
    private TextView ePhoto;
    private TextView eServicePurposes;
    /**
     * Holds "M" or "F". setGender copies the account value, the gender button cases in onClick
     * overwrite it, and requestAccountUpdate sends it unchanged when changeGender is set.
     */
    private String mGender;
    private Account mAccount;
    private Activity mActivity;
    private NewProfilePhotoAdapter mAdapter;
    private TalkApp mApp;
    private NewProfilePhotoAdapter mBackgroundAdapter;
    private HorizontalListView mBackgroundListView;
    /**
     * Birthday as a yyyy-MM-dd string in the default locale. The date picker starts from it, OK in
     * that picker rewrites it, and getBirthDay parses it back into epoch milliseconds for the
     * request.
     */
    private String mBirthday;
    private Button mBtnCancel;
    private Button mBtnFemale;
    private Button mBtnMale;
    private Button mBtnOk;
    private CheckBox mChkLanguageExchange;
    private CheckBox mChkMeetPeople;
    private CheckBox mChkTranslate;
    private RelativeLayout mCorrectBox;
    /**
     * Filled by the fetch callbacks. Spinner positions index straight into these lists, except the
     * three translation spinners, whose positions are one higher because of their placeholder
     * item.
     */
    private List<Country> mCountries;
    private EditText mEditAboutMe;
    private FrameLayout mEditAboutMeView;
    private EditText mEditGreeting;
    private FrameLayout mEditGreetingView;
    private EditText mEditName;
    /**
     * Raw response text of the favorite-tag request, handed unchanged to HashTagDialog. A failed
     * request leaves the previous value in place, which is null before the first success.
     */
    private String mFavoriteTag;
    private LocalImagePicker mImagePicker;
    private List<LanguagesResource> mLanguages;
    private HorizontalListView mListView;
    private LinearLayout mPossibleLang;
    private ProgressDialog mProgDlg;
    private Spinner mSpinnerBorn;
    private Spinner mSpinnerLiving;
    private Spinner mSpinnerNative;
    private Spinner mSpinnerPractice;
    private Spinner mSpinnerPracticeLv;
    private Spinner mSpinnerTrans1;
    private Spinner mSpinnerTrans2;
    private Spinner mSpinnerTrans3;
    private ChipView mTag;
    private TableLayout mTagArea;
    private EditText mTagEdit;
    private TextView mTagHint;
    private Button mTxtBirthDay;
    private TextView tAboutMe;
    private TextView tCountry;
    private TextView tGreeting;
    private TextView tInformation;
    private TextView tInterest;
    private TextView tLanguage;
    private TextView tPhoto;
    private TextView tServicePurposes;
    /**
     * Three-second countdown whose only tick interval equals its length, so it fires onFinish once
     * per start. Text edits restart it through timerReset, and onFinish posts the pending changes.
     */
    private CountDownTimer timer;

    /**
     * Field defaults are set here. The isFirst flags start true so each spinner ignores the one
     * selection callback that its own setup produces. An upload may be retried up to
     * MAX_RETRY_COUNT times, RETRY_DELAY milliseconds apart.
     */
    public ProfileAccountFragment() {
        this.mGender = "M";
        this.mInitialFocusView = 0;
        this.RETRY_COUNT = 0;
        this.MAX_RETRY_COUNT = 5;
        this.RETRY_DELAY = 100;
        this.isFirstPhoto = true;
        this.isFirstNation = true;
        this.isFirstLiving = true;
        this.isFirstNative = true;
        this.isFirstPractice = true;
        this.isFirstLangLevel = true;
        this.isFirstTrans1 = true;
        this.isFirstTrans2 = true;
        this.isFirstTrans3 = true;
        this.beforePos = 0;
        this.isBackgroundImage = false;
        // Tags may only contain letters, digits and underscores
        this.specialCharacterFilter = new InputFilter() {
            // Returning "" drops the whole inserted range, and returning null keeps it unchanged.
            // Typing "a" passes, while pasting "ab-c" is rejected entirely because of the hyphen,
            // even though "ab" and "c" on their own would pass.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int i = start;
                while (i < end) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        if (!"_".equals(String.valueOf(source.charAt(i)))) {
                            return "";
                        }
                    }
                    i++;
                }
                return null;
            }
        };
    }

    /**
     * View id taken from the initFocusView argument in onAttach. 0 means no view gets focus after
     * the form is filled.
     */
    private int mInitialFocusView;
    private int RETRY_COUNT;
    private final int MAX_RETRY_COUNT;
    private final long RETRY_DELAY;
    private boolean isFirstPhoto;
    private boolean isFirstNation;
    private boolean isFirstLiving;
    private boolean isFirstNative;
    private boolean isFirstPractice;
    private boolean isFirstLangLevel;
    private boolean isFirstTrans1;
    private boolean isFirstTrans2;
    private boolean isFirstTrans3;
    /**
     * Last accepted practice-level position. The level spinner rolls back to it when position 0 is
     * chosen.
     */
    int beforePos;
    /**
     * True after a tap in the background list and false after a tap in the profile list. It is
     * read again later in dialog handlers, onActivityResult and network callbacks, so its value
     * when each step runs decides whether profile or background endpoints and crop shape are used.
     */
    private boolean isBackgroundImage;
    InputFilter specialCharacterFilter;

    /**
     * Inflates without attaching to the container; the fragment manager adds the returned view
     * itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_fragment_account_profile, null);
    }

    /**
     * Fetches the language list named in the device's language, stores it, then runs the callback
     * if one is given. Unlike loadNationAndLanguageInfo, a null or empty result is stored as it is
     * and no toast is shown.
     */
    private void setLangList(Runnable localeCallback) {
        TranslateExecutor.getLanguages(mActivity, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            public void onFetchLanguages(List<LanguagesResource> list) {
                ProfileAccountFragment.this.mLanguages = list;
                if (localeCallback != null) {
                    localeCallback.run();
                }
            }
        });
    }

    /**
     * Country-list fetch used by getBorn and getLiving when mCountries is missing. A null result
     * shows the network toast and finishes the host activity; otherwise the list is stored and the
     * callback runs.
     */
    private void setLocation(Runnable localeCallback) {
        LocaleUtil.fetchCountry(this.mActivity, new Handler() {
            public void handleMessage(Message message) {
                if (message.obj == null) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    ProfileAccountFragment.this.mActivity.finish();
                    return;
                }
                ProfileAccountFragment.this.mCountries = (List<Country>) message.obj;
                if (localeCallback != null) {
                    localeCallback.run();
                }
            }
        });
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadNationAndLanguageInfo(new Runnable() {
            public void run() {
            }
        }, null);
        // Every view must be looked up before initForm and the listeners below, since they all
        // write to these fields.
        mTag = (ChipView) getView().findViewById(R.id.edt_tags);
        mCorrectBox = (RelativeLayout) view.findViewById(R.id.correct_box);
        mTagEdit = (EditText) view.findViewById(R.id.edt_tag);
        mTagArea = (TableLayout) view.findViewById(R.id.tag_area);
        mTagEdit.setFilters(new InputFilter[]{this.specialCharacterFilter});
        mBtnOk = (Button) view.findViewById(R.id.btn_ok);
        mTagHint = (TextView) view.findViewById(R.id.tag_hint);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mEditGreetingView = (FrameLayout) view.findViewById(R.id.greeting_view);
        mEditAboutMeView = (FrameLayout) view.findViewById(R.id.about_me_view);
        tPhoto = (TextView) view.findViewById(R.id.txt_profile);
        tCountry = (TextView) view.findViewById(R.id.txt_country);
        tLanguage = (TextView) view.findViewById(R.id.txt_language);
        tInterest = (TextView) view.findViewById(R.id.txt_interest);
        tServicePurposes = (TextView) view.findViewById(R.id.txt_service_purposes);
        tGreeting = (TextView) view.findViewById(R.id.txt_greeting);
        tAboutMe = (TextView) view.findViewById(R.id.txt_about_me);
        tInformation = (TextView) view.findViewById(R.id.txt_personal_information);
        ePhoto = (TextView) view.findViewById(R.id.txt_profile_edited);
        eCountry = (TextView) view.findViewById(R.id.txt_country_edited);
        eLanguage = (TextView) view.findViewById(R.id.txt_language_edited);
        eInterest = (TextView) view.findViewById(R.id.txt_interest_edited);
        eServicePurposes = (TextView) view.findViewById(R.id.txt_service_purposes_edited);
        eGreeting = (TextView) view.findViewById(R.id.txt_greeting_edited);
        eAboutMe = (TextView) view.findViewById(R.id.txt_about_me_edited);
        eInformation = (TextView) view.findViewById(R.id.txt_personal_information_edited);
        mEditName = (EditText) view.findViewById(R.id.edt_name);
        mEditAboutMe = (EditText) view.findViewById(R.id.edt_about_me);
        mEditGreeting = (EditText) view.findViewById(R.id.edt_greeting);
        mSpinnerBorn = (Spinner) view.findViewById(R.id.spinner_born);
        mSpinnerLiving = (Spinner) view.findViewById(R.id.spinner_living);
        mChkMeetPeople = (CheckBox) view.findViewById(R.id.chk_meet_people);
        mChkLanguageExchange = (CheckBox) view.findViewById(R.id.chk_language_exchange);
        mChkTranslate = (CheckBox) view.findViewById(R.id.chk_translate);
        mSpinnerTrans1 = (Spinner) view.findViewById(R.id.spinner_trans1);
        mSpinnerTrans2 = (Spinner) view.findViewById(R.id.spinner_trans2);
        mSpinnerTrans3 = (Spinner) view.findViewById(R.id.spinner_trans3);
        mSpinnerPracticeLv = (Spinner) view.findViewById(R.id.spinner_practice_level);
        mSpinnerNative = (Spinner) view.findViewById(R.id.spinner_native);
        mSpinnerPractice = (Spinner) view.findViewById(R.id.spinner_practice);
        mBtnMale = (Button) view.findViewById(R.id.btn_male);
        mBtnFemale = (Button) view.findViewById(R.id.btn_female);
        mTxtBirthDay = (Button) view.findViewById(R.id.btn_birthday);
        mPossibleLang = (LinearLayout) view.findViewById(R.id.possible_lang_container);
        mTxtBirthDay.setOnClickListener(this);
        mTagHint.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mCorrectBox.setOnClickListener(this);
        mTagArea.setOnClickListener(this);
        // Tapping a chip removes that tag and posts the tag change at once. When the last chip
        // goes, the hint comes back in place of the chip view.
        mTag.setOnChipClickListener(new ChipView.OnChipClickListener() {
            public void onChipClick(Chip chip) {
                ProfileAccountFragment.this.mTag.remove(chip);
                ProfileAccountFragment.this.changeTag = true;
                ProfileAccountFragment.this.tInterest.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
                if (ProfileAccountFragment.this.mTag.getChipList().size() < 1) {
                    ProfileAccountFragment.this.mTagHint.setVisibility(View.VISIBLE);
                    ProfileAccountFragment.this.mTag.setVisibility(View.GONE);
                }
            }
        });
        // Picked and captured images go under /cache/pickimage/, the same directory
        // onActivityResult uses for the crop output file.
        mImagePicker = new LocalImagePicker(mActivity, "/cache/pickimage/", true);
        mProgDlg = new ProgressDialog(mActivity);
        mAdapter = new NewProfilePhotoAdapter(mActivity, false);
        mAdapter.setOnPhotoClickListener(this);

        mBackgroundAdapter = new NewProfilePhotoAdapter(mActivity, true);

        // Handles taps in the background list. An id of "0" opens the image-source chooser without
        // the warning dialog used for profile photos, and any other id opens the set-default and
        // delete menu.
        mBackgroundAdapter.setOnPhotoClickListener(new NewProfilePhotoAdapter.OnPhotoItemClickListener() {
            @Override
            public void onPhotoClicked(String photoId) {
                isBackgroundImage = true;
                if (mBackgroundListView.isScrolling()) {
                    if ((photoId).equals("0")) {
                        showGetImageMethod();

                    } else {
                        showHandlePhotoMethod(photoId);
                    }
                }
            }
        });

        mListView = (HorizontalListView) view.findViewById(R.id.horizontal_list);
        mBackgroundListView = (HorizontalListView) view.findViewById(R.id.horizontal_background_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnTouchListener(null);
        mBackgroundListView.setAdapter(mBackgroundAdapter);
        mBackgroundListView.setOnTouchListener(null);
        // The account is read again here after onAttach, so the form reflects the saved state at
        // view creation.
        mAccount = Account.getSavedAccount(mActivity);
        // Debounce for the three text fields: each keystroke restarts this timer, and only three
        // seconds without typing sends one update.
        timer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        };
        // Fills both photo lists from the saved account. isFirstPhoto is still true, so this first
        // call does not mark the photo section as edited.
        refreshPhotos(mAccount);
        // The spinners can only be built once their lists arrive. The country and language
        // runnables run independently, each guarded by a null check on its own list.
        loadNationAndLanguageInfo(new Runnable() {
            public void run() {
                if (ProfileAccountFragment.this.mCountries != null) {
                    initBornLivingSpinner();
                }
            }
        }, new Runnable() {
            public void run() {
                if (ProfileAccountFragment.this.mLanguages != null) {
                    initNativePracticeSpinner();
                    initPossibleLang();
                }
            }
        });

        // initForm fills the fields before any TextWatcher or checkbox listener below is attached,
        // so loading the saved values sets no change flag and sends nothing.
        initForm();
        // Name, greeting and about-me edits set their flag and mark their section, but send
        // nothing themselves; the restarted timer sends them together three seconds after the last
        // keystroke.
        mEditName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProfileAccountFragment.this.changeName = true;
                ProfileAccountFragment.this.tInformation.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.timerReset();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mEditGreeting.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProfileAccountFragment.this.changeGreeting = true;
                ProfileAccountFragment.this.tGreeting.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.timerReset();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mEditAboutMe.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProfileAccountFragment.this.changeAboutMe = true;
                ProfileAccountFragment.this.tAboutMe.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.timerReset();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Born and living share changeNation, so a change in either spinner sends both country
        // codes.
        mSpinnerBorn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection comes from the initial setup, not from the user
                if (ProfileAccountFragment.this.isFirstNation) {
                    ProfileAccountFragment.this.isFirstNation = false;
                    return;
                }
                ProfileAccountFragment.this.changeNation = true;
                ProfileAccountFragment.this.tCountry.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mSpinnerLiving.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstLiving) {
                    ProfileAccountFragment.this.isFirstLiving = false;
                    return;
                }
                ProfileAccountFragment.this.changeNation = true;
                ProfileAccountFragment.this.tCountry.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Purpose checkboxes post at once, with no debounce. The whole purpose list is resent on
        // each change.
        mChkMeetPeople.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        });
        // Uses a click listener rather than a checked-change listener, so only taps mark the
        // purpose changed and setChecked calls do not.
        mChkLanguageExchange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        });
        // This checked-change listener is replaced by the one set further down on the same
        // checkbox, because a CompoundButton keeps only one such listener.
        mChkTranslate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        });
        // All three translation spinners set changeService, so any change resends the purpose list
        // together with the chosen translation languages.
        mSpinnerTrans1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstTrans1) {
                    ProfileAccountFragment.this.isFirstTrans1 = false;
                    return;
                }
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mSpinnerTrans2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstTrans2) {
                    ProfileAccountFragment.this.isFirstTrans2 = false;
                    return;
                }
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mSpinnerTrans3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstTrans3) {
                    ProfileAccountFragment.this.isFirstTrans3 = false;
                    return;
                }
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Final listener for the translate box. Besides posting the purpose change, it shows the
        // row of translation-language spinners only while the box is checked.
        mChkTranslate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfileAccountFragment.this.changeService = true;
                ProfileAccountFragment.this.mPossibleLang.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        });
    }

    /**
     * Stores the host activity and application before onViewCreated, which needs both. The
     * initFocusView argument defaults to 0, meaning no initial focus.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.mActivity = (Activity) activity;
        this.mAccount = Account.getSavedAccount(activity);
        this.mApp = (TalkApp) this.mActivity.getApplication();
        if (getArguments() != null) {
            this.mInitialFocusView = getArguments().getInt("initFocusView", 0);
        }
    }

    /**
     * Copies the saved Account into the form through the setters and the practice-level spinner.
     * If an initial focus id was given and the view exists, focus is requested from a runnable
     * posted on that view 100 ms later. The id must name a view in this layout, because
     * findViewById's result is used without a null check.
     */
    private void initForm() {
        setName(this.mAccount.name);
        setBirthDay(this.mAccount.birthday);
        setGender(this.mAccount.gender);
        setAboutMe(this.mAccount.introduce);
        setGreeting(this.mAccount.greeting);
        setTags(this.mAccount.tags);
        initPracticeSpinner();
        // A purpose string such as "M,T" splits into ["M","T"], which checks the meet-people and
        // translate boxes and leaves language exchange unchecked.
        setPurpose(Splitter.on(",").splitToList(this.mAccount.purpose));
        this.timer.cancel();
        if (!(this.mInitialFocusView == 0 || getView() == null)) {
            final View view = getView().findViewById(this.mInitialFocusView);
            view.postDelayed(new Runnable() {
                public void run() {
                    view.requestFocus();
                }
            }, 100);
        }
    }

    /**
     * Starts both fetches independently. Each success stores its list through setCountries or
     * setLanguages and runs its own runnable, so the country and language spinners may be built in
     * either order. A null country list, or a null or empty language list, shows the network toast
     * and finishes the activity.
     */
    private void loadNationAndLanguageInfo(final Runnable nationRun, final Runnable languageCallback) {
        LocaleUtil.fetchCountry(this.mActivity, new Handler() {
            public void handleMessage(Message message) {
                if (message.obj == null) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    ProfileAccountFragment.this.mActivity.finish();
                    return;
                }
                ProfileAccountFragment.this.setCountries((List<Country>) message.obj, nationRun);
            }
        });
        TranslateExecutor.getLanguages(this.mActivity, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            public void onFetchLanguages(List<LanguagesResource> list) {
                if (list == null || list.isEmpty()) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    ProfileAccountFragment.this.mActivity.finish();
                    return;
                }
                ProfileAccountFragment.this.setLanguages(list, languageCallback);
            }
        });
    }

    /**
     * Clears both selected states and hides the button for the other gender, so only the account's
     * gender button stays visible. "M" in any case counts as male, and any other value, null
     * included, counts as female here.
     */
    public void setGender(String gender) {
        this.mGender = gender;
        this.mBtnMale.setSelected(false);
        this.mBtnFemale.setSelected(false);
        if ("M".equalsIgnoreCase(gender)) {
            this.mBtnFemale.setVisibility(View.GONE);
        } else {
            this.mBtnMale.setVisibility(View.GONE);
        }
    }

    public void setName(String name) {
        this.mEditName.setText(name);
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the default time zone. The Long is unboxed for
     * the Date constructor, so it must not be null.
     */
    public void setBirthDay(Long birthday) {
        this.mBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(birthday));
        this.mTxtBirthDay.setText(this.mBirthday);
    }

    public String getName() {
        return this.mEditName.getText().toString();
    }

    /**
     * An empty or null text gets the empty-outline background, and other text gets the rounded
     * edit background. setBackground needs API 16, so older versions use setBackgroundDrawable.
     */
    public void setAboutMe(String aboutMe) {
        if (TextUtils.isEmpty(aboutMe)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.mEditAboutMeView.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            } else {
                this.mEditAboutMeView.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.mEditAboutMeView.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_edittext_round));
        } else {
            this.mEditAboutMeView.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_edittext_round));
        }
        this.mEditAboutMe.setText(aboutMe);
    }

    /**
     * Same background switch as setAboutMe, using shape_bg_white for non-empty text.
     */
    public void setGreeting(String greeting) {
        if (TextUtils.isEmpty(greeting)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.mEditGreetingView.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            } else {
                this.mEditGreetingView.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.mEditGreetingView.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_bg_white));
        } else {
            this.mEditGreetingView.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_bg_white));
        }
        this.mEditGreeting.setText(greeting);
    }

    /**
     * Null or blank input shows the hint instead of the chip view, with the empty-outline
     * background. Otherwise ChipView.extractHashTagTest turns the string into the chip list.
     */
    public void setTags(String tags) {
        if (tags == null || tags.trim().length() < 1) {
            this.mTagHint.setVisibility(View.VISIBLE);
            this.mTag.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.mTagArea.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            } else {
                this.mTagArea.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_white_empty));
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.mTagArea.setBackground(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_bg_white));
        } else {
            this.mTagArea.setBackgroundDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.shape_bg_white));
        }
        this.mTagHint.setVisibility(View.GONE);
        this.mTag.setVisibility(View.VISIBLE);
        this.mTag.setChipList(ChipView.extractHashTagTest(tags));
    }

    public String getAboutMe() {
        return this.mEditAboutMe.getText().toString();
    }

    public String getGreeting() {
        return this.mEditGreeting.getText().toString();
    }

    /**
     * The chip view's own string form of the current tags; requestAccountUpdate sends it as the
     * tags field.
     */
    public String getTags() {
        return this.mTag.getChipString();
    }

    /**
     * Parses mBirthday back to milliseconds at midnight of that day in the default zone. A string
     * that cannot be parsed yields null, which requestAccountUpdate turns into the text "null"
     * through String.valueOf.
     */
    public Long getBirthDay() {
        try {
            return Long.valueOf(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(this.mBirthday).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getGender() {
        return this.mGender;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_birthday:
                pickBirthday();
                return;
            // Closes the tag input box, hides the keyboard and discards whatever was typed.
            case R.id.btn_cancel:
                this.mTagEdit.clearFocus();
                this.mCorrectBox.setVisibility(View.GONE);
                hideKeyboard(this.mTagEdit);
                this.mTagEdit.setText("");
                return;
            // For the female button the id test falls through to the else branch, so female
            // becomes selected and mGender becomes "F". The gender change is posted at once.
            case R.id.btn_female:
                this.mBtnMale.setSelected(false);
                this.mBtnFemale.setSelected(false);
                if (view.getId() == R.id.btn_male || view.getId() == R.id.male) {
                    this.mBtnMale.setSelected(true);
                } else {
                    this.mBtnFemale.setSelected(true);
                }
                this.changeGender = true;
                this.tInformation.setCompoundDrawablesWithIntrinsicBounds(this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", this.mActivity.getPackageName()), 0, 0, 0);
                this.mGender = (view.getId() == R.id.male || view.getId() == R.id.btn_male) ? "M" : "F";
                requestAccountUpdate(null);
                return;
            // For the male button the id test matches, so male becomes selected and mGender
            // becomes "M" before the update is posted.
            case R.id.btn_male:
                this.mBtnMale.setSelected(false);
                this.mBtnFemale.setSelected(false);
                if (view.getId() == R.id.btn_male || view.getId() == R.id.male) {
                    this.mBtnMale.setSelected(true);
                } else {
                    this.mBtnFemale.setSelected(true);
                }
                this.changeGender = true;
                this.tInformation.setCompoundDrawablesWithIntrinsicBounds(this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", this.mActivity.getPackageName()), 0, 0, 0);
                this.mGender = (view.getId() == R.id.male || view.getId() == R.id.btn_male) ? "M" : "F";
                requestAccountUpdate(null);
                return;
            // Needs at least two characters, and the filter already limits them to letters, digits
            // and underscores. For example "tea" becomes the chip "#tea". Shorter input leaves the
            // box open and unchanged.
            case R.id.btn_ok:
                if (this.mTagEdit.getText().length() >= 2) {
                    this.mTagEdit.clearFocus();
                    this.mTag.add(new Tags("#" + this.mTagEdit.getText()));
                    hideKeyboard(this.mTagEdit);
                    this.mTagHint.setVisibility(View.GONE);
                    this.mTag.setVisibility(View.VISIBLE);
                    this.mCorrectBox.setVisibility(View.GONE);
                    this.mTagEdit.setText("");
                    return;
                }
                return;
            // Fetches favorite tags first. The dialog opens in the callback, which runs on both
            // success and failure. On dismiss the dialog's tag string replaces all chips, picks
            // hint or chips by count and posts the tag change.
            case R.id.tag_area:
            case R.id.tag_hint:
                getFavoriteTags(new Runnable() {
                    public void run() {
                        final HashTagDialog dialog = new HashTagDialog(ProfileAccountFragment.this.mActivity, ProfileAccountFragment.this.mTag.getChipString(), ProfileAccountFragment.this.mFavoriteTag);
                        // The feature must be requested before show().
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialogInterface) {
                                ProfileAccountFragment.this.mTag.setChipList(ChipView.extractHashTagTest(dialog.getTags()));
                                if (ProfileAccountFragment.this.mTag.getChipList().size() > 0) {
                                    ProfileAccountFragment.this.mTagHint.setVisibility(View.GONE);
                                    ProfileAccountFragment.this.mTag.setVisibility(View.VISIBLE);
                                } else {
                                    ProfileAccountFragment.this.mTagHint.setVisibility(View.VISIBLE);
                                    ProfileAccountFragment.this.mTag.setVisibility(View.GONE);
                                }
                                ProfileAccountFragment.this.tInterest.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                                ProfileAccountFragment.this.changeTag = true;
                                ProfileAccountFragment.this.requestAccountUpdate(null);
                            }
                        });
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Builds a DatePicker inside a TalkDialog. The chosen date is stored and posted only when OK
     * is pressed; cancel leaves mBirthday unchanged.
     */
    private void pickBirthday() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DatePicker picker;
        // Devices flagged by VersionChecker get the picker under the Holo light dialog theme
        // instead of the activity's theme.
        if (VersionChecker.isBrokenSamsungDevice()) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this.mActivity, android.R.style.Theme_Holo_Light_Dialog);
            picker = new DatePicker(themeWrapper);
        } else {
            picker = new DatePicker(this.mActivity);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker.setCalendarViewShown(false);
            // Selectable birthdays run from today's day and month 99 years back to the same day 8
            // years back; in year Y that is Y-99 to Y-8.
            Calendar maxDate = Calendar.getInstance();
            Calendar minDate = Calendar.getInstance();
            Calendar c = Calendar.getInstance();
            maxDate.set(Calendar.YEAR, c.get(Calendar.YEAR) - 8);
            minDate.set(Calendar.YEAR, c.get(Calendar.YEAR) - 99);
            picker.setMinDate(minDate.getTimeInMillis());
            picker.setMaxDate(maxDate.getTimeInMillis());
        } else {
            final Calendar calendar = Calendar.getInstance();
            final int minYear = calendar.get(Calendar.YEAR);
            final int minMonth = calendar.get(Calendar.MONTH);
            final int minDay = calendar.get(Calendar.DAY_OF_MONTH);
            picker.init(minYear, minMonth, minDay, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar daySelected = Calendar.getInstance();
                    daySelected.set(year, monthOfYear, dayOfMonth);
                    if (calendar.after(daySelected)) {
                        view.init(minYear, minMonth, minDay, this);
                    }
                }
            });
        }
        // Starts at the stored birthday, or 20 years before today when none is stored. A parse
        // failure is logged and leaves the picker where the setup above put it.
        if (this.mBirthday != null) {
            try {
                Date birthDate = sdf.parse(this.mBirthday);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(birthDate);
                picker.init(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Calendar cal = Calendar.getInstance();
            picker.init(cal.get(Calendar.YEAR) - 20, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        }
        final DatePicker datePicker = picker;

        TalkDialog.Builder builder = new TalkDialog.Builder(this.mActivity);
        builder.setContentView((View) picker);
        builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // clear() zeroes every field first, so only year, month and day carry over. For
                // example, picker month 2, day 5, year 1990 is stored as "1990-03-05", because
                // Calendar months count from 0.
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(Calendar.YEAR, datePicker.getYear());
                cal.set(Calendar.MONTH, datePicker.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                ProfileAccountFragment.this.mBirthday = sdf.format(cal.getTime());
                ProfileAccountFragment.this.mTxtBirthDay.setText(ProfileAccountFragment.this.mBirthday);
                ProfileAccountFragment.this.checkForm();
                ProfileAccountFragment.this.changeBirth = true;
                ProfileAccountFragment.this.tInformation.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                ProfileAccountFragment.this.requestAccountUpdate(null);
            }
        });
        builder.show();
    }

    /**
     * True when at least one purpose box is checked. Otherwise it shows the check_interest toast
     * and returns false.
     */
    public boolean checkForm() {
        if (this.mChkMeetPeople.isChecked() || this.mChkLanguageExchange.isChecked() || this.mChkTranslate.isChecked()) {
            return true;
        }
        Toast.makeText(this.mActivity, R.string.check_interest, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Sent as practiceLevel when the language section changed. The value is the spinner position,
     * which runs in the order of the practice_level array.
     */
    public Integer getLanguageLevel() {
        return Integer.valueOf(this.mSpinnerPracticeLv.getSelectedItemPosition());
    }

    public void setLanguages(List<LanguagesResource> list, Runnable initLang) {
        this.mLanguages = list;
        if (initLang != null) {
            initLang.run();
        }
    }

    public void setCountries(List<Country> list, Runnable initBornLiving) {
        this.mCountries = list;
        if (initBornLiving != null) {
            initBornLiving.run();
        }
    }

    /**
     * Returns the country code at the selected position, or the localized unknown text when
     * nothing is selected. The position indexes mCountries directly because both country spinners
     * use an adapter built from that list in the same order.
     */
    public String getBorn() {
        int pos = this.mSpinnerBorn.getSelectedItemPosition();
        if (this.mCountries == null) {
            setLocation(null);
        }
        if (pos == -1) {
            return this.mActivity.getString(R.string.unknown);
        }
        return this.mCountries.get(pos).getCode();
    }

    /**
     * Unlike getBorn, the no-selection value here is the literal "unknown", and it is returned
     * before the country list is checked.
     */
    public String getLiving() {
        int pos = this.mSpinnerLiving.getSelectedItemPosition();
        if (pos < 0) {
            return "unknown";
        }
        if (this.mCountries == null) {
            setLocation(null);
        }
        return this.mCountries.get(pos).getCode();
    }

    /**
     * Returns the language code at the selected position. The result is "error" when nothing is
     * selected, or when the list is still missing after setLangList is called.
     */
    public String getNativeLang() {
        int pos = this.mSpinnerNative.getSelectedItemPosition();
        if (pos > -1) {
            if (this.mLanguages == null) {
                setLangList(null);
            }
            if (this.mLanguages != null) {
                return this.mLanguages.get(pos).getLanguage();
            }
            return "error";
        }
        return "error";
    }

    public String getPracticeLang() {
        int pos = this.mSpinnerPractice.getSelectedItemPosition();
        if (pos > -1) {
            if (this.mLanguages == null) {
                setLangList(null);
            }
            if (this.mLanguages != null) {
                return this.mLanguages.get(pos).getLanguage();
            }
            return "error";
        }
        return "error";
    }

    /**
     * Codes come out in the fixed order M, L, T, whatever order the boxes were checked in;
     * requestAccountUpdate joins them into a string such as "M,L,T".
     */
    public List<String> getPurpose() {
        List<String> purpose = Lists.newArrayList();
        if (this.mChkMeetPeople.isChecked()) {
            purpose.add("M");
        }
        if (this.mChkLanguageExchange.isChecked()) {
            purpose.add("L");
        }
        if (this.mChkTranslate.isChecked()) {
            purpose.add("T");
        }
        return purpose;
    }

    public void setPurpose(List<String> purpose) {
        if (purpose != null) {
            this.mChkMeetPeople.setChecked(purpose.contains("M"));
            this.mChkLanguageExchange.setChecked(purpose.contains("L"));
            this.mChkTranslate.setChecked(purpose.contains("T"));
        }
    }

    /**
     * Maps each translation spinner to a language code and skips any left on the placeholder. For
     * example, positions 0, 4 and 2 give the codes at list indices 3 and 1, in spinner order. When
     * the list is missing, ret is filled inside the setLangList callback rather than before
     * returning.
     */
    public List<String> getPossibleLang() {
        final List<String> ret = Lists.newArrayList();
        int pos1 = this.mSpinnerTrans1.getSelectedItemPosition();
        int pos2 = this.mSpinnerTrans2.getSelectedItemPosition();
        int pos3 = this.mSpinnerTrans3.getSelectedItemPosition();
        // Position 0 of the translation spinners is the "select" placeholder
        if (this.mLanguages == null) {
            setLangList(new Runnable() {
                public void run() {
                    if (pos1 > 0) {
                        ret.add(ProfileAccountFragment.this.mLanguages.get(pos1 - 1).getLanguage());
                    }
                    if (pos2 > 0) {
                        ret.add(ProfileAccountFragment.this.mLanguages.get(pos2 - 1).getLanguage());
                    }
                    if (pos3 > 0) {
                        ret.add(ProfileAccountFragment.this.mLanguages.get(pos3 - 1).getLanguage());
                    }
                }
            });
        } else {
            if (pos1 > 0) {
                ret.add(this.mLanguages.get(pos1 - 1).getLanguage());
            }
            if (pos2 > 0) {
                ret.add(this.mLanguages.get(pos2 - 1).getLanguage());
            }
            if (pos3 > 0) {
                ret.add(this.mLanguages.get(pos3 - 1).getLanguage());
            }
        }
        return ret;
    }

    /**
     * Selects each spinner at the list index of its code plus one. An unknown code gives -1 + 1 =
     * 0, the placeholder. With only two saved codes, the third get throws, the exception is
     * ignored, and the first two selections stay in place.
     */
    public void setPossibleLang(List<String> values) {
        try {
            this.mSpinnerTrans1.setSelection(findMatchLanguage(values.get(0)) + 1);
            this.mSpinnerTrans2.setSelection(findMatchLanguage(values.get(1)) + 1);
            this.mSpinnerTrans3.setSelection(findMatchLanguage(values.get(2)) + 1);
        } catch (Exception ignore) {
        }
    }

    /**
     * Selects the saved nation and residence by country code, falling back to Locale.US's
     * three-letter code when a code is missing from the list. Both spinners share one adapter, so
     * their positions index mCountries the same way.
     */
    private void initBornLivingSpinner() {
        List<String> countryNames = Lists.transform(this.mCountries, new Function<Country, String>() {
            public String apply(@Nullable Country input) {
                return input.getName();
            }
        });
        int pos = findMatchCountry(this.mAccount.nation);
        if (pos == -1) {
            pos = findMatchCountry(Locale.US.getISO3Country());
        }
        ArrayAdapter<String> countryAdapter = new ArrayAdapter(this.mActivity, R.layout.simple_spinner_item_center, countryNames);
        this.mSpinnerBorn.setAdapter(countryAdapter);
        this.mSpinnerBorn.setSelection(pos);
        pos = findMatchCountry(this.mAccount.lives);
        if (pos == -1) {
            pos = findMatchCountry(Locale.US.getISO3Country());
        }
        this.mSpinnerLiving.setAdapter(countryAdapter);
        this.mSpinnerLiving.setSelection(pos);
    }

    /**
     * A null saved level selects position 0. Choosing position 0 later moves the spinner back to
     * beforePos. That move fires another selection callback, and setting isFirstLangLevel to true
     * makes that callback ignored. For example, going from level 3 to 0 reverts to 3 and sends
     * nothing.
     */
    private void initPracticeSpinner() {
        String[] langLevels =getResources().getStringArray(R.array.practice_level);
        ArrayAdapter<String> levelAdapter = new ArrayAdapter(this.mActivity, R.layout.simple_spinner_item_center, langLevels);
        this.mSpinnerPracticeLv.setAdapter(levelAdapter);
        this.mSpinnerPracticeLv.setSelection(this.mAccount.practiceLevel == null ? 0 : this.mAccount.practiceLevel);
        this.beforePos = this.mAccount.practiceLevel != null ? this.mAccount.practiceLevel : 0;
        this.mSpinnerPracticeLv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstLangLevel) {
                    ProfileAccountFragment.this.isFirstLangLevel = false;
                } else if (i == 0) {
                    // Level 0 cannot be chosen; restore the previous level
                    ProfileAccountFragment.this.mSpinnerPracticeLv.setSelection(ProfileAccountFragment.this.beforePos);
                    ProfileAccountFragment.this.isFirstLangLevel = true;
                } else {
                    ProfileAccountFragment.this.beforePos = i;
                    ProfileAccountFragment.this.changeLanguage = true;
                    ProfileAccountFragment.this.tLanguage.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                    ProfileAccountFragment.this.requestAccountUpdate(null);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Both spinners fall back to Locale.US's language code when the saved one is not in the list.
     * Choosing the language already selected in the other spinner shows the same_language toast
     * and sets no flag. Any other choice posts native language, practice language and level
     * together.
     */
    private void initNativePracticeSpinner() {
        List<String> languageNames = Lists.transform(this.mLanguages, new Function<LanguagesResource, String>() {
            public String apply(@Nullable LanguagesResource input) {
                return input.getName();
            }
        });
        int pos = findMatchLanguage(this.mAccount.nativeLang);
        if (pos == -1) {
            pos = findMatchLanguage(Locale.US.getLanguage());
        }
        ArrayAdapter<String> languageAdapter = new ArrayAdapter(this.mActivity, R.layout.simple_spinner_item_center, languageNames);
        this.mSpinnerNative.setAdapter(languageAdapter);
        this.mSpinnerNative.setSelection(pos);
        pos = findMatchLanguage(this.mAccount.practiceLang);
        if (pos == -1) {
            pos = findMatchLanguage(Locale.US.getLanguage());
        }
        this.mSpinnerPractice.setAdapter(languageAdapter);
        this.mSpinnerPractice.setSelection(pos);
        this.mSpinnerNative.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstNative) {
                    ProfileAccountFragment.this.isFirstNative = false;
                } else if (ProfileAccountFragment.this.mSpinnerPractice.getSelectedItemPosition() == i) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, ProfileAccountFragment.this.mActivity.getString(R.string.same_language), Toast.LENGTH_SHORT).show();
                } else {
                    ProfileAccountFragment.this.changeLanguage = true;
                    ProfileAccountFragment.this.tLanguage.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                    ProfileAccountFragment.this.requestAccountUpdate(null);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.mSpinnerPractice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (ProfileAccountFragment.this.isFirstPractice) {
                    ProfileAccountFragment.this.isFirstPractice = false;
                } else if (ProfileAccountFragment.this.mSpinnerNative.getSelectedItemPosition() == i) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, ProfileAccountFragment.this.mActivity.getString(R.string.same_language), Toast.LENGTH_SHORT).show();
                } else {
                    ProfileAccountFragment.this.changeLanguage = true;
                    ProfileAccountFragment.this.tLanguage.setCompoundDrawablesWithIntrinsicBounds(ProfileAccountFragment.this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", ProfileAccountFragment.this.mActivity.getPackageName()), 0, 0, 0);
                    ProfileAccountFragment.this.requestAccountUpdate(null);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Lists.transform returns a view that does not accept additions, so it is copied into an
     * ArrayList before the placeholder is inserted at position 0. All three translation spinners
     * share this adapter. The row shows when the saved purpose string contains "T".
     */
    private void initPossibleLang() {
        List<String> languageNames = Lists.newArrayList(
                Lists.transform(this.mLanguages, new Function<LanguagesResource, String>() {
                    public String apply(@Nullable LanguagesResource input) {
                        return input.getName();
                    }
                })
        );
        languageNames.add(0, this.mActivity.getString(R.string.select));
        PracticeLangAdapter languageAdapter = new PracticeLangAdapter(this.mActivity, R.layout.simple_spinner_item_center, languageNames);
        this.mSpinnerTrans1.setAdapter(languageAdapter);
        this.mSpinnerTrans2.setAdapter(languageAdapter);
        this.mSpinnerTrans3.setAdapter(languageAdapter);
        Splitter splitter = Splitter.on(",");
        if (this.mAccount.translatableLang != null) {
            setPossibleLang(splitter.splitToList(this.mAccount.translatableLang));
        }
        this.mPossibleLang.setVisibility(this.mAccount.purpose != null && this.mAccount.purpose.contains("T") ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear search that returns the index of the first entry whose code equals the argument, or
     * -1. A null code never matches because equals is called on the entry.
     */
    private int findMatchLanguage(String code) {
        int i = 0;
        for (LanguagesResource lang : this.mLanguages) {
            if (lang.getLanguage().equals(code)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private int findMatchCountry(String code) {
        int i = 0;
        for (Country val : this.mCountries) {
            if (val.getCode().equals(code)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * With no section flag set, it only runs the callback, synchronously. Otherwise it reads every
     * form value, builds a multipart body holding only the flagged sections and posts it. The
     * callback runs only after a non-empty response, never on error. Any flag left set is sent
     * again with the next change.
     */
    public void requestAccountUpdate(final Runnable updateCallback) {
        if (!this.changeName && !this.changeNation && !this.changeLanguage && !this.changeAboutMe && !this.changeGreeting && !this.changeGender && !this.changeBirth && !this.changeTag && !this.changeService) {
            if (updateCallback != null) {
                updateCallback.run();
            }
        } else {
            AutoLoginRequest request;
            String name = getName();
            final String born = getBorn();
            String living = getLiving();
            String nativeLang = getNativeLang();
            String practiceLang = getPracticeLang();
            final String aboutMe = getAboutMe();
            final String greeting = getGreeting();
            String tags = getTags();
            String gender = getGender();
            int languageLevel = getLanguageLevel().intValue();
            List<String> purpose = getPurpose();
            List<String> possibleLang = getPossibleLang();
            // The request is blocked only when the name was edited to blank or whitespace; an
            // unedited name never blocks other changes. Blocking shows empty_name and keeps every
            // flag set.
            if (!TextUtils.isEmpty(name.trim()) || !this.changeName) {
                Joiner joiner = Joiner.on(",");
                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                entity.setCharset(Charsets.UTF_8);
                entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
                // Only the changed fields are sent
                if (this.changeName) {
                    entity.addTextBody("name", name, contentType);
                }
                if (this.changeNation) {
                    entity.addTextBody("nation", born, contentType);
                    entity.addTextBody("lives", living, contentType);
                }
                if (this.changeLanguage) {
                    entity.addTextBody("nativeLang", nativeLang, contentType);
                    entity.addTextBody("practiceLang", practiceLang, contentType);
                    entity.addTextBody("practiceLevel", String.valueOf(languageLevel), contentType);
                }
                if (this.changeAboutMe) {
                    entity.addTextBody("introduce", aboutMe, contentType);
                }
                if (this.changeGreeting) {
                    entity.addTextBody("greeting", greeting, contentType);
                }
                if (this.changeGender) {
                    entity.addTextBody("gender", gender, contentType);
                }
                if (this.changeBirth) {
                    entity.addTextBody("birthday", String.valueOf(getBirthDay()), contentType);
                }
                if (this.changeTag) {
                    entity.addTextBody("tags", tags, contentType);
                }
                // translatableLang is added only when "T" is among the purposes and at least one
                // translation language is chosen; otherwise that field is left out of the body.
                if (this.changeService) {
                    entity.addTextBody("purpose", joiner.join(purpose), contentType);
                    if (purpose.contains("T") && !possibleLang.isEmpty()) {
                        entity.addTextBody("translatableLang", joiner.join(possibleLang), contentType);
                    }
                }
                request = new AutoLoginRequest(this.mActivity, Request.Method.POST, URL_ACCOUNT_UPDATE, entity.build(), new Response.Listener<String>() {
                    public void onResponse(String response) {
                        // An empty response keeps every flag set and shows the network toast when
                        // the activity is still known.
                        if (response == null || TextUtils.isEmpty(response)) {
                            if (ProfileAccountFragment.this.mActivity != null) {
                                Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            return;
                        }
                        // Name, greeting and about-me flags clear only when the field still holds
                        // the text that was sent. For example, if "Hi" was sent and the user has
                        // since typed "Hi!", changeGreeting stays set for the next request.
                        if (ProfileAccountFragment.this.changeName && name.equals(ProfileAccountFragment.this.getName())) {
                            ProfileAccountFragment.this.eInformation.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeName = false;
                        }
                        if (ProfileAccountFragment.this.changeNation) {
                            ProfileAccountFragment.this.eCountry.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tCountry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeNation = false;
                        }
                        if (ProfileAccountFragment.this.changeLanguage) {
                            ProfileAccountFragment.this.eLanguage.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeLanguage = false;
                        }
                        if (ProfileAccountFragment.this.changeGreeting && greeting.equals(ProfileAccountFragment.this.getGreeting())) {
                            ProfileAccountFragment.this.eGreeting.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tGreeting.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeGreeting = false;
                        }
                        if (ProfileAccountFragment.this.changeAboutMe && aboutMe.equals(ProfileAccountFragment.this.getAboutMe())) {
                            ProfileAccountFragment.this.eAboutMe.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tAboutMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeAboutMe = false;
                        }
                        if (ProfileAccountFragment.this.changeGender) {
                            ProfileAccountFragment.this.eInformation.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeGender = false;
                        }
                        if (ProfileAccountFragment.this.changeBirth) {
                            ProfileAccountFragment.this.eInformation.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeBirth = false;
                        }
                        if (ProfileAccountFragment.this.changeTag) {
                            ProfileAccountFragment.this.eInterest.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tInterest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeTag = false;
                        }
                        if (ProfileAccountFragment.this.changeService) {
                            ProfileAccountFragment.this.eServicePurposes.setVisibility(View.VISIBLE);
                            ProfileAccountFragment.this.tServicePurposes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
                            ProfileAccountFragment.this.changeService = false;
                        }
                        // The response text is stored as the saved account before the callback
                        // runs.
                        Account.saveAccount(ProfileAccountFragment.this.mActivity, response);
                        if (updateCallback != null) {
                            updateCallback.run();
                        }
                    }
                }, new Response.ErrorListener() {
                    // A failed request only shows a toast; every flag stays set, so the same
                    // fields go out again with the next change.
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
                TalkApp app = (TalkApp) this.mActivity.getApplication();
                app.getRequestQueue().add(request);
            } else {
                Toast.makeText(this.mActivity, R.string.empty_name, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only when mListView.isScrolling() reports true. Id "0" is the add item: it first shows
     * a dialog that can be switched off per user, through a key built from the user id, and opens
     * the image-source chooser when that dialog is dismissed. Any other id opens the set-default
     * and delete menu.
     */
    public void onPhotoClicked(String photoId) {
        isBackgroundImage = false;
        if (mListView.isScrolling()) {
            if (photoId.equals("0")) {
                DialogUtil.dontShowAgainDialog(this.mActivity, this.mActivity.getString(R.string.pick_photo_warn), "photo_warn" + this.mAccount.userId, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        ProfileAccountFragment.this.showGetImageMethod();
                    }
                });
            } else {
                showHandlePhotoMethod(photoId);
            }
        }
    }

    private void hideKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) this.mActivity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard(View view) {
        ((InputMethodManager) this.mActivity.getSystemService("input_method")).showSoftInput(view, 0);
    }

    /**
     * After the first call, each call marks the photo section with ic_check_sel, then swaps to
     * ic_check_nor and shows the edited label when changePhoto is set. With profilePicList
     * ["12","15"] and no default, the default becomes "12" and the adapter items are
     * ["0","12","15"]. The adapters are refreshed 100 ms later from a posted runnable.
     */
    private void refreshPhotos(Account account) {
        if (!this.isFirstPhoto) {
            this.tPhoto.setCompoundDrawablesWithIntrinsicBounds(this.mActivity.getResources().getIdentifier("ic_check_sel", "drawable", this.mActivity.getPackageName()), 0, 0, 0);
        }
        if (account != null && account.profilePicList != null) {
            List<String> photoSeqNos = Lists.transform(account.profilePicList, new Function<String, String>() {
                public String apply(@Nullable String input) {
                    return String.valueOf(input);
                }
            });
            // A missing default, including the text "null", falls back to the first photo, if any.
            if (account.defaultProfilePic == null || "null".equals(account.defaultProfilePic)) {
                account.defaultProfilePic = !account.profilePicList.isEmpty() ? account.profilePicList.get(0) : null;
            }
            if (account.defaultProfilePic != null) {
                this.mAdapter.setDefaultPhotoId(account.defaultProfilePic);
            }
            // "0" is the "add photo" item shown first
            List<String> options = Lists.newArrayList();
            options.add("0");
            for (String profileSeqNo : photoSeqNos) {
                if (profileSeqNo != null) {
                    options.add(profileSeqNo);
                }
            }
            this.mAdapter.setItems(options);
            this.mListView.postDelayed(new Runnable() {
                public void run() {
                    ProfileAccountFragment.this.mAdapter.notifyDataSetInvalidated();
                    ProfileAccountFragment.this.mAdapter.notifyDataSetChanged();
                }
            }, 100);

            // backgroundPicList is read without a null check, so it must be present whenever
            // profilePicList is.
            List<String> backgroundPhotoSeqNos = Lists.transform(account.backgroundPicList, new Function<String, String>() {
                public String apply(@Nullable String input) {
                    return String.valueOf(input);
                }
            });

            if (account.backgroundPicNm == null || "null".equals(account.backgroundPicNm)) {
                account.backgroundPicNm = !account.backgroundPicList.isEmpty() ? account.backgroundPicList.get(0) : null;
            }
            if (account.backgroundPicNm != null) {
                this.mBackgroundAdapter.setDefaultPhotoId(account.backgroundPicNm);
            }
            List<String> backgroundoptions = Lists.newArrayList();
            backgroundoptions.add("0");
            for (String backgroundSeqNo : backgroundPhotoSeqNos) {
                if (backgroundSeqNo != null) {
                    backgroundoptions.add(backgroundSeqNo);
                }
            }
            this.mBackgroundAdapter.setItems(backgroundoptions);
            this.mBackgroundListView.postDelayed(new Runnable() {
                public void run() {
                    ProfileAccountFragment.this.mBackgroundAdapter.notifyDataSetInvalidated();
                    ProfileAccountFragment.this.mBackgroundAdapter.notifyDataSetChanged();
                }
            }, 100);

            if (this.changePhoto) {
                this.tPhoto.setCompoundDrawablesWithIntrinsicBounds(this.mActivity.getResources().getIdentifier("ic_check_nor", "drawable", this.mActivity.getPackageName()), 0, 0, 0);
                this.ePhoto.setVisibility(View.VISIBLE);
            }
            if (this.isFirstPhoto) {
                this.isFirstPhoto = false;
            }
        }
    }

    /**
     * Item 0 picks from the gallery and item 1 opens the camera. Both start from the parent
     * fragment, so the result is delivered to that fragment.
     */
    private void showGetImageMethod() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this.mActivity);
        builder.setTitle(R.string.select);
        ListView listview = new ListView(this.mActivity);
        List<String> entries = Lists.newArrayList(new String[]{this.mActivity.getString(R.string.from_gallery), this.mActivity.getString(R.string.from_camera)});
        listview.setAdapter(new ArrayAdapter(this.mActivity, android.R.layout.simple_list_item_1, entries));
        builder.setAdapter(new ArrayAdapter(this.mActivity, android.R.layout.simple_list_item_1, entries), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ProfileAccountFragment.this.mImagePicker.pickImage(ProfileAccountFragment.this.getParentFragment());
                        break;
                    case 1:
                        ProfileAccountFragment.this.mImagePicker.cameraCapture(ProfileAccountFragment.this.getParentFragment());
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The entries go into a ListView used as the dialog's view, and item clicks are handled here.
     * The dialog is therefore created first, so the click handler can dismiss it after running
     * set-default for item 0 or delete for item 1.
     */
    private void showHandlePhotoMethod(final String photoId) {
        TalkDialog.Builder builder = new TalkDialog.Builder(this.mActivity);
        builder.setTitle(R.string.select);
        ListView listview = new ListView(this.mActivity);
        List<String> entries = Lists.newArrayList(new String[]{getString(R.string.set_to_default_photo), this.mActivity.getString(R.string.delete)});
        listview.setAdapter(new ArrayAdapter(this.mActivity, android.R.layout.simple_list_item_1, entries));
        builder.setView(listview);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dlg = builder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        ProfileAccountFragment.this.setDefaultPhoto(photoId);
                        break;
                    case 1:
                        ProfileAccountFragment.this.deletePhoto(photoId);
                        break;
                }
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Sends the same id under both keys and lets isBackgroundImage choose the endpoint. Only a
     * response of "true", in any case, counts as success; anything else shows the canceled toast.
     * Success sets changePhoto, refreshes the photo lists from the server, and asks a
     * NewMyPageFragment parent to reload once isFirstPhoto is false.
     */
    private void setDefaultPhoto(String photoId) {
        this.mActivity.setResult(Activity.RESULT_OK);
        clearImageCache();
        showProgressDlg(this.mActivity.getString(R.string.loading), true);
        JSONObject req = new JSONObject();
        try {
            req.put("profileSeqNo", photoId);
            req.put("backgroundPicNm", photoId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest request;
        request = new AutoLoginRequest(this.mActivity, Request.Method.POST, isBackgroundImage ? URL_SET_DEFAULT_BACKGROUND_PHOTO : URL_SET_DEFAULT_PHOTO, req.toString(), new Response.Listener<String>() {
            public void onResponse(String response) {
                ProfileAccountFragment.this.showProgressDlg(null, false);
                Boolean v = Boolean.valueOf(response);
                if (v == null || !v.booleanValue()) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.canceled, Toast.LENGTH_LONG).show();
                    return;
                }
                ProfileAccountFragment.this.changePhoto = true;
                ProfileAccountFragment.this.refreshUserInfo(new Handler() {
                    public void handleMessage(Message msg) {
                        ProfileAccountFragment.this.mAccount = (Account) msg.obj;
                        ProfileAccountFragment.this.refreshPhotos(ProfileAccountFragment.this.mAccount);
                    }
                });
                if (ProfileAccountFragment.this.getParentFragment() instanceof NewMyPageFragment) {
                    if (!ProfileAccountFragment.this.isFirstPhoto) {
                        ((NewMyPageFragment) ProfileAccountFragment.this.getParentFragment()).setReloadMyPage();
                    }
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                ProfileAccountFragment.this.showProgressDlg(null, false);
                Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        TalkApp app = (TalkApp) this.mActivity.getApplication();
        app.getRequestQueue().add(request);
    }

    /**
     * Fetches the account from the server but copies only the four photo fields onto the locally
     * saved account, keeping its other fields. The merged account is saved, stored in mAccount and
     * posted to the handler. Any exception while parsing or saving shows the network toast and the
     * handler is not called.
     */
    public void refreshUserInfo(final Handler handler) {
        AutoLoginRequest request = new AutoLoginRequest(this.mActivity, Request.Method.POST, URL_ACCOUNT_INFO, null, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    Account serverAccount = new Gson().fromJson(response, Account.class);
                    Account acc = Account.getSavedAccount(ProfileAccountFragment.this.mActivity);
                    acc.defaultProfilePic = serverAccount.defaultProfilePic;
                    acc.profilePicList = serverAccount.profilePicList;
                    acc.backgroundPicList = serverAccount.backgroundPicList;
                    acc.backgroundPicNm = serverAccount.backgroundPicNm;
                    Account.saveAccount(ProfileAccountFragment.this.mActivity, new Gson().toJson(acc));
                    ProfileAccountFragment.this.mAccount = acc;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = acc;
                        handler.sendMessage(msg);
                    }
                } catch (Exception ignore) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) this.mActivity.getApplication()).getRequestQueue().add(request);
    }

    /**
     * Queues a Volley ClearCacheRequest on the app's request queue to empty its cache, and evicts
     * every entry from the app's bitmap cache, so photos changed on the server are loaded again.
     */
    private void clearImageCache() {
        RequestQueue queue = this.mApp.getRequestQueue();
        queue.add(new ClearCacheRequest(queue.getCache(), null));
        this.mApp.getBitmapCache().evictAll();
    }

    /**
     * Background ids "1" through "26" are built in: for example "7" is refused and "27" passes.
     * The current default, whether profile or background, is also refused, with a toast. Otherwise
     * the same success and refresh handling as setDefaultPhoto follows, without the parent reload.
     */
    private void deletePhoto(final String photoId) {
        if (this.isBackgroundImage) {
            // Backgrounds 1 to 26 are the built-in defaults and cannot be deleted
            boolean isDefaultPhoto = false;
            for (int i = 1; i < 27; i++) {
                if (String.valueOf(i).equals(photoId)) {
                    isDefaultPhoto = true;
                    break;
                }
            }
            if (photoId.equals(this.mAccount.backgroundPicNm) || isDefaultPhoto) {
                Toast.makeText(this.mActivity, R.string.cannot_delete_default_photo, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (photoId.equals(this.mAccount.defaultProfilePic)) {
            Toast.makeText(this.mActivity, R.string.cannot_delete_default_photo, Toast.LENGTH_LONG).show();
            return;
        }
        this.mActivity.setResult(Activity.RESULT_OK);
        clearImageCache();
        showProgressDlg(getString(R.string.deleting), true);
        JSONObject req = new JSONObject();
        try {
            req.put("profileSeqNo", photoId);
            req.put("backgroundPicNm", photoId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        AutoLoginRequest request;
        request = new AutoLoginRequest(this.mActivity, Request.Method.POST, isBackgroundImage ? URL_DELETE_BACKGROUND_PHOTO : URL_DELETE_PHOTO, req.toString(), new Response.Listener<String>() {
            public void onResponse(String response) {
                ProfileAccountFragment.this.showProgressDlg(null, false);
                Boolean v = Boolean.valueOf(response);
                if (v == null || !v.booleanValue()) {
                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.canceled, Toast.LENGTH_LONG).show();
                    return;
                }
                ProfileAccountFragment.this.changePhoto = true;
                ProfileAccountFragment.this.refreshUserInfo(new Handler() {
                    public void handleMessage(Message msg) {
                        ProfileAccountFragment.this.refreshPhotos((Account) msg.obj);
                    }
                });
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                ProfileAccountFragment.this.showProgressDlg(null, false);
                Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        TalkApp app = (TalkApp) this.mActivity.getApplication();
        app.getRequestQueue().add(request);
    }

    /**
     * Clears both caches, then redraws the profile list only; the background adapter is not
     * notified here.
     */
    public void setImageCacheClear() {
        clearImageCache();
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the dialog with the given message, or dismisses it when isShow is false, in which case
     * the message is ignored.
     */
    private synchronized void showProgressDlg(String message, boolean isShow) {
        if (isShow) {
            this.mProgDlg.setMessage(message);
            this.mProgDlg.show();
        } else {
            this.mProgDlg.dismiss();
        }
    }

    /**
     * A crop result with RESULT_OK uploads the cropped file named in the intent. Any other result
     * goes to the image picker. A picked file is sent to ImageCropActivity with a new temp output
     * file, and that activity's result comes back here with REQ_CODE_CROP.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_CROP && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("image_output_file_path");
            uploadPhoto(new File(filePath));
            return;
        }
        this.mImagePicker.handleResult(requestCode, resultCode, data, new LocalImagePicker.OnImagePickedListener() {
            public void onImagePicked(File imageFile) {
                if (imageFile == null) {
                    if (ProfileAccountFragment.this.mActivity != null) {
                        Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    File tempImageFile = LocalImagePicker.createTempImageFile(new File(ProfileAccountFragment.this.mActivity.getFilesDir(), "/cache/pickimage/"));
                    Intent cropIntent = new Intent(ProfileAccountFragment.this.mActivity, ImageCropActivity.class);
                    cropIntent.putExtra("image_input_file_path", imageFile.getAbsolutePath());
                    cropIntent.putExtra("image_output_file_path", tempImageFile.getAbsolutePath());
                    // Backgrounds are cropped at 1080:450, which is 2.4:1, and profile photos at
                    // 450:450, which is square.
                    cropIntent.putExtra("fix_aspect_ratio", true);
                    if (isBackgroundImage) {
                        cropIntent.putExtra("fix_aspect_ratio", true);
                        cropIntent.putExtra("aspectX", 1080);
                        cropIntent.putExtra("aspectY", 450);
                    } else {
                        cropIntent.putExtra("fix_aspect_ratio", true);
                        cropIntent.putExtra("aspectX", 450);
                        cropIntent.putExtra("aspectY", 450);
                    }
                    startActivityForResult(cropIntent, REQ_CODE_CROP);
                }
            }
        });
    }

    /**
     * Shows a progress dialog while the device location is requested, then posts coordinates and
     * the image as multipart. Success refreshes the photo lists and shows the photo_examine toast.
     * Failure retries through this same method, so each retry asks for the location again.
     */
    private void uploadPhoto(final File photo) {
        if (this.mActivity != null) {
            this.mActivity.setResult(Activity.RESULT_OK);
            clearImageCache();
            showProgressDlg(this.mActivity.getString(R.string.uploading), true);
            LocaleUtil.requestLocationInfo(this.mActivity, new LocaleUtil.OnLocationInfoListener() {
                public void onLocationReceived(Address addr) {
                    if (ProfileAccountFragment.this.mActivity != null) {
                        ProfileAccountFragment.this.showProgressDlg(null, false);
                        final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                        entity.setCharset(Charsets.UTF_8);
                        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
                        if (addr != null) {
                            entity.addTextBody("latitude", String.valueOf(addr.getLatitude()), contentType);
                            entity.addTextBody("longitude", String.valueOf(addr.getLongitude()), contentType);
                        }
                        // The img part is added only when the file exists; otherwise the request
                        // carries only the coordinates, or nothing when no address was found.
                        if (photo != null && photo.exists()) {
                            entity.addPart("img", new FileBody(photo));
                        }
                        final ProgressBarDialog dlg = new ProgressBarDialog(ProfileAccountFragment.this.mActivity);
                        dlg.setTitle(ProfileAccountFragment.this.getString(R.string.info));
                        dlg.setMessage(ProfileAccountFragment.this.getString(R.string.uploading));
                        // Cancel stops every request tagged with this dialog; the upload request
                        // receives that tag below.
                        dlg.setOnCanceledListener(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((TalkApp) ProfileAccountFragment.this.mActivity.getApplication()).getRequestQueue().cancelAll(dlg);
                                dialog.dismiss();
                            }
                        });
                        AutoLoginRequest request;
                        request = new AutoLoginRequest(ProfileAccountFragment.this.mActivity, Request.Method.POST,
                                isBackgroundImage ? URL_UPLOAD_BACKGROUND_PHOTO : URL_UPLOAD_PHOTO, entity.build(), new Response.Listener<String>() {
                            public void onResponse(String response) {
                                if (ProfileAccountFragment.this.mActivity != null) {
                                    dlg.dismiss();
                                    Boolean v = Boolean.valueOf(response);
                                    if (v == null || !v.booleanValue()) {
                                        Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.canceled, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    ProfileAccountFragment.this.changePhoto = true;
                                    ProfileAccountFragment.this.refreshUserInfo(new Handler() {
                                        public void handleMessage(Message msg) {
                                            ProfileAccountFragment.this.refreshPhotos((Account) msg.obj);
                                            ProfileAccountFragment.this.showPhotoUploadCompleted();
                                        }
                                    });
                                }
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                if (ProfileAccountFragment.this.mActivity != null) {
                                    // Each retry waits 100 ms and starts over from the location
                                    // request. RETRY_COUNT counts retries for this fragment
                                    // instance, so after five failures in total the dialog closes
                                    // and the error toast shows.
                                    if (ProfileAccountFragment.this.RETRY_COUNT < ProfileAccountFragment.this.MAX_RETRY_COUNT) {
                                        ProfileAccountFragment.this.RETRY_COUNT++;
                                        dlg.dismiss();
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                ProfileAccountFragment.this.uploadPhoto(photo);
                                            }
                                        }, ProfileAccountFragment.this.RETRY_DELAY);
                                        return;
                                    }
                                    dlg.dismiss();
                                    Toast.makeText(ProfileAccountFragment.this.mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The bar's maximum is the body length in bytes, and the sent-byte counts
                        // drive it. The listener may be called off the UI thread, so updates are
                        // posted to it. Once all bytes are sent, the message changes to loading
                        // while the response is awaited.
                        dlg.setMax((int) request.getContentLength());
                        request.setTag(dlg);
                        request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
                            public void onContentSent(final int sent, final int total) {
                                if (ProfileAccountFragment.this.mActivity != null) {
                                    ProfileAccountFragment.this.mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (dlg != null && dlg.isShowing()) {
                                                dlg.setProgress(sent);
                                                if (sent >= total) {
                                                    dlg.setMessage(ProfileAccountFragment.this.getString(R.string.loading));
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        dlg.show();
                        ((TalkApp) ProfileAccountFragment.this.mActivity.getApplication()).getRequestQueue().add(request);
                    }
                }
            });
        }
    }

    /**
     * Shown only after a successful upload and refresh; skipped when the activity is no longer
     * known.
     */
    private void showPhotoUploadCompleted() {
        if (this.mActivity != null) {
            Toast.makeText(this.mActivity, R.string.photo_examine, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel followed by start restarts the full three seconds. For example, keystrokes at 0 s, 1
     * s and 2.5 s send one request at about 5.5 s.
     */
    private void timerReset() {
        this.timer.cancel();
        this.timer.start();
    }

    /**
     * Runs the callback on both success and failure, so the tag dialog opens either way. A failure
     * keeps the previous mFavoriteTag.
     */
    private void getFavoriteTags(final Runnable runnable) {
        AutoLoginRequest request = new AutoLoginRequest(this.mActivity, Request.Method.POST, URL_FAVORITE_TAG, null, new Response.Listener<String>() {
            public void onResponse(String response) {
                ProfileAccountFragment.this.mFavoriteTag = response;
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        ((TalkApp) this.mActivity.getApplication()).getRequestQueue().add(request);
    }

    /**
     * Hides the keyboard unless the host is ProfileActivity, and stops the debounce timer. Text
     * edits made less than three seconds before the pause keep their flags and are sent with the
     * next update.
     */
    public void onPause() {
        if (!(this.mActivity instanceof ProfileActivity)) {
            hideKeyboard(this.mActivity.getCurrentFocus());
        }
        this.timer.cancel();
        super.onPause();
    }

    /**
     * Reloads only the photo fields from the server and rebuilds both photo lists from the merged
     * account.
     */
    public void reloadPhoto() {
        refreshUserInfo(new Handler() {
            public void handleMessage(Message msg) {
                ProfileAccountFragment.this.mAccount = (Account) msg.obj;
                ProfileAccountFragment.this.refreshPhotos(ProfileAccountFragment.this.mAccount);
            }
        });
    }

    /**
     * Adapter for the translation spinners. The placeholder at position 0 is drawn in the
     * text_date color in the closed spinner view, and every other position uses the default look.
     */
    public class PracticeLangAdapter extends ArrayAdapter<String> {
        public PracticeLangAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The placeholder item is drawn in a dimmer color
            if (position == 0) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(ProfileAccountFragment.this.getResources().getColor(R.color.text_date));
                }
                return v;
            }
            return super.getView(position, convertView, parent);
        }
    }
}
