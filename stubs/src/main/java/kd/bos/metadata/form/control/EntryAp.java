// Stand-in for the Kingdee platform's EntryAp: the design metadata of an entry grid and the columns in it (items).
// buildRuntimeControl makes the grid with the controls of its columns; createControl its metadata for the client.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid(getKey());
        for (ControlAp<?> item : items) {
            if (item instanceof EntryFieldAp) {
                grid.getItems().add(((EntryFieldAp) item).buildRuntimeControl(getKey()));
            }
        }
        return grid;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new HashMap<>();
            column.put("id", item.getKey());
            column.put("header", item.getName() == null ? null : item.getName().getLocaleValue());
            columns.add(column);
        }
        Map<String, Object> control = new HashMap<>();
        control.put("id", getKey());
        control.put("columns", columns);
        return control;
    }
}
