/*
 * Static helpers for the plugin. They cover null-or-empty checks on strings, arrays, lists, map
 * entries and JSON fields, clamping, lenient long parsing, dp/px conversion and array building.
 * The map and JSON checks report a null container, a missing key or an unreadable value as "empty"
 * instead of throwing. Both join methods write into one shared static StringBuilder, so they are
 * synchronized on the class to keep concurrent calls from mixing text in that buffer.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.util.DisplayMetrics;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    public final static String ENCODING_UTF8 = "UTF-8";
    public final static String LINE_SEPARATOR = "\n";
    /**
     * Buffer shared by both join methods and reset to length zero at the start of each call.
     */
    private final static StringBuilder sb = new StringBuilder(1024);

    public final static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public final static <T> boolean isNullOrEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public final static <E> boolean isNullOrEmpty(List<E> list) {
        return list == null || list.size() == 0;
    }

    public final static boolean isNullOrEmpty(Map<String, String> map, String key) {
        if (map == null || !map.containsKey(key)) {
            return true;
        }
        // A key that is present but mapped to null also counts as empty, because get returns null
        // and the string check catches it.
        return isNullOrEmpty(map.get(key));
    }

    public final static boolean isNullOrEmpty(JSONObject json, String key) {
        if (json == null || !json.has(key)) return true;

        try {
            // If getString cannot read the value, the JSONException is caught and the field is
            // reported as empty.
            return isNullOrEmpty(json.getString(key));
        }
        catch (JSONException e) {
            return true;
        }
    }

    public final static boolean isNullOrZeroOrNegative(JSONObject json, String key) {
        boolean ret = true;

        if (json != null && json.has(key)) {
            try {
                // Only a readable value above zero clears ret. For example, {"n":3} gives false,
                // while {"n":0}, a negative value or a value getInt cannot read all give true.
                int count = json.getInt(key);
                if (count > 0) ret = false;
            }
            catch (JSONException e) {
                // nop
            }
        }

        return ret;
    }

    public final static boolean isNullOrZeroOrNegativeLong(JSONObject json, String key) {
        boolean ret = true;

        if (json != null && json.has(key)) {
            try {
                long count = json.getLong(key);
                if (count > 0) ret = false;
            } catch (JSONException e) {
                // nop
            }
        }

        return ret;
    }

    public final static <K, V> V getValueOrDefault(Map<K, V> map, K key, V defaultValue) {
        if (map == null || !map.containsKey(key)) {
            return defaultValue;
        }
        return map.get(key);
    }

    public final static String normalizeNewLine(String s) {
        // Replacing "\r\n" first keeps a two-character line ending as one newline. In the other
        // order, "a\r\nb" would become "a\n\nb".
        return s.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
    }

    public final static synchronized <T> String join(String separator, T[] array) {
        if (isNullOrEmpty(array)) return "";
        Utils.sb.setLength(0);
        for (T item : array){
            // The separator test looks at the buffer length, so items whose text is empty at the
            // start add no separator: ["", "b"] joins to "b".
            if (Utils.sb.length() > 0) Utils.sb.append(separator);
            Utils.sb.append(item.toString());
        }
        return Utils.sb.toString();
    }

    public final static synchronized <E> String join(String separator, List<E> list) {
        if (isNullOrEmpty(list)) return "";
        Utils.sb.setLength(0);
        for (E item : list){
            if (Utils.sb.length() > 0) Utils.sb.append(separator);
            Utils.sb.append(item.toString());
        }
        return Utils.sb.toString();
    }

    public final static int clamp(int n, int min, int max) {
        // The upper bound is applied first, then the lower. clamp(5, 0, 3) gives min(5,3)=3, then
        // max(3,0)=3. If min is greater than max, the result is min.
        return Math.max(Math.min(n, max), min);
    }

    public final static long clamp(long n, long min, long max) {
        return Math.max(Math.min(n, max), min);
    }

    public final static float clamp(float n, float min, float max) {
        return Math.max(Math.min(n, max), min);
    }


    public final static long parseLong(String s) {
        // Null, empty or unparsable text, such as "12a" or a value outside long range, all return
        // 0, the same result as a real "0".
        if (isNullOrEmpty(s)) return 0;
        try {
            return Long.parseLong(s);
        }
        catch (Exception e) {
        }

        return 0;
    }


    public final static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by the display density factor, so 10 dp at density 2.0 gives 20 px. pxToDp
        // divides by the same factor.
        return valueInDp * metrics.density;
    }

    public final static float pxToDp(Context context, float valueInPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInPx / metrics.density;
    }

    /**
     * Creates a new array of length n with the same component type as the given array.
     * */
    public final static <T> T[] newArray(int n, T[] template) {
        // The template supplies only its runtime component type. The new array's elements start as
        // null, or as zero for primitive component types.
        return (T[]) Array.newInstance(template.getClass().getComponentType(), n);
    }

    public final static int[] toIntArray(List<Integer> list) {
        int n = list.size();
        int[] result = new int[n];
        // Each element is unboxed, so the list must be non-null and hold no null entries.
        for(int j = 0; j < n; ++j) {
            result[j] = list.get(j).intValue();
        }
        return result;
    }
}
