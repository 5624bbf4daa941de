/*
 * Form plugin for a tax declaration host page. It works out the organization, declaration type and
 * tax period, embeds the matching declaration form in a container panel, and switches that form
 * between read and edit modes. On creation it validates the type, derives the period from
 * passed-in dates or from the tax-limit parameter, caches period, type and organization in the
 * page cache, and opens the child form. Later changes to the period, year, quarter or organization
 * re-derive the period and reopen the form. Before opening, it reads the stored declaration's bill
 * status and data type to decide whether to ask about imported data, warn that the record is
 * locked, or show the form at once. The page cache is the shared state that every opening path
 * reads, and saving reaches into the child form's plugin by reflection.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 申报编辑插件
 * <p>
 * 主要用来处理以下业务：
 * 1、公共字段控制，查看编辑切换、查询条件控制
 * 2、根据申报表类型加载申报表页面
 */
public class TaxDeclareEditPlugin extends AbstractFormPlugin {

    /**
     * The logger is created for AbstractDeclarePlugin, so entries written here carry that class's
     * name.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractDeclarePlugin.class);

    /**
     * Keys read from the form show parameters through getParam; type holds the declaration
     * template type id and is also the page-cache key under which that id is kept.
     */
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_SBBID = "sbbid";
    //国地
    private static final String PARAM_TCRET_TYPE = "tcrettype";
    //统筹范围
    private static final String PARAM_APANAGE = "apanage";
    private static final String PARAM_TAXLIMIT = "taxlimit";
    /**
     * Toolbar item keys whose visibility itemClick and setBtnStatus toggle to move between read
     * and edit modes.
     */
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_KEY = "cancel";
    private static final String RECALC_KEY = "recalc";
    /**
     * Page-cache key for the page id of the embedded declaration form, written by showDeclare and
     * read by saveClick.
     */
    private static final String CHILD_PAGE_ID = "CHILD_PAGE_ID";
    //房产税
    private static final String FCS_CZTDSYS = "fcscztdsys";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String YEAR = "year";
    private static final String JIDU = "jidu";
    private static final String ORG = "org";
    private static final String SPLITFLEX = "splitflex";
    private static final String ZDSY = "zdsybsqyxxb";
    /**
     * Confirm callback ids: callback_modify is used when imported data can only be modified, and
     * modifyOrDelete when it can be modified or cleared and recalculated.
     */
    private static final String CALLBACKID_MODIFY = "callback_modify";
    private static final String CALLBACKID_MOD = "modifyOrDelete";


    /**
     * 初始化页面控件、所属期和组织，并加载申报表
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏指定页面控件
        getView().setVisible(Boolean.FALSE, new String[]{SKSSQZ, SPLITFLEX, CANCEL_KEY, SAVE_KEY});
        //获取申报表类型
        String type = getParam(PARAM_TYPE);
        //判断是否是重新拉取的数据
        Boolean refreshFrom = (Boolean) getView().getFormShowParameter().getCustomParams().get("refresh");
        // Nothing else can be looked up without a type, so initialization stops here with only the
        // error shown.
        if (StringUtils.isEmpty(type)) {
            getView().showErrorNotification(ResManager.loadKDString("请先确定申报表类型", "TaxDeclareEditPlugin_0", "taxc-bdtaxr-common"));
            return;
        }
        // 房产税 时间段问题
        if (type.equals(FCS_CZTDSYS)) {
            // For this type the start-of-period field is hidden too, so neither period field is
            // visible.
            getView().setVisible(Boolean.FALSE, new String[]{SKSSQQ});
        }
        // Only a refresh parameter that is present and false locks the period and organization and
        // hides recalc. The value cached under type + refresh is therefore always the text false,
        // which itemClick later compares against to keep recalc hidden.
        if (StringUtils.isNotBlank(refreshFrom) && !refreshFrom) {
            //刷新的数据不能更改所属期之类的
            getView().setEnable(Boolean.FALSE, new String[]{SKSSQQ});
            getView().setEnable(Boolean.FALSE, new String[]{SKSSQZ});
            getView().setEnable(Boolean.FALSE, new String[]{ORG});
            getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
            //缓存刷新标识
            getPageCache().put(type + "refresh", refreshFrom.toString());
        }
        // The type must match a template type id; an unknown type stops initialization before any
        // period or organization is set.
        QFilter qFilter = new QFilter("id", "=", type);
        DynamicObject templateType = QueryServiceHelper.queryOne("tpo_template_type", "id", new QFilter[]{qFilter});
        if (templateType == null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("不存在申报表类型%s", "TaxDeclareEditPlugin_1", "taxc-bdtaxr-common", new Object[0]), type));
            return;
        }
        // One of the two branches below fills these, and they are then passed to existTemplate.
        Date startDate = null;
        Date endDate = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //从上级页面获取到纳税期限起止期
        if (customParams.get(SKSSQQ) != null) {
            //纳税期起始
            String startdate = (String) customParams.get(SKSSQQ);
            // The period strings are cached exactly as received, because openDeclarePage and
            // showDeclare read the period from the page cache rather than from the model.
            getPageCache().put(SKSSQQ, startdate);
            startDate = DateUtils.stringToDate(startdate);
            getModel().setValue(SKSSQQ, startDate);
            //纳税期结束
            String enddate = (String) customParams.get(SKSSQZ);
            getPageCache().put(SKSSQZ, enddate);
            endDate = DateUtils.stringToDate(enddate);
            getModel().setValue(SKSSQZ, endDate);
            // 企业所得税财务快报使用
            if ("tcept".equals(type)) {
                // The start string is split on dashes: the first part is the year and the second
                // is the month. The month becomes a quarter by (month + 2) / 3, so month 05 gives
                // 7 / 3 = 2 and month 12 gives 14 / 3 = 4.
                String[] split = startdate.split("-");
                getModel().setValue(YEAR, split[0]);
                getModel().setValue(JIDU, (Integer.parseInt(split[1]) + 2) / 3);
            }
        } else {//纳税期限起止期为空时，根据纳税期限自动设置
            // Except for year, which covers the current year, each branch first steps back from
            // now so the default period is the previous completed one.
            Date now = new Date();
            String taxlimit = getParam(PARAM_TAXLIMIT);
            if ("year".equals(taxlimit)) {
                startDate = DateUtils.getFirstDateOfYear(now);
                endDate = DateUtils.getLastDateOfYear(now);
            } else if ("halfyear".equals(taxlimit)) {
                // 取当前日期6个月之前所在的半年
                Date date = DateUtils.addMonth(now, -6);
                startDate = DateUtils.getFirstDateOfHalfYear(date);
                endDate = DateUtils.getLastDateOfHalfYear(date);
            } else if ("season".equals(taxlimit)) {
                // Stepping back three months lands in the previous quarter. Year and quarter are
                // set as well so the quarter selectors match; for example, a start in month 7
                // gives quarter (7 + 2) / 3 = 3.
                Date date = DateUtils.addMonth(now, -3);
                startDate = DateUtils.getFirstDateOfSeason(date);
                endDate = DateUtils.getLastDateOfSeason(date);
                getModel().setValue(YEAR, DateUtils.getYearOfDate(startDate));
                getModel().setValue(JIDU, (DateUtils.getMonthOfDate(startDate) + 2) / 3);
            } else {
                // Any other tax-limit value, including empty text, is treated as monthly and
                // yields the previous month.
                Date date = DateUtils.addMonth(now, -1);
                startDate = DateUtils.getFirstDateOfMonth(date);
                endDate = DateUtils.getLastDateOfMonth(date);
            }
            // Cached in DateUtils.format form, which later readers parse back with stringToDate.
            getPageCache().put(SKSSQQ, DateUtils.format(startDate));
            getPageCache().put(SKSSQZ, DateUtils.format(endDate));
            getModel().setValue(SKSSQQ, startDate);
            getModel().setValue(SKSSQZ, endDate);
        }

        // 申报表类型
        getPageCache().put(PARAM_TYPE, type);
        // 国税、地税类型
        getPageCache().put(PARAM_TCRET_TYPE, getParam(PARAM_TCRET_TYPE));
        // 统筹范围
        getPageCache().put(PARAM_APANAGE, getParam(PARAM_APANAGE));
        // 判断是否存在申报表模板
        if (existTemplate(startDate, endDate)) {
            // Reached when existTemplate reports no template for the period. The type has to be
            // cached just above because existTemplate reads it from the page cache. Returning here
            // leaves the organization unset and opens no form.
            getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板", "TaxDeclareEditPlugin_2", "taxc-bdtaxr-common"));
            return;
        }
        // An organization passed by the caller wins; otherwise the user's default organization is
        // used. Either way its id is cached as text, both for later reloads and for restoring the
        // field when an organization change is rejected.
        if (null != customParams.get("orgid")) {
            getModel().setValue(ORG, customParams.get("orgid"));
            getPageCache().put("orgid", (String) (customParams.get("orgid")));
        } else {
            getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
            getPageCache().put("orgid", String.valueOf(PermissionUtils.getDefaultOrgId()));
        }
        // Opens the declaration in read mode without refresh; openDeclarePage also decides whether
        // to ask about imported data.
        openDeclarePage("read", false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks on the toolbar items to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    /**
     * 所属期、组织更改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only organization, start of period, year and quarter trigger a reload; other fields are
        // ignored. Each case either returns early, which skips the reload, or breaks to the
        // openDeclarePage call after the switch.
        String name = e.getProperty().getName();
        String type = getParam(PARAM_TYPE);
        String taxlimit = getParam(PARAM_TAXLIMIT);
        if (ORG.equals(name) || SKSSQQ.equals(name) || YEAR.equals(name) || JIDU.equals(name)) {
            switch (name) {
                case SKSSQQ:
                    // A picked start is snapped to the first day of its month. The end is the last
                    // day of that year when the tax limit is year, and the last day of that month
                    // otherwise, so other limits such as season are treated as monthly here.
                    Date startDate = DateUtils.getFirstDateOfMonth((Date) getModel().getValue(SKSSQQ));
                    Date endDate;
                    if (startDate == null) {
                        getView().showErrorNotification(ResManager.loadKDString("请选择时间！", "TaxDeclareEditPlugin_3", "taxc-bdtaxr-common"));
                        return;
                    }
                    if ("year".equals(taxlimit)) {
                        endDate = DateUtils.getLastDateOfYear(startDate);
                    } else {
                        endDate = DateUtils.getLastDateOfMonth(startDate);
                    }
                    // Without a template the start field keeps the picked value, but the cached
                    // period stays unchanged, so any later reload still uses the previous period.
                    if (existTemplate(startDate, endDate)) {
                        getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板", "TaxDeclareEditPlugin_2", "taxc-bdtaxr-common"));
                        return;
                    }
                    // The end field and both cached dates are updated only after a template has
                    // been found.
                    getModel().setValue(SKSSQZ, endDate);
                    getPageCache().put(SKSSQQ, DateUtils.format(startDate));
                    getPageCache().put(SKSSQZ, DateUtils.format(endDate));
                    break;
                case ORG:
                    //判断权限
                    ChangeData[] changeData = e.getChangeSet();
                    // The first change row carries the newly selected organization.
                    if (changeData != null && changeData.length > 0) {
                        DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                        // Clearing the field restores the cached organization and skips the
                        // reload.
                        if (null == newOrg) {
                            this.getView().getModel().setValue(ORG, getPageCache().get("orgid"));
                            return;
                        }
                        String neworgid = newOrg.getString("id");
                        String appid = getView().getFormShowParameter().getAppId();
                        // These types are checked against the fjsf application instead of the
                        // form's own app id.
                        if ("fjsf".equals(type) || "tcept".equals(type) || "tcvvt".equals(type)
                                || "yys".equals(type) || "tcrt".equals(type)) {
                            //这些申报表类型统一按fjsf应用校验
                            appid = "fjsf";
                        }
                        //增加权限校验
                        if (OrgCheckUtil.check(this.getView(), neworgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode())) {
                            // A true result from the permission check means the organization is
                            // rejected. The field goes back to the cached organization and the
                            // page still reloads through the break, while the cache keeps the old
                            // id.
                            this.getModel().setValue(ORG, getPageCache().get("orgid"));
                            break;
                        }
                        // The accepted organization becomes the cached one that openDeclarePage
                        // and confirmCallBack use.
                        this.getPageCache().put("orgid", neworgid);
                    }
                    break;
                case YEAR:
                    // The changed year is taken from the change set and paired with the quarter
                    // currently in the model.
                    String year = (String) e.getChangeSet()[0].getNewValue();
                    String jidu = (String) getModel().getValue(JIDU);
                    // A true result means the period could not be switched, so no reload happens.
                    if (switchDate(year, jidu)) {
                        return;
                    }
                    break;
                case JIDU:
                    String yearValue = (String) getModel().getValue(YEAR);
                    String jiduValue = (String) e.getChangeSet()[0].getNewValue();
                    if (switchDate(yearValue, jiduValue)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            openDeclarePage("read", false);
        }
    }

    /**
     * Turns a year and quarter into a quarter period and stores it. The quarter times three is the
     * quarter's last month, so quarter 2 gives month 6; the end is the last day of that month and
     * the start is the first day of that quarter. Returns true, after showing an error and
     * changing nothing, when either value is blank or no template exists. Returns false once the
     * fields and cache are updated.
     */
    private boolean switchDate(String year, String jidu) {
        if (!StringUtil.isBlank(year) && !StringUtil.isBlank(jidu)) {
            String date = DateUtils.getLastDayOfMonth(Integer.parseInt(year), Integer.parseInt(jidu) * 3);
            Date endDate = DateUtils.stringToDate(date);
            Date startDate = DateUtils.getFirstDateOfSeason(endDate);
            if (existTemplate(startDate, endDate)) {
                getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板", "TaxDeclareEditPlugin_2", "taxc-bdtaxr-common"));
                return true;
            }
            getModel().setValue(SKSSQQ, startDate);
            getPageCache().put(SKSSQQ, DateUtils.format(startDate));
            getModel().setValue(SKSSQZ, endDate);
            // The end is cached as the string returned by getLastDayOfMonth, not reformatted.
            getPageCache().put(SKSSQZ, date);
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请选择时间！", "TaxDeclareEditPlugin_3", "taxc-bdtaxr-common"));
            return true;
        }
        return false;
    }

    /**
     * 点击事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        //节点点击事件
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //编辑申报表数据
        if (EDIT_KEY.equals(evt.getItemKey())) {
            //判断编辑权限
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // A license parameter from the caller, of any value, skips the license check, and so
            // does an empty organization.
            Object licenseCheck = customParams.get("license");
            if (null != org && null == licenseCheck) {
                if ("fjsf".equals(getParam(PARAM_TYPE))) {
                    // 附加税按fjsf应用校验许可
                    if (LicenseCheckServiceHelper.check(org.getString("id"), this.getView(), "fjsf")) {
                        return;
                    }
                } else {
                    if (LicenseCheckServiceHelper.check(org.getString("id"), this.getView(), this.getView().getFormShowParameter().getAppId())) {
                        return;
                    }
                }
            }
            // Edit mode shows save and cancel and hides edit and recalc. It reloads the child form
            // directly, without the bill status check or imported-data prompt that openDeclarePage
            // performs.
            this.getView().setVisible(Boolean.TRUE, new String[]{CANCEL_KEY, SAVE_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, RECALC_KEY});
            showDeclare("edit", false);
        }
        //取消编辑
        if (CANCEL_KEY.equals(evt.getItemKey())) {
            // The loading mask runs for 3000 ms while the form switches back to read mode.
            LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "TaxDeclareEditPlugin_4", "taxc-bdtaxr-common", new Object[0]));
            this.getView().showLoading(cancelMsg, 3000);
            this.getView().setVisible(Boolean.FALSE, new String[]{CANCEL_KEY, SAVE_KEY});
            this.getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY});
            // Recalc comes back only if the page was not opened with refresh false, which is
            // cached as the text false, and the caller's datatype is not 2; otherwise it stays
            // hidden.
            if (!StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getParam(PARAM_TYPE) + "refresh"))) {
                if (!StringUtils.equals("2", (String) customParams.get("datatype"))) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{RECALC_KEY});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
            }
            showDeclare("read", false);
        }
        //保存
        if (SAVE_KEY.equals(evt.getItemKey())) {
            LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "TaxDeclareEditPlugin_5", "taxc-bdtaxr-common", new Object[0]));
            this.getView().showLoading(saveMsg, 3000);
            // saveClick returns false when the child plugin's save returns false or throws. In
            // that case the form stays in edit mode and only the loading mask is removed.
            if (saveClick()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{CANCEL_KEY, SAVE_KEY});
                this.getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY});
                // Same recalc visibility rule as for cancel, applied only after a successful save.
                if (!StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getParam(PARAM_TYPE) + "refresh"))) {
                    if (!StringUtils.equals("2", (String) customParams.get("datatype"))) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{RECALC_KEY});
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
                }
                showDeclare("read", false);
            } else {
                this.getView().hideLoading();
            }
        }
        //刷新
        if (RECALC_KEY.equals(evt.getItemKey())) {
            // Recalc only asks for confirmation here; the reload with refresh happens in
            // confirmCallBack.
            this.getView().setVisible(Boolean.FALSE, new String[]{CANCEL_KEY, SAVE_KEY});
            this.getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY});
            recale();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        //刷新
        if (RECALC_KEY.equals(event.getCallBackId())) {
            // Confirming recalc reloads the child in read mode with refresh set, which the child
            // receives as refresh=true.
            if (event.getResult() == MessageBoxResult.Yes) {
                showDeclare("read", true);
            }//修改数据
        } else if (CALLBACKID_MODIFY.equals(event.getCallBackId())) {
            // In this dialog Yes is labelled modify data and No return to page. Yes reloads
            // without refresh, and any other result closes this view.
            if (event.getResult() == MessageBoxResult.Yes) {
                showDeclare("read", false);
            } else {
                this.getView().close();
            }
            //修改数据或重新计税
        } else if (CALLBACKID_MOD.equals(event.getCallBackId())) {
            // In this dialog Yes is labelled recalculate tax, No modify data and Cancel return to
            // page.
            String orgId = this.getPageCache().get("orgid");
            if (event.getResult() == MessageBoxResult.Yes) {
                //删除
                String skssqq = this.getPageCache().get(SKSSQQ);
                String skssqz = this.getPageCache().get(SKSSQZ);
                // Recalculating first deletes the stored report for the cached organization, type
                // and period, then reloads with refresh. The cached orgid must be a numeric string
                // or parseLong throws.
                TemplateUtilsOld.deleteReport(Long.parseLong(orgId), getParam(PARAM_TYPE), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
                showDeclare("read", true);
            } else {
                if (event.getResult() == MessageBoxResult.No) {
                    // Modifying keeps the imported data, reloads without refresh and hides recalc.
                    showDeclare("read", false);
                    getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY});
                } else {
                    // Any other result, such as Cancel, closes this view.
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 打开表单，加载不同类型申报表
     *
     * @param operation
     * @param refresh
     */
    protected void openDeclarePage(String operation, boolean refresh) {
        // Period and organization come from the page cache, so callers must cache them first.
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        String orgid = getPageCache().get("orgid");
        String templateType = getParam(PARAM_TYPE);
        Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz, getParam(PARAM_SBBID));
        String billstatus = (String) map.get("billstatus");
        String declarestatus = (String) map.get("declarestatus");
        // flag is true when the stored record's datatype is 2. Only such a record in billstatus A
        // gets the choice dialog, and in that case confirmCallBack opens the child form, not this
        // method.
        if ((Boolean) map.get("flag")) {
            // 暂存状态的引入数据，提示选择操作
            if (StringUtils.equals("A", billstatus)) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                // The organization name falls back to empty text when no organization is selected.
                String orgname = getModel().getValue(ORG) == null ? "" : ((DynamicObject) getModel().getValue(ORG)).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作", "TaxDeclareEditPlugin_6", "taxc-bdtaxr-common", new Object[0]);
                // 支持修改数据和重新计税
                if (!FCS_CZTDSYS.equals(templateType) && !"tvpt".equals(templateType)) {
                    // Types other than the property tax type and tvpt get three buttons, Cancel to
                    // return, No to modify and Yes to recalculate, answered under modifyOrDelete.
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "TaxDeclareEditPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "TaxDeclareEditPlugin_8", "taxc-bdtaxr-common", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "TaxDeclareEditPlugin_10", "taxc-bdtaxr-common", new Object[0]));
                    getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税", "TaxDeclareEditPlugin_11", "taxc-bdtaxr-common", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                } else {
                    // 仅支持修改数据
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "TaxDeclareEditPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    // For those two types only Yes to modify and No to return are offered,
                    // answered under callback_modify.
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "TaxDeclareEditPlugin_8", "taxc-bdtaxr-common", new Object[0]));
                    getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager.loadKDString("修改数据：手动修改引入的申报数据", "TaxDeclareEditPlugin_9", "taxc-bdtaxr-common", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                }
            } else {
                // Any other status, or data that is not imported, gets the locked warning where it
                // applies, then the buttons are set and the form is shown.
                checkBillStatus(billstatus, declarestatus, operation);
                showDeclare(operation, refresh);
            }
        } else {
            checkBillStatus(billstatus, declarestatus, operation);
            showDeclare(operation, refresh);
        }
    }

    /**
     * 申报表单状态判断
     *
     * @param billstatus
     * @param declarestatus
     * @param operation 申报表单操作
     */
    private void checkBillStatus(String billstatus, Object declarestatus, String operation) {
        // Any non-blank status other than A counts as locked. Blank means no stored record and A
        // is staged; both stay editable.
        if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {

            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            String orgName = null != org ? org.getString("name") : "";

            String statusName = this.getStatusLocaleName(billstatus, declarestatus);
            String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(getPageCache().get(SKSSQQ)), DateUtils.stringToDate(getPageCache().get(SKSSQZ)));
            // The warning, shown for 5000 ms, is skipped when the period tip is empty text; the
            // buttons are still set.
            if (!taxlimitStr.equals("")) {
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "TaxDeclareEditPlugin_12", "taxc-bdtaxr-common", new Object[0]),
                        orgName, taxlimitStr, statusName);
                getView().showTipNotification(msg, 5000);
            }
        }
        // Runs for every status, including blank and A.
        this.setBtnStatus(billstatus, operation);
    }

    /**
     * 判断申报单据状态，是否显示编辑、取消编辑和保存按钮
     *
     * @param billstatus
     * @param operationStatus
     */
    private void setBtnStatus(String billstatus, String operationStatus) {
        // 是否显示编辑,刷新按钮
        if (EmptyCheckUtils.isNotEmpty(billstatus) && "read".equals(operationStatus)) {
            // In read mode, A shows edit and recalc and B or C hides all four buttons. Any other
            // non-empty status leaves visibility as it was.
            if ("A".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"edit", "recalc"});
                this.getView().setVisible(false, new String[]{"save", "cancel"});
            } else if ("B".equals(billstatus) || "C".equals(billstatus)) {
                this.getView().setVisible(false, new String[]{"edit", "save", "cancel", "recalc"});
            }
        } else {
            // An empty status or a non-read operation falls back to showing edit and recalc and
            // hiding save and cancel.
            this.getView().setVisible(true, new String[]{"edit", "recalc"});
            this.getView().setVisible(false, new String[]{"save", "cancel"});
        }
    }

    /**
     * Picks the status word for the locked warning: submitted for approval by default, approved
     * for billstatus C, and declared whenever declarestatus is declared, which overrides both. For
     * example, billstatus C with declarestatus declared yields declared.
     */
    private String getStatusLocaleName(Object billstatus, Object declarestatus) {
        String statusName = ResManager.loadKDString("提交审批", "TaxDeclareEditPlugin_13", "taxc-bdtaxr-common", new Object[0]);
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "TaxDeclareEditPlugin_14", "taxc-bdtaxr-common", new Object[0]);
        }
        if ("declared".equals(declarestatus)) {
            statusName = ResManager.loadKDString("申报", "TaxDeclareEditPlugin_15", "taxc-bdtaxr-common", new Object[0]);
        }
        return statusName;
    }

    /**
     * <p>
     * 功能详细描述：查询申报数据的单据状态、申报状态及是否为引入数据
     * </p>
     *
     * @return 包含billstatus、declarestatus、flag的map
     */
    protected Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate, String sbbid) {
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject dyo;
        // tvpt records are looked up by the sbbid parameter alone; every other type is looked up
        // by organization, type and the period strings.
        if ("tvpt".equals(type)) {
            dyo = YbnsrService.queryYbnsr(sbbid);
        } else {
            dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        }
        Boolean flag = Boolean.FALSE;
        String billstatus = "";
        String declareStatus = "";
        // With no matching record both statuses stay empty text and flag stays false, which
        // openDeclarePage and setBtnStatus treat as editable.
        if (null != dyo) {
            billstatus = dyo.getString("billstatus");
            declareStatus = dyo.getString("declarestatus");
            if (StringUtils.equals("2", dyo.getString("datatype"))) {
                flag = Boolean.TRUE;
            }
        }
        map.put("billstatus", billstatus);
        map.put("declarestatus", declareStatus);
        map.put("flag", flag);
        return map;
    }


    /**
     * 显示指定的页面，加载插件，根据申报类型加载指定的插件显示具体的报表
     */
    private void showDeclare(String operation, boolean refresh) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        //根据组织，申报类型和所属期获取申报表相关参数
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // With no organization in the model nothing is opened and the cached child page id is not
        // updated.
        if (org != null) {
            String orgId = org.getString("id");
            String type = getPageCache().get(PARAM_TYPE);
            String skssqq = getPageCache().get(SKSSQQ);
            String skssqz = getPageCache().get(SKSSQZ);
            customParams.put("orgid", orgId);
            customParams.put(SKSSQQ, skssqq);
            customParams.put(SKSSQZ, skssqz);

            customParams.put("templatetype", type);
            customParams.put(PARAM_TCRET_TYPE, getPageCache().get(PARAM_TCRET_TYPE));
            customParams.put(PARAM_APANAGE, getPageCache().get(PARAM_APANAGE));
            customParams.put("operation", operation);
            customParams.put("ParentCache", "false");
            customParams.put(PARAM_SBBID, getParam(PARAM_SBBID));
            // getBillNo parses the organization id as a long and may return null for types it has
            // no numbering rule for.
            customParams.put("billno", this.getBillNo(orgId, type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
            // The refresh flag is passed as the string true and omitted otherwise.
            if (refresh) {
                customParams.put("refresh", "true");
            }
            // 按月份确定申报表包含的sheet
            if (!StringUtils.isEmpty(type) && ZDSY.equals(type)) {
                // Months 3, 6, 9 and 12 end a quarter and get the extra financial sheet. A start
                // in month 6 gives 6 % 3 == 0 and four sheets, while month 5 gives three.
                int month = DateUtils.getMonthOfDate(DateUtils.stringToDate(skssqq));
                // 季末申报，多了一个财务表
                if (month % 3 == 0) {
                    customParams.put("sheetname", ResManager.loadKDString("信息表,税收表,产品表,财务表", "TaxDeclareEditPlugin_16", "taxc-bdtaxr-common", new Object[0]));
                } else {
                    customParams.put("sheetname", ResManager.loadKDString("信息表,税收表,产品表", "TaxDeclareEditPlugin_17", "taxc-bdtaxr-common", new Object[0]));
                }
            }
            // The child form is rendered inside this page's flexpanelap container rather than as a
            // separate window.
            param.setFormId("bdtaxr_declare_old");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");

            // The page id is read from the parameter before the form is shown, so saveClick can
            // later find the child view through the cache.
            String pageid = param.getPageId();
            getPageCache().put(CHILD_PAGE_ID, pageid);
            this.getView().showForm(param);
        }
    }

    /**
     * 获取申报表单号
     *
     * @param type
     * @return
     */
    private String getBillNo(String orgid, String type, Date skssqq, Date skssqz) {
        // Lookup order: an existing bill number in tcvat_nsrxx for the same organization, type and
        // period, then one generated earlier on this page, then a new draft number. orgid must
        // parse as a long.
        QFilter qFilterOrg = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter qFilterType = new QFilter("type", "=", type);
        QFilter qFilterskssqq = new QFilter("skssqq", "=", skssqq);
        QFilter qFilterskssqz = new QFilter("skssqz", "=", skssqz);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno", new QFilter[]{qFilterOrg, qFilterType, qFilterskssqq, qFilterskssqz});
        if (null != dynamicObject) {
            return dynamicObject.getString("billno");
        } else {
            // The cache key joins the org id, the type and the dates' toString text, so reopening
            // the same period on this page reuses one generated draft number.
            String key = orgid + type + skssqq + skssqz;
            String billnoStr = getPageCache().get(key);
            if (StringUtil.isNotEmpty(billnoStr)) {
                return billnoStr;
            } else {
                String billno;
                if ("fcscztdsys".equals(type)) {
                    billno = generateDraftNo("tcret_declare_query", orgid);
                } else if ("yhs".equals(type)) {
                    billno = generateDraftNo("tcsd_yhs_declare_list", orgid);
                } else if ("tcept".equals(type)) {
                    billno = generateDraftNo("totf_nssb_query", orgid);
                } else if ("tcrt".equals(type)) {
                    // Several types share the totf_nssb_query numbering and are told apart by
                    // replacing ENP in the generated number with a type-specific code.
                    billno = generateDraftNo("totf_nssb_query", orgid);
                    billno = billno.replace("ENP", "RES");
                } else if ("yys".equals(type)) {
                    billno = generateDraftNo("totf_nssb_query", orgid);
                    billno = billno.replace("ENP", "TBL");
                } else if ("tcvvt".equals(type)) {
                    billno = generateDraftNo("totf_nssb_query", orgid);
                    billno = billno.replace("ENP", "VAV");
                } else if ("tvpt".equals(type)) {
                    billno = generateDraftNo("totf_nssb_query", orgid);
                    billno = billno.replace("ENP", "VPC");
                } else {
                    // Types without a numbering rule get null, which is not cached, so later calls
                    // query again.
                    return null;
                }
                getPageCache().put(key, billno);
                return billno;
            }
        }
    }

    /**
     * 功能描述：新版临时申报表单号生成方法
     */
    protected static String generateDraftNo(String entityName, String orgid) {
        // Delegates to DeclareServiceHelper.generateSBBNo, passing null as its second argument.
        return DeclareServiceHelper.generateSBBNo(entityName, null, orgid);
    }

    /**
     * 保存更改数据
     */
    private boolean saveClick() {
        //获取申报表插件
        String pageid = getPageCache().get(CHILD_PAGE_ID);
        // The child view is found by the page id that showDeclare cached.
        IFormView childView = this.getView().getView(pageid);
        if (childView != null) {
            FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
            IPageCache pageCache = childView.getService(IPageCache.class);
            List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
            //获取插件并通过反射执行保存方法
            IFormPlugin iFormPlugin = null;
            // The loop does not stop at the first match, so if several plugin names end with
            // TaxDeclarePlugin the last one is used.
            for (IFormPlugin plugin : pluginList) {
                if (plugin.getPluginName().endsWith("TaxDeclarePlugin")) {
                    iFormPlugin = plugin;
                }
            }
            if (null != iFormPlugin) {
                Class<?> pluginClass = iFormPlugin.getClass();
                try {
                    // The plugin must expose a public saveClick(IPageCache) that returns a
                    // Boolean; the child's own page cache is passed in.
                    Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                    boolean result = (Boolean) saveClick.invoke(iFormPlugin, pageCache);
                    return result;
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the child's saveClick is shown to the user and
                    // logged, and the save counts as failed.
                    this.getView().showErrorNotification(ResManager.loadKDString("数据格式异常，保存失败", "TaxDeclareEditPlugin_18", "taxc-bdtaxr-common", new Object[0]));
                    LOGGER.error("数据格式异常，保存失败", e);
                    return false;
                } catch (Exception e) {
                    // Reflection failures, such as a missing or inaccessible method, are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
        // With no child view or no matching plugin nothing is saved, yet true is returned, so
        // itemClick still switches back to read mode.
        return true;
    }

    /**
     * 查询模板是否不存在
     *
     * @param startDate
     * @param endDate
     * @return 模板不存在时返回true
     */
    private boolean existTemplate(Date startDate, Date endDate) {
        //申报表类型
        String type = getPageCache().get(PARAM_TYPE);
        // The type is read from the page cache, so it must be cached before the first call.
        DynamicObject template = TemplateUtilsOld.getTemplateObject(type, startDate, endDate);
        return Objects.isNull(template);
    }

    /**
     * 获取传递参数
     *
     * @param param
     * @return
     */
    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing key yields empty text, and non-string values such as numbers or booleans are
        // turned into text with toString.
        Object o = customParams.getOrDefault(param, "");
        return o instanceof String ? (String) o : o.toString();
    }

    /**
     * 刷新前弹出确认框，确认后重新计算
     */
    private void recale() {
        // The answer arrives in confirmCallBack under the recalc callback id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxDeclareEditPlugin_19", "taxc-bdtaxr-common", new Object[0]));
        // The confirm button is mapped to the Yes result, which is the result confirmCallBack
        // tests for.
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareEditPlugin_20", "taxc-bdtaxr-common", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("刷新将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "TaxDeclareEditPlugin_21", "taxc-bdtaxr-common", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }
}
