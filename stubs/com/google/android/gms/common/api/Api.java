/*
 * Stand-in for a Google Play services API token (Games.API), handed to GoogleApiClient.Builder.
 */

package com.google.android.gms.common.api;

public final class Api {
}
