package j9;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ints kept in the app's own SharedPreferences; an unset key reads as 0.
 */
public class PrefsStore {
    private static SharedPreferences prefs(Context context) {
        // This file name is the one PreferenceManager's default preferences use, so these ints
        // share storage with it.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk in the background. A read in this process right after still sees
        // the new value.
        prefs(context).edit().putInt(key, value).apply();
    }
}
