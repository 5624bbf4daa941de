/*
 * Works out the pay date for a declaration. It maps the form type and period end to a target year
 * and month, then reads that month's deadline text from the matching tax calendar row. Annual
 * forms and tcvvt return without querying. The authority's location is found by walking its parent
 * chain up to the root. Static fields hold the month-to-field names and the form-type groupings.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 根据申报表类型、所属期及税务机关所在地查询税务日历，获取入库日期
 */
public class PayDateUtils {

    private static final String TPO_TAX_CALENDAR = "tpo_tax_calendar";
    /**
     * Calendar fields to select; the entryentity.* fields come from the matching entry row,
     * including one column per month.
     */
    private static String TPO_TAX_CALENDAR_ALL_FIELDS =
            "year,description,creatorid,createtime,modifierid,modifytime,entryentity.taxtype,entryentity.methods,entryentity.january,entryentity.february,entryentity.march,entryentity.april,entryentity.may,entryentity.june,entryentity.july,entryentity.august,entryentity.september,entryentity.october,entryentity.november,entryentity.december,entryentity.provinces,entryentity.city,id,entryentity.id,entryentity.seq";
    /**
     * Keyed 1 to 12; any other month yields null.
     */
    private static Map<Integer, String> monthMap = new HashMap<>();


    /**
     * Form types whose pay month is the month after the period end.
     */
    public static List<String> sbbTypeList_0 = Arrays.asList("zzsybnsr", "zzsxgmnsr", "fjsf",
            "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "ccxws", "qysdsjb", "qysds_hdzs_jb", "szys_a",
            "fcs", "cztdsys", "yhs", "tcept", "yys", "tcrt", "tvpt", "zzsyjskb");
    /**
     * Annual form types whose pay date is fixed at 31 May of the following year.
     */
    public static List<String> sbbTypeList_1 = Arrays.asList("qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb");

    // 月份序号与税务日历分录字段的对应关系
    static {
        monthMap.put(1, "january");
        monthMap.put(2, "february");
        monthMap.put(3, "march");
        monthMap.put(4, "april");
        monthMap.put(5, "may");
        monthMap.put(6, "june");
        monthMap.put(7, "july");
        monthMap.put(8, "august");
        monthMap.put(9, "september");
        monthMap.put(10, "october");
        monthMap.put(11, "november");
        monthMap.put(12, "december");
    }

    /**
     * @param applyDate 申请日期
     * @param taxauthorityId 税务机关ID
     * @param sbbtype 申报表类型
     * @param skssqz 税款所属期止
     * @return 入库日期
     */
    public static Date getPayDate(Date applyDate, Long taxauthorityId, String sbbtype, Date skssqz) {
        // Address ids that skip the city filter below; getTaxOrganAddress also keeps them
        // unchanged.
        List<Long> directCity = Arrays.asList(123L, 141L, 2675L, 3134L);
        DynamicObject calendarObject = null;
        Long taxorganaddress = null;
        Date paydate = null;
        int year = 0;
        int month = 0;
        // 如果是申报日程0，直接计算值为skssqz+1月的月份
        if (sbbTypeList_0.contains(sbbtype)) {
            year = DateUtils.getYearOfDate(skssqz);
            month = DateUtils.getMonthOfDate(skssqz);
            // Rolls the year over: a period ending in month 12 of year Y gives month 1 of Y+1, and
            // month 3 gives month 4 of Y.
            if (12 == month) {
                year++;
                month = 1;
            } else {
                month++;
            }
        }
        // 年报入库日期为次年5月31日
        if (sbbTypeList_1.contains(sbbtype)) {
            int yearOfDate = DateUtils.getYearOfDate(skssqz) + 1;
            return DateUtils.stringToDate(yearOfDate + "-05-31");
        }
        // 车船税取申请日期当月
        if ("ccxws".equals(sbbtype)) {
            year = DateUtils.getYearOfDate(applyDate);
            month = DateUtils.getMonthOfDate(applyDate);
        }
        // tcvvt returns the period end itself without consulting any calendar.
        if ("tcvvt".equals(sbbtype)) {
            return skssqz;
        }

        DynamicObject taxorgObject = QueryServiceHelper.queryOne("bastax_taxorgan", "taxorganaddress,parent",
                new QFilter[]{new QFilter("id", "=", taxauthorityId)});
        if (null != taxorgObject) {
            // 取得税务机关实际所在地区
            taxorganaddress = getTaxOrganAddress(taxorgObject, directCity);
            QFilter provinceFilter = new QFilter("entryentity.provinces", "=", taxorganaddress);
            // Addresses outside directCity only match entry rows whose city is 0.
            QFilter cityFilter = new QFilter("entryentity.city", "=", 0l);
            QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
            QFilter taxTypeFilter = new QFilter("entryentity.taxtype", "=", "1");
            QFilter methodsFilter = new QFilter("entryentity.methods", "=", "2");
            if (directCity.contains(taxorganaddress)) {
                calendarObject = QueryServiceHelper.queryOne(TPO_TAX_CALENDAR, TPO_TAX_CALENDAR_ALL_FIELDS,
                        new QFilter[]{provinceFilter, taxTypeFilter, methodsFilter, yearFilter});
            } else {
                calendarObject =
                        QueryServiceHelper.queryOne(TPO_TAX_CALENDAR, TPO_TAX_CALENDAR_ALL_FIELDS,
                                new QFilter[]{provinceFilter, cityFilter, taxTypeFilter, methodsFilter, yearFilter});
            }
            if (null != calendarObject) {
                // Reads the target month's deadline text; with the default resource text, year
                // 2024 and a cell of 5月15日 become "2024-5-15" before parsing.
                String currentMonth =
                        calendarObject.getString("entryentity." + monthMap.get(month));
                String Date = year + "-"
                        + currentMonth.replace(ResManager.loadKDString("月", "PayDateUtils_0", "taxc-bdtaxr-common"), "-")
                        .replace(ResManager.loadKDString("日", "PayDateUtils_1", "taxc-bdtaxr-common"), "");
                paydate = DateUtils.stringToDate(Date);
            } else {
                paydate = null;
            }
        } else {
            paydate = null;
        }
        return paydate;
    }

    /**
     * Recurses up the parent chain until it reaches an authority whose parent is 0, and maps only
     * that root's address; a null row, such as a parent that cannot be found, yields 0.
     */
    private static Long getTaxOrganAddress(DynamicObject taxorgObject, List<Long> directCity) {
        if (taxorgObject == null) {
            return 0L;
        }
        Long taxorganaddress = 0l;
        long parentid = taxorgObject.getLong("parent");
        long addressid = taxorgObject.getLong("taxorganaddress");
        if (0L != parentid) {
            DynamicObject parent = QueryServiceHelper.queryOne("bastax_taxorgan", "taxorganaddress,parent",
                    new QFilter[]{new QFilter("id", "=", parentid)});
            taxorganaddress = getTaxOrganAddress(parent, directCity);
        } else {
            // Fixed remaps for five specific root address ids.
            if (194L == addressid) {
                taxorganaddress = 179L;
            } else if (407L == addressid) {
                taxorganaddress = 382L;
            } else if (2530L == addressid) {
                taxorganaddress = 2517L;
            } else if (2232L == addressid) {
                taxorganaddress = 2215L;
            } else if (3547L == addressid) {
                taxorganaddress = 3533L;
            } else if (!directCity.contains(addressid) && 1073L != addressid) {
                taxorganaddress = addressid - 1L;
            } else {
                taxorganaddress = addressid;
            }
        }
        return taxorganaddress;
    }

}
