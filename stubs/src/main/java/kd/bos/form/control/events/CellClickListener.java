// Stand-in for the Kingdee platform's CellClickListener: hears the cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
