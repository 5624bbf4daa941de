// Stand-in for the Kingdee platform's IReportListModel: the rows a report list shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);

    DynamicObjectCollection getRowData(int start, int length, boolean isAll);
}
