/*
 * Stand-in for Fabric's Kit (a crash-reporting module); it holds nothing.
 */

package io.fabric.sdk.android;

public abstract class Kit {
}
