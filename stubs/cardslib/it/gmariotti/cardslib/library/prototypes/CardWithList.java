/*
 * Stand-in for cardslib's CardWithList (cardslib is not served here): a card of a header and one
 * row per child, each row bound by setupChildView(ListObject, View) and tapped through its listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> children;
    /** Set by setUseProgressBar(boolean); this replacement shows no progress bar in its cards. */
    public boolean useProgressBar;

    public CardWithList(Context context) {
        super(context);
    }

    @Override
    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** Binds one child to its inflated row layout. */
    public abstract View setupChildView(ListObject object, View convertView);

    public abstract int getChildLayoutId();

    public void setUseProgressBar(boolean useProgressBar) {
        this.useProgressBar = useProgressBar;
    }

    /**
     * This stub declares only the listener getter, whereas cardslib's ListObject also declares
     * getObjectId and other members.
     */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public static class DefaultListObject implements ListObject {
        public final Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }
}
