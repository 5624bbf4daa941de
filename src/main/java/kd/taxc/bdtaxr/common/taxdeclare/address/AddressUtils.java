/*
 * Looks up administrative-division records by id and tests a city id against a fixed list of
 * division ids. The registered-address code walks parent links through the records returned here.
 */
package kd.taxc.bdtaxr.common.taxdeclare.address;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AddressUtils {

    public static final ArrayList<Long> SJSW_ID = Lists.newArrayList(3135L,407L, 2676L, 194L, 2530L, 3547L, 2232L, 142L, 124L);

    public static final List<Long> PLAN_SINGLE_CITY_LIST = Lists.newArrayList(3135L,407L, 2676L, 194L, 2530L, 3547L, 2232L, 142L, 124L);

    public static final String LEVEL_FIELD = "basedatafield.level";

    public static final String NAME = "name";
    private static final String BASEDATAFIELD = "basedatafield";
    public static final String FIELD_PARENT = "parent";
    public static final String ENTITY_ADMINDIVISION = "bd_admindivision";
    public static final String COUNTRY = "country.name";

    /**
     * Selects one bd_admindivision row by id, including its parent id and level, so callers can
     * climb from a district up to its city and province. Callers treat a null result as not found.
     */
    public static DynamicObject getAdmindivision(Long id) {
        QFilter idFilter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne(ENTITY_ADMINDIVISION, "id,parent,basedatafield.level,country.name,basedatafield,name",
                new QFilter[]{idFilter});
    }

    /**
     * List.contains compares with Long.equals, so any boxed Long with a listed value matches,
     * while null or 0 never does.
     */
    public static boolean isPlanSingleCity(Long cityid) {
        return PLAN_SINGLE_CITY_LIST.contains(cityid);
    }

}
