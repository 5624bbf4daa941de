/*
 * Validates spreadsheet data imported into declaration templates and prepares one derived value,
 * working on flat maps whose keys have the form sheet#row#column. validExcelData runs only for the
 * template numbers in templateNumbers. It groups cells by sheet and by row, sorts the rows by
 * index, and passes sheets A200000, A201020 and A06779 to an inner parser that collects
 * first-column sequence numbers and dynamic-row item names. It then rejects empty, out-of-order or
 * repeated sequence numbers and checks names and codes with QFilter queries limited to the period
 * read from A200000. Hard failures throw KDBizException, while blank A200000 dynamic rows only
 * return success false with a confirmation message.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * Implements the ImportExcelHandler callbacks. Its fields are set at construction and never
 * reassigned, and every validExcelData call builds new parser objects, so no import data is
 * carried from one call to the next.
 */
public class QysdsJbImportServiceImpl implements ImportExcelHandler {

    private static Log logger = LogFactory.getLog(QysdsJbImportServiceImpl.class);

    /**
     * Upper bound for amount cells on A06779: columns 4, 5 and 7 of recorded rows and of the total
     * row. A value fails only when it compares greater, so 9999999999999.99 passes while
     * 10000000000000 fails, matching the 13-integer, 2-decimal limit in the message.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");

    /**
     * Sheet names are also the first segment of each cell key, so a key such as A200000#11#9
     * belongs to sheet A200000; validExcelData chooses its branch by equality with these values.
     */
    private static final String SHEET_NAME_A06779 = "A06779";

    private  static String SHEET_NAME_A200000 ="A200000";

    private static String SHEET_NAME_A201020 ="A201020";

    private static String SHEET_NAME_A202000 ="A202000";

    /**
     * Only templates whose number is in this list are validated; for any other number
     * validExcelData returns the initial success result without reading the cell map.
     */
    private List<String> templateNumbers = Lists.newArrayList("CITQR2021","CITQR2023","CITQR2023-HUBEI");

    /**
     * Pattern for sequence numbers that take part in order checking: an integer, optionally
     * followed by one dot and more digits. String.matches needs the whole value to match, so 7 and
     * 7.12 qualify while 7.1.2, text labels or an empty string do not.
     */
    private static String regex = "(\\d+(\\.\\d+)?)";

    /**
     * Localized yes answer; the small-enterprise cell of A200000 must equal it exactly for
     * isMinCompany to be true, so any other text, including blank, counts as no.
     */
    private String yes = ResManager.loadKDString("是", "QysdsJbImportServiceImpl_0", "taxc-bdtaxr-common", new Object[0]);

    /**
     * Reports repeated item names inside each dynamic-row region. The outer key names a region and
     * must parse as a number, because regions are visited in numeric order via Double.valueOf;
     * each region holds rows of cells keyed sheet#row#column. Only cells whose key ends in #1 are
     * compared, and errors are added to one message instead of thrown, so the caller sees the
     * duplicates of every region together.
     */
    @Override
    public ValidDataResultVo checkDynData(Map<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>> dynRowDatas,
                                          String sheetName) {
        ValidDataResultVo validDataResultVo = ValidDataResultVo.success();
        // An empty map returns the untouched success result with no message.
        if (dynRowDatas.isEmpty()) {
            return validDataResultVo;
        }
        StringBuilder buffer = new StringBuilder();
        // Numeric ordering puts region 7 before region 13; a plain string sort would put 13 first.
        List<Map.Entry<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>>> sorts = dynRowDatas.entrySet().stream().sorted(Comparator.comparing(s -> Double.valueOf(s.getKey()))).collect(Collectors.toList());
        for (Map.Entry<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>> sort : sorts) {
            String key = sort.getKey();
            List<Map.Entry<String, List<Map.Entry<String, String>>>> rows = sort.getValue();
            // Flattens every row of the region to its #1 cells; the row grouping can be dropped
            // because each cell key still carries its row index for the message.
            List<Map.Entry<String, String>> collect = rows.stream().flatMap(s -> s.getValue().stream().filter(a -> a.getKey().endsWith("#1"))).collect(Collectors.toList());
            // Grouping by cell value puts two rows with the same name into one group; for example
            // rows 20 and 22 with the same text give a group of size 2.
            Map<String, List<Map.Entry<String, String>>> groups = collect.stream().collect(Collectors.groupingBy(s -> s.getValue()));
            List<Map.Entry<String, List<Map.Entry<String, String>>>> distinctDatas = groups.entrySet().stream().filter(s -> s.getValue().size() > 1).collect(Collectors.toList());
            if (distinctDatas.size() > 0) {
                validDataResultVo.setSuccess(false);
                // Lists the displayed row of every member of every duplicate group; stored rows 20
                // and 22 appear as 21,23.
                String numbers = distinctDatas.stream().flatMap(s -> s.getValue().stream().map(a -> getActualRow(a.getKey()))).collect(Collectors.joining(","));
                buffer.append(String.format(ResManager.loadKDString("【sheetName:%1$s动态行%2$s区域第%3$s行项目数据重复】", "QysdsJbImportServiceImpl_1", "taxc-bdtaxr-common", new Object[0]),
                        sheetName, key, numbers));
            }
            // The message is replaced with the whole buffer after each region, so its final value
            // holds the texts of all regions in numeric order.
            validDataResultVo.setMessage(buffer.toString());
        }
        return validDataResultVo;
    }


    /**
     * Derives the A06779 declaration year from the period-start cell tcvat_nsrxx#1#skssqq, storing
     * the text before its first hyphen under tccit_qysds_a06779_bill#1#declareyear. The entry is
     * written only when the first segment of some key is tccit_qysds_a06779, and a missing or
     * blank period start stores an empty string.
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //根据税款所属期起填充申报年度
        String skssqq=resultMap.get("tcvat_nsrxx#1#skssqq");
        // Key prefixes up to the first # show which entities the import contains.
        List<String> collect = resultMap.keySet().stream().map(s -> s.split("#")[0]).collect(Collectors.toList());
        if(collect.contains("tccit_qysds_a06779")){
             resultMap.put("tccit_qysds_a06779_bill#1#declareyear", StringUtil.isNotBlank(skssqq) ? skssqq.split("-")[0] : "");
        }
    }


    /**
     * Validates the raw cell map of one template import. A sheet that breaks a hard rule throws at
     * once, so sheets after it are not checked. The only soft result is the A200000 blank-row
     * warning, returned with success false so the caller can ask whether to continue. Row indexes
     * in keys are the stored ones that getActualRow turns into displayed numbers by adding one.
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap,
                                            DynamicObject templateContent) {
        ValidDataResultVo validDataResultVo = ValidDataResultVo.success();
        String number = templateContent.getString("number");
        // Template field metadata keyed like the cells; only the A06779 text-length check reads
        // it, looking up the field in row 5 of the column being checked.
        Map<String, EntityField> templateEntityMap = TemplateShowUtils
                .queryTemplateFieldByTmpId(templateContent.getLong("id"), "bdtaxr_template_main");
        //校验
        if(templateNumbers.contains(number)){
            // The small-enterprise cell and the software and integrated-circuit policy type sit in
            // different rows for CITQR2021 than for the other two listed templates, hence the
            // switch on number; period start, end and credit code share positions in all three.
            String minCompany = "CITQR2021".equals(number) ? excelDataMap.get("A200000#9#9") : excelDataMap.get("A200000#11#9");
            // 软件集成电路企业优惠政策适用类型
            String suittype = "CITQR2021".equals(number) ? excelDataMap.get("A200000#13#10") : excelDataMap.get("A200000#14#10");
            // Period start and end always come from A200000, even when other sheets are validated,
            // because every name lookup below is limited to this period; they stay text and
            // DateUtils parses them at each query.
            String startDate=excelDataMap.get("A200000#1#2");
            String endDate=excelDataMap.get("A200000#1#5");
            //社会信用代码 A200000#2#2
            String socialCreditCode=excelDataMap.get("A200000#2#2");
            // Groups cells by sheet, the part of the key before the first #; sheets are then
            // visited in HashMap order, so which failing sheet is reported first does not follow
            // workbook order.
            Map<String, List<Map.Entry<String, String>>> collect = excelDataMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
            for (Map.Entry<String, List<Map.Entry<String, String>>> listEntry : collect.entrySet()) {
                String key = listEntry.getKey();
                List<Map.Entry<String, String>> list = listEntry.getValue();
                // Groups a sheet's cells by row using the key up to and including its last #, so
                // A200000#12#3 and A200000#12#10 both land under row key A200000#12#.
                Map<String, List<Map.Entry<String, String>>> rows = list.stream().collect(Collectors.groupingBy(s -> s.getKey().substring(0, s.getKey().lastIndexOf('#') + 1)));
                // Rows are sorted by their integer index so the parsers read them top to bottom;
                // names therefore keeps sheet order, which isIncrease relies on when it compares
                // positions.
                List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows = rows.entrySet().stream().sorted(Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[1]))).collect(Collectors.toList());

                if (SHEET_NAME_A200000.equals(key)) {
                    // parse walks the sorted rows once and fills names, the three region maps, the
                    // blank rows and orderNumbers before any check below reads them.
                    A200000InnerParseData parse = new A200000InnerParseData(sortRows).parse();
                    LinkedHashMap<String, String> names = parse.getNames();
                    Map<String, String> dyn7Items = parse.getDyn7Items();
                    Map<String, String> dyn8Items = parse.getDyn8Items();
                    Map<String, String> dyn13Items = parse.getDyn13Items();
                    List<String> dynEmptyRows = parse.getDynEmptyRows();
                    List<String> orderNumbers = parse.getOrderNumbers();
                    //校验逻辑 第一列名称不允许为空
                    List<String> emptyRows = names.entrySet()
                            .stream()
                            .filter(s -> StringUtil.isEmpty(s.getValue()))
                            .map(s -> getActualRow(s.getKey()))
                            .sorted(Comparator.comparing(Integer::parseInt))
                            .collect(Collectors.toList());
                    // A recorded row with an empty first cell fails the import; rows are shown
                    // 1-based and sorted numerically, so stored rows 9 and 30 appear as 10,31.
                    if (!CollectionUtils.isEmpty(emptyRows)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行项目第一列不能为空。", "QysdsJbImportServiceImpl_2", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000,
                                emptyRows.stream().collect(Collectors.joining(","))));
                    }
                    //顺序校验，校验连续性问题，主要校验1.,2.,3.,4.
                    if (!CollectionUtils.isEmpty(orderNumbers)) {
                        // orderNumbers holds each sequence number found at a different position
                        // than in the sorted sequence, as computed by isIncrease during parse.
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第一列项目序号：【%2$s】顺序有误，请重新检查。", "QysdsJbImportServiceImpl_3", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000,
                                orderNumbers.stream().collect(Collectors.joining(","))));
                    }


                    //动态行不能相同
                    Map<String, AtomicInteger> counter = new HashMap<>(16);
                    // Counts how often each first-cell value occurs among recorded rows; the empty
                    // check above has already thrown, so every counted value is non-empty.
                    names.entrySet().stream().forEach(s -> counter.computeIfAbsent(s.getValue(), k -> new AtomicInteger()).getAndIncrement());
                    // Repeated sequence numbers are listed in numeric order, for example 7.2
                    // before 13.1.
                    List<Map.Entry<String, AtomicInteger>> repeats = counter.entrySet().stream().filter(s -> s.getValue().intValue() > 1).sorted(Comparator.comparing(c -> Double.parseDouble(c.getKey()))).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(repeats)) {
                        //msg 动态行xxxxx重复
                        String name = repeats.stream().map(s -> s.getKey()).collect(Collectors.joining("，"));
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，动态行序号【%2$s】重复。", "QysdsJbImportServiceImpl_4", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000, name));
                    }

                    // Collects sequence number to item name for every region item whose name is
                    // not found, so all three regions are checked before one message lists every
                    // failure.
                    Map<String, String> errorMaps = new HashMap<>(32);
                    //根据动态行的名称匹配对应的申报事项树
                    BiFunction<Map<String, String>, String, Map<String, String>> biFunction = (dynItems, type) -> dynItems.entrySet()
                            .stream()
                            .filter(s -> !existsItem("tpo_discount_tree", s.getValue(), type, startDate, endDate))
                            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                    //分别校验动态行#7
                    if (!dyn7Items.isEmpty()) {
                        // The region type chooses the appendQfiler branch, so region 7 names are
                        // searched only in their own part of tpo_discount_tree.
                        errorMaps.putAll(biFunction.apply(dyn7Items, "7"));
                    }
                    //分别校验动态行#8
                    if (!dyn8Items.isEmpty()) {
                        errorMaps.putAll(biFunction.apply(dyn8Items, "8"));
                    }
                    //分别校验动态行#13
                    if (!dyn13Items.isEmpty()) {
                        errorMaps.putAll(biFunction.apply(dyn13Items, "13"));
                    }
                    // Sequence numbers in this message are sorted as strings, so 13.1 comes before
                    // 7.1.
                    if (!errorMaps.isEmpty()) {
                        String msg = String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】申报事项名称有误", "QysdsJbImportServiceImpl_5", "taxc-bdtaxr-common", new Object[0]),
                                SHEET_NAME_A200000,
                                errorMaps.entrySet().stream().map(s -> s.getKey()).sorted().collect(Collectors.joining("，")));
                        throw new KDBizException(msg);
                    }
                    //空白动态行提示
                    if (dynEmptyRows != null && dynEmptyRows.size() > 0) {
                        // Blank dynamic rows do not throw: the result carries success false and a
                        // message asking whether to continue, and later sheets are still
                        // validated, where a hard error still throws.
                        validDataResultVo.setSuccess(false);
                        validDataResultVo.setMessage(String.format(
                                ResManager.loadKDString("sheet页：%1$s第【%2$s】行包含空白数据，是否继续导入？", "QysdsJbImportServiceImpl_6", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000,
                                dynEmptyRows.stream().collect(Collectors.joining(",")))
                        );
                    }

                    boolean isMinCompany = yes.equals(minCompany);
                    // Uses the credit code and period from A200000 to see whether the organization
                    // has an active group record covering the period; the region-13 limits below
                    // apply only when it has none.
                    boolean independenceOrg = isIndependenceOrg(socialCreditCode, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
                    //不在企业所得税纳税组织分组中时，校验动态行第13行减免所得税额条目
                    if (!independenceOrg) {
                        // Without such a record at most two reduction items are allowed, and only
                        // one when the small-enterprise cell says yes; for example two items with
                        // yes fail here before the code-level rules run.
                        if (dyn13Items.size() > 2) {
                            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行减免所得税额条目，不允许超过两条！", "QysdsJbImportServiceImpl_7", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
                        }
                        if (isMinCompany && dyn13Items.size()>1) {
                            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,企业属于小型微利企业，动态行第13行减免所得税额条目，不允许超过一条！", "QysdsJbImportServiceImpl_8", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
                        }
                        if (dyn13Items.size()>0) {
                            // Reached only with one or two region-13 items, because larger counts
                            // threw above.
                            checkDynData(dyn13Items, isMinCompany, startDate, endDate, suittype);
                        }
                    }
                } else if (SHEET_NAME_A201020.equals(key)) {
                    // A201020 records rows from first cell 1 through first cell 3 and collects
                    // regions 1. and 2.; unlike A200000 it reports no blank rows.
                    A201020InnerParseData parse = new A201020InnerParseData(sortRows).parse();
                    Map<String, String> dyn1Items = parse.getDyn1Items();
                    Map<String, String> dyn2Items = parse.getDyn2Items();
                    LinkedHashMap<String, String> names = parse.getNames();
                    List<String> orderNumbers = parse.getOrderNumbers();
                    Map<String, String> errorMaps = new HashMap<>(32);
                    //校验逻辑 第一列名称不允许为空
                    List<String> emptyRows = names.entrySet()
                            .stream()
                            .filter(s -> StringUtil.isEmpty(s.getValue()))
                            .map(s -> getActualRow(s.getKey()))
                            .sorted(Comparator.comparing(Integer::parseInt))
                            .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(emptyRows)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行项目第一列不能为空。", "QysdsJbImportServiceImpl_2", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A201020,
                                emptyRows.stream().collect(Collectors.joining(","))));
                    }
                    //顺序校验，校验连续性问题，主要校验1.,2.,3.,4.
                    if (!CollectionUtils.isEmpty(orderNumbers)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第一列项目序号：【%2$s】顺序有误，请重新检查。", "QysdsJbImportServiceImpl_3", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A201020,
                                orderNumbers.stream().collect(Collectors.joining(","))));
                    }

                    //动态行不能相同
                    Map<String, AtomicInteger> counter = new HashMap<>(16);
                    names.entrySet().stream().forEach(s -> counter.computeIfAbsent(s.getValue(), k -> new AtomicInteger()).getAndIncrement());
                    List<Map.Entry<String, AtomicInteger>> repeats = counter.entrySet().stream().filter(s -> s.getValue().intValue() > 1).sorted(Comparator.comparing(c -> Double.parseDouble(c.getKey()))).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(repeats)) {
                        //msg 动态行xxxxx重复
                        String name = repeats.stream().map(s -> s.getKey()).collect(Collectors.joining("，"));
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，动态行序号【%2$s】重复。", "QysdsJbImportServiceImpl_4", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A201020, name));
                    }

                    // Names on this sheet are searched in tpo_yearitems_tree rather than the
                    // discount tree, with the same period, enable and template filters that
                    // existsItem applies.
                    BiFunction<Map<String, String>, String, Map<String, String>> biFunction = (dynItems, type) -> dynItems.entrySet()
                            .stream()
                            .filter(s -> !existsItem("tpo_yearitems_tree", s.getValue(), type, startDate, endDate))
                            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                    //根据动态行的名称匹配对应的申报事项树 1.
                    if (!dyn1Items.isEmpty()) {
                        // Region 1 items use the 1.1 branch of appendQfiler and region 2 items the
                        // 2.1 branch.
                        errorMaps.putAll(biFunction.apply(dyn1Items, "1.1"));
                    }
                    //根据动态行的名称匹配对应的申报事项树 2.
                    if (!dyn2Items.isEmpty()) {
                        errorMaps.putAll(biFunction.apply(dyn2Items, "2.1"));
                    }
                    if (!errorMaps.isEmpty()) {
                        String msg = String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】申报事项名称有误", "QysdsJbImportServiceImpl_5", "taxc-bdtaxr-common", new Object[0]),
                                SHEET_NAME_A201020,
                                errorMaps.entrySet().stream().map(s -> s.getKey()).sorted().collect(Collectors.joining("，")));
                        throw new KDBizException(msg);
                    }
                } else if (SHEET_NAME_A202000.equals(key)) {
                    // Localized total label; rows whose first cell equals it exactly are left out
                    // of the checks below.
                    String msg = ResManager.loadKDString("合计","QysdsJbImportServiceImpl_9","taxc-bdtaxr-common",new Object[0]);

                    // Takes rows from index 8 down, reads each row's first cell and maps the row
                    // index to its value; the index comes from the cell key, so each row gives one
                    // distinct map key.
                    Map<String, String> rowMap = sortRows.stream()
                            .filter(s -> Integer.parseInt(s.getKey().split("#")[1]) >= 8)
                            .map(s -> s.getValue().get(0))
                            .filter(v -> !v.getValue().equals(msg))
                            .collect(Collectors.toMap(k -> k.getKey().split("#")[1], Map.Entry::getValue));
                    //校验动态行重复
                    List<String> repRow = rowMap.values().stream()
                            .collect(Collectors.groupingBy(s -> s, Collectors.counting()))
                            .entrySet().stream()
                            .filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    // A repeated sequence value fails, and the message lists the repeated values
                    // themselves.
                    if (repRow.size() > 0) {
                        String rep = String.join("，", repRow);
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，动态行序号【%2$s】重复。", "QysdsJbImportServiceImpl_4", "taxc-bdtaxr-common", new Object[0]),
                                SHEET_NAME_A202000, rep));
                    }
                    //校验名称存在为空的值，则报错
                    List<String> emptyRows = rowMap.entrySet().stream()
                            .filter(r -> StringUtil.isEmpty(r.getValue()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    // Empty first cells are reported by the row index taken from the key as it is,
                    // without adding one.
                    if (emptyRows.size() > 0) {
                        String empty = String.join("，", emptyRows);
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行项目第一列不能为空。", "QysdsJbImportServiceImpl_2", "taxc-bdtaxr-common", new Object[0]),
                                SHEET_NAME_A202000, empty));
                    }
                    //校验数值是否正数整数
                    List<String> intRow = rowMap.values().stream()
                            .filter(s -> !s.matches("\\d+"))
                            .collect(Collectors.toList());
                    // Each value must be digits only, so 3 passes while 3.1, -3 or a value with a
                    // space fail; the offending values are listed.
                    if (intRow.size() > 0) {
                        String empty = String.join("，", intRow);
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行序号【%2$s】必须为整数。", "QysdsJbImportServiceImpl_10", "taxc-bdtaxr-common", new Object[0]),
                                SHEET_NAME_A202000, empty));
                    }
                } else if (SHEET_NAME_A06779.equals(key)) {
                    // A06779 records rows from index 5 down to, but excluding, the first row whose
                    // first cell equals the total label.
                    A06779InnerParseData parse = new A06779InnerParseData(sortRows).parse();
                    LinkedHashMap<String, String> names = parse.getNames();
                    List<String> orderNumbers = parse.getOrderNumbers();
                    //校验逻辑 第一列名称不允许为空
                    List<String> emptyRows = names.entrySet()
                            .stream()
                            .filter(s -> StringUtil.isEmpty(s.getValue()))
                            .map(s -> getActualRow(s.getKey()))
                            .sorted(Comparator.comparing(Integer::parseInt))
                            .collect(Collectors.toList());
                    // The empty, order and repeat checks work as on A200000, but join row numbers
                    // with a full-width comma.
                    if (!CollectionUtils.isEmpty(emptyRows)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行项目第一列不能为空。", "QysdsJbImportServiceImpl_2", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779,
                                emptyRows.stream().collect(Collectors.joining("，"))));
                    }
                    //顺序校验，校验连续性问题，主要校验1,2,3，避免动态行出现乱序的问题
                    if (!CollectionUtils.isEmpty(orderNumbers)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s第一列项目序号：【%2$s】顺序有误，请重新检查。", "QysdsJbImportServiceImpl_3", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779,
                                orderNumbers.stream().collect(Collectors.joining("，"))));
                    }
                    //动态行不能相同
                    Map<String, AtomicInteger> counter = new HashMap<>(16);
                    names.entrySet().stream().forEach(s -> counter.computeIfAbsent(s.getValue(), k -> new AtomicInteger()).getAndIncrement());
                    List<Map.Entry<String, AtomicInteger>> repeats = counter.entrySet().stream().filter(s -> s.getValue().intValue() > 1).sorted(Comparator.comparing(c -> Double.parseDouble(c.getKey()))).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(repeats)) {
                        //msg 动态行xxxxx重复
                        String name = repeats.stream().map(s -> s.getKey()).collect(Collectors.joining("，"));
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，动态行序号【%2$s】重复。", "QysdsJbImportServiceImpl_4", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, name));
                    }
                    // Keeps only recorded rows, still in sheet order, for the per-row checks.
                    List<Map.Entry<String, List<Map.Entry<String, String>>>> entries = sortRows.stream().filter(s -> names.keySet().contains(s.getKey())).collect(Collectors.toList());
                    //编码：字段编码， 名称：字段名称
                    Map<String, String> map = sortRows.stream().filter(s -> s.getKey().startsWith("A06779#3#")).map(s -> s.getValue().stream().collect(Collectors.toMap(a -> a.getKey(), a -> a.getValue()))).findFirst().get();
                    // Row errors are appended, each after a newline, and thrown together at the
                    // end, so one import reports every bad A06779 row.
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, List<Map.Entry<String, String>>> entry : entries) {
                        String row = getActualRow(entry.getKey());
                        List<Map.Entry<String, String>> value = entry.getValue();
                        // Columns 2 and 10 hold names checked by existItems; findFirst stops at
                        // the first unknown value, so a row reports at most one missing name even
                        // when both are unknown.
                        value.stream()
                                .filter(s -> s.getKey().endsWith("#2") || s.getKey().endsWith("#10"))
                                .filter(s -> StringUtil.isNotBlank(s.getValue()))
                                .filter(s -> !existItems(s.getKey(), s.getValue(), startDate, endDate))
                                .findFirst()
                                .ifPresent(s -> {
                                    String[] split = s.getKey().split("#");
                                    String field = map.get(split[0] + "#3#" + split[2]);
                                    builder.append("\n");
                                    builder.append(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行“%3$s”不存在系统中，请修改。", "QysdsJbImportServiceImpl_21", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, row, field));
                                });
                        // Amount columns 4, 5 and 7 are parsed with BigDecimal, so a non-numeric
                        // value there throws NumberFormatException rather than adding a message;
                        // amounts above MAX_VALUE are named by their row-3 labels.
                        String msg = entry.getValue().stream()
                                .filter(s -> StringUtil.isNotBlank(s.getValue()))
                                .filter(s -> s.getKey().matches("A06779#\\d+#4") || s.getKey().matches("A06779#\\d+#5") || s.getKey().matches("A06779#\\d+#7"))
                                .filter(s -> StringUtil.isNotBlank(s.getValue()) && new BigDecimal(s.getValue()).compareTo(MAX_VALUE) > 0)
                                .map(a -> {
                                    String[] split = a.getKey().split("#");
                                    String field = map.get(split[0] + "#3#" + split[2]);
                                    return field;
                                }).collect(Collectors.joining("，"));
                        if (StringUtil.isNotBlank(msg)) {
                            builder.append("\n");
                            builder.append(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行“%3$s”字段不能超过限制范围（13位整数2位小数）。", "QysdsJbImportServiceImpl_22", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, row, msg));
                        }
                        // 日期校验
                        String validDates = entry.getValue().stream()
                                .filter(s -> StringUtil.isNotBlank(s.getValue()))
                                .filter(s -> s.getKey().matches("A06779#\\d+#6") && !validDate(s.getValue()))
                                .map(s -> {
                                    String[] split = s.getKey().split("#");
                                    return map.get(split[0] + "#3#" + split[2]);
                                }).collect(Collectors.joining("，"));
                        // Column 6 is a date; a non-blank value fails when validDate returns
                        // false.
                        if(!StringUtil.isEmpty(validDates)){
                            builder.append("\n");
                            builder.append(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行“%3$s”字段日期格式不合法，合法格式：YYYY-MM-DD。", "QysdsJbImportServiceImpl_23", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, row, validDates));
                        }
                        //文本输入校验
                        String maxLengthMsg = value.stream()
                                .filter(s -> StringUtil.isNotBlank(s.getValue()))
                                .filter(s -> {
                                    // Text limits come from the template field in row 5 of the
                                    // same column; columns with no field or with a field type
                                    // other than Text are not checked.
                                    String[] split = s.getKey().split("#");
                                    String inputValue = s.getValue();
                                    EntityField entityField = templateEntityMap.get(split[0] + "#5#" + split[2]);
                                    if (entityField != null && "Text".equals(entityField.getFieldType())) {
                                        // A maximum length of zero or less counts as unset and
                                        // falls back to 2000 characters, so a 2001-character value
                                        // fails such a field.
                                        int maxLength = entityField.getMaxLength() > 0 ? entityField.getMaxLength() : 2000;
                                        //maxLength未设置时默认取2000字符
                                        return inputValue != null && inputValue.length() > maxLength;
                                    }
                                    return false;
                                }).map(s -> {
                                    String[] split = s.getKey().split("#");
                                    EntityField entityField = templateEntityMap.get(split[0] + "#5#" + split[2]);
                                    String maxLengthField = entityField.getFieldName();
                                    String format = String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行“%3$s”录入文本字符超过规定长度：%4$s，请修改。", "QysdsJbImportServiceImpl_24", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, row, maxLengthField, entityField.getMaxLength());
                                    return format;
                                })
                                .collect(Collectors.joining("\n"));

                        if (!StringUtil.isEmpty(maxLengthMsg)) {
                            builder.append("\n");
                            builder.append(maxLengthMsg);
                        }
                    }
                    //校验合计行
                    Optional<Map.Entry<String, String>> countRow = list.stream().filter(s -> s.getValue() != null && s.getValue().contains(ResManager.loadKDString("合计", "QysdsJbImportServiceImpl_9", "taxc-bdtaxr-common", new Object[0]))).findFirst();
                    // The total row is found among all of the sheet's cells by a value that
                    // contains the total label, and its row comes from that cell's key; its amount
                    // columns get the same MAX_VALUE check as recorded rows.
                    if (countRow.isPresent()) {
                        // Uses the stored index for matching keys; the message below shows it
                        // 1-based through getActualRow.
                        String row = countRow.get().getKey().split("#")[1];
                        String msg = list.stream()
                                .filter(s -> StringUtil.isNotBlank(s.getValue()))
                                .filter(s -> s.getKey().matches("A06779#" + row + "+#4") || s.getKey().matches("A06779#" + row + "+#5") || s.getKey().matches("A06779#" + row + "+#7"))
                                .filter(s -> s.getValue() != null && new BigDecimal(s.getValue()).compareTo(MAX_VALUE) > 0)
                                .map(a -> {
                                    String[] split = a.getKey().split("#");
                                    String field = map.get(split[0] + "#3#" + split[2]);
                                    return field;
                                }).collect(Collectors.joining("，"));
                        if (StringUtil.isNotBlank(msg)) {
                            builder.append("\n");
                            builder.append(String.format(ResManager.loadKDString("sheet页：%1$s第【%2$s】行“%3$s”字段不能超过限制范围（13位整数2位小数）。", "QysdsJbImportServiceImpl_22", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A06779, getActualRow(countRow.get().getKey()), msg));
                        }

                    }
                    // Any accumulated A06779 error stops the import with all messages joined.
                    if (StringUtil.isNotBlank(builder.toString())) {
                        throw new KDBizException(builder.toString());
                    }
                }
            }
        }
        // Reached when every visited sheet passed or the template is not in templateNumbers;
        // success is false here only after the A200000 blank-row warning.
        return validDataResultVo;
    }

    /**
     * 校验事项名称或税务机关名称是否存在于系统中
     */
    private boolean existItems(String key, String value, String startDate, String endDate) {
        //#2为事项名称，#10为税务机关名称
        if (key.matches("A06779#\\d+#2")) {
            // Column 2 names must equal projectname in tpo_tccit_bizdef_entry with validfrom on or
            // before the period start and expired on or after the period end or unset, so the
            // entry must cover the whole period.
            QFilter q1 = new QFilter("validfrom", "<=", DateUtils.stringToDate2(startDate));
            QFilter q2 = new QFilter("expired", ">=", DateUtils.stringToDate2(endDate)).or(new QFilter("expired", "is null", null));
            QFilter q3 = new QFilter("projectname", "=", value);
            return QueryServiceHelper.exists("tpo_tccit_bizdef_entry", new QFilter[]{q1, q2, q3});
        } else if (key.matches("A06779#\\d+#10")) {
            // Column 10 names must equal a name in bastax_taxorgan, with no period filter.
            QFilter q1 = new QFilter("name", "=", value);
            return QueryServiceHelper.exists("bastax_taxorgan", new QFilter[]{q1});
        }
        // Any other column counts as not found; validExcelData passes only columns 2 and 10.
        return false;
    }

    /**
     * Tells whether the organization found for the credit code has a record in
     * tctb_org_group_latest with tax type qysds, bill status C and status 2 that takes effect on
     * or before the period start and is not invalid before the period end.
     */
    private boolean isIndependenceOrg(String socialCreditCode, Date startDate, Date endDate) {
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByUnifiedsocialCodes(Collections.singletonList(socialCreditCode));
        // When the lookup fails or finds nothing, orgid stays 0 and the query runs with that
        // value; when several ids come back, only the first is used.
        Long orgid = 0L;
        if (listTaxResult.isSuccess()) {
            List<Long> data = listTaxResult.getData();
            if (!CollectionUtils.isEmpty(data)) {
                orgid = data.get(0);
            }
        }
        // Logs the lookup's message whether or not it succeeded.
        logger.info("queryTaxcMainOrgIdsByUnifiedsocialCodes  Result: " + listTaxResult.getMessage());
        QFilter q1 = new QFilter("orgrow.orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", "qysds");
        QFilter q3 = new QFilter("billstatus", "=", "C");
        QFilter q4 = new QFilter("effectdate", "<=", startDate);
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        QFilter q6 = new QFilter("status", "=", "2");
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{q1, q2, q3, q4, q5, q6});
    }

    /**
     * Applies code-level rules to the one or two region-13 items: it reloads their codes from
     * tpo_discount_tree, checks JMSE00100, which the messages tie to small low-profit enterprises,
     * against isMinCompany, checks which pairs are allowed, and finally checks which codes the
     * policy type in suittype excludes.
     */
    private void checkDynData(Map<String, String> dyn13Items, boolean isMinCompany, String startDate, String endDate,
                              String suittype) {
        // Codes allowed to pair with JMSE00601; a pair passes only when one code is JMSE00601 and
        // the other is in this list.
        List<String> checkNumbers = Arrays.asList("JMSE00301A",
                "JMSE00302A","JMSE00303A","JMSE00304A","JMSE00305A",
                "JMSE00308A","JMSE00309A","JMSE00302B","JMSE00303B",
                "JMSE00304B","JMSE00306B","JMSE00307B","JMSE00308B",
                "JMSE00309B","JMSE00602");
        List<String> names = dyn13Items.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
        // Uses the same type-13 subtree filter as the earlier existsItem calls, so the codes
        // loaded here are the nodes those calls found.
        QFilter qFilter = appendQfiler("13");
        QFilter nameFilter = new QFilter("name", "in", names);
        QFilter q1 = new QFilter("start", "<=", DateUtils.stringToDate(startDate)).and("end", ">=", DateUtils.stringToDate(endDate));
        QFilter q2 = new QFilter("start", "<=", DateUtils.stringToDate(startDate)).and("end", "is null", null);
        QFilter q3 = new QFilter("enable", "=", "1");
        QFilter q4 = new QFilter("template", "=", "qysdsyj");
        QFilter dateFilter = q1.or(q2);
        QFilter[] filters = new QFilter[]{nameFilter, dateFilter, q3, q4, qFilter};
        // Name, period, enable and template filters match the earlier existsItem pass, which found
        // every name, so the result has at least one row; rows come in query order and only the
        // first two are compared.
        DynamicObjectCollection checkList = QueryServiceHelper.query("tpo_discount_tree", "number", filters);
        String number1 = checkList.get(0).getString("number");

        // With one code, yes on the small-enterprise cell requires JMSE00100 and no forbids it;
        // for example a single JMSE00601 with yes fails here.
        if (checkList.size() == 1 && isMinCompany && !"JMSE00100".equals(number1)) {
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,企业属于小型微利企业，动态行第13行减免所得税额优惠项不符合", "QysdsJbImportServiceImpl_11", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
        }
        if (checkList.size() == 1 && !isMinCompany && "JMSE00100".equals(number1)) {
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,企业不属于小型微利企业，动态行第13行减免所得税额优惠项不符合", "QysdsJbImportServiceImpl_12", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
        }
        // Traced cases for two codes: JMSE00601 with JMSE00302A passes in either order; JMSE00302A
        // with JMSE00303A fails at the third pair check because neither is JMSE00601; JMSE00601
        // twice fails because its partner is not in checkNumbers; any pair holding JMSE00100 fails
        // first.
        if (checkList.size() > 1) {
            String number2 = checkList.get(1).getString("number");
            if ("JMSE00100".equals(number1) || "JMSE00100".equals(number2)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在专属小型微利企业的优惠项目，不允许超过一条！", "QysdsJbImportServiceImpl_13", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            //JMSE00601只能与checkNumbers中的优惠项目同时出现
            if ("JMSE00601".equals(number1) && !checkNumbers.contains(number2)) {
                // JMSE00601 in first place needs a partner from checkNumbers.
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            if ("JMSE00601".equals(number2) && !checkNumbers.contains(number1)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            // A first code from checkNumbers needs JMSE00601 as its partner, and the next check
            // mirrors this for the second code.
            if (checkNumbers.contains(number1) && !"JMSE00601".equals(number2)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            if (checkNumbers.contains(number2) && !"JMSE00601".equals(number1)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            // A pair where both codes are outside checkNumbers and neither is JMSE00601 fails
            // here.
            if(!checkNumbers.contains(number1) && !"JMSE00601".equals(number1)){
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }
            if(!checkNumbers.contains(number2) && !"JMSE00601".equals(number2)){
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,动态行第13行,存在相冲突的减免所得税额优惠项目，请重新选择", "QysdsJbImportServiceImpl_14", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
            }


        }
        //按软件集成电路企业优惠政策适用类型校验优惠项目
        String newPolicy = ResManager.loadKDString("新政策", "QysdsJbImportServiceImpl_15", "taxc-bdtaxr-common", new Object[0]);
        // suittype is compared with the localized new- and old-policy labels; any other value,
        // including blank, takes the last branch.
        String oldPolicy = ResManager.loadKDString("原政策", "QysdsJbImportServiceImpl_16", "taxc-bdtaxr-common", new Object[0]);
        if (!CollectionUtils.isEmpty(checkList)) {
            // With the new-policy label the seven A-suffixed codes are rejected, and the message
            // calls them original-policy items.
            if (newPolicy.equals(suittype)) {
                List<String> policy = Arrays.asList("JMSE00301A",
                        "JMSE00302A","JMSE00303A","JMSE00304A","JMSE00305A",
                        "JMSE00308A","JMSE00309A");
                Optional<DynamicObject> number = checkList.stream().filter(e -> policy.contains(e.getString("number"))).findFirst();
                if (number.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,软件集成电路企业优惠政策适用类型为新政策，动态行第13行,存在原政策优惠项目，请重新选择", "QysdsJbImportServiceImpl_17", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
                }
            } else if (oldPolicy.equals(suittype)) {
                // With the old-policy label the ten B-suffixed codes are rejected, and the message
                // calls them new-policy items.
                List<String> policy = Arrays.asList("JMSE00301B",
                        "JMSE00302B","JMSE00303B","JMSE00304B","JMSE00305B",
                        "JMSE00306B","JMSE00307B","JMSE00308B",
                        "JMSE00309B","JMSE00310B");
                Optional<DynamicObject> number = checkList.stream().filter(e -> policy.contains(e.getString("number"))).findFirst();
                if (number.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,软件集成电路企业优惠政策适用类型为原政策，动态行第13行,存在新政策优惠项目，请重新选择", "QysdsJbImportServiceImpl_18", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
                }
            } else {
                // Without either label every code of both lists is rejected, so no software or
                // integrated-circuit item may be used.
                List<String> policy = Arrays.asList("JMSE00301B",
                        "JMSE00302B","JMSE00303B","JMSE00304B","JMSE00305B",
                        "JMSE00306B","JMSE00307B","JMSE00308B",
                        "JMSE00309B","JMSE00310B","JMSE00301A",
                        "JMSE00302A","JMSE00303A","JMSE00304A","JMSE00305A",
                        "JMSE00308A","JMSE00309A");
                Optional<DynamicObject> number = checkList.stream().filter(e -> policy.contains(e.getString("number"))).findFirst();
                if (number.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s,软件集成电路企业优惠政策适用类型为空，动态行第13行,存在软件集成电路企业优惠政策优惠项目，请重新选择", "QysdsJbImportServiceImpl_19", "taxc-bdtaxr-common", new Object[0]), SHEET_NAME_A200000));
                }
            }
        }
    }

    /**
     * Parser for A200000: records rows from the one whose first cell is 1 through the one whose
     * first cell is 15, and collects the items of regions 7., 8. and 13. with their names from the
     * second cell.
     */
    private class A200000InnerParseData extends InnerParseData {
        private Map<String, String> dyn7Items = new HashMap<>(32);
        private Map<String, String> dyn8Items = new HashMap<>(32);
        private Map<String, String> dyn13Items = new HashMap<>(32);

        public A200000InnerParseData(List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows) {
            super(sortRows);
        }

        public Map<String, String> getDyn7Items() {
            return dyn7Items;
        }

        public Map<String, String> getDyn8Items() {
            return dyn8Items;
        }

        public Map<String, String> getDyn13Items() {
            return dyn13Items;
        }

        /**
         * Depends on rows sorted by index; record stays set from row to row, so each row between
         * the start and end markers is recorded whatever its first cell holds.
         */
        private A200000InnerParseData parse() {
            for (Map.Entry<String, List<Map.Entry<String, String>>> sortRow : super.sortRows) {
                Map.Entry<String, String> entry = sortRow.getValue().get(0);
                // Recording turns on at the row whose first cell is exactly 1, and that row is
                // recorded itself because this check runs before the put.
                if (entry.getValue().equals("1")) {
                    super.record = Boolean.TRUE;
                }
                if (super.record) {
                    super.names.put(sortRow.getKey(), sortRow.getValue().get(0).getValue());
                }

                //判断空白行
                if (super.record && isDynRows(sortRow) && isEmptyRow(sortRow)) {
                    // A blank dynamic row is a recorded row starting 7., 8. or 13. whose #1 cells
                    // are empty and whose #10 cells are empty or 0; its displayed number is kept
                    // for the warning.
                    super.getDynEmptyRows().add(getActualRow(sortRow.getKey()));
                }

                //匹配动态行7
                RecordRow(dyn7Items, sortRow, entry, "7.");
                //匹配动态行8
                RecordRow(dyn8Items, sortRow, entry, "8.");
                //匹配动态行13
                RecordRow(dyn13Items, sortRow, entry, "13.");

                // The end check runs after recording, so the row with first cell 15 is included
                // and the rows below it are not.
                if (entry.getValue().equals("15")) {
                    super.record = Boolean.FALSE;
                }

            }
            // Order checking runs once over all recorded first-cell values in sheet order; its
            // return value is ignored because orderNumbers is a field the caller reads.
            super.isIncrease(super.names.values().stream().collect(Collectors.toList()));
            return this;
        }


    }

    /**
     * Parser for A06779, whose dynamic rows carry integer sequence numbers and end at the total
     * row.
     */
    private class A06779InnerParseData extends InnerParseData {
        private Map<String, String> dynItems = new HashMap<>(32);

        public A06779InnerParseData(List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows) {
            super(sortRows);
        }

        public Map<String, String> getDynItems() {
            return dynItems;
        }

        private A06779InnerParseData parse() {
            for (Map.Entry<String, List<Map.Entry<String, String>>> sortRow : super.sortRows) {
                Map.Entry<String, String> entry = sortRow.getValue().get(0);
                // A row key is a prefix of A06779#5# only when it equals it, so recording starts
                // at row index 5.
                if ("A06779#5#".startsWith(sortRow.getKey())) {
                    super.record = Boolean.TRUE;
                }
                // The total row turns recording off before the put, so it is left out of names.
                if (entry.getValue().equals(ResManager.loadKDString("合计", "QysdsJbImportServiceImpl_9", "taxc-bdtaxr-common", new Object[0]))) {
                    super.record = Boolean.FALSE;
                }
                if (super.record) {
                    super.names.put(sortRow.getKey(), sortRow.getValue().get(0).getValue());
                }
                //匹配动态行
                RecordRow(dynItems, sortRow, entry, "\\d+");
            }
            // Fills orderNumbers from the recorded values; the total label and other text fail
            // regex and are skipped.
            super.isIncrease(super.names.values().stream().collect(Collectors.toList()));
            return this;
        }
    }

    /**
     * Parser for A201020: records rows from first cell 1 through first cell 3 and collects regions
     * 1. and 2.
     */
    private class A201020InnerParseData extends InnerParseData {
        private Map<String, String> dyn1Items = new HashMap<>(32);
        private Map<String, String> dyn2Items = new HashMap<>(32);

        public A201020InnerParseData(List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows) {
            super(sortRows);
        }

        public Map<String, String> getDyn1Items() {
            return dyn1Items;
        }

        public Map<String, String> getDyn2Items() {
            return dyn2Items;
        }

        private A201020InnerParseData parse() {
            for (Map.Entry<String, List<Map.Entry<String, String>>> sortRow : super.sortRows) {
                Map.Entry<String, String> entry = sortRow.getValue().get(0);
                if (entry.getValue().equals("1")) {
                    super.record = Boolean.TRUE;
                }
                if (super.record) {
                    super.names.put(sortRow.getKey(), sortRow.getValue().get(0).getValue());
                }
                //匹配动态行
                RecordRow(dyn1Items, sortRow, entry, "1.");
                // RecordRow tries each region key as a prefix and as a whole-value pattern, and
                // skips items whose second cell is empty.
                RecordRow(dyn2Items, sortRow, entry, "2.");
                // The row with first cell 3 is still recorded because this check runs after the
                // put.
                if (entry.getValue().equals("3")) {
                    super.record = Boolean.FALSE;
                }

            }
            super.isIncrease(super.names.values().stream().collect(Collectors.toList()));
            return this;
        }

    }

    /**
     * Shared state of the sheet parsers: the sorted rows to read, the recording switch, recorded
     * first-cell values keyed by row, blank dynamic rows and sequence numbers out of order.
     * Subclasses fill these in parse, and validExcelData reads them through the getters.
     */
    private abstract class InnerParseData {
        private List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows;
        private List<String> dynEmptyRows = new ArrayList<>(16);
        /**
         * LinkedHashMap keeps insertion order, which is the sorted sheet order that isIncrease
         * compares against.
         */
        private LinkedHashMap<String, String> names = new LinkedHashMap<>(32);
        private Boolean record = Boolean.FALSE;
        private List<String> orderNumbers = new ArrayList<>();

        public InnerParseData(List<Map.Entry<String, List<Map.Entry<String, String>>>> sortRows) {
            this.sortRows = sortRows;
        }

        public List<String> getDynEmptyRows() {
            return dynEmptyRows;
        }

        public LinkedHashMap<String, String> getNames() {
            return names;
        }

        public void setNames(LinkedHashMap<String, String> names) {
            this.names = names;
        }

        public List<String> getOrderNumbers() {
            return orderNumbers;
        }


        /**
         * Builds the expected order of the numeric sequence values and compares it position by
         * position with the input order, adding each input value whose position differs. It checks
         * relative order only: 1, 2, 4 gives nothing because sorting leaves it unchanged. Example:
         * input 1, 2, 7.1, 7.3, 7.2, 8 sorts to 1, 2, 7.1, 7.2, 7.3, 8, so 7.3 and 7.2 are added.
         */
        private List<String> isIncrease(List<String> elements) {
            //筛选序号
            List<String> inputSort = elements.stream().filter(s -> s.matches(regex)).collect(Collectors.toList());
            //按序号整数部分分组
            Map<String, List<String>> groupByMaps = inputSort.stream().collect(Collectors.groupingBy(s -> s.split("\\.")[0]));
            //按整数部分排序
            LinkedHashMap<Map.Entry<String, List<String>>, Map.Entry<String, List<String>>> sortByKey = groupByMaps.entrySet().stream().sorted(Comparator.comparing(s -> new BigDecimal(s.getKey()))).collect(Collectors.toMap(t -> t, t1 -> t1, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
            //就是排序，保证同级别下的顺序问题
            sortByKey.entrySet().forEach(s -> s.setValue(sortByValue(s.getValue())));
            //转化为标准序列
            List<String> standardSort = sortByKey.entrySet().stream().flatMap(s -> s.getValue().getValue().stream()).collect(Collectors.toList());
            //遍历序列
            for (int i = 0; i < standardSort.size(); i++) {
                //取得每个标准的名
                String standard = standardSort.get(i);
                //input指代用户输入的序列
                String input = inputSort.get(i);
                // Positions line up because standardSort holds exactly the values of inputSort
                // reordered, so one swap reports both swapped values.
                if (standard.compareTo(input) != 0) {
                    // Removes .0 from the reported value, so 7.0 is shown as 7.
                    orderNumbers.add(input.replace(".0", ""));
                }
            }
            // Returns the same list held in the field, so the getter sees these entries.
            return orderNumbers;
        }
    }

    /**
     * 判断当前数据里的空白行
     */
    private boolean isEmptyRow(Map.Entry<String, List<Map.Entry<String, String>>> row) {
        // 检查第一列的值
        boolean isEmptyCloumn1 = row.getValue().stream()
                .filter(s -> s.getKey().endsWith("#1"))
                .allMatch(s -> StringUtil.isEmpty(s.getValue()));
        // 检查第十列的值
        boolean isEmptyCloumn10 = row.getValue().stream()
                .filter(s -> s.getKey().endsWith("#10"))
                .allMatch(s -> StringUtil.isEmpty(s.getValue()) || "0".equals(s.getValue()));

        // A row is blank only when both checks hold; when a row has neither kind of cell both are
        // true, because allMatch on no elements is true.
        return isEmptyCloumn1 && isEmptyCloumn10;
    }

    /**
     * Sorts one group of sequence numbers sharing an integer part by getFormatBigDecimal and
     * stores the sorted list back into the same entry; a one-element group is returned unchanged.
     */
    private Map.Entry<String, List<String>> sortByValue(Map.Entry<String, List<String>> value) {
        //如果值只有一个则直接返回结果，否则按序号重新排序
        if (value.getValue().size() == 1) {
            return value;
        }
        // Compares by the shifted key, not by plain decimal value, so 7.10 is ordered after 7.9.
        List<String> collect = value.getValue().stream().sorted(Comparator.comparing(s -> getFormatBigDecimal(s))).collect(Collectors.toList());
        value.setValue(collect);
        return value;
    }

    /**
     * Turns a sequence number into a sort key by moving its fraction digits into the integer part:
     * 7.9 becomes 79 and 7.10 becomes 710, so 7.10 sorts after 7.9, which plain decimal comparison
     * would reverse.
     */
    private BigDecimal getFormatBigDecimal(String text) {
        // 46 is the character code of the dot, so i is the dot's position or -1 for a whole
        // number.
        int i = text.indexOf(46);
        //1,2,3,4
        if (i == -1) {
            return new BigDecimal(text);
        }
        //1.1,1.2,1.3
        int length = text.substring(i).length() - 1;
        // temp ends as ten to the power of the fraction-digit count; for 7.10 that is 100, and
        // 7.10 times 100 gives 710.
        BigDecimal temp = BigDecimal.ONE;
        for (int i1 = 0; i1 < length; i1++) {
            temp = temp.multiply(BigDecimal.TEN);
        }
        return new BigDecimal(text).multiply(temp);
    }

    /**
     * Turns a key's stored row index into the displayed row number: A200000#4#1 gives 5. Row keys
     * such as A200000#4# work too because only the second segment is read.
     */
    private String getActualRow(String key) {
        return String.valueOf(Integer.parseInt(key.split("#")[1]) + 1);
    }

    /**
     * 判断是否是动态行
     */
    private boolean isDynRows(Map.Entry<String, List<Map.Entry<String, String>>> sortRow) {
        // Only the A200000 region prefixes count as dynamic here; the first cell value must not be
        // null.
        String value = sortRow.getValue().get(0).getValue();
        return value.startsWith("7.") ||
                value.startsWith("8.") ||
                value.startsWith("13.");
    }

    /**
     * Stores sequence number to item name when the row's first cell starts with key or matches it
     * as a regular expression; A06779 passes \d+, so any all-digit first cell qualifies. The name
     * is the row's second cell, and an empty name is not stored, so such rows never reach the name
     * lookup.
     */
    private void RecordRow(Map<String, String> map, Map.Entry<String, List<Map.Entry<String, String>>> sortRow, Map.Entry<String, String> entry, String key) {
        if (entry.getValue().startsWith(key) || entry.getValue().matches(key)) {
            Map.Entry<String, String> itemName = sortRow
                    .getValue()
                    .get(1);
            if (StringUtil.isNotEmpty(itemName.getValue())) {
                map.put(entry.getValue(), itemName.getValue());
            }
        }
    }

    /**
     * Returns whether an enabled node of the qysdsyj template with exactly this name, in the part
     * of the tree chosen by type, covers the whole period: start on or before the period start,
     * and end on or after the period end or unset.
     */
    private Boolean existsItem(String entityName, String name, String type, String startDate, String endDate) {
        QFilter qFilter = appendQfiler(type);
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter q1 = new QFilter("start", "<=", DateUtils.stringToDate(startDate)).and("end", ">=", DateUtils.stringToDate(endDate));
        QFilter q2 = new QFilter("start", "<=", DateUtils.stringToDate(startDate)).and("end", "is null", null);
        QFilter q3 = new QFilter("enable", "=", "1");
        QFilter q4 = new QFilter("template", "=", "qysdsyj");
        // q1 and q2 differ only in how end is bounded, so joining them with or accepts open-ended
        // nodes as well as nodes that end after the period.
        QFilter dateFilter = q1.or(q2);
        QFilter[] filters = new QFilter[]{nameFilter, dateFilter, q3, q4, qFilter};
        Boolean objectList = QueryServiceHelper.exists(entityName, filters);
        return objectList;
    }


    /**
     * 按照动态行类型拼接事项树过滤条件
     *
     * @param type 7、8、13、1.1、2.1
     * @return
     */
    private QFilter appendQfiler(String type) {
        // Any type other than the five handled here leaves q1 null.
        QFilter q1 = null;
        // Type 7 accepts nodes whose longnumber contains any of three codes anywhere.
        if (type.equals("7")) {
            q1 = new QFilter("longnumber", "like", "%YJ-JJSR2021%")
                    .or(new QFilter("longnumber", "like", "%YJ-MSSR2021%"))
                    .or(new QFilter("longnumber", "like", "%YJ-JJKC2021%"));
        } else if (type.equals("8")) {
            // Types 8 and 13 match the root code itself or, through the .% pattern, any node below
            // it; type 13 then excludes three node numbers.
            q1 = new QFilter("longnumber", "like", "YJ-SDJM2021").or(new QFilter("longnumber", "like", "YJ-SDJM2021.%"));
        } else if (type.equals("13")) {
            q1 = new QFilter("longnumber", "like", "YJ-JMSE2021").or(new QFilter("longnumber", "like", "YJ-JMSE2021.%"))
                    .and(new QFilter("number", "not in", new String[]{"JMSE00306A", "JMSE00307A", "JMSE00604"}));
        } else if (type.equals("1.1")) {
            // Types 1.1 and 2.1 accept the acce root or any longnumber containing acce.10 or
            // acce.20, and 2.1 also excludes JSZJ1020.
            q1 = new QFilter("longnumber", "=", "acce").or(new QFilter("longnumber", "like", "%acce.10%"));
        } else if (type.equals("2.1")) {
            q1 = new QFilter("longnumber", "=", "acce").or(new QFilter("longnumber", "like", "%acce.20%"))
                    .and(new QFilter("number", "!=", "JSZJ1020"));
        }
        return q1;
    }

    /**
     * Returns true only when DateUtils.stringToDate2 parses the text without throwing; blank input
     * is invalid, and any exception becomes false instead of reaching the caller.
     */
    public boolean validDate(String datestr) {
        if (StringUtil.isEmpty(datestr)) {
            return false;
        }
        try {
            DateUtils.stringToDate2(datestr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
