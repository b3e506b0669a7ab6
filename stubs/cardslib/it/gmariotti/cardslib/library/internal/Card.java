/*
 * Stand-in for cardslib's Card: cardslib is not served by any registry here, so stubs/ holds a small
 * working replacement with only the members that the two forum fragments call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public abstract class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    /** Builds the card's parts; call it before handing the card to a view. */
    public abstract void init();
}
