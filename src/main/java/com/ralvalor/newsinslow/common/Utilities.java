/*
 * Static helpers with no shared state, used across the app's screens. getGsonBuilder sets up JSON
 * so that JsDateZ values go out as UTC strings with milliseconds. They come back from that form,
 * from the form without milliseconds, or from a number of milliseconds. getStorage picks the files
 * directory from the user's settings and steps down to internal storage when the chosen one is not
 * mounted. The rest check connectivity, scale and draw text, format times and dates in US English,
 * and measure or decorate views.
 */
package com.ralvalor.newsinslow.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.profile.AgreementType;
import com.ralvalor.newsinslow.settings.Settings;

import java.io.File;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {
    /**
     * The 'Z' is a literal, so the formatter must run in UTC (see utcFormat) for the text to be
     * true.
     */
    private static final String JS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Accepted on input only, for strings that carry no milliseconds.
     */
    private static final String JS_DATE_FORMAT_SECONDS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Only static fields are left out, so transient fields marked @JsonAttribute travel too.
     * AgreementType goes as its number and JsDateZ as an ISO-8601 UTC string.
     */
    public static GsonBuilder getGsonBuilder() {
        // A new builder each call, so callers can add their own settings before create.
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC)
                .registerTypeAdapter(AgreementType.class, new AgreementType.Adapter())
                .registerTypeAdapter(JsDateZ.class, new JsDateZAdapter());
    }

    private static class JsDateZAdapter implements JsonSerializer<JsDateZ>, JsonDeserializer<JsDateZ> {
        @Override
        public JsonElement serialize(JsDateZ src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(utcFormat(JS_DATE_FORMAT).format(src));
        }

        @Override
        public JsDateZ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A bare number is taken as milliseconds since the epoch; for example, 0 gives
            // 1970-01-01T00:00:00.000Z.
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                return new JsDateZ(json.getAsLong());
            }
            String text = json.getAsString();
            // Tries the millisecond form first. "2019-01-29T17:30:00Z" fails it at the missing '.'
            // and then parses with the second form.
            for (String format : new String[]{JS_DATE_FORMAT, JS_DATE_FORMAT_SECONDS}) {
                try {
                    return new JsDateZ(utcFormat(format).parse(text).getTime());
                } catch (ParseException ignored) {
                }
            }
            // Reached only when neither form parses the text.
            throw new JsonParseException("Not an ISO-8601 UTC date: " + text);
        }

        /**
         * A new formatter each call, because SimpleDateFormat keeps mutable state. Locale.US keeps
         * the digits ASCII.
         */
        private static SimpleDateFormat utcFormat(String format) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf;
        }
    }

    /**
     * Removable storage is the last external files dir when there is more than one; external
     * storage is the primary one. A choice that is not available falls back to internal storage.
     */
    public static File getStorage(NisApplication application) {
        Settings settings = application.settings;
        // Removable storage needs a second external dir. With only one, or when the last is not
        // mounted, the choice falls through to the next step.
        if (settings.removable) {
            File[] dirs = ContextCompat.getExternalFilesDirs(application, null);
            if (dirs.length > 1 && isMounted(dirs[dirs.length - 1])) {
                return dirs[dirs.length - 1];
            }
        }
        // Removable is included here, so it steps down to primary external storage before
        // internal.
        if (settings.external || settings.removable) {
            File dir = application.getExternalFilesDir(null);
            if (isMounted(dir)) {
                return dir;
            }
        }
        // The final fallback, used when no external choice is set or none is usable.
        return application.getFilesDir();
    }

    private static boolean isMounted(File dir) {
        // mkdirs makes a missing directory. When it cannot, the dir counts as not mounted.
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))
                && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the device is treated as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True, after telling the user, when there is no network or the cm is not connected.
     */
    public static boolean connectionDown(Context context, Cm cm) {
        // Checking the network first means the user sees only one toast, naming the first cause
        // found.
        if (!hasNetwork(context)) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (cm == null || cm.connectionState != Cm.State.Connected) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Scales every TextView under root to its original size times scale. The original size is
     * remembered in the view's R.id.resizeable_text tag, so repeated calls do not compound;
     * views marked by makeNonResizeable keep their size.
     */
    public static void resizeText(ViewGroup root, float scale) {
        if (root == null) return;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                resizeText((ViewGroup) child, scale);
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                Object tag = text.getTag(R.id.resizeable_text);
                // A FALSE tag comes from makeNonResizeable, and such views are skipped.
                if (Boolean.FALSE.equals(tag)) continue;
                // The first visit stores the current px size. Example: 14 px with scale 1.5 gives
                // 21, and a later scale 2 gives 28, not 42.
                if (!(tag instanceof Float)) {
                    tag = text.getTextSize();
                    text.setTag(R.id.resizeable_text, tag);
                }
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) tag * scale);
            }
        }
    }

    public static void makeNonResizeable(TextView view) {
        view.setTag(R.id.resizeable_text, Boolean.FALSE);
    }

    /**
     * Shows a tooltip's translation.
     */
    public static void tooltip(Context context, String text) {
        Toast.makeText(context, fromHtml(text), Toast.LENGTH_LONG).show();
    }

    /**
     * Draws the text in the given size (px) and colour on a transparent bitmap just big enough
     * for it.
     */
    public static Bitmap textAsBitmap(String text, int textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent is negative, so the baseline sits that far below the top and tall glyphs are not
        // cut.
        float baseline = -paint.ascent();
        // At least 1 px each way, since a bitmap cannot have a zero size; an empty text would
        // otherwise give width 0.
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
        int height = Math.max(1, (int) (baseline + paint.descent() + 0.5f));
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    public static void beep() {
        try {
            // The constructor throws when no tone generator can be had, which the catch absorbs.
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
            // Released after 400 ms, twice the tone's 200 ms, so the beep ends before its
            // resources go.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, 400);
        } catch (RuntimeException ignored) {
            // No tone generator available
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // A null string shows as empty text.
        if (html == null) html = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Legacy mode keeps on Android N and later the layout that the older call gives.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static String formatDate(String format, JsDateZ date) {
        if (date == null) return "";
        // Formats in the device's time zone, not UTC as the JSON form is.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * In words, e.g. 125 gives "2 min 5 sec".
     */
    public static String formatDuration(int seconds) {
        return formatDuration(seconds, true);
    }

    /**
     * verbose gives "1 h 2 min 5 sec" style; otherwise a clock, e.g. 125 gives "2:05" and 3725
     * gives "1:02:05".
     */
    public static String formatDuration(int seconds, boolean verbose) {
        // Negative input counts as 0.
        seconds = Math.max(0, seconds);
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (!verbose) {
            // Example: 3725 gives h 1, m 125 / 60 = 2, s 5, so "1:02:05".
            return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                    : String.format(Locale.US, "%d:%02d", m, s);
        }
        StringBuilder builder = new StringBuilder();
        if (h > 0) builder.append(h).append(" h ");
        // Minutes appear whenever hours do; for example, 3605 gives "1 h 0 min 5 sec", and 5 gives
        // "5 sec".
        if (h > 0 || m > 0) builder.append(m).append(" min ");
        builder.append(s).append(" sec");
        return builder.toString();
    }

    /**
     * month is 0-based, as Calendar.MONTH.
     */
    public static String formatMonth(int month) {
        // The months array has 13 entries, the last empty, so month 12 returns "" and larger
        // values throw.
        return new DateFormatSymbols(Locale.US).getMonths()[month];
    }

    /**
     * day is Calendar.DAY_OF_WEEK, 1 (Sunday) to 7 (Saturday).
     */
    public static String formatWeekday(int day) {
        // Entry 0 of the weekday array is empty, so only 1 to 7 name a day.
        return new DateFormatSymbols(Locale.US).getWeekdays()[day];
    }

    /**
     * Time from now until to as "HH:MM:SS"; never negative.
     */
    public static String countDown(Calendar to, Calendar now) {
        // Seconds are truncated. Example: 3,665,900 ms gives 3665 s, so "01:01:05". Hours past 99
        // take more digits.
        long seconds = Math.max(0, (to.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static int dp2px(Context context, float dp) {
        // Rounded to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Every view of the given type under root, depth first.
     */
    public static <T extends View> ArrayList<T> findAllViews(ViewGroup root, Class<T> type) {
        ArrayList<T> views = new ArrayList<>();
        if (root == null) return views;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // A matching group is added before its own children, and root itself is never
            // included.
            if (type.isInstance(child)) {
                views.add(type.cast(child));
            }
            if (child instanceof ViewGroup) {
                views.addAll(findAllViews((ViewGroup) child, type));
            }
        }
        return views;
    }

    /**
     * Makes a ListView inside a scrolling parent as tall as all its rows, measured at the list's
     * width as the list lays them out (the screen's width before the list's first layout).
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;

        // Before the first layout the list has width 0, so the screen width stands in for it.
        int listWidth = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        int width = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new row view each time, with nothing recycled, so each is measured from scratch.
            View view = adapter.getView(i, null, listView);
            if (view.getLayoutParams() == null) {
                // Measuring needs layout params, and rows made without a parent may have none.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // UNSPECIFIED height lets each row take its natural height.
            view.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows. Example: 3 rows of 50 px with 2 px dividers give 154.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Sets a bar at the bottom of the screen apart: a primary-colour line along its top edge and
     * an elevation.
     */
    public static void highlightBottom(View view) {
        if (view == null) return;
        Context context = view.getContext();
        // White stands behind when the view has no background of its own.
        Drawable background = view.getBackground() != null ? view.getBackground() : new ColorDrawable(Color.WHITE);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary)), background});
        // Insetting the top layer by 2 dp leaves a 2 dp strip of the primary colour showing above
        // it.
        layers.setLayerInset(1, 0, dp2px(context, 2f), 0, 0);
        ViewCompat.setBackground(view, layers);
        // ViewCompat sets elevation only on API 21 and later, where it takes effect.
        ViewCompat.setElevation(view, dp2px(context, 4f));
    }

    public static void showNothingToOpenWithMessage(Context context) {
        Toast.makeText(context, "There is no app to open this with", Toast.LENGTH_LONG).show();
    }
}
