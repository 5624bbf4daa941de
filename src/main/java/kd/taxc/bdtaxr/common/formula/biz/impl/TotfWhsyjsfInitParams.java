/*
 * Builds the business parameters for this fee declaration. buildBizParam merges the base
 * parameters with those from setBizParam, and the latter override on equal keys. setBizParam adds
 * the declaration id, previous declaration id, org, period dates, year and month of the start
 * date, billno and taxoffice from the business map, and a rate. The previous-id lookup and the
 * rate both go through getCard, which finds the org's other-tax entry with collect-rate number
 * "0096" in effect for the given dates. The entry's taxperiod decides which earlier period is
 * searched, and its amountrate gives the rate.
 */
package kd.taxc.bdtaxr.common.formula.biz.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 文化事业建设费申报表
 *
 */
public class TotfWhsyjsfInitParams extends DefaultInitParams {
    private static final String SBBID = "sbbid";
    private static final String LAST_SBBID = "lastsbbid";
    private static final String ORGID = "orgid";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String BILLNO = "billno";
    private static final String RATE = "rate";
    private static final String TAXOFFICE = "taxoffice";
    private static final String ENTITY_NSRXX = "tcvat_nsrxx";

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);

        Map<String, String> bizParam = setBizParam(requestModel.getBusinessMap(), String.valueOf(requestModel.getId()), requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()), requestModel.getSkssqq(), requestModel.getSkssqz());
        // putAll lets values from setBizParam replace any same-named keys produced by the base
        // class.
        param.putAll(bizParam);
        return param;
    }

    public Map<String, String> setBizParam(Map<String, String> bizParams, String id, String type, String orgId, String startDate, String endDate) {
        Map<String, String> param = new HashMap<>(32);
        param.put(SBBID, id);
        // The previous declaration is located from the start date only; see getLastSbbid.
        param.put(LAST_SBBID, getLastSbbid(type, orgId, startDate));
        param.put(ORGID, orgId);
        param.put(STARTDATE, startDate);
        param.put(ENDDATE, endDate);
        param.put(YEAR, String.valueOf(DateUtils.getYearOfDate(DateUtils.stringToDate(startDate))));
        param.put(MONTH, String.valueOf(DateUtils.getMonthOfDate(DateUtils.stringToDate(startDate))));
        param.put(BILLNO, bizParams.get("billno"));
        param.put(RATE, getRate(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate)));
        param.put(TAXOFFICE, bizParams.get(TAXOFFICE));


        return param;
    }

    /**
     * 获取上一个申报数据id
     * @param type
     * @param orgId
     * @param date
     * @return
     */
    private String getLastSbbid(String type, String orgId, String date) {
        // Steps one month back from the start date, so the lookup targets the period just before
        // the current one.
        Date preMonth = DateUtils.addMonth(DateUtils.stringToDate(date) , -1);

        List<QFilter> qFilters = new ArrayList<>();
        // The card is looked up with only preMonth as start and a null end, so only that date has
        // to fall within the entry's validity.
        String taxlimit = getTaxlimit(orgId, preMonth);

        //上月起至日期
        Date startdate = null;
        Date enddate = null;

        // Expands preMonth to the whole previous period: for example, a start date in April with
        // "season" gives a March preMonth, hence the first-quarter bounds.
        switch (taxlimit) {
            case "month":
                startdate = DateUtils.getFirstDateOfMonth(preMonth);
                enddate = DateUtils.getLastDateOfMonth(preMonth);
                break;
            case "season":
                startdate = DateUtils.getFirstDateOfSeason(preMonth);
                enddate = DateUtils.getLastDateOfSeason(preMonth);
                break;
            case "halfyear":
                startdate = DateUtils.getFirstDateOfHalfYear(preMonth);
                enddate = DateUtils.getLastDateOfHalfYear(preMonth);
                break;
            case "year":
                startdate = DateUtils.getFirstDateOfYear(preMonth);
                enddate = DateUtils.getLastDateOfYear(preMonth);
                break;
            // Any other value, including the "" returned when no card is found, uses these fixed
            // 1900 dates instead of a real period.
            default:
                startdate = DateUtils.stringToDate("1900-01-31");
                enddate = DateUtils.stringToDate("1900-01-01");
        }
        qFilters.add(new QFilter("skssqq", "=", startdate)
                .and(new QFilter("skssqz", "=", DateUtils.getDayFirst(enddate))));
        qFilters.add(new QFilter("type", "=", type));
        // A null orgId filters on org 0.
        qFilters.add(new QFilter("org", "=", orgId == null ? 0L : Long.valueOf(orgId)));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NSRXX, "id", qFilters.toArray(new QFilter[qFilters.size()]));
        if (null != dynamicObject && StringUtils.isNotEmpty(dynamicObject.getString("id"))) {
            return dynamicObject.getString("id");
        }
        // "0" stands for no previous declaration found.
        return "0";
    }

    private DynamicObject getCard(String orgid, Date start, Date end) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric orgid; only the
        // first returned main-data record's entries are examined.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(Long.parseLong(orgid)));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Picks the first entry in collection order whose collect rate number is "0096" and
            // whose validity covers the requested dates.
            Optional<DynamicObject> first = result.getData().get(0).getDynamicObjectCollection("qtsfentity").stream()
                    .filter(d -> "0096".equals(d.getString("collectrate.number")))
                    .filter(e ->
                            isEffectiveDate(start, end, e.getDate("effectivestart"), e.getDate("effectiveend"))).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    //获取纳税期限
    private String getTaxlimit(String orgid, Date date) {
        DynamicObject card = getCard(orgid, date, null);
        if (card != null) {
            return card.getString("taxperiod");
        }
        return "";
    }

    /**
     * 获取税率
     *
     * @param orgid
     * @param start
     * @param end
     * @return
     */
    private String getRate(String orgid, Date start, Date end) {
        DynamicObject card = getCard(orgid, start, end);
        if (card != null) {
            // The rate is returned at scale 6; without a matching card the result is "0.000000".
            BigDecimal bigDecimal = BigDecimalUtil.setScale(card.getBigDecimal("amountrate"), 6);
            return String.valueOf(bigDecimal);
        }
        return BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 判断日期是否生效 true 在生效期内
     *
     * @param date1 开始日期
     * @param date2 结束日期
     * @param start 起始时间
     * @param end   结束时间
     */
    private boolean isEffectiveDate(Date date1, Date date2, Date start, Date end) {
        // start must not be null, since getTime is called on it; a null end means the entry has no
        // end date.
        Date startdate = new Date(start.getTime());
        Date enddate = end != null ? new Date(end.getTime()) : null;
        // With no date2, only date1 must equal the entry start or lie within the validity range.
        if (null == date2) {
            return startdate.equals(date1)
                    || DateUtils.isEffectiveDate(date1, startdate, enddate);
        }
        // Otherwise both dates must qualify: date1 equal to the start or inside the range, and
        // date2 equal to the end or inside the range.
        return (startdate.equals(date1) || DateUtils.isEffectiveDate(date1, startdate, enddate))
                && (date2.equals(enddate) || DateUtils.isEffectiveDate(date2, startdate, enddate));
    }


}
