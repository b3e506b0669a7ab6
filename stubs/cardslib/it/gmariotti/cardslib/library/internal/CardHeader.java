/*
 * Stand-in for cardslib's CardHeader (cardslib is not served here): the header layout, its title,
 * and setupInnerViewElements(View), which binds the inflated header layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public abstract class CardHeader {
    public final int layoutId;
    public String title;

    /**
     * This stub ignores the context, whereas cardslib's CardHeader keeps it.
     */
    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract void setupInnerViewElements(View view);
}
