/*
 * Collects report rows by first fetching every row of the report model in one call; if that call
 * throws or the method does not exist, it switches to reading only the selected rows one by one.
 */
package kd.taxc.bdtaxr.common.adapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.report.ReportList;

/**
 * @Description
 * 兼容不同版本的ReportList：优先按批量方式获取全部行数据，不支持时改为按选中行逐行获取
 */
public class ReportListAdapter {

    /**
     * Static and shared by all callers; once cleared it is never set back, so every later call
     * goes straight to the per-row path.
     */
    private static boolean versionFlag = true;

    private ReportListAdapter(){}

    public static DynamicObjectCollection getSelectedRow(ReportList reportlist){
        DynamicObjectCollection rowCollection = new DynamicObjectCollection();
        if(reportlist == null || reportlist.getReportModel() == null){
            return rowCollection;
        }
        IReportListModel model = reportlist.getReportModel();
        if(versionFlag) {
            try {
                rowCollection = model.getRowData(0, model.getRowCount(),true);
            } catch(Exception e){
                versionFlag = false;
            } catch(NoSuchMethodError  e){
                versionFlag = false;
            }
        }
        if(!versionFlag) {
            int[] rows = reportlist.getEntryState().getSelectedRows();
            for(int i=0;i<rows.length;i++){
                DynamicObject rowData =  model.getRowData(rows[i]);
                rowCollection.add(rowData);
            }
        }
        return rowCollection;
    }

}
