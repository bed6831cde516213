/*
 * Turns push data delivered as Firebase JobDispatcher jobs into chat-service calls, system
 * notifications and saved entries for the in-app notification list. onStartJob posts the work to a
 * Handler, startIntentService copies the job extras into an Intent, and handleIntent either starts
 * ChatService for chat-related types or passes the bundle to handleFcmType. handleFcmType looks up
 * a message format and a default action per type, fills in up to five values, picks a notification
 * id, and hands the result to sendNotification and NotificationDrawerFragment. Two types instead
 * bind to ChatService, and then the connection callback calls jobFinished; the shared params and
 * mBindPending fields decide which side finishes the job. Static helpers map type values to filter
 * groups and back.
 */
package com.velvonia.app.mgf.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.velvonia.app.mgf.ActionHandler;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.NotificationDb;
import com.velvonia.app.mgf.NotificationDbHelper;
import com.velvonia.app.mgf.NotificationDrawerFragment;
import com.velvonia.app.mgf.PopupActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.SplashActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.util.NotificationUtil;
import com.velvonia.app.mgf.util.Pref;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Map;

public class FcmJobService extends JobService {
    private static final String TAG = "FcmJobService";

    /**
     * Extra key under which popupNotificationIfSpecifiedType hands the action URI to
     * PopupActivity; handleFcmType reads the push's own action through the same "action" text
     * written as a literal.
     */
    public static final String KEY_ACTION = "action";
    /**
     * Same text as the "id" key that handleFcmType reads as a literal, both for per-item
     * notification ids and for the chat id of a correction.
     */
    public static final String KEY_ID = "id";
    /**
     * Bundle key for an explicit notification id; only an int stored under it replaces
     * NOTIFICATION_DEFAULT_ID as the starting notiId.
     */
    public static final String KEY_NOTIFICATION_ID = "notificationId";

    /**
     * Push type values as they arrive in the "type" field of the data bundle. Most end in 2, and
     * handleFcmType sends a type down its full path only when the value contains the digit 2, so
     * that suffix decides routing. Every switch in this class matches on the string values, not on
     * the constant names.
     */
    public static final String FOLLOW_YOU2 = "FOLLOW_YOU2";
    public static final String REQUEST_CHAT2 = "REQUEST_CHAT2";
    public static final String LIKE_YOU2 = "LIKE_YOU2";
    public static final String CORRECTION_YOUR_POST2 = "CORRECTION_YOUR_POST2";
    public static final String REQUEST_PENPAL2 = "REQUEST_PENPAL2";
    public static final String GET_POINT2 = "GET_POINT2";
    public static final String COMMENT_YOUR_STORY2 = "COMMENT_YOUR_STORY2";
    public static final String RECEIVE_GIFT_ON_YOUR_STORY2 = "RECEIVE_GIFT_ON_YOUR_STORY2";
    public static final String UP_YOUR_STORY2 = "UP_YOUR_STORY2";
    public static final String FRIEND_POST_STORY2 = "FRIEND_POST_STORY2";
    public static final String STORY_COMMENT_TAG2 = "STORY_COMMENT_TAGGING2";
    public static final String SERVICE_NOTIFICATION2 = "SERVICE_NOTIFICATION2";
    public static final String ACCEPT_PENPAL2 = "ACCEPT_PENPAL2";
    public static final String JOIN_POINT2 = "JOIN_POINT2";
    public static final String LOGIN_POINT2 = "LOGIN_POINT2";
    public static final String CORRECTION_POINT2 = "CORRECTION_POINT2";
    public static final String MYTIP_RECOMMEND_POINT2 = "MYTIP_RECOMMEND_POINT2";
    public static final String DOWNLOAD_PROFILE_PIC2 = "DOWNLOAD_PROFILE_PIC2";
    public static final String DOWNLOAD_STORY_PIC2 = "DOWNLOAD_STORY_PIC2";
    public static final String PURCHASE_POINT2 = "PURCHASE_POINT2";
    public static final String TAPJOY_POINT2 = "TAPJOY_POINT2";
    public static final String FRIEND_JOIN_POINT2 = "FRIEND_JOIN_POINT2";
    public static final String GOOGLE_POINT2 = "GOOGLE_POINT2";
    public static final String APP_EVAL_POINT2 = "APP_EVAL_POINT2";
    public static final String FACEBOOK_POINT2 = "FACEBOOK_POINT2";
    public static final String BEST_CORRECTION_POINT2 = "BEST_CORRECTION_POINT2";
    public static final String REFUND_POINT2 = "REFUND_POINT2";
    public static final String ADMIN_POINT2 = "ADMIN_POINT2";
    /**
     * The value differs from the constant's name; a push must carry "COMMENT_YOUR_OPINION2" to
     * reach the AGORA_COMMENT2 cases, the map entries and the STORY group.
     */
    public static final String AGORA_COMMENT2 = "COMMENT_YOUR_OPINION2";
    public static final String MSG_EXIST2 = "MSG_EXIST2";
    public static final String CHECK_LE2 = "CHECK_LE2";
    public static final String INPUT_TAG2 = "INPUT_TAG2";
    public static final String POST_YOUR_LANGUAGE2 = "POST_YOUR_LANGUAGE2";
    /**
     * Has no message or action entry; handleFcmType catches it in its own branch before any lookup
     * and passes its chat id and correction text to ChatService through a binding.
     */
    public static final String CORRECTION_YOUR_POST_CHAT = "CORRECTION_YOUR_POST_CHAT";
    public static final String FRIEND_PROFILE_PIC_UPDATE2 = "FRIEND_PROFILE_PIC_UPDATE2";
    public static final String GET_DAILYPICK_POINT2 = "GET_DAILYPICK_POINT2";
    public static final String REQUEST_TRANSLATION2 = "REQUEST_TRANSLATION2";
    public static final String SELECT_BEST_ANYGRAM_MSG2 = "SELECT_BEST_ANYTALK_MSG2";
    public static final String AUTO_SELECT_BEST_TRANSLATION2 = "AUTO_SELECT_BEST_TRANSLATION2";
    public static final String SUGGEST_SELECT_BEST_TRANSLATION2 = "SUGGEST_SELECT_BEST_TRANSLATION2";
    public static final String TRANSLATION_YOUR_REQUEST2 = "TRANSLATION_YOUR_REQUEST2";
    public static final String BEST_DAILYPICK_POINT2 = "BEST_DAILYPICK_POINT2";
    public static final String BEST_ANYGRAM_POINT2 = "BEST_ANYTALK_POINT2";
    public static final String BEST_TRANSLATION_POINT2 = "BEST_TRANSLATION_POINT2";
    public static final String FIRST_TRANSLATION_POINT2 = "FIRST_TRANSLATION_POINT2";
    public static final String PROFILE_IMAGE_AUTHORIZED2 = "PROFILE_IMAGE_AUTHORIZED2";
    public static final String PROFILE_IMAGE_UNAUTHORIZED2 = "PROFILE_IMAGE_UNAUTHORIZED2";
    public static final String AGORA_APPROVE2 = "AGORA_APPROVE2";
    public static final String AGORA_REJECT2 = "AGORA_REJECT2";
    public static final String COMMENT_YOUR_GUESTBOOK2 = "COMMENT_YOUR_GUESTBOOK2";
    public static final String UP_YOUR_GUESTBOOK2 = "UP_YOUR_GUESTBOOK2";
    public static final String POST_YOUR_GUESTBOOK2 = "POST_YOUR_GUESTBOOK2";
    public static final String SNS_SHARE_POINT2 = "SNS_SHARE_POINT2";
    public static final String MEMBERSHIP_EXPIRE_ALARM2 = "MEMBERSHIP_EXPIRE_ALARM2";
    public static final String REQUEST_FRIEND2 = "REQUEST_FRIEND2";
    public static final String ADD_FRIEND2 = "ADD_FRIEND2";
    public static final String FRIEND_JOIN2 = "FRIEND_JOIN2";
    public static final String MAY_FRIEND_CNT2 = "MAY_FRIEND_CNT2";
    public static final String STORY_WORLD_POINT2 = "STORY_WORLD_POINT2";
    public static final String PENPAL_MSG_RECEIVE2 = "PENPAL_MSG_RECEIVE2";
    public static final String GUESTBOOK_COMMENT_TAGGING2 = "GUESTBOOK_COMMENT_TAGGING2";
    public static final String AGORA_VOTE_POINT2 = "AGORA_VOTE_POINT2";
    public static final String AGORA_OPINION_POINT2 = "AGORA_OPINION_POINT2";
    public static final String RECEIVE_GIFT2 = "RECEIVE_GIFT2";
    /**
     * The four BLIND values contain no 2, so handleFcmType posts them through a separate branch
     * that skips isEnable, the per-type id switch and the badge update.
     */
    public static final String BLIND_WARNING = "BLIND_WARNING";
    public static final String BLIND_DAILYPICK = "BLIND_DAILYPICK";
    public static final String BLIND_CORRECTION = "BLIND_CORRECTION";
    /**
     * The value is spelled differently from the constant name; matching uses the value
     * "BLIND_TRANSLATE".
     */
    public static final String BLIND_TRASLATE = "BLIND_TRANSLATE";
    public static final String INPUT_RECOMMEND2 = "INPUT_RECOMMEND2";
    public static final String GET_RECOMMEND2 = "GET_RECOMMEND2";
    public static final String FRIEND_BIRTHDAY_SINGLE2 = "FRIEND_BIRTHDAY_SINGLE2";
    public static final String FRIEND_BIRTHDAY_MULTI2 = "FRIEND_BIRTHDAY_MULTI2";
    /**
     * Both values share one message and the membership action. Only the second contains a 2 and
     * reaches the full path, where it matches no case in either switch, so it keeps its starting
     * notiId, fails isEnable and is saved to the drawer without a system notification.
     */
    public static final String NOTI_SUBS_POINT_LACK = "NOTI_SUBS_POINT_LACK";
    public static final String NOTI_SUBS_POINT_LACK2 = "NOTI_SUBS_POINT_LACK2";
    /**
     * From here down the constant names lack the trailing 2 that their values carry, so these
     * types still take the full path.
     */
    public static final String NOTI_FRIEND_DEBATE_POST = "NOTI_FRIEND_DEBATE_POST2";
    public static final String NOTI_MY_DEBATE_OPINION = "NOTI_MY_DEBATE_OPINION2";
    public static final String NOTI_FRIEND_CORRECTIONREQUEST_POST = "NOTI_FRIEND_CORRECTIONREQUEST_POST2";
    public static final String NOTI_FRIEND_TRANSLATIONREQUEST_POST = "NOTI_FRIEND_TRANSLATIONREQUEST_POST2";
    public static final String NOTI_FAST_CORRECTIONREQUEST_POST = "NOTI_FAST_CORRECTIONREQUEST_POST2";
    public static final String NOTI_FAST_TRANSLATIONREQUEST_POST = "NOTI_FAST_TRANSLATIONREQUEST_POST2";
    public static final String NOTI_EARNPOINT_FAST_CORRECTION = "NOTI_EARNPOINT_FAST_CORRECTION2";
    public static final String NOTI_EARNPOINT_FAST_TRANSLATION = "NOTI_EARNPOINT_FAST_TRANSLATION2";

    /**
     * The annotation attaches to NOTIFICATION_GROUP_FRIEND, the field that follows it.
     */
    @SuppressWarnings("FieldCanBeLocal")

    public static final String[] NOTIFICATION_GROUP_FRIEND = new String[]{FOLLOW_YOU2, LIKE_YOU2, ACCEPT_PENPAL2, REQUEST_PENPAL2, FRIEND_JOIN2, REQUEST_FRIEND2, ADD_FRIEND2, MAY_FRIEND_CNT2, FRIEND_PROFILE_PIC_UPDATE2, FRIEND_BIRTHDAY_SINGLE2, FRIEND_BIRTHDAY_MULTI2, PENPAL_MSG_RECEIVE2};
    /**
     * Each group array lists the type values that group covers, and getNotificationGroup must
     * return that same group for every entry, so the arrays and that switch have to change
     * together. The first three chat entries are literals with no constant in this class.
     */
    public static final String[] NOTIFICATION_GROUP_CHAT = new String[]{"CHAT_MESSAGE", "PENPAL_MESSAGE", "RANDOM_MESSAGE", MSG_EXIST2};
    public static final String[] NOTIFICATION_GROUP_STORY = new String[]{RECEIVE_GIFT_ON_YOUR_STORY2, COMMENT_YOUR_STORY2, UP_YOUR_STORY2, CORRECTION_YOUR_POST2, AGORA_COMMENT2, STORY_COMMENT_TAG2, FRIEND_POST_STORY2, POST_YOUR_GUESTBOOK2, UP_YOUR_GUESTBOOK2, COMMENT_YOUR_GUESTBOOK2, TRANSLATION_YOUR_REQUEST2, AGORA_APPROVE2, AGORA_REJECT2, GUESTBOOK_COMMENT_TAGGING2};
    /**
     * Holds the same 30 entries as the chat, friend and story arrays joined in that order: 4 chat,
     * 12 friend and 14 story values.
     */
    public static final String[] NOTIFICATION_GROUP_OTHERS = new String[]{"CHAT_MESSAGE", "PENPAL_MESSAGE", "RANDOM_MESSAGE", MSG_EXIST2,
            FOLLOW_YOU2, LIKE_YOU2, ACCEPT_PENPAL2, REQUEST_PENPAL2, FRIEND_JOIN2, REQUEST_FRIEND2, ADD_FRIEND2, MAY_FRIEND_CNT2, FRIEND_PROFILE_PIC_UPDATE2, FRIEND_BIRTHDAY_SINGLE2, FRIEND_BIRTHDAY_MULTI2, PENPAL_MSG_RECEIVE2,
            RECEIVE_GIFT_ON_YOUR_STORY2, COMMENT_YOUR_STORY2, UP_YOUR_STORY2, CORRECTION_YOUR_POST2, AGORA_COMMENT2, STORY_COMMENT_TAG2, FRIEND_POST_STORY2, POST_YOUR_GUESTBOOK2, UP_YOUR_GUESTBOOK2, COMMENT_YOUR_GUESTBOOK2, TRANSLATION_YOUR_REQUEST2, AGORA_APPROVE2, AGORA_REJECT2, GUESTBOOK_COMMENT_TAGGING2
    };

    /**
     * Per-item bases: handleFcmType adds the push's numeric id to one of these, so FOLLOW_YOU2
     * with id 42 gets notiId 1000000043, and one entry per item id is kept apart from other items
     * of that type.
     */
    private static final int TYPE_FOLLOW = 1000000001;
    private static final int TYPE_LIKE = 1000000002;
    private static final int TYPE_PENPAL_ACCEPT = 1000000003;
    private static final int TYPE_STORY_COMMENT = 1000000004;
    private static final int TYPE_STORY_LIKE = 1000000005;
    private static final int TYPE_REQUEST_PENPAL = 1000000006;

    /**
     * Fixed ids for types that keep one slot each: every push of such a type gets the same notiId
     * whatever its id field holds. Only the switch in handleFcmType reads them, as the values it
     * assigns.
     */
    private final int TYPE_COMMENT_STORY_COMMENT2 = 11;
    private final int TYPE_FRIEND_POST_STORY2 = 12;
    private final int TYPE_TRANSLATION_YOUR_REQUEST2 = 13;
    private final int TYPE_AUTO_SELECT_BEST_TRANSLATION2 = 17;
    private final int TYPE_GET_POINT2 = 18;
    private final int TYPE_JOIN_POINT2 = 19;
    private final int TYPE_LOGIN_POINT2 = 20;
    private final int TYPE_CORRECTION_POINT2 = 21;
    private final int TYPE_PURCHASE_POINT2 = 22;
    private final int TYPE_TAPJOY_POINT2 = 23;
    private final int TYPE_FRIEND_JOIN_POINT2 = 24;
    private final int TYPE_GOOGLE_POINT2 = 25;
    private final int TYPE_APP_EVAL_POINT2 = 26;
    private final int TYPE_FACEBOOK_POINT2 = 27;
    private final int TYPE_BEST_CORRECTION_POINT2 = 28;
    private final int TYPE_REFUND_POINT2 = 29;
    private final int TYPE_ADMIN_POINT2 = 30;
    private final int TYPE_BEST_ANYGRAM_POINT2 = 31;
    private final int TYPE_BEST_DAILYPICK_POINT2 = 32;
    private final int TYPE_BEST_TRANSLATION_POINT2 = 33;
    private final int TYPE_FIRST_TRANSLATION_POINT2 = 34;
    private final int TYPE_SNS_SHARE_POINT2 = 35;
    private final int TYPE_DOWNLOAD_PROFILE_PIC2 = 36;
    private final int TYPE_DOWNLOAD_STORY_PIC2 = 37;
    private final int TYPE_SERVICE_NOTIFICATION = 38;
    private final int TYPE_CHECK_LE2 = 39;

    private final int TYPE_INPUT_TAG2 = 40;
    private final int TYPE_POST_YOUR_LANGUAGE2 = 41;
    private final int TYPE_GET_DAILYPICK_POINT2 = 43;
    private final int TYPE_REQUEST_TRANSLATION2 = 44;
    private final int TYPE_SUGGEST_SELECT_BEST_TRANSLATION2 = 45;
    private final int TYPE_MSG_EXIST2 = 46;
    private final int TYPE_FRIEND_JOIN2 = 47;
    private final int TYPE_FRIEND_PROFILE_PIC_UPDATE2 = 48;
    private final int TYPE_PROFILE_IMAGE_AUTHORIZED2 = 50;
    private final int TYPE_PROFILE_IMAGE_UNAUTHORIZED2 = 51;
    private final int TYPE_AGORA_APPROVE2 = 52;
    private final int TYPE_AGORA_REJECT2 = 53;
    private final int TYPE_MEMBERSHIP_EXPIRE_ALARM2 = 54;
    private final int TYPE_REQUEST_FRIEND2 = 55;
    private final int TYPE_ADD_FRIEND2 = 56;
    private final int TYPE_MAY_FRIEND_CNT2 = 57;
    private final int TYPE_STORY_WORLD_POINT2 = 58;
    private final int TYPE_PENPAL_MSG_RECEIVE2 = 59;
    private final int TYPE_POST_YOUR_GUESTBOOK2 = 60;
    private final int TYPE_UP_YOUR_GUESTBOOK2 = 61;
    private final int TYPE_COMMENT_YOUR_GUESTBOOK2 = 62;
    private final int TYPE_GUESTBOOK_COMMENT_TAGGING2 = 63;
    private final int TYPE_AGORA_VOTE_POINT2 = 64;
    private final int TYPE_AGORA_OPINION_POINT2 = 65;
    private final int TYPE_RECEIVE_GIFT2 = 66;
    private final int TYPE_INPUT_RECOMMEND2 = 67;
    private final int TYPE_GET_RECOMMEND2 = 68;
    private final int TYPE_FRIEND_BIRTHDAY_SINGLE2 = 69;
    private final int TYPE_FRIEND_BIRTHDAY_MULTI2 = 70;
    private final int TYPE_NOTI_FRIEND_DEBATE_POST = 71;
    private final int TYPE_NOTI_MY_DEBATE_OPINION = 72;
    private final int TYPE_NOTI_FRIEND_CORRECTIONREQUEST_POST = 73;
    private final int TYPE_NOTI_FRIEND_TRANSLATIONREQUEST_POST = 74;
    private final int TYPE_NOTI_FAST_CORRECTIONREQUEST_POST = 75;
    private final int TYPE_NOTI_FAST_TRANSLATIONREQUEST_POST = 76;
    private final int TYPE_NOTI_EARNPOINT_FAST_CORRECTION = 77;
    private final int TYPE_NOTI_EARNPOINT_FAST_TRANSLATION = 78;
    private final int TYPE_NOTI_SUBS_POINT_LACK = 79;
    private final int TYPE_NOTI_SUBS_POINT_LACK2 = 79;
    private final int TYPE_NOTI_RECEIVED_GIFT_ON_YOUR_STORY = 80;

    /**
     * Used when the push has no int notificationId, and as the id of every system notification
     * posted from the 2 path; because notify with an id already showing updates that notification,
     * each new one there takes the place of the previous one in the shade.
     */
    public static final int NOTIFICATION_DEFAULT_ID = 10101;

    /**
     * Filter groups for notification types. getNotificationGroupArray has no array for ALL and
     * returns null for it, and getNotificationGroup never returns ALL.
     */
    public enum NOTIFICATION_GROUP {
        ALL,
        FRIEND,
        CHAT,
        STORY,
        OTHERS
    }

    /**
     * Type value to string resource used as a format. A type absent here gets no notification and
     * no saved entry in handleFcmType, only a drawer broadcast.
     */
    private static final Map<String, Integer> typeMessageMap;
    /**
     * Type value to default action URI string, used only when the push itself carries no non-empty
     * action.
     */
    private static final Map<String, String> typeActionMap;
    /**
     * Types for which popupNotificationIfSpecifiedType opens PopupActivity; membership is a plain
     * contains check on the type value.
     */
    private static final List<String> popupNotificationList;

    static {
        // Filled once at class load. HashMap allows a null key, so a lookup with a null type
        // returns null, which handleFcmType treats as an unknown type.
        typeMessageMap = Maps.newHashMap();
        // The blind entries go in first; none of their keys appear again below, so no later put
        // overwrites them.
        typeMessageMap.put(BLIND_WARNING, R.string.notify_blind_warn);
        typeMessageMap.put(BLIND_DAILYPICK, R.string.blind_content);
        typeMessageMap.put(BLIND_CORRECTION, R.string.blind_content_correction);
        typeMessageMap.put(BLIND_TRASLATE, R.string.blind_content);

        typeActionMap = Maps.newHashMap();

        // Each URI is built once through ActionHandler.createActionUri and kept as a string, which
        // sendNotification turns back into a Uri with Uri.parse.
        typeActionMap.put(BLIND_WARNING, ActionHandler.createActionUri("my-page", null).toString());
        typeActionMap.put(BLIND_DAILYPICK, ActionHandler.createActionUri("le-dailypick", null).toString());
        typeActionMap.put(BLIND_CORRECTION, ActionHandler.createActionUri("le-correction", null).toString());
        typeActionMap.put(BLIND_TRASLATE, ActionHandler.createActionUri("le-translate", null).toString());
        ActionHandler.createActionUri("membership", null);

        popupNotificationList = Lists.newArrayList();

        // The remaining keys are the 2-suffixed types plus the two subscription values. The
        // placeholders of the chosen resource are filled in order from value through value5 in
        // handleFcmType.
        typeMessageMap.put(FOLLOW_YOU2, R.string.format_follow_notice);
        typeMessageMap.put(REQUEST_CHAT2, R.string.format_chat_request);
        typeMessageMap.put(LIKE_YOU2, R.string.format_like_you);
        // The single-item strings for post corrections, story comments, story likes and opinion
        // comments are swapped in handleFcmType for a plural string with a count when the database
        // already holds an entry under the computed id.
        typeMessageMap.put(CORRECTION_YOUR_POST2, R.string.correction_replied_single);
        typeMessageMap.put(REQUEST_PENPAL2, R.string.format_penpal_request_single);
        typeMessageMap.put(GET_POINT2, R.string.format_gain_point);
        typeMessageMap.put(COMMENT_YOUR_STORY2, R.string.comment_replied_on_your_story_single);
        typeMessageMap.put(UP_YOUR_STORY2, R.string.people_like_story_single);
        typeMessageMap.put(FRIEND_POST_STORY2, R.string.friend_story_posted);
        typeMessageMap.put(STORY_COMMENT_TAG2, R.string.comment_tag_story);
        typeMessageMap.put(SERVICE_NOTIFICATION2, R.string.format_string);
        typeMessageMap.put(ACCEPT_PENPAL2, R.string.format_penpal_accepted_single);
        typeMessageMap.put(JOIN_POINT2, R.string.format_join_point);
        typeMessageMap.put(LOGIN_POINT2, R.string.format_login_point);
        typeMessageMap.put(CORRECTION_POINT2, R.string.format_correction_point);
        typeMessageMap.put(MYTIP_RECOMMEND_POINT2, R.string.format_tip_recommend_point);
        typeMessageMap.put(DOWNLOAD_PROFILE_PIC2, R.string.format_download_profile_pic_point);
        typeMessageMap.put(DOWNLOAD_STORY_PIC2, R.string.format_download_story_pic_point);
        typeMessageMap.put(PURCHASE_POINT2, R.string.format_purchase_point);
        typeMessageMap.put(TAPJOY_POINT2, R.string.format_tapjoy_point);
        typeMessageMap.put(FRIEND_JOIN_POINT2, R.string.format_invite_point);
        typeMessageMap.put(GOOGLE_POINT2, R.string.format_google_plus_point);
        typeMessageMap.put(APP_EVAL_POINT2, R.string.format_eval_point);
        typeMessageMap.put(FACEBOOK_POINT2, R.string.format_facebook_point);
        typeMessageMap.put(BEST_CORRECTION_POINT2, R.string.format_best_correction_point);
        typeMessageMap.put(REFUND_POINT2, R.string.format_refund_point);
        typeMessageMap.put(ADMIN_POINT2, R.string.format_admin_point);
        typeMessageMap.put(MSG_EXIST2, R.string.new_message_to_you);
        // CHECK_LE2 and POST_YOUR_LANGUAGE2 share this message, and below they also get the same
        // destination with tab positions 1 and 1, so the two types look and act the same to the
        // user.
        typeMessageMap.put(CHECK_LE2, R.string.correct_empty_correction_post);
        typeMessageMap.put(INPUT_TAG2, R.string.input_interest_tag);
        typeMessageMap.put(POST_YOUR_LANGUAGE2, R.string.correct_empty_correction_post);
        typeMessageMap.put(FRIEND_PROFILE_PIC_UPDATE2, R.string.format_friend_photo_update);
        typeMessageMap.put(GET_DAILYPICK_POINT2, R.string.get_dailypick_point);
        typeMessageMap.put(REQUEST_TRANSLATION2, R.string.request_translation);
        typeMessageMap.put(AUTO_SELECT_BEST_TRANSLATION2, R.string.auto_select_best_translation);
        typeMessageMap.put(SELECT_BEST_ANYGRAM_MSG2, R.string.select_best_anygram_msg);
        typeMessageMap.put(TRANSLATION_YOUR_REQUEST2, R.string.translation_your_request);
        typeMessageMap.put(BEST_DAILYPICK_POINT2, R.string.best_dailypick_point);
        typeMessageMap.put(BEST_ANYGRAM_POINT2, R.string.best_anygram_point);
        typeMessageMap.put(BEST_TRANSLATION_POINT2, R.string.best_translation_point);
        typeMessageMap.put(FIRST_TRANSLATION_POINT2, R.string.first_translation_point);
        typeMessageMap.put(SUGGEST_SELECT_BEST_TRANSLATION2, R.string.suggest_select_best_translation);
        typeMessageMap.put(PROFILE_IMAGE_AUTHORIZED2, R.string.profile_image_authorized);
        typeMessageMap.put(PROFILE_IMAGE_UNAUTHORIZED2, R.string.profile_image_unauthorized);
        typeMessageMap.put(AGORA_APPROVE2, R.string.agora_approve);
        typeMessageMap.put(AGORA_REJECT2, R.string.agora_reject);
        typeMessageMap.put(AGORA_COMMENT2, R.string.agora_comment_single);
        typeMessageMap.put(SNS_SHARE_POINT2, R.string.sns_share_point);
        typeMessageMap.put(MEMBERSHIP_EXPIRE_ALARM2, R.string.expiry_premium);
        typeMessageMap.put(REQUEST_FRIEND2, R.string.request_friend);
        typeMessageMap.put(ADD_FRIEND2, R.string.became_friends);
        typeMessageMap.put(FRIEND_JOIN2, R.string.friend_join);
        typeMessageMap.put(MAY_FRIEND_CNT2, R.string.friend_may_know);
        typeMessageMap.put(STORY_WORLD_POINT2, R.string.story_top_100);
        typeMessageMap.put(PENPAL_MSG_RECEIVE2, R.string.received_penpal_letter);
        typeMessageMap.put(POST_YOUR_GUESTBOOK2, R.string.post_your_guestbook);
        typeMessageMap.put(UP_YOUR_GUESTBOOK2, R.string.up_your_guestbook);
        typeMessageMap.put(COMMENT_YOUR_GUESTBOOK2, R.string.comment_your_guestbook);
        typeMessageMap.put(GUESTBOOK_COMMENT_TAGGING2, R.string.guestbook_comment_tagging);
        typeMessageMap.put(AGORA_VOTE_POINT2, R.string.agora_vote_point);
        typeMessageMap.put(AGORA_OPINION_POINT2, R.string.agora_opinion_point);
        typeMessageMap.put(RECEIVE_GIFT2, R.string.receive_gifts);
        typeMessageMap.put(INPUT_RECOMMEND2, R.string.input_recommend);
        typeMessageMap.put(GET_RECOMMEND2, R.string.get_recommend);
        typeMessageMap.put(FRIEND_BIRTHDAY_SINGLE2, R.string.friend_birthday_single);
        typeMessageMap.put(FRIEND_BIRTHDAY_MULTI2, R.string.friend_birthday_multi);
        typeMessageMap.put(NOTI_FRIEND_DEBATE_POST, R.string.noti_friend_debate_post);
        typeMessageMap.put(NOTI_MY_DEBATE_OPINION, R.string.noti_my_debate_opinion);
        typeMessageMap.put(NOTI_FRIEND_CORRECTIONREQUEST_POST, R.string.noti_friend_correctionrequest_post);
        typeMessageMap.put(NOTI_FRIEND_TRANSLATIONREQUEST_POST, R.string.noti_friend_translationrequest_post);
        typeMessageMap.put(NOTI_FAST_CORRECTIONREQUEST_POST, R.string.noti_fast_correctionrequest_post);
        typeMessageMap.put(NOTI_FAST_TRANSLATIONREQUEST_POST, R.string.noti_fast_translationrequest_post);
        typeMessageMap.put(NOTI_EARNPOINT_FAST_CORRECTION, R.string.noti_earnpoint_fast_correction);
        typeMessageMap.put(NOTI_EARNPOINT_FAST_TRANSLATION, R.string.noti_earnpoint_fast_translation);
        typeMessageMap.put(NOTI_SUBS_POINT_LACK, R.string.noti_subs_point_lack);
        typeMessageMap.put(NOTI_SUBS_POINT_LACK2, R.string.noti_subs_point_lack);
        typeMessageMap.put(RECEIVE_GIFT_ON_YOUR_STORY2, R.string.send_point_on_your_story);

        // Attribute maps are handed to createActionUri together with the destination name; the
        // keys and numbers are passed through exactly as written here.
        Map<String, Object> requestPenpalAttrs = Maps.newHashMap();
        requestPenpalAttrs.put("tabPositionPrimary", 0);
        requestPenpalAttrs.put("tabPositionSecondary", 0);
        requestPenpalAttrs.put("itemId", 1);
        typeActionMap.put(REQUEST_PENPAL2, ActionHandler.createActionUri("lang-exchange-detail", requestPenpalAttrs).toString());
        typeActionMap.put(GET_POINT2, ActionHandler.createActionUri("earn-point", null).toString());

        Map<String, Object> acceptPenpalAttrs = Maps.newHashMap();
        acceptPenpalAttrs.put("tabPositionPrimary", 0);
        acceptPenpalAttrs.put("tabPositionSecondary", 1);
        typeActionMap.put(ACCEPT_PENPAL2, ActionHandler.createActionUri("penpal-chat", acceptPenpalAttrs).toString());

        typeActionMap.put(PROFILE_IMAGE_AUTHORIZED2, ActionHandler.createActionUri("my-page", null).toString());
        typeActionMap.put(PROFILE_IMAGE_UNAUTHORIZED2, ActionHandler.createActionUri("my-page", null).toString());

        Map<String, Object> checkLeAttrs = Maps.newHashMap();
        checkLeAttrs.put("tabPositionPrimary", 1);
        checkLeAttrs.put("tabPositionSecondary", 1);
        typeActionMap.put(CHECK_LE2, ActionHandler.createActionUri("lang-exchange-detail", checkLeAttrs).toString());
        Map<String, Object> postYourLanguageAttrs = Maps.newHashMap();
        postYourLanguageAttrs.put("tabPositionPrimary", 1);
        postYourLanguageAttrs.put("tabPositionSecondary", 1);
        typeActionMap.put(POST_YOUR_LANGUAGE2, ActionHandler.createActionUri("lang-exchange-detail", postYourLanguageAttrs).toString());

        typeActionMap.put(AGORA_APPROVE2, ActionHandler.createActionUri("agora-detail", null).toString());
        typeActionMap.put(AGORA_REJECT2, ActionHandler.createActionUri("agora-list", null).toString());
        typeActionMap.put(AGORA_COMMENT2, ActionHandler.createActionUri("agora-opinion", null).toString());

        typeActionMap.put(INPUT_TAG2, ActionHandler.createActionUri("my-page", null).toString());

        // One membership URI is built and reused for three types, so all three open the same
        // destination.
        Uri membershipActionUri = ActionHandler.createActionUri("membership", null);
        typeActionMap.put(MEMBERSHIP_EXPIRE_ALARM2, membershipActionUri.toString());

        typeActionMap.put(NOTI_SUBS_POINT_LACK, membershipActionUri.toString());
        typeActionMap.put(NOTI_SUBS_POINT_LACK2, membershipActionUri.toString());
        typeActionMap.put(POST_YOUR_GUESTBOOK2, ActionHandler.createActionUri("guest-book", null).toString());
        typeActionMap.put(UP_YOUR_GUESTBOOK2, ActionHandler.createActionUri("guest-book", null).toString());
        typeActionMap.put(COMMENT_YOUR_GUESTBOOK2, ActionHandler.createActionUri("guest-book-details", null).toString());
        typeActionMap.put(GUESTBOOK_COMMENT_TAGGING2, ActionHandler.createActionUri("guest-book-details", null).toString());
        typeActionMap.put(FRIEND_BIRTHDAY_SINGLE2, ActionHandler.createActionUri("user-page", null).toString());
        typeActionMap.put(FRIEND_BIRTHDAY_MULTI2, ActionHandler.createActionUri("friend-birthday", null).toString());
    }

    /**
     * Params of the most recent onStartJob; mWorker reads this field at the moment it runs, not
     * the params that were current when it was created.
     */
    JobParameters mRunningParams;
    Handler mHandler = new Handler();
    /**
     * Runs the job body for whatever mRunningParams holds; onStartJob posts its own Runnable,
     * which captures its params in a local instead.
     */
    final Runnable mWorker = new Runnable() {
        @Override public void run() {
            startIntentService(mRunningParams);
        }
    };

    /**
     * Params of the job being handled now. Both binding callbacks read this field when they call
     * jobFinished, so it has to be set before bindService is called, which startIntentService does
     * as its first step.
     */
    private JobParameters params = null;
    /**
     * True once bindService has reported success for the current job, meaning a ServiceConnection
     * callback now owns the jobFinished call; false means startIntentService finishes the job
     * itself.
     */
    private boolean mBindPending = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Hand the work to the handler instead of running it here.
        mRunningParams = params;
        // The Handler was created on the thread that built the service, the main thread. So
        // handleIntent, including its database reads, runs there after onStartJob returns. Each
        // post carries the params of its own start.
        final JobParameters jobParams = params;
        mHandler.post(new Runnable() {
            @Override public void run() {
                startIntentService(jobParams);
            }
        });

        // Under the JobService contract, true reports that work is still running. jobFinished is
        // called once the posted worker, or the service binding it starts, is done.
        return true;
    }



    /**
     * Runs one job on the handler's thread: records params, resets mBindPending, copies the job
     * extras into a new Intent and dispatches it. Any exception is logged and the job still ends.
     * jobFinished is called here with needsReschedule false unless a bind is pending, in which
     * case a connection callback calls it later. Starting ChatService for chat types does not
     * bind, so that path also finishes here.
     */
    public void startIntentService(JobParameters params) {
        try {
            this.params = params;
            // Reset for each job, so a successful bind in an earlier job cannot keep this one from
            // finishing.
            mBindPending = false;
            Intent intent = new Intent();
            // Intent.putExtras copies the entries of a non-null bundle into the intent's own
            // extras, so getExtras later returns a non-null Bundle even when the job carried no
            // entries.
            intent.putExtras(params.getExtras());
            handleIntent(this, intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
        if (!mBindPending) {
            jobFinished(params, false);
        }
    }

    /**
     * Routes a push: chat-related types start ChatService and stop here; everything else,
     * including an empty or missing bundle, goes to handleFcmType, whose exceptions are logged
     * here instead of reaching startIntentService.
     */
    private void handleIntent(Context context, Intent intent) {
        Bundle data = intent.getExtras();

        // An empty bundle skips the chat check and goes to handleFcmType, where a null type finds
        // no message and only the drawer broadcast is sent.
        if (data != null && !data.isEmpty()) {
            // Chat push messages are handed to the chat service.
            String type = data.getString("type");
            if (type != null) {
                // These two values are never rerouted, so a push of either type reaches
                // handleFcmType; check_chat_message is also the type this class sets on the intent
                // it sends to ChatService.
                if (!"check_chat_event".equals(type) && !"check_chat_message".equals(type)) {
                    String majorKey = ChatService.getMajorKey(type);
                    // A type is rerouted when it contains the substring check_chat_read anywhere,
                    // equals check_server_message, or its major key from ChatService.getMajorKey
                    // equals the event or message key.
                    if (    type.contains("check_chat_read") ||
                            "check_server_message".equals(type) ||
                            ChatService.KEY_TYPE_EVENT.equals(majorKey) ||
                            ChatService.KEY_TYPE_MESSAGE.equals(majorKey)
                       ) {
                        // Returning here skips handleFcmType entirely, so a chat push never
                        // creates a system notification or drawer entry from this class.
                        startChatServiceForGetMessage(context, intent);
                        return;
                    }
                }
            }
        }

        try {
            handleFcmType(intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Starts ChatService with a fixed type and the do_not_initialize_mqtt flag; none of the push's
     * own extras go along. A refused start throws, and the exception is logged and swallowed here,
     * after which the job ends in startIntentService.
     */
    private void startChatServiceForGetMessage(Context context, Intent intent) {
        try {
            Intent chatIntent = new Intent(context,com.velvonia.app.mgf.chat.manager.ChatService.class);
            chatIntent.putExtra("type","check_chat_message");
            chatIntent.putExtra("do_not_initialize_mqtt", true);
            //noinspection ConstantConditions
            if (intent != null) {
                // From API 26 a service started from the background has to go through
                // startForegroundService, and the started service must then call startForeground
                // within the system's time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(chatIntent);
                } else {
                    startService(chatIntent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Turns a non-chat push into user-visible output along three branches: admin chat text through
     * a ChatService binding, a chat correction through a binding, and the general path that
     * formats a message, picks an id and action, posts a notification and saves a drawer entry.
     * getExtras is non-null here whenever startIntentService copied a non-null extras bundle.
     */
    private void handleFcmType(Intent i) {
        Bundle data = i.getExtras();
        // type and action may both be null; the type comparisons below put the constant first, so
        // a null type falls through to the general path without throwing.
        String type = data.getString("type");
        String action = data.getString("action");

        Log.d(TAG, "FCM : " + type + " : " + action );

        // String.replace swaps every occurrence of the first scheme prefix for the second, so an
        // action sent in either scheme reaches sendNotification in the second one.
        if (action != null) {
            if (action.contains("anytalk://")) {
                action = action.replace("anytalk://", "anygram://");
            }
        }

        if ("ADMIN_NOTI_CHAT".equals(type)) {
            // Admin chat message
            String message = data.getString("value");
            if (message != null) {
                // A message containing the fixed phrase is dropped; with no bind made,
                // startIntentService finishes the job right away.
                if (!message.contains("download Anygram")) {
                    // Hand the message to the chat service, which saves it and sends a notification.
                    sendChatNotification(i, message);
                }
            }
        } else if (CORRECTION_YOUR_POST_CHAT.equals(type)) {
            // Longs.tryParse returns null for text that is not a number, and then nothing is
            // inserted, no bind is made and the job ends at once.
            Long chatId = Longs.tryParse(data.getString("id"));
            String correctionString = data.getString("value2");
            if (chatId != null && correctionString != null) {
                insertChatCorrection(chatId, correctionString);
            }
        } else {
            // Bundle.getInt gives -1 both when the key is missing and when it holds a non-int
            // value such as a string, so the default id is used in either case.
            int notiId = data.getInt(KEY_NOTIFICATION_ID, -1);
            if (notiId == -1) {
                // Fall back to the default notification id
                notiId = NOTIFICATION_DEFAULT_ID;
            }

            // Up to five optional format arguments, all read as strings; numbers sent as strings
            // are passed to the format as text.
            String value = data.getString("value");
            String value2 = data.getString("value2");
            String value3 = data.getString("value3");
            String value4 = data.getString("value4");
            String value5 = data.getString("value5");

            // A null resId means the type has no message format, which leads to the broadcast-only
            // branch at the end.
            Integer resId = typeMessageMap.get(type);
            Log.d(TAG, "FCM : resId=" + resId );
            if (resId != null) {
                String message;
                // The first null value decides how many arguments are passed, and any later values
                // are dropped: value "A", value2 null and value3 "C" format with "A" alone.
                // String.format ignores surplus arguments, while too few for the resource's
                // placeholders throws, and handleIntent logs it.
                if (value == null) {
                    message = getString(resId);
                } else if (value2 == null) {
                    message = getString(resId, value);
                } else if (value3 == null) {
                    message = getString(resId, value, value2);
                } else if (value4 == null) {
                    message = getString(resId, value, value2, value3);
                } else if (value5 == null) {
                    message = getString(resId, value, value2, value3, value4);
                } else {
                    message = getString(resId, value, value2, value3, value4, value5);
                }
                Log.d(TAG, "FCM : message=" + message );
                // The push's own action wins; the map default is used only when that is null or
                // empty, and can itself be null for types with no entry, in which case the
                // notification opens its activity with no data URI.
                if (action == null || TextUtils.isEmpty(action)) {
                    action = typeActionMap.get(type);
                }

                // Every type value containing the digit 2 takes this path, whether or not the
                // switch below lists it. A type that has a message but neither contains 2 nor is a
                // BLIND type, such as NOTI_SUBS_POINT_LACK, falls through both branches and posts
                // and saves nothing.
                if (type.contains("2")) {
                    int id = 0;
                    try {
                        // Integer.parseInt throws NumberFormatException for null, empty or
                        // non-numeric text, so a missing id leaves 0 and per-item types then use
                        // their base alone.
                        id = Integer.parseInt(data.getString("id"));
                    } catch (NumberFormatException ignored) {
                    }
                    // The database is set up and opened before the switch because several cases
                    // look up the computed id, and it is closed right after; nothing after the
                    // switch reads it.
                    NotificationDb.initializeInstance(new NotificationDbHelper(this), this);

                    NotificationDb db = NotificationDb.getInstance();
                    db.openDatabase();
                    // type is known to be non-null here, since contains was already called on it.
                    switch (type) {
                        case FOLLOW_YOU2:
                            // With id 0 from a missing or failed parse, notiId equals TYPE_FOLLOW
                            // itself.
                            notiId = id + TYPE_FOLLOW;
                            break;
                        case LIKE_YOU2:
                            notiId = id + TYPE_LIKE;
                            break;
                        case REQUEST_PENPAL2:
                            notiId = id + TYPE_REQUEST_PENPAL;
                            break;
                        case ACCEPT_PENPAL2:
                            notiId = id + TYPE_PENPAL_ACCEPT;
                            break;
                        case COMMENT_YOUR_STORY2:
                            notiId = id + TYPE_STORY_COMMENT;
                            // When an entry with this id is already stored, the plural string gets
                            // that entry's badge plus one, so a stored badge of 2 shows the count
                            // 3; a first push keeps the single-item text from typeMessageMap.
                            if (db.exist(notiId)) {
                                message = getString(R.string.comment_replied_on_your_story_multi, String.valueOf(db.get(notiId).badge + 1));
                            }
                            break;
                        case UP_YOUR_STORY2:
                            notiId = id + TYPE_STORY_LIKE;
                            if (db.exist(notiId)) {
                                message = getString(R.string.people_like_story_multi, String.valueOf(db.get(notiId).badge + 1));
                            }
                            break;
                        case CORRECTION_YOUR_POST2:
                            // Raw id with no base added; the plural check just below looks up this
                            // same value.
                            notiId = id;
                            if (db.exist(notiId)) {
                                message = getString(R.string.correction_replied_multi, String.valueOf(db.get(notiId).badge + 1));
                            }
                            break;
                        case STORY_COMMENT_TAG2:
                            // Time based id so every tag gets its own entry
                            notiId = id + (int) (System.currentTimeMillis() & 0xffffffffL);
                            break;
                        case FRIEND_POST_STORY2:
                            notiId = id;
                            // This count update, like the one for PENPAL_MSG_RECEIVE2, happens
                            // before isEnable is checked, so it runs even when the user has that
                            // notification turned off.
                            NewMyPageFragment.setMypageContentsCount(this, NewMyPageFragment.COUNT_FRIEND_STORY);
                            break;
                        case TRANSLATION_YOUR_REQUEST2:
                            // The fixed-id cases from here on ignore the parsed id and give every
                            // push of their type the same notiId.
                            notiId = TYPE_TRANSLATION_YOUR_REQUEST2;
                            break;
                        case AUTO_SELECT_BEST_TRANSLATION2:
                            notiId = TYPE_AUTO_SELECT_BEST_TRANSLATION2;
                            break;
                        case GET_POINT2:
                            notiId = TYPE_GET_POINT2;
                            break;
                        case JOIN_POINT2:
                            notiId = TYPE_JOIN_POINT2;
                            break;
                        case LOGIN_POINT2:
                            notiId = TYPE_LOGIN_POINT2;
                            break;
                        case CORRECTION_POINT2:
                            notiId = TYPE_CORRECTION_POINT2;
                            break;
                        case PURCHASE_POINT2:
                            notiId = TYPE_PURCHASE_POINT2;
                            break;
                        case TAPJOY_POINT2:
                            notiId = TYPE_TAPJOY_POINT2;
                            break;
                        case FRIEND_JOIN_POINT2:
                            notiId = TYPE_FRIEND_JOIN_POINT2;
                            break;
                        case GOOGLE_POINT2:
                            notiId = TYPE_GOOGLE_POINT2;
                            break;
                        case APP_EVAL_POINT2:
                            notiId = TYPE_APP_EVAL_POINT2;
                            break;
                        case FACEBOOK_POINT2:
                            notiId = TYPE_FACEBOOK_POINT2;
                            break;
                        case BEST_CORRECTION_POINT2:
                            notiId = TYPE_BEST_CORRECTION_POINT2;
                            break;
                        case REFUND_POINT2:
                            notiId = TYPE_REFUND_POINT2;
                            break;
                        case ADMIN_POINT2:
                            notiId = TYPE_ADMIN_POINT2;
                            break;
                        case BEST_ANYGRAM_POINT2:
                            notiId = TYPE_BEST_ANYGRAM_POINT2;
                            break;
                        case BEST_DAILYPICK_POINT2:
                            notiId = TYPE_BEST_DAILYPICK_POINT2;
                            break;
                        case BEST_TRANSLATION_POINT2:
                            notiId = TYPE_BEST_TRANSLATION_POINT2;
                            break;
                        case FIRST_TRANSLATION_POINT2:
                            notiId = TYPE_FIRST_TRANSLATION_POINT2;
                            break;
                        case SNS_SHARE_POINT2:
                            notiId = TYPE_SNS_SHARE_POINT2;
                            break;
                        case DOWNLOAD_PROFILE_PIC2:
                            notiId = TYPE_DOWNLOAD_PROFILE_PIC2;
                            break;
                        case DOWNLOAD_STORY_PIC2:
                            notiId = TYPE_DOWNLOAD_STORY_PIC2;
                            break;
                        case SERVICE_NOTIFICATION2:
                            notiId = TYPE_SERVICE_NOTIFICATION;
                            break;
                        case CHECK_LE2:
                            notiId = TYPE_CHECK_LE2;
                            break;
                        case INPUT_TAG2:
                            notiId = TYPE_INPUT_TAG2;
                            break;
                        case POST_YOUR_LANGUAGE2:
                            notiId = TYPE_POST_YOUR_LANGUAGE2;
                            break;
                        case GET_DAILYPICK_POINT2:
                            notiId = TYPE_GET_DAILYPICK_POINT2;
                            break;
                        case REQUEST_TRANSLATION2:
                            notiId = TYPE_REQUEST_TRANSLATION2;
                            break;
                        case SUGGEST_SELECT_BEST_TRANSLATION2:
                            notiId = TYPE_SUGGEST_SELECT_BEST_TRANSLATION2;
                            break;
                        case MSG_EXIST2:
                            notiId = TYPE_MSG_EXIST2;
                            break;
                        case FRIEND_JOIN2:
                            notiId = TYPE_FRIEND_JOIN2;
                            break;
                        case FRIEND_PROFILE_PIC_UPDATE2:
                            notiId = TYPE_FRIEND_PROFILE_PIC_UPDATE2;
                            break;
                        case PROFILE_IMAGE_AUTHORIZED2:
                            notiId = TYPE_PROFILE_IMAGE_AUTHORIZED2;
                            break;
                        case PROFILE_IMAGE_UNAUTHORIZED2:
                            notiId = TYPE_PROFILE_IMAGE_UNAUTHORIZED2;
                            break;
                        case AGORA_APPROVE2:
                            notiId = TYPE_AGORA_APPROVE2;
                            break;
                        case AGORA_REJECT2:
                            notiId = TYPE_AGORA_REJECT2;
                            break;
                        case AGORA_COMMENT2:
                            notiId = id;
                            if (db.exist(notiId)) {
                                message = getString(R.string.agora_comment_multi, String.valueOf(db.get(notiId).badge + 1));
                            }
                            break;
                        case MEMBERSHIP_EXPIRE_ALARM2:
                            notiId = TYPE_MEMBERSHIP_EXPIRE_ALARM2;
                            break;
                        case REQUEST_FRIEND2:
                            notiId = TYPE_REQUEST_FRIEND2;
                            break;
                        case ADD_FRIEND2:
                            notiId = TYPE_ADD_FRIEND2;
                            break;
                        case MAY_FRIEND_CNT2:
                            notiId = TYPE_MAY_FRIEND_CNT2;
                            break;
                        case STORY_WORLD_POINT2:
                            notiId = TYPE_STORY_WORLD_POINT2;
                            break;
                        case PENPAL_MSG_RECEIVE2:
                            notiId = TYPE_PENPAL_MSG_RECEIVE2;
                            NewMyPageFragment.setMypageContentsCount(this, NewMyPageFragment.COUNT_PENPAL_MESSAGE);
                            break;
                        case POST_YOUR_GUESTBOOK2:
                            notiId = TYPE_POST_YOUR_GUESTBOOK2;
                            break;
                        case UP_YOUR_GUESTBOOK2:
                            notiId = TYPE_UP_YOUR_GUESTBOOK2;
                            break;
                        case COMMENT_YOUR_GUESTBOOK2:
                            notiId = TYPE_COMMENT_YOUR_GUESTBOOK2;
                            break;
                        case GUESTBOOK_COMMENT_TAGGING2:
                            notiId = TYPE_GUESTBOOK_COMMENT_TAGGING2;
                            break;
                        case AGORA_VOTE_POINT2:
                            notiId = TYPE_AGORA_VOTE_POINT2;
                            break;
                        case AGORA_OPINION_POINT2:
                            notiId = TYPE_AGORA_OPINION_POINT2;
                            break;
                        case RECEIVE_GIFT2:
                            notiId = TYPE_RECEIVE_GIFT2;
                            break;
                        case INPUT_RECOMMEND2:
                            notiId = TYPE_INPUT_RECOMMEND2;
                            break;
                        case GET_RECOMMEND2:
                            notiId = TYPE_GET_RECOMMEND2;
                            break;
                        case FRIEND_BIRTHDAY_SINGLE2:
                            notiId = TYPE_FRIEND_BIRTHDAY_SINGLE2;
                            break;
                        case FRIEND_BIRTHDAY_MULTI2:
                            notiId = TYPE_FRIEND_BIRTHDAY_MULTI2;
                            break;
                        case NOTI_FRIEND_DEBATE_POST:
                            notiId = TYPE_NOTI_FRIEND_DEBATE_POST;
                            break;
                        case NOTI_MY_DEBATE_OPINION:
                            notiId = TYPE_NOTI_MY_DEBATE_OPINION;
                            break;
                        case NOTI_FRIEND_CORRECTIONREQUEST_POST:
                            notiId = TYPE_NOTI_FRIEND_CORRECTIONREQUEST_POST;
                            break;
                        case NOTI_FRIEND_TRANSLATIONREQUEST_POST:
                            notiId = TYPE_NOTI_FRIEND_TRANSLATIONREQUEST_POST;
                            break;
                        case NOTI_FAST_CORRECTIONREQUEST_POST:
                            notiId = TYPE_NOTI_FAST_CORRECTIONREQUEST_POST;
                            break;
                        case NOTI_FAST_TRANSLATIONREQUEST_POST:
                            notiId = TYPE_NOTI_FAST_TRANSLATIONREQUEST_POST;
                            break;
                        case NOTI_EARNPOINT_FAST_CORRECTION:
                            notiId = TYPE_NOTI_EARNPOINT_FAST_CORRECTION;
                            break;
                        case NOTI_EARNPOINT_FAST_TRANSLATION:
                            notiId = TYPE_NOTI_EARNPOINT_FAST_TRANSLATION;
                            break;
                        case RECEIVE_GIFT_ON_YOUR_STORY2:
                            notiId = TYPE_NOTI_RECEIVED_GIFT_ON_YOUR_STORY;
                            break;
                        default:
                            // Don't change notiId
                            break;
                    }
                    db.closeDatabase();
                    // isEnable gates only the system notification; the drawer entry, the broadcast
                    // and the badge update below run for every type on this path, enabled or not.
                    if (isEnable(type)) {
                        // Posted under NOTIFICATION_DEFAULT_ID with the app name as title; notiId
                        // keys only the saved drawer entry.
                        sendNotification(NOTIFICATION_DEFAULT_ID, getString(R.string.app_name), message, action);
                    }
                    // Save first, then broadcast, then update the badge, so the entry is already
                    // stored when any receiver of the broadcast is told about it.
                    NotificationDrawerFragment.saveNotification(this, notiId, action, type, null, message, true);
                    NotificationDrawerFragment.sendNotificationBroadcast(this);
                    NotificationDrawerFragment.sendNotificationBadge(this, false);
                } else if (type.equals(BLIND_CORRECTION) || type.equals(BLIND_TRASLATE) || type.equals(BLIND_WARNING) || type.equals(BLIND_DAILYPICK)) {
                    // BLIND types are posted under notiId, which stays NOTIFICATION_DEFAULT_ID
                    // unless an int notificationId extra was given, with no settings check and no
                    // badge update.
                    sendNotification(notiId, getString(R.string.app_name), message, action);
                    NotificationDrawerFragment.saveNotification(this, notiId, action, type, null, message, true);
                    NotificationDrawerFragment.sendNotificationBroadcast(this);
                }
            } else {
                // Unknown types, including a null type, post and save nothing but still send the
                // drawer broadcast.
                NotificationDrawerFragment.sendNotificationBroadcast(this);
            }
        }
    }

    /**
     * Binds to ChatService with BIND_AUTO_CREATE, which creates the service if it is not running.
     * bindService's result goes to mBindPending; on false startIntentService finishes the job at
     * once and these callbacks never run, and on true onServiceConnected inserts the correction,
     * unbinds and finishes the job.
     */
    private void insertChatCorrection(final Long chatId, final String correctionString) {
        ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Cast the binder to reach the ChatService instance.
                ChatService.LocalBinder mBinder = (ChatService.LocalBinder) service;
                mBinder.getService().insertAndNotifyChatCorrection(chatId, correctionString);
                // Unbinding follows the insert, so the service stays bound for as long as the call
                // takes.
                unbindService(this);
                // Reads the params field at callback time, not a value captured when the bind was
                // made.
                jobFinished(params, false);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The system calls this only when the bound service's process dies while
                // connected, not after unbindService. So jobFinished runs here only on that path.
                try {
                    jobFinished(params, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
        };
        mBindPending = bindService(new Intent(this, ChatService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Opens PopupActivity for types listed in popupNotificationList. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a service context, which has no task of its own;
     * title, userId, message and the action go along as extras.
     */
    @SuppressWarnings("SameParameterValue")
    private void popupNotificationIfSpecifiedType(String type, long userId, String title, String message, String action) {
        if (popupNotificationList.contains(type)) {
            Settings settings = Settings.getSavedSettings(this);
            Intent i = new Intent(getApplicationContext(), PopupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("name", title);
            i.putExtra("userId", userId);
            i.putExtra("message", message);
            i.putExtra(KEY_ACTION, action);
            startActivity(i);
        }
    }

    /**
     * Posts one system notification. It returns early unless the stored auto-login preference is
     * true, picks a tap target by whether the app is in the foreground, and turns the action
     * string into the target intent's data URI.
     */
    private void sendNotification(int notificationId, String title, String messageBody, String action) {
        Log.d(TAG, "sendNotification:" + notificationId + "," + title + "," + messageBody);

        // Pref.load returns an Object that is unboxed as boolean, so a stored value of another
        // type throws ClassCastException, which handleIntent logs; the drawer entry is saved by
        // the caller even when this returns early.
        if (!((boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false))) {
            return;
        }

        NotificationUtil.createNotificationChannel(this);
        // NotificationUtil also supplies the shared builder used below; since it is one shared
        // object, every setter call here overwrites whatever the previous notification left on it.
        NotificationManager notificationManager = NotificationUtil.notificationManager;
        PendingIntent contentIntent;
        // Foreground opens MainActivity, otherwise SplashActivity; both get the same data URI from
        // the action.
        if (((TalkApp) getApplication()).isForeground()) {
            Intent intent = new Intent(this, MainActivity.class);
            if (action != null) {
                intent.setData(Uri.parse(action));
            }
            // The request code is notificationId, and FLAG_UPDATE_CURRENT replaces the extras of a
            // matching PendingIntent. Intent matching includes the data URI, so different actions
            // still give different PendingIntents under the same code.
            contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            if (action != null) {
                intent.setData(Uri.parse(action));
            }
            contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Build style
        NotificationCompat.Builder nb = NotificationUtil.notificationBuilder
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);

        // In the chain above, the cast needs ic_launcher to resolve to a BitmapDrawable, or it
        // throws ClassCastException; PRIORITY_MAX applies before API 26, where the channel's
        // importance takes over; the light is opaque red-orange, on 1000 ms and off 4000 ms. From
        // API 21 the small icon is drawn as a plain silhouette, so a dedicated icon and an accent
        // color are set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nb.setSmallIcon(R.drawable.ic_launcher_notification);
            nb.setColor(getResources().getColor(R.color.orange_default));
        } else {
            nb.setSmallIcon(R.drawable.ic_launcher);
        }

        Settings settings = Settings.getSavedSettings(this);
        // Sound and vibration are cleared first because the builder is shared; without this, a
        // setting enabled on an earlier call would carry over after the user turned it off.
        nb.setSound(null);
        nb.setVibrate(null);
        // Sound and vibration apply only when useAlarm is true, and then each one only when its
        // own flag is also set.
        if (settings.useAlarm()) {
            if (settings.isSoundEnabled()) nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The pattern starts with a delay: wait 190 ms, vibrate 190 ms, wait 190 ms, vibrate
            // 190 ms.
            if (settings.isVibrateEnabled()) nb.setVibrate(new long[] { 190L, 190L, 190L, 190L });
        }

        nb.setContentIntent(contentIntent);

        // notify with an id already showing updates that notification instead of adding another
        // one.
        notificationManager.notify(notificationId, nb.build());
    }

    /**
     * Same binding pattern as insertChatCorrection, with the same handling of a false bindService
     * result; once connected it hands the admin text to saveAndNotifyAdminChatMessage, unbinds and
     * finishes the job.
     */
    private void sendChatNotification(Intent i, final String message) {
        ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Cast the binder to reach the ChatService instance.
                ChatService.LocalBinder mBinder = (ChatService.LocalBinder) service;
                mBinder.getService().saveAndNotifyAdminChatMessage(message);
                unbindService(this);
                jobFinished(params, false);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                try {
                    jobFinished(params, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
        };
        mBindPending = bindService(new Intent(this, ChatService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Decides from the user's saved settings whether a type may raise a system notification. Each
     * flag must equal Y ignoring case, so a null or any other value disables it. Point-style types
     * in the last case group return true without any setting, and any type not listed returns
     * false.
     */
    private boolean isEnable(String type) {
        boolean isEnable = true;
        Settings settings = Settings.getSavedSettings(this);

        switch (type) {
            case FOLLOW_YOU2:
                isEnable = "Y".equalsIgnoreCase(settings.pushFollow);
                break;
            case LIKE_YOU2:
                isEnable = "Y".equalsIgnoreCase(settings.pushLike);
                break;
            case COMMENT_YOUR_STORY2:
            case COMMENT_YOUR_GUESTBOOK2:
            case UP_YOUR_GUESTBOOK2:
            case UP_YOUR_STORY2:
                isEnable = "Y".equalsIgnoreCase(settings.pushStoryCmt);
                break;
            case GUESTBOOK_COMMENT_TAGGING2:
            case STORY_COMMENT_TAG2:
                isEnable = "Y".equalsIgnoreCase(settings.pushStoryRpl);
                break;
            case FRIEND_POST_STORY2:
                isEnable = "Y".equalsIgnoreCase(settings.pushStoryPost);
                break;
            case ACCEPT_PENPAL2:
                isEnable = "Y".equalsIgnoreCase(settings.pushAcceptPenpal);
                break;
            case REQUEST_PENPAL2:
                // Either flag is enough: requestPenpal "N" with popPenpalReq "y" still returns
                // true.
                isEnable = ("Y".equalsIgnoreCase(settings.requestPenpal) || "Y".equalsIgnoreCase(settings.popPenpalReq));
                break;
            case CORRECTION_YOUR_POST2:
            case TRANSLATION_YOUR_REQUEST2:
                isEnable = "Y".equalsIgnoreCase(settings.popCorrection);
                break;
            case AGORA_COMMENT2:
                isEnable = "Y".equalsIgnoreCase(settings.pushDebateMessage);
                break;
            // This group and the next one both read pushNoti, so together they switch on and off
            // as one set.
            case MSG_EXIST2:
            case SERVICE_NOTIFICATION2:
            case CHECK_LE2:
            case INPUT_TAG2:
            case POST_YOUR_LANGUAGE2:
            case GET_DAILYPICK_POINT2:
            case REQUEST_TRANSLATION2:
                isEnable = "Y".equalsIgnoreCase(settings.pushNoti);
                break;
            case SUGGEST_SELECT_BEST_TRANSLATION2:
            case FRIEND_PROFILE_PIC_UPDATE2:
            case PROFILE_IMAGE_AUTHORIZED2:
            case PROFILE_IMAGE_UNAUTHORIZED2:
            case AGORA_APPROVE2:
            case AGORA_REJECT2:
            case AGORA_VOTE_POINT2:
            case AGORA_OPINION_POINT2:
            case GET_RECOMMEND2:
            case INPUT_RECOMMEND2:
            case FRIEND_BIRTHDAY_SINGLE2:
            case FRIEND_BIRTHDAY_MULTI2:
            case MEMBERSHIP_EXPIRE_ALARM2:
                isEnable = "Y".equalsIgnoreCase(settings.pushNoti);
                break;
            case NOTI_FRIEND_DEBATE_POST:
                isEnable = "Y".equalsIgnoreCase(settings.pushAgoraPost);
                break;
            case NOTI_MY_DEBATE_OPINION:
                isEnable = "Y".equalsIgnoreCase(settings.pushAgoraOpinion);
                break;
            case NOTI_FRIEND_CORRECTIONREQUEST_POST:
            case NOTI_FRIEND_TRANSLATIONREQUEST_POST:
                isEnable = "Y".equalsIgnoreCase(settings.pushFriendCorrectRequest);
                break;
            case NOTI_FAST_CORRECTIONREQUEST_POST:
            case NOTI_FAST_TRANSLATIONREQUEST_POST:
                isEnable = "Y".equalsIgnoreCase(settings.pushFastCorrectRequest);
                break;
            case FRIEND_JOIN2:
                isEnable = "Y".equalsIgnoreCase(settings.friendJoin);
                break;
            case REQUEST_FRIEND2:
                isEnable = "Y".equalsIgnoreCase(settings.friendRequest);
                break;
            case ADD_FRIEND2:
                isEnable = "Y".equalsIgnoreCase(settings.makeFriend);
                break;
            case POST_YOUR_GUESTBOOK2:
                isEnable = "Y".equalsIgnoreCase(settings.guestbookPost);
                break;
            case RECEIVE_GIFT_ON_YOUR_STORY2:
            case RECEIVE_GIFT2:
            case MAY_FRIEND_CNT2:
            case PENPAL_MSG_RECEIVE2:
            case STORY_WORLD_POINT2:
            case GET_POINT2:
            case JOIN_POINT2:
            case LOGIN_POINT2:
            case CORRECTION_POINT2:
            case PURCHASE_POINT2:
            case TAPJOY_POINT2:
            case FRIEND_JOIN_POINT2:
            case GOOGLE_POINT2:
            case APP_EVAL_POINT2:
            case FACEBOOK_POINT2:
            case BEST_CORRECTION_POINT2:
            case REFUND_POINT2:
            case ADMIN_POINT2:
            case BEST_ANYGRAM_POINT2:
            case BEST_DAILYPICK_POINT2:
            case BEST_TRANSLATION_POINT2:
            case FIRST_TRANSLATION_POINT2:
            case AUTO_SELECT_BEST_TRANSLATION2:
            case SNS_SHARE_POINT2:
            case DOWNLOAD_PROFILE_PIC2:
            case DOWNLOAD_STORY_PIC2:
            case NOTI_EARNPOINT_FAST_CORRECTION:
            case NOTI_EARNPOINT_FAST_TRANSLATION:
                // These types keep isEnable at true, so they notify whenever auto-login is on.
                break;
            default:
                // Do not send
                isEnable = false;
                break;
        }
        return isEnable;
    }


    /**
     * Returns the type list of a group; ALL and any value without a case give null, so callers
     * have to handle null. The static arrays are returned directly, so a caller that writes into
     * one changes it for every later caller.
     */
    public static String[] getNotificationGroupArray(NOTIFICATION_GROUP group) {
        switch (group) {
            case CHAT:
                return NOTIFICATION_GROUP_CHAT;
            case FRIEND:
                return NOTIFICATION_GROUP_FRIEND;
            case STORY:
                return NOTIFICATION_GROUP_STORY;
            case OTHERS:
                return NOTIFICATION_GROUP_OTHERS;
            case ALL:
            default:
                return null;
        }
    }

    /**
     * Inverse of the group arrays: maps a type value to CHAT, FRIEND or STORY when the matching
     * array lists it, otherwise to OTHERS, and never to ALL. A null type throws
     * NullPointerException, because a switch on a String calls methods on it.
     */
    public static NOTIFICATION_GROUP getNotificationGroup(String type) {
        NOTIFICATION_GROUP group = NOTIFICATION_GROUP.OTHERS;
        switch (type) {
            case "CHAT_MESSAGE":
            case "PENPAL_MESSAGE":
            case "RANDOM_MESSAGE":
            case MSG_EXIST2:
                group = NOTIFICATION_GROUP.CHAT;
                break;
            case FOLLOW_YOU2:
            case LIKE_YOU2:
            case ACCEPT_PENPAL2:
            case REQUEST_PENPAL2:
            case FRIEND_JOIN2:
            case REQUEST_FRIEND2:
            case ADD_FRIEND2:
            case MAY_FRIEND_CNT2:
            case FRIEND_PROFILE_PIC_UPDATE2:
            case FRIEND_BIRTHDAY_SINGLE2:
            case FRIEND_BIRTHDAY_MULTI2:
            case PENPAL_MSG_RECEIVE2:
                group = NOTIFICATION_GROUP.FRIEND;
                break;
            case AGORA_COMMENT2:
            case COMMENT_YOUR_STORY2:
            case RECEIVE_GIFT_ON_YOUR_STORY2:
            case UP_YOUR_STORY2:
            case CORRECTION_YOUR_POST2:
            case STORY_COMMENT_TAG2:
            case FRIEND_POST_STORY2:
            case POST_YOUR_GUESTBOOK2:
            case UP_YOUR_GUESTBOOK2:
            case COMMENT_YOUR_GUESTBOOK2:
            case TRANSLATION_YOUR_REQUEST2:
            case AGORA_APPROVE2:
            case AGORA_REJECT2:
            case GUESTBOOK_COMMENT_TAGGING2:
                group = NOTIFICATION_GROUP.STORY;
                break;
            default:
                break;
        }
        return group;
    }

    /**
     * Called when the job is stopped before it finished.
     *
     * @return true so the job is retried
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returns true without removing the posted Runnable or ending any pending binding; those
        // still run to their own jobFinished call.
        return true;
    }
}
