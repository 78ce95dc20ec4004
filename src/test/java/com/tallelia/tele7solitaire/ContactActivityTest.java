/*
 * Robolectric tests of the contact screen's send button against a local GameServer on port 8765.
 * Too short, too long or malformed input shows its popup and posts nothing; an empty address asks
 * first, and a good message is posted as an email/message form before the screen finishes; with no
 * server the no-connection popup shows and the typed text stays. The type helper reuses one
 * activity per test, and tearDown stops whatever server was started.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private GameServer server;
    private ContactActivity screen;

    @After
    public void tearDown() {
        // The no-connection test starts no server, so server can still be null here.
        if (server != null) server.stop();
    }

    private void type(String mail, String message) {
        // The activity is built on first use only, so later calls in one test type into the same
        // screen and its popups pile up.
        if (screen == null) screen = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.contact_input_email)).setText(mail);
        ((EditText) screen.findViewById(R.id.contact_input_message)).setText(message);
        screen.findViewById(R.id.action_send).performClick();
        // Idling the main looper runs the click's work, so the popup exists before popup() reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    private static String popup(int id) {
        // Reads a text view of the most recent dialog, so each check sees the popup raised by the
        // last type call.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Volley answers from its own threads through the main looper: idle it until done, 10 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms bound the wait to about ten seconds; the loop stops early once done
        // holds and otherwise returns quietly, leaving the asserts after it to fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void wrongMessageOrMailShowsItsPopupAndSendsNothing() throws Exception {
        server = GameServer.start(8765);
        type("", "Too short");
        assertEquals(screen.getString(R.string.ContactUsPPminChar), popup(R.id.popup_classic_description));
        // 1001 NUL characters each replaced by 'a' make a message of 1001 letters.
        type("", new String(new char[1001]).replace('\0', 'a'));
        assertEquals(screen.getString(R.string.ContactUsPPmaxChar), popup(R.id.popup_classic_description));
        // The message is now long enough, so only the address is left to reject.
        type("player@nowhere", "A message long enough");
        assertEquals(screen.getString(R.string.ContactUsInvalidMail), popup(R.id.popup_classic_description));
        assertTrue(server.receivedForms.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyMailAsksFirstAndAGoodMessageIsPostedThenTheScreenCloses() throws Exception {
        server = GameServer.start(8765);
        type("", "The cards are lovely");
        assertEquals(screen.getString(R.string.ContactUsNoMail), popup(R.id.popup_classic_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_option_button).performClick();
        // This second send carries an address, so it goes past the no-mail question and on to the
        // server.
        type("player@example.com", "The cards are lovely");
        // The answer comes back through Volley's threads, so the test waits for the screen to
        // finish before reading the form.
        waitFor(screen::isFinishing);
        Map<String, String> form = server.receivedForms.get(0);
        assertEquals(1, server.receivedForms.size());
        assertEquals("player@example.com", form.get("email"));
        assertEquals("The cards are lovely", form.get("message"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withTheServerAwayNoConnectionShowsAndTheTextStays() throws Exception {
        // With nothing listening on the port the request fails and the screen's error path runs.
        type("player@example.com", "The cards are lovely");
        // The dialog open right after the click is kept so the wait ends only when a newer dialog
        // replaces it.
        Dialog sent = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != sent);
        assertEquals(screen.getString(R.string.ContactUsNoConnexion), popup(R.id.popup_classic_description));
        assertEquals("The cards are lovely", ((EditText) screen.findViewById(R.id.contact_input_message)).getText().toString());
        assertFalse(screen.isFinishing());
    }
}
