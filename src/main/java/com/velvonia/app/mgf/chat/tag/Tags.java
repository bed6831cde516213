/*
 * Converts chat text between angle-bracket markup and styled spans. findTags locates "@name "
 * mentions of known users, either only at the start of the text (name set) or anywhere (id-to-name
 * map), and the applyTagSpan variants color what they find. insertUserNameTag and applyUserTagSpan
 * write "<cd:id><name:name> " markup into an EditText and then call applyUserTag, which renders it
 * as a red tag image plus green name text. makeTagForegroundColorSpan and removeTags go the other
 * way, writing spans back out as markup. The static spans list and density value are shared by
 * every caller.
 */
package com.velvonia.app.mgf.chat.tag;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.util.TagView;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tags {

    /**
     * Spans added by the EditText variant of applyTagSpan. They are kept across calls so that a
     * later call finding no mention, in that method or in applyUserTagSpan, can remove exactly
     * those spans and then empty the list.
     */
    private static List<CharacterStyle> spans = Lists.newArrayList();
    /**
     * Display density scale used to size the 18dp tag image; it is 0 until setDensity runs.
     */
    private static float density;

    /**
     * Rewrites each foreground-colored range as "<tagName:text>". With no spans the builder itself
     * is returned.
     */
    public static CharSequence makeTagForegroundColorSpan(SpannableStringBuilder sb ,String tagName) {

        ForegroundColorSpan[] spans = sb.getSpans(0, sb.length(), ForegroundColorSpan.class);

        // Bubble-sorts the spans by start position, since the offset arithmetic below assumes they
        // are handled left to right.
        for(int i=spans.length-1; i>0; i--) {
            for(int j=1; j<=i; j++) {
                if(sb.getSpanStart(spans[j-1])>sb.getSpanStart(spans[j])) {
                    ForegroundColorSpan span = spans[j-1];
                    spans[j-1] = spans[j];
                    spans[j] = span;
                }
            }
        }

        CharSequence tempMessage = sb;
        for( int i=0; i<spans.length; i++) {
            // Each earlier span has already gained "<", tagName, ":" and ">", which is
            // tagName.length()+3 characters, so positions shift by that much per index. With
            // tagName "b" and spans at 0-5 and 6-11 of "hello world", the second span is cut at
            // 10-15 of "<b:hello> world", giving "<b:hello> <b:world>".
            int start = (tagName.length()+3)*i + sb.getSpanStart(spans[i]);
            int end = (tagName.length()+3)*i + sb.getSpanEnd(spans[i]);
            String sampleBalloonStyle = tempMessage.subSequence(0, start)
                    + "<"+tagName+":" + tempMessage.subSequence(start, end) + ">"
                    + tempMessage.subSequence(end, tempMessage.length());

            tempMessage = "" + sampleBalloonStyle;
        }
        return tempMessage;
    }

    /**
     * Result of a mention search. len holds the match's end index rather than its length, and id
     * and name are filled only by the map-based findTags.
     */
    public static class TagFindResult {
        public int start;
        public int len;
        public Long id;
        public String name;
        public boolean isWhisper;
    }

    public static void setDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static TagFindResult findTags(CharSequence charSequence, Set<String> names) {

        String s = charSequence.toString();


        if (TextUtils.isEmpty(s))
            return null;

        boolean startsWithAt = s.startsWith("@");
        if( startsWithAt ) {
            Iterator<String> it = names.iterator();
            while( it.hasNext() ) {
                String name = it.next();
                // Quoting keeps regex characters in names literal. The trailing space is required,
                // so neither "@Ann" at the end of the text nor "@Anna " matches the name Ann.
                Pattern pattern = Pattern.compile("@"+ Pattern.quote(name) + "@? ");

                Matcher matcher = pattern.matcher(s);
                if (matcher.find() && matcher.start() == 0) {
                    String group = matcher.group();
                    TagFindResult result = new TagFindResult();
                    result.isWhisper = group.endsWith("@ ");
                    result.len = matcher.end();
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Collects every "?" immediately followed by a known name, which is the form applyUserTag
     * leaves after replacing a "<cd:...>" tag. A name that appears twice in the map yields
     * duplicate results. Empty text returns null, while text with no match returns an empty list.
     */
    public static List<TagFindResult> findConvertTags(CharSequence charSequence, Map<Long, String> names) {

        List<TagFindResult> tagFindResults = Lists.newArrayList();
        String s = charSequence.toString();

        if (TextUtils.isEmpty(s))
            return null;

        Iterator<String> it = names.values().iterator();
        while (it.hasNext()) {
            String name = it.next();
            Pattern pattern = Pattern.compile("\\?" + Pattern.quote(name));
            Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                String group = matcher.group();
                TagFindResult result = new TagFindResult();
                result.len = matcher.end();
                result.start = matcher.start();
                tagFindResults.add(result);
            }
        }
        return tagFindResults;
    }

    public static TagFindResult findTags(CharSequence charSequence, Map<Long, String> names) {

        SpannableStringBuilder builder = new SpannableStringBuilder(charSequence);

        if (TextUtils.isEmpty(builder))
            return null;

        Iterator<Long> it = names.keySet().iterator();
        while (it.hasNext()) {
            Long id = it.next();
            Pattern pattern = Pattern.compile("(@" + Pattern.quote(names.get(id)) + ") ");
            Matcher matcher = pattern.matcher(builder);
            if (matcher.find()) {
                int matcherStart = matcher.start();

                String group = matcher.group();
                TagFindResult result = new TagFindResult();
                result.isWhisper = group.endsWith("@ ");
                result.len = matcher.end();
                result.id = id;
                result.name = names.get(id);
                result.start = matcherStart;

                return result;
            }
        }

        return null;
    }

    /**
     * Gives a copy of the text one span from 0 to the match end, brown for a whisper and green
     * otherwise, and sets that copy on the view. Exceptions are printed, not thrown.
     */
    public static void applyTagSpan(Context context, TextView textMessage, Map<Long, String> names) {

        CharSequence textCs = textMessage.getText();

        try {
            TagFindResult result = findTags(textCs, Sets.newHashSet(names.values()));

            if (result != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(textCs);
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                                result.isWhisper ? R.color.translator_brown : R.color.green_default)),
                        0, result.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textMessage.setText(builder);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles the leading mention directly on the Editable without replacing the text. When no
     * mention is found, every remembered span is removed and the list cleared, so the styling
     * disappears once the mention is edited away.
     */
    public static void applyTagSpan(Context context, EditText textMessage, Map<Long, String> names) {
        CharSequence textCs = textMessage.getText();
        Editable editable = textMessage.getText();
        TagFindResult result = findTags(textCs, Sets.newHashSet(names.values()));

        if (result != null) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(
                    result.isWhisper ? R.color.translator_brown : R.color.green_default));
            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(context.getResources().getColor(
                    R.color.white_gray));

            spans.add(foregroundColorSpan);
            spans.add(backgroundColorSpan);

            editable.setSpan(foregroundColorSpan,
                    0, result.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            editable.setSpan(backgroundColorSpan,
                    0, result.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            for (CharacterStyle spn : spans) {
                editable.removeSpan(spn);
            }
            spans.clear();
        }

    }


    public TagView.Tag[] getTags(CharSequence charSequence, String senderId) {
        String s = charSequence.toString();
        if(TextUtils.isEmpty(s))
            return null;


        return null;
    }

    /**
     * Writes image spans and foreground-color spans back out as markup, pairing the i-th image
     * span with the i-th color span after both are sorted by start, so each image span needs a
     * color span at the same index. Each step rebuilds the text as: everything before the image
     * span, "<strike:" image text ">", "<under:" colored text ">", then the text from the colored
     * span's end onward.
     */
    public CharSequence removeTags(Editable charSequence) {
        ImageSpan[] spans = charSequence.getSpans(0, charSequence.length(), ImageSpan.class);
        ForegroundColorSpan[] colorSpans = charSequence.getSpans(0, charSequence.length(), ForegroundColorSpan.class);

        for(int i=spans.length-1; i>0; i--) {
            for(int j=1; j<=i; j++) {
                if(charSequence.getSpanStart(spans[j-1])>charSequence.getSpanStart(spans[j])) {
                    ImageSpan span = spans[j-1];
                    spans[j-1] = spans[j];
                    spans[j] = span;
                }
            }
        }

        for(int i=colorSpans.length-1; i>0; i--) {
            for(int j=1; j<=i; j++) {
                if(charSequence.getSpanStart(colorSpans[j-1])>charSequence.getSpanStart(colorSpans[j])) {
                    ForegroundColorSpan span = colorSpans[j-1];
                    colorSpans[j-1] = colorSpans[j];
                    colorSpans[j] = span;
                }
            }
        }

        CharSequence tempMessage = charSequence;
        for( int i=0; i<spans.length; i++) {

            // each earlier pair adds "<strike:" + ">" (9) and "<under:" + ">" (8)
            int start = (i==0 ? 0 : 8*i + 9*i) + charSequence.getSpanStart(spans[i]);
            int end = (i==0 ? 0 : 8*i + 9*i) + charSequence.getSpanEnd(spans[i]);

            // The color span shifts by the same amount as its image span. For i=2 that shift is 34
            // characters.
            int start2 = (i==0 ? 0 : 8*i + 9*i) + charSequence.getSpanStart(colorSpans[i]);
            int end2 = (i==0 ? 0 : 8*i + 9*i) + charSequence.getSpanEnd(colorSpans[i]);

            String sampleBalloonStyle = tempMessage.subSequence(0, start)
                    + "<strike:" + tempMessage.subSequence(start, end) + ">"
                    + "<under:" + tempMessage.subSequence(start2, end2) + ">"
                    + tempMessage.subSequence(end2, tempMessage.length());

            tempMessage = "" + sampleBalloonStyle;
        }
        return tempMessage;
    }

    /**
     * Inserts the markup at the cursor, or at the end when the cursor is at 0 or there is no
     * selection, then renders it as "?" plus the name and a space. Angle brackets are stripped
     * from the name so it cannot close the markup early.
     */
    public static void insertUserNameTag(String name, long id, EditText editText, Context context) {
        CharSequence originText = editText.getText();
        int atPos = editText.getSelectionStart();
        if (atPos < 1) atPos = originText.length();
        CharSequence prefixText = originText.subSequence(0, atPos);
        name = name.replaceAll("<", "").replaceAll(">", "");
        String userTag = String.format("<cd:%s><name:%s> ", id, name);

        CharSequence changeText = TextUtils.concat(prefixText, userTag,
                originText.subSequence(atPos, originText.length()));

        editText.setText(changeText);
        applyUserTag(editText, editText.getText(), context);

        // The rendered tag is name.length()+2 characters long, so the cursor moves just past it,
        // limited to the text length. Example: "hi " with the cursor at 3 and name Ann becomes "hi
        // ?Ann " (8 characters), and 3+3+2=8 puts the cursor at the end.
        if ((name.length() + atPos + 2) >= editText.getText().length())
            editText.setSelection(editText.getText().length());
        else
            editText.setSelection(atPos + name.length() + 2);
    }

    public static void applyUserTagSpan(Context context, EditText textMessage, Map<Long, String> userMap, String content) {
        setDensity(context);
        Editable editable = textMessage.getText();
        CharSequence originText = textMessage.getText();
        TagFindResult result = findTags(originText, userMap);
        if (result != null) {
            CharSequence prefixString = originText.subSequence(0, result.start);
            result.name = result.name.replaceAll("<", "").replaceAll(">", "");
            String userTag = String.format("<cd:%s><name:%s> ", result.id, result.name);
            if (!content.contains(userTag)) {
                CharSequence s = TextUtils.concat(prefixString, userTag,
                        originText.subSequence(result.len, originText.length()));
                textMessage.setText(s);
                applyUserTag(textMessage, textMessage.getText(), context);
                textMessage.setSelection(result.len);
            }
        } else {
            for (CharacterStyle spn : spans) {
                editable.removeSpan(spn);
            }
            spans.clear();
        }
    }

    /**
     * Stored as the stickerCd of each tag image's Emoticon, so the span's JSON source identifies
     * it as a user tag.
     */
    public static final String USER_TAG = "user_tag";

    /**
     * Renders every "<name:...>" and "<cd:...>" tag and sets the result on the view. Example:
     * "<cd:7><name:Ann> " becomes "?Ann ", with the red image on index 0 and green on indexes 1 to
     * 3. The image source is JSON of the position and an Emoticon holding USER_TAG and the id.
     */
    public static void applyUserTag(TextView mTextView, CharSequence text, Context context) {
        setDensity(context);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Pattern pattern = Pattern.compile("(<(name|cd):[^>]*>)");
        Matcher matcher = pattern.matcher(text);
        while( matcher.find() ) {
            int matcherStart = matcher.start();
            int matcherEnd = matcher.end();
            String group = matcher.group();

            try {
                if ( group.startsWith("<name:")) {
                    builder = builder.replace(matcherStart, matcherEnd,
                            group.replaceAll("<name:", "").replaceAll(">",""));

                    ForegroundColorSpan greenSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.green_default));
                    // Removing "<name:" and ">" shortens the match by 7, so matcherEnd-7 is where
                    // the bare name ends. For example, "<name:Ann>" at 1..11 leaves "Ann" at 1..4.
                    builder.setSpan(greenSpan, matcherStart, matcherEnd - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ( group.startsWith("<cd:")) {

                    Emoticon redEmotion = new Emoticon();
                    String cd = group.replaceAll("<cd:", "").replaceAll(">","");

                    builder = builder.replace(matcherStart, matcherEnd, "?");

                    Drawable drawable = null;
                    drawable = context.getResources().getDrawable(R.drawable.tag_red);
                    redEmotion.stickerCd = USER_TAG;
                    redEmotion.category = cd;
                    // The image is attached only when the drawable yields a bitmap. Any exception
                    // is swallowed by the catch below.
                    if (((BitmapDrawable) drawable).getBitmap() != null) {
                        drawable.setBounds(0, 0, (int)(18*density), (int)(18*density));
                        builder.setSpan(new ImageSpan(drawable, new Gson().toJson(new EmoticonLayout.EmoticonPosition(matcherStart , redEmotion))),
                                matcherStart, matcherStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                }
                // Each replacement shifts every later position, so matching restarts on the
                // updated builder instead of continuing with offsets from the original text.
                matcher = pattern.matcher(builder);

            } catch(Exception e) {

            }
        }
        mTextView.setText(builder);
    }

}
