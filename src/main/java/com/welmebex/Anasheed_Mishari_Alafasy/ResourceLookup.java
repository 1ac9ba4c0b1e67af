/*
 * Static helpers that read the app's label resource and map screen class names to and from their
 * positions in the activity_000_classes array.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import java.util.Arrays;

/** Looks up the app's name and the screens named in R.array.activity_000_classes. */
public final class ResourceLookup {
    private ResourceLookup() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }

    /** The screen's place in activity_000_classes, or -1. */
    public static int getId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    public static String getName(Context context, int id) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // An id outside the array, such as -1 from getId, gives "". Otherwise the text after the
        // last dot is returned, so a.b.Main gives Main.
        return id >= 0 && id < names.length ? names[id].substring(names[id].lastIndexOf('.') + 1) : "";
    }
}
