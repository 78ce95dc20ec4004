/*
 * Holds an ordered list of cards and writes it out as each card's string joined by semicolons.
 * add, size and get treat a missing list as empty: the card is ignored, the size is 0 and get
 * returns null.
 */
package com.tallelia.tele7solitaire.game;

import java.util.ArrayList;

public class Deck {

    // ================================================================================================= //
    //                                             VARIABLES                                             //
    // ================================================================================================= //

    ArrayList<Card> list;

    // ================================================================================================= //
    //                                              METHODS                                              //
    // ================================================================================================= //

    public void add( Card c )
    {
        if( list != null )
        {
            list.add( c );
        }
    }

    public int size()
    {
        return ( list != null ? list.size() : 0 );
    }

    public Card get( int i )
    {
        return ( list != null ? list.get( i ) : null );
    }

    /**
     * Puts a ";" before each card string and then drops the first character. Example: "X" and "Y"
     * give ";X;Y", which becomes "X;Y", while an empty list gives "".
     */
    public String getString()
    {
        String s = "";
        for( Card c : list )
        {
            s += ";" + c.getString( false );
        }

        return ( s.length() > 1 ? s.substring( 1, s.length() ) : "" );
    }

    public Card remove( int i )
    {
        return list.remove( i );
    }

}
