/*
 * Stand-in for the AATKit ad SDK. There are no ads here: createPlacement hands out distinct ids,
 * and showPlacement logs the placement asked for, keeps its name in getShowRequests() and
 * returns false.
 */

package com.intentsoftware.addapptr;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AATKit {

    private static final List<String> placementNames = new ArrayList<>();
    private static final List<String> showRequests = new CopyOnWriteArrayList<>();

    public interface Delegate {
        void aatkitHaveAd(int placementId);

        void aatkitNoAd(int placementId);

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);

        void aatkitShowingEmpty(int placementId);

        void aatkitUserEarnedIncentive(int placementId);

        void aatkitObtainedAdRules(boolean fromTheServer);

        void aatkitUnknownBundleId();
    }

    public static void init(Application application, Delegate delegate) {
    }

    public static synchronized int createPlacement(String name, PlacementSize size) {
        placementNames.add(name);
        return placementNames.size() - 1;
    }

    /**
     * Names of the placements asked to show, oldest first (null for an unknown id).
     */
    public static List<String> getShowRequests() {
        return showRequests;
    }

    public static synchronized boolean showPlacement(int placementId) {
        String name = placementId >= 0 && placementId < placementNames.size() ? placementNames.get(placementId) : null;
        showRequests.add(name);
        Log.i("aatkit", "No ad to show for placement " + placementId + " (" + name + ")");
        return false;
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void startPlacementAutoReload(int placementId) {
    }

    public static void stopPlacementAutoReload(int placementId) {
    }
}
