/*
 * Finds tax filing deadlines for an organisation, either by delegating to the remote
 * "RegisterAddressService" in the taxc/tctb app or by reading the tax calendar locally. The local
 * path takes the organisation's registered address and walks parent links in the division tree to
 * get a province id and a city id. It then queries calendar rows for the year, tax type and
 * region, taking the chosen month's column as the date. If nothing matches, it retries by matching
 * on province and city names. The matched rows become maps with a parsed date and are sorted by
 * filing method. Three static lookup tables are built once at class load and only read afterwards.
 */
package kd.taxc.bdtaxr.common.taxdeclare.address;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RegisterAddressUtil {

    /**
     * Sort rank for each filing-method code, used only when ordering the result: "2" ranks first,
     * then "1", "6", "3", "4", "5", "7", "8".
     */
    private static Map<String, Integer> methodMap;
    static {
        methodMap = new HashMap<>();
        methodMap.put("2",1);
        methodMap.put("1",2);
        methodMap.put("6",3);
        methodMap.put("3",4);
        methodMap.put("4",5);
        methodMap.put("5",6);
        methodMap.put("7",7);
        methodMap.put("8",8);
    }

    /**
     * Month number (1–12) to the calendar entry's column name; queryCalender builds its date
     * select alias from this.
     */
    private static Map<Integer, String> monthMap;
    static {
        monthMap = new HashMap<>();
        monthMap.put(1,"january");
        monthMap.put(2,"february");
        monthMap.put(3,"march");
        monthMap.put(4,"april");
        monthMap.put(5,"may");
        monthMap.put(6,"june");
        monthMap.put(7,"july");
        monthMap.put(8,"august");
        monthMap.put(9,"september");
        monthMap.put(10,"october");
        monthMap.put(11,"november");
        monthMap.put(12,"december");
    }

    /**
     * Base tax category id to the calendar's tax-type code, read by getCalenderTaxType.
     */
    private static Map<Long, String> taxCatetoryMap;
    static {
        taxCatetoryMap = new HashMap<>();
        taxCatetoryMap.put(BaseTaxCategory.ZZS,"1");
        taxCatetoryMap.put(BaseTaxCategory.QYSDS,"2");
        taxCatetoryMap.put(BaseTaxCategory.YHS,"3");
        taxCatetoryMap.put(BaseTaxCategory.FCS,"4");
        taxCatetoryMap.put(BaseTaxCategory.ZYS,"5");
        taxCatetoryMap.put(BaseTaxCategory.CZTDSYS,"6");
        taxCatetoryMap.put(BaseTaxCategory.HBS,"7");
        taxCatetoryMap.put(BaseTaxCategory.XFS,"8");
    }

    private static final String ENTITY_CALENDAR = "tpo_tax_calendar";

    /**
     * Division ids that the private city test looks up; the public method reads AddressUtils' own
     * test instead.
     */
    public static final List<Long> PLAN_SINGLE_CITY_LIST = Lists.newArrayList(3135L, 407L, 2676L, 194L, 2530L, 3547L, 2232L, 142L, 124L);
    private static final String METHODS_MONTH = "2"; //月
    private static final String METHODS_SEAON = "1"; //季
    private static final String METHODS_YEAR = "3"; //年


    /**
     * 查询组织增值税按月申报的截止日期
     */
    public static final Date findZZSMonthApplyEndDate(Object orgid) {
        // Passes apply type "2", which equals METHODS_MONTH, and tax type "1", the code
        // taxCatetoryMap gives ZZS.
        return findOrgApplyTypeTaxTypeEndDate(orgid, "2", "1");
    }

    /**
     * Same name as the three-argument Date overload but different parameters; the remote result is
     * cast unchecked to a list of maps.
     */
    public static final List<Map<String,Object>> findOrgApplyTypeTaxTypeEndDate(Object orgid, String taxType, Date date){
        return (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
                "findOrgApplyTypeTaxTypeEndDate",new Object[]{orgid,taxType,date});
    }

    /**
     * Delegates to the remote method of the same name with an extra query date; the result is cast
     * to Date.
     */
    public static final Date findOrgApplyTypeTaxTypeWithQueryDateEndDate(Object orgid, String applyType, String taxType, Date date) {
        return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
                "findOrgApplyTypeTaxTypeWithQueryDateEndDate",new Object[]{orgid,applyType,taxType,date});
    }

    /** 根据注册地址 申报日历获取各个税种的截止日期
     * @param orgid
     * @param applyType
     * @param taxType
     */
    public static Date findOrgApplyTypeTaxTypeEndDate(Object orgid, String applyType, String taxType) {
        // The remote method called is "findOrgApplyTypeTaxTypeExpDate", not a same-named one.
        return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
                "findOrgApplyTypeTaxTypeExpDate",new Object[]{orgid,applyType,taxType});
    }

    /** 根据注册地址 申报日历获取各个税种的截止日期
     * @param orgid
     * @param applyType
     * @param taxType
     * @param date
     * @param admindivision
     */
    public static Date getTaxCalenderDate(Object orgid, String applyType, String taxType, Date date, Long admindivision) {
        // The admin division is passed through, so the remote service need not resolve the address
        // itself.
        return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
                "getTaxCalenderDate",new Object[]{orgid, applyType, taxType, date, admindivision});
    }

    /**
     * 判断城市为 计划单列市
     * @param cityid
     * @return
     */
    private static boolean isPlanSingleCity(Long cityid) {
        return PLAN_SINGLE_CITY_LIST.contains(cityid);
    }


    /**
     * 获取申报日期
     * @param orgid
     * @param taxType
     * @param date 
     * @return
     */
    public static List<Map<String,Object>> getTaxCalenderDate(Object orgid, String taxType, Date date) {
        // 查询注册地址
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(String.valueOf(orgid)));
        // orgid is turned into a long through its string form, so a null or non-numeric value
        // throws NumberFormatException before any query runs; a missing tax-main record returns
        // null.
        DynamicObject taxmain = QueryServiceHelper.queryOne("tctb_tax_main", "id,taxorg.istaxpayer as isentity,orgid.name, registeraddress", new QFilter[]{orgFilter});
        if (taxmain == null) {
            return null;
        }
        Long admindivision = taxmain.getLong("registeraddress");
        // 根据注册地址获取province、city
        DynamicObject registerAddress = AddressUtils.getAdmindivision(admindivision);
        // A registered-address id that resolves to no division record ends the lookup with null,
        // not an empty list.
        if (EmptyCheckUtils.isEmpty(registerAddress)) {
            return null;
        }

        //根据注册地址判断城市等级,1:省级,2:地级市, 3:县级市,4:代表乡镇
        long level = registerAddress.getLong(AddressUtils.LEVEL_FIELD);
        // Both ids start at 0 and stay 0 when no level branch sets them: a level-1 address leaves
        // cityid 0, and a level below 1 leaves both 0.
        long provinceid = 0;
        Long cityid = 0L;
        //注册地址为省级
        if (level == 1) {
            provinceid = registerAddress.getLong("id");
        }
        //注册地址为地市
        else if (level == 2) {
            cityid = registerAddress.getLong("id");
            provinceid = registerAddress.getLong(AddressUtils.FIELD_PARENT);
        }
        //区县级、地域层级等
        else if (level == 3) {
            // At level 3 the parent is taken as the city, and the city's parent as the province.
            cityid = registerAddress.getLong(AddressUtils.FIELD_PARENT);
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            if (null == city) {
                return null;
            }
            provinceid = city.getLong(AddressUtils.FIELD_PARENT);
        } else if (level > 3) {
            // Above level 3 the lookup climbs two steps: the address's parent, then that record's
            // parent as the city, then the city's parent as the province. A missing record at
            // either step returns null.
            long streetid = registerAddress.getLong(AddressUtils.FIELD_PARENT);
            DynamicObject area = AddressUtils.getAdmindivision(streetid);
            if (null == area) {
                return null;
            }
            cityid = area.getLong(AddressUtils.FIELD_PARENT);
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            if (null == city) {
                return null;
            }
            provinceid = city.getLong(AddressUtils.FIELD_PARENT);
        }

        // The check goes through AddressUtils' own city test, not this class's private
        // isPlanSingleCity.
        boolean isPlanSingleCity = AddressUtils.isPlanSingleCity(cityid);


        // 获取需要查询的年份、月份
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);

        // 根据行政区域、税种、年份查询申报日历
        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);
        QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);
        QFilter taxFilter = new QFilter("entryentity.taxtype", "=", taxType);
        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
        // An out-of-range month has no column name, so it is rejected here with KDBizException
        // rather than producing a bad select field later.
        String monthEndDateStr = monthMap.get(month);
        if (EmptyCheckUtils.isEmpty(monthEndDateStr)) {
            throw new KDBizException("month is error month = " + month);
        }
        DynamicObjectCollection calendars;
        // For listed cities the calendar rows must match both province and city; for other cities
        // only the province is matched.
        if (isPlanSingleCity) {
            calendars = queryCalender(provinceFilter, cityFilter, taxFilter, null, yearFilter, month);
        } else {
            calendars = queryCalender(provinceFilter, null, taxFilter, null, yearFilter, month);
        }
        // When matching by id finds nothing, matching is retried by division name.
        if (EmptyCheckUtils.isEmpty(calendars)) {
            calendars = queryCalendarByName(provinceid, cityid, taxFilter, null, yearFilter, month);
        }

        if (EmptyCheckUtils.isEmpty(calendars)) {
            return null;
        }
        ArrayList<Map<String, Object>> calendarDates = getCalendarDate(orgid, year, calendars);
        if (calendarDates != null) {
            // The sort is by methodMap rank, and a code not in the map gets 0, so it sorts first.
            // For example, methods "1", "2", "9" have ranks 2, 1, 0 and come out as "9", "2", "1".
            // List.sort is stable, so rows with equal rank keep their query order.
            calendarDates.sort(Comparator.comparing(a -> methodMap.getOrDefault(a.get("methods"),0)));
        }
        return calendarDates;
    }

    /**
     * Returns null for any category id outside the eight mapped ones.
     */
    public static String getCalenderTaxType(Long baseCategoryId) {
        return taxCatetoryMap.get(baseCategoryId);
    }

    /**
     * Null filters are dropped, so callers pass only the conditions they need. The month picks the
     * date column; for example, month 3 selects "entryentity.march as date".
     */
    private static DynamicObjectCollection queryCalender(QFilter provinceFilter, QFilter cityFilter, QFilter taxtypeFilter, QFilter methodsFilter, QFilter yearFilter, int month) {
        List<QFilter> qFilterList = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(provinceFilter)) {
            qFilterList.add(provinceFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(cityFilter)) {
            qFilterList.add(cityFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(taxtypeFilter)) {
            qFilterList.add(taxtypeFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(methodsFilter)) {
            qFilterList.add(methodsFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(yearFilter)) {
            qFilterList.add(yearFilter);
        }
        return QueryServiceHelper.query(ENTITY_CALENDAR, "entryentity.methods as methods, entryentity.provinces as provinces, entryentity.city as city," +
                "entryentity.taxtype as taxtype, entryentity." + monthMap.get(month) + " as date", qFilterList.toArray(new QFilter[qFilterList.size()]));
    }

    /**
     * The province name must match as a prefix, and the city name anywhere in the text. If the
     * province record is not found, this returns an empty collection and runs no query; if only
     * the city is not found, it filters by province name alone.
     */
    private static DynamicObjectCollection queryCalendarByName(Long provinceid, Long cityid, QFilter taxtypeFilter, QFilter methodsFilter, QFilter yearFilter, int month) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject province = AddressUtils.getAdmindivision(provinceid);
        DynamicObject city = AddressUtils.getAdmindivision(cityid);
        QFilter provinceNameFilter = null;
        QFilter cityNameFilter = null;
        if (EmptyCheckUtils.isNotEmpty(province)) {
            provinceNameFilter = new QFilter("entryentity.provinces.name", "like", province.getString(AddressUtils.NAME) + "%");
        }
        if (EmptyCheckUtils.isNotEmpty(city)) {
            cityNameFilter = new QFilter("entryentity.city.name", "like", "%" + city.getString(AddressUtils.NAME) + "%");
        }
        if (EmptyCheckUtils.isNotEmpty(provinceNameFilter)) {
            if (EmptyCheckUtils.isNotEmpty(cityNameFilter)) {
                collection = queryCalender(provinceNameFilter, cityNameFilter, taxtypeFilter, methodsFilter, yearFilter, month);
            } else {
                collection = queryCalender(provinceNameFilter, null, taxtypeFilter, methodsFilter, yearFilter, month);
            }
        }
        return collection;
    }

    /**
     * Each calendar row becomes one map with keys taxdate, orgid, taxtype, provinces, city and
     * methods.
     */
    private static ArrayList<Map<String, Object>> getCalendarDate(Object orgid, int year, DynamicObjectCollection calendars) {
        if (EmptyCheckUtils.isEmpty(calendars)) {
            return null;
        }
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject calendar : calendars) {
            String endDateStr = calendar.getString("date");
            // A row whose date text equals "——" produces no entry, so the result can be shorter
            // than the row set, or even empty.
            if ("——".equalsIgnoreCase(endDateStr)) {
                continue;
            }
            HashMap<String, Object> resItem = new HashMap<>(8);
            StringBuilder datestr= new StringBuilder();
            // The cell holds no year, so the year number and the localized year suffix are put in
            // front of it before stringToDateInAnyFormat parses it.
            datestr.append(year).append(ResManager.loadKDString("年",
                "RegisterAddressUtil_0","taxc-bdtaxr-common", new Object[]{})).append(endDateStr);
            endDateStr=datestr.toString();
            Date taxDate = DateUtils.stringToDateInAnyFormat(endDateStr);
            resItem.put("taxdate",taxDate);
            resItem.put("orgid",orgid);
            resItem.put("taxtype",calendar.getString("taxtype"));
            resItem.put("provinces",calendar.getLong("provinces"));
            resItem.put("city",calendar.getLong("city"));
            resItem.put("methods",calendar.getString("methods"));
            result.add(resItem);
        }
        return result;
    }

}
