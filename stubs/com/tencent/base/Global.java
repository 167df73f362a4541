// Stand-in for the outside base library's Global: the process-wide application context.
package com.tencent.base;

import android.content.Context;
import android.content.Intent;

public final class Global {
    private static volatile Context context;

    private Global() {
    }

    /**
     * Keeps the application context, or the given one when it has none.
     */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = (app != null) ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
