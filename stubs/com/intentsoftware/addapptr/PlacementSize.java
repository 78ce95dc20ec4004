/*
 * Stand-in for AATKit's ad placement sizes.
 */

package com.intentsoftware.addapptr;

public enum PlacementSize {
    Fullscreen
}
