// Stand-in for Fabric (io.fabric.sdk.android): no Fabric service here; with() only notes the kits
// in the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "Initialized " + kit.getClass().getSimpleName());
    }
}
