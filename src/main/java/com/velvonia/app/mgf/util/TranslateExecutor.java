/*
 * Sends translation and language-list requests to a relay server through the app's Volley request
 * queue, and keeps the recent-language list for language settings in preferences.
 * translate(Context, RequestForm, listener) picks the plain or the point endpoint by membership
 * and keeps a per-day counter for non-members. It then hands off to the overload that posts the
 * form as JSON and unescapes HTML entities in each result. getLanguages caches fetched lists per
 * target code in a static map. getLruSortedLanguages and LanguagesAdapter use the stored recent
 * codes to put recent entries on top, and showLanguageSelector ties these together into a popup.
 */
package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.TranslationExpire;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For translate
 */
public class TranslateExecutor {

    // 언어 설정에서 표출할 이용빈도가 높은 언어 개수
    private static final int LRU_LANGUAGE_SIZE = 5;

    /**
     * Server endpoints: translate picks between the first two, and getLanguages uses the languages
     * one.
     */
    private static final String URL_TRANSLATE = "https://lb.talk-relay.example:9002/translate";
    private static final String URL_TRANSLATE_POINT = "https://lb.talk-relay.example:9002/translate/point";
    private static final String URL_LANGUAGES = "https://lb.talk-relay.example:9002/translate/languages";
    public static final String URL_CHECK_LANGUAGE = "https://lb.talk-relay.example:9002/translate/detect/language";

    /**
     * Receives the parsed results of a translate call. It gets null when the response could not be
     * parsed, and it is not called at all on a network error.
     */
    public interface OnTranslatedListener {
        void onTranslated(List<TranslationsResource> translations);
    }

    /**
     * Receives the language list. On a network error getLanguages passes an empty list instead.
     */
    public interface OnLanguagesListener {
        void onFetchLanguages(List<LanguagesResource> languages);
    }

    /**
     * Request body for translate, serialized by Gson, so each field name is the JSON key the
     * server sees.
     */
    public static class RequestForm {

        public boolean isAdminMessage;

        public List<String> texts;

        /**
         * Source and target language code (BCP-47 language) supported by google translate
         */
        public String target;
        public String source;
        /**
         * Every translate call overwrites this with "N", so a value set by the caller is never
         * sent.
         */
        public String postYn;

    }

    /**
     * Members ("Y") use the plain endpoint. Every other account goes to the point endpoint, while
     * a JSON TranslationExpire record in preferences counts that day's calls. Example: a record
     * from today with count 3 sends the request and saves 4. Count 10 sends it and leaves 10. A
     * record from an earlier day resets to count 1 with the current time. No record creates one
     * with count 1.
     */
    public static void translate(Context context, RequestForm form, final OnTranslatedListener listener) {

        Account account = Account.getSavedAccount(context);

        // Only the exact string "Y" counts as membership; null or any other value takes the
        // counted path.
        if("Y".equals(account.membershipYn)) {
            translate(context, form, false, listener);
        } else {
            String currentTime = (String) Pref.load(context, "pref_key_str_translation_check", null);

            if (currentTime != null) {
                TranslationExpire timeData = new Gson().fromJson(currentTime
                        , new TypeToken<TranslationExpire>() {
                        }.getType());

                // Days are compared as the strings DateUtil.getYYYYMMDD makes, so the counter
                // resets whenever the formatted day differs, however little time has passed.
                String daySaved = DateUtil.getYYYYMMDD(timeData.currentDate);
                String daynow = DateUtil.getYYYYMMDD(System.currentTimeMillis());

                if (daySaved.equals(daynow) == false) {
                    // 날짜가 넘어 갔다.
                    timeData.translationCount = 1;
                    timeData.currentDate = System.currentTimeMillis();
                    String timeStr = new Gson().toJson(timeData);
                    Pref.save(context, "pref_key_str_translation_check", timeStr);
                    translate(context, form, true, listener);
                } else {
                    // Below 10 the count goes up after the request is queued. At 10 or more the
                    // request still goes to the point endpoint and the stored count stays the
                    // same.
                    if (timeData.translationCount < 10) {
                        translate(context, form, true, listener);
                        timeData.translationCount = timeData.translationCount + 1;
                        String timeStr = new Gson().toJson(timeData);
                        Pref.save(context, "pref_key_str_translation_check", timeStr);
                    } else {
                        translate(context, form, true, listener);

                        // 카운트 하지 않음.
                    }
                }

            } else {
                TranslationExpire data = new TranslationExpire();
                data.currentDate = System.currentTimeMillis();
                data.translationCount = 1;
                Pref.save(context, "pref_key_str_translation_check", new Gson().toJson(data));

                translate(context, form, true, listener);
            }
        }

    }


    /**
     * Posts form as JSON to the point endpoint when isUsePoint is true, otherwise to the plain
     * one, and hands results to the listener from the Volley response callback. The context must
     * be an Activity or a Service whose application is TalkApp. Any other context throws
     * IllegalArgumentException after the request is built but before it is queued.
     */
    public static void translate(Context context, RequestForm form, boolean isUsePoint, final OnTranslatedListener listener) {

        // Changes the caller's form object before it is serialized.
        form.postYn = "N";

        String url = URL_TRANSLATE;
        if(isUsePoint)
            url = URL_TRANSLATE_POINT;

        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, url, new Gson().toJson(form),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (listener != null) {
                            List<TranslationsResource> translations = null;

                            // Parse and decode failures are caught and printed, and the listener
                            // still runs. It gets null if parsing failed, or a partly decoded list
                            // if a later entry failed, for example one with a null translatedText.
                            try {
                                translations = new Gson().fromJson(response, new TypeToken<List<TranslationsResource>>() {
                                }.getType());

                                for (TranslationsResource translation : translations) {
                                    // 번역 결과에서 HTML 특수문자가 사라져서 여기서 풀어 준다.
                                    translation.setTranslatedText(translation.getTranslatedText().replace("&lt;", "<"));
                                    translation.setTranslatedText(translation.getTranslatedText().replace("&gt;", ">"));
                                    translation.setTranslatedText(translation.getTranslatedText().replace("&quot;", "\""));
                                    // &amp; is decoded after &lt;, &gt; and &quot;, so "&amp;lt;"
                                    // ends as "&lt;" rather than "<". Moving it earlier would
                                    // decode such text twice.
                                    translation.setTranslatedText(translation.getTranslatedText().replace("&amp;", "&"));
                                    // This runs after &amp;, so "&amp;#39;" first becomes "&#39;"
                                    // and then an apostrophe.
                                    translation.setTranslatedText(translation.getTranslatedText().replace("&#39;", "'"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            listener.onTranslated(translations);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only show a toast. The listener is not called, so a caller
                        // waiting on it gets no callback.
                        Toast.makeText(context, R.string.translate_error, Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                });
        TalkApp application = null;

        // The request queue lives on the TalkApp application object, which is reached through the
        // Activity or Service.
        if (context instanceof Activity) {
            application = (TalkApp) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            application = (TalkApp) ((Service) context).getApplication();
        }

        if (application == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        application.getRequestQueue().add(request);
    }


    /*************************************************************************************************
     * for Language Settings
     */

    private static final String PREF_KEY_LRU_LANGUAGES_STR = "pref_key_str_lru_languages_json";

    /**
     * Moves lang to the front of the stored recent list, kept as a JSON string array in
     * preferences. Example with a limit of 5: [ko, en, ja, fr, de] plus "es" becomes [es, ko, en,
     * ja, fr] after trimming. Adding "ja" instead gives [ja, ko, en, fr, de], with no trim because
     * the size is unchanged.
     */
    public static void addLruLanguage(Context context, String lang) {

        Gson gson = new Gson();
        String languages = (String) Pref.load(context, PREF_KEY_LRU_LANGUAGES_STR, null);
        List<String> langList;

        if (languages == null) {
            langList = Lists.newArrayList();
        } else {
            langList = gson.fromJson(languages, new TypeToken<List<String>>() {
            }.getType());
        }

        // remove(Object) drops only the first match, so a code held once keeps the list size the
        // same.
        if (langList.contains(lang)) {
            langList.remove(lang);
            langList.add(0, lang);
        } else {
            langList.add(0, lang);

            if (langList.size() > LRU_LANGUAGE_SIZE) {
                langList = langList.subList(0, LRU_LANGUAGE_SIZE);
            }
        }

        languages = gson.toJson(langList);
        Pref.save(context, PREF_KEY_LRU_LANGUAGES_STR, languages);
    }

    /**
     * Returns the stored recent codes, most recent first, or a new empty list when nothing is
     * stored.
     */
    public static List<String> getLruLanguages(Context context) {

        String languages = (String) Pref.load(context, PREF_KEY_LRU_LANGUAGES_STR, null);

        if (languages == null) {
            return Lists.newArrayList();
        }

        Gson gson = new Gson();

        return gson.fromJson(languages, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Puts languages whose codes are in the recent list in front, in recent-list order, without
     * removing them from their original places, so those entries appear twice. Example: languages
     * [de, en, ko] and recent [ko, en] give [ko, en, de, en, ko]. The input list is not modified,
     * and with no recent codes it is returned as is.
     */
    public static List<LanguagesResource> getLruSortedLanguages(Context context, List<LanguagesResource> languages) {
        List<String> lruLanguages = getLruLanguages(context);

        if (lruLanguages.isEmpty()) {
            return languages;
        }

        List<LanguagesResource> prevs = Lists.newArrayList(languages);
        List<LanguagesResource> sortedTop = Lists.newArrayList();

        for (LanguagesResource language : prevs) {
            if (lruLanguages.contains(language.getLanguage())) {
                sortedTop.add(language);
            }
        }

        // Walking from the oldest recent code to the newest and inserting each at index 0 leaves
        // the newest at the top.
        for (int i = lruLanguages.size() - 1; i >= 0; i--) {
            String code = lruLanguages.get(i);
            for (LanguagesResource lang : sortedTop) {
                if (code.equals(lang.getLanguage())) {
                    prevs.add(0, lang);
                }
            }
        }

        return prevs;

    }

    /**
     * Unsorted language lists per target code. Only successful fetches fill it and nothing here
     * clears it. Recent-first ordering is applied to a copy on each call.
     */
    private static final Map<String, List<LanguagesResource>> languageCache = Maps.newHashMap();

    public static void getLanguages(final Context context, final String target, final OnLanguagesListener listener) {
        getLanguages(context, target, false, listener);
    }

    /**
     * Answers synchronously from the cache when an entry exists. Otherwise it posts {"target":
     * code} and answers from the Volley callback.
     */
    public static void getLanguages(final Context context, final String target, final boolean orderByRecentUsed, final OnLanguagesListener listener) {

        List<LanguagesResource> cache = languageCache.get(target);

        if (cache != null) {
            if (orderByRecentUsed) {
                if (listener != null)
                    listener.onFetchLanguages(getLruSortedLanguages(context, cache));
            } else {
                if (listener != null)
                    listener.onFetchLanguages(cache);
            }

            return;
        }

        JSONObject json = new JSONObject();

        try {
            // A null target is sent as "en", but the result is still cached under the null key.
            json.put("target", target == null ? "en" : target);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonStringRequest request = new JsonStringRequest(Request.Method.POST, URL_LANGUAGES, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // When listener or context is null, the response is neither parsed nor
                        // cached.
                        if (listener != null && context != null) {
                            List<LanguagesResource> languages = new Gson().fromJson(response,
                                    new TypeToken<List<LanguagesResource>>() {
                                    }.getType());

                            languageCache.put(target, languages);
                            if (orderByRecentUsed) {
                                listener.onFetchLanguages(getLruSortedLanguages(context, languages));
                            } else {
                                listener.onFetchLanguages(languages);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.language_fetch_error, Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                        // Unlike translate, the error path calls the listener with an empty list,
                        // which lets showLanguageSelector dismiss its progress dialog.
                        if (listener != null) {
                            listener.onFetchLanguages(new ArrayList<LanguagesResource>());
                        }
                    }
                });

        TalkApp application = null;

        if (context instanceof Activity) {
            application = (TalkApp) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            application = (TalkApp) ((Service) context).getApplication();
        }

        // Unlike translate, a context that is neither an Activity nor a Service just drops the
        // request, and the listener is never called.
        if (application == null) {
            return;
        }

        application.getRequestQueue().add(request);
    }

    /**
     * Matches the code case-insensitively. If nothing matches, "in" retries as "id" and "zh-CN" as
     * "zh", and anything else, including a failed retry, gives "Unknown". The fallback checks are
     * case-sensitive, so "zh-cn" with no direct match ends as "Unknown".
     */
    public static String getDisplayNameByCode(List<LanguagesResource> languages, String code) {
        if (languages != null) {
            for (LanguagesResource language : languages) {
                if (language.getLanguage().equalsIgnoreCase(code)) {
                    return language.getName();
                }
            }
        }

        if ("in".equals(code)) {
            return getDisplayNameByCode(languages, "id");
        }

        if ("zh-CN".equals(code)) {
            return getDisplayNameByCode(languages, "zh");
        }

        return "Unknown";
    }

    /**
     * Exact, case-sensitive name match. Returns "Unknown" when languages is null or nothing
     * matches.
     */
    public static String getCodeByName(List<LanguagesResource> languages, String name) {
        if (languages != null) {
            for (LanguagesResource language : languages) {
                if (language.getName().equals(name)) {
                    return language.getLanguage();
                }
            }
        }

        return "Unknown";
    }

    /**
     * Plain TextView rows for a language list. The row at index mLruCount - 1, the last recent
     * entry, gets a separator background that sets the recent block apart from the full list.
     */
    public static class LanguagesAdapter extends BaseAdapter {

        private Context mContext;
        private float mDensity;
        private List<LanguagesResource> mList;
        /**
         * Number of leading recent rows; 0 means no separator is drawn.
         */
        private int mLruCount;

        public LanguagesAdapter(Context c, List<LanguagesResource> list) {
            mContext = c;
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            mDensity = metrics.density;
            setData(list);
        }


        /**
         * A null list becomes an empty one, so getCount never sees null.
         */
        public void setData(List<LanguagesResource> list) {
            if (list == null) {
                list = new ArrayList<>();
            }
            mList = list;
            notifyDataSetChanged();
        }

        /**
         * Does not call notifyDataSetChanged, so set it before the adapter is attached or refresh
         * afterwards.
         */
        public void setLruCount(int lruCount) {
            mLruCount = lruCount;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = new TextView(mContext);
            }

            TextView txtView = (TextView) convertView;
            LanguagesResource lang = mList.get(position);
            txtView.setText(lang.getName());
            // Recycled views keep their old background, so every row resets it. Example: with 3
            // recent rows, only row 2 gets the separator.
            if (mLruCount == 0 || position != mLruCount - 1) {
                txtView.setBackgroundResource(0);
            } else {
                txtView.setBackgroundResource(R.drawable.separate_box);
            }
            // Converts 10 density-independent pixels to pixels; setTextSize(16) is in scaled
            // pixels.
            int padding = (int) (mDensity * 10);
            txtView.setPadding(padding, padding, padding, padding);
            txtView.setTextSize(16);
            // The tag carries the LanguagesResource, so an item click listener can read the choice
            // from the view.
            txtView.setTag(lang);

            return txtView;
        }
    }

    /**
     * Shows a progress dialog, fetches the languages for target in recent-first order, and fills
     * and shows the popup when they arrive. The popup is returned before it has an adapter. anchor
     * must belong to an Activity because its context is cast.
     */
    public static ListPopupWindow showLanguageSelector(View anchor, String target,
                                                       final AdapterView.OnItemClickListener listener) {
        final Activity activity = (Activity) anchor.getContext();

        TalkDialog.Builder builder = new TalkDialog.Builder(activity);
        builder.setContentView(new ProgressBar(activity));
        final TalkDialog dialog = builder.create();
        dialog.show();

        final ListPopupWindow popupWindow = new ListPopupWindow(activity);

        getLanguages(activity, target, true, new OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> languages) {
                dialog.dismiss();
                // On a fetch error the list is empty rather than null, so an empty popup still
                // opens.
                if (languages == null) {
                    return;
                }

                popupWindow.getListView().setDivider(null);
                LanguagesAdapter adapter = new LanguagesAdapter(activity, languages);
                // The recent rows are those getLruSortedLanguages put in front of the cached list.
                List<LanguagesResource> plain = languageCache.get(target);
                // Example: a cached list of 100 with 3 recent codes found gives 103 rows and a
                // count of 3. A miss after a fetch error leaves no cache entry, so the count is 0.
                adapter.setLruCount(plain == null ? 0 : languages.size() - plain.size());
                popupWindow.setAdapter(adapter);
                popupWindow.getListView().setOnItemClickListener(listener);
                popupWindow.show(anchor);
            }
        });

        return popupWindow;
    }
}
