/*
 * Stand-in for Fabric, which starts crash reporting; here it does nothing.
 */

package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
