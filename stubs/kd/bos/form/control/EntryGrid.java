// Stand-in for the Kingdee platform's EntryGrid: the grid of an entry on a form (its key is the entry's); keeps the
// cell styles set on it and the rows selected; its focused row is the entry's current row; a click on a hyperlink
// cell goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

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

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void userHyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        hyperListeners.forEach(l -> l.hyperLinkClick(e));
    }
}
