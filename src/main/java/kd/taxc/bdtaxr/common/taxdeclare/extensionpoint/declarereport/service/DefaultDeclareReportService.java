/*
 * Fallback implementation that returns null for the sbb id, model id and bill number, leaving only
 * the interface defaults in effect.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.Date;
import java.util.Map;

public class DefaultDeclareReportService implements DeclareReportService {
    @Override
    public Long getSbbId(Map<String,String> businessParams) {
        return null;
    }

    @Override
    public Long getModleId() {
        return null;
    }

    @Override
    public String getBillNumber(Date skssqq,Date skssqz,String orgId,Map<String,String> businessParams) {
        return null;
    }
}
