// Replacement of the tax-base app's (tctb) RegisterAddressService: the filing deadlines of an org come from the
// tax calendar by its registered address, worked out by the project's RegisterAddressUtil.getTaxCalenderDate.
package kd.bos.host.service.tctb;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;

public class RegisterAddressService {

    /** The deadlines of a tax type in the month of the date, one per declaring method. */
    public static List<Map<String, Object>> findOrgApplyTypeTaxTypeEndDate(Object orgid, String taxType, Date date) {
        return RegisterAddressUtil.getTaxCalenderDate(orgid, taxType, date);
    }

    /** The deadline of a tax type and declaring method (applyType) in the month of the date. */
    public static Date findOrgApplyTypeTaxTypeWithQueryDateEndDate(Object orgid, String applyType, String taxType, Date date) {
        List<Map<String, Object>> dates = RegisterAddressUtil.getTaxCalenderDate(orgid, taxType, date);
        if (dates != null) {
            for (Map<String, Object> d : dates) {
                if (applyType.equals(d.get("methods"))) {
                    return (Date) d.get("taxdate");
                }
            }
        }
        return null;
    }

    /** The deadline of a tax type and declaring method in the current month. */
    public static Date findOrgApplyTypeTaxTypeExpDate(Object orgid, String applyType, String taxType) {
        return findOrgApplyTypeTaxTypeWithQueryDateEndDate(orgid, applyType, taxType, new Date());
    }

    /** The deadline in the month of the date; the calendar is the one of the org's registered address. */
    public static Date getTaxCalenderDate(Object orgid, String applyType, String taxType, Date date, Long admindivision) {
        return findOrgApplyTypeTaxTypeWithQueryDateEndDate(orgid, applyType, taxType, date);
    }
}
