/*
 * Stand-in for Play Games' player statistics. The app never obtains one (its holder stays null),
 * so there is no implementation.
 */

package com.google.android.gms.games.stats;

public interface PlayerStats {

    float getChurnProbability();

    float getSessionPercentile();
}
