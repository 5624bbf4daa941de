/*
 * Runs a spreadsheet-style tax declaration form that is drawn inside a custom control. On creation
 * it checks the launch parameters and stores them in the page cache. It then loads the cell
 * values, renders the sheet HTML and the display data, and sends both to the control. Client
 * events return through customEvent: an edited cell is checked, recorded in the updated-cell map,
 * recalculated by the formula service, reformatted for display, and the whole control is redrawn.
 * saveClick saves the formula cache, writes one change-history row per edited cell, marks the
 * declaration as modified and starts a risk calculation. Cell ids come in two forms,
 * table#row#field for storage and table_row_field for display.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TaxDeductionConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.CellType;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.BasePointInfo;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractTaxDeclarePluginNew;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;

/**
 * 申报表 插件类
 *
 */

public class TaxDeclarePlugin extends AbstractTaxDeclarePluginNew {
    private static Log LOGGER = LogFactory.getLog(TaxDeclarePlugin.class);

    /**
     * Key of the custom control that receives every setData payload, from both refreshAll and
     * reCalTctrcRisk.
     */
    static private String CUSTOM_CONTROL = "customcontrolap";
    /**
     * Page-cache key for the display-form values loaded by queryData. saveClick reads each edited
     * cell's old value from it.
     */
    private static final String CACHE_CURRENT_DATA = "current_data";
    /**
     * Page-cache key for the edited cells, keyed by display cell id. changeData adds to it and
     * saveClick turns each entry into a history row.
     */
    private static final String CACHE_UPDATA_CELLID = "updata_cellid";
    private static final String CACHE_UPDATA_FOCUS = "focus";
    /**
     * Page-cache key for remarks, keyed by cell id. They are collected from the remark dialog and
     * copied onto the history rows at save time.
     */
    private static final String CACHE_UPDATA_REMARK = "remark_data";
    /**
     * Page-cache key that holds the template's table map, so TemplateUtilsOld.queryEntityByTypeId
     * runs at most once per page.
     */
    private static final String CACHE_TEMPLATE_TABLE_LIST = "CACHE_TEMPLATE_TABLE_LIST";

    private static final String EVENT_SHOW_BASE_DATA = "showBaseData";
    private static final String EVENT_SELECT_SHEET = "selectSheet";
    private static final String EVENT_DETAIL = "detail";
    private static final String EVENT_SHOW_ADD_REMARK = "showAddRemark";
    private static final String EVENT_CHANGE_DATA = "changeData";
    private static final String EVENT_HREF = "datahref";
    private static final String EVENT_UPDATE_ROW = "updateRow";
    /**
     * Used both as the key in client event arguments and as the page-cache key for the base-data
     * entity being picked.
     */
    private static final String BASEDATA_ENTITY_ID = "baseEntityId";
    /**
     * Formula keys are turned from the '#' form into the display form by replacing this character
     * with SPLIT_STRING_SHOW.
     */
    private static final char SPLIT_STRING_SAVE = '#';
    private static final char SPLIT_STRING_SHOW = '_';
    private static final String IS_SHOW_FCS_PRICE = "isShowFcsByPrice";
    private static final String IS_SHOW_FCS_HIRE = "isShowFcsByHire";
    private static final String IS_SHOW_TDS = "isShowTds";
    private static final String TAXLIMIT = "taxlimit";
    private static final String APANAGE = "apanage";
    private static final String DECLARE_MONTH = "declaremonth";
    private static final String TCRETTYPE = "tcrettype";
    private static final String FCS_CZTDSYS = "fcscztdsys";
    private static final String SBBID = "sbbid";
    /**
     * For these cells, changeData keeps only the first comma-separated value and stores "0" when
     * the value is blank.
     */
    private static final List<String> COMBO_CELLID = Lists.newArrayList("tcvat_sb_fjsf_jz_2_bqsfsyjzzc",
            "tcvat_sb_fjsf_jz_1_sfyssdjsqydmzc",
            "tcvat_prepay_flzl_5_bqsfsyjzzc");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Names the attachment control that the inherited attachment handling works with on this form.
     */
    @Override
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        return "attachmentflex";
    }

    /**
     * Checks and caches the launch parameters, picks a template and renders the declaration. It
     * throws RuntimeException when orgid, templatetype, skssqq or skssqz is missing, or when a
     * date does not parse. The order matters: getTemplateId reads templatetype, skssqq and orgid
     * back from the page cache, so those must be stored before it runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 当前页面对应的parentId；
        getPageCache().put("rootPageId", (String) customParams.get("rootPageId"));

        // orgid is checked before anything else is loaded; every later query and the risk
        // calculation parse it as a number.
        String orgid = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgid)) {
            throw new RuntimeException(ResManager.loadKDString("组织参数不能为空", "TaxDeclarePlugin_0", "taxc-bdtaxr-common"));
        }
        // 参数中带入sheetid后，按sheetid显示
        getPageCache().put("orgid", orgid);
        String sheetid = (String) customParams.get("sheetid");
        if (!StringUtils.isEmpty(sheetid)) {
            getPageCache().put("sheetid", sheetid);
        }
        // 参数中带入模板类型
        String templatetype = (String) customParams.get("templatetype");
        if (StringUtils.isEmpty(templatetype)) {
            throw new RuntimeException(ResManager.loadKDString("模板类型参数不能为空", "TaxDeclarePlugin_1", "taxc-bdtaxr-common"));
        }
        // 房产税城镇土地使用税带入的扩展参数，存入缓存
        if (templatetype.equals(FCS_CZTDSYS)) {
            // Only the fcscztdsys template type copies its extra display flags into the cache.
            saveExtendParams(customParams, getPageCache());
        }
        getPageCache().put("templatetype", templatetype);
        // A submittedType passed in the parameters wins. Otherwise a value left in the page cache
        // by an earlier run is used.
        Object submittedType = StringUtils.isBlank(customParams.get("submittedType")) ? getPageCache()
                .get("submittedType") : customParams.get("submittedType");
        // For qhjtbs with no submission type, any group-book row that lists this org as a member
        // or a parent marks the page as a group submission (type "3") and caches the first row's
        // group id. The local submittedType is not changed here, so the block below does not run
        // because of this lookup.
        if (StringUtils.equals("qhjtbs", templatetype) && StringUtils.isBlank(submittedType)) {
            QFilter qFilter = new QFilter("orgrow.orgid", "=", orgid).or("orgrow.parentid", "=", orgid);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "tcvvt_group_book",
                    "id,orgrow.id as rowid,orgrow.orgid as orgid",
                    new QFilter[] {
                            qFilter
                    });
            if (EmptyCheckUtils.isNotEmpty(collection) && collection.size() >= 1) {
                getPageCache().put("submittedType", "3");
                getPageCache().put("groupid", collection.get(0).getString("id"));
            }
        }

        // !notEqual means submittedType equals "3". In that case a groupid parameter is required,
        // and the org is replaced by grouporgid for the cache and for the loadDeclare call below.
        if (StringUtils.equals("qhjtbs", templatetype) && !ObjectUtils.notEqual("3", submittedType)) {
            Object groupId = customParams.get("groupid");
            if (StringUtils.isBlank(groupId)) {
                throw new RuntimeException(
                        ResManager.loadKDString("集团报送集团名册参数不能为空", "TaxDeclarePlugin_14", "taxc-bdtaxr-common"));
            }
            getPageCache().put("groupid", groupId.toString());
            getPageCache().put("submittedType", "3");
            orgid = customParams.get("grouporgid").toString();
            getPageCache().put("orgid", orgid);
        }
        String skssqq = (String) customParams.get("skssqq");
        if (StringUtils.isEmpty(skssqq)) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期起参数不能为空", "TaxDeclarePlugin_2", "taxc-bdtaxr-common"));
        }
        // The date is parsed only to check it. The original string, not the parsed Date, is what
        // gets cached.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            sdf.parse(skssqq);
        } catch (ParseException e1) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期起参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePlugin_3", "taxc-bdtaxr-common"), e1);
        }
        getPageCache().put("skssqq", skssqq);
        String skssqz = (String) customParams.get("skssqz");
        if (StringUtils.isEmpty(skssqz)) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期止参数不能为空", "TaxDeclarePlugin_4", "taxc-bdtaxr-common"));
        }
        try {
            sdf.parse(skssqz);
        } catch (ParseException e1) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期止参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePlugin_5", "taxc-bdtaxr-common"), e1);
        }
        getPageCache().put("skssqz", skssqz);
        // 参数中带入初始化模式，默认只读
        String operation = (String) customParams.get("operation");
        // When no mode is passed, the page opens read-only.
        if (StringUtils.isEmpty(operation)) {
            operation = "read";
        }
        getPageCache().put("operation", operation);
        // 参数中带入sheetname:sheet页名称，支持多个，以逗号分隔
        String sheetName = (String) customParams.get("sheetname");
        getPageCache().put("sheetname", sheetName);
        // 参数中带入保存时机
        String changedsave = (String) customParams.get("changedsave");
        getPageCache().put("changedsave", changedsave);
        // 参数中带入申报表id和单据编号
        String sbbid = (String) customParams.get("sbbid");
        String billno = (String) customParams.get("billno");
        getPageCache().put("sbbid", sbbid);
        getPageCache().put("billno", billno);
        // 是否刷新
        boolean refresh = false;
        Object refreshParam = customParams.get("refresh");
        if (refreshParam != null) {
            if (refreshParam instanceof Boolean) {
                refresh = ((Boolean) refreshParam).booleanValue();
            } else {
                refresh = "true".equals(String.valueOf(refreshParam));
            }
        }

        // 参数中带入纳税人类型
        String taxPayerType = (String) customParams.get("taxPayerType");
        if (!StringUtils.isEmpty(taxPayerType)) {
            getPageCache().put("taxPayerType", taxPayerType);
        }
        // 参数中带入截止日期
        String deadLine = (String) customParams.get("deadLine");
        if (!StringUtils.isEmpty(deadLine)) {
            getPageCache().put("deadline", deadLine);
        }
        String projectid = (String) customParams.get("projectid");
        if (!StringUtils.isEmpty(projectid)) {
            getPageCache().put("projectid", projectid);
            // A project id is also stored under the apanage key, which other code reads as the tax
            // area.
            getPageCache().put("apanage", projectid);
        }
        String declareserialno = (String) customParams.get("declareserialno");
        if (!StringUtils.isEmpty(declareserialno)) {
            getPageCache().put("declareserialno", declareserialno);
        }

        // 参数中带入征收主管税务机关
        String taxorg = (String) customParams.get("taxorg");
        if (!StringUtils.isEmpty(taxorg)) {
            getPageCache().put("taxorg", taxorg);
        }
        // 参数中带入申报类型
        String sblx = (String) customParams.get("sblx");
        if (!StringUtils.isEmpty(sblx)) {
            getPageCache().put("sblx", sblx);
        }

        // 参数中带入是否分摊方案(企业所得税)
        String assignplan = (String) customParams.get("assignplan");
        if (!StringUtils.isEmpty(assignplan)) {
            getPageCache().put("assignplan", assignplan);
        }

        // 参数中带入模板ID，不带入就按时间查询对应日期下的有效模板
        if (customParams.get("templateid") != null) {
            getPageCache().put("templateid", (String) customParams.get("templateid"));
        } else {
            String templateId = getTemplateId();
            if (StringUtil.isEmpty(templateId)) {
                return;
            }
            getPageCache().put("templateid", templateId);
        }

        // 加载数据，显示页面
        LOGGER.info("刷新申报表：" + refresh);
        loadDeclare(orgid, templatetype, sheetName, operation, skssqq, skssqz, refresh);
        // 刷新时更新申报步骤状态
        if (refresh) {
            boolean success = (boolean) DispatchServiceHelper.invokeBizService(
                    "taxc", "bdtaxr", "DeclareStepsStatusService", "updateStatus",
                    new Object[] {
                            customParams, orgid, skssqq, skssqz
                    });
            if (success) {
                Integer totalSteps = (Integer) customParams.get("totalsteps");
                String focuspage = (String) customParams.get("focuspage");
                // parentPage使用customparams传递过来
                if (customParams.get("rootPageId") != null) {
                    IFormView rootView = getView().getView((String) customParams.get("rootPageId"));
                    DeclareStepsUtils.resetSteps(totalSteps, focuspage, focuspage, rootView);
                    getView().sendFormAction(rootView);
                } else {
                    DeclareStepsUtils.resetSteps(totalSteps, focuspage, focuspage, getView());
                }
            }
        }
        // 通知父页面当前sheet页
        if (null != getView().getParentView()) {
            getView().getParentView().addClientCallBack(null == getPageCache().get("sheetid") ? "0" : getPageCache()
                    .get("sheetid"), 0);
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * The three display flags go through String.valueOf, so a missing flag is cached as the text
     * "null". The remaining four are cast, so a missing value stays null.
     */
    private void saveExtendParams(Map<String, Object> customParams, IPageCache pageCache) {
        pageCache.put(IS_SHOW_TDS, String.valueOf(customParams.get(IS_SHOW_TDS)));
        pageCache.put(IS_SHOW_FCS_PRICE, String.valueOf(customParams.get(IS_SHOW_FCS_PRICE)));
        pageCache.put(IS_SHOW_FCS_HIRE, String.valueOf(customParams.get(IS_SHOW_FCS_HIRE)));
        pageCache.put(TAXLIMIT, (String) customParams.get(TAXLIMIT));
        pageCache.put(APANAGE, (String) customParams.get(APANAGE));
        pageCache.put(DECLARE_MONTH, (String) customParams.get(DECLARE_MONTH));
        pageCache.put(TCRETTYPE, (String) customParams.get(TCRETTYPE));
    }

    /**
     * Sends each client event to its handler. The event arguments arrive as a JSON object of
     * string values.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        if (EVENT_CHANGE_DATA.equals(eventName)) {
            // 更新数据
            checkData(argsMap);
            changeData(argsMap.get("cellid"), argsMap.get("value"), argsMap.get("sheetid"));
            // With the save-on-change mode, every edit also runs the formula checks and saves at
            // once. The same checks decide the declaration's riskstatus: "1" when any check fails,
            // "0" otherwise. The row is written only when the status changes.
            if (String.valueOf(Boolean.TRUE).equals(getPageCache().get("changedsave"))) {
                // 如果保存时机为修改时保存，则需要在这里执行保存
                List<Map<String, String>> errMaps = FormulaService.checkFormula(getCache());

                String id = getCache().get("cache_sbbid");
                QFilter qfilter = new QFilter("id", "=", Long.valueOf(id));
                DynamicObject[] nsrxx = BusinessDataServiceHelper.load("tcvat_nsrxx",
                        DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                        new QFilter[] {
                                qfilter
                        });
                if (null != nsrxx && nsrxx.length > 0) {
                    String curruntStatus = errMaps.size() > 0 ? "1" : "0";
                    String riskstatus = nsrxx[0].getString("riskstatus");
                    if (!curruntStatus.equals(riskstatus)) {
                        nsrxx[0].set("riskstatus", curruntStatus);
                        SaveServiceHelper.update(nsrxx[0]);
                    }
                }
                String parentPageId = (String) getView().getFormShowParameter().getCustomParam("rootPageId");
                IFormView parentView = getView().getView(parentPageId);
                // Messages go to the root view when rootPageId resolves to one, otherwise to this
                // view. Only the first failed check is shown, and nothing is saved while any check
                // fails.
                if (errMaps.size() > 0) {
                    if (null != parentView) {
                        parentView.showErrorNotification(errMaps.get(0).get("content"));
                        getView().sendFormAction(parentView);
                    } else {
                        getView().showErrorNotification(errMaps.get(0).get("content"));
                    }
                } else {
                    FormulaService.save(getCache());
                    if (null != parentView) {
                        parentView.showSuccessNotification(ResManager.loadKDString("保存成功！", "TaxDeclarePlugin_15", "taxc-bdtaxr-common"));
                        getView().sendFormAction(parentView);
                    } else {
                        getView().showSuccessNotification(
                                ResManager.loadKDString("保存成功！", "TaxDeclarePlugin_15", "taxc-bdtaxr-common"));
                    }
                }
            }
        } else if (EVENT_SHOW_ADD_REMARK.equals(eventName)) {
            showAddRemark(argsMap.get("cellid"));
        } else if (EVENT_DETAIL.equals(eventName)) {
            // 显示单元格历史详情
            showDetail(argsMap.get("cellid"));
        } else if (EVENT_SELECT_SHEET.equals(eventName)) {
            // 切换sheet页，通知父页面
            getPageCache().put("sheetid", argsMap.get("sheetid"));
            if (null != getView().getParentView()) {
                getView().getParentView().addClientCallBack(argsMap.get("sheetid"));
                getView().sendFormAction(getView().getParentView());
            }
        } else if (EVENT_SHOW_BASE_DATA.equals(eventName)) {
            // 显示基础列表页面,用来选择基础资料
            getPageCache().put(BASEDATA_ENTITY_ID, argsMap.get(BASEDATA_ENTITY_ID));
            getPageCache().put("cellid", argsMap.get("cellid"));
            showBaseData(argsMap);
        } else if ("jumptotctrcrisk".equals(eventName)) {
            jumpToTctrcRisk(argsMap);
        } else if ("recaltctrcrisk".equals(eventName)) {
            reCalTctrcRisk(argsMap);
        } else if (EVENT_HREF.equals(eventName)) {
            hyperLinkClick(argsMap);
        } else if (EVENT_UPDATE_ROW.equals(eventName)) {
            // 暂不处理
        }
    }

    /**
     * Only a hyperLinkClick link is handled. It is rejected unless the same type and parameter
     * pair is configured for the template's cells. hrefpara is JSON naming a plugin of the parent
     * view, one of its methods, and a param object. That method is called by reflection with the
     * clicked cell's storage key and the param object after cell references in it are replaced.
     * Any failure, including a missing plugin, is rethrown wrapped in RuntimeException.
     */
    private void hyperLinkClick(Map<String, String> argsMap) {
        String hreftype = argsMap.get("hreftype");
        String hrefpara = argsMap.get("hrefpara");
        if ("hyperLinkClick".equals(hreftype)) {
            if (!kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils.isConfiguredHref(QueryFormulaService.queryDBCellConfig(
                    getPageCache().get("templatetype"), getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                    getPageCache().get("templateid")), hreftype, hrefpara)) {
                throw new KDBizException(ResManager.loadKDString("单元格超链接未在模板中配置", "TaxDeclarePlugin_28", "taxc-bdtaxr-common"));
            }
            IFormView parentView = getView().getParentView();
            JSONObject jsonObject = JSONObject.parseObject(hrefpara);
            String pluginName = jsonObject.getString("plugin");
            String method = jsonObject.getString("method");
            JSONObject param = replaceCellValue(jsonObject);
            try {
                FormViewPluginProxy pluginProxy = parentView.getService(FormViewPluginProxy.class);
                IFormPlugin plugin = pluginProxy.getPlugin(pluginName);
                if (plugin == null) {
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("不存在插件%s", "TaxDeclarePlugin_7", "taxc-bdtaxr-common"),
                                    pluginName));
                }
                Class<?> pluginClass = plugin.getClass();

                // The target method must be public and take (String, JSONObject), because
                // getMethod matches that exact signature.
                Method hyperLinkClick = pluginClass.getMethod(method, String.class, JSONObject.class);
                Map<String, String> allFieldToSave = getAllFieldToSave();
                hyperLinkClick.invoke(plugin, allFieldToSave.get(argsMap.get("cellid")), param);
                getView().sendFormAction(parentView);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * Each param value that names a key in the cached cacheResult map is replaced in place by the
     * cached value; other values are kept as they are. For example, if cacheResult maps "t#1#f" to
     * "300", then {"amt":"t#1#f"} becomes {"amt":"300"}. The same param object is returned.
     */
    public JSONObject replaceCellValue(JSONObject jsonObject) {
        JSONObject param = jsonObject.getJSONObject("param");
        Map resultCache = TreeUtils.getCache(getCache(), "cacheResult", Map.class);
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (resultCache.get(entry.getValue()) != null) {
                entry.setValue(resultCache.get(entry.getValue()));
            }
        }
        return param;
    }

    /**
     * Recalculates the listed risk results and then redraws only the risk panel. The data map and
     * HTML pushed here replace the control's risk section without reloading the template. The ids
     * arrive comma-separated, for example "12,34" becomes [12, 34]. A non-numeric id throws
     * NumberFormatException, and an empty list stops before any service call.
     */
    private void reCalTctrcRisk(Map<String, String> argsMap) {
        String resultidstr = argsMap.get("tctrcresultids");
        if (EmptyCheckUtils.isEmpty(resultidstr)) {
            return;
        }
        // 重算风险
        List<Long> resultids = Arrays.stream(resultidstr.trim().split(",")).
                filter(v -> EmptyCheckUtils.isNotEmpty(v)).map(v -> Long.parseLong(v)).
                collect(Collectors.toList());
        if (EmptyCheckUtils.isEmpty(resultids)) {
            return;
        }
        // 调用后台计算服务
        doReCalTctrcRisk(resultids);
        // 获取风险
        List<Map<String, String>> tctrcResultMapList = queryTctrcResultMapList(getPageCache().get("orgid"),
                getPageCache().get("templatetype"),
                getPageCache().get("skssqq"),
                getPageCache().get("skssqz"));
        Map<String, Object> showDataMap = new HashMap<>(16);
        // haslicense is set to "1" without a license check, because this event comes only from
        // panel links that are rendered after a positive check.
        showDataMap.put("haslicense", "1");
        showDataMap.put("tctrcwarning", tctrcResultMapList);
        showDataMap.put("tctrcwarningsize", tctrcResultMapList.size());
        showDataMap.put("pageid", getView().getPageId());
        CustomControl control = (CustomControl) this.getControl(CUSTOM_CONTROL);
        Map<String, Object> map = new HashMap<>();
        map.put("data", showDataMap);
        StringBuilder sb = new StringBuilder();
        String pageId = getView().getPageId();
        // The ul id carries the page id, so several declaration pages open at once do not clash on
        // the client.
        sb.append("<ul id=\"").append("tctrcriskul_").append(pageId);
        if (tctrcResultMapList.size() == 0) {
            sb.append("\" class=\"riskContent")
                    .append(" contentno\"  >")
                    .append("<div class=\"contentimg\"></div>")
                    .append(ResManager.loadKDString("<div class=\"contentnotext\">优秀！暂无风险管控预警～</div>",
                            "TaxDeclarePlugin_16",
                            "taxc-bdtaxr-common"));
        } else {
            sb.append("\" class=\"riskContent" + "\"  >");
            // Each item id is the page id plus the list index. The link's tctrcresultid attribute
            // is what the jumptotctrcrisk event sends back.
            for (int i = 0; i < tctrcResultMapList.size(); i++) {
                Map<String, String> riskMap = tctrcResultMapList.get(i);
                sb.append("<li id=\"tctrcriskItem")
                        .append(pageId).append(i).append("\">")
                        .append("<div class=\"contentTitle\" >")
                        .append(riskMap.get("tctrcriskname"))
                        .append(" <a tctrcresultid=\"")
                        .append(riskMap.get("id"))
                        .append(ResManager.loadKDString(
                                "\" style=\" "
                                        + "text-decoration: underline;color:#0E5FD8;margin-left: 8px;cursor: "
                                        + "pointer; \" >查看详情</a> ",
                                "TaxDeclarePlugin_17", "taxc-bdtaxr-common"))
                        .append("</div>")
                        .append("<div class=\"content\">")
                        .append(riskMap.get("tctrcriskdesc"))
                        .append("</div>")
                        .append("</li>");
            }
        }
        sb.append("</ul>");
        map.put("tctrcriskinfohtml", sb.toString());
        map.put("tctrcriskinfos", 1);
        // 刷新control
        control.setData(map);
    }

    private void doReCalTctrcRisk(List<Long> resultids) {
        LocaleString relCalMsg = new LocaleString(
                ResManager.loadKDString("风险重算中，请稍等（5S）",
                        "TaxDeclarePlugin_18", "taxc-bdtaxr-common"));
        // A five-second loading mask is shown on the parent view before the recalculation service
        // is called with the result ids and this view.
        getView().getParentView().showLoading(relCalMsg, 5000);
        DispatchServiceHelper.invokeBizService("taxc", "tctrc", "TctrcRiskReCal", "riskReCal",
                new Object[] {
                        resultids, getView()
                });

    }

    /**
     * Opens the detail form that matches the result's risk type: "1" and "2" pick their own forms
     * and any other type gets the verify form. An unknown result id returns quietly, while a
     * non-numeric id throws NumberFormatException.
     */
    private void jumpToTctrcRisk(Map<String, String> argsMap) {
        // 根据预警项ID查询风险类型
        String resultid = argsMap.get("tctrcresultid");
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(resultid));
        DynamicObject result = QueryServiceHelper.queryOne("tctrc_risk_run_result", "risk.risktype",
                new QFilter[] {
                        qFilter
                });
        if (result == null) {
            return;
        }
        // 打开风险详情页面
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        String risktype = result.getString("risk.risktype");
        if ("1".equals(risktype)) {
            param.setFormId("tctrc_resultview_number");
        } else if ("2".equals(risktype)) {
            param.setFormId("tctrc_resultview_sampling");
        } else {
            param.setFormId("tctrc_resultview_verify");
        }
        customParams.put("resultid", Long.parseLong(resultid));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /**
     * 显示添加备注
     *
     * @param cellId
     */
    private void showAddRemark(String cellId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_remark");
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        // 注册回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_remark");
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出界面
        getView().showForm(showParameter);
    }

    /**
     * 显示单元格的历史详情
     *
     * @param cellId
     */
    private void showDetail(String cellId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_detail");
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        showParameter.setCustomParam("sbbid", getPageCache().get("sbbid"));
        // 注册回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_detail");
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出界面
        getView().showForm(showParameter);
    }

    /**
     * 展示选择基础数据页面
     *
     * @param argsMap
     */
    private void showBaseData(Map<String, String> argsMap) {
        CloseCallBack closeCallBack = new CloseCallBack(this, EVENT_SHOW_BASE_DATA);
        // Opens the list of the requested base-data entity. The callback action id is
        // EVENT_SHOW_BASE_DATA, which closedCallBack matches by prefix.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(argsMap.get(BASEDATA_ENTITY_ID), false, 2);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        setFilter(argsMap, listFilterParameter);
        showParameter.setListFilterParameter(listFilterParameter);
        // 注册回调
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出界面
        getView().showForm(showParameter);
    }

    /**
     * Narrows the base-data list to the right tax category and period. The type and dates are read
     * from the form's launch parameters, not from the page cache. For fjsf and any type containing
     * "zzs", the jmxzdm cell of row 1, 2 or 3 picks one of three surcharge types. For example,
     * cell tcvat_prepay_flzl_2_jmxzdm under zzsyjskb becomes jyffj, whose category, if
     * TaxDeductionConstant maps it, becomes the taxcategory filter.
     */
    private void setFilter(Map<String, String> argsMap, ListFilterParameter listFilterParameter) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String templatetype = customParams.get("templatetype").toString();
        String startDate = customParams.get("skssqq").toString();
        String endDate = customParams.get("skssqz").toString();
        if ("fjsf".equals(templatetype) || (StringUtils.isNotEmpty(templatetype) && templatetype.contains("zzs"))) {
            String cellid = argsMap.get("cellid");
            if ("tcvat_sb_fjsf_1_jmxzdm".equals(cellid) || "tcvat_prepay_flzl_1_jmxzdm".equals(cellid)) {
                templatetype = "cswhjss";
            }
            if ("tcvat_sb_fjsf_2_jmxzdm".equals(cellid) || "tcvat_prepay_flzl_2_jmxzdm".equals(cellid)) {
                templatetype = "jyffj";
            }
            if ("tcvat_sb_fjsf_3_jmxzdm".equals(cellid) || "tcvat_prepay_flzl_3_jmxzdm".equals(cellid)) {
                templatetype = "dfjyffj";
            }
        }

        if (null != TaxDeductionConstant.getMap().get(templatetype)) {
            QFilter cateGoryFilter = new QFilter("taxcategory", "=", TaxDeductionConstant.getMap().get(templatetype));
            listFilterParameter.getQFilters().add(cateGoryFilter);
        }
        // 只列出启用的数据
        if (argsMap.get(BASEDATA_ENTITY_ID).equals("tpo_taxdeduction")) {
            listFilterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
        }

        // A record qualifies when it starts on or before the period start and ends on or after the
        // period end, or has no end date. The or is grouped inside the end-date clause before the
        // and is applied. bd_country records are exempt from this period filter.
        QFilter periodFilter = new QFilter("startDate", "<=", DateUtils.stringToDate(startDate))
                .and(new QFilter("endDate", ">=", DateUtils.stringToDate(endDate)).or("endDate", "is null", null));
        if (!"bd_country".equals(argsMap.get(BASEDATA_ENTITY_ID))) {
            listFilterParameter.getQFilters().add(periodFilter);
        }
    }

    /**
     * Handles both dialog closes. For the remark dialog, a non-empty remark is stored for its
     * cell; an empty one leaves any earlier remark in place. For the base-data list, the first
     * selected row's primary key becomes the cell value through changeData, but only when it
     * differs from the current value in the formula data cache. That value is looked up by the
     * cell's storage key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnObj = event.getReturnData();
        if (null != returnObj && "bdtaxr_declare_remark".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            Map<String, String> remarkMap = TreeUtils.getCache(getPageCache(), CACHE_UPDATA_REMARK, Map.class);
            if (null == remarkMap) {
                remarkMap = new HashMap<>(16);
            }
            String cellId = (String) returnData.get("cellid");
            String remark = (String) returnData.get("remark");
            if (StringUtils.isNotEmpty(cellId) && StringUtils.isNotEmpty(remark)) {
                remarkMap.put(cellId, remark);
                TreeUtils.putCache(getPageCache(), CACHE_UPDATA_REMARK, remarkMap);
            }
        } else if (event.getActionId().startsWith(EVENT_SHOW_BASE_DATA) && returnObj != null) {
            String cellId = getPageCache().get("cellid");
            // 当前选择的
            ListSelectedRowCollection returnList = (ListSelectedRowCollection) returnObj;
            if (returnList != null && !returnList.isEmpty()) {
                ListSelectedRow row = returnList.get(0);
                Map<String, String> dataMap = CacheUtils.getInstance().getDataResult(getCache());
                Map<String, String> saveFieldMap = getAllFieldToSave();
                String saveCellId = saveFieldMap.get(cellId);
                String beforeValue = dataMap.get(saveCellId);
                // 前后数据不一样才保存
                if (!row.getPrimaryKeyValue().toString().equals(beforeValue)) {
                    String sheetId = getPageCache().get("sheetid");
                    changeData(cellId, row.getPrimaryKeyValue().toString(), sheetId);
                }
            }
        }

    }

    /**
     * 更新单元格数据
     *
     * @param cellId
     * @param value
     * @param sheetId
     */
    private void changeData(String cellId, String value, String sheetId) {
        Map<String, String> dataMap = TreeUtils.getCache(getPageCache(), CACHE_UPDATA_CELLID, Map.class);
        if (null == dataMap) {
            dataMap = new HashMap<>(16);
        }
        if (StringUtils.isNotEmpty(cellId)) {
            Map<String, EntityField> typeMap = TemplateUtilsOld.getAllFieldTypeToShow(getTemplateTables());
            if (null != typeMap.get(cellId)) {
                if ("Decimal".equals(typeMap.get(cellId).getFieldType()) || "Integer".equals(typeMap.get(cellId)
                        .getFieldType())) {
                    if (StringUtils.isNotBlank(value)) {
                        value = value.replaceAll(",", "");
                    } else {
                        value = "0";
                    }
                    value = TemplateUtilsOld.dataFormatPreSave(value, typeMap.get(cellId));
                }

                if (COMBO_CELLID.contains(cellId)) {
                    if (StringUtils.isNotBlank(value) && value.contains(",")) {
                        String[] split = value.split(",");
                        value = split[0];
                    }
                    if (StringUtil.isEmpty(value.trim())) {
                        value = "0";
                    }

                }
            }
            dataMap.put(cellId, value);

            // The template-type handler may adjust the updated-cell map. It runs before the map is
            // cached, so its changes are kept for saveClick.
            TaxDeclareDataHandlerFactory.createHandler(getPageCache().get("templatetype")).handleUpdateData(dataMap);

            TreeUtils.putCache(getPageCache(), CACHE_UPDATA_CELLID, dataMap);
            // 只为单元格计算而用
            Map<String, String> showAllMap = getAllFieldToSave();
            // The formula service is given the cell's storage key and the new value, and returns
            // recalculated values in storage form. changeToShow converts them to display keys and
            // formats, and the Velocity step adds the matching _title entries.
            Map<String, String> newData = FormulaService.cal(getCache(), showAllMap.get(cellId), value);
            Map<String, String> showData = changeToShow(newData);
            addVelocityTemplateDataToFormulaContent(showData, getPageCache().get("templatetype"), getPageCache().get(
                    "skssqq"), getPageCache().get("skssqz"));
            // 保存上次操作的sheetid
            if (sheetId != null) {
                getPageCache().put("sheetid", sheetId);
            }
            getPageCache().put("focus", cellId);
            String sheetName = getPageCache().get("sheetname");
            // The redraw always uses edit mode, whatever operation the page opened with. It also
            // refocuses the edited cell through the cached focus.
            refreshAll(getPageCache().get("orgid"), getPageCache().get("templatetype"), showData, sheetName, "edit",
                    getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"));
        }
    }

    /**
     * Checks the entered value against the cell's field metadata. The storage key must split into
     * exactly three '#' parts: entity id, row and field id. Text fields with a positive maximum
     * length are checked for length and Date fields for format; other types and unmapped cells
     * pass unchecked.
     */
    private void checkData(Map<String, String> argsMap) {
        Object cell = argsMap.get("cellid");
        Map<String, String> formulaKey = getAllFieldToSave();
        String[] array = null;
        if (null != formulaKey.get(cell)) {
            array = formulaKey.get(cell).split("#");
        }
        if (null != array && array.length == 3) {
            String matedata = array[0];
            String key = array[2];
            EntityInfo entity = MetadataUtil.getEntityById(matedata);
            Optional<EntityField> object = entity.getFieldList().stream().filter(e -> key.equals(e.getFieldId()))
                    .findFirst();
            // 长度及日期格式校验
            if (object.isPresent()) {
                EntityField entityField = object.get();
                String fieldType = entityField.getFieldType();
                if ("Text".equals(fieldType)) {
                    if (entityField.getMaxLength() > 0) {
                        checkLength(argsMap, entityField);
                    }
                } else if ("Date".equals(fieldType)) {
                    checkDateFormat(argsMap);
                }
            }

        }
    }

    /**
     * Length is counted in Java chars. An over-long value triggers a notification and is replaced
     * with "" in argsMap, so changeData stores an empty cell.
     */
    private void checkLength(Map<String, String> argsMap, EntityField entityField) {
        String value = argsMap.get("value");
        int maxLength = entityField.getMaxLength();
        int currentLength = value.length();
        if (currentLength > maxLength) {
            String msg = String.format(ResManager.loadKDString("“%1$s”不得超过%2$s字符", "TaxDeclarePlugin_19",
                            "taxc-bdtaxr-common"),
                    entityField.getFieldName(), maxLength);
            getView().showErrorNotification(msg);
            argsMap.put("value", "");
            return;
        }
    }

    /**
     * An unparseable date is reported and replaced with "" in argsMap, so the cell is cleared
     * instead of keeping bad text.
     */
    private void checkDateFormat(Map<String, String> argsMap) {
        String value = argsMap.get("value");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            df.parse(value);
        } catch (ParseException e) {
            String msg = String.format(
                    ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:yyyy-MM-dd", "TaxDeclarePlugin_20", "taxc-bdtaxr-common"), value);
            getView().showErrorNotification(msg);
            argsMap.put("value", "");
        }
    }

    /**
     * Builds a key of the form tax<name>_<org>_<type>_<start>_<end>. For example, the arguments x,
     * 1, t, s, e give "taxx_1_t_s_e".
     */
    private String getCacheKey(String name, String orgId, String type, String startData, String endData) {
        return String.format("tax%s_%s_%s_%s_%s", name, orgId, type, startData, endData);
    }

    /**
     * Turns the edited cells into history records and saves them. Prepay declarations (zzsyjskb)
     * can be saved only while the bill status is "A", and this check throws before anything is
     * written. A failed business check is shown on the parent view and returns false with nothing
     * saved. Attachments are saved and the risk task is sent whether or not any cell changed; only
     * attachment errors are logged and ignored.
     */
    @Override
    public boolean saveClick(IPageCache pageCache) {
        Map<String, String> updateMap = TreeUtils.getCache(pageCache, CACHE_UPDATA_CELLID, Map.class);
        String templatetype = pageCache.get("templatetype");
        // 预缴申报表非暂存状态不支持修改
        if (("zzsyjskb").equals(templatetype)) {
            boolean exists = QueryServiceHelper.exists("tcvat_prepay_declare_bill",
                    new QFilter[] {
                    new QFilter("id", "=", Long.parseLong(pageCache.get("sbbid"))),
                    new QFilter("billstatus", "=", "A")
            });

            if (!exists) {
                throw new KDBizException(ResManager.loadKDString("申报表非暂存状态，不支持修改。", "TaxDeclarePlugin_21",
                        "taxc-bdtaxr-common"));
            }
        }

        ArrayList<DynamicObject> hisList = new ArrayList<DynamicObject>();
        if (updateMap != null && !updateMap.isEmpty()) {
            Object[] checkData = checkBizData(updateMap);
            if (!(boolean) checkData[0]) {
                getView().getParentView().showErrorNotification((String) checkData[1]);
                return false;
            }
            Map<String, String> currMap = TreeUtils.getCache(pageCache, CACHE_CURRENT_DATA, Map.class);
            Map<String, String> remarkMap = TreeUtils.getCache(pageCache, CACHE_UPDATA_REMARK, Map.class);
            String templateType = getPageCache().get("templatetype");

            List<FormulaVo> formulas = QueryFormulaService.queryDBCellConfig(templateType, getPageCache().get(
                    "skssqq"), getPageCache().get(
                            "skssqz"), getPageCache().get("templateid"));

            Map<String, List<String>> basePkListMap = new HashMap<>();
            Map<String, List<String>> baseFieldListMap = new HashMap<>();
            Map<String, CellType> cellTypeMap = new HashMap<>();
            // Only cells with config type 2, 3, 4 or 5 that were edited get a CellType. Type 5
            // cells reference base data and gather per-entity select fields and primary keys. The
            // other types keep the code-to-text map that getItemName uses.
            for (FormulaVo formulaVo : formulas) {
                String celltype = formulaVo.getCellType();
                if (!"5".equals(celltype) && !"3".equals(celltype) && !"4".equals(celltype) && !"2".equals(celltype)) {
                    continue;
                } else {
                    String key = formulaVo.getFormulaKey().replace(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    if (updateMap.containsKey(key)) {
                        CellType cellType = new CellType();
                        cellType.setCellId(key);
                        cellType.setCellType(celltype);
                        Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());

                        if ("5".equals(celltype)) {
                            Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                            cellType.setBaseEntityId(cellTypeEntry.getKey());
                            cellType.setDisplayConfig(cellTypeEntry.getValue());
                            List<String> fieldList = TemplateShowUtils.parseBaseDataFieldList(formulaVo
                                    .getFormulaName());
                            List<String> selectFieldList = baseFieldListMap.getOrDefault(cellType.getBaseEntityId(),
                                    new ArrayList<String>());
                            // "id" is always selected, because results are keyed below by entity
                            // id plus record id.
                            fieldList.add("id");
                            for (String field : fieldList) {
                                if (!selectFieldList.contains(field)) {
                                    selectFieldList.add(field);
                                }
                            }
                            baseFieldListMap.put(cellType.getBaseEntityId(), selectFieldList);

                            // 旧值
                            String oldValue = null;
                            if (null != currMap) {
                                oldValue = currMap.get(key);
                            }
                            // Old and new primary keys of every type-5 cell of one entity are
                            // pooled, so a single query per entity returns both display texts.
                            List<String> pkList = basePkListMap.getOrDefault(cellType.getBaseEntityId(), new ArrayList<>
                                    ());
                            if (!StringUtils.isEmpty(StringUtils.trimToEmpty(oldValue))) {
                                pkList.add(oldValue);
                            }
                            // 新值
                            String newValue = updateMap.get(key);
                            if (!StringUtils.isEmpty(StringUtils.trimToEmpty(newValue))) {
                                pkList.add(newValue);
                            }
                            basePkListMap.put(cellType.getBaseEntityId(), pkList);
                        } else {
                            cellType.setItemMap(itemMap);
                        }
                        cellTypeMap.put(key, cellType);
                    }
                }
            }

            // 获取基础资料的值
            Map<String, DynamicObject> baseValueMap = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : basePkListMap.entrySet()) {
                List<Long> ids = new ArrayList<>(32);
                for (String str : entry.getValue()) {
                    // Collected keys are parsed with Long.valueOf, so each must be an integer
                    // string.
                    ids.add(Long.valueOf(str));
                }
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection resultCollection = QueryServiceHelper.query(entry.getKey(),
                        String.join(
                                ",",
                                baseFieldListMap.get(entry.getKey())),
                        new QFilter[] {
                                qFilter
                        });
                if (resultCollection != null) {
                    for (DynamicObject result : resultCollection) {
                        // The lookup key is the entity id followed by the record id, for example
                        // entity "e" with id 12 gives "e12".
                        String valIndex = entry.getKey() + result.getString("id");
                        baseValueMap.put(valIndex, result);
                    }
                }
            }

            Map<String, String> listTab = getTemplateTables();
            Map<String, EntityField> typeMap = TemplateUtilsOld.getAllFieldTypeToShow(listTab);

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
            RequestContext context = RequestContext.get();
            // One tctb_declare_his row is created per edited cell, holding the display cell id,
            // modifytype "2", the current user and time. Decimal values are stored without
            // thousands separators, so "1,000" and "1000" compare equal in the history.
            for (Map.Entry<String, String> entry : updateMap.entrySet()) {
                DynamicObject dObj = new DynamicObject(mainEntityType);
                dObj.set("sbbid", getPageCache().get("sbbid"));
                dObj.set("cellid", entry.getKey());
                dObj.set("modifytype", "2");
                String formatValue = TemplateUtilsOld.dataFormatPreSave(entry.getValue(), typeMap.get(entry.getKey()));
                if (null != typeMap.get(entry.getKey())
                        && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType())
                        && StringUtils.isNotBlank(formatValue)) {
                    formatValue = formatValue.replaceAll(",", "");
                }

                CellType cellType = cellTypeMap.get(entry.getKey());
                String originalvalue = null;
                if (null != currMap) {
                    originalvalue = currMap.get(entry.getKey());
                    if (null != typeMap.get(entry.getKey())
                            && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType())
                            && StringUtils.isNotBlank(originalvalue)) {
                        originalvalue = originalvalue.replaceAll(",", "");
                    }
                }
                // For base-data cells, the history shows the referenced record's display text, not
                // its id. A non-zero old value is looked up by its long form, so "12.00" finds the
                // record fetched as "12". Otherwise the raw string is used.
                if (cellType != null && "5".equals(cellType.getCellType())) {
                    BigDecimal origDec = BigDecimalUtil.toBigDecimal(originalvalue);
                    if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                        DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId()
                                + origDec.longValue());
                        dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(),
                                baseObj));
                    } else {
                        DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + originalvalue);
                        dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(),
                                baseObj));
                    }

                    BigDecimal tarDec = BigDecimalUtil.toBigDecimal(formatValue);
                    if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                        DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + tarDec.longValue());
                        dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(),
                                baseObj));
                    } else {
                        DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + formatValue);
                        dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(),
                                baseObj));
                    }
                } else if (cellType != null && cellType.getItemMap() != null) {
                    dObj.set("originalvalue", getItemName(originalvalue, cellType.getItemMap()));
                    dObj.set("targetvalue", getItemName(formatValue, cellType.getItemMap()));
                } else {
                    dObj.set("originalvalue", originalvalue);
                    dObj.set("targetvalue", formatValue);
                }
                if (remarkMap != null) {
                    dObj.set("remark", remarkMap.get(entry.getKey()));
                }
                dObj.set("modifierfield", context.getUserId());
                dObj.set("modifydatefield", new Date());
                hisList.add(dObj);
                // The current-data map gets the new values, so later saves compare against them.
                if (null != currMap) {
                    currMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // 有修改的才去更新
        if (!CollectionUtils.isEmpty(hisList)) {
            FormulaService.save(getCache());
            DynamicObject[] arrInsertDobj = new DynamicObject[hisList.size()];
            arrInsertDobj = hisList.toArray(arrInsertDobj);
            SaveServiceHelper.save(arrInsertDobj);

            // 修改申报表是否修改状态
            DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(Long.parseLong(pageCache.get("sbbid")),
                    "tcvat_nsrxx");
            if (declareMain != null) {
                declareMain.set("ismodified", 1);
                SaveServiceHelper.update(declareMain);
            }
            if ("zzsyjskb".equals(templatetype)) {
                DynamicObject prePayBill = BusinessDataServiceHelper.loadSingle(
                        Long.parseLong(pageCache.get("sbbid")),
                        "tcvat_prepay_declare_bill");
                if (prePayBill != null) {
                    prePayBill.set("ismodified", 1);
                    SaveServiceHelper.update(prePayBill);
                }
            }

        }

        try {
            String ssbId = getPageCache().get("sbbid");
            saveAttachment(ssbId, templatetype);
        } catch (Exception e) {
            LOGGER.error("save attachments error", e);
        }

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(Long.parseLong(pageCache.get("orgid")));
        requestModel.setTemplateType(pageCache.get("templatetype"));
        requestModel.setSkssqq(pageCache.get("skssqq"));
        requestModel.setSkssqz(pageCache.get("skssqz"));
        // 保存后风险计算
        sendRiskCalRealTimeTask(requestModel, updateMap, new HashMap<>());
        return true;
    }

    /**
     * Returns {Boolean ok, String message}, which starts as {true, ""}. For tvpt, the vehicle
     * serial number must not already be used by another declaration (a different sbbid) of the
     * same org in the type's main table. For other types, an agent ID number from the
     * general-taxpayer cell, or from the small-scale cell when the first is blank, fails at six
     * characters or fewer. Above 50 characters it throws KDBizException instead of returning.
     */
    private Object[] checkBizData(Map<String, String> updateMap) {
        // 检查编辑的行数据是否符合业务规则
        String type = getPageCache().get("templatetype");
        Object[] result = new Object[] {
                Boolean.TRUE, ""
        };
        // 合并申报车船税修改车架号检查
        if ("tvpt".equals(type)) {
            String carserialno = updateMap.get("tcret_clgzs_zb_1_carserialno");
            if (StringUtil.isNotEmpty(carserialno)) {
                String org = getPageCache().get("orgid");
                String id = getPageCache().get("sbbid");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcret_clgzs_zb", "sbbid",
                        new QFilter("carserialno", "=", carserialno).and("sbbid", "!=", id)
                                .toArray());
                List<Long> sbbid = dynamicObjects.stream().map(a -> a.getString("sbbid"))
                        .filter(b -> StringUtil.isNotEmpty(b)).map(Long::valueOf).collect(Collectors.toList());
                if (sbbid.size() > 0) {
                    String mainTable = TemplateUtilsOld.getMainTable(type);
                    QFilter[] qFilters = new QFilter("org", "=", Long.valueOf(org)).and("id", "in", sbbid)
                            .toArray();
                    DynamicObjectCollection sbbs = QueryServiceHelper.query(mainTable, "id", qFilters);
                    if (EmptyCheckUtils.isNotEmpty(sbbs)) {
                        result[0] = Boolean.FALSE;
                        result[1] = ResManager.loadKDString("系统中已存在该组织与车架号的申报表！", "TaxDeclarePlugin_22",
                                "taxc-bdtaxr-common");
                    }
                }
            }
            // 申报主表经办人身份证件号码长度校验
        } else if (updateMap != null) {
            String ybnsrJbrsfz = updateMap.get("tcvat_ybnsr_zb_5_jbrysfzjhm");
            String xgmJbrsfz = updateMap.get("tcvat_xgm_zb_7_jbrysfzjhm");
            String jbrsfzjhm = ybnsrJbrsfz;
            if (StringUtils.isBlank(jbrsfzjhm)) {
                jbrsfzjhm = xgmJbrsfz;
            }
            if (StringUtils.isNotBlank(jbrsfzjhm)) {
                if (jbrsfzjhm.length() <= 6) {
                    result[0] = Boolean.FALSE;
                    result[1] = ResManager.loadKDString("经办人员身份证件号码小于6位，请确认。", "TaxDeclarePlugin_23", "taxc-bdtaxr" +
                            "-common");
                } else if (jbrsfzjhm.length() > 50) {
                    throw new KDBizException(ResManager.loadKDString("经办人员身份证件号码长度大于50位",
                            "TaxDeclarePlugin_24",
                            "taxc-bdtaxr-common"));
                }
            }
        }

        return result;
    }

    /**
     * 加载申报表数据
     */
    private void loadDeclare(String org, String templateType, String sheetName, String operation, String skssqq,
                             String skssqz, boolean refresh) {
        // 页面初始化
        Map<String, String> dataMap = queryData(org, templateType, skssqq, skssqz, refresh);
        refreshAll(org, templateType, dataMap, sheetName, operation, skssqq, skssqz);
        String sbbid = dataMap.getOrDefault("tcvat_nsrxx#1#id", "-1");
        // 附件下载和编辑控制
        showAttachment(sbbid, operation, templateType);
    }

    /**
     * Rebuilds the whole control payload: template, display data, formula warnings and risk items.
     * The org, period and type are written into the shared cache before checkFormula, because the
     * checks read their context from there. Both warning lists are also saved as risk items of the
     * declaration and, where it applies, of the draft. Elapsed time is logged.
     */
    @SuppressWarnings("unchecked")
    private void refreshAll(String org, String templateType, Map<String, String> dataMap, String sheetName,
                            String operation, String skssqq, String skssqz) {
        long start = System.currentTimeMillis();
        // 刷新模板及数据

        Map<String, Object> map = createCustomDataMap(dataMap, sheetName, operation);
        Map<String, Object> showDataMap = (Map<String, Object>) map.get("data");
        String id = dataMap.getOrDefault("tcvat_nsrxx#1#id", "-1");
        // 添加预警信息
        getCache().put("orgid", org);
        getCache().put("startDate", skssqq);
        getCache().put("endDate", skssqz);
        getCache().put("formulaType", templateType);
        List<Map<String, String>> checkFormulaList = FormulaService.checkFormula(getCache());
        showDataMap.put("riskwarning", checkFormulaList);
        showDataMap.put("riskwarningSize", checkFormulaList.size());
        boolean isnothaslicense = LicenseCheckServiceHelper.check(org,
                null, "tctrc");
        List<Map<String, String>> tctrcResultMapList = new ArrayList<>();
        // Risk items are queried only when the license check returns false; otherwise an empty
        // list is sent with haslicense "0".
        if (!isnothaslicense) {
            tctrcResultMapList = queryTctrcResultMapList(org, templateType, skssqq, skssqz);
            showDataMap.put("haslicense", "1");
            showDataMap.put("tctrcwarning", tctrcResultMapList);
            showDataMap.put("tctrcwarningsize", tctrcResultMapList.size());
        } else {
            showDataMap.put("haslicense", "0");
            showDataMap.put("tctrcwarning", tctrcResultMapList);
            showDataMap.put("tctrcwarningsize", tctrcResultMapList.size());
        }

        new DeclareService().saveRiskItem(id, checkFormulaList, tctrcResultMapList, DeclareService.ALL_RISK);
        saveDraftRiskItem(id, checkFormulaList, tctrcResultMapList);
        CustomControl control = (CustomControl) this.getControl(CUSTOM_CONTROL);
        control.setData(map);

        LOGGER.info("TaxDeclarePlugin.refresh:" + (System.currentTimeMillis() - start));
    }

    /**
     * Saves the risk items to a draft only when the template type is a draft risk type and a
     * draftTable parameter was passed.
     */
    private void saveDraftRiskItem(String id, List<Map<String, String>> checkFormulaList,
                                   List<Map<String, String>> tctrcResultMapList) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftTable = (String) customParams.get("draftTable");
        String templatetype = (String) customParams.get("templatetype");
        if (DraftService.DRAFT_RISK_TYPES.contains(templatetype) && draftTable != null) {
            String draftId = (String) customParams.get("draftId");
            new DraftService().saveRiskItem(draftTable, draftId, id, checkFormulaList, tctrcResultMapList, DeclareService.ALL_RISK);
        }
    }

    /**
     * 查询风险预警项
     *
     * @param org
     * @param templateType
     * @param skssqq
     * @param skssqz
     * @return
     */
    private List<Map<String, String>> queryTctrcResultMapList(String org, String templateType, String skssqq, String
            skssqz) {
        List<Map<String, String>> resultList = new ArrayList<>(10);
        String templateTypeId = queryTemplateTypeIdByNumber(templateType);
        QFilter qFilter = new QFilter("risk.sbbtype.fbasedataid", "=", templateTypeId);
        QFilter qFilter6 = new QFilter("risk.issbshow", "=", BooleanEnum.YES.getCode());
        QFilter qFilter1 = new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqq)));
        QFilter qFilter2 = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(skssqz)));
        QFilter qFilter3 = new QFilter("rlevel.id", "in", Arrays.asList(1, 2, 3));
        QFilter qFilter4 = new QFilter("status", "in", Arrays.asList("0", "2"));
        qFilter4.or(new QFilter("status", "=", "1").and(new QFilter("dealresult", "=", "3")));
        QFilter qFilter5 = new QFilter("runorg.id", "=", Long.parseLong(org));
        LOGGER.info("params org:+" + org + "+templateTypeId:" + templateTypeId + "skssqq:"
                + skssqq + "skssqz:" + skssqz);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_handle_list",
                "id,risk.name,risk.number,riskdesc",
                new QFilter[] {
                        qFilter, qFilter1, qFilter2, qFilter3,
                        qFilter4, qFilter5, qFilter6
                });
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            LOGGER.info("size:0");
            return resultList;
        }
        LOGGER.info("size:" + dynamicObjects.length);
        return Arrays.stream(dynamicObjects)
                .map(TaxDeclarePlugin::createTctrcMap)
                .collect(Collectors.toList());
    }

    /**
     * 根据编码查询模板类型id
     *
     * @param templateType
     * @return
     */
    private String queryTemplateTypeIdByNumber(String templateType) {
        QFilter qFilter = new QFilter("number", "=", templateType);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_template_type",
                "id", new QFilter[] {
                        qFilter
                });
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type未查询到记录", "TaxDeclarePlugin_25",
                            "taxc-bdtaxr-common"),
                            templateType));
        }
        if (dynamicObjects.length != 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type查询到多条记录", "TaxDeclarePlugin_26",
                                    "taxc-bdtaxr-common"),
                            templateType));
        }
        return dynamicObjects[0].getString("id");
    }

    /**
     * Builds one risk panel entry: the handle id, the risk name inside a localized "%s异常" pattern,
     * and the description.
     */
    private static Map<String, String> createTctrcMap(DynamicObject dynamicObject) {
        Map<String, String> tctrcMap = new HashMap<>(16);
        tctrcMap.put("id", dynamicObject.getString("id"));
        tctrcMap.put("tctrcriskname",
                String.format(ResManager.loadKDString("%s异常", "TaxDeclarePlugin_27", "taxc-bdtaxr-common"),
                        dynamicObject
                                .getString(
                                        "risk.name")));
        tctrcMap.put("tctrcriskdesc", dynamicObject.getString("riskdesc"));
        return tctrcMap;
    }

    /**
     * 根据模板类型和当前时间获取从模板维护中获取模版
     *
     * @return
     */
    private String getTemplateId() {

        String templateType = getPageCache().get("templatetype");
        // 从模板维护获取模版
        String skssqq = getPageCache().get("skssqq");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        String orgid = getPageCache().get("orgid");
        DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, orgid, startDate, startDate);
        if (null != template && StringUtils.isNotEmpty(template.getString("content_tag"))) {
            return template.getString("id");
        }

        LOGGER.info("TaxDeclarePlugin.getTemplate:申报表模板为空，模板类型:" + templateType);
        getView().getParentView().showErrorNotification(
                ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePlugin_6",
                        "taxc-bdtaxr-common"));
        getView().sendFormAction(getView().getParentView());
        return null;
    }

    /**
     * 根据模板ID生成申报表模板html
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private String getTemplate(String sheetName, String editFlag) {
        String templateType = getPageCache().get("templatetype");
        String cacheKey = "TEMPLATE_" + editFlag + templateType + sheetName;
        String templateHtml = "";

        // 从模板维护获取模版
        String skssqq = getPageCache().get("skssqq");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        DynamicObject template = null;
        if (StringUtils.isNotEmpty(getPageCache().get("templateid"))) {
            template = TemplateUtilsOld.getTemplateObjectById(templateType, getPageCache().get("templateid"));
        }
        if (null != template && StringUtils.isNotEmpty(template.getString("content_tag"))) {
            List<BasePointInfo> floatBasePointList = new ArrayList<>();
            String json = template.getString("content_tag");
            Map<String, EntityField> fieldMap = TemplateUtilsOld.getAllEntityShow(getTemplateTables());
            List<Sheet> sheets = new ArrayList<>();
            if (StringUtils.isNotBlank(sheetName)) {
                String[] sheetNames = sheetName.split(",");
                for (String itemSheet : sheetNames) {
                    sheets.addAll(SpreadUtils.getSheets(json, itemSheet));
                }
            } else {
                sheets.addAll(SpreadUtils.getSheets(json, sheetName));
            }

            // 设置是否显示预警和备注
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // These flags are true only when the parameter is exactly "false". They are passed
            // negated, so warnings and remarks are shown unless explicitly turned off.
            boolean needWarn = Boolean.FALSE.toString().equals((String) customParams.get("needwarn"));
            boolean needRemark = Boolean.FALSE.toString().equals((String) customParams.get("needremark"));

            Map<String, FormulaVo> cellTypeMap = FormulaService.queryCellConfig(templateType, DateUtils.format(
                    startDate), DateUtils.format(
                            startDate), getPageCache().get("templateid"));
            templateHtml = TemplateShowUtils.buildSbbHtml(sheets, fieldMap, cellTypeMap, editFlag, "{PAGE_ID}",
                    !needWarn, !needRemark, floatBasePointList);

            // 缓存模板html
            TreeUtils.putCache(getCache(), cacheKey, templateHtml);
        } else {
            LOGGER.info("TaxDeclarePlugin.getTemplate:申报表模板为空，模板类型:" + templateType);
            getView().getParentView().showErrorNotification(
                    ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePlugin_6",
                            "taxc-bdtaxr-common"));
            getView().sendFormAction(getView().getParentView());
        }

        return templateHtml.replace("{PAGE_ID}", getView().getPageId());
    }

    /**
     * Returns the distinct cell ids that have history rows for this declaration. The read-mode
     * payload sends them so the client can mark changed cells. A null sbbid gives an empty list.
     */
    private List<String> queryHasHisCell() {
        String sbbid = getPageCache().get("sbbid");
        List<String> cellIdList = new ArrayList<>();
        if (sbbid != null) {
            QFilter qFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_declare_his", "cellid",
                    new QFilter[] {
                            qFilter
                    });
            for (DynamicObject obj : collection) {
                String cellid = obj.getString("cellid");
                if (!cellIdList.contains(cellid)) {
                    cellIdList.add(cellid);
                }
            }
        }
        return cellIdList;
    }

    /**
     * 查询报表数据
     *
     * @param org
     * @param templateType
     * @param skssqq
     * @param skssqz
     * @return
     */
    private Map<String, String> queryData(String org, String templateType, String skssqq, String skssqz,
                                          boolean refresh) {
        IPageCache cache = getCache();
        Map<String, String> valueMap = FormulaService.query(cache, templateType, org, skssqq, skssqz, refresh);
        // refresh重置为false
        getPageCache().put("refresh", String.valueOf(Boolean.FALSE));
        getPageCache().put("sbbid", valueMap.get("tcvat_nsrxx#1#id"));
        Map<String, String> data = changeToShow(valueMap);
        addVelocityTemplateDataToFormulaContent(data, templateType, skssqq, skssqz);

        // 存储当前数据
        TreeUtils.putCache(getPageCache(), CACHE_CURRENT_DATA, data);

        // 风险计算
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(Long.parseLong(cache.get("orgid")));
        requestModel.setTemplateType(cache.get("templatetype"));
        requestModel.setSkssqq(cache.get("skssqq"));
        requestModel.setSkssqz(cache.get("skssqz"));
        sendRiskCalRealTimeTask(requestModel, new HashMap<>(), new HashMap<>());
        return data;
    }

    /**
     * 将数据转为展示数据
     *
     * @param srcMap
     * @return
     */

    private Map<String, String> changeToShow(Map<String, String> srcMap) {
        Map<String, String> listTab = getTemplateTables();
        Map<String, String> showAllMap = TemplateUtilsOld.getAllFieldToShow(listTab);
        Map<String, EntityField> typeMap = TemplateUtilsOld.getAllFieldTypeToShow(listTab);
        Map<String, String> dataMap = new HashMap<>(16);
        Set<Map.Entry<String, String>> entrySet = srcMap.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        Set<String> excludeFields = excludeField();
        Set<String> excludeFields2 = excludeField2();
        Set<String> excludeField3 = excludeField3();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            String newkey = showAllMap.getOrDefault(ent.getKey(), ent.getKey());
            if (excludeFields.contains(ent.getKey())) {
                String value = new BigDecimal(ent.getValue()).toBigInteger().toString();
                dataMap.put(newkey, value);
            } else if (excludeFields2.contains(ent.getKey())) {
                BigDecimal value = new BigDecimal(ent.getValue());
                String text = String.format("%s%%", value.multiply(new BigDecimal("100")).setScale(2,
                        BigDecimal.ROUND_HALF_UP));
                dataMap.put(newkey, text);
            } else if (zeroNoDisplay().contains(ent.getKey())) {
                if (null != ent.getValue() && !StringUtils.equalsIgnoreCase("0", ent.getValue())) {
                    dataMap.put(newkey, TemplateUtilsOld.dataFormat(ent.getValue(), typeMap.get(newkey)));
                } else {
                    dataMap.put(newkey, "");
                }
            } else {
                if (excludeField3.contains(ent.getKey())) {
                    dataMap.put(newkey, TemplateUtilsOld.defaultDataFormat(ent.getValue(), typeMap.get(newkey)));
                    continue;
                }
                // 将数据使用typeMap格式化
                dataMap.put(newkey, TemplateUtilsOld.dataFormat(ent.getValue(), typeMap.get(newkey)));
            }
        }
        return dataMap;
    }

    /**
     * Lists a107041 rows 4 to 32, minus rows 10, 13 and 30 (which excludeField2 shows as
     * percentages), in column hj. It adds a107042 rows 1, 2, 3, 6, 7, 10, 11 and 22 in column je.
     * Each key is built with both separators, for example tccit_qysds_a107041#4#hj and
     * tccit_qysds_a107041_4_hj, giving 68 keys.
     */
    private Set<String> excludeField3() {
        String table = "tccit_qysds_a107041";
        String column = "hj";
        List<String> rows = IntStream.range(4, 33)
                .boxed()
                .filter(s -> !Lists.newArrayList(10, 13, 30).contains(s))
                .map(s -> s.toString())
                .collect(Collectors.toList());
        Set<String> excludeFields = Lists.newArrayList("#", "_")
                .stream()
                .flatMap(flag ->
                        rows.stream().map(row -> table + flag + row + flag + column)
                )
                .collect(Collectors.toSet());

        String table2 = "tccit_qysds_a107042";
        String column2 = "je";
        List<String> rows2 = Lists.newArrayList("1", "2", "3", "6", "7", "10", "11", "22");
        Set<String> excludeFields2 = Lists.newArrayList("#", "_")
                .stream()
                .flatMap(flag ->
                        rows2.stream().map(row -> table2 + flag + row + flag + column2)
                )
                .collect(Collectors.toSet());

        excludeFields.addAll(excludeFields2);
        return excludeFields;
    }

    /**
     * The four keys are built only with '#', so they match only storage-form source keys.
     */
    private Set<String> zeroNoDisplay() {
        Set<String> result = Sets.newHashSet("tccit_qysds_a000000" + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE
                + "sbssqnd", "tccit_qysds_a000000" + SPLIT_STRING_SAVE + "1"
                        + SPLIT_STRING_SAVE + "ssqxynd", "tccit_qysds_a000000" + SPLIT_STRING_SAVE
                        + "1" + SPLIT_STRING_SAVE + "zsbh1",
                "tccit_qysds_a000000"
                        + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE + "zsbh2");
        return result;
    }

    /**
     * Like zeroNoDisplay, these three keys use only the '#' form.
     */
    private Set<String> excludeField2() {
        Set<String> result = Sets.newHashSet("tccit_qysds_a107041" + SPLIT_STRING_SAVE + "10" + SPLIT_STRING_SAVE
                + "hj", "tccit_qysds_a107041" + SPLIT_STRING_SAVE + "13" + SPLIT_STRING_SAVE + "hj",
                "tccit_qysds_a107041" + SPLIT_STRING_SAVE + "30" + SPLIT_STRING_SAVE + "hj");
        return result;
    }

    /**
     * Builds row 1 keys of a105040 for the six period fields in both separator forms, for example
     * tccit_qysds_a105040#1#qwnd, giving 12 keys.
     */
    private Set<String> excludeField() {
        String table = "tccit_qysds_a105040";
        String column = "1";
        ArrayList<String> rows = Lists.newArrayList("qwnd", "qsind", "qsand", "qend", "qynd", "bn");
        Set<String> excludeFields = Lists.newArrayList("#", "_")
                .stream()
                .flatMap(flag ->
                        rows.stream().map(row -> table + flag + column + flag + row)
                )
                .collect(Collectors.toSet());
        return excludeFields;
    }

    /**
     * 获取保存的字段
     *
     * @return
     */
    private Map<String, String> getAllFieldToSave() {
        String templateType = getPageCache().get("templatetype");
        Map<String, String> saveFieldMap = TreeUtils.getCache(getCache(), "AllFieldToSave" + templateType, Map.class);
        if (saveFieldMap == null) {
            saveFieldMap = TemplateUtilsOld.getAllFieldToSave(getTemplateTables());
            TreeUtils.putCache(getCache(), "AllFieldToSave" + templateType, saveFieldMap);
        }
        return saveFieldMap;
    }

    /**
     * Assembles the control payload. Tax rates are adjusted in the incoming data, which is then
     * converted for display and given base-data texts, and the type handler can change it for the
     * current mode. The sheet id sent is "tab-item-content" plus the page id plus the cached sheet
     * id. Only read mode adds the hisCells list of {id: cellId} entries.
     */
    private Map<String, Object> createCustomDataMap(Map<String, String> dataMap, String sheetName, String operation) {
        Map<String, Object> map = new HashMap<>(16);
        String sheetId = getPageCache().get("sheetid");
        String templateType = getPageCache().get("templatetype");
        TemplateUtilsOld.handleTaxRateOnFormShowByTypeAndField(templateType, dataMap);
        // 转为展示数据
        Map<String, String> showData = changeToShow(dataMap);
        // 查询基础资料的显示文本
        queryBaseData(showData);

        TaxDeclareDataHandlerFactory.createHandler(templateType).handleShowData(showData, operation);

        String template = getTemplate(sheetName, operation);
        map.put("template", template);
        map.put("operation", operation);
        map.put("sheetid", "tab-item-content" + getView().getPageId() + sheetId);
        map.put("focus", getPageCache().get("focus"));
        map.put("pageid", getView().getPageId());

        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.putAll(showData);
        map.put("data", showDataMap);
        // 查询所有有变更记录的单元格
        if ("read".equals(operation)) {
            // 增加有变更记录的单元格
            List<String> hisCellList = queryHasHisCell();
            List<Map<String, String>> list = new ArrayList<>(hisCellList.size());
            for (String str : hisCellList) {
                Map<String, String> m = new HashMap<>();
                m.put("id", str);
                list.add(m);
            }
            map.put("hisCells", list);
        }
        return map;
    }

    /**
     * Adds display entries for option and base-data cells (config types 3, 4 and 5) that have a
     * value. Type 3 adds key+value to value for each comma-separated item; type 4 does the same
     * but appends a random UUID to the value. Type 5 first falls back to the cell's jsmsextval
     * text, then collects primary keys per entity and cell. Its records are fetched and their
     * display text is written under key_text.
     */
    private void queryBaseData(Map<String, String> showData) {
        long start = System.currentTimeMillis();
        Map<String, List<String>> pkListMap = new HashMap<>();
        Map<String, List<String>> basePkCellListMap = new HashMap<>();
        Map<String, List<String>> baseSelectFieldMap = new HashMap<>();
        Map<String, String> displayPopMap = new HashMap<>();
        String templateType = getPageCache().get("templatetype");
        Map<String, FormulaVo> cellTypeMap = new HashMap<>();
        List<FormulaVo> formulas = QueryFormulaService.queryDBCellConfig(templateType, getPageCache().get(
                "skssqq"), getPageCache().get(
                        "skssqz"),
                getPageCache().get("templateid"));
        for (FormulaVo formulaVo : formulas) {
            String celltype = formulaVo.getCellType();
            if (!"3".equals(celltype) && !"4".equals(celltype) && !"5".equals(celltype)) {
                continue;
            }
            cellTypeMap.put(formulaVo.getFormulaKey().replace(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW), formulaVo);
        }

        for (Map.Entry<String, FormulaVo> entry : cellTypeMap.entrySet()) {
            String key = entry.getKey();
            String text = showData.get(key);
            if (StringUtils.isEmpty(StringUtils.trimToEmpty(text))) {
                continue;
            }
            FormulaVo formulaVo = cellTypeMap.get(key);
            String celltype = formulaVo.getCellType();
            if (!"3".equals(celltype) && !"4".equals(celltype) && !"5".equals(celltype)) {
                continue;
            }
            if ("3".equals(celltype)) {
                String[] strs = text.split(",");
                for (String s : strs) {
                    showData.put(key + s, s);
                }
            }
            if ("4".equals(celltype)) {
                String[] strs = text.split(",");
                for (String s : strs) {
                    showData.put(key + s, s + UUID.randomUUID());
                }

            } else if ("5".equals(celltype)) {
                // 以基础资料表名和单元格id作为键，汇总主键、查询字段和显示配置
                Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());

                if (!itemMap.isEmpty()) {
                    Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                    // The grouping key joins entity and cell id with "&". Each cell therefore gets
                    // its own key list and display configuration even when several cells read the
                    // same entity.
                    String baseId = cellTypeEntry.getKey() + "&" + key;
                    String basetext = cellTypeEntry.getValue();
                    String valIndex = baseId + text;
                    List<String> cellList = basePkCellListMap.getOrDefault(baseId, new ArrayList<String>());
                    showData.put(key + SPLIT_STRING_SHOW + "text", showData.get(key + "jsmsextval"));
                    // 基础资料的表名下的字段有多个单元格使用
                    cellList.add(key);
                    basePkCellListMap.put(valIndex, cellList);
                    // 去重的pk放入map，因放pkmap的key含有单元格和表名，所以不同表和单元格都有值
                    List<String> pkList = pkListMap.getOrDefault(baseId, new ArrayList<>());
                    if (!pkList.contains(text)) {
                        pkList.add(text);
                    }
                    List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(basetext);
                    baseSelectFieldMap.put(baseId, selectFieldList);
                    pkListMap.put(baseId, pkList);
                    displayPopMap.put(key, basetext);
                }
            }
        }

        // 查询基础资料，相同表和主键只查询一次
        Map<String, DynamicObjectCollection> mapResult = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : pkListMap.entrySet()) {
            // Ids go through BigDecimal, so a stored "12.00" is queried as 12. Groups with the
            // same table and id list share one query through mapResult.
            List<Long> list = entry.getValue().stream().map(s -> new BigDecimal(s).longValue()).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", list);
            List<String> fieldList = baseSelectFieldMap.get(entry.getKey());
            String table = entry.getKey().split("&")[0];
            String mapKey = table + String.valueOf(list);
            DynamicObjectCollection resultCollection = mapResult.get(mapKey);
            if (null == resultCollection) {
                resultCollection = QueryServiceHelper.query(table, String.join(",", fieldList),
                        new QFilter[] {
                                qFilter
                        });
                mapResult.put(mapKey, resultCollection);
            }

            if (resultCollection != null) {
                for (DynamicObject result : resultCollection) {
                    String valIndex = entry.getKey() + result.getString("id");
                    List<String> cellList = basePkCellListMap.get(valIndex);
                    // 基础资料id带小数位时按小数形式再取一次
                    if (cellList == null) {
                        cellList = basePkCellListMap.get(valIndex + ".00");
                    }
                    // 将不同单元格的单元格内容显示到前端
                    for (String key : cellList) {
                        String display = displayPopMap.get(key);
                        if (null == display) {
                            continue;
                        }
                        showData.put(key + SPLIT_STRING_SHOW + "text", TemplateShowUtils.getDisplayText(display,
                                result));
                    }
                }
            }
        }

        LOGGER.info("TaxDeclarePlugin.queryBaseData:" + (System.currentTimeMillis() - start));
    }

    // 用来处理多选的下拉框
    private String getItemName(String value, Map<String, String> itemMap) {
        if (value == null || itemMap == null) {
            return null;
        }
        String[] strs = value.split(",");
        StringBuilder sb = new StringBuilder();
        int size = itemMap.size();
        for (String str : strs) {
            String text = itemMap.get(str);
            if (size == 1 && itemMap.containsKey(str) && StringUtils.isEmpty(text)) {
                sb.append(ResManager.loadKDString("选择", "TaxDeclarePlugin_13", "taxc-bdtaxr-common"));
            } else if (!StringUtils.isEmpty(text)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * 从哪里取缓存，有的页面需要使用父页面的缓存
     *
     * @return
     */
    private IPageCache getCache() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String ParentCache = (String) customParams.get("ParentCache");
        if (Boolean.TRUE.toString().equals(ParentCache)) {
            String parentpageId = (String) customParams.get("rootPageId");
            IFormView parentView = getView().getParentView();
            if (StringUtils.isNotEmpty(parentpageId)) {
                parentView = getView().getView(parentpageId);
            }
            return parentView.getService(IPageCache.class);
        } else {
            return getPageCache();
        }
    }

    /**
     * Unlike most lookups, the table map is kept in this page's own cache, not in the shared one
     * from getCache.
     */
    private Map<String, String> getTemplateTables() {
        Map<String, String> map = TreeUtils.getCache(getPageCache(), CACHE_TEMPLATE_TABLE_LIST, Map.class);
        if (map == null) {
            String templateType = getPageCache().get("templatetype");
            // 获取模版对应的表
            map = TemplateUtilsOld.queryEntityByTypeId(templateType);
            TreeUtils.putCache(getPageCache(), CACHE_TEMPLATE_TABLE_LIST, map);
        }
        return map;
    }

    /**
     * Adds a _title entry for each configured cell that has a content text. The content is treated
     * as a Velocity template and evaluated against the current display data. Decimal values are
     * first stripped of thousands separators, so the template sees plain numbers. The output is
     * parsed as a JSON map and merged into data. Errors in evaluation or parsing are only logged,
     * so data may get no titles.
     */
    private void addVelocityTemplateDataToFormulaContent(Map<String, String> data, String templateType, String skssqq,
                                                         String skssqz) {
        // 查询单元格配置
        Map<String, FormulaVo> cellTypeMap = FormulaService.queryCellConfig(templateType, skssqq, skssqz, getPageCache()
                .get("templateid"));
        // 存储当前显示的数据的Context
        Map<String, Object> convertMap = TemplateShowUtils.convertMap(data);
        // 模板的数据
        Map<String, String> listTab = getTemplateTables();
        Map<String, EntityField> typeMap = TemplateUtilsOld.getAllFieldTypeToShow(listTab);
        for (Map.Entry<String, Object> entry : convertMap.entrySet()) {
            if (null != typeMap.get(entry.getKey())
                    && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType())) {
                Object value = entry.getValue();
                if (StringUtils.isNotBlank(value)) {
                    value = value.toString().replaceAll(",", "");
                    convertMap.put(entry.getKey(), value);
                }
            }
        }
        VelocityContext context = new VelocityContext(convertMap);

        // velocity变量解析
        StringWriter stringWriter = new StringWriter();
        try (Reader reader = getReader(cellTypeMap, data)) {
            Velocity v = new Velocity();
            // Velocity.evaluate(Context, Writer, String, Reader) is found and invoked by
            // reflection on a Velocity instance; "mystring" is passed as the log tag.
            Method evaluate = v.getClass().getDeclaredMethod("evaluate", Context.class, Writer.class, String.class,
                    Reader.class);
            evaluate.invoke(v, context, stringWriter, "mystring", reader);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        // 解析结果放入数据
        try {
            LOGGER.info("mystring:" + stringWriter);
            Map<String, String> velocityMap = (Map<String, String>) JSONObject.parse(stringWriter.toString());
            data.putAll(velocityMap);
        } catch (Exception e) {
            LOGGER.error("json parse error:" + e.getMessage());
        }
    }

    /**
     * Builds the JSON-shaped text that Velocity evaluates, one "key_title":"content" pair per
     * configured cell whose display key has a value in data. The content is inserted without
     * escaping, so any quotes it contains become part of the JSON text. With no qualifying cell
     * the result is "{}".
     */
    public Reader getReader(Map<String, FormulaVo> cellTypeMap, Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Map.Entry<String, FormulaVo> entry : cellTypeMap.entrySet()) {
            FormulaVo formulaVo = entry.getValue();
            if (StringUtils.isNotEmpty(formulaVo.getContent()) && StringUtils.isNotEmpty(formulaVo.getFormulaKey())) {
                String showFormulaKey = formulaVo.getFormulaKey().replace(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                if (null != data.get(showFormulaKey)) {
                    sb.append('"').append(showFormulaKey).append("_title\":\"").append(formulaVo.getContent()).append(
                            "\",");
                }
            }
        }
        sb.append('}');
        return new StringReader(sb.toString());
    }
}
