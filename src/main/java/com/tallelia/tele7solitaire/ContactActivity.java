/*
 * Collects a contact message and an optional reply email, validates them, and posts them with
 * device details through Volley to a URL taken from resources. onCreate builds the toolbar, fonts
 * and immersive full-screen mode. The toolbar's send button drives sendMessage, which does one of
 * three things: shows an error popup, asks for confirmation when no email is given, or calls
 * sendMail directly. The response handler clears the message field and leaves the screen only for
 * one specific status code, while a request error shows a popup. Entering and leaving use mirrored
 * slide animations, and onResume reapplies the toolbar styling and full-screen flags.
 */
package com.tallelia.tele7solitaire;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.CustomRequest;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system can reveal the status and navigation bars by itself, so each visibility
        // change reapplies the full-screen flags straight away.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                                                                             @Override
                                                                             public void onSystemUiVisibilityChange(int visibility) {
                                                                                 setSystemUiVisibilityMode();
                                                                             }
                                                                         }
        );

        // Locked to portrait whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Slides in from the right; onBackPressed plays the opposite pair, so leaving slides out
        // to the right.
        this.overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);

        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Show menu icon
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose click is routed to the navigation listener set just below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before going back, so it is closed when this screen
                // finishes.
                hideKeyboard();
                onBackPressed();
            }
        });

        initViews();
        initToolbar(toolbar);
        setSystemUiVisibilityMode();
    }

    private void initViews() {
        EditText inputMail = (EditText) findViewById(R.id.contact_input_email);
        TextView indication = (TextView) findViewById(R.id.contact_indication);
        EditText inputText = (EditText) findViewById(R.id.contact_input_message);

        inputMail.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM));
        indication.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM));
        inputText.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM));
    }

    private void initToolbar(Toolbar toolbar) {

        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);

        // The toolbar's own title is blanked so that only the custom title TextView shows text.
        toolbar.setTitle("");

        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(classic);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(22, this));
        ((TextView)toolbar.findViewById(R.id.action_send)).setTextSize(Tools.convertSpToSp(14, this));

        // For Russian on non-tablets, the title shrinks from 22 to 16 and the send label from 14
        // to 8, overriding the sizes just set.
        if( Tools.getLanguage(this).equals("ru")  && !Tools.isTablet()
                ) {
            ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(16, this));
            ((TextView)toolbar.findViewById(R.id.action_send)).setTextSize(Tools.convertSpToSp(8, this));
        }

        // onResume calls initToolbar again, so this listener is set anew on each resume and
        // replaces the previous one.
        toolbar.findViewById(R.id.action_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        ((TextView)toolbar.findViewById(R.id.action_send)).setTypeface(classic);
    }

    private void sendMessage() {
        // The checks run in a fixed order: message length first, then email format. An empty email
        // leads to the confirmation branch only when both checks pass.
        String email = ((EditText) findViewById(R.id.contact_input_email)).getText().toString();
        final String message = ((EditText) findViewById(R.id.contact_input_message)).getText().toString();

        // Check  message's length
        if (message.length() < 10) {
            // The bounds are inclusive of 10 and 1000: a 9-character message fails here, 10
            // passes, and 1001 fails the next check.
            prepareErrorPopup(getString(R.string.ContactUsPPminChar));
        } else if (message.length() > 1000) {
            prepareErrorPopup(getString(R.string.ContactUsPPmaxChar));
        } else
            //Check email validity
            if (!isMailValid(email)) {
                prepareErrorPopup(getString(R.string.ContactUsInvalidMail));
            } else if (email == null || email.length() == 0) {
                // With no email, the user is asked to confirm sending without a reply address;
                // otherwise the message and email go straight to sendMail.
                prepareConfirmPopup(message);
            } else {
                // Send
                sendMail(message,email);
            }
    }

    private void prepareConfirmPopup(final String msg) {
        // The title is the no-mail question, there is no body, and the two buttons use the Yes and
        // Non strings.
        ClassicPopup confirmPopup = new ClassicPopup(ContactActivity.this,
                getString(R.string.ContactUsNoMail),
                null,
                getString(R.string.Yes), getString(R.string.Non));
        confirmPopup.setMainBehaviour(new Runnable() {
            @Override
            public void run() {
                // Sends with a null sender, which sendMail turns into an empty email parameter.
                sendMail(msg, null);
            }
        });
        confirmPopup.unboldTitle();
        confirmPopup.show();
    }

    private void prepareErrorPopup(String errorMsg) {
        // Every error uses the same title string, with the specific reason as the body and a
        // single Ok button.
        ClassicPopup errorPopup = new ClassicPopup(ContactActivity.this,
                getString(R.string.FACEBOOK_ERROR),
                errorMsg,
                getString(R.string.Ok ));
        errorPopup.show();
    }

    private void sendMail(String message, String from) {
        // The email parameter is always posted, as an empty string when no address was given.
        if (from == null) from = "";

        // Stays "unknown" if the package lookup throws; otherwise it is the app's versionName.
        String version = "unknown";
        try {
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        // Every value is a string: device and os come from Build.MODEL and Build.VERSION.RELEASE,
        // while app_name and os_name are fixed.
        final HashMap<String, String> postParams = new HashMap<>();
        String url = getString(R.string.contact_url);

        postParams.put("email", from);
        postParams.put("message", message);
        postParams.put("device", android.os.Build.MODEL);
        postParams.put("version", version);
        postParams.put("lang", Tools.getLanguage(this));
        postParams.put("country", Tools.getCountry(this));
        postParams.put("os", android.os.Build.VERSION.RELEASE);
        postParams.put("app_name", "Solitaire Télé7Jeux");
        postParams.put("os_name", "Android");


        // An exception while building or queueing the request ends sendMail with no popup and no
        // log.
        try {
            // Request a json response from the provided URL.
            CustomRequest request = new CustomRequest(Request.Method.POST, url, postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            ((EditText) findViewById(R.id.contact_input_message)).setText("");
                            // The message field has already been cleared for any response. When a
                            // status is present, it is sent to analytics as text.
                            if (response.has("status")) {
                                try {
                                    MyAnalytics.trackDetailedEvent("contact", "send", ""+response.getInt("status"));
                                    // Only status 20000 closes the screen, through onBackPressed;
                                    // any other status leaves the user here with an empty message
                                    // field.
                                    if (response.getInt("status") == 20000)
                                        onBackPressed();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("contact", "Error : " + error.toString());
                    // Any Volley error shows the no-connection popup, and the typed message is
                    // kept.
                    prepareErrorPopup(getString(R.string.ContactUsNoConnexion));
                }
            });

            // Add the request to the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(this);
            // Volley runs the request off the main thread and delivers the listener callbacks on
            // the main thread, so the UI updates above are allowed.
            queue.add(request);
        } catch (Exception e) {
        }
    }

    /**
     * The email is optional, so null or empty counts as valid and the format check applies only to
     * non-empty input.
     */
    private boolean isMailValid(String mail) {


        if(mail == null || mail.length() == 0)
            return true;

        String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_REGEX);
        // matches() requires the whole string to fit the pattern, not just a substring.
        Matcher matcher = pattern.matcher(mail);
        if (!matcher.matches()) {
            return false;
        }

        return true;
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; with no focused view the call is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs initToolbar again, which re-reads the language for the Russian size rule.
        initToolbar((Toolbar) findViewById(R.id.toolbar));

        // Reapplies the full-screen flags on each resume.
        setSystemUiVisibilityMode();

        // Records a screen view named "Contact us" on each resume.
        MyAnalytics.trackScreen("Contact us");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Comes after super.onBackPressed, so the reverse slide replaces the default exit
        // transition.
        this.overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.slide_out_to_right);
    }

    //  - HIDE ANDROID TOP AND BOTTOM BARS
    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides both bars, and a swipe shows them only briefly. The layout
        // flags let content extend under where the bars sit.
        int options =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(options);
        // Returns the decor view the flags were set on.
        return decorView;
    }
}
