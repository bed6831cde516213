package com.velvonia.app.mgf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.velvonia.app.mgf.agora.AgoraDetailActivity;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.exchange.ExchangePenpalMessageViewActivity;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.guestbook.GuestBookActivity;
import com.velvonia.app.mgf.me.BirthDayActivity;
import com.velvonia.app.mgf.me.MyGiftActivity;
import com.velvonia.app.mgf.story.StoryDetailActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.BrowserUtil;
import com.google.common.primitives.Longs;

import java.util.Map;

public class ActionHandler {

    /**
     * Only URIs whose scheme equals this exact lowercase string are handled; any other scheme
     * makes handleAction return without doing anything.
     */
    public static final String SCHEME_ANYGRAM = "anygram";

    /**
     * Each HOST_ value is compared with Uri.getHost() in handleAction, and the first equal one
     * picks the action method; createActionUri callers pass these as the authority.
     */
    public static final String HOST_MEET_PEOPLE = "meet-people";
    public static final String HOST_LANG_EXCHANGE = "lang-exchange";
    public static final String HOST_LANG_EXCHANGE_DETAIL = "lang-exchange-detail";
    public static final String HOST_STORY = "story";
    public static final String HOST_STORY_DETAIL = "story-detail";
    public static final String HOST_FRIENDSHIP = "friendship";
    public static final String HOST_EARN_POINT = "earn-point";
    public static final String HOST_TRANSLATOR = "translator";
    public static final String HOST_SUPPORT = "support";
    public static final String HOST_CHAT_LIST = "chat-list";
    public static final String HOST_CHAT_ROOM = "chat-room";
    public static final String HOST_PENPAL_LIST = "penpal-list";
    public static final String HOST_BROWSE = "browse";
    public static final String HOST_MY_PAGE = "my-page";
    public static final String HOST_MY_PAGE_TODAY = "my-page-today";
    public static final String HOST_AGORA_LIST = "agora-list";
    public static final String HOST_AGORA_DETAIL = "agora-detail";
    public static final String HOST_AGORA_OPINION = "agora-opinion";
    public static final String HOST_USER_PAGE = "user-page";
    public static final String HOST_PENPAL_CHAT = "penpal-chat";
    public static final String HOST_BLIND_DAILYPICK = "le-dailypick";
    public static final String HOST_BLIND_CORRECTION = "le-correction";
    public static final String HOST_BLIND_TRANSLATE = "le-translate";
    public static final String HOST_MEMBERSHIP = "membership";
    public static final String HOST_GUESTBOOK = "guest-book";
    public static final String HOST_GUESTBOOK_DETAIL = "guest-book-details";
    public static final String HOST_MY_GIFT = "my-gift";
    public static final String HOST_FRIEND_BIRTHDAY = "friend-birthday";
    public static final String HOST_MY_CONTENT = "my-content";
    public static final String HOST_USER_CONTENT = "user-content";

    /**
     * The QUERY_ names serve as URI query keys, and many of them are reused unchanged as Bundle
     * keys for changeFragment and as Intent extra names, so renaming one changes both sides at
     * once.
     */
    public static final String QUERY_EXCHANGE_DETAIL_POST_TYPE = "postType";
    public static final String QUERY_EXCHANGE_DETAIL_ENABLE_VIEW_PAGER = "pageEnabled";
    public static final String QUERY_EXCHANGE_TAB_POSITION_1 = "tabPositionPrimary";
    public static final String QUERY_EXCHANGE_TAB_POSITION_2 = "tabPositionSecondary";
    public static final String QUERY_STORY_TAB = "storyTab";
    public static final String QUERY_STORY_CODE = "storyCode";
    public static final String QUERY_STORY_PUBLIC = "storyPublic";
    public static final String QUERY_STORY_OWNER = "storyOwner";
    public static final String QUERY_FRIENDSHIP_TAB_POSITION = "tabPosition";
    public static final String QUERY_TRANSLATOR_MSG = "message";
    public static final String QUERY_CHAT_ROOM = "room";
    public static final String QUERY_BROWSE_URL = "url";
    public static final String QUERY_USER_ID = "userId";
    public static final String QUERY_ID = "id";
    public static final String QUERY_ITEM_ID = "itemId";
    public static final String QUERY_WRITE_STORY = "writeStory";
    public static final String QUERY_AGORA_CODE = "agoraCode";
    public static final String QUERY_OPINION_CODE = "opinionCode";
    public static final String QUERY_CONTENT_TAB = "contentTab";
    public static final String QUERY_GUESTBOOK_ID = "guestBookCd";
    public static final String QUERY_GUESTBOOK_HOSTID = "hostUserId";
    public static final String QUERY_TAB = "tab";
    public static final String QUERY_SUB_TAB = "subTab";


    public static final String VALUE_IS_RECOMMENDED_PARTNER = "recommendedPartner";

    /**
     * Checks run in order: a null or foreign-scheme URI, a null host (for example a URI with no
     * authority), then a null activity, and each makes the method return before any navigation.
     */
    public static void handleAction(MainActivity activity, Uri action) {
        if (action == null || !SCHEME_ANYGRAM.equals(action.getScheme())) {
            return;
        }

        String host = action.getHost();

        if (host == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        // Hosts are compared with case-sensitive equals; a host matching none of the constants
        // falls through every branch and nothing happens.
        try {
            if (host.equals(HOST_MEET_PEOPLE)) {
                actionMeetPeople(activity, action);
            }
            else if (host.equals(HOST_LANG_EXCHANGE)) {
                actionLangExchange(activity, action);
            }
            else if (host.equals(HOST_LANG_EXCHANGE_DETAIL)) {
                actionExchangeDetail(activity, action);
            }
            else if (host.equals(HOST_STORY)) {
                actionStory(activity, action);
            }
            else if (host.equals(HOST_STORY_DETAIL)) {
                actionStoryDetail(activity, action);
            }
            else if (host.equals(HOST_FRIENDSHIP)) {
                actionFriendship(activity, action);
            }
            else if (host.equals(HOST_EARN_POINT)) {
                actionEarnPoint(activity, action);
            }
            else if (host.equals(HOST_MY_PAGE)) {
                actionMyPage(activity, action);
            }
            else if (host.equals(HOST_MY_PAGE_TODAY)) {
                actionMyPageToday(activity, action);
            }
            else if (host.equals(HOST_TRANSLATOR)) {
                actionTranslator(activity, action);
            }
            else if (host.equals(HOST_SUPPORT)) {
                actionSupport(activity, action);
            }
            else if (host.equals(HOST_BROWSE)) {
                actionBrowser(activity, action);
            }
            else if (host.equals(HOST_USER_PAGE)) {
                actionUserPage(activity, action);
            }
            else if (host.equals(HOST_CHAT_LIST)) {
                actionChatList(activity, action);
            }
            else if (host.equals(HOST_CHAT_ROOM)) {
                actionChatRoom(activity, action);
            }
            else if (host.equals(HOST_PENPAL_LIST)) {
                actionPenpalList(activity, action);
            }
            else if (host.equals(HOST_AGORA_LIST)) {
                actionAgoraList(activity, action);
            }
            else if (host.equals(HOST_AGORA_DETAIL)) {
                actionAgoraDetail(activity, action);
            }
            else if (host.equals(HOST_AGORA_OPINION)) {
                actionAgoraOpinion(activity, action);
            } else if (host.equals(HOST_PENPAL_CHAT)) {
                actionAcceptPenpal(activity, action);
            }else if (host.equals(HOST_BLIND_DAILYPICK)) {
                actionBlindDailyPick(activity, action);
            }else if (host.equals(HOST_BLIND_CORRECTION)) {
                actionBlindCorrection(activity, action);
            }else if (host.equals(HOST_BLIND_TRANSLATE)) {
                actionBlindTranslate(activity, action);
            }else if (host.equals(HOST_MEMBERSHIP)) {
                actionMemberShip(activity, action);
            }else if (host.equals(HOST_GUESTBOOK)) {
                actionGuestbook(activity, action);
            }else if (host.equals(HOST_MY_GIFT)) {
                actionReceiveGift(activity, action);
            }else if (host.equals(HOST_GUESTBOOK_DETAIL)) {
                actionGuestbookDetail(activity, action);
            }else if (host.equals(HOST_FRIEND_BIRTHDAY)) {
                actionFriendBirthday(activity, action);
            }
            else if (host.equals(HOST_MY_CONTENT)) {
                actionMyContent(activity, action);
            }
            else if (host.equals(HOST_USER_CONTENT)) {
                actionUserContent(activity, action);
            }

        }
        catch (Exception e) {
            // The exception is only printed, so steps that ran before the failure stay done: for
            // example, a non-numeric id can throw after changeFragment has already switched the
            // screen.
            e.printStackTrace();
        }
    }


    /**
     * Ignores the URI entirely and shows the premium navigation item with no arguments.
     */
    private static void actionMemberShip(MainActivity activity, Uri action) {
        activity.changeFragment(R.id.navi_premium,null);
    }
    /**
     * The id is passed on as the raw query string, possibly null, so no number parsing happens
     * here and this method cannot throw on a bad id.
     */
    private static void actionBlindDailyPick(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_ID);
        Bundle args = new Bundle();
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_1, 1);
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_2, 0);
        args.putString(QUERY_ID, qs);
        activity.changeFragment(R.id.navi_correction,args);
    }

    /**
     * The correction screen is shown on tabs 1 and 1 first; then the id is parsed, so a missing or
     * non-numeric id throws NumberFormatException after the fragment switch and the detail
     * Activity is not started.
     */
    private static void actionBlindCorrection(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_ID);
        Bundle args = new Bundle();
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_1, 1);
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_2, 1);
        activity.changeFragment(R.id.navi_correction,args);

        // Extras match those of the practice branch in actionExchangeDetail, except that the view
        // pager here is always enabled and the post type is fixed.
        Intent intent = new Intent(activity, ExchangePracticeDetailActivity.class);
        intent.putExtra("enableViewPager", true);
        intent.putExtra(QUERY_ITEM_ID, Long.valueOf(qs));
        intent.putExtra(QUERY_EXCHANGE_DETAIL_POST_TYPE, "practice_req");
        activity.startActivity(intent);
    }

    /**
     * Shows the translate screen on tabs 2 and 0, then opens the translation request detail;
     * Long.valueOf throws on a missing id, leaving only the fragment switch done.
     */
    private static void actionBlindTranslate(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_ID);
        Bundle args = new Bundle();
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_1, 2);
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_2, 0);
        activity.changeFragment(R.id.navi_translate,args);

        Intent intent = new Intent(activity, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("translationReqCd", Long.valueOf(qs));
        activity.startActivity(intent);
    }

    private static void actionMeetPeople(MainActivity activity, Uri action) throws Exception {
        activity.changeFragment(R.id.navi_meet_people, null);
    }

    /**
     * The lang-exchange host behaves exactly like lang-exchange-detail, so both follow the tab and
     * delayed-detail logic in actionExchangeDetail.
     */
    private static void actionLangExchange(MainActivity activity, Uri action) throws Exception {
        actionExchangeDetail(activity, action);
    }

    private static void actionStory(MainActivity activity, Uri action) throws Exception {
        // The tab value stays a string and may be null; interpreting it is left to the story
        // fragment.
        String qs = action.getQueryParameter(QUERY_STORY_TAB);

        Bundle args = new Bundle();
        args.putString(QUERY_STORY_TAB, qs);

        activity.changeFragment(R.id.navi_story, args);
    }

    /**
     * Example: storyPublic=A shows the story screen; storyPublic=B with storyOwner=Y shows profile
     * tab 2; with storyOwner absent it shows profile tab 0.
     */
    private static void actionStoryDetail(MainActivity activity, Uri action) throws Exception {
        String storyCode = action.getQueryParameter(QUERY_STORY_CODE);
        String storyPublic = action.getQueryParameter(QUERY_STORY_PUBLIC);
        String storyOwner = action.getQueryParameter(QUERY_STORY_OWNER);

        if (storyPublic != null && "A".equals(storyPublic)) {
            activity.changeFragment(R.id.navi_story, null);
        }
        else {
            Bundle args = new Bundle();
            args.putInt(QUERY_TAB, "Y".equals(storyOwner) ? 2 : 0);
            activity.changeFragment(R.id.navi_profile, args);
        }

        // The detail Activity opens whichever fragment was chosen above; a non-numeric storyCode
        // throws here after the fragment switch.
        if (storyCode != null) {
            Intent intent = new Intent(activity, StoryDetailActivity.class);
            intent.putExtra("storyCode", Long.valueOf(storyCode));
            activity.startActivity(intent);
        }
    }

    /**
     * A missing tabPosition defaults to 0, while subTab is only put in the Bundle when present, so
     * the fragment must handle its absence.
     */
    private static void actionFriendship(MainActivity activity, Uri action) throws Exception {
        String tabPosition = action.getQueryParameter(QUERY_FRIENDSHIP_TAB_POSITION);
        String subTab = action.getQueryParameter(QUERY_SUB_TAB);
        if (tabPosition == null) tabPosition = "0";

        Bundle args = new Bundle();
        // Parsing happens before changeFragment, so a non-numeric tabPosition or subTab throws and
        // the screen does not change at all.
        args.putInt(QUERY_FRIENDSHIP_TAB_POSITION, Integer.valueOf(tabPosition));
        if (subTab != null) args.putInt(QUERY_SUB_TAB, Integer.valueOf(subTab));

        activity.changeFragment(R.id.navi_friendship, args);
    }

    private static void actionEarnPoint(MainActivity activity, Uri action) throws Exception {
        activity.changeFragment(R.id.navi_earn_point, null);
    }

    /**
     * The message may be null, in which case TranslatorActivity receives a null translate_input
     * extra.
     */
    private static void actionTranslator(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_TRANSLATOR_MSG);

        Intent intent = new Intent(activity, TranslatorActivity.class);
        intent.putExtra("translate_input", qs);
        activity.startActivity(intent);
    }

    private static void actionSupport(MainActivity activity, Uri action) throws Exception {
        activity.changeFragment(R.id.navi_support, null);
    }

    /**
     * Profile tab 3 is the same tab that actionChatRoom selects before opening a room.
     */
    private static void actionChatList(MainActivity activity, Uri action) throws Exception {
        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 3);
        activity.changeFragment(R.id.navi_profile, args);
    }

    private static void actionChatRoom(final MainActivity activity, Uri action) throws Exception {
        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 3);
        activity.changeFragment(R.id.navi_profile, args);

        // The room value is forwarded as a raw string under jsonChatRoom; this method does no
        // parsing or validation of it.
        String qs = action.getQueryParameter(QUERY_CHAT_ROOM);

        Intent intent = new Intent(activity, ChatMessageActivityV2.class);
        intent.putExtra("jsonChatRoom", qs);
        intent.putExtra("push", false);
        // With FLAG_ACTIVITY_SINGLE_TOP, if ChatMessageActivityV2 is already at the top of the
        // task it receives the intent through onNewIntent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    private static void actionPenpalList(final MainActivity activity, final Uri action) throws Exception {
        Bundle args = new Bundle();

        final String cd =action.getQueryParameter(QUERY_ITEM_ID);

        args.putInt(QUERY_TAB, 4);
        activity.changeFragment(R.id.navi_profile, args);

        // Without an itemId only the penpal tab (profile tab 4) is shown and no message screen is
        // opened.
        if (cd == null)  return;

        // The message screen is started 200 ms later from a Handler bound to the calling thread's
        // Looper, so it runs after this method and handleAction have returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ExchangePenpalMessageViewActivity.class);
                // Longs.tryParse returns null rather than throwing for non-numeric text, so a bad
                // itemId still opens the screen with a null msgCd extra.
                intent.putExtra("msgCd", Longs.tryParse(cd));
                intent.putExtra("isReceive", true);
                // Request code 120 routes this screen's result back to MainActivity's
                // onActivityResult.
                activity.startActivityForResult(intent, 120);
            }
        }, 200);
    }

    private static void actionAgoraList(MainActivity activity, Uri action) throws Exception {
        activity.changeFragment(R.id.navi_agora, null);
    }

    private static void actionAgoraDetail(MainActivity activity, Uri action) throws Exception {
        // The agora screen is shown whether or not agoraCode is present; the detail Activity opens
        // only when it is.
        String qs = action.getQueryParameter(QUERY_AGORA_CODE);

        activity.changeFragment(R.id.navi_agora, null);

        if (qs != null) {
            Intent intent = new Intent(activity, AgoraDetailActivity.class);
            intent.putExtra("agoraCd", Long.valueOf(qs));
            activity.startActivity(intent);
        }
    }

    /**
     * Only agoraCode is null-checked; a missing or non-numeric opinionCode makes Long.valueOf
     * throw after the fragment switch, so the detail Activity is not started.
     */
    private static void actionAgoraOpinion(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_AGORA_CODE);
        String opin = action.getQueryParameter(QUERY_OPINION_CODE);

        activity.changeFragment(R.id.navi_agora, null);

        if (qs != null) {
            Intent intent = new Intent(activity, AgoraDetailActivity.class);
            intent.putExtra("agoraCd", Long.valueOf(qs));
            intent.putExtra("opinionCd", Long.valueOf(opin));
            activity.startActivity(intent);
        }
    }

    /**
     * Without a url parameter the link is ignored; no fragment change happens for this host.
     */
    private static void actionBrowser(MainActivity activity, Uri action) throws Exception {
        String qs = action.getQueryParameter(QUERY_BROWSE_URL);

        if (qs != null) {
            BrowserUtil.openBrowser(activity, qs);
        }
    }

    private static void actionMyPage(MainActivity activity, Uri action) throws Exception {
        action.getQueryParameter(QUERY_USER_ID);

        Bundle args = new Bundle();
        // Profile tab 5 is also the tab that the gift and birthday links select before opening
        // their own screens.
        args.putInt(QUERY_TAB, 5);
        activity.changeFragment(R.id.navi_profile, args);
    }

    private static void actionMyPageToday(MainActivity activity, Uri action) throws Exception {
        action.getQueryParameter(QUERY_USER_ID);

        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 0);  // post story
        // The writeStory flag rides along with profile tab 0 so the profile fragment can react to
        // it.
        args.putBoolean(QUERY_WRITE_STORY, true);

        activity.changeFragment(R.id.navi_profile, args);
    }

    /**
     * Both contentTab and itemId are parsed before changeFragment, so if either is missing or
     * non-numeric the method throws and the screen stays as it was.
     */
    private static void actionMyContent(MainActivity activity, Uri action) throws Exception {
        String id = action.getQueryParameter(QUERY_ITEM_ID);
        String contentTab = action.getQueryParameter(QUERY_CONTENT_TAB);

        Bundle args = new Bundle();
        args.putInt(QUERY_CONTENT_TAB, Integer.valueOf(contentTab));
        args.putLong(QUERY_ITEM_ID, Long.valueOf(id));
        args.putInt(QUERY_TAB, 2);  // my content

        activity.changeFragment(R.id.navi_profile, args);
    }

    /**
     * Only userId is null-checked, but contentTab and itemId are parsed too; missing either one
     * throws and no Activity is started.
     */
    private static void actionUserContent(MainActivity activity, Uri action) throws Exception {
        String userId = action.getQueryParameter(QUERY_USER_ID);
        String ciid = action.getQueryParameter(QUERY_ITEM_ID);
        String contentTab = action.getQueryParameter(QUERY_CONTENT_TAB);

        if (userId != null) {
            Intent intent = new Intent(activity, UserStoryActivity.class);
            intent.putExtra("userId", Long.valueOf(userId));
            intent.putExtra(QUERY_CONTENT_TAB, Integer.valueOf(contentTab));
            intent.putExtra(QUERY_ITEM_ID, Long.valueOf(ciid));
            activity.startActivity(intent);
        }
    }


    /**
     * Shows profile tab 2, sub tab 3 at once, then checks both ids 300 ms later inside the
     * Runnable; with either id missing only the tab switch takes place.
     */
    private static void actionGuestbook(final MainActivity activity, final Uri action) throws Exception {
        final String gestBookCd = action.getQueryParameter(QUERY_GUESTBOOK_ID);
        final String hostUserId = action.getQueryParameter(QUERY_GUESTBOOK_HOSTID);

        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 2);  // my content
        args.putInt(QUERY_SUB_TAB, 3);
        activity.changeFragment(R.id.navi_profile, args);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gestBookCd != null && hostUserId != null) {
                    Intent intent = new Intent(activity, GuestBookActivity.class);
                    // This runs from the Handler, outside handleAction's try block, so a
                    // NumberFormatException here is not caught by it.
                    intent.putExtra("guestBookCd", Long.valueOf(gestBookCd));
                    intent.putExtra("hostUserId", Long.valueOf(hostUserId));
                    activity.startActivity(intent);
                }
            }
        }, 300);
    }

    /**
     * Behaves the same as actionGuestbook: same tab, sub tab, delay and Activity extras, but
     * reached through the guest-book-details host.
     */
    private static void actionGuestbookDetail (final MainActivity activity, final Uri action) throws Exception {
        final String gestBookCd = action.getQueryParameter(QUERY_GUESTBOOK_ID);
        final String hostUserId = action.getQueryParameter(QUERY_GUESTBOOK_HOSTID);

        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 2);  // my content
        args.putInt(QUERY_SUB_TAB, 3);
        activity.changeFragment(R.id.navi_profile, args);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gestBookCd != null && hostUserId != null) {
                    Intent intent = new Intent(activity, GuestBookActivity.class);
                    intent.putExtra("guestBookCd", Long.valueOf(gestBookCd));
                    intent.putExtra("hostUserId", Long.valueOf(hostUserId));
                    activity.startActivity(intent);
                }
            }
        }, 300);
    }

    /**
     * Switches to profile tab 5 and then opens the gift screen on top; the URI's query parameters
     * are not read.
     */
    private static void actionReceiveGift(MainActivity activity, Uri action) throws Exception {
        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 5);
        activity.changeFragment(R.id.navi_profile, args);

        Intent intent = new Intent(activity, MyGiftActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Same tab switch as actionReceiveGift, followed by the birthday screen instead of the gift
     * screen.
     */
    private static void actionFriendBirthday(MainActivity activity, Uri action) throws Exception {
        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 5);
        activity.changeFragment(R.id.navi_profile, args);

        Intent intent = new Intent(activity, BirthDayActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The profile screen is shown with null arguments; the user story screen opens on top only
     * when userId is present and parses as a long.
     */
    private static void actionUserPage(MainActivity activity, Uri action) throws Exception {
        String userId = action.getQueryParameter(QUERY_USER_ID);

        activity.changeFragment(R.id.navi_profile, null);

        Bundle args = new Bundle();
        args.putInt(QUERY_TAB, 0);

        if (userId != null) {
            Intent intent = new Intent(activity, UserStoryActivity.class);
            intent.putExtra("userId", Long.valueOf(userId));
            activity.startActivity(intent);
        }
    }

    /**
     * Tab values default to 0 when absent. Example:
     * tabPositionPrimary=1&tabPositionSecondary=1&itemId=42&postType=practice_req shows the
     * correction screen with args 1, 1, itemId 42, then after 500 ms opens the practice detail
     * with itemId 42 and the view pager enabled.
     */
    private static void actionExchangeDetail(MainActivity activity, Uri action) {
        String qs1 = action.getQueryParameter(QUERY_EXCHANGE_TAB_POSITION_1);
        String qs2 = action.getQueryParameter(QUERY_EXCHANGE_TAB_POSITION_2);
        String qs3 = action.getQueryParameter(QUERY_ITEM_ID);
        String qs1p = qs1;

        if (qs1p == null) qs1p = "0";

        String qs2p = qs2;

        if (qs2p == null) qs2p = "0";

        // Navigate fragment
        Bundle args = new Bundle();
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_1, Integer.valueOf(qs1p));
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_2, Integer.valueOf(qs2p));

        if (qs3 != null) {
            // The Bundle stores the item id as an int, so an id outside the int range, such as
            // 3000000000, throws NumberFormatException here before any fragment switch.
            args.putInt(QUERY_ITEM_ID, Integer.valueOf(qs3));
        }

        // Primary tab 0 maps to profile tab 4, 1 to the correction screen, 2 to the translate
        // screen; any other number switches no fragment but may still open the detail below.
        switch (Integer.valueOf(qs1p)) {
            case 0:
                args.putInt(QUERY_TAB, 4);
                activity.changeFragment(R.id.navi_profile, args);
                break;
            case 1:
                activity.changeFragment(R.id.navi_correction, args);

                break;
            case 2:
                activity.changeFragment(R.id.navi_translate, args);
        }


        final String itemId = action.getQueryParameter(QUERY_ITEM_ID);
        final String postType = action.getQueryParameter(QUERY_EXCHANGE_DETAIL_POST_TYPE);
        final String pageEnabled = action.getQueryParameter(QUERY_EXCHANGE_DETAIL_ENABLE_VIEW_PAGER);

        // The detail is opened only when both itemId and postType are present; an unknown postType
        // makes the delayed Runnable do nothing.
        if (itemId != null && postType != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("practice_me".equals(postType) || "practice_req".equals(postType)) {
                        Intent intent = new Intent(activity, ExchangePracticeDetailActivity.class);
                        // The pager is enabled unless pageEnabled is exactly the string false, so
                        // an absent or any other value means true.
                        intent.putExtra("enableViewPager", !"false".equals(pageEnabled));
                        // This runs after handleAction has returned, so a non-numeric itemId
                        // throws here outside its try block.
                        intent.putExtra("itemId", Long.valueOf(itemId));
                        intent.putExtra("postType", postType);
                        activity.startActivity(intent);
                    }
                    else if ("translation_req".equals(postType)) {
                        Intent intent = new Intent(activity, ExchangeTranslationRequestDetailActivity.class);
                        intent.putExtra("translationReqCd", Long.valueOf(itemId));
                        activity.startActivity(intent);
                    }
                }
            }, 500);
        }


    }

    /**
     * Opens profile tab 4 with secondary tab 0 and hands the userId string, possibly null, to the
     * fragment without parsing it.
     */
    private static void actionAcceptPenpal(MainActivity activity, Uri action) {
        Bundle args = new Bundle();
        String userId = action.getQueryParameter(QUERY_USER_ID);

        args.putInt(QUERY_TAB, 4);  //direct to penpal tab
        args.putInt(QUERY_EXCHANGE_TAB_POSITION_2, 0);
        args.putString(QUERY_USER_ID, userId);
        activity.changeFragment(R.id.navi_profile, args);
    }

    public static Uri createActionUri(String host, Map<String, Object> params) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(SCHEME_ANYGRAM).authority(host);

        if (params != null) {
            for (String key : params.keySet()) {
                // String.valueOf turns a null map value into the text null, and keys are appended
                // in the map's own iteration order; Uri.Builder encodes each key and value.
                builder.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }

        return builder.build();
    }
}
