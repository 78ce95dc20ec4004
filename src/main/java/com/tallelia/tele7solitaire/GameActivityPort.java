/*
 * Has an empty body, so all behaviour comes from MainActivity under a separate name.
 */
package com.tallelia.tele7solitaire;

public class GameActivityPort extends MainActivity {

}
