/*
 * Turns chat text with inline markup into styled spans for a TextView, and strips that markup
 * where plain text is needed. Emoticon codes in parentheses are looked up in the emoticon
 * database. Their images come from an in-memory bitmap cache, then from files under the emoticon
 * directory, and then from the sticker CDN; downloads are written back to both cache and disk.
 * Rendering first tries a pass on the calling thread that uses only local images. If any known
 * emoticon lacks one, the whole text is rebuilt on a new thread and posted back through a Handler.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.story.StoryTagActivity;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.LruBitmapCache;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, which share the state that init sets, so init must run before the
 * rest.
 */
public class Emoticons {

    public static final String TYPE_STICKER = "STK";
    public static final String TYPE_EMOTION = "EMO";
    public static final String FORMAT_STICKER_URL = "https://cdn.stickerhub.example/sticker/%s/%s";
    /**
     * Matches one of three things, in this order of alternation: a tag of the form <kind:body> for
     * the eight listed kinds, a hashtag of one or more word characters, or a parenthesized code of
     * lowercase letters and digits (which includes "()"). Example: in "<name:Ann> #fun (smile)" it
     * finds "<name:Ann>", "#fun" and "(smile)".
     */
    public static final String PATTERN_ALL = "(<(blb|blk|name|cd|cmt|img|strike|under):[^>]*>)|#\\w+|\\([a-z0-9]*\\)";
    /**
     * Matches only the parenthesized emoticon code, for the plain emoticon pass that leaves tags
     * and hashtags as text.
     */
    public static final String PATTERN_EMOTICON = "\\([a-z0-9]*\\)";
    public static final String PATTERN_NAME = "(<(name|cd):[^>]*>)";
    public static final String KEY_LRU = "lru";

    private static final String URL_VERSION = "http://lb.stickerhub.example:8500/emoticon/version";
    private static final String URL_EMOTICONS = "http://lb.stickerhub.example:8500/emoticon/list";
    private static final String URL_STICKER_LIST = "https://lb.stickerhub.example:9002/sticker/list";
    private static final String URL_STICKER_CATEGORY = "https://lb.stickerhub.example:9002/sticker/category/list";
    /**
     * Size in dp of a message that is nothing but one emoticon; multiplied by density, e.g. 80 ×
     * 2.0 gives a 160 px square.
     */
    private static final int EMOTICON_SIZE_BIG = 80;
    /**
     * Normal inline emoticon size in dp; at density 3.0 this gives 72 px squares.
     */
    private static final int EMOTICON_SIZE = 24;

    /**
     * Root folder for stored emoticon images, laid out as emoticonDir/categoryCd/stickerCd; set by
     * init.
     */
    public static File emoticonDir;
    /**
     * In-memory bitmap cache keyed by stickerCd; the large variant is keyed with the "_b" suffix.
     */
    public static LruBitmapCache bitmapCache;
    /**
     * Screen density read in init; every dp size in this class is multiplied by it to get pixels.
     */
    private static float density;

    /**
     * Serializes an EmoticonPosition into the source string of each emoticon ImageSpan.
     */
    private static Gson gson;

    /**
     * Seeds the cache from outside; the key must be the stickerCd that getEmoticonDrawableFromFile
     * looks up, with "_b" for the large variant.
     */
    public static void setEmoticonCache(String cd, Bitmap bitmap) {
        bitmapCache.put(cd, bitmap);
    }

    /**
     * Calling it again creates the folder if it is missing and replaces the cache and the Gson
     * instance with new ones.
     */
    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        emoticonDir = new File(context.getFilesDir(), "/emoticons");
        emoticonDir.mkdirs();
        bitmapCache = new LruBitmapCache(context);
        gson = new Gson();
    }

    /**
     * Uses the view's current text as a String, so any spans already on it are dropped before
     * emoticons are applied.
     */
    public static void applyEmoticonInBackground(final TextView textView) {
        applyEmoticonInBackground(textView, textView.getText().toString());
    }

    public static void applyEmoticonInBackground(final TextView textView, final CharSequence text) {
        applyEmoticonInBackground(textView, text, false);
    }

    public static void applyEmoticonInBackground(final TextView textView, final CharSequence text, final boolean singleBigEmoticon) {
        applyEmoticonInBackground(textView, text, singleBigEmoticon, null);
    }

    /**
     * Plain emoticon pass: only parenthesized codes are replaced, while tags and hashtags stay as
     * text. The callback, when given, runs right after setText on the calling thread.
     */
    public static void applyEmoticonInBackground(final TextView textView, final CharSequence text, final boolean singleBigEmoticon, final Runnable callback) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        Pattern pattern = Pattern.compile(PATTERN_EMOTICON);
        Matcher matcher = pattern.matcher(text);

        // Set when a known emoticon has neither a cached nor a stored image, which forces the
        // rebuild below that can use the network.
        boolean needSyncDrawableLoading = false;

        // Each known code becomes a one-character placeholder with an ImageSpan; unknown codes are
        // skipped and stay as text.
        while (matcher.find()) {
            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            Emoticon emoticon = findEmoticonFromText(raw, textView.getContext());
            if (emoticon == null)
                continue;

            // the "_b" suffix selects the large variant of the emoticon
            if (singleBigEmoticon && st == 0 && end == text.length()) {
                // Applies only when the emoticon is the entire text, e.g. "(smile)" with st 0 and
                // end 7 equal to the text length; the image lookup then uses stickerCd plus "_b".
                emoticon.stickerCd = emoticon.stickerCd + (singleBigEmoticon ? "_b" : "");
            }

            Drawable drawable = getEmoticonDrawableFromFile(textView.getContext(), emoticon);
            // The suffix is removed right after loading, so the JSON stored in the span carries
            // the base code.
            emoticon.stickerCd = emoticon.stickerCd.replace("_b", "");

            // not available locally: load everything again on a background thread
            if (drawable == null) {
                needSyncDrawableLoading = true;
                // The partly built builder is discarded; the thread below starts again from the
                // original text.
                break;
            }

            try {
                // The cast throws for a drawable that is not a BitmapDrawable, and the empty catch
                // then leaves that code as text.
                if ((((BitmapDrawable) drawable).getBitmap()) != null) {
                    if (singleBigEmoticon && st == 0 && end == text.length()) {
                        // The big bounds override the 24dp bounds set by bitmapToDrawable.
                        int size = (int)(EMOTICON_SIZE_BIG * density);
                        drawable.setBounds(0, 0, size, size);
                    }

                    // Replacing the whole code with one "_" gives the ImageSpan exactly one
                    // character to cover at st.
                    ssb = ssb.replace(st, end, "_");
                    ssb.setSpan(new ImageSpan(drawable, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emoticon))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Offsets after st have shifted, so the scan restarts on the edited builder;
                    // "_" cannot match the pattern, so emoticons already placed are not found
                    // again.
                    matcher = pattern.matcher(ssb);
                }
            } catch (Exception e) {

            }
        }

        if (!needSyncDrawableLoading) {
            textView.setText(ssb);
            if (callback != null)
                callback.run();
        } else {

            // Created on the calling thread, so this no-argument Handler binds to that thread's
            // Looper and handleMessage runs there. The caller therefore needs a Looper, as the
            // main thread has.
            final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                    try {
                        // Any exception from setText or the callback is swallowed here.
                        textView.setText((SpannableStringBuilder) message.obj);
                        if (callback != null)
                            callback.run();
                    } catch (Exception e) {
                    }
                }
            };

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Starts over from the original text, not from the partial builder of the
                    // first pass.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    Pattern pattern = Pattern.compile(PATTERN_EMOTICON);
                    Matcher matcher = pattern.matcher(text);

                    while (matcher.find()) {

                        int st = matcher.start();
                        int end = matcher.end();
                        String raw = matcher.group();
                        Emoticon emoticon = findEmoticonFromText(raw, textView.getContext());
                        if (emoticon == null)
                            continue;

                        if (singleBigEmoticon && st == 0 && end == text.length()) {
                            emoticon.stickerCd = emoticon.stickerCd + (singleBigEmoticon ? "_b" : "");
                        }

                        // Falls back to the sticker server when the image is neither cached nor
                        // stored, which is why this loop runs off the calling thread.
                        Drawable drawable = getEmoticonDrawable(textView.getContext(), emoticon);
                        emoticon.stickerCd = emoticon.stickerCd.replace("_b", "");

                        if (drawable == null)
                            continue;

                        try {
                            if ((((BitmapDrawable) drawable).getBitmap()) != null) {
                                if (singleBigEmoticon && st == 0 && end == text.length()) {
                                    int size = (int)(EMOTICON_SIZE_BIG * density);
                                    drawable.setBounds(0, 0, size, size);
                                }

                                ssb = ssb.replace(st, end, "_");
                                ssb.setSpan(new ImageSpan(drawable, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emoticon))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                matcher = pattern.matcher(ssb);
                            }
                        } catch (Exception e) {

                        }
                    }

                    // The finished builder travels in msg.obj to the handler on the calling
                    // thread.
                    Message msg = new Message();
                    msg.obj = ssb;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Strips all markup for plain-text display. Every tag and hashtag is removed, and a
     * parenthesized code is removed only when the database knows it. Example: "hi (smile) #fun
     * (xyz)" with only smile known gives "hi   (xyz)". Null input yields an empty string.
     */
    public static String removeEmoticons(String contentText, Context context) {

        if (contentText == null)
            return "";

        StringBuilder ssb = new StringBuilder(contentText);

        Pattern pattern = Pattern.compile(PATTERN_ALL);
        Matcher matcher = pattern.matcher(ssb);

        // The matcher is not reset for an unknown code, so find moves past it; after a removal the
        // scan restarts on the shortened text.
        while (matcher.find()) {

            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            Emoticon emoticon = findEmoticonFromText(raw, context);
            if (emoticon != null || (!raw.startsWith("(") || !raw.endsWith(")"))) {
                ssb.replace(st, end, "");
                matcher = pattern.matcher(ssb);
            }
        }

        return ssb.toString();
    }

    /**
     * Unwraps only <blb:...> tags to their inner text, e.g. "<blb:Ann> liked it" becomes "Ann
     * liked it". For the other tag kinds only the closing ">" is removed. Hashtags and codes
     * contain neither string, so they come out equal to the match and are left alone.
     */
    public static String removeNotiTag(String contentText) {

        if (contentText == null)
            return "";

        StringBuilder ssb = new StringBuilder(contentText);

        Pattern pattern = Pattern.compile(PATTERN_ALL);
        Matcher matcher = pattern.matcher(ssb);

        while (matcher.find()) {

            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            raw = raw.replaceAll("<blb:", "");
            raw = raw.replaceAll(">", "");
            // Nothing changed, so the builder is untouched and find continues after this match.
            if (raw.equals(matcher.group()))
                continue;
            ssb.replace(st, end, raw);
            // The edited spot no longer ends in ">", so it cannot match a tag again when the scan
            // restarts from the beginning.
            matcher = pattern.matcher(ssb);
        }

        return ssb.toString();
    }

    /**
     * Unwraps strike and under tags to their inner text, e.g. "<strike:old><under:new>" becomes
     * "oldnew"; null gives an empty string.
     */
    public static String removeProofreadingTags(String contentText) {

        if (contentText == null)
            return "";

        StringBuilder ssb = new StringBuilder(contentText);

        Pattern pattern = Pattern.compile("(<(strike|under):[^>]*>)");
        Matcher matcher = pattern.matcher(ssb);

        while (matcher.find()) {

            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            raw = raw.replaceAll("<under:", "");
            raw = raw.replaceAll("<strike:", "");
            raw = raw.replaceAll(">", "");
            ssb.replace(st, end, raw);
            matcher = pattern.matcher(ssb);
        }

        return ssb.toString();
    }

    /**
     * Editable variant with the same removal rules as the String version. It returns a
     * SpannableStringBuilder, so spans outside removed ranges are carried over. Null input returns
     * null here, not an empty value.
     */
    public static SpannableStringBuilder removeEmoticons(Editable contentText, Context context) {

        if (contentText == null)
            return null;

        SpannableStringBuilder ssb = new SpannableStringBuilder(contentText);

        Pattern pattern = Pattern.compile(PATTERN_ALL);
        Matcher matcher = pattern.matcher(ssb);

        while (matcher.find()) {

            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            Emoticon emoticon = findEmoticonFromText(raw, context);
            if (emoticon != null || (!raw.startsWith("(") || !raw.endsWith(")"))) {
                ssb.replace(st, end, "");
                matcher = pattern.matcher(ssb);
            }
        }

        return ssb;
    }

    /**
     * Removes every parenthesis from the match and looks up the rest as a code, e.g. "(smile)"
     * becomes "smile". It initializes and opens the EmoticonDb singleton on each call, so callers
     * need no database setup of their own.
     */
    private static Emoticon findEmoticonFromText(String emoticonText, Context context) {
        String cd = emoticonText.replaceAll("\\(", "").replaceAll("\\)", "");
        EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
        EmoticonDb.getInstance().openDatabase();
        return EmoticonDb.getInstance().getEmoticon(cd);
    }

    /**
     * Wraps a bitmap at the normal inline size of 24dp (48 px at density 2.0), with dithering and
     * anti-aliasing on. Callers may enlarge the bounds afterwards for the single big emoticon.
     */
    private static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        int size = (int)(EMOTICON_SIZE * density);
        drawable.setBounds(0, 0, size, size);
        drawable.setDither(true);
        drawable.setAntiAlias(true);
        return drawable;
    }

    /**
     * Local-only lookup, used on the calling thread: the memory cache first, then the file at
     * emoticonDir/categoryCd/stickerCd, caching any bitmap it decodes. It returns null when
     * neither source gives a bitmap or on any exception, and callers take that as needing a
     * download.
     */
    public static Drawable getEmoticonDrawableFromFile(Context context, Emoticon emoticon) {

        if (emoticon == null)
            return null;

        try {

            Bitmap bitmap = bitmapCache.getBitmap(emoticon.stickerCd);
            if (bitmap != null)
                return bitmapToDrawable(context, bitmap);

            File categoryDir = new File(emoticonDir, String.valueOf(emoticon.categoryCd));
            File emoticonFile = new File(categoryDir, emoticon.stickerCd);
            // An empty file is treated as missing.
            if (emoticonFile.exists() && emoticonFile.length() != 0) {

                bitmap = Bitmaps.getBitmap(emoticonFile);
                if (bitmap != null) {
                    bitmapCache.put(emoticon.stickerCd, bitmap);
                    return bitmapToDrawable(context, bitmap);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads the image from the CDN address built from categoryCd and stickerCd. It then stores
     * the image in the memory cache and on disk under the keys the local lookup reads. This does
     * network I/O, so it must not run on the Android main thread; in this class it is reached only
     * from the background rebuild threads. Any failure gives null.
     */
    public static Drawable getEmoticonDrawableFromServer(Context context, Emoticon emoticon) {

        HttpURLConnection conn = null;

        try {
            URL url = new URL(String.format(FORMAT_STICKER_URL, emoticon.categoryCd, emoticon.stickerCd));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);

            InputStream is = conn.getInputStream();
            Bitmap bitmap = Bitmaps.getBitmap(is);
            is.close();

            if (bitmap != null) {
                bitmapCache.put(emoticon.stickerCd, bitmap);
                saveEmoticon(emoticon, bitmap);
                return bitmapToDrawable(context, bitmap);
            } else {
                // Throwing here sends an image that did not decode through the same catch and null
                // return as a network error.
                throw new IllegalStateException("cannot load emoticon bitmap");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path, and a failure inside it is ignored.
            if (conn != null) try {
                conn.disconnect();
            } catch (Exception e1) {
            }
        }

        return null;
    }

    /**
     * Tries the local sources first and the server only after they come up empty.
     */
    public static Drawable getEmoticonDrawable(Context context, Emoticon emoticon) {

        Drawable drawable = getEmoticonDrawableFromFile(context, emoticon);
        if (drawable != null)
            return drawable;

        return getEmoticonDrawableFromServer(context, emoticon);
    }

    /**
     * Writes the bitmap as PNG to emoticonDir/categoryCd/stickerCd, creating the category folder
     * when needed; a null bitmap writes nothing.
     */
    public static void saveEmoticon(Emoticon emoticon, Bitmap bitmap) {

        if (bitmap == null)
            return;

        File categoryDir = new File(emoticonDir, emoticon.categoryCd);
        if (!categoryDir.exists())
            categoryDir.mkdirs();

        File emoticonFile = new File(categoryDir, emoticon.stickerCd);
        Bitmaps.saveBitmapAsFile(bitmap, emoticonFile.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100, true);
    }

    /**
     * Decides whether the text is exactly one known emoticon. Tags, hashtags and unknown codes are
     * skipped, and the first known code decides. Examples: "(smile)" gives true, "hi (smile)"
     * gives false, and text with no known code gives false.
     */
    public static boolean isSingleEmoticon(CharSequence text, Context context) {

        Pattern pattern = Pattern.compile(PATTERN_ALL);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();

            try {
                Emoticon emoticon = findEmoticonFromText(raw, context);
                if (emoticon == null)
                    continue;
                else if (st == 0 && end == text.length())
                    return true;
                else
                    return false;
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Click span that forwards taps to its listener and draws its text in a fixed color with no
     * underline.
     */
    private static class ClickableString extends ClickableSpan {

        private View.OnClickListener mListener;
        private int mColor;

        public ClickableString(View.OnClickListener listener, int color) {
            mListener = listener;
            mColor = color;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Full markup pass. Besides emoticon codes, it unwraps styling tags, turns <img:...> and
     * <cd:...> into inline icons, and makes hashtags open StoryTagActivity. Colors, icons and the
     * activity start use the given context, while emoticon lookups use the view's context. Like
     * the plain pass, it finishes on the calling thread when every emoticon is local, and
     * otherwise redoes everything on a new thread.
     */
    public static void applyEmoticonInBackground(final TextView textView, final CharSequence text, final boolean singleBigEmoticon, final Runnable callback, final Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Pattern pattern = Pattern.compile(PATTERN_ALL);
        Matcher matcher = pattern.matcher(text);

        boolean needSyncDrawableLoading = false;

        while(matcher.find()) {
            int st = matcher.start();
            int end = matcher.end();
            String raw = matcher.group();
            // Length before this match is handled, so the catch can tell whether the builder was
            // already edited.
            int len = ssb.length();
            try {
                if (raw.startsWith("<blb:")) {
                    raw = raw.replaceAll("<blb:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    // The wrapper "<blb:" plus ">" is six characters, so the inner text now ends
                    // at end-6; e.g. "<blb:Ann>" at 0..9 leaves "Ann" styled over 0..3.
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<blk:")) {
                    raw = raw.replaceAll("<blk:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<under:")) {
                    raw = raw.replaceAll("<under:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    // Here the wrapper "<under:" plus ">" is eight characters, hence end-8.
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.sh_tab_bar)), st, end-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<cmt:")) {
                    raw = raw.replaceAll("<cmt:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<strike:")) {
                    raw = raw.replaceAll("<strike:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    // The wrapper "<strike:" plus ">" is nine characters, hence end-9, for both
                    // the strikethrough and the color.
                    ssb.setSpan(new StrikethroughSpan(), st, end-9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.g1_green)), st, end-9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<img:")) {
                    raw = raw.replaceAll("<img:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_level_down);
                    d.setBounds(0, 0, (int)(density * 18), (int)(density * 18));
                    // The icon covers only the first character of the unwrapped text, as an 18dp
                    // square aligned to the baseline.
                    ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<name:")) {
                    raw = raw.replaceAll("<name:", "");
                    raw = raw.replaceAll(">", "");
                    ssb = ssb.replace(st, end, raw);
                    // The wrapper "<name:" plus ">" is seven characters, hence end-7.
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_default)), st, end-7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (raw.startsWith("<cd:")) {
                    Emoticon emt = new Emoticon();
                    String cd = raw.replaceAll("<cd:", "");
                    cd = cd.replaceAll(">", "");
                    // The whole tag collapses to one "?" that the tag icon will cover.
                    ssb = ssb.replace(st, end, "?");
                    Drawable d = ContextCompat.getDrawable(context, R.drawable.tag_red);
                    emt.stickerCd = "user_tag";
                    // The tag body goes in category, and the fixed stickerCd "user_tag" marks this
                    // entry in the span's JSON.
                    emt.category = cd;
                    // The cast throws if the drawable is not a BitmapDrawable; the catch then
                    // rescans, because the "?" has already replaced the tag.
                    boolean isTag = (((BitmapDrawable) d).getBitmap()) != null;
                    if (isTag) {
                        d.setBounds(0, 0, (int)(density * 18), (int)(density * 18));
                        ssb.setSpan(new ImageSpan(d, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emt))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                } else if (raw.startsWith("#")) {
                    // Swapping "#" for the full-width "＃" keeps the length, so the span covers
                    // st..end. The result no longer matches #\w+, so a rescan does not pick it up
                    // again. The intent extra carries the full-width form, e.g. "＃fun".
                    final String tag = raw.replaceAll("#", "＃");
                    ssb = ssb.replace(st, end, tag);
                    ssb.setSpan(new ClickableString(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, StoryTagActivity.class);
                            intent.putExtra("tag", tag);
                            context.startActivity(intent);
                        }
                    }, ContextCompat.getColor(context, R.color.sh_tab_bar)), st, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    Emoticon emoticon = findEmoticonFromText(raw, textView.getContext());
                    // Unknown codes stay as text; continue skips the rescan because nothing
                    // changed.
                    if (emoticon == null)
                        continue;

                    if (singleBigEmoticon && st == 0 && end == text.length()) {
                        emoticon.stickerCd = emoticon.stickerCd + (singleBigEmoticon ? "_b" : "");
                    }

                    Drawable drawable = getEmoticonDrawableFromFile(textView.getContext(), emoticon);
                    emoticon.stickerCd = emoticon.stickerCd.replace("_b", "");

                    if (drawable == null) {
                        // As in the plain pass, a missing local image ends this pass, and the
                        // thread below rebuilds everything, including tags already handled here.
                        needSyncDrawableLoading = true;
                        break;
                    }

                    if ((((BitmapDrawable) drawable).getBitmap()) != null) {
                        if (singleBigEmoticon && st == 0 && end == text.length()) {
                            int size = (int)(EMOTICON_SIZE_BIG * density);
                            drawable.setBounds(0, 0, size, size);
                        }

                        ssb = ssb.replace(st, end, "_");
                        ssb.setSpan(new ImageSpan(drawable, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emoticon))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Every handled match shifts later offsets, so the scan restarts from the
                // beginning of the edited builder.
                matcher = pattern.matcher(ssb);
            } catch (Exception e) {
                // A failure before any edit leaves offsets valid, so find just moves on; a failure
                // after an edit needs the same rescan as success.
                if (ssb.length() != len)
                    matcher = pattern.matcher(ssb);
            }
        }

        // Everything was local, so the text and callback are applied at once on the calling
        // thread.
        if (!needSyncDrawableLoading) {
            textView.setText(ssb);
            if (callback != null)
                callback.run();
        } else {

            // As in the plain pass, this binds to the calling thread's Looper, so the view is
            // updated there.
            final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                    try {
                        textView.setText((SpannableStringBuilder) message.obj);
                        if (callback != null)
                            callback.run();
                    } catch (Exception e) {
                    }
                }
            };

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Starts again from the original text and repeats the tag handling above, but
                    // fetches missing emoticon images from the server.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    Pattern pattern = Pattern.compile(PATTERN_ALL);
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        int st = matcher.start();
                        int end = matcher.end();
                        String raw = matcher.group();
                        int len = ssb.length();

                        try {
                            if (raw.startsWith("<blb:")) {
                                raw = raw.replaceAll("<blb:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                ssb.setSpan(new ForegroundColorSpan(Color.BLACK), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ssb.setSpan(new StyleSpan(Typeface.BOLD), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else if (raw.startsWith("<blk:")) {
                                raw = raw.replaceAll("<blk:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                ssb.setSpan(new ForegroundColorSpan(Color.BLACK), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<under:")) {
                                raw = raw.replaceAll("<under:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.sh_tab_bar)), st, end-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<cmt:")) {
                                raw = raw.replaceAll("<cmt:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                ssb.setSpan(new ForegroundColorSpan(Color.RED), st, end-6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<strike:")) {
                                raw = raw.replaceAll("<strike:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                ssb.setSpan(new StrikethroughSpan(), st, end-9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.g1_green)), st, end-9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<img:")) {
                                raw = raw.replaceAll("<img:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_level_down);
                                d.setBounds(0, 0, (int)(density * 18), (int)(density * 18));
                                ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<name:")) {
                                raw = raw.replaceAll("<name:", "");
                                raw = raw.replaceAll(">", "");
                                ssb = ssb.replace(st, end, raw);
                                // Same green as in the foreground pass, read through Resources
                                // instead of ContextCompat.
                                ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green_default)), st, end-7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (raw.startsWith("<cd:")) {
                                Emoticon emt = new Emoticon();
                                String cd = raw.replaceAll("<cd:", "");
                                cd = cd.replaceAll(">", "");
                                ssb = ssb.replace(st, end, "?");
                                Drawable d = ContextCompat.getDrawable(context, R.drawable.tag_red);
                                emt.stickerCd = "user_tag";
                                emt.category = cd;
                                boolean isTag = (((BitmapDrawable) d).getBitmap()) != null;
                                if (isTag) {
                                    d.setBounds(0, 0, (int)(density * 18), (int)(density * 18));
                                    ssb.setSpan(new ImageSpan(d, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emt))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } else if (raw.startsWith("#")) {
                                final String tag = raw.replaceAll("#", "＃");
                                ssb = ssb.replace(st, end, tag);
                                ssb.setSpan(new ClickableString(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, StoryTagActivity.class);
                                        intent.putExtra("tag", tag);
                                        context.startActivity(intent);
                                    }
                                }, ContextCompat.getColor(context, R.color.sh_tab_bar)), st, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                Emoticon emoticon = findEmoticonFromText(raw, textView.getContext());
                                if (emoticon == null)
                                    continue;

                                if (singleBigEmoticon && st == 0 && end == text.length()) {
                                    emoticon.stickerCd = emoticon.stickerCd + (singleBigEmoticon ? "_b" : "");
                                }

                                // May download the image, which is why this loop runs on its own
                                // thread.
                                Drawable drawable = getEmoticonDrawable(textView.getContext(), emoticon);
                                emoticon.stickerCd = emoticon.stickerCd.replace("_b", "");

                                // could not be loaded at all: leave this code as text and go on
                                if (drawable == null)
                                    continue;

                                // A drawable without a bitmap also leaves the code as text.
                                if ((((BitmapDrawable) drawable).getBitmap()) == null)
                                    continue;

                                if (singleBigEmoticon && st == 0 && end == text.length()) {
                                    int size = (int)(EMOTICON_SIZE_BIG * density);
                                    drawable.setBounds(0, 0, size, size);
                                }

                                ssb = ssb.replace(st, end, "_");
                                ssb.setSpan(new ImageSpan(drawable, gson.toJson(new EmoticonLayout.EmoticonPosition(st, emoticon))), st, st + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // Offsets shifted, so the scan restarts on the edited builder, as in
                            // the foreground pass.
                            matcher = pattern.matcher(ssb);
                        } catch (Exception e) {
                            // Rescan only if the failed branch had already edited the builder.
                            if (ssb.length() != len)
                                matcher = pattern.matcher(ssb);
                        }
                    }

                    // Posts the finished builder to the handler, which sets it on the view on the
                    // calling thread.
                    Message msg = new Message();
                    msg.obj = ssb;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }
}
