/*
 * Points holds reward and penalty point values, translation cost prompts and membership coupon
 * calls. update() fetches a server list of point codes and stores the raw response in preferences.
 * The getters then read that stored list, each falling back to a built-in default until a usable
 * list is present. The dialog helpers chain into one another: showTranslateCostDialog decides
 * whether to prompt. The popups record the per-user "don't show again" flag that it reads.
 * userCoupon and refreshUserInfo queue network requests in sequence, so the account is saved
 * before the caller's listener runs.
 */
package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Points {
    /**
     * Preference key under which update() stores the raw point-code JSON and getPointValue() reads
     * it back.
     */
    private static final String KEY_POINT_CODES = "pref_key_str_point_codes";
    private static final String URL_POINT_CODE = "https://api.talkpoints.example:9002/point/code/list";

    private static final String CODE_POST_TEXT_LIMIT = "M010";
    private static final String CODE_POST_CORRECTION = "A030";
    private static final String CODE_POST_CORRECTION_ALLOW = "M040";
    private static final String CODE_POST_CORRECTION_CHAT = "A035";
    private static final String CODE_POST_CORRECTION_STORY = "A037";
    private static final String CODE_POST_CORRECTION_STORY_COMMENT = "A036";
    private static final String CODE_SHARE_POST_TO_FB = "A025";

    private static final String CODE_DATILY_PICK_ADOPTED = "A170";
    private static final String CODE_ANYGRAMMESSAGE_ADOPTED = "A140";

    private static final String CODE_INVITE = "A100";
    private static final String CODE_TRANSLATE_POINT = "M120";
    private static final String CODE_RATING = "A120";
    private static final String CODE_PLUS_ONE = "A110";
    private static final String CODE_MORE_CHAT_REQUEST = "M180";
    private static final String CODE_FACEBOOK_LIKE = "A125";
    private static final String CODE_DOWNLOAD_PROFILE_IMAGE = "M100";
    private static final String CODE_DOWNLOAD_STORY_IMAGE = "M110";
    private static final String CODE_SHARE_TO_SNS = "A180";

    private static final String CODE_CHAT_MANNER_INIT = "M130";
    private static final String CODE_SHARE_TO_SNS_DAILY_COUNT = "M150";

    private static final String CODE_STORY_TOP100 = "A192";

    private static final String CODE_RECOMMEND_FRIEND = "A220";
    private static final String CODE_RECOMMEND_JOIN = "A230";
    private static final String CODE_FREE_TRANSLATION = "A240";

    private static final String CODE_CHAT_30_PENALTY = "M160";
    private static final String CODE_CHAT_25_PENALTY = "M161";
    private static final String CODE_CHAT_20_PENALTY = "M162";

    /**
     * Sends a POST with no body and caches the response text unparsed, so a malformed body is only
     * found later when getPointValue() falls back to defaults. A failed request is ignored and the
     * previous cache is kept.
     */
    public static void update(Context context) {
        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, URL_POINT_CODE, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context != null) {
                    Pref.save(context, KEY_POINT_CODES, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The request is queued only when the context is an Activity whose Application is TalkApp;
        // any other context drops it silently.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        }
    }

    /**
     * Scans the cached array for the first entry whose "pointCd" equals code and returns its
     * "value". For example, with [{"pointCd":"A100","value":150}] stored, code "A100" gives 150
     * and any other code gives defaultValue.
     */
    private static int getPointValue(Context context, String code, int defaultValue){
        String pointCodes = (String) Pref.load(context, KEY_POINT_CODES, null);
        // If nothing is cached or the text is not a JSON array, the exception is caught below and
        // defaultValue is returned.
        try {
            JSONArray pointCodesJson = new JSONArray(pointCodes);
            int size = pointCodesJson.length();
            for (int i = 0; i<size; i++) {
                JSONObject item = pointCodesJson.getJSONObject(i);
                // getString and getInt throw if an entry lacks either key, which ends the whole
                // scan. So a bad entry placed before the wanted one also yields defaultValue.
                if (code.equals(item.getString("pointCd"))) {
                    return item.getInt("value");
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        // Reached when no entry matches or any step threw; each getter below supplies its own
        // default here.
        return defaultValue;
    }

    /**
     * Each getter pairs one code constant with the default used before update() has cached a list.
     * For example, this one returns 200 when code A170 is absent.
     */
    public static int getDailypickPoint(Context context) {
        return getPointValue(context, CODE_DATILY_PICK_ADOPTED, 200);
    }

    public static int getAnygrammessagePoint(Context context) {
        return getPointValue(context, CODE_ANYGRAMMESSAGE_ADOPTED, 200);
    }

    public static int getInvitePoint(Context context) {
        return getPointValue(context, CODE_INVITE, 100);
    }

    public static int getPostTextLimitPoint(Context context) {
        return getPointValue(context, CODE_POST_TEXT_LIMIT, 500);
    }

    public static int getSharePostToFacebookPoint(Context context) {
        return getPointValue(context, CODE_SHARE_POST_TO_FB, 10);
    }

    public static int getShareToSnsPoint(Context context) {
        return getPointValue(context, CODE_SHARE_TO_SNS, 10);
    }

    public static int getTranslatePoint(Context context) {
        return getPointValue(context, CODE_TRANSLATE_POINT, 2);
    }

    public static int getPostCorrectionAllowPoint(Context context) {
        return getPointValue(context, CODE_POST_CORRECTION_ALLOW, 100);
    }

    public static int getPostCorrectionPoint(Context context) {
        return getPointValue(context, CODE_POST_CORRECTION, 10);
    }

    public static int getPlusOnePoint(Context context) {
        return getPointValue(context, CODE_PLUS_ONE,  100);
    }

    /**
     * Despite the "Penalty" name, this reads the M180 code with a default of 100, the same path as
     * every reward getter.
     */
    public static int getChatRequestPenaltyPoint(Context context) {
        return getPointValue(context, CODE_MORE_CHAT_REQUEST, 100);
    }

    public static int getRatingPoint(Context context) {
        return getPointValue(context, CODE_RATING, 100);
    }

    public static int getFacebookLikePoint(Context context) {
        return getPointValue(context, CODE_FACEBOOK_LIKE, 100);
    }

    public static int getDownLoadProfileImagePoint(Context context) {
        return getPointValue(context, CODE_DOWNLOAD_PROFILE_IMAGE, 50);
    }

    public static int getDownLoadStoryImagePoint(Context context) {
        return getPointValue(context, CODE_DOWNLOAD_STORY_IMAGE, 50);
    }

    public static int getPostCorrectionStoryPoint(Context context) {
        return getPointValue(context, CODE_POST_CORRECTION_STORY, 5);
    }

    public static int getPostCorrectionStoryCommentPoint(Context context) {
        return getPointValue(context, CODE_POST_CORRECTION_STORY_COMMENT, 5);
    }

    public static int getPostCorrectionChatPoint(Context context) {
        return getPointValue(context, CODE_POST_CORRECTION_CHAT, 5);
    }

    public static int getChatMannerInitPoint(Context context) {
        return getPointValue(context, CODE_CHAT_MANNER_INIT, 1000);
    }

    /**
     * This value is a daily count rather than a point amount, but it is read through the same code
     * lookup with a default of 5.
     */
    public static int getDailyShareCount(Context context) {
        return getPointValue(context, CODE_SHARE_TO_SNS_DAILY_COUNT, 5);
    }

    public static int getThemeStoryTop100(Context context) {
        return getPointValue(context, CODE_STORY_TOP100, 300);
    }

    public static int getRecommendFriend(Context context) {
        return getPointValue(context, CODE_RECOMMEND_FRIEND, 1000);
    }

    public static int getRecommendJoin(Context context) {
        return getPointValue(context, CODE_RECOMMEND_JOIN, 1000);
    }

    public static int getFreeTranslationPoint(Context context) {
        return getPointValue(context, CODE_FREE_TRANSLATION, 500);
    }

    /**
     * The three chat penalty getters read codes M160, M161 and M162, with defaults of 100, 300 and
     * 500.
     */
    public static int getPenalty30(Context context) {
        return getPointValue(context, CODE_CHAT_30_PENALTY, 100);
    }

    public static int getPenalty25(Context context) {
        return getPointValue(context, CODE_CHAT_25_PENALTY, 300);
    }

    public static int getPenalty20(Context context) {
        return getPointValue(context, CODE_CHAT_20_PENALTY, 500);
    }

    /**
     * OK dismisses the dialog before starting EarnPointActivity from the same context. Cancel has
     * a null listener, so it only closes the dialog.
     */
    public static void showNotEnoughPointDialog(final Context context) {
        TalkDialog.Builder builder = new TalkDialog.Builder(context);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.not_enough_points_earn_point);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.startActivity(new Intent(context, EarnPointActivity.class));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public static void showTranslateCostDialog(final Context context, final int point,
            final Runnable okClickListener, final Runnable cancelClickedListener, final Runnable premiumClickedListener) {

        // The flag key includes the saved account's userId, so each user has a separate "don't
        // show again" choice on a shared device.
        Account account = Account.getSavedAccount(context);
        String dontShowCode = "translate_cost_warn_" + account.userId;
        Boolean dontShowChecked = (Boolean) Pref.load(context,
                "pref_key_bool_dont_show_again_" + dontShowCode, false);

        Boolean membership;
        Boolean overFree = false;
        // Only the exact string "Y" counts as a membership; any other value, including null,
        // prompts normally.
        if ("Y".equals(Account.getSavedAccount(context).membershipYn)){
            membership = true;
        } else {
            membership = false;
        }

        // A checked flag or a membership runs the OK action at once with no dialog, so the cost is
        // accepted without asking.
        if (dontShowChecked || membership) {
            if (okClickListener != null) {
                okClickListener.run();
            }
        } else {
            // A zero cost skips the prompt and proceeds directly.
            if (point == 0) {
                okClickListener.run();
            } else {
                if(overFree){
                    showOverFreeTranslatePopup(context, point, okClickListener, cancelClickedListener, dontShowCode, premiumClickedListener);
                } else {
                    showTranslatePopup(context, point, okClickListener, cancelClickedListener, dontShowCode, premiumClickedListener);
                }

            }
        }
    }

    /**
     * Offers premium membership with no "don't show again" checkbox. Its cancel button opens the
     * normal cost popup rather than aborting, so the user still gets a choice to pay.
     */
    private static void showOverFreeTranslatePopup(final Context context, final int point,
            final Runnable okClickListener, final Runnable cancelClickedListener, final String dontShowCode, final Runnable premiumClickedListener){

        final TalkDialog.Builder builder = new TalkDialog.Builder(context);
        builder.setTitle(R.string.info);
        builder.setMessage(context.getString(R.string.premium_authority_translation));

        builder.setDontShowAgain(false);
        // This handler neither dismisses the dialog nor calls the OK or cancel callbacks; only
        // premiumClickedListener runs.
        builder.setNegativeButton(R.string.premium_join_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (premiumClickedListener != null) {
                    premiumClickedListener.run();
                }
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTranslatePopup(context, point, okClickListener, cancelClickedListener, dontShowCode, premiumClickedListener);
            }
        });
        builder.show();
    }

    private static void showTranslatePopup(final Context context, final int point,
                                                final Runnable okClickListener, final Runnable cancelClickedListener, final String dontShowCode, final Runnable premiumClickedListener) {
        final TalkDialog.Builder builder = new TalkDialog.Builder(context);
        builder.setTitle(R.string.info);
        // The point value is formatted into the message, then its digits are located again so they
        // can be coloured.
        String text = context.getString(R.string.ask_translate, point);
        String sumText = String.valueOf(point);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // indexOf finds the first occurrence of the digits anywhere in the text. If the message
        // has the same digits earlier, that earlier run is coloured; if they are absent, no span
        // is set.
        int inx = text.indexOf(sumText);
        if (inx >= 0) {
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_default)), inx, inx + sumText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.setMessage(ssb);

        // The checkbox is shown here, and its state is read in the OK handler below.
        builder.setDontShowAgain(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The flag is saved only on OK, under the same key showTranslateCostDialog reads.
                // Cancelling or choosing premium with the box ticked leaves the prompt enabled.
                if (builder.isDontShowChecked()) {
                    Pref.save(context, "pref_key_bool_dont_show_again_" + dontShowCode, true);
                }
                if (okClickListener != null) {
                    okClickListener.run();
                }
            }
        });
        builder.setNegativeButton(R.string.premium_join_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (premiumClickedListener != null) {
                    premiumClickedListener.run();
                }
            }
        });
        // Cancel reports back through cancelClickedListener so the caller can undo whatever it set
        // up for the translation.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelClickedListener != null) {
                    cancelClickedListener.run();
                }
            }
        });
        builder.show();
    }

    /** Formats the points with thousands separators; non-positive values give "0". */
    public static String getCommaNumber(int point) {
        // Zero and negative values both show as "0", so a negative balance is never displayed with
        // a minus sign.
        if (point <= 0) {
            return "0";
        }
        // Locale.US fixes the separator to a comma regardless of device locale, so 1234567 becomes
        // "1,234,567". getDeCommaNumber depends on that comma form.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // A 10-digit cap still fits every positive int, since Integer.MAX_VALUE has 10 digits.
        nf.setMaximumIntegerDigits(10);
        return nf.format(point);
    }

    /** Parses a comma-separated number, dropping a trailing point suffix; returns 0 on failure. */
    public static int getDeCommaNumber(String strNumber) {
        try {
            // A "P" after the first character causes the last two characters to be cut, assuming a
            // two-character suffix. "1,500 P" becomes "1,500", while "1,500P" becomes "1,50" and
            // parses to 150.
            if (strNumber.indexOf("P") > 0) {
                strNumber = strNumber.substring(0, strNumber.length()-2);
            }
            // Commas are stripped only when one appears after the first character. A leading comma
            // goes to the plain parse, which fails and returns 0.
            if (strNumber.indexOf(",") > 0) {
                return Integer.parseInt(strNumber.replaceAll(",", ""));
            } else {
                return Integer.parseInt(strNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Applies a one-month membership coupon, then reloads the account. */
    public static void userCoupon(final Context context, final Runnable listener) {

        // Fixed codes M1 and FTR form the request body. put only fails on non-finite numbers or a
        // null key, so the catch is not expected to run.
        JSONObject params = new JSONObject();
        try {
            params.put("termCd", "M1");
            params.put("typeCd", "FTR");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, "https://api.talkpoints.example:9002/user/membership/pay", params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The account is reloaded before the listener and toast, so the caller sees
                // refreshed membership data. refreshUserInfo runs its callback even if the reload
                // fails, so the success toast still appears then.
                refreshUserInfo(context, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.run();
                        }
                        Toast.makeText(context, R.string.apply_coupon_1month, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the toast is shown. The listener is not called, so the
                // caller gets no completion signal.
                Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        // As in update(), a non-Activity context means the request is never sent, and neither
        // callback nor toast occurs.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        }
    }

    /** Reloads the account from the server and runs the callback in any case. */
    private static void refreshUserInfo(final Context context, final Runnable callback) {
        // POSTs with no body and saves the response as the current account through
        // Account.saveAccount.
        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, "https://api.talkpoints.example:9002/user/account", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The callback runs whether the save succeeds or throws, so callers always
                // continue. They may then read the previously saved account.
                try {
                    Account.saveAccount(context, response);
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A network failure also runs the callback, leaving the stored account unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        // Like the other requests here, this is dropped when the context is not an Activity. In
        // that case the callback never runs.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        }
    }
}
