// Stand-in for Branch's attribution entry point (an attribution service, not rebuilt): records the init.
package io.branch.referral;

import android.content.Context;

public class d_2 {
    public static boolean started;
    public static Context context;

    public static void M() {
        started = true;
    }

    public static void Y(Context appContext) {
        context = appContext;
    }
}
