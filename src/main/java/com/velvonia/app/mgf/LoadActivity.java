/*
 * A loading screen that syncs sticker categories, stickers and the gift shop list from the server
 * and keeps local copies. It stores metadata in EmoticonDb, saves images as files and fills the
 * in-memory bitmap caches while a numeric progress bar advances. Each network load runs first, and
 * its callback starts the matching AsyncTask, so a task always sees the data its request just
 * stored. The screen finishes when both tasks have posted their result, when the bar reaches its
 * maximum, or when ten seconds pass with no progress change. The static methods let other code
 * refresh category and sticker data without this screen.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.Toast;

import com.velvonia.app.mgf.chat.emoticon.EmoticonDb;
import com.velvonia.app.mgf.chat.emoticon.EmoticonDbHelper;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.data.EmoticonCategory;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.data.GiftShop;
import com.velvonia.app.mgf.me.Gifts;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.NumberProgressbar;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadActivity extends Activity {
    /**
     * Stickers of a single category; loadStickers posts the category code in the JSON body.
     */
    private static final String URL_STICKER_LIST = "https://api.stickerchat.example:9002/sticker/list";
    private static final String URL_STICKER_LIST_ALL = "https://api.stickerchat.example:9002/sticker/list/all";
    /**
     * Takes two arguments, category code first and sticker code second, matching the
     * folder-per-category layout under emoticonDir.
     */
    public static final String FORMAT_STICKER_URL = "https://cdn.stickerchat.example/sticker/%s/%s";

    private static final String URL_STICKER_CATEGORY = "https://api.stickerchat.example:9002/sticker/category/list";

    private static final String URL_GIFTSHOP_LIST = "https://api.stickerchat.example:9002/gift/shop/list";
    private static final String FORMAT_URL_GIFT = "http://cdn.stickerchat.example/gift/image/%s";

    private static final int VALUE_HELLO = 100;
    /**
     * Progress budget for stickers, split evenly over the sticker count; for example 120 stickers
     * give 60000 / 120 = 500 per sticker.
     */
    private static final int VALUE_STICKER = 60000;
    /**
     * Progress budget for gifts, split over the number of gift shops rather than the number of
     * gifts; for example 3 shops give 10000 per shop.
     */
    private static final int VALUE_GIFT = 30000;
    /**
     * Bar maximum; on reaching it, the listener in onCreate finishes the screen.
     */
    private static final int PROGRESS_MAX = 100000;

    private NumberProgressbar mProgress;
    /**
     * Last value the listener saw, used to tell a real change from a repeated callback.
     */
    private int mPreProgressbar = 0;
    private CountDownTimer timer;
    /**
     * Holds one subfolder per category code, each holding files named by sticker code;
     * validStickers checks this layout.
     */
    private File emoticonDir;
    private File giftDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // mkdirs returns false when the folder already exists; the result is ignored because only
        // the folder's presence matters.
        emoticonDir = new File(getFilesDir(), "/emoticons");
        emoticonDir.mkdirs();

        giftDir = new File(getFilesDir(), "/gifts");
        giftDir.mkdirs();

        mProgress = findViewById(R.id.number_progress_bar);
        mProgress.setMax(PROGRESS_MAX);
        // Runs on every progress change; both AsyncTasks move the bar through incrementProgressBy,
        // which feeds this listener.
        mProgress.setOnProgressBarListener(new NumberProgressbar.OnProgressBarListener() {
            @Override
            public void onProgressChange(int current, int max) {
                // Only a new value restarts the ten-second watchdog, so repeated callbacks with
                // the same value do not extend it.
                if (mPreProgressbar != current) {
                    timerReset();
                }
                mPreProgressbar = current;
                // Reaching the maximum ends the screen even if an AsyncTask has not yet posted its
                // result.
                if (current == max) {
                    startMainActivity();
                }
            }
        });

        // Ten-second idle watchdog whose only action is finish(). It is started below, and every
        // progress change restarts it through timerReset.
        timer = new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        };

        // Runs on its own thread beside the loads; nothing here waits for it or reports its
        // progress.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HelloMessage.init(LoadActivity.this);
            }
        }).start();

        // Starts the watchdog before any request is queued, so a server that never answers still
        // ends the screen after ten seconds.
        timerReset();
        // The callback runs once every category's sticker list has been answered or has failed,
        // and only then do the sticker files get checked.
        loadCategories(new Runnable() {
            @Override
            public void run() {
                new ProgressBarAsyncForSticker().execute();
            }
        });
        // The gift task starts only after the shop list request has returned, so it iterates the
        // updated mGiftList.
        loadGifts(new Runnable() {
            @Override
            public void run() {
                new ProgressBarAsyncForGift().execute();
            }
        });
    }

    /**
     * Left empty so the back key cannot leave the screen while loading.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the watchdog so its onFinish cannot fire later, then finishes this activity; no
     * other activity is started here.
     */
    private void startMainActivity() {
        timer.cancel();
        finish();
    }


    /**
     * Both flags are set only in onPostExecute on the main thread; whichever task finishes second
     * sees both true and ends the screen.
     */
    private boolean isCompleteSticker = false;
    private boolean isCompleteGift = false;
    /**
     * Starts empty so validGifts and the gift task can iterate it before any response; loadGifts
     * replaces it.
     */
    private ArrayList<GiftShop> mGiftList = Lists.newArrayList();

    /**
     * Either downloads every sticker or, when all files already exist, only replays the progress
     * steps. Each category gets its own thread, and doInBackground returns once those threads are
     * started, so onPostExecute does not wait for them.
     */
    private class ProgressBarAsyncForSticker extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The database singleton is set up and opened before any query.
            EmoticonDb.initializeInstance(new EmoticonDbHelper(LoadActivity.this), LoadActivity.this);
            EmoticonDb.getInstance().openDatabase();

            final EmoticonDb db = EmoticonDb.getInstance();
            List<EmoticonCategory> categoryList = db.getCategoryAll();

            // Any missing file, or no categories at all, sends every sticker through the download
            // path, including those already on disk.
            if(!validStickers()) {
                int cnt = db.getStickerCount();
                // Integer division happens before Math.round, so the step is truncated; for
                // example 7 stickers give 60000 / 7 = 8571, and 8571 × 7 = 59997.
                final int progress = cnt == 0 ? 0 : Math.round(VALUE_STICKER / cnt);
                // The loop variable is captured by the Runnable; this compiles because the
                // enhanced-for variable is effectively final.
                for(EmoticonCategory category : categoryList) {
                    new Thread(new Runnable() {
                        public void run() {
                            List<Emoticon> list = db.getEmoticonListForCategory(category.categoryNm);
                            for(Emoticon emoticon : list) {
                                LoadActivity.saveEmoticonForCategory(emoticon, category.categoryCd);
                                // Progress is published after each save attempt, whether or not
                                // the download worked, so failed stickers still move the bar.
                                publishProgress(progress);
                            }
                        }
                    }).start();
                }
            } else {
                // All files are present, so the same per-sticker steps are published without
                // downloading anything.
                List<EmoticonCategory> categoryList2 = db.getCategoryAll();
                int cnt = db.getStickerCount();
                final int progress = cnt == 0 ? 0 : Math.round(VALUE_STICKER / cnt);
                for(EmoticonCategory category : categoryList2) {
                    new Thread(new Runnable() {
                        public void run() {
                            List<Emoticon> list = db.getEmoticonListForCategory(category.categoryNm);
                            for(Emoticon emoticon : list) {
                                publishProgress(progress);
                            }
                        }
                    }).start();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; values[0] is the step the publishing thread computed.
            if(mProgress != null)
                mProgress.incrementProgressBy(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Marks the sticker side done as soon as the threads are started.
            isCompleteSticker = true;
            if(isCompleteGift && isCompleteSticker) {
                startMainActivity();
            }
        }
    }

    private class ProgressBarAsyncForGift extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Any missing gift file sends every gift through the download path; with an empty
            // mGiftList validGifts is true, so this branch is skipped.
            if(!validGifts()) {
                int count = mGiftList != null ? mGiftList.size() : 0;
                // Counts shops, not gifts; zero shops give a step of zero, avoiding a division by
                // zero.
                final int progress = count == 0 ? 0 : VALUE_GIFT / count;
                for(GiftShop giftShop : mGiftList) {
                    for(final Gift gift : giftShop.gifts) {
                        new Thread(new Runnable() {
                            public void run() {
                                saveGift(gift.giftCd);
                            }
                        }).start();
                    }
                    // Published once per shop, right after its download threads are started rather
                    // than after they finish.
                    publishProgress(progress);
                }
            } else {
                int count = mGiftList != null ? mGiftList.size() : 0;
                final int progress = count == 0 ? 0 : VALUE_GIFT / count;
                for(GiftShop giftShop : mGiftList) {
                    for(final Gift gift : giftShop.gifts) {
                        new Thread(new Runnable() {
                            public void run() {
                                // Cached images are read back from the gifts folder into the
                                // in-memory cache; missing files are skipped.
                                File file = new File(getFilesDir(), "/gifts");
                                file = new File(file, gift.giftCd);
                                if(file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    Gifts.setBitmapCache(gift.giftCd, bitmap);
                                }

                            }
                        }).start();
                    }
                    publishProgress(progress);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mProgress != null)
                mProgress.incrementProgressBy(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Marks the gift side done; if the sticker task already finished, this ends the
            // screen.
            isCompleteGift = true;
            if(isCompleteGift && isCompleteSticker) {
                startMainActivity();
            }
        }
    }

    /**
     * True only when at least one category exists and every sticker of every category has a file
     * at emoticonDir/categoryCd/stickerCd. It reopens the database singleton, so it is also safe
     * to call from the background task.
     */
    public boolean validStickers() {
        EmoticonDb.initializeInstance(new EmoticonDbHelper(this), this);
        EmoticonDb.getInstance().openDatabase();

        EmoticonDb db = EmoticonDb.getInstance();
        List<EmoticonCategory> categoryList = db.getCategoryAll();

        // No categories counts as invalid, unlike validGifts, where an empty shop list counts as
        // valid.
        if(categoryList == null || categoryList.size() == 0) {
            return false;
        }
        for(EmoticonCategory category : categoryList) {
            List<Emoticon> list = db.getEmoticonListForCategory(category.categoryNm);
            for (Emoticon emoticon : list) {
                File file = new File(emoticonDir, String.valueOf(emoticon.categoryCd));
                file = new File(file, emoticon.stickerCd);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fetches the category list, stores it, then starts one sticker request per category. The
     * callback runs after all of them have called back, or at once on a parse failure or network
     * error.
     */
    public void loadCategories(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_STICKER_CATEGORY, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       try {
                            List<EmoticonCategory> list = new Gson().fromJson(response,
                                    new TypeToken<List<EmoticonCategory>>() {
                           }.getType());

                           EmoticonDb.initializeInstance(new EmoticonDbHelper(LoadActivity.this), LoadActivity.this);
                           EmoticonDb.getInstance().openDatabase();
                           EmoticonDb.getInstance().insertOrUpdateList(list);


                           // With no categories no sticker request will report back, so the
                           // callback runs here instead.
                           if(list == null || list.size() < 1) {
                               if (callback != null) {
                                   callback.run();
                               }
                           }
                            // counts finished category loads; the callback runs after the last one
                            int counter[] = {1};

                            for(EmoticonCategory category : list) {
                                loadStickers(category.categoryCd, category.categoryNm, category.typeCd, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The counter starts at 1 and is compared before it is
                                        // incremented, so the callback fires on the list.size()-th
                                        // completion; for example with 3 categories the third
                                        // completion sees 3 == 3.
                                        if(list.size() == counter[0]) {
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        }
                                        counter[0]++;
                                    }
                                });
                            }

                       } catch (Exception e) {
                           // Any exception while parsing or storing still runs the callback so the
                           // sticker task starts.
                           if (callback != null) {
                               callback.run();
                           }
                           e.printStackTrace();
                       }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if(callback != null) {
                    callback.run();
                }
            }
        });
        ((TalkApp)getApplication()).getRequestQueue().add(request);
    }

    /**
     * Fetches every sticker in one request and stores them without category arguments. The
     * callback runs on success, on parse failure and on network error.
     */
    public static void loadAllStickers(final Context context, final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, URL_STICKER_LIST_ALL, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<Emoticon> list = new Gson().fromJson(response,
                                    new TypeToken<List<Emoticon>>() {
                                    }.getType());
                            EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
                            EmoticonDb.getInstance().openDatabase();
                            // Unlike the per-category form, this insert takes no category name,
                            // code or type, so those must come from the response itself.
                            EmoticonDb.getInstance().insertOrUpdateEmoticon(list);

                            if (callback != null) callback.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) callback.run();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.run();
            }
        });
        ((TalkApp)context.getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Fetches one category's stickers and stores them under the given name, code and type. Every
     * outcome runs the callback, which keeps loadCategories' completion counter moving.
     */
    public void loadStickers(final String categoryCd, final String categoryNm, final String type, final Runnable callback) {
        JSONObject jsonBody = new JSONObject();
        try {
            // A failing put is only logged, and the request is then sent without the category
            // code.
            jsonBody.put("categoryCd", categoryCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_STICKER_LIST, jsonBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<Emoticon> list = new Gson().fromJson(response,
                                    new TypeToken<List<Emoticon>>() {
                                    }.getType());
                            EmoticonDb.initializeInstance(new EmoticonDbHelper(LoadActivity.this), LoadActivity.this);
                            EmoticonDb.getInstance().openDatabase();
                            // Category name, code and type come from the caller, not the response,
                            // so each sticker is filed under the category that requested it.
                            EmoticonDb.getInstance().insertOrUpdateEmoticon(list, categoryNm, categoryCd, type);


                            if (callback != null) {
                                callback.run();
                            }
                        } catch (Exception e) {
                            // Parse or database errors still run the callback so the count of
                            // completions stays complete.
                            if(callback != null) {
                                callback.run();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.run();
                }
            }
        });
        ((TalkApp)getApplication()).getRequestQueue().add(request);
    }

    /**
     * Blocking download of one sticker image; it must not run on the main thread. On success it
     * fills the in-memory cache and saves the file. All failures, including an undecodable image,
     * are logged and swallowed.
     */
    public static void saveEmoticonForCategory(Emoticon emoticon, String categoryCd) {
        HttpURLConnection httpConn = null;

        try {
            // The category comes from the argument, not from the emoticon, so the caller chooses
            // which folder the URL points at.
            String strImageUrl = String.format(FORMAT_STICKER_URL, categoryCd, emoticon.stickerCd);
            URL url = new URL(strImageUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.setUseCaches(true);
            InputStream is = httpConn.getInputStream();
            // A null bitmap means the bytes could not be decoded; it is turned into an exception
            // so the catch block logs it.
            Bitmap imgBitmap = Bitmaps.getBitmap(is);
            is.close();
            if (imgBitmap != null) {
                Emoticons.setEmoticonCache(emoticon.stickerCd, imgBitmap);                   // onCache load 설정값 이미지저장
                Emoticons.saveEmoticon(emoticon, imgBitmap);
            } else {
                throw new IllegalStateException("cannot save emoticon bitmap");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path; its own failure is ignored so the finally block
            // cannot throw.
            if (httpConn != null)try{httpConn.disconnect();}catch(Exception ignore){}
        }
    }

    /**
     * On success mGiftList is replaced with the parsed shops; a body that is not a shop list keeps
     * the list as it was. On a network error the callback runs first, then the toast is shown.
     */
    private void loadGifts(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GIFTSHOP_LIST, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only JsonSyntaxException is caught here, so other runtime errors in
                            // this block escape the listener.
                            ArrayList<GiftShop> list = new Gson().fromJson(response,
                                    new TypeToken<ArrayList<GiftShop>>() {
                                    }.getType());
                            if (list != null) {
                                mGiftList = list;
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if(callback != null) {
                            callback.run();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.run();
                }
                Toast.makeText(LoadActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp)getApplication()).getRequestQueue().add(request);
    }

    /**
     * Blocking download of one gift image into the in-memory cache and the gifts folder; failures
     * are logged and swallowed.
     */
    private void saveGift(String giftCode) {
        HttpURLConnection httpConn = null;

        try {
            // The gift code is both the last URL segment and the saved file name, which validGifts
            // and the gift task look up.
            String strImageUrl = String.format(FORMAT_URL_GIFT, giftCode);
            URL url = new URL(strImageUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.setUseCaches(true);
            InputStream is = httpConn.getInputStream();
            Bitmap imgBitmap = Bitmaps.getBitmap(is);
            is.close();
            if (imgBitmap != null) {
                Gifts.setBitmapCache(giftCode, imgBitmap);                   // onCache load 설정값 이미지저장
                Gifts.saveGift(giftCode, imgBitmap);
            } else {
                // Sent to the catch block below, so an undecodable image only leaves a log entry.
                throw new IllegalStateException("cannot load gift bitmap");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(httpConn != null) try { httpConn.disconnect(); } catch (Exception e) { e.printStackTrace(); };
        }
    }

    /**
     * True when every gift of every shop has a file named by its gift code; an empty shop list or
     * shops with no gifts give true.
     */
    private boolean validGifts() {
        for(GiftShop giftShop : mGiftList) {
            for (Gift gift : giftShop.gifts) {
                File file = new File(getFilesDir(), "/gifts");
                file = new File(file, gift.giftCd);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cancelling before starting restarts the full ten-second countdown instead of letting the old
     * one run out.
     */
    private void timerReset() {
        timer.cancel();
        timer.start();
    }


    /**
     * Refreshes categories, then all stickers, then downloads any sticker whose file is missing.
     * The callback runs as soon as the second request is queued, not when it or the downloads
     * finish. A parse or storage failure is swallowed without running the callback.
     */
    public static void loadCategories(Context context, final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, URL_STICKER_CATEGORY, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<EmoticonCategory> list = new Gson().fromJson(response,
                                    new TypeToken<List<EmoticonCategory>>() {
                                    }.getType());

                            EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
                            EmoticonDb.getInstance().openDatabase();

                            final EmoticonDb db = EmoticonDb.getInstance();
                            // Categories are stored before the full sticker list is requested.
                            db.insertOrUpdateList(list);

                            // The download pass runs only after loadAllStickers calls back, which
                            // it does on error too, so it then works with whatever the database
                            // already holds.
                            loadAllStickers(context, new Runnable() {
                                @Override
                                public void run() {
                                    // Iterates every stored sticker, not only those just fetched.
                                    for (final Emoticon emo : db.getEmoticonList()) {
                                        // AsyncTask.execute(Runnable) uses AsyncTask's default
                                        // serial executor, so these downloads run one at a time.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                File file = new File(Emoticons.emoticonDir, String.valueOf(emo.categoryCd));
                                                file = new File(file, emo.stickerCd);
                                                // Files are checked under Emoticons.emoticonDir;
                                                // only missing ones are fetched, in the folder given
                                                // by the sticker's own category code.
                                                if (!file.exists()) {
                                                    saveEmoticonForCategory(emo, emo.categoryCd);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            if (callback != null) {
                                callback.run();
                            }

                        } catch (Exception e) {}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        // The request is queued only for an Activity or the TalkApp instance; any other context
        // sends nothing and the callback never runs.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        } else if (context instanceof TalkApp) {
            ((TalkApp) (context)).getRequestQueue().add(request);
        }
    }

    /**
     * Refreshes only the stored category list and runs the callback. On a parse or storage failure
     * the error is logged and the callback does not run.
     */
    public static void checkCategory(Context context, final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, URL_STICKER_CATEGORY, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<EmoticonCategory> list = new Gson().fromJson(response,
                                    new TypeToken<List<EmoticonCategory>>() {
                                    }.getType());

                            EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
                            EmoticonDb.getInstance().openDatabase();
                            // Upserts the parsed categories; no sticker data is touched here.
                            EmoticonDb.getInstance().insertOrUpdateList(list);
                            if (callback != null) {
                                callback.run();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        // As in the static loadCategories, only an Activity or TalkApp context gets the request
        // queued.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        } else if (context instanceof TalkApp) {
            ((TalkApp) (context)).getRequestQueue().add(request);
        }
    }

    /**
     * Context-based form of loadStickers for use outside this screen. Unlike the instance form, a
     * parse or storage failure is swallowed without running the callback.
     */
    public static void loadStickers(Context context, final String categoryCd, final String categoryNm, final String type, final Runnable callback) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("categoryCd", categoryCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(context, Request.Method.POST, URL_STICKER_LIST, jsonBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<Emoticon> list = new Gson().fromJson(response,
                                    new TypeToken<List<Emoticon>>() {
                                    }.getType());
                            EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
                            EmoticonDb.getInstance().openDatabase();
                            // Stickers are filed under the caller's category name, code and type.
                            EmoticonDb.getInstance().insertOrUpdateEmoticon(list, categoryNm, categoryCd, type);


                            if (callback != null) {
                                callback.run();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        // Other context types never queue the request, so the callback does not run for them.
        if (context instanceof Activity) {
            ((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(request);
        } else if (context instanceof TalkApp) {
            ((TalkApp) (context)).getRequestQueue().add(request);
        }
    }


}
