package j9;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher badge; launchers without badge support are left alone.
 */
public class BadgeUtils {
    public static void update(int count, Context context) {
        // A launcher without badge support is silently ignored; the library reports it only
        // through a return value that is not read.
        ShortcutBadger.applyCount(context, count);
    }

    public static void clear(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
