/*
 * Checks and completes one imported tax-declaration workbook against the stored tax-subject
 * records before it is accepted. initImportData fills blank entries of a key-to-value map from the
 * tctb_tax_main record found by credit code, and fills the head-office credit code from
 * bastax_taxorg. validExcelData reads sheet cells through localized keys and requires the subject
 * to be one the current user may handle. It then compares the cells with stored master data and
 * checks the period dates against the template type. Every failure is reported by throwing
 * KDBizException; reaching the end returns ValidDataResultVo.success().
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.BizEnumToMapUtils;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract ImportExcelHandler base with no fields, so each check depends only on its arguments,
 * the current request user and the records it queries.
 */
public abstract class AbstractTrasStaffImportHandlerImpl implements ImportExcelHandler {

    /**
     * Changes resultMap in place, writing a key only when its current value is blank, so values
     * already present in the import are kept. Keys have the form "entity#1#field". The subject is
     * found by matching nsrsbh against taxorg.unifiedsocialcode in tctb_tax_main, and only the
     * first hit is used.
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String,String> resultMap) {
        String nsrsbh = resultMap.get("tcvat_nsrxx#1#nsrsbh"); // 纳税主体社会统一信用代码
        String sshymc = resultMap.get("tcvat_nsrxx#1#sshymc"); // 所属行业名称
        String registertype = resultMap.get("tcvat_nsrxx#1#registertype"); // 登记注册类型
        String registertime = resultMap.get("tcvvt_tras_attached#1#registertime"); // 登记时间
        String zjgorg = resultMap.get("tcvvt_tras_attached#1#zjgorg"); // 总机构主体
        String zjgnsrmc = resultMap.get("tcvvt_tras_attached#1#zjgnsrmc"); // 纳税人(总机构)
        String qysdsdeadline = resultMap.get("tcvvt_tras_attached#1#qysdsdeadline"); // 所得税申报周期
        String fddbrxm = resultMap.get("tcvat_nsrxx#1#fddbrxm"); // 法定代表人姓名
        String zcdz = resultMap.get("tcvat_nsrxx#1#zcdz"); // 注册地址
        String taxauthority = resultMap.get("tcvat_nsrxx#1#taxauthority"); // 主管税务机关
        QFilter orgQ = new QFilter("taxorg.unifiedsocialcode", "=", nsrsbh);
        // The query returns only ids. The full record with its entry rows is then loaded by the
        // first id, or by 0 when nothing matched, and the filling below runs only when a non-empty
        // object comes back.
        DynamicObjectCollection results = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{orgQ});
        DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(ObjectUtils.isNotEmpty(results) ? results.get(0).getLong("id") : 0L, "tctb_tax_main");
        if (ObjectUtils.isNotEmpty(taxMain)) {
            if (StringUtils.isBlank(sshymc)) {
                resultMap.put("tcvat_nsrxx#1#sshymc", taxMain.getString("codeandname.name"));
            }
            if (StringUtils.isBlank(registertype)) {
                resultMap.put("tcvat_nsrxx#1#registertype", taxMain.getString("registertype.name"));
            }
            if (StringUtils.isBlank(registertime)) {
                resultMap.put("tcvvt_tras_attached#1#registertime", DateUtils.format(taxMain.getDate("registertime")));
            }
            if (StringUtils.isBlank(fddbrxm)) {
                resultMap.put("tcvat_nsrxx#1#fddbrxm", taxMain.getString("legalpeople"));
            }
            if (StringUtils.isBlank(zcdz)) {
                resultMap.put("tcvat_nsrxx#1#zcdz", taxMain.getString("registeraddrdetail"));
            }
            if (StringUtils.isBlank(taxauthority)) {
                // The tax office id is written here, while validExcelData compares the cell
                // against the office name.
                resultMap.put("tcvat_nsrxx#1#taxauthority", taxMain.getString("taxoffice.id"));
            }
            // Maps the first qysds row of categoryentryentity to a code. A disabled row (enable
            // "0") gives "0", deadline aysb gives "1", ajsb gives "2", and any other deadline
            // gives "0". For example, an enabled row with deadline ajsb stores "2". With no qysds
            // row, the original blank value is written back unchanged.
            if (StringUtils.isBlank(qysdsdeadline)) {
                // 企业所得税申报周期
                DynamicObjectCollection collection = taxMain.getDynamicObjectCollection("categoryentryentity");
                for (DynamicObject row : collection) {
                    if (!StringUtils.equalsIgnoreCase(row.getString("taxtype"), "qysds")) {
                        continue;
                    }
                    // 未启用则为不申报
                    if (StringUtils.equalsIgnoreCase("0", row.getString("enable"))) {
                        qysdsdeadline = "0";
                    } else {
                        switch (row.getString("deadline")) {
                            case "aysb":
                                qysdsdeadline = "1";
                                break;
                            case "ajsb":
                                qysdsdeadline = "2";
                                break;
                            default:
                                qysdsdeadline = "0";
                                break;
                        }
                    }
                    // Leaves the loop at the first qysds row, so any later qysds rows are ignored.
                    break;
                }
                resultMap.put("tcvvt_tras_attached#1#qysdsdeadline", qysdsdeadline);
            }
        }

        // 总机构信息 填充 纳税人(总机构) 取总机构的信用代码
        if (StringUtils.isBlank(zjgnsrmc) && StringUtils.isNotBlank(zjgorg)) {
            // zjgorg must hold a numeric org id. A non-numeric value makes Long.parseLong throw
            // NumberFormatException, which this method does not catch.
            Long orgId = Long.parseLong(zjgorg);
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            // Looks up the head office by org id. When no row is found, the head-office taxpayer
            // entry stays blank.
            DynamicObject object = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode", new QFilter[]{orgQFilter});
            if(ObjectUtils.isNotEmpty(object)) {
                resultMap.put("tcvvt_tras_attached#1#zjgnsrmc", object.getString("unifiedsocialcode"));
            }
        }
    }

    /**
     * Reads cells from excelDataMap by the keys the getSheetName methods build, plus the plain
     * "originOrgName" entry, which is used only in head-office messages. Checks run in a fixed
     * order and the first failing one throws, so a later rule is reached only when all earlier
     * ones pass. templateContent supplies only type.number, for the period check at the end.
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        String orgName = excelDataMap.get(getSheetName1());
        String orgNumber = excelDataMap.get(getSheetName2());

        String unifiedSocialCode = excelDataMap.get(getSheetName8());
        String taxpayerIdentifyNo = excelDataMap.get(getSheetName9());
        String enterpriseName = excelDataMap.get(getSheetName10());
        String economicIndustry = excelDataMap.get(getSheetName11());
        String registerType = excelDataMap.get(getSheetName12());
        String registerTime = excelDataMap.get(getSheetName13());
        // 主要投资方所属国家或地区
        String investorCountry = excelDataMap.get(getSheetName14());
        String superOrgName = excelDataMap.get(getSheetName15());
        String superOrgCreditCode = excelDataMap.get(getSheetName16());
        String declarePeriod = excelDataMap.get(getSheetName17());
        String legalPerson = excelDataMap.get(getSheetName18());
        String registerAddress = excelDataMap.get(getSheetName19());
        String taxAuthority = excelDataMap.get(getSheetName20());
        String originOrgName = excelDataMap.get("originOrgName");

        if (StringUtils.isBlank(orgNumber) || "0".equals(orgNumber)) {
            // 纳税主体社会统一信用代码【B1税收表第4行，第3列】为空或为0时引入失败
            throw new KDBizException(ResManager.loadKDString("引入失败,企业主代码不能为空，请输入正确的企业主代码。", "AbstractTrasStaffImportHandlerImpl_0", "taxc-bdtaxr-common"));
        }
        // The entered code must match a bastax_taxorg record by unified social credit code. Its id
        // is then looked up in the user's permitted list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bastax_taxorg","id,unifiedsocialcode" ,
                new QFilter[]{new QFilter("unifiedsocialcode", "=", orgNumber)});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("引入失败,企业主代码不正确，请输入正确的企业主代码。", "AbstractTrasStaffImportHandlerImpl_1", "taxc-bdtaxr-common"));
        }
        // 已启用-具备权限-属于查出的数据范围的纳税主体
        List<Long> isTaxpayerOrg = getIsTaxpayerOrg();
        // An unknown code and a code outside the permitted list produce the same message.
        if (!isTaxpayerOrg.contains(dynamicObject.getLong("id"))) {
            throw new KDBizException(ResManager.loadKDString("引入失败,企业主代码不正确，请输入正确的企业主代码。", "AbstractTrasStaffImportHandlerImpl_1", "taxc-bdtaxr-common"));
        }
        QFilter orgQ = new QFilter("taxorg.unifiedsocialcode", "=", orgNumber);
        DynamicObjectCollection results = QueryServiceHelper.query("tctb_tax_main", "id,taxorg.id", new QFilter[]{orgQ});
        // The matches are narrowed by TcvvtCategoryInfoBusinessImpl. If nothing is left, the
        // entire comparison block, including the country and head-office checks, is skipped and
        // only the period check below runs.
        results = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByUnifiedsocialCode(results);
        if (ObjectUtils.isNotEmpty(results)) {
            Long id = results.get(0).getLong("id");
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "tctb_tax_main");
            // 国民经济行业类别
            String codeandname = object.getString("codeandname.name");
            // 登记注册类型
            String registertype = object.getString("registertype.name");
            // 登记时间
            String registertime = DateUtils.format(object.getDate("registertime"));
            // 法定代表人
            String legalpeople = object.getString("legalpeople");
            // 详细注册地址
            String registeraddrdetail = object.getString("registeraddrdetail");
            String taxoffice = object.getString("taxoffice.name");
            String taxpayer = object.getString("taxorg.taxpayer");
            // 企业所得税申报周期
            String qysdsdeadline = "";
            DynamicObjectCollection collection = object.getDynamicObjectCollection("categoryentryentity");
            // This loop has no break, so when several qysds rows exist the last one decides.
            // Enabled rows take the display text that createDeadlineMap gives for their deadline
            // code, so the sheet cell is compared with text rather than the codes used in
            // initImportData.
            for (DynamicObject row : collection) {
                if (StringUtils.equalsIgnoreCase(row.getString("taxtype"), "qysds")) {
                    // 未启用则为不申报
                    if (StringUtils.equalsIgnoreCase("0", row.getString("enable"))) {
                        qysdsdeadline = ResManager.loadKDString("不申报", "AbstractTrasStaffImportHandlerImpl_2", "taxc-bdtaxr-common");
                    } else {
                        qysdsdeadline = (String) BizEnumToMapUtils.createDeadlineMap().get(row.getString("deadline"));
                    }
                }
            }
            // Collects every mismatching field so that one exception names all of them at once.
            List<String> messageList = new ArrayList<>(16);
            // 统一社会信用代码
            if (!StringUtils.equalsIgnoreCase(unifiedSocialCode, orgNumber)) {
                messageList.add(ResManager.loadKDString("统一社会信用代码","AbstractTrasStaffImportHandlerImpl_3", "taxc-bdtaxr-common"));
            }
            // 统一社会信用代码(纳税人识别号)
            if (!StringUtils.equalsIgnoreCase(taxpayerIdentifyNo, orgNumber)) {
                messageList.add(ResManager.loadKDString("统一社会信用代码(纳税人识别号)","AbstractTrasStaffImportHandlerImpl_4", "taxc-bdtaxr-common"));
            }
            // 企业名称
            if (!StringUtils.equalsIgnoreCase(enterpriseName, taxpayer)) {
                messageList.add(ResManager.loadKDString("企业名称","AbstractTrasStaffImportHandlerImpl_5", "taxc-bdtaxr-common"));
            }
            // 国民经济行业类别
            if (StringUtils.isNotBlank(economicIndustry) && !StringUtils.equalsIgnoreCase(economicIndustry, codeandname)) {
                messageList.add(ResManager.loadKDString("国民经济行业类别","AbstractTrasStaffImportHandlerImpl_6", "taxc-bdtaxr-common"));
            }
            // 登记注册类型
            if (StringUtils.isNotBlank(registerType) && !StringUtils.equalsIgnoreCase(registerType, registertype)) {
                messageList.add(ResManager.loadKDString("企业登记注册类型","AbstractTrasStaffImportHandlerImpl_7", "taxc-bdtaxr-common"));
            }
            // 登记时间
            if (StringUtils.isNotBlank(registerTime) && !StringUtils.equalsIgnoreCase(registerTime, registertime)) {
                messageList.add(ResManager.loadKDString("企业营业执照的登记时间","AbstractTrasStaffImportHandlerImpl_8", "taxc-bdtaxr-common"));
            }
            // 申报周期
            if (StringUtils.isNotBlank(declarePeriod) && !StringUtils.equalsIgnoreCase(declarePeriod, qysdsdeadline)) {
                messageList.add(ResManager.loadKDString("企业所得税申报周期","AbstractTrasStaffImportHandlerImpl_9", "taxc-bdtaxr-common"));
            }
            // 法定代表人
            if (StringUtils.isNotBlank(legalPerson) && !StringUtils.equalsIgnoreCase(legalPerson, legalpeople)) {
                messageList.add(ResManager.loadKDString("法定代表人","AbstractTrasStaffImportHandlerImpl_10", "taxc-bdtaxr-common"));
            }
            // 注册地址
            if (StringUtils.isNotBlank(registerAddress) && !StringUtils.equalsIgnoreCase(registerAddress, registeraddrdetail)) {
                messageList.add(ResManager.loadKDString("注册地址","AbstractTrasStaffImportHandlerImpl_11", "taxc-bdtaxr-common"));
            }
            // 主管税务机关
            if (StringUtils.isNotBlank(taxAuthority) && !StringUtils.equalsIgnoreCase(taxAuthority, taxoffice)) {
                messageList.add(ResManager.loadKDString("主管税务机关","AbstractTrasStaffImportHandlerImpl_12", "taxc-bdtaxr-common"));
            }
            // For example, a wrong legal person and a wrong address give one message with the two
            // localized field names joined by a comma.
            if (ObjectUtils.isNotEmpty(messageList)) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入%s与纳税主体信息维护不一致，请检查。", "AbstractTrasStaffImportHandlerImpl_13", "taxc-bdtaxr-common"), StringUtils.join(messageList, ",")));
            }

            // 查询主要投资方所属国家或地区的数据是否启用
            QFilter nameQ = new QFilter("name", "=", investorCountry);
            // Only the first country with that name decides. An enabled country passes, and so
            // does a name that is not found.
            DynamicObjectCollection country= QueryServiceHelper.query("bd_country", "enable", new QFilter[]{nameQ});
            // 如果查出无数据不展示暂时
            if (ObjectUtils.isNotEmpty(country) && !country.get(0).getBoolean("enable")) {
                throw new KDBizException(String.format(ResManager.loadKDString("主要投资方所属国家或地区：%s已禁用，请检查。", "AbstractTrasStaffImportHandlerImpl_14", "taxc-bdtaxr-common"), investorCountry));
            }

            // A credit code without a name fails. A name without a code skips the head-office
            // lookup entirely.
            if (StringUtils.isNotBlank(superOrgCreditCode) && StringUtils.isBlank(superOrgName)) {
                throw new KDBizException(ResManager.loadKDString("引入失败：总机构统一社会信用代码有值，总机构名称不允许为空。", "AbstractTrasStaffImportHandlerImpl_15", "taxc-bdtaxr-common"));
            }
            if (StringUtils.isNotBlank(superOrgCreditCode) && StringUtils.isNotBlank(superOrgName)) {
                // 根据名称在总机构中查出状态，需要是正常的状态，不然提示XXX已禁用
                QFilter orgNameQ = new QFilter("org.name", "=", superOrgName);
                DynamicObjectCollection zjgOrgs = QueryServiceHelper.query("bastax_taxorg", "status,unifiedsocialcode", new QFilter[]{orgNameQ});
                // Only the first org found by name is checked: it must exist, its status must be
                // true, and its credit code must equal the entered one, ignoring case. The
                // messages show the originOrgName entry, not superOrgName.
                if (ObjectUtils.isEmpty(zjgOrgs)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("引入失败,总机构名称%s不存在，请检查。", "AbstractTrasStaffImportHandlerImpl_16", "taxc-bdtaxr-common"), originOrgName));
                }
                if (!zjgOrgs.get(0).getBoolean("status")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("引入失败,总机构名称%s已禁用，请检查。", "AbstractTrasStaffImportHandlerImpl_17", "taxc-bdtaxr-common"), originOrgName));
                }
                if (!StringUtils.equalsIgnoreCase(superOrgCreditCode, zjgOrgs.get(0).getString("unifiedsocialcode"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("引入失败,总机构统一社会信用代码%1$s与总机构%2$s的统一社会信用代码不一致，请检查", "AbstractTrasStaffImportHandlerImpl_18", "taxc-bdtaxr-common"), superOrgCreditCode, originOrgName));
                }
            }
        }

        // Both dates are parsed for every template type, so a blank or malformed period fails even
        // when the type is neither of the two checked below.
        String type = templateContent.getString("type.number");
        String startDate = excelDataMap.get(getSheetName3());
        String endDate = excelDataMap.get(getSheetName4());
        Date sssqq = formatDateStr(startDate);
        Date sssqz = formatDateStr(endDate);
        // Month numbers of quarter-end months.
        List<Integer> jdList = new ArrayList<>(4);
        jdList.add(3);
        jdList.add(6);
        jdList.add(9);
        jdList.add(12);
        int monthOfDateStart = DateUtils.getMonthOfDate(sssqq);
        int monthOfDateEnd = DateUtils.getMonthOfDate(sssqz);
        // Monthly check: start and end must share a month that is not a quarter end. For example,
        // 2023-05-01 to 2023-05-31 passes. A start of 2023-06-01 fails because 6 is in the list,
        // and May to June fails because the months differ.
        if ("zdsybs_yd".equalsIgnoreCase(type)) {
            if (jdList.contains(monthOfDateStart) || monthOfDateStart != monthOfDateEnd) {
                throw new KDBizException(ResManager.loadKDString("税期引入不正确。", "AbstractTrasStaffImportHandlerImpl_19", "taxc-bdtaxr-common"));
            }
        } else if ("zdsybs_jd".equalsIgnoreCase(type)) {
            if (!jdList.contains(monthOfDateStart) || monthOfDateStart != monthOfDateEnd) {
                throw new KDBizException(ResManager.loadKDString("税期引入不正确。", "AbstractTrasStaffImportHandlerImpl_19", "taxc-bdtaxr-common"));
            }
        }
        return ValidDataResultVo.success();
    }
    /**
     * 根据导入的日期字符串，解析成日期对象
     */
    protected Date formatDateStr(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            throw new KDBizException(ResManager.loadKDString("所属期填写错误。", "AbstractTrasStaffImportHandlerImpl_20", "taxc-bdtaxr-common"));
        }
        String format = "yyyy-MM-dd";
        // Chooses the Chinese pattern when the string contains the localized day character, and
        // yyyy-MM-dd otherwise. This pattern is used only by checkLeapYear; the actual Date comes
        // from the parsing below.
        if (dateStr.contains(ResManager.loadKDString("日", "AbstractTrasStaffImportHandlerImpl_21", "taxc-bdtaxr-common"))) {
            format = DateUtils.YYYYMMDD_CHINESE;
        }
        // Strict validation comes first, so any string that cannot be parsed with the chosen
        // pattern is rejected before the more tolerant DateUtils parsing runs.
        checkLeapYear(dateStr, format);
        Date date;
        try {
            // Tries the DateUtils default format first and, if that throws, the Chinese pattern.
            // Only when both fail is the input reported as an illegal period format.
            date = DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            try {
                date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
            } catch (Exception e1) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "AbstractTrasStaffImportHandlerImpl_22", "taxc-bdtaxr-common"));
            }
        }
        return date;
    }

    /**
     * Validates dateStr with java.time under the given pattern and turns every failure into one
     * user-facing message.
     */
    private void checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            // With its default smart resolving, LocalDate.parse moves 29 February of a common year
            // to the 28th instead of failing, so the suffix test catches it. For example,
            // "2023-02-29" parses as 2023-02-28, the year is not a leap year, the suffix matches
            // and the method throws; "2024-02-29" passes.
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear() && (dateStr.endsWith("-02-29") || dateStr.endsWith(ResManager.loadKDString("年02月29日", "AbstractTrasStaffImportHandlerImpl_23", "taxc-bdtaxr-common")))) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "AbstractTrasStaffImportHandlerImpl_22", "taxc-bdtaxr-common"));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "AbstractTrasStaffImportHandlerImpl_22", "taxc-bdtaxr-common"));
        }
    }


    /**
     * Returns the org ids of subjects the current user may import for. The candidates must have
     * istaxpayer true and status "1", and are then passed through getOrgFilters. Any empty stage
     * returns an empty list, which makes validExcelData reject every code.
     */
    protected List<Long> getIsTaxpayerOrg() {
        // 获取用户的数据权限范围
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                "tcvvt_tras_declare_list", "4730fc9f000003ae", RequestContext.get().getCurrUserId());

        QFilter istaxpayerQuery = new QFilter("istaxpayer", "=", Boolean.TRUE);
        QFilter status = new QFilter("status", "=", "1");
        DynamicObjectCollection taxOrgs;
        // A missing permission result, or one granting all orgs, queries every taxpayer org. A
        // restricted result with no permitted orgs returns an empty list at once.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                return new ArrayList<>();
            }
            QFilter q = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{istaxpayerQuery, status, q});
        } else {
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{istaxpayerQuery, status});
        }
        if (CollectionUtils.isEmpty(taxOrgs)) {
            return new ArrayList<>();
        }
        // Collects org.id values, aliased as id, from the matching bastax_taxorg rows.
        List<Long> ids = taxOrgs.parallelStream().map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        QFilter orgFilters = getOrgFilters(ids);
        // The final ids are tctb_tax_main orgid values whose org ids passed getOrgFilters.
        DynamicObjectCollection results = QueryServiceHelper.query("tctb_tax_main", "orgid as id", new QFilter[]{orgFilters});

        return CollectionUtils.isEmpty(results) ? new ArrayList<>() : results.parallelStream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Narrows the ids through TcvvtCategoryInfoBusinessImpl and builds an "in" filter on orgid.
     * Subclasses may override it to choose the subjects differently.
     */
    protected QFilter getOrgFilters(List<Long> orgIds) {
        List<Long> ids = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgIds(orgIds);
        return new QFilter("orgid", "in", ids);
    }

    /**
     * Each key has the form sheet#row#column and is loaded through ResManager, so it follows the
     * localized sheet name. String.format without arguments leaves the text unchanged unless it
     * holds format specifiers. getSheetName2, for example, addresses row 4, column 3 of the B1
     * sheet.
     */
    private static String getSheetName1() {
        return String.format(ResManager.loadKDString("B1税收表#4#1", "AbstractTrasStaffImportHandlerImpl_24", "taxc-bdtaxr-common"));
    }

    private static String getSheetName2() {
        return String.format(ResManager.loadKDString("B1税收表#4#3", "AbstractTrasStaffImportHandlerImpl_25", "taxc-bdtaxr-common"));
    }

    /**
     * getSheetName3 and getSheetName4 address the period start and end cells on row 3 of the B1
     * sheet.
     */
    private static String getSheetName3() {
        return String.format(ResManager.loadKDString("B1税收表#3#1", "AbstractTrasStaffImportHandlerImpl_26", "taxc-bdtaxr-common"));
    }

    private static String getSheetName4() {
        return String.format(ResManager.loadKDString("B1税收表#3#3", "AbstractTrasStaffImportHandlerImpl_27", "taxc-bdtaxr-common"));
    }

    private static String getSheetName5() {
        return String.format(ResManager.loadKDString("B3财务表#3#2", "AbstractTrasStaffImportHandlerImpl_28", "taxc-bdtaxr-common"));
    }

    private static String getSheetName6() {
        return String.format(ResManager.loadKDString("B3财务表#3#3", "AbstractTrasStaffImportHandlerImpl_29", "taxc-bdtaxr-common"));
    }

    private static String getSheetName7() {
        return String.format(ResManager.loadKDString("基本信息表#13#4", "AbstractTrasStaffImportHandlerImpl_30", "taxc-bdtaxr-common"));
    }

    /**
     * getSheetName8 to getSheetName20 read column 4 of the basic information sheet on different
     * rows, except getSheetName8, which reads row 2, column 1.
     */
    private static String getSheetName8() {
        return String.format(ResManager.loadKDString("基本信息表#2#1", "AbstractTrasStaffImportHandlerImpl_31", "taxc-bdtaxr-common"));
    }

    private static String getSheetName9() {
        return String.format(ResManager.loadKDString("基本信息表#3#4", "AbstractTrasStaffImportHandlerImpl_32", "taxc-bdtaxr-common"));
    }

    private static String getSheetName10() {
        return String.format(ResManager.loadKDString("基本信息表#4#4", "AbstractTrasStaffImportHandlerImpl_33", "taxc-bdtaxr-common"));
    }

    private static String getSheetName11() {
        return String.format(ResManager.loadKDString("基本信息表#5#4", "AbstractTrasStaffImportHandlerImpl_34", "taxc-bdtaxr-common"));
    }

    private static String getSheetName12() {
        return String.format(ResManager.loadKDString("基本信息表#6#4", "AbstractTrasStaffImportHandlerImpl_35", "taxc-bdtaxr-common"));
    }

    private static String getSheetName13() {
        return String.format(ResManager.loadKDString("基本信息表#7#4", "AbstractTrasStaffImportHandlerImpl_36", "taxc-bdtaxr-common"));
    }

    private static String getSheetName14() {
        return String.format(ResManager.loadKDString("基本信息表#8#4", "AbstractTrasStaffImportHandlerImpl_37", "taxc-bdtaxr-common"));
    }

    /**
     * Uses the same resource key and cell as getSheetName7, row 13, column 4. validExcelData reads
     * it as the head-office name.
     */
    private static String getSheetName15() {
        return String.format(ResManager.loadKDString("基本信息表#13#4", "AbstractTrasStaffImportHandlerImpl_30", "taxc-bdtaxr-common"));
    }

    private static String getSheetName16() {
        return String.format(ResManager.loadKDString("基本信息表#14#4", "AbstractTrasStaffImportHandlerImpl_38", "taxc-bdtaxr-common"));
    }

    private static String getSheetName17() {
        return String.format(ResManager.loadKDString("基本信息表#25#4", "AbstractTrasStaffImportHandlerImpl_39", "taxc-bdtaxr-common"));
    }

    private static String getSheetName18() {
        return String.format(ResManager.loadKDString("基本信息表#33#4", "AbstractTrasStaffImportHandlerImpl_40", "taxc-bdtaxr-common"));
    }

    private static String getSheetName19() {
        return String.format(ResManager.loadKDString("基本信息表#37#4", "AbstractTrasStaffImportHandlerImpl_41", "taxc-bdtaxr-common"));
    }

    private static String getSheetName20() {
        return String.format(ResManager.loadKDString("基本信息表#40#4", "AbstractTrasStaffImportHandlerImpl_42", "taxc-bdtaxr-common"));
    }

}
