/*
 * Runs the lobby screen, where the player picks normal or Vegas scoring and one- or three-card
 * draws with two switches, then starts a game. The switch values are kept in the "last_game"
 * preferences, and a game is started only after they are saved. goToGame opens a portrait or
 * landscape game activity. Which one depends on currentOrientation, a tilt estimate that
 * onSensorChanged builds from accelerometer and magnetometer readings, which are registered in
 * onResume and unregistered in onPause. The activity also keeps the screen in immersive
 * fullscreen. It adds its callbacks to the application's shared GoogleApiClient between onStart
 * and onStop, and handles sign-in failures through RC_SIGN_IN and onActivityResult.
 */
package com.tallelia.tele7solitaire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.saves.GameSave;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class LobbyActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SensorEventListener{

    // Request code used when resolving a Google Play sign-in failure
    private static final int RC_SIGN_IN = 9001;

    private Context mContext;

    /**
     * Bounds of the button being pressed, grown on every side by the margin from
     * Tools.convertDpToPixel(8, ...). The three touch listeners share this one field: it is set on
     * a press and read on later moves, so only the most recent press counts.
     */
    private Rect touchRect;

    private SwitchCompat modeSwitch, cardsSwitch;
    private LinearLayout crossPromoLayout;

    /**
     * Latest readings of each sensor, three axes each. Each event updates only its own buffer, and
     * the rotation matrix is then rebuilt from both buffers together.
     */
    private float[] lastMagFields = new float[3];
    private float[] lastAccels = new float[3];
    /**
     * A 16-entry matrix is the 4x4 form accepted by SensorManager.getRotationMatrix.
     * getOrientation fills only the first three slots of orientation: azimuth, pitch and roll, in
     * radians.
     */
    private float[] rotationMatrix = new float[16];
    private float[] orientation = new float[4];
    /**
     * Starts as portrait and changes only in onSensorChanged. goToGame reads it to choose
     * GameActivityPort or GameActivityLand. The lobby itself is locked to portrait, so this tilt
     * estimate, not the screen configuration, decides the game layout.
     */
    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    private SensorManager sensorManager;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Puts the immersive flags back whenever the system bars change visibility, for example
        // after a swipe reveals them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
        // Locks the lobby to portrait, so it never rotates and the landscape choice can only come
        // from the sensors.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_lobby);
        initViews();
        initSwitches();

        setSystemUiVisibilityMode();

        MyAnalytics.start(getApplicationContext(), getResources().getString(R.string.analytics_id));
        MyAnalytics.trackScreen("Home");

        Intent intent = getIntent();
        // An "analytics" string extra marks a launch from a notification. The event is tracked
        // only when that extra is present and non-null.
        if (intent!=null && intent.hasExtra("analytics") && (intent.getExtras().getString("analytics")!=null)){
            MyAnalytics.trackDetailedEvent("notifications", "click", intent.getExtras().getString("analytics"));
        }

        // One GoogleApiClient is shared through the application. It is reused when present;
        // onStart adds this activity's callbacks to it and onStop removes them.
        client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (client==null) {
            client = ((SolitaireApplication) getApplication()).createGoogleApi(this);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        client.registerConnectionCallbacks(this);
        client.registerConnectionFailedListener(this);
        // Connects only when the application wants sign-in and the client is neither connecting
        // nor connected, so the client is not asked to connect again while an attempt is still
        // running.
        if (((SolitaireApplication) getApplication()).shouldGoogleSignIn()
                && !(client.isConnecting()) && !(client.isConnected())){
            client.connect();
        }
    }

    /**
     * Wires the play button and three secondary buttons. Each secondary button gets a click
     * listener and a touch listener, and the touch listener dims the button and its label to half
     * opacity while pressed. Each onTouch returns false, so the event still reaches the click
     * listener and taps keep working.
     */
    private void initViews(){
        final Button playBtn = (Button) findViewById(R.id.lobby_play_button);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGame();
            }
        });
        final Button optBtn = (Button) findViewById(R.id.lobby_options_button);
        final TextView optionTv = (TextView) findViewById(R.id.lobby_options_label);
        optBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToOptions();
            }
        });
        optBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_BUTTON_PRESS:
                    case MotionEvent.ACTION_DOWN:
                        optBtn.setAlpha(0.5f);
                        optionTv.setAlpha(0.5f);
                        // Example: a button at left 100, top 200, right 300, bottom 260 with a 16
                        // px margin gives the rect (84, 184, 316, 276).
                        touchRect = new Rect(view.getLeft()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getTop()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getRight()+(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getBottom()+(int)Tools.convertDpToPixel(8,LobbyActivity.this));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getX/getY are relative to the view, so adding its left and top puts the
                        // point in the same parent coordinates as touchRect. Once the finger
                        // leaves the grown area, full opacity returns. Coming back does not dim
                        // the button again, because only a press dims it.
                        if (!touchRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                            optBtn.setAlpha(1f);
                            optionTv.setAlpha(1f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        optBtn.setAlpha(1f);
                        optionTv.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
        final Button appearance = (Button) findViewById(R.id.lobby_appearance_button);
        final TextView appearanceTv = (TextView) findViewById(R.id.lobby_label_appearance);
        appearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAppearance();
            }
        });
        appearance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Same press feedback as the options button, applied to the appearance button and
                // its label.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_BUTTON_PRESS:
                    case MotionEvent.ACTION_DOWN:
                        appearance.setAlpha(0.5f);
                        appearanceTv.setAlpha(0.5f);
                        touchRect = new Rect(view.getLeft()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getTop()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getRight()+(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getBottom()+(int)Tools.convertDpToPixel(8,LobbyActivity.this));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!touchRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                            appearanceTv.setAlpha(1f);
                            appearance.setAlpha(1f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        appearanceTv.setAlpha(1f);
                        appearance.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
        final Button moreApps = (Button) findViewById(R.id.lobby_all_app_button);
        final TextView allAppTv = (TextView) findViewById(R.id.lobby_label_all_app);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMoreApp();
            }
        });
        moreApps.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same press feedback again, for the more-apps button and its label.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_BUTTON_PRESS:
                    case MotionEvent.ACTION_DOWN:
                        moreApps.setAlpha(0.5f);
                        allAppTv.setAlpha(0.5f);
                        touchRect = new Rect(view.getLeft()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getTop()-(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getRight()+(int)Tools.convertDpToPixel(8,LobbyActivity.this),view.getBottom()+(int)Tools.convertDpToPixel(8,LobbyActivity.this));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!touchRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                            allAppTv.setAlpha(1f);
                            moreApps.setAlpha(1f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        allAppTv.setAlpha(1f);
                        moreApps.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        // Modification typeface
        final Typeface din_reg = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_REGULAR);
        CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_BOLD);
        final Typeface din_medium = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);
        playBtn.setTypeface(din_medium);
        optionTv.setTypeface(din_reg);
        appearanceTv.setTypeface(din_reg);
        allAppTv.setTypeface(din_reg);
        ((TextView) findViewById(R.id.lobby_label_normal)).setTypeface(din_reg);
        ((TextView) findViewById(R.id.lobby_label_vegas)).setTypeface(din_reg);
        ((TextView) findViewById(R.id.lobby_label_one_card)).setTypeface(din_reg);
        ((TextView) findViewById(R.id.lobby_label_three_cards)).setTypeface(din_reg);
    }

    /**
     * Restores the switches from the "vegas" and "threeCards" keys, both defaulting to false
     * (normal scoring, one card). memorizeSwitches writes them back only when a game is started,
     * so a toggle made without playing is lost.
     */
    private void initSwitches(){
        modeSwitch = (SwitchCompat)findViewById(R.id.lobby_switch_mode);
        cardsSwitch = (SwitchCompat)findViewById(R.id.lobby_switch_cards);

        SharedPreferences saveFile = getSharedPreferences("last_game", MODE_PRIVATE);
        modeSwitch.setChecked(saveFile.getBoolean("vegas", false));
        cardsSwitch.setChecked(saveFile.getBoolean("threeCards", false));
    }

    private void memorizeSwitches(){
        SharedPreferences saveFile = getSharedPreferences("last_game", MODE_PRIVATE);
        SharedPreferences.Editor ed = saveFile.edit();
        ed.putBoolean("vegas", modeSwitch.isChecked());
        ed.putBoolean("threeCards", cardsSwitch.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ed.apply();
    }

    private void goToOptions(){
        Intent intent = new Intent(this, OptionsActivity.class) ;
        startActivity(intent);
    }

    /**
     * FileManager takes a one-card flag as its third argument, hence !threeCards. When a save
     * exists, a popup offers two paths. Yes continues the game with a loadGame extra. No first
     * counts the saved game in the stats, then erases it and starts a fresh game. With no save,
     * the game starts directly. The extras are modeChoice, a char 'V' or 'N', and cardChoice, 3 or
     * 1.
     */
    private void goToGame(){
        final boolean vegas = modeSwitch.isChecked();
        final boolean threeCards = cardsSwitch.isChecked();

        if(FileManager.hasSave(this, vegas, !threeCards)){
            ClassicPopup popup = new ClassicPopup(this, getString(R.string.MessagePopupContinueGame),
                    null, getString(R.string.Yes), getString(R.string.Non));
            popup.setMainBehaviour(new Runnable() {
                @Override
                public void run() {
                    memorizeSwitches();
                    Class dest = (currentOrientation== Configuration.ORIENTATION_PORTRAIT)?GameActivityPort.class:GameActivityLand.class;

                    Intent intent = new Intent(LobbyActivity.this, dest);
                    intent.putExtra("modeChoice", (vegas) ? 'V' : 'N');
                    intent.putExtra("cardChoice", (threeCards) ? 3 : 1);
                    // hasSave is checked again when Yes is tapped, instead of reusing the result
                    // from when the popup opened.
                    intent.putExtra("loadGame", FileManager.hasSave(LobbyActivity.this, vegas, !(threeCards)));
                    startActivity(intent);
                }
            });
            popup.setMinorBehaviour(new Runnable() {
                @Override
                public void run() {
                    memorizeSwitches();
                    // The save must be read and counted by saveStatsToManager before eraseSave
                    // runs. Erasing first would lose the abandoned game's statistics.
                    GameSave gameSave = FileManager.readSave(LobbyActivity.this, vegas, !threeCards);

                    saveStatsToManager(gameSave);

                    FileManager.eraseSave(LobbyActivity.this, vegas, !threeCards);
                    Class dest = (currentOrientation== Configuration.ORIENTATION_PORTRAIT)?GameActivityPort.class:GameActivityLand.class;

                    Intent intent = new Intent(LobbyActivity.this, dest);
                    intent.putExtra("modeChoice", (vegas) ? 'V' : 'N');
                    intent.putExtra("cardChoice", (threeCards) ? 3 : 1);
                    startActivity(intent);
                }});
            popup.setCancelBehaviour(null);
            popup.show();
        }else{
            memorizeSwitches();

            Class dest = (currentOrientation== Configuration.ORIENTATION_PORTRAIT)?GameActivityPort.class:GameActivityLand.class;

            Intent intent = new Intent(this, dest);

            intent.putExtra("modeChoice", (vegas) ? 'V' : 'N');
            intent.putExtra("cardChoice", (threeCards) ? 3 : 1);
            // This branch runs only after hasSave returned false, so this check normally passes
            // false as well.
            intent.putExtra("loadGame", FileManager.hasSave(this, vegas, !(threeCards)));
            startActivity(intent);
        }
    }
    private void goToAppearance(){
        Intent intent = new Intent(this, AppearanceActivity.class) ;
        startActivity(intent);
    }

    /**
     * Opens the publisher's store page with an ACTION_VIEW intent. Any exception, such as no app
     * able to handle the URL, is caught and shown as a short toast instead of crashing the lobby.
     */
    private void goToMoreApp(){

        try {
            Intent intentToStore = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Publisher&hl=en"));
            startActivity(intentToStore);


        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"Unable to connect to Example Publisher Store. Try again.",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both sensor listeners while the lobby is not in the foreground. onResume registers
        // them again, and currentOrientation keeps its last value in between.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSystemUiVisibilityMode();
        // The magnetometer is registered at game rate and the accelerometer at normal rate. Each
        // event recomputes the orientation from whichever buffers are newest.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Asks before leaving. The Yes button is passed as the minor action, and only that action
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ClassicPopup leavePopup = new ClassicPopup(LobbyActivity.this, getString(R.string.Quit_game), null, getString(R.string.Non) , getString(R.string.Yes));
        leavePopup.setMinorBehaviour(new Runnable() {
            @Override
            public void run() {
                closeApp();
            }
        });
        leavePopup.invertCancelBehaviour();
        leavePopup.show();
    }

    /**
     * Hides the navigation and status bars and keeps them hidden with the sticky immersive mode.
     * The layout flags let content extend under the bars. Adding the later flags with += gives the
     * same result as OR, because each is a separate bit not already set.
     */
    private View setSystemUiVisibilityMode() {

        final View decorView = getWindow().getDecorView();
        int options = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN;

        options += View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        options += View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        options += View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(options);


        return decorView;
    }

    private void closeApp(){
        finish();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Uses the application's current client, which may not be the one stored in the field. It
        // removes the callbacks added in onStart so the client holds no reference to a stopped
        // activity.
        GoogleApiClient client = (((SolitaireApplication) getApplication()).getGoogleApiClient());
        if(client!=null) {
            try {
                // If unregistering throws, the failure is logged so stopping the activity still
                // completes.
                client.unregisterConnectionCallbacks(this);
                client.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                Log.e("important", "Could not unregister Lobby", e);
            }
        }
    }

    /**
     * Records in the application that sign-in succeeded.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("important", "[Lobby] Google Play API onConnected :)");
        ((SolitaireApplication) getApplication()).setGoogleSignIn(true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("important", "[Lobby] Google Play API onConnectionFailed " +connectionResult.getErrorCode()+ " : "+ connectionResult.getErrorMessage());
        // RC_SIGN_IN is passed so that the result of any resolution screen comes back to
        // onActivityResult. The sign-in flag is then set to false in the application.
        Tools.resolveConnectionFailure(this, ((SolitaireApplication) getApplication()).getGoogleApiClient(), connectionResult
                                        , RC_SIGN_IN, getString(R.string.NoConnectionToGC));
        ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks the shared client to reconnect as soon as its connection is suspended.
        Log.d("important", "[Lobby] Google Play API onConnectionSuspended " + cause);
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("important", "Lobby onActivityResult " + requestCode + " : " + resultCode);
        // Only sign-in results are handled. RESULT_OK reconnects the shared client. Any other code
        // shows a dialog and clears the sign-in flag. Three Games result codes get their own
        // messages; every other code falls back to the generic no-connection text.
        if (requestCode==RC_SIGN_IN){
            if (resultCode==RESULT_OK){
                ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
            }else{
                String errorText = getString(R.string.NoConnectionToGC);
                switch (resultCode){
                    case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                        errorText = getString(R.string.app_misconfigured);
                        break;
                    case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                        errorText = getString(R.string.license_failed);
                        break;
                    case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                        errorText = getString(R.string.sign_in_failed);
                        break;
                }

                Tools.makeSimpleDialog(this, errorText).show();
                ((SolitaireApplication) getApplication()).setGoogleSignIn(false);

            }
        }
    }

    /**
     * Records an abandoned save in the application's statistics manager. It passes false as the
     * fourth argument, along with the save's Vegas and one-card flags, score, time, moves and
     * smart moves.
     */
    public void saveStatsToManager(GameSave gameSave){
        (((SolitaireApplication) getApplicationContext()).getStatsManager())
                .countGame(this, gameSave.getVegas(), gameSave.getOneCard(), false,
                        gameSave.getScore(), gameSave.getTime(),
                        gameSave.getMoves(), gameSave.getSmartMoves());
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Copies the first three values into the buffer for that sensor type. Events from any
        // other sensor return before the orientation is recomputed.
        switch (sensorEvent.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(sensorEvent.values, 0, lastAccels, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(sensorEvent.values, 0, lastMagFields, 0, 3);
                break;
            default: return;
        }

        // getRotationMatrix returns false when the gravity vector is too small, as with the
        // zero-filled accelerometer buffer before the first accelerometer event.
        // currentOrientation then stays unchanged.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccels, lastMagFields)){
            SensorManager.getOrientation(rotationMatrix, orientation);

            // orientation[1] is pitch and orientation[2] is roll. Both are converted from radians
            // to degrees before being compared with the thresholds below.
            float xAxis = (float)Math.toDegrees(orientation[1]);
            float yAxis = (float)Math.toDegrees(orientation[2]);

            // Roll within ±25° with pitch at least -160° means portrait. Roll beyond ±25° with
            // pitch at least -20° means landscape. Any other reading leaves the value unchanged.
            // Example: pitch -10, roll 40 gives landscape. Pitch -40, roll 40 fails all three
            // tests and keeps the previous value.
            if ((yAxis<=25f)&&(yAxis>=-25f)&&(xAxis>=-160f)){
                currentOrientation = Configuration.ORIENTATION_PORTRAIT;

            }else{
                if ((yAxis<-25f)&&(xAxis>=-20f)){
                    currentOrientation = Configuration.ORIENTATION_LANDSCAPE;

                }else{
                    // Mirrors the negative-roll case, so tilting to either side gives landscape.
                    if ((yAxis>25f)&&(xAxis>=-20f)){
                        currentOrientation = Configuration.ORIENTATION_LANDSCAPE;

                    }
                }
            }
        }
    }
}
