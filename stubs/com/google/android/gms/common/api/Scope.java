/*
 * Stand-in for an OAuth scope (Games.SCOPE_GAMES), handed to GoogleApiClient.Builder.
 */

package com.google.android.gms.common.api;

public final class Scope {
}
