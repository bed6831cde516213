/*
 * Holds a user's profile as parsed by Gson and keeps the raw JSON of the current account in
 * preferences. saveAccount stores a response only if it parses as an Account, and getSavedAccount
 * parses it back, throwing when nothing has been saved. requestAccountUpdate posts the language
 * fields as a UTF-8 multipart form through the application's request queue. On a non-empty reply
 * it saves that reply as the account before running the caller's callback. checkEmailVerification
 * shows a dialog leading to account management when an email's stored flag is false.
 */
package com.velvonia.app.mgf.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.me.AccountManagementActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class Account {
    public String name;
    public String practiceLang;
    public String nativeLang;
    public String purpose;
    public String timeZone;
    public Long birthday;
    public String lives;
    public String gender;
    public Long userId;
    public String phoneNumber;
    public String email;
    public int contentType;
    public String recommendNum;
    public String translatableLang;
    public String city;
    public String interest;
    public Long expireDtm;

    public List<String> profilePicList;
    public List<String> backgroundPicList;
    public String introduce;
    public String nation;
    public String snsType;

    public String defaultProfilePic;
    public String osFlag;
    public String profileThumb;
    public Integer ftrEventCnt;
    public String backgroundPicNm;

    public String typeCd;
    public Long noticeCd;
    public String termsCd;
    public String membershipYn;
    public Integer whatsNewCnt;
    public int limitTranslateCnt;
    public int limitChatCnt;
    public int limitUserPageCnt;

    public Integer penaltyCnt;
    public Integer version;
    public int getVersion() {
        // A version missing from the JSON reads as 0.
        return version == null ? 0 : version; // Integer -> int
    }

    public Integer practiceLevel;

    public String greeting;
    public String facebookId;
    public String plusId;
    public String memberYn;
    public String tags;

    public Object nativeAd;

    /*
        SP file load/save
     */

    public static Account getSavedAccount(Context context) {
        String saved = (String) Pref.load(context.getApplicationContext(), "pref_key_str_account_info", null);
        if (saved == null) throw new IllegalStateException("invalid account info");

        return new Gson().fromJson(saved, Account.class);
    }

    // returns true if the account was saved or not (true=saved, false=error)
    public static boolean saveAccount(final Context context, String accountResponse) {
        if (accountResponse == null) return false;

        try {
            // The parse only validates; the stored value is the original response string, not a
            // re-serialized object.
            new Gson().fromJson(accountResponse, Account.class);
        } catch (Exception e) {
            return false;
        }

        Pref.save(context.getApplicationContext(), "pref_key_str_account_info", accountResponse);
        return true;
    }

    public static void requestAccountUpdate(final Context context, Account updated, final Runnable callback) {
        MultipartEntityBuilder memberUpdateBuilder = MultipartEntityBuilder.create();
        {
            memberUpdateBuilder.setCharset(Charsets.UTF_8);
            memberUpdateBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            ContentType textContentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
            memberUpdateBuilder.addTextBody("nativeLang", updated.nativeLang, textContentType);
            memberUpdateBuilder.addTextBody("practiceLang", updated.practiceLang, textContentType);
            // String.valueOf turns a null practiceLevel into the text "null".
            memberUpdateBuilder.addTextBody("practiceLevel", String.valueOf(updated.practiceLevel), textContentType);
        }

        // On success the callback runs after saveAccount whether or not the response parsed. An
        // empty response shows the network toast and skips both steps.
        AutoLoginRequest memberUpdateRequest = new AutoLoginRequest(
                context,
                Request.Method.POST,
                "https://api.service.example:9002/user/update",
                memberUpdateBuilder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response == null || TextUtils.isEmpty(response)) {
                            if (context != null)
                                Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        saveAccount(context, response);

                        if (callback != null)
                            callback.run();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                });

        // Casts the application object to TalkApp, whose queue sends the request asynchronously.
        TalkApp app = (TalkApp) context.getApplicationContext();
        RequestQueue queue = app.getRequestQueue();
        queue.add(memberUpdateRequest);
    }


    // account type
    public static final String ACCOUNT_TYPE_FB = "F";
    public static final String ACCOUNT_TYPE_GOOGLE = "G";
    public static final String ACCOUNT_TYPE_ANYGRAM = "A";


    // matching cond
    public static final String FEMALE = "F";
    public static final String MALE = "M";
    public static final String GENDER_ALL = "A";

    /**
     * Letters repeat across these groups: "F" is both ACCOUNT_TYPE_FB and FEMALE, "A" both
     * ACCOUNT_TYPE_ANYGRAM and GENDER_ALL, and "M" both MALE and MEETING.
     */
    public static final String MEETING = "M";
    public static final String LANGUAGE = "L";



    /*
        Email verification
     */

    public static boolean isVerifiedEmail(Context context, String email) {
        // The default is true, so an email counts as unverified only when false has been stored
        // under its key.
        return (boolean) Pref.load(context,
                "pref_key_bool__" + email,
                true);
    }

    /**
     * Returns false right after showing the dialog, without waiting for it; pressing OK opens
     * AccountManagementActivity.
     */
    public static boolean checkEmailVerification(final Context context, String userEmail) {
        if (!isVerifiedEmail(context, userEmail)) {
            TalkDialog.Builder builder = new TalkDialog.Builder(context);
            {
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.email_verification_alert_string);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, AccountManagementActivity.class));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            builder.show();

            return false;
        }

        return true;
    }
}
