// Stand-in for the Kingdee platform's ReportList: a report's list control, its rows model and its selected rows.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;

public class ReportList extends Control {

    private IReportListModel reportModel;
    private final EntryState entryState = new EntryState();

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The list's selection. */
    public static class EntryState {

        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
