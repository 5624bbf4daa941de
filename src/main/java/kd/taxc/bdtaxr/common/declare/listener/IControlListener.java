/*
 * Contract for field listeners on a declaration page. propertyChanged receives the change event
 * with the page's view, cache and model, plus an IDeclareHandler it can call to reload data for a
 * new period.
 */
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

/**
 * 申报表页面控件监听：字段值改变时的处理，以及操作前的录入校验
 */
public interface IControlListener {

    void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);

    /**
     * @return 录入合法返回true；false时编辑、保存、提交、审核等操作取消
     */
    boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);
}
