// Stand-in for the Kingdee platform's EntryGrid: the grid of an entry on a form (its key is the entry's); keeps the
// cell styles set on it; its focused row is the entry's current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();

    /** The grid's state: the focused row is the entry's current row in the model. */
    public class EntryState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(key);
        }
    }

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        this.key = key;
    }

    public String getEntryKey() {
        return key;
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
