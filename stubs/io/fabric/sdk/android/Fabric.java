// Stand-in for Fabric, which no registry here serves: with() does nothing, since the only kit
// used, the Crashlytics stand-in, needs no starting.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
