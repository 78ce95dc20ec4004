/*
 * Sets up the app-wide services once per process in onCreate: crash reporting, the ad SDK and
 * three full-screen placements, stored options, premium and rate flags, appearance, stats,
 * notifications, sounds, in-app purchases and the remote config download. Activities reach these
 * through the getters. The Play Games client is built only when createGoogleApi is first called,
 * and it is then shared by every screen. The sign-in preference is stored in SharedPreferences so
 * it lasts across launches.
 */
package com.tallelia.tele7solitaire;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.PlacementSize;
import com.tallelia.tele7solitaire.ads.AdsManager;
import com.tallelia.tele7solitaire.appearance.AppearanceProfile;
import com.tallelia.tele7solitaire.configuration.ConfigManager;
import com.tallelia.tele7solitaire.inapp.InappManager;
import com.tallelia.tele7solitaire.notifications.NotifManager;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.options.RateAlgorithm;
import com.tallelia.tele7solitaire.stats.StatsManager;
import com.tallelia.tele7solitaire.utils.SoundManager;

import io.fabric.sdk.android.Fabric;

public class SolitaireApplication extends Application {

    /**
     * Either of these two booleans in the APP_PREFERENCES file marks the user as premium;
     * refreshFlags combines them.
     */
    private static final String adsFreeKey = "ADSFREE_KEY";
    private static final String premiumKey = "PREMIUM_KEY";
    private static final String premiumFileName = "APP_PREFERENCES";

    private boolean isPremium;
    private boolean hasRate;

    private StatsManager statsManager;
    private RateAlgorithm rateAlgorithm;
    private AppearanceProfile appearanceProfile;
    private NotifManager notificationManager;
    private ConfigManager configManager;
    private InappManager inappManager;
    private SoundManager soundManager;

    private GoogleApiClient googleApiClient;
    private boolean googleApiWanted;
    private PlayerStats playerStats;

    private AATKit.Delegate delegate;

    private int adsPlacementNewgame;
    private int adsPlacementRestart;
    private int adsPlacementWongame;
    private Runnable customAATKITAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics crash reporting
        Fabric.with(this, new Crashlytics());

        // Of all the delegate callbacks, only the resume-after-ad callback does anything: it runs
        // the action most recently given to setAATKITResumeAfterAd, whatever the placement ID.
        delegate = new AATKit.Delegate() {
            @Override
            public void aatkitResumeAfterAd(int placementID) {
                if (customAATKITAction != null) {
                    customAATKITAction.run();
                }
            }

            @Override
            public void aatkitHaveAd(int placementID) {

            }

            @Override
            public void aatkitNoAd(int placementID) {

            }

            @Override
            public void aatkitShowingEmpty(int placementID) {

            }

            @Override
            public void aatkitPauseForAd(int placementID) {

            }

            @Override
            public void aatkitUserEarnedIncentive(int placementID) {

            }

            @Override
            public void aatkitObtainedAdRules(boolean b) {

            }

            @Override
            public void aatkitUnknownBundleId() {

            }
        };
        AATKit.init(this, delegate);

        configManager = new ConfigManager();

        // The order matters: rateAlgorithm must exist before refreshFlags, because refreshFlags
        // calls its hasRate method.
        Options.load(this);
        rateAlgorithm = new RateAlgorithm();
        refreshFlags();

        appearanceProfile = new AppearanceProfile();
        appearanceProfile.load(this);
        statsManager = new StatsManager(this);
        notificationManager = new NotifManager(this);
        soundManager = new SoundManager();
        soundManager.loadSounds(this);
        // The null check guards the case where InappManager calls this runnable from inside its
        // constructor, before the assignment to inappManager has finished.
        inappManager = new InappManager(this, new Runnable() {
            @Override
            public void run() {
                if (inappManager != null) {
                    inappManager.loadPrices(null);
                }
            }
        });
        configManager.download(this, new Runnable() {
            @Override
            public void run() {
                //nothing
            }
        });

        // The three IDs returned here are kept and handed out by getPlacementID.
        adsPlacementNewgame = AATKit.createPlacement("AndroidSolitaireT7GameNew", PlacementSize.Fullscreen);
        adsPlacementRestart = AATKit.createPlacement("AndroidSolitaireT7GameStart", PlacementSize.Fullscreen);
        adsPlacementWongame = AATKit.createPlacement("AndroidSolitaireT7GameEnd", PlacementSize.Fullscreen);
    }

    /**
     * Maps an ads placement kind to the ID created in onCreate. An unknown or null kind is logged
     * and returns -1.
     */
    public int getPlacementID(AdsManager.PlacementId which) {
        int placementId = -1;

        if (which == AdsManager.PlacementId.NEW_GAME) {
            placementId = adsPlacementNewgame;
        } else if (which == AdsManager.PlacementId.RESTART) {
            placementId = adsPlacementRestart;
        } else if (which == AdsManager.PlacementId.WON_GAME) {
            placementId = adsPlacementWongame;
        } else {
            Log.e("ads", "Unknown placement asked " + which);
        }

        return placementId;
    }

    /**
     * Reads the cached flags again. For example, if PREMIUM_KEY is false but ADSFREE_KEY is true,
     * isPremium becomes true. Missing keys count as false.
     */
    public void refreshFlags() {
        SharedPreferences prefs = getSharedPreferences(premiumFileName, Context.MODE_PRIVATE);
        isPremium = (prefs.getBoolean(premiumKey, false) || prefs.getBoolean(adsFreeKey, false));
        hasRate = rateAlgorithm.hasRate(this);
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AppearanceProfile getChosenAppearance() {
        return appearanceProfile;
    }

    public boolean isPremium() {
        return isPremium;
    }

    /**
     * Returns the rate flag cached by the last call to refreshFlags, not a fresh check.
     */
    public boolean isKind() {
        return hasRate;
    }

    public RateAlgorithm getRateAlgorithm() {
        return rateAlgorithm;
    }

    public NotifManager getNotificationManager() {
        return notificationManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public InappManager getInappManager() {
        return inappManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, which runs before onCreate, so classes kept in secondary
        // dex files can load during startup.
        MultiDex.install(this);
    }

    /**
     * The client is built once, on the application, so it keeps no activity alive. Later calls
     * return it unchanged; each LobbyActivity adds its callbacks in onStart and removes them in
     * onStop.
     */
    public GoogleApiClient createGoogleApi(LobbyActivity act) {
        GoogleApiClient result;

        // The act argument is used only when the client is first built; on later calls it is
        // ignored, and nothing new is registered.
        if (googleApiClient != null) {
            result = googleApiClient;
        } else {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
            googleApiClient.registerConnectionCallbacks(act);
            googleApiClient.registerConnectionFailedListener(act);

            result = googleApiClient;
        }

        return result;
    }

    /**
     * Returns null until createGoogleApi has been called at least once.
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean shouldGoogleSignIn() {
        SharedPreferences prefs = getSharedPreferences("googlePlayGames", Context.MODE_PRIVATE);
        // Returns true when the user has never chosen, so sign-in starts automatically by default.
        return prefs.getBoolean("autoSign", true);
    }

    public void setGoogleSignIn(boolean newState) {
        googleApiWanted = newState;
        SharedPreferences prefs = getSharedPreferences("googlePlayGames", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autoSign", googleApiWanted);
        // apply writes the value in the background; the new value is readable in memory at once.
        ed.apply();
    }

    public PlayerStats getPlayerStats() {
        return playerStats;
    }

    public void setPlayerStats(PlayerStats playerStats) {
        this.playerStats = playerStats;
    }

    /**
     * Replaces any earlier action; passing null makes the resume-after-ad callback do nothing.
     */
    public void setAATKITResumeAfterAd(Runnable behaviour) {
        customAATKITAction = behaviour;
    }

}
