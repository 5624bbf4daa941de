/*
 * Static helpers that build QFilter arrays and fetch tax base data, either as flat rows from
 * QueryServiceHelper or as loaded entities from BusinessDataServiceHelper. Several methods repeat
 * one pattern: an organization filter from BaseDataServiceHelper, or a fallback of useorg equal to
 * the org OR ctrlstrategy equal to 5 when the platform returns none; then enable "1", status "C"
 * and, for dated data, a validity window whose empty end date counts as open-ended. No state is
 * kept between calls, so the methods can be called in any order.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对BosObject操作封装
 */
public class ObjectQueryUtils {

    /**
     * 查询生成业务配置
     */
    public static DynamicObject queryBillConfig(final String entityNumber) {
        // The three filters are ANDed, so only a config with this number that is both in status
        // "C" and enabled is found. Only billfieldnumber is read. When several rows match, the
        // first one is returned; no sort order is given.
        final QFilter filters = new QFilter("number", QCP.equals, entityNumber);
        final QFilter STATUS = new QFilter("status", QCP.equals, "C");
        final QFilter ENABLE = new QFilter("enable", QCP.equals, "1");
        final DynamicObjectCollection doc = QueryServiceHelper.query("bdtaxr_bill_configs", "billfieldnumber", new QFilter[]{filters, STATUS, ENABLE});
        return doc.size() > 0 ? doc.get(0) : null;
    }

    /**
     * 根据ID查询基础资料行政区划
     */
    public static DynamicObject queryBdAdmindivisionId(Object value) {
        // Reads the division's own id, its parent and country ids and the level from
        // basedatafield. The result is the first row, or null when the id matches nothing.
        final QFilter id = new QFilter("id", QCP.equals, value);
        final DynamicObjectCollection doc =
                QueryServiceHelper.query("bd_admindivision", "id,parent.id,country.id,basedatafield.level", new QFilter[]{id});
        return doc.size() > 0 ? doc.get(0) : null;
    }

    public static long queryBastaxTaxAreaId(final long country) {

        // Looks up tax areas by country alone, with no date check. It returns the group of the
        // first matching row, or 0 when no row matches.
        final DynamicObjectCollection doc = QueryServiceHelper.query("bastax_taxarea", "group", new QFilter[]{
                new QFilter("country", QCP.equals, country)
        });
        long group = doc.size() > 0 ? doc.get(0).getLong("group") : 0L;
        return group;
    }

    /**
     * Returns the group ids of every tax area of the country that is valid on the given date. The
     * list is empty, never null, when nothing matches.
     */
    public static List<Long> queryTaxAreaIdAndDate(long country, Date date) {
        List<Long> taxAreaIds = new ArrayList<Long>();
        QFilter countryQ = new QFilter("country", QCP.equals, country);
        QFilter startDateQ = new QFilter("startdate", "<=", date);
        QFilter endDateQ = new QFilter("enddate", ">=", date);
        // Turns the end-date condition into "enddate >= date OR enddate is null". An area that
        // starts on or before the date and has no end date therefore still counts as valid.
        endDateQ.or(QFilter.isNull("enddate"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bastax_taxarea", "group", new QFilter[]{countryQ, startDateQ, endDateQ});
        if(doc != null && doc.size()>0){
            taxAreaIds = doc.stream().map(o -> o.getLong("group")).collect(Collectors.toList());
        }
        return taxAreaIds;
    }


    /**
     * 根据条件值查询基础资料地址要素
     */
    public static DynamicObject[] queryBastaxAddressterms(final long country, final long useorg, final long conditiontype, final String select) {
        QFilter countryFilter = new QFilter("country", QCP.equals, country);
        // Asks the platform for the organization visibility filter of this entity. The fallback
        // below is built only when that filter is null.
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bastax_addressterms", useorg);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, useorg);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            // With the OR, a row passes either when it belongs to useorg or when its ctrlstrategy
            // is 5.
            orgid.or(ctrlstrategy);
        }
        final QFilter enable = new QFilter("enable", QCP.equals, "1");
        final QFilter STATUS = new QFilter("status", QCP.equals, "C");
        final QFilter addtype = new QFilter("addtype", QCP.equals, conditiontype);
        final QFilter[] q = {countryFilter, orgid, enable, addtype, STATUS};
        // Loads full entities, but only with the fields named in the caller's select string. The
        // five filters are ANDed: country, organization, enabled, address type equal to
        // conditiontype, and status "C".
        final DynamicObject[] doc = BusinessDataServiceHelper.load("bastax_addressterms", select, q);
        return doc;
    }
    /**
     * 选项过滤
     */
    public static DynamicObject[] queryBdtaxrBilltaxConfigs(String entityNumber,long orgId,long country) {
        // Matches configs whose callbillkey equals the entity number. This is ANDed with
        // organization, enabled, status "C" and country.
        QFilter idsfilters = new QFilter("callbillkey", "=", entityNumber);
        QFilter ENABLE = new QFilter("enable", QCP.equals, "1");
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bdtaxr_billtax_configs", orgId);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, orgId);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            orgid.or(ctrlstrategy);
        }
        QFilter STATUS = new QFilter("status", QCP.equals, "C");
        QFilter countryQfilter = new QFilter("country", QCP.equals, country);
        // The select list takes header fields plus the fields of the entry rows product_entity,
        // address_entity, party_entity, element_entity and specific_entity, so each loaded config
        // carries those rows.
        DynamicObject[] businessScenario =BusinessDataServiceHelper.load("bdtaxr_billtax_configs", "id,number,name,callconditionjson,callbill,callcondition,product_entity.productconditionjson,product_entity.productcondition,product_entity.productsourcekey,product_entity.productfieldkey,product_entity.product,product_entity.converttype,product_entity.valuerules,product_entity.productsource,product_entity.productfield,address_entity.addresssourcekey,address_entity.addressfieldkey,address_entity.conditiontype,address_entity.addresssource,address_entity.addressfield,party_entity.partyconditionjson,party_entity.partycondition,party_entity.partysourcekey,party_entity.party,party_entity.partytype,party_entity.partysource,element_entity.elementconditionjson,element_entity.elementcondition,element_entity.elementsourcekey,element_entity.processtype,element_entity.process,element_entity.elementsource,specific_entity.specificconditionjson,specific_entity.specificcondition,specific_entity.specificsourcekey,specific_entity.specificfieldkey,specific_entity.specificsource,specific_entity.specificfield,specific_entity.euproduct,specific_entity.specificproduct",
                new QFilter[]{orgid,idsfilters,ENABLE,STATUS,countryQfilter});
        return businessScenario;
    }

    public static DynamicObject[] queryBdtaxrTaxRules(String select, long orgId, long countryId, Date date) {
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bdtaxr_tax_rules", orgId);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, orgId);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            orgid.or(ctrlstrategy);
        }
        // The country is matched through type.country, the country of the rule's referenced type,
        // not a country field on the rule itself.
        QFilter country = new QFilter("type.country", QCP.equals, countryId);
        final QFilter enable = new QFilter("enable", QCP.equals, "1");
        final QFilter STATUS = new QFilter("status", QCP.equals, "C");
        final QFilter startdate = new QFilter("startdate", "<=", date);
        final QFilter endDate = new QFilter("enddate", ">=", date);

        // A rule with an empty enddate stays valid from its startdate onward.
        endDate.or(QFilter.isNull("enddate"));
        final QFilter[] q = {orgid,country, enable, STATUS, startdate, endDate};

        final DynamicObject[] dos = BusinessDataServiceHelper.load("bdtaxr_tax_rules", select, q);
        return dos;
    }

    /**
     * Works in two steps. First it reads the tax code's entryentity1 rows whose valuesource is
     * bd_taxrate, with valueid aliased as taxrateid. Then it queries bd_taxrate for those ids in
     * the given country where activedate <= date and expdate is on or after the date, or empty. It
     * returns the first rate row (id, taxrate), or null when either step finds nothing.
     */
    public static DynamicObject queryBastaxTaxcode(long id,long countryId,Date date) {

        QFilter idS = new QFilter("id",QCP.equals,id);
        final QFilter[] q = {idS,new QFilter("entryentity1.valuesource",QCP.equals,"bd_taxrate")};
        DynamicObjectCollection doc = QueryServiceHelper.query("bastax_taxcode", "id,entryentity1.valuesource ,entryentity1.valueid as taxrateid", q);
        if(ObjectUtils.isNotEmpty(doc)){
            // Rows with a blank taxrateid are dropped before getLong is called, so empty value ids
            // never reach the rate query.
            List<Long>  taxrateList = doc.stream().filter(row->StringUtil.isNotBlank(row.getString("taxrateid"))).map(row->row.getLong("taxrateid")).collect(Collectors.toList());
            QFilter taxrateIdQ = new QFilter("id",QCP.in,taxrateList);
            QFilter country = new QFilter("country",QCP.equals,countryId);
            QFilter startdate = new QFilter("activedate", "<=", date);
            QFilter endDate = new QFilter("expdate", ">=", date);
            endDate.or(QFilter.isNull("expdate"));
            final QFilter[] qFilters = {taxrateIdQ,startdate,endDate,country};
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_taxrate", "id,taxrate", qFilters);
            // The check covers both a null result and an empty result.
            if(collection==null || ObjectUtils.isEmpty(collection)){
                return null;
            }
            return collection.get(0);
        }
        return null;
    }
    /**
     * Overload that loads the complete tax code entity by its primary key, with no filters on
     * status, date or organization.
     */
    public static DynamicObject queryBastaxTaxcode(long id) {
        return  BusinessDataServiceHelper.loadSingle(id, "bastax_taxcode");
    }
    /**
     * Loads the complete tax rate entity by primary key, also without status or date checks.
     */
    public static DynamicObject queryBdRate(long id) {
        return    BusinessDataServiceHelper.loadSingle(id, "bd_taxrate");
    }

    /**
     * 根据ID查询指定实体的DynamicObject
     */
    public static DynamicObject queryDynamicObject(final String entry, final String select, final Object id) {
        // When the id matches nothing, the result is null rather than an exception.
        final DynamicObject[] doc = BusinessDataServiceHelper.load(entry, select, new QFilter[]{new QFilter("id", QCP.equals, id)});
        if (doc.length > 0) {
            return doc[0];
        }
        return null;
    }
    public static DynamicObject[] queryDynamicObject(String entry, String select, List<Long> id) {

        // Uses an "in" filter on the given ids. The returned array can be shorter than the list
        // when some ids do not exist.
        DynamicObject[] doc = BusinessDataServiceHelper.load(entry, select, new QFilter[]{new QFilter("id", QCP.in, id)});
        return doc;

    }

    /**
     * Each map entry becomes a "key = value" filter, and all of them are ANDed. For example,
     * {number: "A1", enable: "1"} yields two filters, number = "A1" and enable = "1". A null map
     * returns null without any query.
     */
    public static DynamicObject queryDynamicObject(final String entry, final String select,final Map<String,Object> map) {
        if(null == map){
            return null;
        }
        final QFilter[] qfilter = new QFilter[map.size()];
        final String[] set = map.keySet().toArray(new String[]{});
        // Produces the indexes 0..n-1, since i -> ++i returns i + 1, and fills the filter array
        // slot by slot in the key set's iteration order.
        Stream.iterate(0, i -> ++i).limit(set.length).forEach(i -> qfilter[i] = new QFilter(set[i], QCP.equals, map.get(set[i])));
        final DynamicObject[] doc = BusinessDataServiceHelper.load(entry, select, qfilter);
        if (doc.length > 0) {
            return doc[0];
        }
        return null;
    }

    /**
     * 选项过滤
     */
    public static DynamicObject[] queryBdtaxrBilltaxConfigsByField(String entityNumber,long orgId,long country,String field) {
        QFilter idsfilters = new QFilter("callbillkey", "=", entityNumber);
        QFilter ENABLE = new QFilter("enable", QCP.equals, "1");
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bdtaxr_billtax_configs", orgId);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, orgId);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            orgid.or(ctrlstrategy);
        }
        QFilter STATUS = new QFilter("status", QCP.equals, "C");
        QFilter countryQfilter = new QFilter("country", QCP.equals, country);
        // Same filters as queryBdtaxrBilltaxConfigs, plus a QCP.ftlike match of field against
        // callconditionjson. This narrows the result to configs whose call-condition JSON matches
        // that text.
        QFilter condition = new QFilter("callconditionjson", QCP.ftlike, field);
        DynamicObject[] businessScenario =BusinessDataServiceHelper.load("bdtaxr_billtax_configs", "id,number,name,callconditionjson,callbill,callcondition,product_entity.productconditionjson,product_entity.productcondition,product_entity.productsourcekey,product_entity.productfieldkey,product_entity.product,product_entity.converttype,product_entity.valuerules,product_entity.productsource,product_entity.productfield,address_entity.addresssourcekey,address_entity.addressfieldkey,address_entity.conditiontype,address_entity.addresssource,address_entity.addressfield,party_entity.partyconditionjson,party_entity.partycondition,party_entity.partysourcekey,party_entity.party,party_entity.partytype,party_entity.partysource,element_entity.elementconditionjson,element_entity.elementcondition,element_entity.elementsourcekey,element_entity.processtype,element_entity.process,element_entity.elementsource,specific_entity.specificconditionjson,specific_entity.specificcondition,specific_entity.specificsourcekey,specific_entity.specificfieldkey,specific_entity.specificsource,specific_entity.specificfield,specific_entity.euproduct,specific_entity.specificproduct",
                new QFilter[]{orgid,idsfilters,ENABLE,STATUS,countryQfilter,condition});
        return businessScenario;
    }

    /**
     * @param id 组合税码ID
     */
    public static List<DynamicObject> queryBastaxTaxgroup(long id, long orgId, long countryId, Date date) {
        List<DynamicObject> taxcodes = new ArrayList<>(16);
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bastax_taxgroup", orgId);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, orgId);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            orgid.or(ctrlstrategy);
        }
        // Restricts the query to the one combination tax code whose id is given; the other filters
        // still have to hold for that code.
        QFilter groupId = new QFilter("id", "=", id);
        QFilter country = new QFilter("country", QCP.equals, countryId);
        final QFilter enable = new QFilter("enable", QCP.equals, "1");
        final QFilter STATUS = new QFilter("status", QCP.equals, "C");
        final QFilter startdate = new QFilter("startdate", "<=", date);
        final QFilter endDate = new QFilter("enddate", ">=", date);
        endDate.or(QFilter.isNull("enddate"));
        final QFilter[] q = {orgid, country, enable, STATUS, startdate, endDate,groupId};
        // Returns one row per entry line of the group, holding the member tax code id and its
        // order, sorted ascending by entryentity.order. For example, entries with order 2 and 1
        // come back as 1 then 2.
        final DynamicObjectCollection dos = QueryServiceHelper.query("bastax_taxgroup",
                "entryentity.taxcode.id,entryentity.order", q,"entryentity.order asc");
        taxcodes =  dos.stream().collect(Collectors.toList());
        return taxcodes;
    }

    public static DynamicObject[] queryTaxCode(List<Long> ids, long orgId, long countryId, Date date) {
        QFilter orgid = BaseDataServiceHelper.getBaseDataFilter("bastax_taxcode", orgId);
        if (orgid == null) {
            orgid = new QFilter("useorg", QCP.equals, orgId);
            final QFilter ctrlstrategy = new QFilter("ctrlstrategy", QCP.equals, 5);
            orgid.or(ctrlstrategy);
        }
        // The ids are passed as an array to "in", so ids must not be null.
        QFilter codeIds = new QFilter("id","in",ids.toArray());
        QFilter country = new QFilter("country", QCP.equals, countryId);
        final QFilter enable = new QFilter("enable", QCP.equals, "1");
        final QFilter STATUS = new QFilter("status", QCP.equals, "C");
        final QFilter startdate = new QFilter("startdate", "<=", date);
        final QFilter endDate = new QFilter("enddate", ">=", date);
        endDate.or(QFilter.isNull("enddate"));
        final QFilter[] q = {orgid, country, enable, STATUS, startdate, endDate,codeIds};
        // Loads the matching tax codes with id, name, number, taxtype, offsetlogo and
        // taxcodeproperty. A tax code is returned only when it passes the organization, country,
        // enabled, status and date filters as well as the id list.
        final DynamicObject[] dos = BusinessDataServiceHelper.load("bastax_taxcode",
                "id,name,number,taxtype,offsetlogo,taxcodeproperty", q);
        return dos;
    }
}
