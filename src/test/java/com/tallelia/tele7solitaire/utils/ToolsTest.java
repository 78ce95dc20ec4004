package com.tallelia.tele7solitaire.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        assertEquals("02:05", Tools.formatTime(125999));
        assertEquals("100:00", Tools.formatTime(6000000));
    }
}
