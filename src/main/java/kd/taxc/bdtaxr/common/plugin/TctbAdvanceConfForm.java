/*
 * Drives a dialog where the user picks a data-retrieval logic from a combo, enters a tax rate and
 * other decimals when the case needs them, and optionally sets up exchange-rate conversion, then
 * hands the choices back to the opener. afterCreateNewData reads the opener's custom params, fills
 * and preselects the combo, and shows or hides panels by the parent form id, its service app id,
 * advanceconfKey and the data type. It also preloads any saved conversion JSON. The page-cache key
 * MUST_CONVERT_RATE is shared by afterCreateNewData, setMustIn, valid and getConfig: "1" makes the
 * conversion fields mandatory and adds their JSON to the result. propertyChanged clears dependent
 * currencies, beforeF7Select narrows currency lookups through bd_exrate_tree, and OK validates
 * before returning the map.
 */
package kd.taxc.bdtaxr.common.plugin;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.ExrateConvertDto;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Registers itself as the F7 listener of both currency fields, so their choices can be narrowed by
 * the exchange-rate table already picked.
 */
public class TctbAdvanceConfForm extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";

    /**
     * Keys of the map returned to the parent: ADVANCED_CONF carries the display name of the chosen
     * logic, ADVANCED_CONF_JSON its code.
     */
    public static final String ADVANCED_CONF = "advancedconf";
    public static final String ADVANCED_CONF_JSON = "advancedconfjson";
    /**
     * Custom param holding a comma-separated list of logic codes that becomes the combo items.
     */
    public static final String ADVANCED_CONF_DATA = "advancedConfData";
    /**
     * Custom param holding the code to preselect, and the read-only flag read both on load and on
     * OK.
     */
    public static final String ADVANCED_CONF_VALUE = "advancedConfValue";
    public static final String ADVANCED_ONLY_READ = "onlyRead";
    public static final String DATA_TYPE = "datatype";
    public static final String VATRATE = "vatrate";
    public static final String YZ_VATRATE = "yzvatrate";
    public static final String JSBL = "jsbl";
    public static final String ADVANCECONFKEY = "advanceconfKey";

    private static final String RATEFLEXPANELAP = "rateflexpanelap";
    /**
     * Page-cache key whose value is "1" while conversion is required and "0" otherwise.
     */
    private static final String MUST_CONVERT_RATE = "mustConvertRate";
    /**
     * Candidate values for exratelogic when no conversion config was passed in.
     */
    private static final String START = "start";
    private static final String END = "end";
    private static final String ENDAVG = "endavg";

    public static final String EXRATEJSON = "exratejson";
    private static final String EXRATELOGIC = "exratelogic";
    public static final String DIFFERENCE_INVOICE = "differenceinvoice";

    private static final String EXRATETABLE = "exratetable";
    private static final String ORIGINALCOIN = "originalcoin";
    private static final String TARGETCOIN = "targetcoin";
    private static final String EXRATETYPE = "exratetype";
    private static final String CONVERTRATE = "convertrate";

    /**
     * Fields valid checks when conversion is required; unlike the list in setMustIn it also
     * includes CONVERTRATE.
     */
    private static final Set<String> MUSTIN_FIELDS = Sets.newHashSet(CONVERTRATE, EXRATETABLE, ORIGINALCOIN, TARGETCOIN, EXRATETYPE, EXRATELOGIC);
    /**
     * Custom param carrying the saved conversion JSON, and the key under which getConfig returns
     * the new JSON.
     */
    public static final String CONVERT_RATE_JSON = "convert_rate_json";
    private static final String ADVANCECONF_KEY = "advanceconfKey";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click.
        this.addClickListeners("btncancel", "btnok");

        BasedataEdit originalcoin = (BasedataEdit) getControl(ORIGINALCOIN);
        originalcoin.addBeforeF7SelectListener(this);

        BasedataEdit targetcoin = (BasedataEdit) getControl(TARGETCOIN);
        targetcoin.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e){
        // These panels start hidden; the branches below show them again only for particular data
        // types or parent forms.
        this.getView().setVisible(false, new String[]{"flexpanelap4","flexpanelap5", "flexpanelap6","flexpanelap9"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String data = (String) customParams.get(ADVANCED_CONF_DATA);
        Boolean onlyRead =(Boolean) customParams.get(ADVANCED_ONLY_READ);
        // Read-only only disables flexpanelap3; OK still works but just closes without returning
        // data.
        if(Boolean.TRUE.equals(onlyRead)){
            this.getView().setEnable(false, new String[]{"flexpanelap3"});
        }
        // Empty segments are skipped, so "a,,b" yields two combo items.
        String[] itemStr = data.split(",");
        List<ComboItem> selctItem = new ArrayList<>();
        for (int i = 0; i < itemStr.length; i++) {
            if (StringUtils.isNotEmpty( itemStr[i])) {
                selctItem.add(new ComboItem(new LocaleString(RuleConfigEnum.getRuleConfigName(itemStr[i])), itemStr[i]));
            }

        }
        ComboEdit comboEdit = (ComboEdit) getControl("combofield");
        comboEdit.setComboItems(selctItem);

        String value = (String) customParams.get(ADVANCED_CONF_VALUE);
        String dataType = (String) customParams.get(DATA_TYPE);
        String advanceconfKey = (String) customParams.get(ADVANCECONFKEY);
        BigDecimal vatrateValue = BigDecimal.ZERO;
        boolean vatrateVisible = false;
        boolean qsljVisible = true;
        String parentFormId = getParentFormId();
        String serviceAppId = getParentFormServiceAppId();
        //可能配置的值已被删除
        String defaultValue = new ComboItem(new LocaleString(RuleConfigEnum.getRuleConfigName(value)), value).getValue();
        // The ComboItem above yields the same code that was passed in. When that code is not
        // offered, the first item is chosen, or "" for an empty list. Example: value "x" with data
        // "a,b" selects "a".
        boolean existsDefault = selctItem.stream().anyMatch(s -> s.getValue().equals(defaultValue));
        this.getModel().setValue("combofield", existsDefault ? defaultValue : selctItem.size() > 0 ? selctItem.get(0).getValue() : "");

        // With no data type the defaults stand: the rate stays hidden and zero, and flexpanelap1
        // stays visible.
        if (null != dataType) {
            //选择取数逻辑时，如果是增值税，某些取数逻辑需要录入税率
            if ("tcvat".equals(serviceAppId)) {
                // For these tcvat forms flexpanelap1 is hidden. When the rate is shown, the params
                // must carry a numeric vatrate, because it is converted through toString.
                if ("tcvat_rule_income".equals(parentFormId) || "tcvat_n_rule_query".equals(parentFormId)) {
                    qsljVisible = false;
                    if (dataType.equals(DataType.ZJQS.getCode()) || "invoiceentryentity".equals(advanceconfKey)
                            || "setadvancedconf1".equals(advanceconfKey) || "qtfpbhssrentryentity".equals(advanceconfKey)) {
                        vatrateVisible = false;
                    }else {
                        vatrateVisible = true;
                        vatrateValue = new BigDecimal(customParams.get(VATRATE).toString());
                    }
                    // flexpanelap9 shows only for entityNumber sim_vatinvoice, and is hidden again
                    // below for the listed keys.
                    this.getView().setVisible("sim_vatinvoice".equals(customParams.get("entityNumber")), "flexpanelap9");
                    Boolean differenceInvoice = (Boolean) customParams.get(DIFFERENCE_INVOICE);
                    this.getModel().setValue(DIFFERENCE_INVOICE, differenceInvoice);
                    // 提示字段不需要展现
                    if ("acctentryentity".equals(advanceconfKey) ||
                            "wkpseentryentity".equals(advanceconfKey) ||
                            "setadvancedconf".equals(advanceconfKey) ||
                            "setadvancedconf3".equals(advanceconfKey)) {
                        this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap9"});
                    }
                } else if ("tcvat_rule_refund".equals(parentFormId)) {
                    // On the refund form only setadvancedconf keeps flexpanelap1 visible.
                    if(!"setadvancedconf".equals(advanceconfKey)){
                        qsljVisible = false;
                    }

                    // Here any data type except ZJQS shows the rate.
                    vatrateVisible = !dataType.equals(DataType.ZJQS.getCode());
                    // 转化为为bigdecimal，前面要加toString
                    vatrateValue = vatrateVisible ? new BigDecimal(customParams.get(VATRATE).toString()) : BigDecimal.ZERO;
                }
            } else {
                //部分取数逻辑需要录入税率
                if (dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode())
                        || dataType.equals(DataType.SEHSHSJ.getCode()) || dataType.equals("yjjsflqs")) {
                    vatrateVisible = true;

                    vatrateValue = new BigDecimal(customParams.get(VATRATE).toString());
                }

                if (dataType.equals(DataType.HSJHSSE.getCode()) || dataType.equals(DataType.BHSJHSSE.getCode())) {
                    qsljVisible = false;
                    vatrateVisible = true;

                    vatrateValue = new BigDecimal(customParams.get(VATRATE).toString());
                }

                // rdesd_accessconfig shows the rate whatever the data type, until the ZJQS check
                // below runs.
                if("rdesd_accessconfig".equals(parentFormId)){
                    vatrateVisible = true;
                    vatrateValue = vatrateVisible ? new BigDecimal(customParams.get(VATRATE).toString()) : BigDecimal.ZERO;
                }
                //该取数逻辑不需要税率
                if (dataType.equals(DataType.ZJQS.getCode())) {
                    vatrateVisible = false;
                }

                // These tcvvt forms show flexpanelap4 and make jsbl mandatory, so the params must
                // carry a numeric jsbl.
                if("tcvvt".equals(serviceAppId) && ("tcvvt_tax_accessconfig".equals(parentFormId)
                        || "tcvvt_qh_accessconfig".equals(parentFormId))){
                    this.getView().setVisible(true, new String[]{"flexpanelap4"});
                    ((DecimalEdit)this.getControl(JSBL)).setMustInput(true);
                    this.getModel().setValue(JSBL, new BigDecimal(customParams.get(JSBL).toString()));
                }

            }

            // This check applies in every app. flexpanelap2 is set again from vatrateVisible after
            // these branches, and that later call decides its final state.
            if (dataType.equals("gjqs")) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
                this.getView().setVisible(true, new String[]{"flexpanelap4"});
                this.getModel().setValue(JSBL, new BigDecimal(customParams.get(JSBL).toString()));
            }
            // yjjsflqs shows flexpanelap5 and flexpanelap6 and needs a numeric yzvatrate param.
            // Outside tcvat it also showed the rate above.
            if (dataType.equals("yjjsflqs")){
                this.getView().setVisible(true, new String[]{"flexpanelap5","flexpanelap6"});
                this.getModel().setValue(YZ_VATRATE, new BigDecimal(customParams.get(YZ_VATRATE).toString()));
            }
        }
        // The rate is written even when hidden, so getConfig returns it either way; it is zero
        // unless one of the branches above loaded it.
        this.getModel().setValue(VATRATE, vatrateValue);
        this.getView().setVisible(vatrateVisible, new String[]{"vatrate"});
        this.getView().setVisible(vatrateVisible, new String[]{"flexpanelap2"});
        this.getView().setVisible(qsljVisible, new String[]{"flexpanelap1"});
        // The flag is reset before the conversion setup; only a saved config whose convertrate is
        // true raises it to "1" here.
        this.getPageCache().put(MUST_CONVERT_RATE, "0");
        if (this.showConvertRate()) {
            this.getView().setVisible(Boolean.TRUE, RATEFLEXPANELAP);
            String convertRateJson = (String) customParams.get(CONVERT_RATE_JSON);
            //有配置
            if (!StringUtil.isBlank(convertRateJson) && !StringUtil.eqNull(convertRateJson)) {
                // The ids come back as strings and are parsed with Long.parseLong. The "0" that
                // getConfig writes for an empty lookup parses to 0L.
                ExrateConvertDto convertRateMap = SerializationUtils.fromJsonString(convertRateJson, ExrateConvertDto.class);

                Object convertrate = convertRateMap.getConvertrate();
                // convertrate is read as an Object, and only Boolean.TRUE makes conversion
                // required.
                if (Boolean.TRUE.equals(convertrate)) {
                    this.getPageCache().put(MUST_CONVERT_RATE, "1");
                    this.setMustIn(Boolean.TRUE);
                    this.getModel().setValue(CONVERTRATE, true);
                }
                String exratetable = convertRateMap.getExratetable();
                String originalcoin = convertRateMap.getOriginalcoin();
                String targetcoin = convertRateMap.getTargetcoin();
                String exratetype = convertRateMap.getExratetype();
                String exratelogic = convertRateMap.getExratelogic();
                if (StringUtils.isNotEmpty(exratetable)) {
                    this.getModel().setValue(EXRATETABLE, Long.parseLong(exratetable));
                }
                if (StringUtils.isNotEmpty(originalcoin)) {
                    this.getModel().setValue(ORIGINALCOIN, Long.parseLong(originalcoin));
                }
                if (StringUtils.isNotEmpty(targetcoin)) {
                    this.getModel().setValue(TARGETCOIN, Long.parseLong(targetcoin));
                }
                if (StringUtils.isNotEmpty(exratetype)) {
                    this.getModel().setValue(EXRATETYPE, exratetype);
                }
                if (StringUtils.isNotEmpty(exratelogic)) {
                    this.getModel().setValue(EXRATELOGIC, exratelogic);
                }
                //无配置
            } else {
                // Default logic: "start", or under a tccit parent "endavg" for tccit_year_rule and
                // "end" for any other form.
                String exratelogicDefault = START;
                if (getView().getParentView() != null && "tccit".equals(serviceAppId)) {
                    if ("tccit_year_rule".equals(parentFormId)) {
                        exratelogicDefault = ENDAVG;
                    }else {
                        exratelogicDefault = END;
                    }
                }
                this.getModel().setValue(EXRATELOGIC, exratelogicDefault);
            }
        } else {
            // With the panel hidden the flag stays "0", so valid skips the conversion fields and
            // getConfig adds no JSON.
            this.getView().setVisible(Boolean.FALSE, RATEFLEXPANELAP);
        }
    }


    /**
     * Decides from the parent form's service app id, form id and this dialog's advanceconfKey;
     * returns false when there is no parent view. The rules run in order and later ones overwrite
     * earlier ones. Example: tcvat, tcvat_rule_income, key zyfpseentryentity gives false; key
     * acctentryentity gives true; key setadvancedconf2 leaves the earlier false.
     */
    private boolean showConvertRate() {
        boolean showConvertRate = Boolean.FALSE;
        if (getView().getParentView() != null) {
            FormShowParameter formShowParameter = getView().getParentView().getFormShowParameter();
            String formId = formShowParameter.getFormId();
            String serviceAppId = formShowParameter.getServiceAppId();
            String advanceconfKey = (String) getView().getFormShowParameter().getCustomParams().get(ADVANCECONFKEY);
            if ("tccit".equals(serviceAppId) && !"tccit_standbook_rule_item".equals(formId)) {
                showConvertRate = Boolean.TRUE;
            }

            // The income form counts only when the key is not ADVANCECONF_2_KEY; on qualifying
            // forms three invoice keys force false.
            if ("tcvat".equals(serviceAppId) && (("tcvat_rule_income".equals(formId)&&!TctbAdvanceConfForm.ADVANCECONF_2_KEY.equals(advanceconfKey)) || "tcvat_n_rule_query".equals(formId)
                    || "tcvat_rule_refund".equals(formId))) {
                if("invoicesetadvancedconf".equals(advanceconfKey)
                    || "invoiceentryentity".equals(advanceconfKey)
                    || "zyfpseentryentity".equals(advanceconfKey)){
                    showConvertRate = Boolean.FALSE;
                } else {
                    showConvertRate = Boolean.TRUE;
                }
            }
            if ("tcvvt".equals(serviceAppId) && ("tcvvt_tax_accessconfig".equals(formId) || "tcvvt_qh_accessconfig".equals(formId))){
                showConvertRate = Boolean.TRUE;
            }
        }

        return showConvertRate;
    }

    /**
     * Returns null without a parent; callers compare with a literal's equals, so null matches no
     * branch.
     */
    private String getParentFormId() {
        if (getView().getParentView() != null) {
            return getView().getParentView().getFormShowParameter().getFormId();
        }

        return null;
    }

    private String getParentFormServiceAppId() {
        if (getView().getParentView() != null) {
            return getView().getParentView().getFormShowParameter().getServiceAppId();
        }

        return null;
    }

    /**
     * Only the first change in the set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (CONVERTRATE.equals(name)) {
            this.setMustIn((Boolean) newValue);
        } else if (EXRATETABLE.equals(name)) {
            // A new table invalidates both currencies, since beforeF7Select builds their choices
            // from the table.
            this.getModel().setValue(ORIGINALCOIN, null);
            this.getModel().setValue(TARGETCOIN, null);
        } else if (ORIGINALCOIN.equals(name)) {
            // The target choices depend on the original currency, so the target is cleared when
            // the original changes.
            this.getModel().setValue(TARGETCOIN, null);
        }
    }

    /**
     * Records the flag in the page cache and toggles the "mi" item of the five conversion fields'
     * control metadata, sent as {"item":{"mi":must}}; CONVERTRATE itself is not updated.
     */
    private void setMustIn(Boolean must) {
        this.getPageCache().put(MUST_CONVERT_RATE, must ? "1" : "0");
        List<String> fields = Arrays.asList(EXRATETABLE, ORIGINALCOIN, TARGETCOIN, EXRATELOGIC, EXRATETYPE);
        Map<String, Object> map = new HashMap<>(2);
        Map<String, Object> itemsMap = new HashMap<>(2);
        itemsMap.put("mi", must);
        map.put("item", itemsMap);
        for (String field : fields) {
            this.getView().updateControlMetadata(field, map);
        }
    }

    /**
     * OK in read-only mode closes without returning data. Otherwise data is returned only when
     * valid passes, so a failure leaves the dialog open with the error shown. Cancel closes
     * without returning anything.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        Boolean onlyRead = (Boolean) getView().getFormShowParameter().getCustomParams().get(ADVANCED_ONLY_READ);
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            if(Boolean.TRUE.equals(onlyRead)){
                getView().close();
                return;
            }else if (valid()) {
                returnDataToParent();
            }
        }

        if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }

    }

    /**
     * Needs a non-blank logic code. When the flag is "1", each field in MUSTIN_FIELDS must be
     * non-null, and String values must also be non-empty. A false CONVERTRATE is non-null and
     * passes.
     */
    private boolean valid() {
        String combofield = (String) getModel().getValue("combofield");

        if (StringUtils.isBlank(combofield)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择取数逻辑。", "TctbAdvanceConfForm_0", "taxc-bdtaxr-common", new Object[0]));
            return false;
        }

        if ("1".equals(this.getPageCache().get(MUST_CONVERT_RATE))) {
            for (String mustinField : MUSTIN_FIELDS) {
                if (getModel().getValue(mustinField) == null
                    || (getModel().getValue(mustinField) instanceof String && StringUtil.isEmpty((String)getModel().getValue(mustinField)))) {
                    getView().showErrorNotification(ResManager.loadKDString("必录字段不得为空。", "TctbAdvanceConfForm_1", "taxc-bdtaxr-common", new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The map is handed back first and the dialog closed afterwards.
     */
    private void returnDataToParent() {
        Map<String, Object> ret = getConfig();
        getView().returnDataToParent(ret);
        getView().close();
    }


    /**
     * The six keys below are always present, though their values may be null. The conversion JSON
     * is added only while the flag is "1".
     */
    private Map<String, Object> getConfig() {
        String combofield = (String) getModel().getValue("combofield");
        BigDecimal vatrate = (BigDecimal) getModel().getValue(VATRATE);
        BigDecimal yzvatrate = (BigDecimal) getModel().getValue(YZ_VATRATE);
        Boolean differenceInvoice = (Boolean) getModel().getValue(DIFFERENCE_INVOICE);
        BigDecimal jsbl = (BigDecimal) getModel().getValue(JSBL);
        Map<String, Object> data = new HashMap<>();
        data.put(ADVANCED_CONF, RuleConfigEnum.getRuleConfigName(combofield));
        data.put(ADVANCED_CONF_JSON, combofield);
        data.put(VATRATE, vatrate);
        data.put(YZ_VATRATE, yzvatrate);
        data.put(JSBL, jsbl);
        data.put(DIFFERENCE_INVOICE, differenceInvoice);
        if ("1".equals(this.getPageCache().get(MUST_CONVERT_RATE))) {
            ExrateConvertDto exrateConvertDto = new ExrateConvertDto();

            DynamicObject dyobject = (DynamicObject) getModel().getValue(EXRATETABLE);
            // An empty lookup is saved as "0". Example: table id 123 with no currencies chosen
            // stores "123", "0" and "0".
            String exrateTableStr = dyobject != null ? dyobject.getString("id") : "0";
            DynamicObject originalcoin = (DynamicObject) getModel().getValue(ORIGINALCOIN);
            String originalcoinStr = originalcoin != null ? originalcoin.getString("id") : "0";
            DynamicObject targetcoin = (DynamicObject) getModel().getValue(TARGETCOIN);
            String targetcoinStr = targetcoin != null ? targetcoin.getString("id") : "0";
            Boolean convertrate = (Boolean) getModel().getValue(CONVERTRATE);
            String exrateType = (String) getModel().getValue(EXRATETYPE);
            String exrateLogic = (String) getModel().getValue(EXRATELOGIC);

            exrateConvertDto.setConvertrate(convertrate);
            exrateConvertDto.setExratetable(exrateTableStr);
            exrateConvertDto.setOriginalcoin(originalcoinStr);
            exrateConvertDto.setTargetcoin(targetcoinStr);
            exrateConvertDto.setExratetype(exrateType);
            exrateConvertDto.setExratelogic(exrateLogic);
            data.put(CONVERT_RATE_JSON, SerializationUtils.toJsonString(exrateConvertDto));
        }
        return data;
    }

    /**
     * Without an exchange-rate table both lookups are cancelled and a tip is shown.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject value = (DynamicObject) this.getModel().getValue(EXRATETABLE);
        if (value != null) {
            if (ORIGINALCOIN.equals(name)) {
                // The original currency is limited to the orgcur ids of the rows for the selected
                // table.
                DynamicObjectCollection query = QueryServiceHelper.query("bd_exrate_tree", "orgcur.id,cur.id", new QFilter("exctable", "=", value.get("id")).toArray());
                Set<Object> collect = query.stream().map(row -> row.get("orgcur.id")).collect(Collectors.toSet());
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", collect));
            } else if (TARGETCOIN.equals(name)) {
                DynamicObject orinal = (DynamicObject) this.getModel().getValue(ORIGINALCOIN);
                if (orinal != null) {
                    // The target currency is limited to the cur ids of the rows that match both
                    // the table and the chosen original currency.
                    QFilter qFilter = new QFilter("exctable", "=", value.get("id")).and("orgcur", "=", orinal.get("id"));
                    DynamicObjectCollection query = QueryServiceHelper.query("bd_exrate_tree", "orgcur.id,cur.id", qFilter.toArray());
                    Set<Object> collect = query.stream().map(row -> row.get("cur.id")).collect(Collectors.toSet());
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", collect));
                } else {
                    // With no original currency chosen, the lookup is restricted to id 0 instead
                    // of opening unfiltered.
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }
            }
        } else {
            beforeF7SelectEvent.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先选择汇率表","TctbAdvanceConfForm_2", "taxc-bdtaxr-common", new Object[0]));
        }


    }

    /**
     * Key that keeps the tcvat_rule_income form from showing the conversion panel in
     * showConvertRate.
     */
    private final static String ADVANCECONF_2_KEY="setadvancedconf2";
}
