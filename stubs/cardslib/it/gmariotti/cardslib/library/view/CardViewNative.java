/*
 * Stand-in for cardslib's CardViewNative (cardslib is not served here): shows a CardWithList as its
 * header layout and one row layout per child, and a tap on a row calls that row's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // Any card that is not a CardWithList fails this cast, whereas cardslib's CardViewNative
        // accepts any Card.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(list.header.layoutId, this, false);
        list.header.setupInnerViewElements(header);
        addView(header);
        for (final CardWithList.ListObject child : list.children) {
            View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().onItemClick(child);
                    }
                }
            });
            addView(row);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
