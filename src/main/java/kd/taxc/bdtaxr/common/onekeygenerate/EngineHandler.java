/*
 * Contract for one-key generation handlers: execute drives the engines from getEngineList,
 * validate checks a model, and handleException shows a KDBizException on a form. getEngineModel
 * builds the model they all take.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public  interface  EngineHandler {
    /**
     * 执行一键生成
     * @param engineModel
     */
    void execute(EngineModel engineModel);

    /**
     * 获取所有引擎列表
     * @return
     */
    List<IEngine> getEngineList();

    /**
     * 生成模型
     * @return
     */
    default EngineModel getEngineModel(String templatetype, String declareType, String orgId, Date startdate, Date enddate, String skssqq, String skssqz){
        EngineModel engineModel = new EngineModel(orgId,skssqq,skssqz,templatetype,null);
        // The purpose is fixed to nssb, the same default AbstractEngineHandler falls back to;
        // declareType is stored only as taxPayerType, not passed to the constructor.
        engineModel.getCustom().put("draftpurpose","nssb");
        engineModel.getCustom().put("skssqq",skssqq);
        engineModel.getCustom().put("skssqz",skssqz);
        // The first seven characters of skssqq, the year and month when it is in yyyy-MM-dd form;
        // a null or shorter skssqq throws here.
        engineModel.getCustom().put("taxperiod",skssqq.substring(0,7));
        // deadline is an empty string when either date is null, otherwise the value from
        // DateUtils.getTaxLimit.
        engineModel.getCustom().put("deadline",(startdate==null||enddate==null)?"": DateUtils.getTaxLimit(startdate,enddate));
        engineModel.getCustom().put("taxPayerType",declareType);
        return engineModel;
    }

    /**
     * 验证
     * @param engineModel
     */
    void validate(EngineModel engineModel) throws KDBizException;
    /**
     * 用于参数不全的各种提示样式设置
     * @param exception 内部抛出异常
     * @param view 前端视图表单
     * @param plugin 前端插件表单
     */
    void handleException(KDBizException exception, IFormView view, IFormPlugin plugin);
}
