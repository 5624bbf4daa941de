/*
 * Drives a two-step wizard that imports declaration report data from uploaded Excel workbooks.
 * Step one lists the templates of the chosen type in an entry grid, with a download link for each
 * template. Step two collects up to three .xlsx uploads, whose descriptors are kept
 * base64-serialized in the page cache. On OK each file is read into a cell map, checked by a
 * type-specific ImportExcelHandler, mapped through the template's field mapping into a flat
 * resultMap keyed "entity#ewblxh#field", then stamped with header fields and validated. Files
 * whose report or draft already exists are parked in the page cache until confirmCallBack replays
 * them; the others go straight to saveDataAndRefresh.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.upload.UploadOption;
import kd.taxc.bdtaxr.common.cal.eval.ImportReportCalService;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateImportServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TemplateTypeMappingEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 申报模板导入插件
 */
@Deprecated
public class ImportDeclareReportPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, AttachmentMarkListener {
    private static Log logger = LogFactory.getLog(ImportDeclareReportPlugin.class);
    /**
     * Entry-grid column that queryEntityData fills with the localized download text on every
     * template row; the grid's hyperlink clicks are handled by hyperLinkClick.
     */
    public static final String COL_FINANCIAL_DOWNLOAD = "download";
    private static final String BTN_OK = "btnok";
    /**
     * Entry grid of candidate templates. Each row carries the template id and typeid, read back
     * through the model, plus the name in textfield and the validity dates. The upload, OK and
     * next handlers all require exactly one selected row.
     */
    private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";
    private static final String COL_FINANCIAL_STATEMENTS = "textfield";
    private static final String COL_FINANCIAL_SRARTDATE_STATEMENTS = "startdate";
    private static final String COL_FINANCIAL_ENDDATE_STATEMENTS = "enddate";
    private static final String COL_FINANCIAL_ENDDATE_FILTERCONDITION = "filtercondition";
    /**
     * Template-type combo field. propertyChanged reloads the grid whenever its value changes, and
     * afterCreateNewData fills its items from the templatetypelist show parameter.
     */
    private static final String FINANCIAL_TYPE_STATEMENTS = "selecttype";

    /**
     * Field ids of the period start and end cells of tcvat_nsrxx. setTcvatNsrxx parses them
     * through formatDateStr instead of passing them to the generic setValue.
     */
    private static final String START_FIELD_ID = "skssqq";
    private static final String END_FIELD_ID = "skssqz";
    private static final String TEMP_FIELD_ID = "templateid";
    private static final String TYPE_FIELD_ID = "type";

    private static final String TCWAT_SZYSBH = "szybh";
    //合同备案单号
    private static final String KJQYSDS_CONTRACTNUMBER = "contractnumber";
    /**
     * A field id from this list is always stored under tcvat_nsrxx#1#businessno and on the
     * ImportDataVo, so templates that use either name feed the same business number.
     */
    private static final List<String> BUSNIESSNOLIST = Arrays.asList(TCWAT_SZYSBH, KJQYSDS_CONTRACTNUMBER);

    /**
     * Custom show-parameter key. Only the value "declare", after trimming, makes
     * afterCreateNewData build the type combo and load the grid.
     */
    private static final String PARAM_TYPE = "source";
    /**
     * Main entity of every type except the three tcetr types. Its id selects the setTcvatNsrxx
     * path, its name looks up the saved rows in the map returned by DataSaveService.mapToTable,
     * and DB.genLongId uses it to create ids for new reports.
     */
    private static final String DECLARE_ENTITY_ID = "tcvat_nsrxx";
    /**
     * nsrsbh and nsrmc select the organisation lookup branches in both main-entity setters instead
     * of the generic setValue.
     */
    private static final String NSRSBH_FIELD_ID = "nsrsbh";
    private static final String NSRMC_FIELD_ID = "nsrmc";
    private static final String STATUS_FIELD_ID = "declarestatus";
    private static final String TAX_TYPE_PARAM = "taxtype";
    private static final Pattern PATTERN = Pattern.compile("^-?[0-9]+");

    /**
     * Overwrite candidates gathered during one OK click: one map per imported file whose report
     * already exists, holding org, dates, type, template, report id and the resultMap as JSON.
     * afterImportHandle copies the list to the page cache under RECACHE, and confirmCallBack reads
     * that copy, not this field.
     */
    private List<Map<String, String>> RECACHELIST = new ArrayList<>();
    /**
     * MARKWORDS lists the existing reports named in the overwrite confirmation. INTERRUPT_WORDS
     * collects reports that may not be overwritten; when it is non-empty, afterImportHandle shows
     * it as an error instead of asking to overwrite.
     */
    private String MARKWORDS = "";
    private String INTERRUPT_WORDS = "";
    private String RECACHE = "recache";


    /**
     * Plays the role of RECACHELIST for new reports whose period already holds a draft.
     * afterImportHandle stores it under BILLCACHE for the "draftoverride" confirmation.
     */
    private List<Map<String, String>> BILLCACHELIST = new ArrayList<>();
    /**
     * Starts as null. The OK click resets it to an empty string before any file is handled, and
     * handleInputStream appends one bracketed org, start and end line for each draft found.
     */
    private String BILLMARKWORDS;
    private String BILLCACHE = "billcache";

    /**
     * Page-cache key holding the template id chosen when the user last moved to step two.
     * isClearTemplate compares against it to detect a change of template.
     */
    private String TEMPLATEID = "templateid";

    //附件缓存容器键值
    private String FILELIST = "_file_list_";

    /**
     * 18位身份证号码正则表达式
     */
    public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";

    /**
     * Per-import working state. handler is recreated from typeId for each file. excelDataMap holds
     * the uploaded file's cells and templateExcelDataMap the template workbook's cells.
     * templateEntityMap maps a template cell key "sheet#row#col" to its EntityField, and
     * sheetsMaps groups those entries by sheet name.
     */
    private ImportExcelHandler handler;
    private Map<String, String> excelDataMap = new HashMap<>(16);
    private Map<String, String> templateExcelDataMap = new HashMap<>(16);
    private Map<String, EntityField> templateEntityMap = new HashMap<>(16);
    private Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps = new HashMap<>(16);
    /**
     * Both values come from the selected grid row when OK is pressed, and the "justContinue"
     * callback reads them from the grid again.
     */
    private long templateId;
    private String typeId;
    /**
     * Shared by all plugin instances. saveDataAndRefresh uses it to build the request model and to
     * store risk items.
     */
    private static DeclareService declareService = new DeclareService();

    @Override
    public void registerListener(EventObject e) {
        // The step1 and step2 labels and the type combo are registered with the buttons so that
        // click can also switch wizard steps from the labels.
        addClickListeners("btnok", "btnupload", "btndownload", "btndel", "buttondownload", FINANCIAL_TYPE_STATEMENTS, "next", "back", "step1", "step2");
        // The attachment panel reports uploads and removals to upload and remove, which keep the
        // cached file list in step with the panel.
        AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
        panel.addMarkListener(this);
        panel.addUploadListener(this);
        EntryGrid tempGrid = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        tempGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the template-type combo is handled here. The grid is cleared first so that rows of
        // the old type do not remain beside the newly queried ones.
        if (FINANCIAL_TYPE_STATEMENTS.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // The first change entry carries the new type code.
            String templateType = (String) changeSet[0].getNewValue();
            getModel().deleteEntryData(ENTRYENT_FINANCIAL_STATEMENTS);
            queryEntityData(templateType);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String paramtype = getParam(PARAM_TYPE);
        // The uploaded-file area stays hidden until upload adds a file.
        this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
        ComboEdit comboEdit = this.getView().getControl(FINANCIAL_TYPE_STATEMENTS);
        initPage();
        // Without source=declare the combo keeps its metadata items, and the grid stays empty
        // until the user picks a type.
        if (paramtype != null && "declare".equals(paramtype.trim())) {
            List<String> templatetypelist = (List<String>) this.getView().getFormShowParameter().getCustomParam("templatetypelist");
            if (EmptyCheckUtils.isNotEmpty(templatetypelist)) {
                List<ComboItem> data = new ArrayList<>();
                // Codes with no description in TemplateTypeMappingEnum are dropped. At least one
                // code must map, because the first remaining item is selected right away and its
                // templates are loaded.
                templatetypelist.forEach(type -> {
                    if (StringUtils.isNotEmpty(TemplateTypeMappingEnum.getDescByCode(type))) {
                        data.add(new ComboItem(new LocaleString(TemplateTypeMappingEnum.getDescByCode(type)), type));
                    }
                });
                comboEdit.setComboItems(data);

                String templateType = data.get(0).getValue();
                this.getModel().setValue(FINANCIAL_TYPE_STATEMENTS, templateType);
                queryEntityData(templateType);
            }
        }
    }

    private void initPage() {
        // Puts the wizard on step one: its panel, cancel and next are shown, while step two's
        // panel, back and OK are hidden. setStyle receives step2 first, so step1 and label1 get
        // the theme colour.
        getView().setVisible(false, new String[]{"twostepflex", "back", BTN_OK});
        getView().setVisible(true, new String[]{"onestepflex", "btncancel", "next"});
        setStyle("step2", "step1", "label2", "label1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENT_FINANCIAL_STATEMENTS);
        // A single template row is preselected so the user can press next without clicking the
        // grid.
        if (entity.size() == 1) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            entryGrid.selectRows(new int[]{0}, 0);
        }
    }

    private void queryEntityData(String templateType) {
        // Templates are matched by the number of their type and sorted newest start date first,
        // then by template number.
        QFilter q = new QFilter("type.number", "=", templateType);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bdtaxr_template_main", "id,name as textfield,type.id as typeid,startdate,enddate,filtercondition,conditionjson", new QFilter[]{q}, "startdate desc,number");
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        logger.info(dcs.toString());
        // The rows are written between beginInit and endInit, then pushed to the client with
        // updateView.
        getModel().beginInit();
        // Templates whose conditionjson mentions zerodeclare are left out; a null conditionjson
        // keeps the row.
        List<DynamicObject> collect = dcs.stream().filter(e -> e.getString("conditionjson") == null
                || !e.getString("conditionjson").contains("zerodeclare")).collect(Collectors.toList());
        for (DynamicObject d : collect) {
            int index = getModel().createNewEntryRow(ENTRYENT_FINANCIAL_STATEMENTS);
            getModel().setValue("id", d.getLong("id"), index);
            getModel().setValue("typeid", d.getString("typeid"), index);
            String name = d.getString("textfield");
            getModel().setValue(COL_FINANCIAL_STATEMENTS, name, index);
            // Keeps the first ten characters of the date text, so "2023-01-01 00:00:00" becomes
            // "2023-01-01". A missing date is shown as empty text.
            String startDate = d.getString("startdate") != null ? d.getString("startdate").substring(0, 10) : "";
            String endDate = d.getString("enddate") != null ? d.getString("enddate").substring(0, 10) : "";
            getModel().setValue(COL_FINANCIAL_SRARTDATE_STATEMENTS, startDate, index);
            getModel().setValue(COL_FINANCIAL_ENDDATE_STATEMENTS, endDate, index);
            getModel().setValue("filtercondition", d.getString("filtercondition"), index);
            getModel().setValue(COL_FINANCIAL_DOWNLOAD, ResManager.loadKDString("下载", "ImportDeclareReportPlugin_40", "taxc-bdtaxr-common"), index);
        }
        getModel().endInit();
        this.getView().updateView(ENTRYENT_FINANCIAL_STATEMENTS);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Builds the blank import workbook for the clicked row's template and hands it to the
        // browser through the temporary file cache.
        int index = hyperLinkClickEvent.getRowIndex();
        long id = (long) getModel().getValue("id", index);
        try (InputStream in = TemplateShowUtils.getbuildExcel("IMPORT", id)) {
            String name = (String) this.getModel().getValue(COL_FINANCIAL_STATEMENTS, index);
            // The download is named after the template text, so a template "A" downloads as
            // "A.xlsx". The stream is closed by the try-with-resources once the cache has it.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
            getView().openUrl(urls);
        } catch (IOException e) {
            // IO failures surface as a KDBizException with an empty error code and the exception
            // text.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // btnupload opens the upload dialog only when exactly one template row is selected.
        if ("btnupload".equals(control.getKey())) {
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPlugin_0", "taxc-bdtaxr-common"));
                return;
            }

            UploadOption opt = new UploadOption();
            opt.setMultiple(true);
            opt.setTitle(ResManager.loadKDString("上传数据文件", "ImportDeclareReportPlugin_1", "taxc-bdtaxr-common"));
            opt.setSuffix(".xlsx");
            // The limit is 1048576 × 20 bytes, that is 20 MB per file. Several files may be picked
            // here, but the OK handler accepts at most three.
            opt.setLimitSize(1048576 * 20);
            this.getView().showUpload(opt, "btnupload");
        } else if ("buttondownload".equals(control.getKey())) {
            //选择要下载的模板
            Object field = this.getModel().getValue("templatetype");
            // This branch only warns when no templatetype is chosen and does nothing else.
            if (field == null) {
                getView().showErrorNotification(ResManager.loadKDString("请输先选择需要下载的模板类型", "ImportDeclareReportPlugin_2", "taxc-bdtaxr-common"));
            }
        } else if ("btndel".equals(control.getKey())) {
            IDataModel model = this.getModel();
            // btndel removes the current row of the upload_urls entry and every cached file
            // descriptor whose url equals that row's url. It hides the file area once the cached
            // list is empty.
            int i = model.getEntryCurrentRowIndex("upload_urls");
            String cacheUrls = getPageCache().get(FILELIST);
            List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
            String url = (String) model.getValue("url", i);
            filelist.removeIf(f -> f.get("url").equals(url));
            getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
            model.deleteEntryRow("upload_urls", i);
            if (filelist.isEmpty()) {
                getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
            }
        } else if (BTN_OK.equals(control.getKey())) {
            // OK needs exactly one selected template and a non-empty cached upload list.
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPlugin_0", "taxc-bdtaxr-common"));
                return;
            }
            String file_list = getPageCache().get(FILELIST);
            if (StringUtils.isEmpty(file_list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件", "ImportDeclareReportPlugin_3", "taxc-bdtaxr-common"));
                return;
            }
            /**
             * 每次导入之前清空缓存的提示信息；文件数为0或多于3个时不导入
             */
            List<Map<String, Object>> filelist = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_list);
            if (filelist.size() > 3 || filelist.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择不多于3个文件上传", "ImportDeclareReportPlugin_4", "taxc-bdtaxr-common"));
                return;
            }

            // The accumulators are cleared so that the confirmations and errors shown after this
            // click cover only its files.
            RECACHELIST.clear();
            BILLCACHELIST.clear();
            MARKWORDS = "";
            BILLMARKWORDS = "";

            StringBuilder message = new StringBuilder();
            // The selected row's id and typeid decide which template mapping and which handler the
            // files go through.
            templateId = (Long) this.getModel().getValue("id", rows[0]);
            typeId = (String) this.getModel().getValue("typeid", rows[0]);

            // templateContent is the template record passed to both handler validations below.
            DynamicObject templateContent = TemplateUtils.getTemplateDynamicObjectById(templateId);
            try (InputStream inputStream = TemplateShowUtils.getbuildExcel("IMPORT", templateId);
                 Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream)) {
                templateExcelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, false, getView());
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }

            // templateExcelDataMap ends up holding the template's cell map from TemplateShowUtils.
            // handleInputStream passes it to the dynamic-row helper as the template layout.
            templateExcelDataMap = TemplateShowUtils.getTemplateExcelDataMap(templateId);
            // Mapping keys have the form "sheet#row#col". Grouping on the first segment puts, for
            // example, "Sheet1#5#3" into the "Sheet1" group.
            templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(templateId, "bdtaxr_template_main");
            //对实体映射根据sheet分组，兼容多个sheet的模板
            sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
            // 模板中没有任何单元格是字段映射时，模板无效
            if (templateEntityMap.isEmpty()) {
                // This check runs before any upload is read, so an empty mapping imports nothing.
                throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性", "ImportDeclareReportPlugin_5", "taxc-bdtaxr-common"));
            }
            //循环上传的文件列表
            for (int i = 0; i < filelist.size(); i++) {
                // Files are handled in turn. A RuntimeException inside the try adds one
                // "【name】导入失败" line to message and the loop moves on. A blank url or a failure
                // while opening the workbook happens outside the try and ends the whole click.
                Map<String, Object> fileMap = filelist.get(i);
                String file_url = (String) fileMap.get("url");
                String fileName = (String) fileMap.get("name");
                if (StringUtils.isBlank(file_url)) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "ImportDeclareReportPlugin_6", "taxc-bdtaxr-common"));
                }
                InputStream inputStream = FileUtils.getFileInputStream(file_url);
                Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);
                excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, getView());
                // A fresh handler is created for each file and kept in the field, so the last one
                // remains there after the loop.
                handler = ImportHandlerFactory.createHandler(typeId);
                try {
                    // A failed type check throws, and the catch below reports it as this file's
                    // error.
                    ValidDataResultVo validExcelType = handler.validExcelType(excelDataMap, templateContent);
                    if (!validExcelType.getSuccess()) {
                        throw new KDBizException(validExcelType.getMessage());
                    }
                    // The data check reads the workbook again with the flag set to TRUE. The
                    // import itself keeps using excelDataMap, which was read with FALSE.
                    Map<String, String> map = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.TRUE, getView());
                    ValidDataResultVo validDataResultVo = handler.validExcelData(map, templateContent);
                    //数据校验未通过时提示用户是否继续导入
                    if (!validDataResultVo.getSuccess()) {
                        // A failed data check does not fail the file. The user is asked whether to
                        // continue, with the file url as the dialog's custom value, and the file
                        // is imported later in confirmCallBack under "justContinue". Meanwhile the
                        // loop goes on with the remaining files.
                        confirmTips("justContinue", validDataResultVo.getMessage(), file_url, this.getView(), this);
                    } else {
                        // A file that passes both checks is imported at once. handleInputStream
                        // either saves it or parks it for an overwrite confirmation.
                        handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps, templateId, typeId);
                    }
                } catch (RuntimeException e) {
                    logger.error(e);
                    message.append(String.format(ResManager.loadKDString("【%1$s】导入失败。错误信息：%2$s", "ImportDeclareReportPlugin_7", "taxc-bdtaxr-common"), fileName, e.getMessage())).append("\r\n");
                } finally {
                    if (inputStream != null) {
                        FileUtils.safeClose(inputStream);
                    }
                }
            }
            // Runs once after all files, so the error text and any overwrite confirmation cover
            // the whole batch.
            this.afterImportHandle(message);
        } else if ("next".equals(control.getKey()) || "step2".equals(control.getKey())) {
            // next and the step2 label both move to step two, and they too require exactly one
            // selected template.
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPlugin_0", "taxc-bdtaxr-common"));
                return;
            }

            //如果新选的模板与旧的模板不一样则清空已上传的附件
            isClearTemplate(rows);

            // The chosen template's name is shown on step two.
            Label templatename = (Label) this.getControl("templatename");
            templatename.setText(String.format(ResManager.loadKDString("已选模板：%s", "ImportDeclareReportPlugin_8", "taxc-bdtaxr-common"), this.getModel().getValue("textfield", rows[0])));

            getView().setVisible(true, new String[]{"twostepflex", "back", BTN_OK});
            getView().setVisible(false, new String[]{"onestepflex", "btncancel", "next"});
            // The arguments are swapped relative to initPage, so step2 and label2 now get the
            // theme colour.
            setStyle("step1", "step2", "label1", "label2");
        } else if ("back".equals(control.getKey()) || "step1".equals(control.getKey())) {
            // back and step1 return to step one with the same visibility and styling as initPage.
            // Cached uploads are kept.
            getView().setVisible(false, new String[]{"twostepflex", "back", BTN_OK});
            getView().setVisible(true, new String[]{"onestepflex", "btncancel", "next"});
            setStyle("step2", "step1", "label2", "label1");
        }
    }

    private void isClearTemplate(int[] rows) {
        // Stores the template chosen for step two in the page cache on every call. When an earlier
        // choice exists with a different id, every cached upload is removed from the attachment
        // panel. On the first visit oldId is null and nothing is removed.
        Long id = (Long) this.getModel().getValue("id", rows[0]);
        String oldId = getPageCache().get(TEMPLATEID);
        //缓存最新的模板id
        getPageCache().put(TEMPLATEID, String.valueOf(id));
        // The cached text is parsed and compared as a number, so a cached "42" and an id of 42
        // count as the same template.
        if ((oldId != null && Long.parseLong(oldId) != id)) {
            String cacheUrls = getPageCache().get(FILELIST);
            List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
            AttachmentPanel attachmentpanelap = (AttachmentPanel) this.getControl("attachmentpanelap");
            for (Map<String, Object> data : filelist) {
                attachmentpanelap.remove(data);
            }
        }
    }

    private void setStyle(String step1, String step2, String lable1, String lable2) {
        // The first step and label are drawn inactive: grey #CCCCCC font and a 1px grey border on
        // all four sides, not following the theme. The second pair follows the theme colour.
        // Callers swap the pairs to mark the current step.
        Map<String, Object> colorMap1 = new HashMap<>();
        Map<String, Object> colorMap2 = new HashMap<>();
        String stepColor1 = "#CCCCCC";
        String linestyle1 = "1px_solid_#CCCCCC";
        colorMap1.put("followTheme", Boolean.FALSE);
        colorMap1.put("fc", stepColor1);
        Map<String, Object> style1 = new HashMap<>();
        Map<String, Object> border1 = new HashMap<>();
        border1.put("t", linestyle1);
        border1.put("l", linestyle1);
        border1.put("r", linestyle1);
        border1.put("b", linestyle1);
        style1.put("b", border1);
        colorMap1.put("s", style1);
        String stepColor2 = "themeColor";
        String linestyle2 = "1px_solid_themeColor";
        colorMap2.put("followTheme", Boolean.TRUE);
        colorMap2.put("fc", stepColor2);
        Map<String, Object> style2 = new HashMap<>();
        Map<String, Object> border2 = new HashMap<>();
        border2.put("t", linestyle2);
        border2.put("l", linestyle2);
        border2.put("r", linestyle2);
        border2.put("b", linestyle2);
        style2.put("b", border2);
        colorMap2.put("s", style2);
        getView().updateControlMetadata(step1, colorMap1);
        getView().updateControlMetadata(step2, colorMap2);
        String statusColor1 = "#CCCCCC";
        String statusColor2 = "themeColor";
        Map<String, Object> labColorMap1 = new HashMap<>();
        Map<String, Object> labColorMap2 = new HashMap<>();
        labColorMap1.put("fc", statusColor1);
        labColorMap2.put("fc", statusColor2);
        getView().updateControlMetadata(lable1, labColorMap1);
        getView().updateControlMetadata(lable2, labColorMap2);
    }

    private void afterImportHandle(StringBuilder message) {
        // All per-file errors are shown as one notification, one line per file. The literal text
        // "null" is not shown.
        if (message.length() > 0) {
            if ("null".equals(message.toString()) || "".equals(message.toString())) {
            } else {
                getView().showErrorNotification(message.toString());
            }
        }

        // Existing reports take precedence over draft conflicts: the draft confirmation is
        // considered only when the report branch does not apply. If any report may not be
        // overwritten, only the error is shown and nothing is cached, so none of the parked files
        // is saved.
        if (RECACHELIST.size() > 0 && (MARKWORDS.length() > 0 || INTERRUPT_WORDS.length() > 0)) {
            if (INTERRUPT_WORDS.length() > 0) {
                getView().showErrorNotification(INTERRUPT_WORDS);
            } else {
                // confirmCallBack reads this JSON list back from the page cache under RECACHE when
                // the user answers.
                String reCache = JSONArray.toJSONString(RECACHELIST);
                getPageCache().put(RECACHE, reCache);
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("sbboverridereport", this);
                getView().showConfirm(String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？", "ImportDeclareReportPlugin_9", "taxc-bdtaxr-common"), MARKWORDS), MessageBoxOptions.OKCancel, callBack);
            }
        } else if (BILLCACHELIST.size() > 0 && BILLMARKWORDS.length() > 0) {
            // The draft confirmation relabels Cancel and Yes. confirmCallBack replays the cached
            // entries only when the result is Yes.
            String billCache = JSONArray.toJSONString(BILLCACHELIST);
            getPageCache().put(BILLCACHE, billCache);
            //放弃引入/ 继续引入
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入", "ImportDeclareReportPlugin_10", "taxc-bdtaxr-common"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续引入", "ImportDeclareReportPlugin_11", "taxc-bdtaxr-common"));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("draftoverride", this);
            getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作", "ImportDeclareReportPlugin_12", "taxc-bdtaxr-common"), BILLMARKWORDS), "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * 处理导入文件流
     *
     * @param handler    处理器
     * @param templateId 模板Id
     */
    private void handleInputStream(ImportExcelHandler handler,
                                   Map<String, String> importExcelDataMap,
                                   Map<String, EntityField> templateEntityMap,
                                   Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps,
                                   long templateId,
                                   String typeId) {

        // Converts one workbook's cell map into resultMap, validates it, and then either saves it
        // or parks it for confirmation. Any failure is thrown as a KDBizException, and the caller
        // records it as that file's error. The per-cell formulas loaded here are handed to every
        // setValue call.
        Map<String, FormulaVo> formulaVoMap = CacheFormulaService.getCellFormulas(templateId);
        DynamicObject template = TemplateUtils.getTemplateObjectById(String.valueOf(templateId));
        //解析申报主体信息
        Map<String, Object> declareMainInfos = handler.parseDeclareMainInfos(importExcelDataMap, sheetsMaps);
        // resultMap is passed to getDynRowIndexMap before the cell loop, so anything that helper
        // writes into it is already present when static cells are added. The helpers run in order:
        // last line per sheet, Excel row to dynamic row number, dynamic row indexes, and finally
        // the per-cell row offsets that getNewKey applies.
        Map<String, String> resultMap = new HashMap<>(templateEntityMap.size());
        //获取模板对应excel的sheet页最后一行
        Map<String, Integer> excelLastLineMap = TemplateImportServiceHelper.getLastLine(importExcelDataMap);
        //excel行与动态行的对应关系
        Map<String, String> excelIndex2DynamicRowNoMap = TemplateImportServiceHelper.getExcelIndex2DynamicRowNoMap(templateId, templateEntityMap);
        //动态行对应的excel行索引
        Map<String, List<Integer>> dynRowIndexMap = TemplateImportServiceHelper.getDynRowIndexMap(resultMap, formulaVoMap, excelIndex2DynamicRowNoMap, importExcelDataMap, templateExcelDataMap, templateEntityMap, excelLastLineMap, declareMainInfos);
        //动态行引起的行偏移
        Map<String, Integer> offsets = TemplateImportServiceHelper.getOffsets(dynRowIndexMap, templateEntityMap, excelIndex2DynamicRowNoMap);
        // importDataVo collects the org, name, period, register time and business number as the
        // main-entity setters meet those cells.
        ImportDataVo importDataVo = new ImportDataVo();
        String number = null;
        // A missing template leaves number null, which skips the VAT detail checks below.
        if(template != null) {
            number = template.getString("number");
        }
        for (Map.Entry<String, List<Map.Entry<String, EntityField>>> sheet : sheetsMaps.entrySet()) {
            String sheetName = sheet.getKey();
            // The group named TEMPLATE_ID holds no report data and is skipped.
            if ("TEMPLATE_ID".equals(sheetName)) {
                continue;
            }
            List<Map.Entry<String, EntityField>> sheetMapList = sheet.getValue();
            //按行号、列号排序
            Comparator<Map.Entry<String, EntityField>> comparing1 = Comparator.comparing((Map.Entry<String, EntityField> s) -> Integer.parseInt(s.getKey().split("#")[1]));
            Comparator<Map.Entry<String, EntityField>> comparing2 = Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[2]));
            // Sorting is numeric, on row then column, so "S#9#5" comes before "S#10#2", which a
            // string sort would reverse. The main-entity setters therefore see cells in sheet
            // order.
            sheetMapList = sheetMapList.stream().sorted(comparing1.thenComparing(comparing2)).collect(Collectors.toList());
            String key = "";
            Iterator<Map.Entry<String, EntityField>> sheetMapListIterator = sheetMapList.iterator();
            while (sheetMapListIterator.hasNext()) {
                Map.Entry<String, EntityField> entry = sheetMapListIterator.next();
                key = entry.getKey();
                EntityField value = entry.getValue();

                //跳过动态行单元格
                String row = key.substring(0, key.lastIndexOf("#"));
                // row is the key without its column, so "Sheet1#5#3" gives "Sheet1#5". Cells on
                // rows listed in excelIndex2DynamicRowNoMap are never read in this loop.
                if (excelIndex2DynamicRowNoMap.containsKey(row)) {
                    continue;
                }
                // The static cell is read at its shifted position, because dynamic rows above it
                // can push it down in the uploaded sheet.
                key = getNewKey(offsets, entry.getKey());
                String inputValue = StringUtil.trim(importExcelDataMap.get(key));
                String entryId = value.getEntityId();
                String ewblxh = value.getEwblxh();
                String fieldId = value.getFieldId();
                // The result key comes from the mapping, not from the Excel position. For example,
                // tcvat_nsrxx, "1" and nsrsbh give "tcvat_nsrxx#1#nsrsbh".
                String rKey = entryId + "#" + ewblxh + "#" + fieldId;
                //如果当前单元格有值，那么就直接赋值，否则数值字段处理为0
                if (StringUtils.isNotBlank(inputValue)) {
                    // Non-blank values of the two main entities go through their own setters,
                    // which look up organisations and parse periods. Every other entity uses the
                    // generic setValue.
                    if (DECLARE_ENTITY_ID.equals(entryId)) {
                        setTcvatNsrxx(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
                    } else if ("tcetr_declare_main".equals(entryId)) {
                        setTcetrDeclareMain(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
                    } else {
                        TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
                    }
                } else if ("Decimal".equals(value.getFieldType())) {
                    resultMap.put(rKey, "0");
                }
            }
        }
        //初始化各类型模板导入的数据处理
        handler.initImportData(importDataVo, resultMap);

        //增值税模板校验减免税明细行是否填写性质代码
        if (null != number && number.startsWith("VAT")) {
            for (int i = 2; i < 11; i++) {
                // For rows 2 to 10 of the jsxm detail, five amounts are summed, and a non-zero sum
                // with no swsxdm entry aborts the file. For example, row 3 with bqfse "100" and no
                // swsxdm fails, naming row 3.
                BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_jsxm#" + i + "#qcye", "tcvat_ybnsr_jsxm#" + i + "#bqfse", "tcvat_ybnsr_jsxm#" + i + "#bqydjse", "tcvat_ybnsr_jsxm#" + i + "#bqsjdjse", "tcvat_ybnsr_jsxm#" + i + "#qmye");
                if (totalmsxm.compareTo(BigDecimal.ZERO) != 0 && null == resultMap.get("tcvat_ybnsr_jsxm#" + i + "#swsxdm")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写减免性质代码。", "ImportDeclareReportPlugin_13", "taxc-bdtaxr-common"), i));
                }
            }

            // The same rule applies to rows 4 to 15 of the msxm detail, summing four amounts.
            for (int i = 4; i < 16; i++) {
                BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_msxm#" + i + "#mzzzsxmxse",
                        "tcvat_ybnsr_msxm#" + i + "#bqsjkcje", "tcvat_ybnsr_msxm#" + i + "#kchmsxse", "tcvat_ybnsr_msxm#" + i + "#mse");
                if (totalmsxm.compareTo(BigDecimal.ZERO) != 0 && null == resultMap.get("tcvat_ybnsr_msxm#" + i + "#swsxdm")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写免税性质代码。", "ImportDeclareReportPlugin_14", "taxc-bdtaxr-common"), i));
                }
            }
        }
        //验证经办人身份证号码是否合法
        validOperatorno(typeId, template, resultMap);
        // These values were set by the nsrsbh, name and period cells. validateDates rejects a
        // blank org id and, outside the two qtsf types, missing dates.
        String orgid = importDataVo.getOrgId();
        Date startDate = importDataVo.getStartDate();
        Date endDate = importDataVo.getEndDate();
        //校验申报属期
        validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime());
        //判断表中是否已存在相同的数据，若存在则提示让用户确认是否覆盖数据，是则更新，否则不做处理
        DynamicObject reportExistsId = handler.queryReportExistsId(new ImportDataVo(orgid, typeId, startDate, endDate, resultMap));
        //已存在则沿用原报表id，否则生成新id
        String reportId = reportExistsId != null && StringUtil.isNotEmpty(reportExistsId.getString("id")) ?
                reportExistsId.getString("id") : String.valueOf(DB.genLongId(DECLARE_ENTITY_ID));
        //额外补充其他字段数据
        String taxLimit = null;
        String mainTable = TemplateUtils.getMainTableByTemplateId(templateId);
        String oldBillno = null;
        // For an existing report the stored bill number is reused. When the id has no row in
        // mainTable, getBillNo produces a new number below.
        if(mainTable != null) {
            oldBillno = getOldBillno(reportId, mainTable);
        }
        if ("drawback".equals(typeId) || "etrsc".equals(typeId) || "etrscsum".equals(typeId)) {//单据主表是：tcetr_declare_main
            // Header for the three types whose main table is tcetr_declare_main. The template,
            // type, status, id, source type, bill status, bill number, timestamps and current user
            // are written over any value read from the sheet.
            resultMap.put("tcetr_declare_main#1#templateid", String.valueOf(templateId));
            resultMap.put("tcetr_declare_main#1#type", typeId);
            //申报状态默认为编辑中
            resultMap.put("tcetr_declare_main#1#declarestatus", "editing");
            resultMap.put("tcetr_declare_main#1#id", reportId);
            //处理单据状态和来源类型
            resultMap.put("tcetr_declare_main#1#sourcetype", "2");
            resultMap.put("tcetr_declare_main#1#billstatus", "C");
            //申报编号
            if(null == oldBillno) {
                // The month value, stored by setTcetrDeclareMain as a formatted date, is what
                // getBillNo receives as skssqz here.
                resultMap.put("tcetr_declare_main#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcetr_declare_main#1#month")));
            }else {
                resultMap.put("tcetr_declare_main#1#billno", oldBillno);
            }
            // 单据更新时间
            resultMap.put("tcetr_declare_main#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // 单据创建时间
            resultMap.put("tcetr_declare_main#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // 更改人
            resultMap.put("tcetr_declare_main#1#modifier", RequestContext.get().getUserId());
            // 创建人
            resultMap.put("tcetr_declare_main#1#creator", RequestContext.get().getUserId());
        } else if("dkdj".equals(typeId)){
            // dkdj gets today's declare date on top of the common tcvat_nsrxx header below.
            resultMap.put("tcvat_nsrxx#1#declaredate", DateUtils.format(new Date()));
        }else if("whsyjsf".equals(typeId)){
            //TOTF_WHSYJSF_ZB, TCTB_DECLARE_ENTRY
            resultMap.put("tctb_declare_entry#1#bqdybtse", resultMap.getOrDefault("totf_whsyjsf_zb#1#bqybtse", "0"));
            // whsyjsf copies three totals into tctb_declare_entry, using "0" when the sheet gave
            // no value.
            resultMap.put("tctb_declare_entry#1#sjje", resultMap.getOrDefault("totf_whsyjsf_zb#1#bqyjfe", "0"));
            resultMap.put("tctb_declare_entry#1#qjje", resultMap.getOrDefault("totf_whsyjsf_zb#1#qzqjfe", "0"));
        }

        if (!"drawback".equals(typeId) && !"etrsc".equals(typeId) && !"etrscsum".equals(typeId)) {//单据主表是：tcvat_nsrxx
            // Every other type gets the tcvat_nsrxx header. taxLimit is computed only in this
            // block from the period, so for the tcetr types it stays null and travels as null in
            // the cache maps.
            resultMap.put("tcvat_nsrxx#1#templateid", String.valueOf(templateId));
            resultMap.put("tcvat_nsrxx#1#type", typeId);
            //申报状态默认为编辑中
            resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
            //缴款状态，未缴款
            resultMap.put("tcvat_nsrxx#1#paystatus", "unpaid");
            resultMap.put("tcvat_nsrxx#1#billstatus", "C");
            resultMap.put("tcvat_nsrxx#1#datatype", "2");
            resultMap.put("tcvat_nsrxx#1#id", reportId);
            //报表关联单据
            if(null == oldBillno) {
                resultMap.put("tcvat_nsrxx#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcvat_nsrxx#1#skssqz")));
            }else {
                resultMap.put("tcvat_nsrxx#1#billno", oldBillno);
            }

            // 单据更新时间
            resultMap.put("tcvat_nsrxx#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // 单据创建时间
            resultMap.put("tcvat_nsrxx#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // 更改人
            resultMap.put("tcvat_nsrxx#1#modifier", RequestContext.get().getUserId());
            // 创建人
            resultMap.put("tcvat_nsrxx#1#creator", RequestContext.get().getUserId());
            // 主表的申报期限
            taxLimit = DateUtils.getTaxLimit(startDate, endDate);
            resultMap.put("tcvat_nsrxx#1#taxlimit", taxLimit);
            resultMap.put("tcvat_nsrxx#1#apanage", "—");
            resultMap.put("tcvat_nsrxx#1#tcrettype", "fcscztdsys");
            resultMap.put("tcvat_nsrxx#1#sblx", "1");
            resultMap.put("tcvat_nsrxx#1#serialno","0");
        }
        //验证数据
        ValidDataResultVo validDataResultVo = handler.validResultMap(importDataVo, resultMap, template);
        // The handler's final check runs after the header fields are stamped, so it sees the
        // complete resultMap. A failure aborts this file.
        if (!validDataResultVo.getSuccess()) {
            throw new KDBizException(validDataResultVo.getMessage());
        }
        String startdateStr = DateUtils.format(startDate);
        String enddateStr = DateUtils.format(endDate);
        // Existing report: nothing is saved now. The entry, including the taxauthority and
        // businessno that confirmCallBack passes to TemplateUtils.deleteReport, joins RECACHELIST,
        // and a line is added to one of the message texts.
        if (reportExistsId != null) {
            Map<String, String> cacheMap = new HashMap<>();
            cacheMap.put("orgid", orgid);
            cacheMap.put("startdate", startdateStr);
            cacheMap.put("enddate", enddateStr);
            cacheMap.put("typeid", typeId);
            cacheMap.put("taxlimit", taxLimit);
            cacheMap.put("templateId", String.valueOf(templateId));
            cacheMap.put("taxauthority", resultMap.get("tcvat_nsrxx#1#taxauthority"));
            cacheMap.put("businessno", resultMap.get("tcvat_nsrxx#1#businessno"));
            cacheMap.put("reportId", reportId);
            cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
            RECACHELIST.add(cacheMap);
            // The dates are formatted with a localized pattern for the messages only.
            String sDate = DateUtils.format(startDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPlugin_15", "taxc-bdtaxr-common"));
            String eDate = DateUtils.format(endDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPlugin_15", "taxc-bdtaxr-common"));
            // etrscsum always adds an interrupt line, which makes afterImportHandle show an error
            // instead of the overwrite prompt, even though the branches below also add a MARKWORDS
            // line for it.
            if ("etrscsum".equals(typeId)) {//差异汇总表不允许覆盖数据
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖！", "ImportDeclareReportPlugin_16", "taxc-bdtaxr-common"), importDataVo.getOrgName(), sDate, eDate);
            }
            // The drawback text is assigned, not appended, so it replaces any earlier MARKWORDS
            // content. The other formats pass MARKWORDS as %1$s and so accumulate one line per
            // file.
            if ("drawback".equals(typeId)) {
                String batchNo = resultMap.get("tcetr_declare_main#1#batchno");
                MARKWORDS = String.format(ResManager.loadKDString("%1$s在%2$s-%3$s期间%4$s批次的申报表，\r\n", "ImportDeclareReportPlugin_17", "taxc-bdtaxr-common"), importDataVo.getOrgName(), sDate, eDate, batchNo);
            } else if ("qtsf_tysbb".equals(typeId) || "qtsf_fsstysbb".equals(typeId)) {//通用申报表不允许覆盖数据
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖！", "ImportDeclareReportPlugin_16", "taxc-bdtaxr-common"), importDataVo.getOrgName(), sDate, eDate);
            } else if ("3".equals(reportExistsId.getString("datatype"))) {
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】存在税局下载的申报表，不允许再次引入。", "ImportDeclareReportPlugin_18", "taxc-bdtaxr-common"), importDataVo.getOrgName(), sDate, eDate);
            } else {
                // latyj and latwp messages also name the project, taken from
                // tcret_tdzzs_base_tax#1#proname.
                if ("latyj".equals(typeId) || "latwp".equals(typeId)) {//土增税（预缴+完税/清算）
                    MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】【%5$s】的申报表，\r\n", "ImportDeclareReportPlugin_19", "taxc-bdtaxr-common"), MARKWORDS, importDataVo.getOrgName(), resultMap.get("tcret_tdzzs_base_tax#1#proname"), sDate, eDate);
                } else {//默认的
                    MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，\r\n", "ImportDeclareReportPlugin_20", "taxc-bdtaxr-common"), MARKWORDS, importDataVo.getOrgName(), sDate, eDate);
                }
            }
        } else {
            //不存在相同的数据，则查询相同底稿，如果有则提前进行提示是否需要覆盖，如果覆盖需要在导入时先删除底稿
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
            // No existing report. If the type has a draft type configured and a draft exists for
            // this org and period, queried with "nssb", the entry is parked in BILLCACHELIST.
            // Otherwise the data is saved now.
            if (templateEnum != null) {//已经配置底稿类型
                DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid, startdateStr, enddateStr, "nssb");
                if (object != null) {
                    Map<String, String> cacheMap = new HashMap<>();
                    cacheMap.put("orgid", orgid);
                    cacheMap.put("startdate", startdateStr);
                    cacheMap.put("enddate", enddateStr);
                    cacheMap.put("typeid", typeId);
                    cacheMap.put("taxlimit", taxLimit);
                    cacheMap.put("templateId", String.valueOf(templateId));
                    cacheMap.put("reportId", reportId);
                    cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
                    BILLCACHELIST.add(cacheMap);
                    // orgid must parse as a long here. The org name from bos_org goes into the
                    // draft message.
                    DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
                    BILLMARKWORDS = BILLMARKWORDS + "【" + orgObj.getString("name") + "】【" + startdateStr + "】【" + enddateStr + "】\r\n";
                } else {
                    saveDataAndRefresh(templateId, typeId, resultMap, reportId, orgid, startdateStr, enddateStr);
                }
            } else {
                //没配置底稿类型的直接导入数据
                saveDataAndRefresh(templateId, typeId, resultMap, reportId, orgid, startdateStr, enddateStr);
            }
        }
    }

    private void validOperatorno(String typeId, DynamicObject template, Map<String, String> resultMap) {
        // The operator ID is checked only for qtsf_tysbb and qtsf_fsstysbb, or for qysdsjb when
        // the template number is CITQR2021 or CITQR2023. Because && binds tighter than ||, the
        // number condition applies to qysdsjb alone. An empty operatorno passes.
        String number = template.getString("number");
        //通用申报表及指定企业所得税季报模板校验经办人身份证
        if ((typeId.equals("qtsf_tysbb") || typeId.equals("qtsf_fsstysbb"))
                || typeId.equals("qysdsjb") && ("CITQR2021".equals(number) || "CITQR2023".equals(number))) {
            String operatorno = resultMap.get("tcvat_nsrxx#1#operatorno");
            if (StringUtil.isNotEmpty(operatorno) && !isIDCard18(operatorno)) {
                throw new KDBizException(ResManager.loadKDString("经办人身份证不合法！", "ImportDeclareReportPlugin_21", "taxc-bdtaxr-common"));
            }
        }
    }

    /**
     * 处理tcetr_declare_main主表字段的数据
     */
    private void setTcetrDeclareMain(Map<String, FormulaVo> formulaVoMap,
                                     Map<String, String> resultMap,
                                     ImportDataVo importDataVo,
                                     EntityField value,
                                     String inputValue,
                                     String fieldId,
                                     String rKey,
                                     Map<String, Object> declareMainInfos) {
        // The nsrsbh cell resolves the tax main record with queryTaxcMainByUnifiedsocialCode. A
        // failed lookup or an empty result aborts the file with the sheet value in the message.
        if ("nsrsbh".equals(fieldId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (result.getData() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性！", "ImportDeclareReportPlugin_22", "taxc-bdtaxr-common"), inputValue));
            }
            DynamicObject dobj = result.getData();
            String orgid = dobj.getString("taxorg.id");
            // The org id and name are set on importDataVo before the status check, but a status of
            // "0" still aborts the whole file.
            importDataVo.setOrgId(orgid);
            String orgName = dobj.getString("taxorg.org.name");
            importDataVo.setOrgName(orgName);
            if ("0".equalsIgnoreCase(dobj.getString("taxorg.status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】尚未启用，请先进行税务组织状态启用。", "ImportDeclareReportPlugin_23", "taxc-bdtaxr-common"), inputValue));
            }
            //上述信息缓存，后续做操作相关组织
            resultMap.put("tcetr_declare_main#1#nsrsbh", inputValue);
            // The stored nsrmc is the taxpayer from the main record, not text from the sheet.
            resultMap.put("tcetr_declare_main#1#nsrmc", dobj.getString("taxorg.taxpayer"));
            resultMap.put("tcetr_declare_main#1#org", orgid);
        } else if (NSRMC_FIELD_ID.equals(fieldId)) {
            // The name cell only confirms that an organisation with this name exists and reads its
            // register time, which validateDates compares with the period end. It writes nothing
            // to resultMap.
            DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", inputValue));
            if (CollectionUtils.isEmpty(obj)) {
                throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性！", "ImportDeclareReportPlugin_24", "taxc-bdtaxr-common"));
            }
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (result.getData() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。", "ImportDeclareReportPlugin_25", "taxc-bdtaxr-common"), inputValue));
            }
            DynamicObject data = result.getData();
            Date registerTime = data.getDate("registertime");
            importDataVo.setRegisterTime(registerTime);
        } else if ("month".equals(fieldId)) { //申报的期间
            // The month must be exactly six digits. For example, "202402" gives a start of
            // 2024-02-01 and the last day of that month as the end, and these fill month, skssqq
            // and skssqz.
            String regex = "^\\d{6}$";
            if (!inputValue.matches(regex)) {
                throw new KDBizException(ResManager.loadKDString("申报年月填写错误！", "ImportDeclareReportPlugin_26", "taxc-bdtaxr-common"));
            }
            Date startDate = DateUtils.stringToDate(inputValue, "yyyyMM");
            Date endDate = DateUtils.getLastDateOfMonth(startDate);
            importDataVo.setStartDate(startDate);
            importDataVo.setEndDate(endDate);
            resultMap.put("tcetr_declare_main#1#month", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqq", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqz", DateUtils.format(endDate));
        } else {
            // Any other field of this entity goes through the generic setValue with the formula
            // map.
            TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
        }
    }

    /**
     * 处理tcvat_nsrxx主表字段的数据。
     */
    private void setTcvatNsrxx(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, ImportDataVo importDataVo,
                               EntityField value, String inputValue, String fieldId, String rKey, Map<String, Object> declareMainInfos) {
        if (NSRSBH_FIELD_ID.equals(fieldId)) {

            // The nsrsbh cell resolves the organisation as in setTcetrDeclareMain, with the extra
            // zero-declaration and tax-office steps below.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }

            if (result.getData() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性！", "ImportDeclareReportPlugin_22", "taxc-bdtaxr-common"), inputValue));
            }
            DynamicObject dobj = result.getData();
            String orgid = dobj.getString("taxorg.id");
            String orgName = dobj.getString("taxorg.org.name");
            String appId = this.getView().getFormShowParameter().getAppId();
            // Outside the totf and tcvvt apps, an organisation whose zerodeclare parameter is set
            // cannot be imported. orgid must parse as a long for this lookup.
            List<String> list = Arrays.asList(new String[]{"totf", "tcvvt"});
            //totf、tcvvt以外的应用，核定零申报的组织不支持引入
            if (!list.contains(appId)) {
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare", Long.parseLong(orgid));
                if (zerodeclare) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持引入。", "ImportDeclareReportPlugin_27", "taxc-bdtaxr-common"), orgName));
                }
            }
            importDataVo.setOrgId(orgid);
            importDataVo.setOrgName(orgName);
            if ("0".equalsIgnoreCase(dobj.getString("taxorg.status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败！该组织【%s】尚未启用，请先进行税务组织状态启用。", "ImportDeclareReportPlugin_28", "taxc-bdtaxr-common"), inputValue));
            }
            //上述信息缓存，后续做操作相关组织
            resultMap.put("tcvat_nsrxx#1#nsrsbh", inputValue);
            resultMap.put("tcvat_nsrxx#1#nsrmc", dobj.getString("taxorg.taxpayer"));
            // The tax office's id becomes taxauthority, which handleInputStream later copies into
            // the overwrite cache entry. The record must carry a tax office.
            DynamicObject taxOffice = (DynamicObject) dobj.get("taxoffice");
            resultMap.put("tcvat_nsrxx#1#taxauthority", taxOffice.getString("id"));
            resultMap.put("tcvat_nsrxx#1#org", orgid);
        } else if (NSRMC_FIELD_ID.equals(fieldId)) {
            // The name cell checks that the organisation exists and has a tax main record, then
            // fills only those of nsrmc, nsrsbh and org that are still empty.
            DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", inputValue));
            if (CollectionUtils.isEmpty(obj)) {
                throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性！", "ImportDeclareReportPlugin_24", "taxc-bdtaxr-common"));
            }
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
            DynamicObject dynamicObject = result.getData();
            if (dynamicObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。", "ImportDeclareReportPlugin_25", "taxc-bdtaxr-common"), inputValue));
            }
            //模板中未填写的纳税人信息用纳税主体信息补全
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrmc"))) {
                resultMap.put("tcvat_nsrxx#1#nsrmc", inputValue);
            }
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrsbh"))) {
                // The fill-in number is taxorg.org.number from the taxpayer record.
                resultMap.put("tcvat_nsrxx#1#nsrsbh", dynamicObject.getString("taxorg.org.number"));
            }
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#org"))) {
                resultMap.put("tcvat_nsrxx#1#org", dynamicObject.getString("taxorg.id"));
            }
            Date registertime = dynamicObject.getDate("registertime");
            importDataVo.setRegisterTime(registertime);
        } else if (START_FIELD_ID.equals(fieldId)) { //申报的期限start
            // The raw cell text is stored in resultMap, while the parsed Date goes to importDataVo
            // for validateDates.
            Date startDate = formatDateStr(inputValue);
            resultMap.put("tcvat_nsrxx#1#skssqq", inputValue);
            importDataVo.setStartDate(startDate);
        } else if (END_FIELD_ID.equals(fieldId)) {//申报期间end
            Date endDate = formatDateStr(inputValue);
            resultMap.put("tcvat_nsrxx#1#skssqz", inputValue);
            importDataVo.setEndDate(endDate);
        } else if (BUSNIESSNOLIST.contains(fieldId)) { //业务编号
            // Each field in BUSNIESSNOLIST lands in the same businessno key, so a later cell of
            // that list overwrites an earlier one.
            resultMap.put("tcvat_nsrxx#1#businessno", inputValue);
            importDataVo.setBusinessno(inputValue);
        } else {
            TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
        }
    }

    /**
     * 按行偏移计算新的单元格key
     *
     * @param offsets 行偏移
     * @param key     单元格key
     * @return 偏移后的单元格key
     */
    private String getNewKey(Map<String, Integer> offsets, String key) {
        // Shifts the row segment of a "sheet#row#col" key by that key's offset. For example,
        // "Sheet1#12#3" with offset 2 becomes "Sheet1#14#3". An empty offsets map or a zero offset
        // returns the key unchanged.
        String[] split = key.split("#");
        Integer oldNum = Integer.valueOf(split[1]);
        Integer offSet = 0;
        if (!offsets.isEmpty()) {
            offSet = offsets.get(key);
        }
        if (offSet == 0) {
            return key;
        }
        Integer newNum = oldNum + offSet;
        split[1] = String.valueOf(newNum);
        key = String.join("#", split);
        return key;
    }

    /**
     * 求总金额，通过表格的key值
     *
     * @param dataResult 数据的map值
     * @param keys       表格的key值
     * @return 返回总金额
     */
    private BigDecimal calcTotalAmount(Map<String, String> dataResult, String... keys) {
        // Adds the values of the given keys, starting from zero. Each lookup, absent keys
        // included, goes through BigDecimalUtil.toBigDecimal before addObject. With no keys the
        // result is zero.
        BigDecimal result = BigDecimal.ZERO;
        for (String key : keys) {
            BigDecimal decimal = BigDecimalUtil.toBigDecimal(dataResult.get(key));
            result = BigDecimalUtil.addObject(result, decimal);
        }
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Both overwrite confirmations replay their cached entries in the same way, and only on
        // Yes. Any other answer leaves the parked data unsaved.
        if ("sbboverridereport".equals(callBackId) || "draftoverride".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                IPageCache pageCache = this.getPageCache();
                String jsonCache = "";
                if ("sbboverridereport".equals(callBackId)) {
                    jsonCache = pageCache.get(RECACHE);
                }
                if ("draftoverride".equals(callBackId)) {
                    jsonCache = pageCache.get(BILLCACHE);
                }
                // For each entry: delete the existing report through TemplateUtils.deleteReport,
                // delete the period's drafts when the type has a draft type, then save. Entries
                // from the draft confirmation carry no taxauthority or businessno, so those values
                // are null in the ImportDataVo.
                List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);
                for (Map cacheMap : cacheList) {
                    //orgid, startdate, enddate, typeid, taxlimit, resultMap, reportid
                    String orgid = (String) cacheMap.get("orgid");
                    String startdate = (String) cacheMap.get("startdate");
                    Date skssqq = DateUtils.stringToDate(startdate);
                    String enddate = (String) cacheMap.get("enddate");
                    Date skssqz = DateUtils.stringToDate(enddate);
                    String typeid = (String) cacheMap.get("typeid");
                    String taxlimit = (String) cacheMap.get("taxlimit");
                    String businessno = (String) cacheMap.get("businessno");
                    String taxauthority = (String) cacheMap.get("taxauthority");
                    // resultMap was stored as a JSON string inside the JSON entry and is parsed
                    // back into a map here.
                    Map<String, String> resultMap = (Map<String, String>) SerializationUtils.fromJsonString((String) cacheMap.get("resultMap"), Map.class);

                    ImportDataVo vo = new ImportDataVo(orgid, typeid, skssqq, skssqz, taxlimit, taxauthority, businessno);
                    vo.setResultMap(resultMap);
                    TemplateUtils.deleteReport(vo);

                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
                    if (templateEnum != null) {//已经配置底稿类型
                        StatusUtils.delete(templateEnum.getDraftType(), orgid, startdate, enddate, "nssb");
                        //按模板类型删除底稿
                        StatusUtils.deleteDraftByTemplateType(templateEnum, orgid, startdate, enddate, "nssb");
                    }
                    // templateId and reportId travel as strings and must parse as longs.
                    String templateId = (String) cacheMap.get("templateId");
                    String reportId = (String) cacheMap.get("reportId");
                    saveDataAndRefresh(Long.parseLong(templateId), typeid, resultMap, reportId, orgid, startdate, enddate);
                }
            }
        } else if ("justContinue".equals(callBackId)) {//数据校验未通过，用户选择继续导入
            // Resumes a file whose data check failed. The selected row, handler and mappings are
            // rebuilt, the file is read with the FALSE flag, and it is imported without either
            // handler check. templateExcelDataMap is not reloaded here, so the value set by the OK
            // click is used.
            StringBuilder message = new StringBuilder();
            if (MessageBoxResult.Yes == e.getResult()) {
                // The url comes back as the custom value that confirmTips attached to the dialog.
                String file_url = e.getCustomVaule();
                if (StringUtils.isBlank(file_url)) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "ImportDeclareReportPlugin_6", "taxc-bdtaxr-common"));
                }
                InputStream inputStream = FileUtils.getFileInputStream(file_url);
                try {
                    EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
                    int[] rows = entry.getSelectRows();
                    Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);
                    this.templateId = (Long) this.getModel().getValue("id", rows[0]);
                    typeId = (String) this.getModel().getValue("typeid", rows[0]);
                    handler = ImportHandlerFactory.createHandler(typeId);
                    templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(this.templateId, "bdtaxr_template_main");
                    sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
                    excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, this.getView());
                    handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps, this.templateId, typeId);
                } catch (RuntimeException ex) {
                    // Errors are collected into message and shown by afterImportHandle, which may
                    // also open an overwrite confirmation for this file.
                    logger.error(ex);
                    String error = ex.getMessage();
                    message.append(ResManager.loadKDString("导入失败。错误信息：", "ImportDeclareReportPlugin_29", "taxc-bdtaxr-common")).append(error).append("\r\n");
                } finally {
                    if (inputStream != null) {
                        FileUtils.safeClose(inputStream);
                    }
                }
                this.afterImportHandle(message);
            }
        }
    }

    /**
     * 数据保存并刷新
     *
     * @param templateId   模板ID
     * @param templatetype 模板类型
     * @param resultMap    数据map值
     * @param reportId     申报表id
     * @param orgid        组织id
     * @param startDate    开始时间
     * @param endDate      结束时间
     */
    private void saveDataAndRefresh(long templateId, String templatetype,
                                    Map<String, String> resultMap, String reportId,
                                    String orgid, String startDate, String endDate) {
        //获取初始化数据并计算
        ImportReportCalService.cal(templateId, templatetype, orgid, startDate, endDate, resultMap, new HashMap<>());
        //删除历史表中数据
        DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});
        //保存结果
        Map<String, DynamicObjectCollection> returnMap = DataSaveService.mapToTable(templateId, resultMap);
        //同步分录数据
        synchronizeEntryData(Long.parseLong(reportId), templatetype, Long.parseLong(orgid));
        //处理企业所得税年报
        syncQysdsData(reportId, templatetype);
        // At this point the calculation has run on resultMap, the report's tctb_declare_his rows
        // are deleted, and mapToTable has saved the tables and returned the saved collections by
        // entity name. The sync message for the report has been sent, and qysdsnb has been synced.
        TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
        //自动刷新数据
        if (null != typeEnum || Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {
            // Refresh messages go out for types mapped in TableTypeMapTemplateTypeEnum and for the
            // financial types; the latter use table type "2" in autoRefreshElement.
            autoRefreshElement(returnMap.get(DECLARE_ENTITY_ID), typeEnum);
        }
        //处理退抵税的创建
        if (!CollectionUtils.isEmpty(returnMap.get(DECLARE_ENTITY_ID))) {
            // Refund creation runs with "audit" over the saved tcvat_nsrxx rows and is skipped
            // when mapToTable returned none.
            DeclareUtils.createTaxRefund(
                    returnMap.get(DECLARE_ENTITY_ID).toArray(new DynamicObject[returnMap.get(DECLARE_ENTITY_ID).size()]), "audit");
        }
        //初始化申报模型，后续初始化服务获取需要
        DeclareRequestModel requestModel = declareService.getRequestModel(orgid, templatetype, startDate, endDate, templateId);
        // The report id is set before the model is passed to buildBizParam and to the formula
        // check.
        requestModel.setId(Long.parseLong(reportId));
        //初始化服务获取
        Map<String, String> businessMap = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
        //动态单元格处理
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DynamicRowMSService", "getInitedDynData", new Object[]{returnMap, templateId});
        // The dynamic-row service receives the saved collections and the template id and returns
        // JSON rows. These rows, resultMap and the business parameters go to checkFormulasNew,
        // whose result is stored as risk items for the report with ALL_RISK.
        List<DynamicRowModel> dynRowList = JsonUtil.fromJsonList(result, DynamicRowModel.class);
        List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService", "checkFormulasNew", new Object[]{requestModel, resultMap, businessMap, dynRowList});
        declareService.saveRiskItem(reportId, checkFormulaList, null, DeclareService.ALL_RISK);
        //删除对应属期的取数调整及明细数据
        if ("qhjtydbs".equalsIgnoreCase(templatetype) || "zdsybs_yd".equalsIgnoreCase(templatetype)
                || "zdsybs_jd".equalsIgnoreCase(templatetype)) {
            // For these three types, fetch adjustment and detail rows of the same org, period and
            // template type are deleted after the save.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)))
                    .and(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)))
                    .and(new QFilter("templatetype", "=", templatetype));
            DeleteServiceHelper.delete("tcvvt_fetch_adjust", orgFilter.toArray());
            DeleteServiceHelper.delete("tcvvt_fetch_detail", orgFilter.toArray());
        }
        // One success notification is shown per saved report, so a batch or a replay of several
        // entries shows several.
        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportDeclareReportPlugin_30", "taxc-bdtaxr-common"));
    }

    /**
     * 企业所得税年报导入后同步数据
     *
     * @param reportId     申报表id
     * @param templatetype 模板类型
     */
    private void syncQysdsData(String reportId, String templatetype) {
        if ("qysdsnb".equals(templatetype)) {
            // Only qysdsnb triggers the tccit sync, with a one-element list holding the report id.
            DispatchServiceHelper.invokeBizService("taxc", "tccit", "MbksTaxbookSyncService", "syncData", new Object[]{Collections.singletonList(reportId)});
        }
    }

    /**
     * 发送分录数据同步消息
     *
     * @param id           申报表ID
     * @param templatetype 模板类型
     * @param orgid        组织ID
     */
    private void synchronizeEntryData(long id, String templatetype, long orgid) {
        // Sends the report id, type and org as a single SynchronizeParam message.
        SynchronizeParam param = new SynchronizeParam(id, templatetype, orgid);
        DataSynchronizeMQSender.sendMessage(param);
    }

    /**
     * 校验申报属期
     *
     * @param orgid         组织ID
     * @param typeId        模板类型
     * @param templateId    模板ID
     * @param skssqq        申报属期开始时间
     * @param skssqz        申报属期结束时间
     * @param fregistertime 企业登记时间
     */
    private void validateDates(String orgid, String typeId, long templateId,
                               Date skssqq, Date skssqz, Date fregistertime) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);

        // Checks run in order: org id, period shape, template validity, then register time. The
        // first failure throws. A blank org id or "0" is rejected; otherwise nsrxxReviewed is
        // called with the parsed id.
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码！", "ImportDeclareReportPlugin_31", "taxc-bdtaxr-common"));
        } else {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
        }
        // The two qtsf general forms skip every period-shape rule and go straight to the template
        // validity checks.
        if (!"qtsf_tysbb".equals(typeId) && !"qtsf_fsstysbb".equals(typeId)) {
            // Start and end are required, the start may not be after the end, and the start must
            // be the first day of a month, so 2024-03-15 fails.
            if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
            }
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
            if (skssqq.compareTo(firstDateOfMonth) != 0) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
            }
            //1、校验属期是否与申报期限匹配，如不匹配则提示。
            if (("qysds_hdzs_jb".equals(typeId) || "qysdsjb".endsWith(typeId))) {
                // If the org has a qysds category card, its deadline picks a rule. aysb requires
                // the same month number; ajsb requires a gap of exactly two months, for example
                // January to March. The year is not compared.
                DynamicObject qysdsCard = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "qysds");
                if (qysdsCard != null) {
                    String deadline = qysdsCard.getString("deadline");
                    if("aysb".equals(deadline)) {
                        boolean isBetweenMonth = (DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz));
                        if (!isBetweenMonth) {
                            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
                        }
                    }else if("ajsb".equals(deadline)) {
                        boolean isBetweenSeasonal = (DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq) == 2);
                        if (!isBetweenSeasonal) {
                            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
                        }
                    }
                }
            }
            //按模板类型配置的属期类型校验
            String[] types = (String[]) ImportDataConstant.getPeriodTypeMap().get(typeId);
            // A configured list of period types passes if any one type matches. An unrecognized
            // type name falls to the monthly rule.
            if (types != null) {
                boolean validDate = false;
                for (String type : types) {
                    switch (type) {
                        case "year":
                            // year: the start must be 1 January of the end's year and the end 31
                            // December of the start's year, for example 2023-01-01 to 2023-12-31.
                            Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                            Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                            if ((firstDateOfYear.compareTo(skssqq) == 0)
                                    && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                                validDate = true;
                            }
                            break;
                        case "halfyear":
                            // halfyear: both bounds are derived from the start, which must be the
                            // first day of its half-year, and the end must be that half-year's
                            // last day.
                            Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                            Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                            if ((firstDateOfHalfYear.compareTo(skssqq) == 0)
                                    && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                                validDate = true;
                            }
                            break;
                        case "season":
                            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                            Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                            // season: the period is either the whole quarter containing the start
                            // or the single month beginning at the start. For example, 2024-04-01
                            // to 2024-06-30 and 2024-05-01 to 2024-05-31 both pass.
                            Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(skssqq);
                            //属期为一个季度或一个月均可
                            if ((DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason)) && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason)))
                                    || DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth1))) {
                                validDate = true;
                            }
                            break;
                        default:
                            // The default rule requires the end to be the last day of the start's
                            // month.
                            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                            if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                                validDate = true;
                            }
                            break;
                    }
                }
                if (!validDate) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
                }
            } else {
                //未配置属期类型的按月校验
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                if (!DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
                }
            }
        }
        // 2.校验申报期间是否在模板的有效期范围之内
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
        // The template must exist and have a start date. Its end date may be null, meaning no
        // upper bound.
        Date tempStartDate = template.getDate("startdate");
        Date tempEndDate = template.getDate("enddate");

        //以下模板只校验属期止不晚于模板失效日期
        ArrayList<String> endNumbers = Lists.newArrayList("RT2020","YYS001", "CCS001", "EPT2018", "stamp-tax", "tcret2019");
        // For these numbers only the period end is checked. For example, a template ending
        // 2023-12-31 rejects a period ending 2024-01-31.
        if (endNumbers.contains(template.getString("number"))) {
            if (tempEndDate != null) {
                // 税款所属期止不能大于模版有效日期止
                if (skssqz.compareTo(tempEndDate) > 0) {
                    throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。", "ImportDeclareReportPlugin_33", "taxc-bdtaxr-common"));
                }
            }
        } else {
            // 税款所属期止不能早于模版生效日期，税款所属期起不能晚于模版失效日期
            if ((tempStartDate.compareTo(skssqz) > 0) || (tempEndDate != null && (tempEndDate.compareTo(skssqq) < 0))) {
                // Otherwise the period must overlap the template's validity. For example, a
                // template starting 2024-01-01 with no end rejects a period ending 2023-12-31 but
                // accepts any period ending later.
                throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。", "ImportDeclareReportPlugin_33", "taxc-bdtaxr-common"));
            }
        }
        // 3.校验申报期间在企业登记时间之后
        if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
            // A register time after the period end rejects the file; a null register time skips
            // this check.
            throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。", "ImportDeclareReportPlugin_34", "taxc-bdtaxr-common"));
        }
    }

    /**
     * 格式化日期字符串
     *
     * @param dateStr 日期字符串
     * @return 格式化时间
     */
    private Date formatDateStr(String dateStr) {
        // The pattern chosen here drives only the leap-year check. Parsing tries
        // DateUtils.stringToDate's default first, then the Chinese pattern, and fails with the
        // format message when both fail.
        if (StringUtils.isBlank(dateStr)) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPlugin_32", "taxc-bdtaxr-common"));
        }
        String format = "yyyy-MM-dd";
        // The presence of the localized 日 character selects DateUtils.YYYYMMDD_CHINESE.
        if (dateStr.contains(ResManager.loadKDString("日", "ImportDeclareReportPlugin_35", "taxc-bdtaxr-common"))) {
            format = DateUtils.YYYYMMDD_CHINESE;
        }
        checkLeapYear(dateStr, format);
        Date date;
        try {
            date = DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            try {
                date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
            } catch (Exception e1) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd","ImportDeclareReportPlugin_36", "taxc-bdtaxr-common"));
            }
        }
        return date;
    }

    /**
     * 校验闰年日期
     *
     * @param dateStr 日期字符串
     * @param format  格式化
     */
    private void checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            // java.time's default SMART resolution turns a day past the month end, such as
            // "2023-02-29", into the last valid day instead of failing. The explicit 29 February
            // suffix check catches that case.
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear() && (dateStr.endsWith("-02-29") || dateStr.endsWith(ResManager.loadKDString("年02月29日", "ImportDeclareReportPlugin_37", "taxc-bdtaxr-common")))) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd","ImportDeclareReportPlugin_36", "taxc-bdtaxr-common"));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd","ImportDeclareReportPlugin_36", "taxc-bdtaxr-common"));
        }
    }

    /**
     * 自动刷新指定元素数据。
     */
    private void autoRefreshElement(DynamicObjectCollection nsrxxCollection, TableTypeMapTemplateTypeEnum typeEnum) {
        // Nothing is sent when no tcvat_nsrxx rows were saved.
        if (CollectionUtils.isEmpty(nsrxxCollection)) {
            return;
        }
        // Types without an enum mapping use table type "2".
        String tableType = typeEnum != null ? typeEnum.getTableType() : "2";
        DeclareMQSender.sendMQ(nsrxxCollection, tableType, DeclareMQType.DECLARE.name(), DeclareMQEvent.IMPORT.name());
    }

    /**
     * 移除附件时同步更新缓存的文件列表
     */
    @Override
    public void remove(UploadEvent evt) {
        // Removes every cached descriptor whose uid matches a removed attachment, then writes the
        // list back in the same base64 form.
        String cacheUrls = getPageCache().get(FILELIST);
        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        for (Object url : evt.getUrls()) {
            filelist.removeIf(f -> f.get("uid").equals(((Map<String, Object>) url).get("uid")));
        }
        getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
    }

    /**
     * 上传附件时将文件信息加入缓存的文件列表
     */
    @Override
    public void upload(UploadEvent evt) {
        //给出urls标识,并存储url串
        getView().setVisible(Boolean.TRUE, new String[]{"urlsflex"});
        // Appends each non-null descriptor with a non-blank url to the cached list and writes the
        // list back base64-serialized. The OK handler imports from this list, and isClearTemplate
        // uses it to clear the panel.
        String cacheUrls = getPageCache().get(FILELIST);
        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        Object[] urls = evt.getUrls();
        logger.info("获得上传文件urls：{}", Arrays.toString(urls));
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                String urlStr = (String) ((Map<String, Object>) urls[i]).get("url");
                if (StringUtils.isNotBlank(urlStr)) {
                    filelist.add((Map<String, Object>) urls[i]);
                }
            }
        }
        getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
    }

    /**
     * 文件上传完成后回调
     */
    @Override
    public void afterUpload(UploadEvent evt) {
    }


    private String getParam(String param) {
        // Returns null when the parameter is absent; a non-String value fails the cast.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String value = (String) customParams.get(param);
        return value;
    }

    /**
     * 确认框提示
     *
     * @param itemKey     确认框id
     * @param msg         提示信息
     * @param customValue 自定义值，用来在回调事件使用
     * @param gView       视图
     * @param plugin      回调插件
     */
    private static void confirmTips(String itemKey, String msg, String customValue, IFormView gView, IFormPlugin plugin) {
        // Shows an OK/Cancel confirmation with the Yes button relabelled 继续导入. customValue travels
        // with the dialog and comes back through getCustomVaule in confirmCallBack under itemKey.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String ikonw = ResManager.loadKDString("继续导入", "ImportDeclareReportPlugin_38", "taxc-bdtaxr-common");
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
        gView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * 正则表达式：验证身份证
     */
    public static boolean isIDCard18(CharSequence input) {
        // The whole input must match REGEX_ID_CARD18: eighteen characters, a first digit from 1 to
        // 9, a date part whose year starts with 1 to 9 and whose month is 01 to 12, three more
        // digits, and a final digit or X/x. The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(REGEX_ID_CARD18);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * 单据中心编号规则
     * @param type　类型
     * @param orgid　组织id
     * @param reportId 申报表id
     * @param skssqz 税款所属期止
     */
    private static String getBillNo(ImportExcelHandler handler, String type, String orgid, String reportId, String skssqz) {

        // The income tax types take draft numbers from tccit_query_report or
        // tccit_quarterly_report. The VAT types number against tcvat_zzs_declare_list, and the
        // variants rewrite "VAT" in the result, so a number "VAT001" becomes "VATSS001" for
        // zzsxgmnsr; String.replace changes every occurrence. Other types delegate to the handler
        // with the report id and period end.
        switch (type) {
            case "qysdsjb":
                return generateDraftNo("tccit_query_report",orgid);
            case "qysds_hdzs_jb":
                return generateDraftNo("tccit_query_report",orgid);
            case "qysdsnb":
                return generateDraftNo("tccit_quarterly_report",orgid);
            case "qysdsnb_fzjg":
                return generateDraftNo("tccit_quarterly_report",orgid);
            case "qysds_hdzs_nb":
                return generateDraftNo("tccit_quarterly_report",orgid);
            case "zzsybnsr":
                return generateDraftNo("tcvat_zzs_declare_list",orgid);
            case "zzsxgmnsr":
                String billno = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno.replace("VAT", "VATSS");
            case "zzsybnsr_ybhz":
                String billno2 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno2.replace("VAT", "VATSUM");
            case "zzsybnsr_hz_zjg":
                String billno3 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno3.replace("VAT", "VAT-HZ");
            case "zzsybnsr_yz_zjg":
                String billno4 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno4.replace("VAT", "VAYSUM-HOYZ");
            case "zzsybnsr_yz_fzjg":
                String billno5 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno5.replace("VAT", "VAYSUM-BOYZ");
            default:
                return handler.getBillNo(reportId, skssqz);
        }
    }

    /**
     * 生成草稿号
     * @param entityName 实体名称
     * @param orgid 组织id
     * @return 草稿号
     */
    protected static String generateDraftNo(String entityName, String orgid) {
        // The second argument is passed as null.
        return DeclareServiceHelper.generateSBBNo(entityName,null, orgid);
    }

    /**
     * 查询已有报表的单据编号
     * @param reportId 申报表id
     * @param mainTable 主表
     * @return 单据编号
     */
    protected static String getOldBillno(final String reportId, String mainTable) {
        // Long.valueOf requires a numeric report id. The method returns null when mainTable has no
        // row with that id, and handleInputStream then generates a new bill number.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(mainTable,"billno", new QFilter[]{new QFilter("id", "=", Long.valueOf(reportId))});
        return null == dynamicObject ? null : dynamicObject.getString("billno");
    }
}
