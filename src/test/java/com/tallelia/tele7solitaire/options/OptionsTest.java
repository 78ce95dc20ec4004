/*
 * A first load with nothing stored must give expert mode off and both sound and right-handed play
 * on. Choices passed to save() must come back through load().
 */
package com.tallelia.tele7solitaire.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void firstLoadGivesTheDefaultRulesAndKeepsAChoice() {
        Context ctx = RuntimeEnvironment.getApplication();
        Options.load(ctx);
        assertFalse(Options.isExpertModeEnabled());
        assertTrue(Options.isSoundEnabled());
        assertTrue(Options.isRightHandedEnabled());

        Options.enableExpertMode(true);
        Options.enableSound(false);
        Options.save(ctx);
        // Changed after save() and before load(), so the true read back must come from storage and
        // not from memory.
        Options.enableExpertMode(false);
        Options.load(ctx);
        assertTrue(Options.isExpertModeEnabled());
        assertFalse(Options.isSoundEnabled());
    }
}
