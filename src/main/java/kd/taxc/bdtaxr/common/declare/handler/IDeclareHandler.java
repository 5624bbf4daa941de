/*
 * Receives the new period start skssqq and end skssqz as Date values.
 */
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.Date;

/**
 * 申报表页面：控件监听改了所属期后，按新所属期重新加载申报数据
 */
public interface IDeclareHandler {

    void loadData(Date skssqq, Date skssqz);
}
