/*
 * Round-trips one GameSave through FileManager. The two booleans given to hasSave, readSave and
 * eraseSave select a slot: (true, false) finds this save, while (true, true) does not. The copy
 * read back must serialize to the same JSON, and erasing must empty the slot.
 */
package com.tallelia.tele7solitaire.saves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.tallelia.tele7solitaire.game.Action;
import com.tallelia.tele7solitaire.game.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void aSaveComesBackWholeInItsOwnSlot() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<Action> history = new ArrayList<>();
        history.add(new Action(Action.HEAP, 3, Action.VISIBLE_HEAP, 3, null, false));
        history.add(new Action(Action.COLUMN2, -1, Action.STACK1, -1, new Card(12, Card.DIAMOND, true), true));
        GameSave save = new GameSave("121/1;;", "11;23", "131", "0;0;0;0", 57, -48, 9, 90000L,
                true, false, 2, 1, 3, 2, history);

        FileManager.writeSave(ctx, save);
        assertFalse(FileManager.hasSave(ctx, true, true));
        assertTrue(FileManager.hasSave(ctx, true, false));
        GameSave back = FileManager.readSave(ctx, true, false);
        // Reads the card value through the rebuilt history, showing the nested Card came back as
        // an object with its value.
        assertEquals(12, back.getHistory().get(1).getValue());
        // Comparing Gson output checks every serialized field at once, including the Action and
        // Card history, without relying on equals() in those classes.
        assertEquals(new Gson().toJson(save), new Gson().toJson(back));

        FileManager.eraseSave(ctx, true, false);
        assertFalse(FileManager.hasSave(ctx, true, false));
    }
}
