// Stand-in for the Kingdee platform's CardEntry: an entry shown as cards. It keeps its row click listeners and
// the card selected; rowClick is the host's (the user's click on a card).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private int selectedCard = -1;

    public CardEntry(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void rowClick(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void selectCard(int row) {
        selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }
}
