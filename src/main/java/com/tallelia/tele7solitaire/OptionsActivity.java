/*
 * Runs the options screen as a portrait, full-screen activity. Each option row gets its action by
 * passing an OPTION value to getRowSwitchBehaviour or getRowBehaviour, and the switches start from
 * the stored Options values. A switch change goes straight into Options, except turning expert
 * mode or winning hands on, which waits for a confirmation popup whose callbacks set both the
 * option and the switch. Options are written to storage in onPause. The activity shares the
 * application's GoogleApiClient, hooks its callbacks in between onStart and onStop, and shows the
 * leaderboard row and a sign-out title only while that client is connected.
 */
package com.tallelia.tele7solitaire;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.options.OptionLine;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.popups.OptionDetailPopup;
import com.tallelia.tele7solitaire.popups.Popup;
import com.tallelia.tele7solitaire.popups.PremiumPopup;
import com.tallelia.tele7solitaire.popups.RatePopup;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class OptionsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so one value is shared by every instance. Both confirmation popups set it to true
     * when the user refuses, just before they turn the switch back off; no code in this class sets
     * it back to false.
     */
    public static boolean SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = false;

    private Rect touchRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every time system UI visibility changes, the full-screen flags are applied again, so the
        // bars do not stay on screen after the system reveals them.
        getWindow().getDecorView().
                setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        setSystemUiVisibilityMode();
                    }
                });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set before the layout is shown, so the screen slides in from the right; onBackPressed
        // plays the mirror animation on the way out.
        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
        setContentView(R.layout.activity_options);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns a value only after setSupportActionBar, so this line must
        // follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed, so it plays the same exit animation as the back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initViews();
        initToolbar(toolbar);

        // Runs after setContentView, because findViewById returns the OptionLine rows only once
        // the layout is inflated.
        setSwitchesToOptions();

        setSystemUiVisibilityMode();
    }

    private void initViews() {
        Typeface dinMedium = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);
        CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_REGULAR);

        Button reinitVegasButton = (Button) findViewById(R.id.opt_reinit_vegas);

        TextView title = (TextView) findViewById(R.id.opt_title_features);
        title.setTypeface(dinMedium);

        title = (TextView) findViewById(R.id.opt_title_game_settings);
        title.setTypeface(dinMedium);

        title = (TextView) findViewById(R.id.opt_title_general_settings);
        title.setTypeface(dinMedium);

        findViewById(R.id.opt_reinit_vegas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reInitVegas();
            }
        });
        reinitVegasButton.setTypeface(dinMedium);

        // For a Russian locale the reset button gets 12 sp text and 10 dp of horizontal padding,
        // converted to pixels; any other language keeps the layout values. equals is called on the
        // result of getLanguage, so that call must not return null.
        if (Tools.getLanguage(this).equals("ru")) {
            reinitVegasButton.setTextSize(Tools.convertSpToSp(12, this));
            int padding = (int) Tools.convertDpToPixel(10, this);
            reinitVegasButton.setPadding(padding, 0, padding, 0);
        }

        //hide or show Play Games options
        if (((SolitaireApplication) getApplication()).getGoogleApiClient().isConnected()) {
            // At creation the row matches the current client state; later changes arrive through
            // onConnected and through the PLAYGAMES action.
            showLeaderboardRow();
        } else {
            hideLeaderboardRow();
        }

        //Premium option
        if (((SolitaireApplication) getApplication()).isPremium()) {
            ((OptionLine) findViewById(R.id.opt_line_premium)).gray();
        }
    }

    /**
     * Clears the toolbar's own title so that only the toolbar_title view shows, in bold at 22 sp.
     * onResume calls this again, so the styling is set each time the screen comes back to the
     * foreground.
     */
    private void initToolbar(Toolbar toolbar) {
        Typeface dinBold = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_BOLD);

        //Toolbar title
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(dinBold);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(22, this));
    }

    /**
     * Sets six switches from the values Options currently holds; the change handlers from
     * getRowSwitchBehaviour then write user changes back into Options.
     */
    private void setSwitchesToOptions() {
        ((OptionLine) findViewById(R.id.opt_line_expert)).setSwitch(Options.isExpertModeEnabled());
        ((OptionLine) findViewById(R.id.opt_line_relax)).setSwitch(Options.isRelaxModeEnabled());
        ((OptionLine) findViewById(R.id.opt_line_winning)).setSwitch(Options.isWinningHandsEnabled());
        ((OptionLine) findViewById(R.id.opt_line_music)).setSwitch(Options.isMusicEnabled());
        ((OptionLine) findViewById(R.id.opt_line_sound)).setSwitch(Options.isSoundEnabled());
        ((OptionLine) findViewById(R.id.opt_line_hand)).setSwitch(Options.isRightHandedEnabled());
    }

    /**
     * Asks for confirmation first and does nothing on the No button. On Yes it resets the Vegas
     * score in the stats manager, then calls eraseSave twice, once with the last flag true and
     * once with it false, so both save variants are removed.
     */
    private void reInitVegas() {
        ClassicPopup popup =
                new ClassicPopup(this, getString(R.string.REINIT_VEGAS_MODE_MESSAGE), null, getString(R.string.Yes), getString(R.string.Non));
        popup.setMainBehaviour(new Runnable() {
            @Override
            public void run() {
                ((SolitaireApplication) getApplication()).getStatsManager().resetVegasScore(getApplicationContext());
                FileManager.eraseSave(OptionsActivity.this, true, true);
                FileManager.eraseSave(OptionsActivity.this, true, false);
            }
        });
        popup.show();
    }

    /**
     * Joins this activity to the client shared by the whole application, so a connection started
     * from this screen reports to onConnected or onConnectionFailed. A null client is skipped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleApiClient googleApiClient = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (googleApiClient != null) {
            googleApiClient.registerConnectionCallbacks(this);
            googleApiClient.registerConnectionFailedListener(this);
        }
    }

    /**
     * Removes the callbacks added in onStart, so the application-wide client does not keep calling
     * a stopped activity. Any exception from unregistering is logged and does not stop onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleApiClient googleApiClient = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (googleApiClient != null) {
            try {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                Log.e("important", "Could not unregister Options", e);
            }
        }
    }

    /**
     * Puts the immersive mode and toolbar styling back each time the screen returns, then records
     * a screen view named "Options".
     */
    @Override
    protected void onResume() {
        super.onResume();
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();
        MyAnalytics.trackScreen("Options");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so it replaces the default close transition with a slide back to the
        // right.
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
    }

    /**
     * Returns the handler a row's switch runs with its new state. It returns null for every OPTION
     * that is not a switch row, such as STATS or RATE, since those fall through to default.
     */
    public Tools.DoubleRunnable getRowSwitchBehaviour(final OPTION rowID) {
        Tools.DoubleRunnable behaviour = null;

        switch (rowID) {
            case EXPERT:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        // Turning expert mode on only opens the confirmation popup, and the option
                        // changes when the user accepts; turning it off takes effect at once.
                        if(param) {
                            showConfirmExpertPopup();
                        } else {
                            Options.enableExpertMode(false);
                        }
                    }
                };
                break;
            case RELAX:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        // Relax, music, sound, hand and skip-animation switches pass the new state
                        // straight to Options, with no confirmation.
                        Options.enableRelaxMode(param);
                    }
                };
                break;
            case WINNING:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        if(param) {
                            showConfirmWinningPopup();
                        } else {
                            Options.enableWinningHands(param);
                        }
                    }
                };
                break;
            case MUSIC:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        Options.enableMusic(param);
                    }
                };
                break;
            case SOUND:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        Options.enableSound(param);
                    }
                };
                break;
            case HAND:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        Options.enableRightHanded(param);
                    }
                };
                break;

            case SKIPANIM:
                behaviour = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean param) {
                        Options.skipAnims(param);
                    }
                };
                break;
            default:
                break;
        }

        return behaviour;
    }

    /**
     * Returns the action for a row that is tapped rather than switched. It returns null for
     * switch-only options such as EXPERT or MUSIC.
     */
    public Runnable getRowBehaviour(OPTION rowID) {
        Runnable behaviour = null;

        switch (rowID) {
            case STATS:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        // Simple navigation
                        Intent intent = new Intent(getApplicationContext(),StatsActivity.class);
                        startActivity(intent);
                    }
                };
                break;
            case APPEARANCE:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        // Simple navigation
                        Intent intent = new Intent(getApplicationContext(),AppearanceActivity.class);
                        startActivity(intent);
                    }
                };
                break;
            case PLAYGAMES:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        // If the shared client is connected, a tap signs out and hides the
                        // leaderboard row at once. If not, a tap only starts connecting, and the
                        // row appears later, when onConnected runs.
                        if (((SolitaireApplication) getApplication()).getGoogleApiClient().isConnected()) {
                            //sign out
                            signOutFromPlayGames();
                            hideLeaderboardRow();

                        } else {
                            //sign in
                            signInToPlayGames();

                        }
                    }
                };
                break;
            case LEADERBOARDS:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        GoogleApiClient client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
                        if (client.isConnected()) {
                            // Opens the leaderboards screen with request code 3; onActivityResult
                            // has no branch of its own for code 3.
                            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(client), 3);
                        } else {
                            //not connected, only logged
                            Log.e("important","Leaderboard access can't be granted");
                        }
                    }
                };
                break;
            case CONTACT:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(),ContactActivity.class);
                        startActivity(intent);
                    }
                };
                break;
            case PREMIUM:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        // Opens the purchase popup only for users who are not premium; for premium
                        // users a tap does nothing.
                        if (!((SolitaireApplication) getApplication()).isPremium()) {
                            showPremiumPopup();
                        }
                    }
                };
                break;
            case RATE:
                behaviour = new Runnable() {
                    @Override
                    public void run() {
                        showRatePopup();
                    }
                };
                break;

            default:
                break;
        }

        return behaviour;
    }

    private void signInToPlayGames() {
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    /**
     * Disconnects and stores false for automatic sign-in, so the choice to sign out is kept across
     * launches.
     */
    private void signOutFromPlayGames() {
        ((SolitaireApplication) getApplication()).getGoogleApiClient().disconnect();
        ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

    /**
     * While signed in, the Play Games row shows SIGN_OUT and the leaderboard row is visible;
     * hideLeaderboardRow undoes both.
     */
    public void showLeaderboardRow() {
        findViewById(R.id.opt_line_leaderboards).setVisibility(View.VISIBLE);
        ((OptionLine) findViewById(R.id.opt_line_playstore)).updateTitle(getString(R.string.SIGN_OUT));
    }

    public void hideLeaderboardRow() {
        findViewById(R.id.opt_line_leaderboards).setVisibility(View.GONE);
        ((OptionLine) findViewById(R.id.opt_line_playstore)).updateTitle(getString(R.string.OptionGameCenterTitle));
    }

    /**
     * IMMERSIVE_STICKY lets a swipe reveal the bars for a short time without clearing these flags.
     * The listener set in onCreate also applies them again whenever visibility changes.
     */
    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // Nav bar will overlap activity.
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Nav bar will not appear.
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // Screen will occupy entire available space.
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // Status bar will not appear.

        decorView.setSystemUiVisibility(options);
        return decorView;
    }

    private void showPremiumPopup() {
        Popup premiumPopup = new PremiumPopup(this);
        premiumPopup.show();
    }

    private void showRatePopup() {
        // isKind passes the application's stored rate flag to the popup.
        Popup ratePopup = new RatePopup(this, RatePopup.RateOrigin.OPTIONS, ((SolitaireApplication) getApplication()).isKind());
        ratePopup.show();
    }

    /**
     * The popup's accept callback turns expert mode on and sets the switch to on. Its refuse
     * callback sets the static flag, keeps the mode off and moves the switch back to off, because
     * the user had already flipped it before the popup opened.
     */
    private void showConfirmExpertPopup() {
        OptionDetailPopup expertPopup = new OptionDetailPopup(this, OPTION.EXPERT);
        expertPopup.setAcceptBehaviour(new Runnable() {
            @Override
            public void run() {
                Options.enableExpertMode(true);
                ((OptionLine) findViewById(R.id.opt_line_expert)).setSwitch(true);
            }
        });
        expertPopup.setRefuseBehaviour(new Runnable() {
            @Override
            public void run() {
                // Set before setSwitch(false) is called, so it is already true while the switch
                // moves back to off.
                SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = true;
                Options.enableExpertMode(false);
                ((OptionLine) findViewById(R.id.opt_line_expert)).setSwitch(false);
            }
        });
        expertPopup.show();
    }

    /**
     * Works the same way as the expert confirmation, but for winning hands and the
     * opt_line_winning switch.
     */
    private void showConfirmWinningPopup() {
        OptionDetailPopup winPopup = new OptionDetailPopup(this, OPTION.WINNING);
        winPopup.setAcceptBehaviour(new Runnable() {
            @Override
            public void run() {
                Options.enableWinningHands(true);
                ((OptionLine) findViewById(R.id.opt_line_winning)).setSwitch(true);
            }
        });
        winPopup.setRefuseBehaviour(new Runnable() {
            @Override
            public void run() {
                SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = true;
                Options.enableWinningHands(false);
                ((OptionLine) findViewById(R.id.opt_line_winning)).setSwitch(false);
            }
        });
        winPopup.show();
    }


    @Override
    protected void onPause() {
        // Saved before super.onPause, so every change made on this screen is stored whenever the
        // activity leaves the foreground.
        Options.save(this);
        super.onPause();
    }

    /**
     * Runs while this screen holds the callbacks. It shows the leaderboard row and stores true for
     * automatic sign-in, so the next launch connects again.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("important", "[Opt] Google Play API onConnected :)");
        showLeaderboardRow();

        ((SolitaireApplication) getApplication()).setGoogleSignIn(true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("important", "[Opt] Google Play API onConnectionFailed " + connectionResult
                .getErrorCode() + " : " + connectionResult.getErrorMessage());
        // Request code 9001 here must match the 9001 branch in onActivityResult, which reconnects
        // once the resolution screen returns RESULT_OK. Automatic sign-in is then stored as false.
        Tools.resolveConnectionFailure(this, ((SolitaireApplication) getApplication()).getGoogleApiClient(), connectionResult,
                9001, getString(R.string.NoConnectionToGC));

        ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Tries to reconnect straight away; the result then comes through onConnected or
        // onConnectionFailed.
        Log.d("important", "[Opt] Google Play API onConnectionSuspended " + cause);
        //try auto-connexion
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("important", "Option onActivityResult " + requestCode + " : " + resultCode);

        // Handles the result of the sign-in resolution started in onConnectionFailed. On RESULT_OK
        // it simply connects again, and the connection then reports to onConnected.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();

            } else {
                String errorText = getString(R.string.NoConnectionToGC);

                // Picks the error text from the result code; for example RESULT_LICENSE_FAILED
                // shows license_failed. Any other code, including a cancel, keeps the general
                // NoConnectionToGC text.
                switch (resultCode) {
                    case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                        errorText = getString(R.string.app_misconfigured);
                        break;
                    case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                        errorText = getString(R.string.license_failed);
                        break;
                    case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                        errorText = getString(R.string.sign_in_failed);
                        break;
                    default:
                        break;
                }

                // After the error dialog, automatic sign-in is turned off, so a failed or refused
                // sign-in is not tried again at the next launch.
                Tools.makeSimpleDialog(this, errorText).show();
                ((SolitaireApplication) getApplication()).setGoogleSignIn(false);

            }
        } else if (requestCode == (((SolitaireApplication) getApplication()).getInappManager().getRcode())) {
            ((SolitaireApplication) getApplication()).getInappManager().onActivityResult(requestCode, resultCode, data);
            // After the in-app manager handles the purchase result, the cached premium flag is
            // checked again, and the premium row is grayed if it is now set.
            if (((SolitaireApplication) getApplication()).isPremium()) {
                ((OptionLine) findViewById(R.id.opt_line_premium)).gray();
            }
        }
    }


    /*
    --------------------------=[ INNER TYPES ]=--------------------------------------------------#
     */

    public enum OPTION {
        /**
         * Identifies a row. getRowSwitchBehaviour handles EXPERT, RELAX, WINNING, MUSIC, SOUND,
         * HAND and SKIPANIM, getRowBehaviour handles the other seven, and OptionDetailPopup
         * receives EXPERT or WINNING.
         */
        EXPERT,
        RELAX,
        WINNING,
        STATS,
        MUSIC,
        SOUND,
        HAND,
        SKIPANIM,
        APPEARANCE,
        PLAYGAMES,
        LEADERBOARDS,
        CONTACT,
        PREMIUM,
        RATE,
    }



    /*
    --------------------------=[ END - INNER TYPES ]=--------------------------------------------#
     */

}
