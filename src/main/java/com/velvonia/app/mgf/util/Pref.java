/*
 * Wraps one private SharedPreferences file behind static save, load and remove calls, where each
 * key's prefix picks the value type, and builds usage limits on top of it. Three rate checks store
 * each call time as a JSON list, count the recent calls in three time windows and push out a
 * stored penalty end time. They share the mClickTime field, so a penalty is added only when a
 * check of any kind ran under five seconds earlier. showMessage reads the same end times to tell
 * the user how long to wait. Other helpers keep a daily chat counter, a list of story ids already
 * handled and a set of blocked users.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.TranslationExpire;
import com.google.common.collect.EvictingQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Queue;
import java.util.Set;

public class Pref {
	/**
	 * Name of the shared preferences file that every method here opens.
	 */
	public final static String KEY_PREF							= "pref_anygram";

	// boolean
	public final static String KEY_BOOL_AUTO_LOGIN_ENABLED			= "pref_key_bool_auto_login_enabled";
	public final static String KEY_BOOL_MATCHING_RANDOM_CHAT		= "pref_key_bool_matching_random_chat";
	public final static String KEY_BOOL_DONT_SHOW_AGAIN_PREFIX		= "pref_key_bool_dont_show_again_";
	public final static String KEY_BOOL_USER_LEARNED_NEW_CHAT_FUNC	= "pref_key_bool_user_learned_random_chat";
	public final static String KEY_BOOL_USER_LEARNED_NEW_AGORA_FUNC	= "pref_key_bool_user_learned_agora";
	public final static String KEY_BOOL_USER_LEARNED_TUTORIAL	    = "pref_key_bool_user_learned_tutorial";
	public final static String KEY_BOOL_EXIST_CHAT_LE_EVENT			= "pref_key_bool_chat_exist_le_event";
	public final static String KEY_BOOL_CHAT_SYNCHRONIZE			= "pref_key_bool_chat_synchronize";
	public final static String KEY_BOOL_TRANSLATOR_LEFT_TO_RIGHT	= "pref_key_bool_translator_arrow";
	public final static String KEY_BOOL_CHAT_LIST_GUIDE				= "pref_key_bool_chat_list_guide";
	public final static String KEY_BOOL_USER_MEET_GUIDE				= "pref_key_bool_user_meet_people_guide";
	public final static String KEY_BOOL_CHAT_ROOM_GUIDE				= "pref_key_bool_chat_room_guide";
	public final static String KEY_BOOL_REJOIN_DROP_FLAG            = "pref_key_bool_drop_flag";
	public final static String KEY_BOOL_APP_FIRST_CHECK_PERMISSION	= "pref_key_bool_app_first_check_permission";
	public final static String KEY_BOOL_INTEGRATED_CHAT_V2			= "pref_key_bool_integrate_chat_v2";

	public final static String KEY_BOOL_EMAIL                       = "pref_key_bool__";


	// String
	public final static String KEY_STR_MEET_PEOPLE_OPTIONS			= "pref_key_str_meet_people_options";
	public final static String KEY_STR_CHAT_USER_OPTIONS			= "pref_key_str_chat_user_options";
	public final static String KEY_STR_ACCOUNT						= "pref_key_str_account_info";
	public final static String KEY_STR_ACCOUNT_EMAIL				= "pref_key_str_account_email";
	public final static String KEY_STR_ACCOUNT_PW					= "pref_key_str_account_pw";
	public final static String KEY_STR_ACCOUNT_TYPE					= "pref_key_str_account_type";
	public final static String KEY_STR_FACEBOOK_EMAIL				= "pref_key_str_facebook_email";
	public final static String KEY_STR_SETTINGS						= "pref_key_str_settings";
	public final static String KEY_STR_RANDOM_CHAT_TYPE				= "pref_key_str_random_chat_type";
	public final static String KEY_STR_CHAT_ROOM_OPTION				= "pref_key_str_chat_room_option";
	public final static String KEY_STR_AUTO_GIF_PLAY				= "pref_key_str_auto_gif_play";
	public final static String KEY_STR_CHAT_SETTING					= "pref_key_str_chat_setting";
    public final static String KEY_STR_LRU_LANGUAGES_JSON			= "pref_key_str_lru_languages_json";
	public final static String KEY_STR_TRANSLATION_CHECK			= "pref_key_str_translation_check";
	public final static String KEY_STR_PHRASE_LANGUAGE				= "pref_key_str_phrase_languages";
	public final static String KEY_STR_EMOTICONS					= "pref_key_str_emoticon_list";
	public final static String KEY_STR_LRU_EMOTICONS				= "pref_key_str_lru_emoticon_list";
	public final static String KEY_STR_RECENT_PHOTO					= "pref_key_str_recent_photos";
	public final static String KEY_MY_BLOCK_LIST					= "pref_key_str_my_block_list";
	public final static String KEY_STR_FCM_REG_ID					= "pref_key_str_fcm_reg_id";
    public final static String KEY_UPDATE_PKG_NAME                  = "pref_key_str_update_package_name";
    public final static String KEY_STR_PENPAL_SEARCH_OPTIONS        = "pref_key_str_penpal_search_options";
    public final static String KEY_STR_STORY_SEARCH_OPTIONS			= "pref_key_str_story_search_options";
    public final static String KEY_STR_CHAT_ASK_CORRECTION			= "pref_key_str_chat_ask_correction";
	public final static String KEY_STR_CHECK_STORY_CORRECTION		= "pref_key_str_check_story_correction";
    public final static String KEY_STR_EXCHANGE_REQUEST_WRITING_TEMP= "pref_key_str_exchange_request_writing_temp";
	public final static String KEY_STR_EXCHANGE_POST_WRITING_TEMP	= "pref_key_str_exchange_post_writing_temp";
	public final static String KEY_STR_POINT_CODES					= "pref_key_str_point_codes";
	public final static String KEY_STR_TRANSLATOR_SRC_CODE			= "pref_key_str_translator_src";
	public final static String KEY_STR_TRANSLATOR_TARGET_CODE		= "pref_key_str_translator_target";
	public final static String KEY_STR_CHAT_SESSION					= "pref_key_str_chat_session";
	public final static String KEY_STR_CHAT_CHECK					= "pref_key_str_chat_check";
    public final static String KEY_STR_CHAT_LE_EVENT				= "pref_key_str_chat_le_event";
	public final static String KEY_STR_CHECK_STORY_WRITE			= "pref_key_str_check_story_like";
	public final static String KEY_STR_CHECK_FOLLOWORLIKE			= "pref_key_str_check_follow_or_like";
	public final static String KEY_STR_CHECK_PRACTICE				= "pref_key_str_check_practice";
	public final static String KEY_STR_SNS_TOKEN					= "pref_key_str_sns_token";

	// int
	public final static String KEY_INT_NOTICE						= "pref_key_int_notice_cd";
	public final static String KEY_INT_APP_VERSION					= "pref_key_int_app_version";
	public final static String KEY_INT_COUNTRY_VERSION				= "pref_key_int_country_version";
	public final static String KEY_INT_EMOTICON_VERSION				= "pref_key_int_emoticon_version";
	public final static String KEY_INT_LETTER_COUNT					= "pref_key_int_letter_unread_count";
	public final static String KEY_INT_FEED_COUNT					= "pref_key_int_feed_unread_count";
	public final static String KEY_INT_CHAT_COUNT					= "pref_key_int_chat_unread_count";
	public final static String KEY_INT_FULL_AD						= "pref_key_int_full_ad_count";
	public final static String KEY_INT_KEYBOARD_HEIGHT				= "pref_key_int_keyboard_height";
	public final static String KEY_INT_RANDOM_CHAT_MATCHED_COUNT	= "pref_key_int_random_chat_matched_count";
	/**
	 * Stored as an int, because save and load choose the type from the key prefix and not from the
	 * constant's name.
	 */
	public final static String KEY_BOOL_CHAT_SYNCHRONIZE_COUNT		= "pref_key_int_chat_synchronize";

	// long
	public final static String KEY_LONG_COUNTRY_CHECK_EXPIRE		= "pref_key_long_country_check_date";
	public final static String KEY_LONG_UPDATE_CHECK_EXPIRE			= "pref_key_long_data_check_date";
	public final static String KEY_LONG_SYNCTIME					= "pref_key_long_chat_synctime";
	public final static String KEY_LONG_GIFT_TIME					= "pref_key_long_gift_time";
	public final static String KEY_LONG_DROP_TIME					= "pref_key_long_drop_time";
	public final static String KEY_LONG_FCM_VALIDATE_TIME			= "pref_key_long_fcm_validate_time";
	public final static String KEY_LONG_STOP_STORYWRITE_TIME		= "pref_key_long_stop_story_write_time";
	public final static String KEY_LONG_STOP_FOLLOWORLIE_TIME		= "pref_key_long_stop_follow_or_like_time";
	public final static String KEY_LONG_STOP_PRACTICE_TIME			= "pref_key_long_stop_practice_time";

	/**
	 * These prefixes are the only way save and load choose a typed accessor. save ignores a key
	 * that matches none of them, and load returns the default for such a key.
	 */
	private final static String PREFIX_STR							= "pref_key_str_";
	private final static String PREFIX_BOOL							= "pref_key_bool_";
	private final static String PREFIX_INT							= "pref_key_int_";
	private final static String PREFIX_LONG							= "pref_key_long_";

	/**
	 * Time of the last rate check of any kind, shared by all three checks. It is zero until the
	 * first check runs in this process.
	 */
	public static Long mClickTime									= 0L;

	/**
	 * The value's class must match the prefix, for example an Integer for a pref_key_int_ key, or
	 * the cast throws a ClassCastException. apply updates the in-memory preferences at once, so a
	 * load that follows already sees the new value.
	 */
	public static void save(Context c, String key, Object value) {
		if(c==null) return;
		SharedPreferences pref = c.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		if(key==null) return;
		if(key.startsWith(PREFIX_STR)) {
			editor.putString(key, (String)value);
		}else if(key.startsWith(PREFIX_BOOL)) {
			editor.putBoolean(key, (Boolean)value);
		}else if(key.startsWith(PREFIX_INT)) {
			editor.putInt(key, (Integer)value);
		}else if(key.startsWith(PREFIX_LONG)) {
			editor.putLong(key, (Long)value);
		}
		editor.apply();
	}

	/**
	 * Returns null when there is no Context. The default must have the type its prefix implies,
	 * and a key with an unknown prefix returns the default unchanged.
	 */
	public static Object load(Context c, String key, Object defValue) {
		if(c==null) return null;
		SharedPreferences pref = c.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
		if(key.startsWith(PREFIX_STR)) {
			return pref.getString(key, (String)defValue);
		}else if(key.startsWith(PREFIX_BOOL)) {
			return pref.getBoolean(key, (Boolean)defValue);
		}else if(key.startsWith(PREFIX_INT)) {
			return pref.getInt(key, (Integer)defValue);
		}else if(key.startsWith(PREFIX_LONG)) {
			return pref.getLong(key, (Long)defValue);
		}
		return defValue;
	}

	public static void remove(Context c, String key) {
		if(c==null) return;
		SharedPreferences pref = c.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.apply();
	}

	// 1: story write, 2: follow or like, 3: practice
	public static boolean isPossibleFunction(Context context, int seq) {
		// Any seq other than 1, 2 or 3 is never limited and returns true.
		switch(seq) {
			case 1:
				return isPossibleWriteStory(context);
			case 2:
				return isPossibleFollowOrLike(context);
			case 3:
				return isPossiblePractice(context);
			default:
				return true;
		}
	}

	/**
	 * Allows story writing unless a penalty is running. The current call is counted too: more than
	 * 8 calls in 180 s sets a 5-minute penalty, else more than 5 in 120 s sets 3 minutes, else
	 * more than 2 in 60 s sets 1 minute. For example, calls at 0, 2 and 4 s give a 60 s count of 3
	 * at 4 s. The previous check was 2 s earlier, so the end moves to 4 s plus one minute and
	 * false is returned.
	 */
	private static boolean isPossibleWriteStory(Context context) {
		// Once 20 entries are held, adding one evicts the oldest, so no window count can exceed
		// 20.
		Queue<Long> queue = EvictingQueue.create(20);
		String lastCall = (String)load(context, KEY_STR_CHECK_STORY_WRITE, "[]");
		long currentTime = System.currentTimeMillis();

		if(lastCall != null) {
			queue.addAll(new Gson().fromJson(lastCall, new TypeToken<Queue<Long>>(){}.getType()));
		}
		queue.add(currentTime);

		int _60CallCnt = 0, _120CallCnt = 0, _180CallCnt = 0;

		for(Long call : queue) {
			// Whole seconds since each stored call. The current call counts as 0 and so falls in
			// all three windows.
			Long timeElapsed = (currentTime - call) / 1000;
			if (timeElapsed < 60) {
				++_60CallCnt;
			}
			if (timeElapsed < 120) {
				++_120CallCnt;
			}
			if (timeElapsed < 180) {
				++_180CallCnt;
			}
		}

		// The default is one second in the past, so the check passes when no penalty is stored.
		Long penaltyEnds = (Long)load(context, KEY_LONG_STOP_STORYWRITE_TIME, currentTime-1000);

		Long penalty = 0L;

		if(_180CallCnt > 8) {
			penalty = 1000 * 60 * 5L;
		} else if(_120CallCnt > 5) {
			penalty = 1000 * 60 * 3L;
		} else if(_60CallCnt > 2) {
			penalty = 1000 * 60 * 1L;
		}

		// Clamping to now makes a new penalty run from now and not from an end time already past.
		// An end time still in the future is extended instead.
		if(currentTime > penaltyEnds) penaltyEnds = currentTime;

		// The penalty is applied and saved only when the previous check of any kind was under 5
		// seconds ago. Slower calls are never penalised, even at high counts.
		if(mClickTime > 0 && (currentTime - mClickTime < 5000)) {
			penaltyEnds = penaltyEnds + penalty;
			save(context, KEY_LONG_STOP_STORYWRITE_TIME, penaltyEnds);
		}

		mClickTime = currentTime;

		// The history is saved whether or not the call is allowed, so refused attempts count as
		// well.
		save(context, KEY_STR_CHECK_STORY_WRITE, new Gson().toJson(queue));

		// True only when no penalty was added and no stored penalty is still running.
		return currentTime >= penaltyEnds;
	}

	/**
	 * Follows the same scheme with an 80-entry history and higher limits. More than 49 calls in
	 * 180 s gives 5 minutes, more than 34 in 120 s gives 3, and more than 19 in 60 s gives 1.
	 */
	private static boolean isPossibleFollowOrLike(Context context) {
		Queue<Long> queue = EvictingQueue.create(80);
		String lastCall = (String)load(context, KEY_STR_CHECK_FOLLOWORLIKE, "[]");
		long currentTime = System.currentTimeMillis();

		if(lastCall != null) {
			queue.addAll(new Gson().fromJson(lastCall, new TypeToken<Queue<Long>>(){}.getType()));
		}
		queue.add(currentTime);

		int _60CallCnt = 0, _120CallCnt = 0, _180CallCnt = 0;

		for(Long call : queue) {
			Long timeElapsed = (currentTime - call) / 1000;
			if(timeElapsed < 60) {
				++_60CallCnt;
			}
			if(timeElapsed < 120) {
				++_120CallCnt;
			}
			if(timeElapsed < 180) {
				++_180CallCnt;
			}
		}

		Long penaltyEnds = (Long)load(context, KEY_LONG_STOP_FOLLOWORLIE_TIME, currentTime-1000);

		Long penalty = 0L;

		if(_180CallCnt > 49) {
			penalty = 1000 * 60 * 5L;
		} else if(_120CallCnt > 34) {
			penalty = 1000 * 60 * 3L;
		} else if(_60CallCnt > 19) {
			penalty = 1000 * 60 * 1L;
		}

		if(currentTime > penaltyEnds) penaltyEnds = currentTime;

		if(mClickTime > 0 && (currentTime - mClickTime < 5000)) {
			penaltyEnds = penaltyEnds + penalty;
			save(context, KEY_LONG_STOP_FOLLOWORLIE_TIME, penaltyEnds);
		}

		mClickTime = currentTime;

		save(context, KEY_STR_CHECK_FOLLOWORLIKE, new Gson().toJson(queue));

		return currentTime >= penaltyEnds;
	}

	/**
	 * Follows the same scheme with a 20-entry history. More than 11 calls in 180 s gives 5
	 * minutes, more than 7 in 120 s gives 3, and more than 3 in 60 s gives 1.
	 */
	private static boolean isPossiblePractice(Context context) {
		Queue<Long> queue = EvictingQueue.create(20);
		String lastCall = (String)load(context, KEY_STR_CHECK_PRACTICE, "[]");
		long currentTime = System.currentTimeMillis();

		if(lastCall != null) {
			queue.addAll(new Gson().fromJson(lastCall, new TypeToken<Queue<Long>>(){}.getType()));
		}
		queue.add(currentTime);

		int _60CallCnt = 0, _120CallCnt = 0, _180CallCnt = 0;

		for(Long call : queue) {
			Long timeElapsed = (currentTime - call) / 1000;
			if(timeElapsed < 60) {
				++_60CallCnt;
			}
			if(timeElapsed < 120) {
				++_120CallCnt;
			}
			if(timeElapsed < 180) {
				++_180CallCnt;
			}
		}

		Long penaltyEnds = (Long)load(context, KEY_LONG_STOP_PRACTICE_TIME, currentTime-1000);

		Long penalty = 0L;

		if(_180CallCnt > 11) {
			penalty = 1000 * 60 * 5L;
		} else if(_120CallCnt > 7) {
			penalty = 1000 * 60 * 3L;
		} else if(_60CallCnt > 3) {
			penalty = 1000 * 60 * 1L;
		}

		if(currentTime > penaltyEnds) penaltyEnds = currentTime;

		if(mClickTime > 0 && (currentTime - mClickTime < 5000)) {
			penaltyEnds = penaltyEnds + penalty;
			save(context, KEY_LONG_STOP_PRACTICE_TIME, penaltyEnds);
		}

		mClickTime = currentTime;

		save(context, KEY_STR_CHECK_PRACTICE, new Gson().toJson(queue));

		return currentTime >= penaltyEnds;
	}

	/**
	 * Returns true once per story id and records that id. A repeated id returns false without
	 * writing anything.
	 */
	public static boolean isPossibleStoryCorrection(Context context, Long storyId) {
		// Only the 200 most recent ids are kept, so an id pushed out by newer ones passes again.
		Queue<Long> queue = EvictingQueue.create(200);
		String lastCall = (String)load(context, KEY_STR_CHECK_STORY_CORRECTION, "[]");

		if(lastCall != null) {
			queue.addAll(new Gson().fromJson(lastCall, new TypeToken<Queue<Long>>(){}.getType()));
		}

		// 이미 저장된 id라면 false 리턴
		for(Long storyIdInQueue : queue) {
			if(storyIdInQueue.equals(storyId)) {
				return false;
			}
		}


		// 최대 200개까지 보관하는 Queue에 id를 보관
		queue.add(storyId);

		save(context, KEY_STR_CHECK_STORY_CORRECTION, new Gson().toJson(queue));

		return true;
	}

	/**
	 * Shows the remaining wait in seconds. seq 1 and seq 2 read their own end times, and any other
	 * value reads the practice end time.
	 */
	public static void showMessage(Context context, int seq) {
		long currentTime = System.currentTimeMillis();
		long penaltyEnds = 0;

		switch(seq) {
			case 1:
				penaltyEnds = (Long)load(context, KEY_LONG_STOP_STORYWRITE_TIME, currentTime-1000);
				break;
			case 2:
				penaltyEnds = (Long)load(context, KEY_LONG_STOP_FOLLOWORLIE_TIME, currentTime-1000);
				break;
			default:
				penaltyEnds = (Long)load(context, KEY_LONG_STOP_PRACTICE_TIME, currentTime-1000);
				break;
		}

		long retryInterval = penaltyEnds - currentTime;
		// Integer division drops the fraction, so 59,900 ms left shows as 59.
		int sec = (int)(retryInterval / 1000);

		Toast.makeText(context, context.getString(R.string.open_profile_request_retry_warn, String.valueOf(sec)), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Daily chat allowance. Members whose membershipYn is "Y" always pass. Others get limitChatCnt
	 * calls per calendar day, counted in a JSON record of date and count. For example, with a
	 * limit of 3 the stored count goes 1, 2, 3; the fourth call that day finds 3 not below 3 and
	 * returns false.
	 */
	public static boolean checkChat(Context context) {
		Account account = Account.getSavedAccount(context);
		if("Y".equals(account.membershipYn)) {
			return true;
		}
		String appTranslationCheck = (String) Pref.load(context, Pref.KEY_STR_CHAT_CHECK, null);
		if(appTranslationCheck != null) {
			TranslationExpire expiry = new Gson().fromJson(appTranslationCheck, new TypeToken<TranslationExpire>(){}.getType());
			// Days are compared by their YYYYMMDD strings from DateUtil, so the count resets on
			// the first call after the date changes.
			if (DateUtil.getYYYYMMDD(expiry.currentDate).equals(DateUtil.getYYYYMMDD(System.currentTimeMillis()))) {
				if (expiry.translationCount < account.limitChatCnt) {
					expiry.translationCount++;
					Pref.save(context, Pref.KEY_STR_CHAT_CHECK, new Gson().toJson(expiry));
					return true;
				} else {
					// A refused call leaves the stored count unchanged.
					return false;
				}
			} else {
				// On a new day the count restarts at 1 for this call.
				expiry.currentDate = System.currentTimeMillis();
				expiry.translationCount = 1;
				Pref.save(context, Pref.KEY_STR_CHAT_CHECK, new Gson().toJson(expiry));
				return true;
			}
		} else {
			// With no stored record, this call counts as the first of the day.
			TranslationExpire expiry = new TranslationExpire();
			expiry.currentDate = System.currentTimeMillis();
			expiry.translationCount = 1;
			Pref.save(context, Pref.KEY_STR_CHAT_CHECK, new Gson().toJson(expiry));
			return true;
		}
	}

	/**
	 * The block list is a JSON array of user ids. Gson returns null for a missing entry, and that
	 * case counts as not blocked.
	 */
	public static boolean isBlockedUser(Context context, Long userId) {
		Type setType = new TypeToken<Set<Long>>(){}.getType();
		String jsonBlockList = (String)Pref.load(context, Pref.KEY_MY_BLOCK_LIST, null);
		Set<Long> blockedList = new Gson().fromJson(jsonBlockList, setType);
		if(blockedList == null) return false;
		return blockedList.contains(userId);
	}
}
