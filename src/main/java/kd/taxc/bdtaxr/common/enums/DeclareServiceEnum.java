/*
 * Catalogs remote business-service operations. Each constant holds the app id, service name and
 * method name that address one method, plus a return-type label. getMethod takes a constant and
 * arguments and dispatches the call under the "taxc" cloud through DispatchServiceHelper. It then
 * unwraps the BaseResult envelope and returns the envelope's data, cast to whatever type the
 * caller assigns it to. The fields are set only in the constructor, so calls need no particular
 * order.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * 调用某个提供方定义的服务的枚举类（分发服务方式）
 */
public enum DeclareServiceEnum {
	//获取计算公式集合的定义
	GET_CAL_FORMULAS("tpo","FormulaService","getCalFormulas","FormulaCollectionVo"),
	GET_CELLTYPE_FORMULAS("tpo","FormulaService","getCellTypeFormulas","Map"),
	GET_CHECK_FORMULAS("tpo","FormulaService","getCheckFormulas","Map"),
	GET_CHECK_FORMULAS_BY_CHECK_TYPE("tpo","FormulaService","getCheckFormulasByCheckType","Map"),
	
	/**
	 * The method name is passed as a plain string, so it must match the remote service's method
	 * spelling exactly for dispatch to find it.
	 */
	GET_ALL_FIEDS_TYPE("tpo","DeclareDataService","getAllFieldsType","Map"),
	GET_FIELDS_TYPE_SHOW("tpo","DeclareDataService","getFieldsTypeToShow",""),
	GET_FIELDS_TYPE_SHOW_BY_VERSION("tpo","DeclareDataService","getFieldsTypeToShowByVersion",""),
	GET_ALL_FIELDS_TYPE_SHOW("tpo","DeclareDataService","getAllFieldTypeToShow",""),
	GET_DECLARE_DATA("tpo","DeclareDataService","queryData",""),
	CALCULATE_DECLARE_DATA("tpo","DeclareDataService","calculateData",""),
	CHANGE_DECLARE_DATA("tpo","DeclareDataService","changeData",""),
	GET_DECLARE_SHOW_DATA("tpo","DeclareDataService","changeToShow",""),
	GET_DECLARE_SAVE_DATA("tpo","DeclareDataService","changeToSave",""),
	CHECK_DECLARE_DATA("tpo","DeclareDataService","checkData",""),
	CAL_CHECK_FORMULAS("tpo","DeclareDataService","calCheckFormulas",""),
	SAVE_DECLARE_DATA("tpo","DeclareDataService","saveTaxDeclareData",""),
	//获取基础模板
	GET_BASE_TEMPLATE("tpo","DeclareTemplateService","getBaseTemplate",""),
	PARSE_TEMPLATE("tpo","DeclareTemplateService","parseTemplate",""),
	GET_TEMPLATE_STRUCTRUE("tpo","DeclareTemplateService","getTemplateStructrue",""),
	
	GET_TEMPLATE_FEILD("tpo","DeclareImportService","queryTemplateField",""),
	
	EXPORT_RESULT_EXCEL("tpo","DeclareExportService","exportResultExcel",""),
	GET_BUILD_EXCEL("tpo","DeclareExportService","getbuildExcelPath",""),
	//获取tpo的申报风格计算公式集合
	CAL_STYLE_FORMULAS("tpo","DeclareDataService","calStyleFormulas",""),
	//历史申报表保存
	SAVE_HISTAXDECLARE_DATA("tpo","DeclareDataService","saveHisTaxDeclareData",""),
	//历史申报表查询
	QUERY_HISTORY_DATA("tpo","DeclareDataService","queryHistoryData",""),;
	private static Log logger = LogFactory.getLog(DeclareServiceEnum.class);
	private String appId;
	private String serviceName;
	private String methodName;
	private String returnType;
	
	DeclareServiceEnum(String appId,String serviceName,String methodName,String returnType){
		this.appId = appId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.returnType = returnType;
	}
	
	/**
	 * The elements of paras are forwarded in order as the remote method's arguments. The remote
	 * method must return a BaseResult, or the cast throws ClassCastException. The (T) cast is
	 * unchecked, so a wrong expected type fails only where the caller uses the value.
	 */
	public static <T> T getMethod(DeclareServiceEnum declareServiceEnum,Object ... paras) {
		BaseResult result = null;
		result = (BaseResult) DispatchServiceHelper.invokeBizService("taxc", declareServiceEnum.getAppId(),
				declareServiceEnum.getServiceName(),
				declareServiceEnum.getMethodName(), paras);
		// A missing reply and a reply whose data is null both come back as null, so callers must
		// null-check either way.
		if (result == null) {
			return null;
		}
		return (T) result.getData();
	}

	public String getAppId() {
		return appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getReturnType() {
		return returnType;
	}
}
