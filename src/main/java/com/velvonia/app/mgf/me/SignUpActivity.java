/*
 * Runs a sign-up screen that hosts one OneSignUpFragment, prefills it from a social-network
 * account when the stored account type is "F" or "G", checks the form and posts it as a multipart
 * upload. onCreate builds the fragment and starts requestSnsAccount, whose listener stores
 * mAccount and pushes name, gender, email and a downloaded profile picture into the fragment. When
 * signup is called, formCheck checks the fragment's values in order and calls requestSignUp only
 * if all pass. requestSignUp reads mAccount, mExistBirthDay and mLoggedIdAccountType, sends the
 * request through the application's Volley queue and retries failures after a short delay. On
 * success it writes preferences and opens MainActivity.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.HttpEntityRequest;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.google.api.client.util.Lists;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.TextUtils;

public class SignUpActivity extends TalkActionBarActivity {

    private static final String URL_REGISTER = "https://api.signup.example:9002/user/registration";
    /**
     * Holds every form field and the tab state. It is created in onCreate before requestSnsAccount
     * runs, so the SNS listener and every later method can write to it.
     */
    private OneSignUpFragment mFragment;

    /**
     * Read from preferences, with "A" used when nothing is stored. It decides whether
     * requestSnsAccount fetches a social account, is sent as snsType, and decides whether the
     * per-email boolean preference is written after success.
     */
    private String mLoggedIdAccountType;
    /**
     * Parsed from the SNS response. It stays null when no lookup runs or the lookup fails, which
     * is why requestSignUp checks it before reading the social IDs.
     */
    private Account mAccount;

    /**
     * True only when the intent's default_tab is TAB_POLICY. It chooses which tab onBackPress
     * treats as the first page.
     */
    private boolean isKorean = false;

    /**
     * Set when the SNS account carries a birthday. requestSignUp then sends mAccount.birthday
     * instead of the fragment's value.
     */
    private boolean mExistBirthDay = false;
    /**
     * Set when an "F" or "G" lookup returns no email. After a successful sign-up, the stored
     * account type is then reset to "A".
     */
    private boolean mIsNoMailFaceBook = false;

    /**
     * Failed uploads are retried while mRetryCount is below this, so an instance makes at most
     * four attempts: the first plus three retries. The counter only grows, so this budget is
     * shared by every requestSignUp call in this activity.
     */
    private static int MAX_RETRY_COUNT = 3;
    private int mRetryCount = 0;
    /**
     * Delay in milliseconds before a retry is posted to the main looper.
     */
    private final long RETRY_DELAY = 100;

    /**
     * Public validation result codes. VALID_OK is zero, and each failure kind has its own value
     * from 1 to 8.
     */
    public static final int INVALID_NATIVE_LANG = 1;
    public static final int INVALID_PRACTICE_LANG = 2;
    public static final int INVALID_LANGUAGE_LEVEL = 3;
    public static final int INVALID_NATION_CODE = 4;
    public static final int INVALID_SAME_LANGUAGE = 5;
    public static final int INVALID_BIRTHDAY = 6;
    public static final int INVALID_GENDER = 7;
    public static final int INVALID_IMAGE = 8;
    public static final int VALID_OK = 0;

    /**
     * Read from the "rejoin" extra. When true, a successful sign-up also stores
     * pref_key_bool_drop_flag as true.
     */
    private boolean mIsRejoinFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Arguments are set only when an intent exists. The same default_tab extra, which defaults
        // to TAB_SIGNUP, both fixes isKorean and is passed on so the fragment opens on that tab.
        Intent intent = getIntent();
        mFragment = new OneSignUpFragment();
        if (intent != null) {
            Bundle extras = new Bundle();
            isKorean = (intent.getIntExtra("default_tab", OneSignUpFragment.TAB_SIGNUP) == OneSignUpFragment.TAB_POLICY);
            mIsRejoinFlag = intent.getBooleanExtra("rejoin", false);
            extras.putInt("default_tab", intent.getIntExtra("default_tab", OneSignUpFragment.TAB_SIGNUP));
            mFragment.setArguments(extras);
        }

        // Loaded before requestSnsAccount because that call branches on it. With the default "A",
        // no SNS lookup happens.
        mLoggedIdAccountType = (String) Pref.load(this, "pref_key_str_account_type", "A");

        requestSnsAccount(mLoggedIdAccountType);

        // Using replace rather than add keeps exactly one fragment in content_container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, mFragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Results are forwarded so the fragment's own onActivityResult receives the results of
        // activities started through this host.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back and the toolbar home button share onBackPress, so both step back through
        // the tabs before leaving.
        onBackPress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here. Returning true only configures the action bar to show the up
        // arrow with the ic_ab_back drawable.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    private void refreshMenu(Menu menu) {
        supportInvalidateOptionsMenu();
    }

    /**
     * Steps one tab back, or finishes on the first tab of the flow. With isKorean the flow starts
     * at TAB_POLICY, otherwise at TAB_SIGNUP, so pressing back on that tab closes the activity
     * instead of calling setPage with curTab - 1.
     */
    private void onBackPress() {
        int curTab = mFragment.getCurrentTab();
        if (isKorean) {
            if (curTab == OneSignUpFragment.TAB_POLICY) {
                finish();
            } else {
                mFragment.setPage(curTab - 1, false);
            }
        } else {
            if (curTab == OneSignUpFragment.TAB_SIGNUP) {
                finish();
            } else {
                mFragment.setPage(curTab - 1, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("SignUpActivity", "onSelected:" + item.getItemId());

        switch (item.getItemId()) {
            // The sign_up item acts only on the policy tab. It advances to TAB_SIGNUP when the
            // fragment reports agreement and otherwise shows the not_agree toast. On other tabs it
            // does nothing here before falling through to super.
            case R.id.sign_up:
                if (mFragment.getCurrentTab() == OneSignUpFragment.TAB_POLICY) {
                    if (mFragment.getAgreePolicy()) {
                        mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, true);
                    } else {
                        Toast.makeText(this,
                                getString(R.string.not_agree),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                break;
            case android.R.id.home:
                onBackPress();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and posts the registration request from the fragment's fields plus SNS data. It is
     * called from formCheck after the checks pass and again from the error listener for each
     * retry, rebuilding the whole body each time.
     */
    private void requestSignUp() {
        setLoading(true);

        final String imagePath = mFragment.getImagePath();
        final String name = mFragment.getName();
        // A birthday from the SNS account wins over the fragment's. String.valueOf on a null Long
        // yields the text "null", which is what would be sent if the chosen source is null.
        final Long birthDay = mExistBirthDay ? mAccount.birthday : mFragment.getBirthDay();
        final String gender = mFragment.getGender();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String nation = mFragment.getNation();
        final String nativeLang = mFragment.getNativeLang();
        final String practiceLang = mFragment.getPracticeLang();
        final String practiceLevel = mFragment.getPracticeLevel();
        final String email = mFragment.getEmail();
        final String tempPw = mFragment.getPassword();

        // The list always holds two entries, so both isEmpty checks below pass: interest gets "M"
        // and purpose gets the joined "M,L".
        List<String> purpose = Lists.newArrayList();
        purpose.add("M");
        purpose.add("L");
        Joiner joiner = Joiner.on(",");

        // Text parts use UTF-8 in browser-compatible mode, and every text field shares the same
        // text/plain UTF-8 content type.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        final ContentType texType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
        builder.addTextBody("name", name, texType);
        builder.addTextBody("gender", gender, texType);
        builder.addTextBody("birthday", String.valueOf(birthDay), texType);
        builder.addTextBody("nation", nation, texType);
        builder.addTextBody("nativeLang", nativeLang, texType);
        builder.addTextBody("practiceLang", practiceLang, texType);
        builder.addTextBody("practiceLevel", practiceLevel, texType);
        builder.addTextBody("email", email, texType);
        // The lives field receives the same nation value as the nation field.
        builder.addTextBody("lives", nation, texType);
        builder.addTextBody("timeZone", TimeZone.getDefault().getID(), texType);
        builder.addTextBody("deviceId", UniqueDeviceId.get(this), texType);

        // The password is sent only when the fragment returns a non-null value. formCheck already
        // calls length() on it, so on the checked path it is present.
        if (tempPw != null) {
            builder.addTextBody("password", tempPw, texType);
        }
        builder.addTextBody("snsType", mLoggedIdAccountType, texType);

        // Social IDs are attached only when an SNS lookup succeeded. The fragment's email and name
        // are sent either way.
        if (mAccount != null) {
            if (mAccount.facebookId != null) {
                builder.addTextBody("facebookId", mAccount.facebookId, texType);
            }
            if (mAccount.plusId != null) {
                builder.addTextBody("googleId", mAccount.plusId, texType);
            }
        }

        // The image goes as a file part named img only when a path exists. formCheck rejects an
        // empty path before this point.
        if (!TextUtils.isEmpty(imagePath)) {
            builder.addPart("img", new FileBody(new File(imagePath)));
        }

        // The device's line number is added only when TelephonyManager returns one.
        String phoneNumber = tm.getLine1Number();
        if (phoneNumber != null) {
            builder.addTextBody("phone", phoneNumber, texType);
        }
        if (!purpose.isEmpty()) {
            builder.addTextBody("interest", purpose.get(0), texType);
        }
        if (!purpose.isEmpty()) {
            builder.addTextBody("purpose", joiner.join(purpose), texType);
        }

        builder.addTextBody("osFlag", "AND", texType);

        // The version field is added only when the package lookup succeeds. A
        // NameNotFoundException leaves the field out entirely.
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
            builder.addTextBody("version", String.valueOf(version), texType);
        } catch (PackageManager.NameNotFoundException ignored) { }

        // The dialog doubles as the request tag set below. Cancelling it calls cancelAll with that
        // tag, which removes this upload from the shared queue.
        final ProgressBarDialog dlg = new ProgressBarDialog(this);
        dlg.setTitle(getString(R.string.info));
        dlg.setMessage(getString(R.string.uploading));
        dlg.setOnCanceledListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                ((TalkApp) getApplication()).getRequestQueue().cancelAll(dlg);
                dialog.dismiss();
            }
        });

        HttpEntityRequest request = new HttpEntityRequest(Request.Method.POST, URL_REGISTER, builder.build(),
                new Response.Listener<String>() {

                    // The plain text bodies "EMAIL_EXIST" and "BLACKLIST_DEVICE" are error replies
                    // shown both inline and as a toast. Any other non-empty body is handed to
                    // Account.saveAccount, and only when that returns true are preferences written
                    // and MainActivity opened.
                    public void onResponse(String response) {
                        dlg.dismiss();
                        if ("EMAIL_EXIST".equals(response)) {
                            mFragment.setInvalidMessage(getString(R.string.already_exist_email), true);
                            Toast.makeText(SignUpActivity.this,
                                    R.string.already_exist_email,
                                    Toast.LENGTH_LONG
                            ).show();
                            setLoading(false);
                        } else if ("BLACKLIST_DEVICE".equals(response)) {
                            mFragment.setInvalidMessage(getString(R.string.black_listed_device), true);
                            Toast.makeText(SignUpActivity.this,
                                    R.string.black_listed_device,
                                    Toast.LENGTH_LONG
                            ).show();
                            setLoading(false);
                        } else {
                            mFragment.setInvalidMessage("", false);
                            if (TextUtils.isEmpty(response)) {
                                Toast.makeText(SignUpActivity.this,
                                        R.string.unknown_error,
                                        Toast.LENGTH_LONG
                                ).show();
                            } else if (!Account.saveAccount(SignUpActivity.this, response)) {
                                Toast.makeText(SignUpActivity.this,
                                        R.string.network_unstable,
                                        Toast.LENGTH_LONG
                                ).show();
                            } else {
                                // An "F" or "G" user without an email signed up with a typed
                                // address, so the stored type becomes "A".
                                if (mIsNoMailFaceBook) {
                                     Pref.save(SignUpActivity.this,
                                     "pref_key_str_account_type", "A");
                                }
                                Toast.makeText(SignUpActivity.this,
                                        R.string.registered,
                                        Toast.LENGTH_LONG
                                ).show();
                                Pref.save(SignUpActivity.this,
                                        "pref_key_str_account_email",
                                        email
                                );
                            // The password is stored Base64-encoded from its UTF-8 bytes, and only
                            // when it is non-empty.
                            if (tempPw != null && !tempPw.isEmpty()) {
                                Pref.save(SignUpActivity.this,
                                        "pref_key_str_account_pw",
                                        Base64.encodeToString(tempPw.getBytes(Charsets.UTF_8),
                                                Base64.DEFAULT)
                                );
                            }
                            // The same email is stored under both the account and the facebook
                            // email keys, and auto login is then switched on.
                            Pref.save(SignUpActivity.this,
                                    "pref_key_str_facebook_email",
                                    email
                            );
                            Pref.save(SignUpActivity.this,
                                    "pref_key_bool_auto_login_enabled",
                                    true
                            );
                            if (mIsRejoinFlag) {
                                Pref.save(SignUpActivity.this,
                                        "pref_key_bool_drop_flag",
                                        true
                                );
                            }
                            // Only for type "A" is a per-email boolean, keyed as pref_key_bool__
                            // followed by the address, stored as false.
                            if ("A".equalsIgnoreCase(
                                    mLoggedIdAccountType)) {
                                Pref.save(SignUpActivity.this,
                                        "pref_key_bool__" + email,
                                        false
                                );
                            }
                            setLoading(false);
                            startMainActivity();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    // Each failure dismisses the dialog, and a retry posts requestSignUp on the
                    // main looper after RETRY_DELAY, which builds a fresh dialog and request.
                    // Failures seen with the count at 0, 1 and 2 raise it to 1, 2 and 3 and retry.
                    // The fourth failure sees 3, which is not below MAX_RETRY_COUNT, so it shows
                    // network_unstable instead.
                    public void onErrorResponse(VolleyError error) {
                        dlg.dismiss();
                        error.printStackTrace();
                        if (mRetryCount < MAX_RETRY_COUNT) {
                            mRetryCount++;
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestSignUp();
                                }
                            }, RETRY_DELAY);
                        } else {
                            Toast.makeText(SignUpActivity.this,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT
                            ).show();
                            setLoading(false);
                        }
                    }
                });

        // The progress maximum is the entity length cast to int, matching the sent counts reported
        // by the listener below.
        dlg.setMax((int) request.getContentLength());
        request.setTag(dlg);
        request.setOnContentSentListener(new HttpEntityRequest.OnContentSentListener() {
            public void onContentSent(int sent, int total) {
                // Once sent reaches total, the body has been written and the message switches to
                // loading while the server reply is awaited.
                dlg.setProgress(sent);
                if (sent >= total) {
                    dlg.setMessage(getString(R.string.loading));
                }
            }
        });

        dlg.show();
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Opens MainActivity with passed_splash and first_launch set, reports RESULT_OK to any caller
     * that started this activity for a result, and closes the sign-up screen.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("passed_splash", true);
        intent.putExtra("first_launch", true);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only account types "F" and "G" trigger a lookup through
     * SnsRequestActivity.getCurrentUserAccount with the same type. Any other value just clears
     * loading.
     */
    private void requestSnsAccount(String accountType) {
        setLoading(true);

        SnsRequestActivity.OnSnsResponseListener listener = new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String type, int requestCode, int resultCode, String data) {
                // On RESULT_OK the data string is parsed with Gson into Account. Name and gender
                // go straight into the fragment, while a birthday only sets mExistBirthDay so that
                // requestSignUp reads it from mAccount later.
                if (resultCode == RESULT_OK) {
                    mAccount = new Gson().fromJson(data, Account.class);
                    if (mAccount.name != null) {
                        mFragment.setName(mAccount.name);
                    }
                    if (mAccount.birthday != null) {
                        mExistBirthDay = true;
                    }
                    if (mAccount.gender != null) {
                        mFragment.setGender(mAccount.gender);
                    }
                    // For "F" and "G", a returned email is filled in and locked, while a missing
                    // or empty one leaves the field editable and sets mIsNoMailFaceBook. Other
                    // types keep the field editable.
                    if ("F".equals(type) || "G".equals(type)) {
                        if (mAccount == null ||
                                 mAccount.email ==  null ||
                                 mAccount.email.isEmpty()) {
                            mFragment.setEmailEnabled(true);
                            mIsNoMailFaceBook = true;
                        } else {
                            mFragment.setEmail(mAccount.email);
                            mFragment.setEmailEnabled(false); // set false disable
                        }
                    } else {
                        mFragment.setEmailEnabled(true);
                    }
                    // A profile thumbnail URL starts the image download with cached redirects
                    // allowed.
                    if (mAccount.profileThumb != null) {
                        sendRedirectImageRequest(
                                mAccount.profileThumb, true
                        );
                    }
                } else {
                    Toast.makeText(SignUpActivity.this,
                            R.string.cannot_load_account_info,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        };

        if ("F".equals(accountType)) {
            SnsRequestActivity.getCurrentUserAccount(this, "F", listener);
        } else if ("G".equals(accountType)) {
            SnsRequestActivity.getCurrentUserAccount(this, "G", listener);
        } else {
            setLoading(false);
        }
    }

    private synchronized void setLoading(boolean loading) {
    }

    /**
     * Downloads the image at url and saves it as the fragment's profile picture. The first call
     * allows cached redirects. If the response reports a cached redirect, the method calls itself
     * again with recursive set to false.
     */
    private void sendRedirectImageRequest(final String url, boolean recursive) {
        // Any exception while building or starting the download is printed and otherwise ignored,
        // which leaves the profile image as it was.
        try {
            ImageRequest req = new ImageRequest.Builder(this, Uri.parse(url))
                    .setAllowCachedRedirects(recursive)
                    .setCallerTag(this)
                    .setCallback(
                            new ImageRequest.Callback() {
                                @Override
                                public void onCompleted(ImageResponse response) {
                                    if (response != null) {
                                        final Bitmap bitmap = response.getBitmap();
                                        if (bitmap != null) {
                                            // Compressing and writing the bitmap runs on a new
                                            // thread, saving a JPEG at quality 100 under
                                            // cache/pickimage in the app's files directory. Only
                                            // the step that sets the path touches the fragment,
                                            // and it is posted back with runOnUiThread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    File cacheDir = new File(getFilesDir(), "/cache/pickimage/");
                                                    final File file = LocalImagePicker.createTempImageFile(cacheDir);
                                                    final File savedFile = Bitmaps.saveBitmapAsFile(
                                                            bitmap,
                                                            file.getAbsolutePath(),
                                                            Bitmap.CompressFormat.JPEG,
                                                            100, true);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setImagePath(savedFile.getAbsolutePath());
                                                            setLoading(false);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                        if (response.isCachedRedirect()) {
                                            sendRedirectImageRequest(url, false);
                                        }
                                    }
                                }
                            }).build();
            ImageDownloader.downloadAsync(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the path to the fragment. It is reached from the UI-thread runnable after a downloaded
     * profile picture is saved.
     */
    public void setImagePath(String filePath) {
        mFragment.setImagePath(filePath);
    }

    /**
     * Checks run in order and stop at the first failure, showing both an inline message and a
     * toast. Email, password and name failures jump to the sign-up page. Image, birthday and gender
     * failures leave the page unchanged.
     */
    private void formCheck() {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mFragment.getEmail()).matches()) {
            mFragment.setInvalidMessage(getString(R.string.invalid_email_type), true);
            Toast.makeText(this, R.string.invalid_email_type, Toast.LENGTH_SHORT).show();
            mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, false);
            return;
        }
        // The minimum length is 8, so a seven-character password fails here.
        if (mFragment.getPassword().length() < 8) {
            mFragment.setInvalidMessage(getString(R.string.too_short_password), true);
            Toast.makeText(this, R.string.too_short_password, Toast.LENGTH_SHORT).show();
            mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, false);
            return;
        }
        // The repeat field must match exactly, including case.
        if (!mFragment.getPassword().equals(mFragment.getPasswordRepeat())) {
            mFragment.setInvalidMessage(getString(R.string.password_repeat_not_same), true);
            Toast.makeText(this, R.string.password_repeat_not_same, Toast.LENGTH_SHORT).show();
            mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, false);
            return;
        }
        String mName = mFragment.getName();
        // The name is trimmed only for this test, so a name made only of spaces counts as empty.
        if (TextUtils.isEmpty(mName.trim())) {
            mFragment.setInvalidMessage(getString(R.string.empty_name), true);
            Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT).show();
            mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, false);
            return;
        }

        // Reserved name is rejected like an empty one
        if ("correction_requestor".equals(mName)) {
            // The comparison is exact and uses the untrimmed name.
            mFragment.setInvalidMessage(getString(R.string.empty_name), true);
            Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT).show();
            mFragment.setPage(OneSignUpFragment.TAB_SIGNUP, false);
            return;
        }

        // The path may come from the user through the fragment or from the SNS download saved by
        // sendRedirectImageRequest.
        if (TextUtils.isEmpty(mFragment.getImagePath())) {
            mFragment.setInvalidMessage(getString(R.string.empty_profile_image), true);
            Toast.makeText(this, getString(R.string.empty_profile_image), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mFragment.getBirthDay() == null) {
            mFragment.setInvalidMessage(getString(R.string.set_birthday), true);
            Toast.makeText(this, getString(R.string.set_birthday), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mFragment.getGender() == null) {
            mFragment.setInvalidMessage(getString(R.string.empty_gender), true);
            Toast.makeText(this, getString(R.string.empty_gender), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the inline message before the upload removes any error left from an earlier
        // attempt.
        mFragment.setInvalidMessage("", false);
        requestSignUp();
    }

    /**
     * Public entry that runs formCheck. The upload starts only if every check passes.
     */
    public void signup() {
        formCheck();
    }
}
