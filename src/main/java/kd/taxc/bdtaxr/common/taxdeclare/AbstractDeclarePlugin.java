/*
 * Runs a multi-step declaration wizard: the user picks a tax organization and a start/end date
 * range, and the page for the current step is embedded in the tabcontent container. The org id and
 * both dates are kept in the page cache under orgid, skssqq and skssqz, and later steps read them
 * back from there. declarePageMap maps each step number, as a string, to a page type; its size is
 * the total step count. An IStatusService, set by the subclass, reports how far the wizard has
 * got, and that status decides which steps may be opened. Creating new data, property changes,
 * toolbar clicks and confirm callbacks all end in openDeclarePage or showInnerTbPage. These
 * rebuild the child form's parameters, redraw the step bar and toolbar, and cache the child page
 * id so that save and operationSbb can find the child page.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 模板页面
 */
public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(AbstractDeclarePlugin.class);

	/**
	 * Localized separator placed between the generic save-failure text and a business exception's
	 * message in save.
	 */
	private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclarePlugin_22", "taxc-bdtaxr-common", new Object[0]);

	/**
	 * Both toolbar keys are registered in registerListener, so item clicks from either toolbar
	 * reach itemClick.
	 */
	protected static String BAR_KEY = "toolbarap";
	protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";
	protected static final String CONTENT_TAB = "tabcontent";
	protected static final String ORGID_KEY = "orgid";
	protected static final String NEXT_KEY = "next";
	protected static final String FORWARD_KEY = "forward";
	protected static final String EDIT_KEY = "edit";
	protected static final String SAVE_KEY = "save";
	protected static final String CANCEL_KEY = "cancel";
	protected static final String SUBMIT_KEY = "submit";
	protected static final String UNSUBMIT_KEY = "unsubmit";
	protected static final String AUDIT_KEY = "audit";
	protected static final String UNAUDIT_KEY = "unaudit";
	protected static final String FASTSETTING_KEY = "fastsetting";
	protected static final String RECALC_KEY = "recalc";
	protected static final String ORG_SEL = "org";
	protected static final String START_DATE = "startdate";
	protected static final String END_DATE = "enddate";
	/**
	 * Page cache key holding the current step number as a string; lightenForStatus writes it, and
	 * enableSubmitBtn and click read it.
	 */
	protected static final String FOCUS_PAGE = "focuspage";
	/**
	 * Cache key for the bill status letter written by isDeclared; setButtonVisible and
	 * setSubmitAuditButton read the same literal "cache_billstatus".
	 */
	protected static final String BILL_STATUS = "cache_billstatus";
	/**
	 * Cache key for the id of the record found by queryNsrxx; submit refreshes it before
	 * submitting.
	 */
	protected static final String SBBID = "cache_sbbid";

	protected static final String STATUS = "status";
	protected static final String READ_ONLY = "readonly";
	protected static final String TOOLBAR_FLEX = "toolbarapflex";
	/**
	 * Callback id of the three-button confirm that openDeclarePage shows when imported data
	 * already exists.
	 */
	protected static final String CALLBACKID_MOD = "modifyOrDelete";

	/**
	 * Static, so every instance shares it; it maps an app id to the category code used for org
	 * checks in propertyChanged and to pick the log target in save.
	 */
	private static Map<String, String> appidCategoryMap = new HashMap<>();

	/**
	 * Step number string ("1".."n") to page type. Its size is treated everywhere as the last step,
	 * so keys must run from "1" to the size without gaps.
	 */
	private Map<String, DeclarePageType> declarePageMap = new HashMap<>();
	/**
	 * Supplied by the subclass. getStatus returns an integer string that the code parses, and it
	 * also provides delete and queryOne for the current org and dates.
	 */
	private IStatusService statusService;


	public Map<String, DeclarePageType> getDeclarePageMap() {
		return declarePageMap;
	}

	public void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
		this.declarePageMap = declarePageMap;
	}

	protected IStatusService getStatusService() {
		return statusService;
	}

	protected void setStatusService(IStatusService statusService) {
		this.statusService = statusService;
	}

	static {
		// Filled once when the class loads; an app id without an entry gets a null category.
		appidCategoryMap.put("tcvat", "zzs");
		appidCategoryMap.put("tccit", "qysds");
		appidCategoryMap.put("tcsd", "yhs");
		appidCategoryMap.put("tcct", "xfs");
	}

	@Override
	public void registerListener(EventObject e) {
		// One click listener per step button, named step1 up to stepN; with four pages this
		// registers step1..step4. The map must already be filled when this runs, or no step
		// buttons are wired.
		for (int step = 1; step <= declarePageMap.size(); step++) {
			addClickListeners("step" + step);
		}
		addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// These buttons stay hidden until a step page is shown and setButtonVisible decides which
		// ones fit that step.
		this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY});
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		// A page opened with orgid, skssqq and skssqz all present in its custom params, as from a
		// hyperlink, uses them. If any one is missing, it falls back to a default org and a
		// default period.
		if (customParams.get(ORGID_KEY) != null && customParams.get("skssqq") != null
				&& customParams.get("skssqz") != null) {
			loadFromHyperLinkClick(customParams);
		} else {
			loadFromDeclareMenu();
		}
	}

	/**
	 * Opens the page for the org and dates passed in. Across this class a true result from
	 * OrgCheckUtil.check means the org is rejected, so only a false result continues.
	 */
	private void loadFromHyperLinkClick(Map<String, Object> customParams) {
		String appId = this.getView().getFormShowParameter().getAppId();
		String orgid = (String) customParams.get(ORGID_KEY);
		TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appId);
		// The category code is null when the app id has no TaxAppEnum entry.
		Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appId, Objects.nonNull(licenseTaxEnum) ? licenseTaxEnum.getCategoryCode() : null);
		if (!checkResult) {
			this.getModel().setValue(ORG_SEL, orgid);
			this.getPageCache().put(ORGID_KEY, orgid);
			String skssqqstr = (String) customParams.get("skssqq");
			// The date strings go into the cache exactly as received, while the model gets parsed
			// Date values.
			Date skssqq = DateUtils.stringToDate(skssqqstr);
			this.getModel().setValue(START_DATE, skssqq);
			this.getPageCache().put("skssqq", skssqqstr);
			String skssqzstr = (String) customParams.get("skssqz");
			Date skssqz = DateUtils.stringToDate(skssqzstr);
			this.getModel().setValue(END_DATE, skssqz);
			this.getPageCache().put("skssqz", skssqzstr);
			openDeclarePage(orgid, skssqqstr, skssqzstr);
		}
	}

	/**
	 * Chooses a default org from the orgs the user has permission for, starting from the request's
	 * current org. A null org id means none is available.
	 */
	private void loadFromDeclareMenu() {
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
		Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
		String appId = this.getView().getFormShowParameter().getAppId();
		if (orgid != null) {
			TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appId);
			Boolean checkResult = OrgCheckUtil
					.check(this.getView(), String.valueOf(orgid), appId, Objects.nonNull(licenseTaxEnum) ? licenseTaxEnum.getCategoryCode() : null);
			// A rejected org still gets default dates shown, but no org is set and no step page
			// opens.
			if (checkResult) {
				initStartAndEndDate();
				return;
			}
			this.getModel().setValue(ORG_SEL, orgid);
			this.getPageCache().put(ORGID_KEY, String.valueOf(orgid));
			initStartAndEndDate();
			// Subclass hook; returning false stops here, after the org and dates are already
			// cached.
			if (!doCustomInAfterCreateNewData(String.valueOf(orgid), getPageCache().get("skssqq"), getPageCache().get("skssqz"))) {
				return;
			}
			openDeclarePage(String.valueOf(orgid), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
		} else {
			// Resets the step bar with focus "0" and status "0" before reporting that no tax
			// organization is available.
			DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", this.getView());
			this.getView().showErrorNotification(
					ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "AbstractDeclarePlugin_0", "taxc-bdtaxr-common"));
		}
	}

	/**
	 * Default hook lets the page open; subclasses override it to veto or prepare.
	 */
	protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
		return true;
	}

	/**
	 * Decides which page to open. A record whose datatype is "2" sets flag. When its billstatus is
	 * "A", a confirm offers Yes (recalculate), No (edit data) and Cancel (return), handled under
	 * CALLBACKID_MOD. Any other billstatus opens the last step with editImportData true. With no
	 * such record, step 1 opens.
	 */
	protected void openDeclarePage(String orgid, String skssqq, String skssqz) {
		Map<String, Object> map = chooseDeclareFormByDataType(orgid, this.getTemplateType(), skssqq, skssqz);
		if ((Boolean) map.get("flag")) {
			if (StringUtils.equals("A", (String) map.get("billstatus"))) {
				Map<Integer, String> btnNameMaps = new HashMap();
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclarePlugin_1", "taxc-bdtaxr-common"));
				btnNameMaps.put(MessageBoxResult.No.getValue(),
						ResManager.loadKDString("修改数据", "AbstractDeclarePlugin_2", "taxc-bdtaxr-common"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("重新计税", "AbstractDeclarePlugin_3", "taxc-bdtaxr-common"));
				String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq),
						DateUtils.stringToDate(skssqz));
				// The org name is empty when no org is selected, so the message still formats.
				String orgname = this.getModel().getValue(ORG_SEL) == null ? ""
						: ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
				String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作",
						"AbstractDeclarePlugin_4", "taxc-bdtaxr-common");
				this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
						ResManager.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税",
								"AbstractDeclarePlugin_5", "taxc-bdtaxr-common"),
						MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
						new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
			} else {
				this.showInnerTbPage(String.valueOf(getDeclarePageMap().size()), orgid, true);
			}
		} else {
			this.showInnerTbPage("1", orgid);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// An empty or missing change set is ignored. Each case that passes its checks breaks out
		// to the openDeclarePage call at the end, and each early return skips reopening.
		ChangeData[] changeData = e.getChangeSet();
		if (changeData == null || changeData.length == 0) {
			return;
		}
		switch (e.getProperty().getName()) {
		case ORG_SEL:
			DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
			if (null == newOrg) {
				// Clearing the org field puts the cached org id back, so the field cannot be left
				// empty.
				this.getView().getModel().setValue(ORG_SEL, this.getPageCache().get(ORGID_KEY));
				return;
			}
			String neworgid = newOrg.getString("id");
			String appid = this.getView().getFormShowParameter().getAppId();
			// Uses appidCategoryMap rather than TaxAppEnum, so for apps missing from the map the
			// check gets a null category.
			if (OrgCheckUtil.check(this.getView(), neworgid, appid, appidCategoryMap.get(appid))) {
				this.getView().getModel().setValue(ORG_SEL, this.getPageCache().get(ORGID_KEY));
				return;
			}
			this.getPageCache().put(ORGID_KEY, neworgid);
			// A new org resets the dates to the default period before the page is reopened.
			initStartAndEndDate();
			break;
		case START_DATE:
			if (null == this.getModel().getValue(ORG_SEL)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclarePlugin_6", "taxc-bdtaxr-common"));
				return;
			}
			Date startDate = (Date) changeData[0].getNewValue();
			// The new date is cached before validation, so an invalid date stays in the cache even
			// though no page opens.
			getPageCache().put("skssqq", DateUtils.format(startDate));
			if (!isValidDates(startDate, DateUtils.stringToDate(getPageCache().get("skssqz")))) {
				return;
			}
			break;
		case END_DATE:
			if (null == this.getModel().getValue(ORG_SEL)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclarePlugin_6", "taxc-bdtaxr-common"));
				return;
			}
			Date endDate = (Date) changeData[0].getNewValue();
			getPageCache().put("skssqz", DateUtils.format(endDate));
			if (!isValidDates(DateUtils.stringToDate(getPageCache().get("skssqq")), endDate)) {
				return;
			}
			break;
		default:
		}
		this.openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
	}

	/**
	 * 校验当前选中的属期是否符合任一纳税期限
	 *
	 * @param startDate 开始日期
	 * @param endDate   结束日期
	 * @return true 有效
	 */
	protected boolean isValidDates(Date startDate, Date endDate) {
		// Combines the results with OR and checks every limit with no early exit; the range is
		// valid when any one limit accepts it. With limits {"month","season"}, a range that fits
		// either passes. An empty array always fails.
		boolean isvalid = false;
		String[] taxLimits = getTaxLimits();
		for (String taxLimit : taxLimits) {
			boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
			isvalid |= temp;
		}
		if (!isvalid) {
			String errMsg = buildErrorMsg(taxLimits);
			this.getView().showTipNotification(errMsg);
			return false;
		}
		return true;
	}

	/**
	 * Joins the localized name of each limit with "、" into the message; a limit with no entry in
	 * the name map appears as "null".
	 */
	private String buildErrorMsg(String[] taxLimits) {
		String msgTmp = ResManager.loadKDString("所属税期必须为%s。", "AbstractDeclarePlugin_7", "taxc-bdtaxr-common");
		List<String> nameList = new ArrayList<>(4);
		for (String taxLimit : taxLimits) {
			nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
		}
		return String.format(msgTmp, String.join("、", nameList));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Forward and next share lastOrNextStep, and the key tells it which direction to go.
		String key = evt.getItemKey();
		switch (key) {
		case FORWARD_KEY:
		case NEXT_KEY:
			lastOrNextStep(key);
			break;
		case SAVE_KEY:
			LocaleString saveMsg = new LocaleString(
					ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDeclarePlugin_8", "taxc-bdtaxr-common"));
			this.getView().showLoading(saveMsg, 1000);
			save();
			break;
		case CANCEL_KEY:
			LocaleString cancelMsg = new LocaleString(
					ResManager.loadKDString("取消编辑中，请稍等（3S）", "AbstractDeclarePlugin_9", "taxc-bdtaxr-common"));
			this.getView().showLoading(cancelMsg, 3000);
			// Cancel shows submit again if the last step is in focus, discards pending formula
			// edits held in the page cache, and reloads the child page read-only.
			enableSubmitBtn();
			FormulaService.cancel(getPageCache());
			operationSbb("read");
			break;
		default:
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Runs after the framework operation has finished. Edit reloads the child in edit mode,
		// the four status operations go through submit with their key, and recalc asks for
		// confirmation first.
		String key = afterDoOperationEventArgs.getOperateKey();
		switch (key) {
		case EDIT_KEY:
			this.getView().setVisible(Boolean.FALSE, SUBMIT_KEY);
			operationSbb("edit");
			break;
		case SUBMIT_KEY:
		case UNSUBMIT_KEY:
		case AUDIT_KEY:
		case UNAUDIT_KEY:
			submit(key);
			break;
		case RECALC_KEY:
			recale();
			break;
		default:
		}
	}

	public void enableSubmitBtn() {
		String focusPage = getPageCache().get(FOCUS_PAGE);
		// Submit is shown only when the last step is in focus; with four pages, the focus must be
		// "4".
		if (focusPage.equals(String.valueOf(declarePageMap.size()))) {
			this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY);
		}
	}

	public void recale() {
		// confirmCallBack acts on "recalc" only when the result is Yes; any other result changes
		// nothing.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recalc", this);
		Map<Integer, String> btnNameMaps = new HashMap();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclarePlugin_10", "taxc-bdtaxr-common"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclarePlugin_11", "taxc-bdtaxr-common"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行操作？",
				"AbstractDeclarePlugin_12", "taxc-bdtaxr-common");
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
	}

	public void submit(String key) {
		// A freshly queried record id takes precedence over the cached one and replaces it in the
		// cache. With neither, an error is shown.
		String sbbid = getPageCache().get(SBBID);
		DynamicObject declare = queryNsrxx(this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"),
				this.getPageCache().get("skssqz"));
		if (declare != null) {
			sbbid = declare.getString("id");
			getPageCache().put(SBBID, sbbid);
		}
		if (!StringUtils.isEmpty(sbbid)) {
			List<Object> pklist = new ArrayList<>();
			pklist.add(sbbid);
			// Runs the operation named by key on the tcvat_nsrxx entity for that single id; on
			// success every editing button is hidden.
			boolean flag = DeclareUtils.submit(this.getView(), pklist, key, "tcvat_nsrxx", false);
			if (flag) {
				this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, RECALC_KEY, CANCEL_KEY);
			}
		} else {
			this.getView().showErrorNotification(
					ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作", "AbstractDeclarePlugin_13", "taxc-bdtaxr-common"));
		}
	}

	public void save() {
		// Finds the child page through the cached declarepageid and takes the first of its plugins
		// whose name ends in TaxDeclarePlugin.
		String pageid = getPageCache().get("declarepageid");
		IFormView childView = this.getView().getView(pageid);
		FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
		IPageCache childPageCache = childView.getService(IPageCache.class);
		List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
		IFormPlugin taxDeclarePlugin = null;
		for (IFormPlugin plugin : pluginList) {
			String name = plugin.getPluginName();
			if (name.endsWith("TaxDeclarePlugin")) {
				taxDeclarePlugin = plugin;
				break;
			}
		}
		String orgId = getPageCache().get("orgid");
		String startDate = getPageCache().get("skssqq");
		String endDate = getPageCache().get("skssqz");
		Object type = childView.getFormShowParameter().getCustomParams().get("templatetype");
		DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
		// Saving is refused once the main record exists with a billstatus other than "A"; having
		// no main record yet is allowed.
		if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存！", "AbstractDeclarePlugin_14", "taxc-bdtaxr-common"));
			return;
		}
		if (taxDeclarePlugin != null) {
			Class<? extends IFormPlugin> pluginClass = taxDeclarePlugin.getClass();
			try {
				// Calls the child plugin's public saveClick(IPageCache) by reflection and passes
				// the child's own page cache.
				Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
				saveClick.invoke(taxDeclarePlugin, childPageCache);
			} catch (final Exception e) {
				LOGGER.error("保存失败", e);
				String msg = ResManager.loadKDString("保存失败", "AbstractDeclarePlugin_15", "taxc-bdtaxr-common");
				// A KDBizException thrown inside saveClick arrives wrapped in
				// InvocationTargetException, and its message is added to the error text. Any other
				// failure shows only the generic text. In both cases the method returns before
				// reloading and logging.
				if (e instanceof InvocationTargetException
						&& ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
					Throwable targetException = ((InvocationTargetException) e).getTargetException();
					this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
				} else {
					this.getView().showErrorNotification(msg);
				}
				return;
			}
			// Reloads the child read-only only after a successful save. When no matching plugin is
			// found this is skipped, but submit handling and logging still run.
			operationSbb("read");
		}
		enableSubmitBtn();
		// Requires an org to be selected; its name is used in the log description.
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
		String orgname = org.getString("name");
		AppLogInfo appLogInfo = new AppLogInfo();
		String appId = this.getView().getFormShowParameter().getAppId();
		// The log target depends on the category code. Any app id that is not mapped to zzs, qysds
		// or yhs, including an unknown one, falls to the last branch.
		String appname = appidCategoryMap.get(appId);
		if ("qysds".equals(appname)) {
			appLogInfo.setBizAppID("/Z0U6BXKR4Y+");
			appLogInfo.setBizObjID("tccit_newmainpage");
		} else if ("zzs".equals(appname)) {
			appLogInfo.setBizAppID("/RFP+MBMR+I6");
			appLogInfo.setBizObjID("tcvat_declare_home");
		} else if ("yhs".equals(appname)) {
			appLogInfo.setBizAppID("0O65K4HJ9WA2");
			appLogInfo.setBizObjID("tcsd_draft_page");
		} else {
			appLogInfo.setBizAppID("0WN4LZ29HLGY");
			appLogInfo.setBizObjID("tcct_draft_edit");
		}

		ILogService service = ServiceFactory.getService(ILogService.class);
		appLogInfo.setOpName(ResManager.loadKDString("保存", "AbstractDeclarePlugin_16", "taxc-bdtaxr-common"));
		appLogInfo.setOpDescription(String.format(
				ResManager.loadKDString("属期%1$s至%2$s，组织%3$s的申报表保存成功", "AbstractDeclarePlugin_17", "taxc-bdtaxr-common"), startDate, endDate, orgname));
		service.addLog(appLogInfo);
	}

	/**
	 * Looks up the main record by org, exact start and end dates and type, reading only id and
	 * billstatus. orgid must be a numeric string for Long.valueOf. The result is null when nothing
	 * matches.
	 */
	public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
		QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
		QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
		QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
		QFilter q4 = new QFilter("type", "=", type);
		DynamicObject object = QueryServiceHelper.queryOne("tctb_declare_main", "id,billstatus",
				new QFilter[]{q1, q2, q3, q4});
		return object;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		String orgId = this.getPageCache().get("orgid");
		String startdate = this.getPageCache().get("skssqq");
		String enddate = this.getPageCache().get("skssqz");
		// The status is fetched for every clicked control, but only step buttons use it.
		String status = getStatusService().getStatus(orgId, startdate, enddate);

		if (key.startsWith("step")) {
			String step = key.replace("step", "");
			String focuspage = this.getPageCache().get(FOCUS_PAGE);
			if (step.equals(focuspage)) {
				return;
			}

			// A step opens only if the status has reached it. For example, status "2" lets step1
			// and step2 open but not step3. Clicking the step already in focus does nothing.
			if (Integer.parseInt(status) >= Integer.parseInt(step)) {
				showInnerTbPage(step, orgId);
			}

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		switch (callBackId) {
			// Yes opens the declaration list in a new tab and closes this page, Cancel only closes
			// it, and No leaves it open.
			case "isDeclared":
				if (e.getResult() == MessageBoxResult.Yes) {
					PageShowCommon.showBillList(ShowType.NewTabPage, "tcvat_declare_list", this.getView(), null);
					this.getView().close();
				} else if (e.getResult() == MessageBoxResult.Cancel) {
					this.getView().close();
				}
				break;
			case "recalc":
				if (e.getResult() == MessageBoxResult.Yes) {
					String orgId = this.getPageCache().get("orgid");
					String startdate = this.getPageCache().get("skssqq");
					String enddate = this.getPageCache().get("skssqz");
					if (orgId == null) {
						this.getView().showErrorNotification(
								ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclarePlugin_6", "taxc-bdtaxr-common"));
						return;
					}
					// Clears the wizard status and the stored report for this org and period, then
					// restarts at step 1.
					getStatusService().delete(orgId, startdate, enddate);
					TemplateUtils.deleteReport(false, Long.parseLong(orgId), this.getTemplateType(),
							DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), null);
					this.showInnerTbPage("1", orgId);
				}
				break;
			case CALLBACKID_MOD:
				String orgId = this.getPageCache().get("orgid");
				if (e.getResult() == MessageBoxResult.Yes) {
					String skssqq = this.getPageCache().get("skssqq");
					String skssqz = this.getPageCache().get("skssqz");
					// Yes discards the imported report and restarts at step 1. No opens the
					// imported data for editing, one step before the last when orgType is "head",
					// otherwise the last step. Any other result closes the page.
					TemplateUtils.deleteReport(Long.parseLong(orgId), this.getTemplateType(),
							DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
					this.showInnerTbPage("1", orgId);
				} else if (e.getResult() == MessageBoxResult.No) {
					if ("head".equals(getPageCache().get("orgType"))) {
						this.showInnerTbPage(String.valueOf(getDeclarePageMap().size() - 1), orgId, true);
					} else {
						this.showInnerTbPage(String.valueOf(getDeclarePageMap().size()), orgId, true);
					}
				} else {
					this.getView().close();
				}
			default:
		}
	}

	/**
	 * Redraws the step bar and toolbar for the focused step and records the focus in the cache.
	 */
	public void lightenForStatus(String focuspage, String status) {
		DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, this.getView());
		setButtonVisible(focuspage);
		this.getPageCache().put(FOCUS_PAGE, focuspage);
	}

	protected void setButtonVisible(String focuspage) {
		// Step 1 shows only next. The last step shows forward, plus submit and edit while the bill
		// status is "A" or blank. Any other step shows forward and next.
		if ("1".equals(focuspage)) {
			this.getView().setVisible(Boolean.FALSE, FORWARD_KEY, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
			this.getView().setVisible(Boolean.TRUE, NEXT_KEY);
			setSubmitAuditButton();
		} else if (focuspage.equals(String.valueOf(declarePageMap.size()))) {
			this.getView().setVisible(Boolean.TRUE, FORWARD_KEY);
			if ("A".equals(this.getPageCache().get("cache_billstatus"))
					|| StringUtils.isBlank(this.getPageCache().get("cache_billstatus"))) {
				this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY, EDIT_KEY);
			} else {
				this.getView().setVisible(Boolean.FALSE, SUBMIT_KEY, EDIT_KEY);
			}
			setSubmitAuditButton();
			// This runs after setSubmitAuditButton, so fastsetting is hidden on the last step
			// whatever the bill status.
			this.getView().setVisible(Boolean.FALSE, NEXT_KEY, SAVE_KEY, CANCEL_KEY, FASTSETTING_KEY);
		} else {
			this.getView().setVisible(Boolean.TRUE, FORWARD_KEY, NEXT_KEY);
			this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
			setSubmitAuditButton();
		}
	}


	private void setSubmitAuditButton() {
		// Status "A" enables submit and disables unsubmit. "B" shows submit and audit but enables
		// only unsubmit and audit. "C" enables only unaudit. Any other value, including blank,
		// leaves the buttons as they are.
		if ("A".equals(this.getPageCache().get("cache_billstatus"))) {
			this.getView().setVisible(Boolean.TRUE, FASTSETTING_KEY);
			this.getView().setEnable(Boolean.TRUE, SUBMIT_KEY);
			this.getView().setEnable(Boolean.FALSE, UNSUBMIT_KEY);
		} else if ("B".equals(this.getPageCache().get("cache_billstatus"))) {
			this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY, AUDIT_KEY, FASTSETTING_KEY);
			this.getView().setVisible(Boolean.FALSE, EDIT_KEY);
			this.getView().setEnable(Boolean.TRUE, UNSUBMIT_KEY, AUDIT_KEY);
			this.getView().setEnable(Boolean.FALSE, SUBMIT_KEY, UNAUDIT_KEY);
		} else if ("C".equals(this.getPageCache().get("cache_billstatus"))) {
			this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY, AUDIT_KEY, FASTSETTING_KEY);
			this.getView().setVisible(Boolean.FALSE, EDIT_KEY);
			this.getView().setEnable(Boolean.TRUE, UNAUDIT_KEY);
			this.getView().setEnable(Boolean.FALSE, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY);
		}
	}

	protected boolean showInnerTbPage(String focuspage, String orgId) {
		// Normal navigation, with the step gate active and the step buttons enabled.
		return showInnerTbPage(focuspage, orgId, false);
	}

	protected boolean showInnerTbPage(String focuspage, String orgId, boolean editImportData) {
		// 子类在显示表单前处理其他内部参数
		this.beforeShowInnerTbPage(focuspage, orgId);

		String startdate = this.getPageCache().get("skssqq");
		String enddate = this.getPageCache().get("skssqz");
		// The status is stored in the cache so the child page and later handlers can read it.
		String status = getStatusService().getStatus(orgId, startdate, enddate);
		this.getPageCache().put(STATUS, status);
		// Only steps 1 and 2 can be blocked, and only when they are more than two ahead of the
		// status. Step "2" is blocked only when status is below 0. Opening imported data skips the
		// check.
		if (Integer.parseInt(focuspage) < 3 && Integer.parseInt(focuspage) - Integer.parseInt(status) > 2 && !editImportData) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("此步骤未进行完毕或失败，不能进行下一步操作!", "AbstractDeclarePlugin_18", "taxc-bdtaxr-common"));
			return false;
		}
		this.setButtonStyle(focuspage);
		Map<String, Object> customParams = this.createCustomParams(orgId, startdate, enddate, status, focuspage);
		customParams.put(ORGID_KEY, orgId);
		customParams.put(STATUS, status);

		String rootPageId = this.getView().getPageId();
		customParams.put("rootPageId", rootPageId);
		customParams.put("skssqq", startdate);
		customParams.put("skssqz", enddate);

		// The child receives the status service's class name, the total step count and the root
		// page id alongside the org and dates.
		customParams.put("statusclass", getStatusService().getClass().getName());

		customParams.put("totalsteps", getDeclarePageMap().size());
		customParams.put("focuspage", focuspage);
		customParams.put("planid", getPageCache().get("planid"));

		// 判断是否已经申报
		boolean readonly = false;
		// Also writes the bill status and record id into the root page's cache. Because it runs
		// before lightenForStatus, setButtonVisible sees the current bill status.
		boolean isDeclare = this.isDeclared(rootPageId, orgId, startdate, enddate);
		if (isDeclare) {
			readonly = true;
		}

		// 申报后，隐藏重新计算按钮
		this.getView().setVisible(!readonly, new String[]{RECALC_KEY});
		customParams.put(READ_ONLY, readonly);
		// Editing imported data locks every step button and the navigation buttons and tells the
		// child not to refresh. Otherwise they are all enabled again.
		if (editImportData) {
			customParams.put("refresh", "false");
			for (int i = 1; i <= declarePageMap.size(); i++) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"step" + i});
			}
			this.getView().setEnable(Boolean.FALSE, new String[]{FORWARD_KEY, NEXT_KEY, RECALC_KEY});
		} else {
			for (int i = 1; i <= declarePageMap.size(); i++) {
				this.getView().setEnable(Boolean.TRUE, new String[]{"step" + i});
				this.getView().setEnable(Boolean.TRUE, new String[]{FORWARD_KEY, NEXT_KEY, RECALC_KEY});
			}
		}

		FormShowParameter param = createShowParameter(focuspage, orgId, startdate, enddate, readonly);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(CONTENT_TAB);
		// Caching this page id lets save and operationSbb find the child page that is about to
		// open.
		String pageid = param.getPageId();
		this.getPageCache().put("declarepageid", pageid);
		lightenForStatus(focuspage, getStatusService().getStatus(orgId, startdate, enddate));
		// For taxPayerType "othertype", navigation is disabled again after the unconditional
		// enabling above.
		if ("othertype".equals(this.getPageCache().get("taxPayerType"))) {
			this.getView().setEnable(Boolean.FALSE, new String[]{FORWARD_KEY, NEXT_KEY, RECALC_KEY});
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[]{FORWARD_KEY, NEXT_KEY, RECALC_KEY});
		}

		this.getView().showForm(param);
		return true;
	}


	public void setButtonStyle(String focuspage) {
		// Sets only the right margin of the toolbar flex, using metadata shaped as
		// {"s":{"m":{"r":value}}}.
		Map<String, Object> style = new HashMap(1);
		Map<String, Object> map = new HashMap(1);
		Map<String, Object> margin = new HashMap();
		DeclarePageType declarePageType = declarePageMap.get(focuspage);

		// The first-step rules are checked before the last-step rule, so with a single page step 1
		// follows them. Step 1 gets 110px for TCCT_PAGE1 and 0px unless it is TCVAT_PREPAY_PAGE1.
		// The last step gets 70px. The listed TCCIT_Y pages and TCVAT_PREPAY_PAGE1 get 70px,
		// TCCIT_S_PAGE2 gets 0px, and everything else gets 110px.
		if ("1".equals(focuspage) && DeclarePageType.TCCT_PAGE1 == declarePageType) {
			margin.put("r", "110px");
		} else if (("1".equals(focuspage)) && DeclarePageType.TCVAT_PREPAY_PAGE1 != declarePageType) {
			margin.put("r", "0px");
		} else if (String.valueOf(getDeclarePageMap().size()).equals(focuspage)) {
			margin.put("r", "70px");
		} else if (DeclarePageType.TCCIT_Y_PAGE2 == declarePageType || DeclarePageType.TCCIT_Y_PAGE3 == declarePageType
				|| DeclarePageType.TCCIT_Y_PAGE4 == declarePageType
				|| DeclarePageType.TCVAT_PREPAY_PAGE1 == declarePageType) {
			margin.put("r", "70px");
		} else if (DeclarePageType.TCCIT_S_PAGE2 == declarePageType) {
			margin.put("r", "0px");
		} else {
			margin.put("r", "110px");
		}

		style.put("m", margin);
		map.put("s", style);
		this.getView().updateControlMetadata(TOOLBAR_FLEX, map);
	}

	protected FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate,
													boolean readonly) {
		// focuspage must be a key in declarePageMap. The page type's show type string decides
		// which parameter class is built.
		DeclarePageType declarePageType = declarePageMap.get(focuspage);
		String entity = declarePageType.getEntity();

		if (declarePageType.getShowType().equals("Form")) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId(entity);
			return param;
		} else if (declarePageType.getShowType().equals("Bill")) {
			BillShowParameter billParam = new BillShowParameter();
			billParam.setFormId(entity);
			// A read-only bill opens in VIEW status and otherwise in EDIT; it is bound to the
			// status service's record when one exists.
			billParam.setStatus(readonly ? OperationStatus.VIEW : OperationStatus.EDIT);
			DynamicObject object = getStatusService().queryOne(orgId, startdate, enddate);
			if (object != null) {
				billParam.setPkId(object.get("id"));
			}
			return billParam;
		} else if (declarePageType.getShowType().equals("BillList")) {
			ListShowParameter listShowParameter = new ListShowParameter();
			// A list page uses bos_list as its bill form id and the step entity as its form id.
			listShowParameter.setBillFormId("bos_list");
			listShowParameter.setFormId(entity);
			return listShowParameter;
		}

		// Any show type other than Form, Bill or BillList yields null.
		return null;
	}

	protected boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
		DynamicObject declare = queryNsrxx(orgId, startdate, enddate);
		IFormView rootView = getView().getView(rootPageId);
		IPageCache rootCache = rootView.getService(IPageCache.class);
		// Defaulting to "A" means that when no record is found, the buttons behave as they do for
		// a status-A bill.
		rootCache.put(BILL_STATUS, "A");
		if (declare != null) {
			String status = declare.getString("declarestatus");
			String billstatus = declare.getString("billstatus");
			String id = declare.getString("id");
			rootCache.put(BILL_STATUS, billstatus);
			rootCache.put(SBBID, id);
			// Any non-blank billstatus other than "A" counts as declared, and the step page opens
			// read-only.
			if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
				DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
				String orgName = null != org ? org.getString("name") : "";
				String statusName = this.getStatusLocaleName(status, billstatus);
				String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate),
						DateUtils.stringToDate(enddate));
				// The tip appears for 5 seconds only when the period maps to a known tax limit,
				// and sendFormAction pushes it to the root view. The method returns true even if
				// no tip is shown.
				if (!taxlimitStr.equals("")) {
					String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。",
							"AbstractDeclarePlugin_19", "taxc-bdtaxr-common"), orgName, taxlimitStr, statusName);
					rootView.showTipNotification(msg, 5000);
					this.getView().sendFormAction(rootView);
				}
				return true;
			}
		}
		return false;
	}

	public String getStatusLocaleName(String status, String billstatus) {
		// Checked in order: the default is the submitted label, "C" switches to the approved
		// label, and a declarestatus of "declared" overrides both.
		String statusName = ResManager.loadKDString("提交审批", "AbstractDeclarePlugin_20", "taxc-bdtaxr-common");
		if ("C".equals(billstatus)) {
			statusName = ResManager.loadKDString("审批", "AbstractDeclarePlugin_21", "taxc-bdtaxr-common");
		}
		if ("declared".equals(status)) {
			statusName = ResManager.loadKDString("申报", "AbstractDeclarePlugin_22", "taxc-bdtaxr-common");
		}
		return statusName;
	}

	protected DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
		// If the org or either date is blank, null is returned without running a query.
		if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
			return null;
		}
		return YbnsrService.queryYbnsr(orgId, this.getTemplateType(), startdate, enddate, Collections.emptyMap());
	}

	/**
	 * Reopens the child declaration page in the same container with the child's existing custom
	 * params plus the operation. The current sheet id and sheet name are carried over so the same
	 * sheet stays open.
	 */
	public void operationSbb(String operationType) {
		String oldPageId = getPageCache().get("declarepageid");
		IFormView childView = getView().getView(oldPageId);
		IPageCache childPageCache = childView.getService(IPageCache.class);
		String sheetId = childPageCache.get("sheetid");
		String sheetname = childPageCache.get("sheetname");
		Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
		FormShowParameter param = new FormShowParameter();
		customParams.put("operation", operationType);
		customParams.put("sheetid", sheetId);
		customParams.put("refresh", "false");
		if (StringUtils.isNotBlank(sheetname)) {
			customParams.put("sheetname", sheetname);
		}
		param.setFormId(getDeclarePageEntity());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(CONTENT_TAB);
		String pageid = param.getPageId();
		// The new page id replaces declarepageid, so a later save or cancel targets the reopened
		// page.
		this.getPageCache().put("declarepageid", pageid);
		customParams.put("declarepageid", pageid);
		param.setCustomParams(customParams);
		this.getView().showForm(param);

		// Edit mode shows save and cancel and hides edit; any other operation, such as "read",
		// does the reverse.
		if (EDIT_KEY.equals(operationType)) {
			this.getView().setVisible(Boolean.FALSE, EDIT_KEY);
			this.getView().setVisible(Boolean.TRUE, SAVE_KEY);
			this.getView().setVisible(Boolean.TRUE, CANCEL_KEY);
		} else {
			this.getView().setVisible(Boolean.TRUE, EDIT_KEY);
			this.getView().setVisible(Boolean.FALSE, SAVE_KEY);
			this.getView().setVisible(Boolean.FALSE, CANCEL_KEY);
		}
	}

	private void lastOrNextStep(String step) {
		String focusPage = this.getPageCache().get(FOCUS_PAGE);

		// A cached taxorg takes precedence over the selected org for navigation.
		String orgId = null != getPageCache().get("taxorg") ? getPageCache().get("taxorg")
				: this.getPageCache().get(ORGID_KEY);
		if (focusPage == null || orgId == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclarePlugin_6", "taxc-bdtaxr-common"));
			return;
		}
		// 激活验证
		if (LicenseCheckServiceHelper.check(orgId, this.getView(), this.getView().getFormShowParameter().getAppId())) {
			return;
		}
		String startdate = this.getPageCache().get("skssqq");
		String enddate = this.getPageCache().get("skssqz");
		String status = getStatusService().getStatus(orgId, startdate, enddate);
		this.getPageCache().put(STATUS, status);
		String newFocusPage;
		if (NEXT_KEY.equals(step)) {

			if (focusPage.equals("1")) {
				// Only leaving step 1 checks the registration date, and then the subclass can
				// still veto through checkBeforeNextStep.
				if (!verifyRegistertime(orgId, enddate)) {
					return;
				}
			}

			if (!checkBeforeNextStep(orgId, startdate, enddate, status, focusPage)) {
				return;
			}
			newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
		} else {
			// 上一步的逻辑
			newFocusPage = String.valueOf(Integer.parseInt(focusPage) - 1);
		}

		// The focus is cached only when the page actually opened; a blocked step keeps the old
		// focus.
		if (this.showInnerTbPage(newFocusPage, orgId)) {
			this.getPageCache().put(FOCUS_PAGE, newFocusPage);
		}

	}

	protected static void showDeclareEditingForm(String type, String pageName, IFormView view,
												 Map<String, Object> customParams) {
		// Opens the editing form in a new main tab, captioned with the name for type followed by
		// the editing suffix. Null params are replaced with an empty map.
		FormShowParameter param = new FormShowParameter();
		param.setFormId(pageName);
		if (customParams == null) {
			param.setCustomParams(new HashMap());
		} else {
			param.setCustomParams(customParams);
		}
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredEditingCn());
		view.showForm(param);
	}

	protected Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate,
															  String endDate) {
		Map<String, Object> map = new HashMap(16);
		// flag is true only for a record whose datatype is "2", and billstatus is put into the map
		// only in that case. Otherwise declarestatus is "" and billstatus is absent.
		DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
		Boolean flag = Boolean.FALSE;
		String declareStatus = "";
		if (null != dyo && StringUtils.equals("2", dyo.getString("datatype"))) {
			declareStatus = dyo.getString("declarestatus");
			map.put("billstatus", dyo.getString("billstatus"));
			flag = Boolean.TRUE;
		}
		map.put("declarestatus", declareStatus);
		map.put("flag", flag);
		return map;
	}

	protected void initStartAndEndDate() {
		Date skssqq;
		Date skssqz;
		// The first configured tax limit picks the default period: the last complete one before
		// today. For "month", any day in March gives the whole of February. "season" takes the
		// quarter containing the date three months back, and "halfyear" the half containing the
		// date six months back. Any unrecognized value is treated like "month".
		String  taxLimit = getTaxLimits()[0];
		switch (taxLimit) {
			case "year":
				skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
				skssqz = DateUtils.getLastDateOfYear(skssqq);
				break;
			case "halfyear":
				skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
				skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
				break;
			case "season":
				skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
				skssqz = DateUtils.getLastDateOfSeason(skssqq);
				break;
			default:
				skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
				skssqz = DateUtils.getLastDateOfMonth(skssqq);
		}
		// Both the model fields and the cached strings are set, because later steps read the dates
		// from the cache.
		this.getModel().setValue(START_DATE, skssqq);
		this.getPageCache().put("skssqq", DateUtils.format(skssqq));
		this.getModel().setValue(END_DATE, skssqz);
		this.getPageCache().put("skssqz", DateUtils.format(skssqz));
	}

	/**
	 * Default is monthly only; subclasses return every accepted limit, and the first one sets the
	 * default period.
	 */
	protected String[] getTaxLimits() {
		return new String[]{"month"};
	}

	/**
	 * Template type used for record lookups, report deletion and choosing the form.
	 */
	public abstract String getTemplateType();

	/**
	 * Entity of the child page that operationSbb reopens in read or edit mode.
	 */
	public abstract String getDeclarePageEntity();

	/**
	 * Parameters specific to the subclass for the step page; showInnerTbPage then adds the shared
	 * keys, overwriting any with the same name.
	 */
	public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status,
														   String focuspage);

	/**
	 * Returning false stops the move to the next step; any message is left to the implementation.
	 */
	public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status,
												String focusPage);

	/**
	 * Empty hook, called first in showInnerTbPage, before the status is read.
	 */
	protected void beforeShowInnerTbPage(String focuspage, String orgId) {

	}

	/**
	 * 申报属期止日不得早于纳税人登记日期
	 */
	public boolean verifyRegistertime(String orgId, String enddate) {
		boolean isSuss = true;
		if (StringUtil.isNotBlank(orgId)) {
			// 当前确认申报的所属期不得早于企业登记时间
			DynamicObject dynamicObject = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
			if (dynamicObject == null) {
				return true;
			}
			Date fregistertime = dynamicObject.getDate("registertime");
			if (Objects.nonNull(fregistertime) && fregistertime.after(DateUtils.stringToDate(enddate))) {
				isSuss = false;
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间。", "AbstractDeclarePlugin_23", "taxc-bdtaxr-common"));
			}
			return isSuss;
		}
		return true;
	}
}
