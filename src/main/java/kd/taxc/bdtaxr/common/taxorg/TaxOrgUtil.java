/*
 * Reads the taxpayer id and name from a tax-org object, either directly or for a given tax system
 * through getByTaxSystem. Every accessor returns null for a null org.
 */
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 税务组织（bastax_taxorg）信息读取：纳税人识别号（统一社会信用代码）与纳税人名称。
 * 税务组织在境外税制下的登记信息记在分录 taxsystementity（taxsystem、unifiedsocialcode、taxpayer）中，
 * 按税制取值时优先取该税制的登记信息，没有时取组织本身的。
 */
public class TaxOrgUtil {

    private static final String UNIFIEDSOCIALCODE = "unifiedsocialcode";
    private static final String TAXPAYER = "taxpayer";
    private static final String TAXSYSTEM_ENTITY = "taxsystementity";

    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString(UNIFIEDSOCIALCODE);
    }

    public static String getTaxpayer(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString(TAXPAYER);
    }

    public static String getUnifiedsocialcodeByTaxSystem(DynamicObject taxOrg, long taxSystem) {
        return getByTaxSystem(taxOrg, taxSystem, UNIFIEDSOCIALCODE);
    }

    public static String getTaxpayerByTaxSystem(DynamicObject taxOrg, long taxSystem) {
        return getByTaxSystem(taxOrg, taxSystem, TAXPAYER);
    }

    private static String getByTaxSystem(DynamicObject taxOrg, long taxSystem, String field) {
        if (taxOrg == null) {
            return null;
        }
        // Objects loaded without the taxsystementity entry skip the search and fall back to the
        // org's own field.
        if (taxOrg.containsProperty(TAXSYSTEM_ENTITY)) {
            DynamicObjectCollection rows = taxOrg.getDynamicObjectCollection(TAXSYSTEM_ENTITY);
            for (DynamicObject row : rows) {
                // The first row whose taxsystem equals the id and whose field is non-null wins,
                // and a matching row with a null value is passed over. For example, taxSystem 2
                // with no row for 2 returns the org's own value.
                if (row.getLong("taxsystem") == taxSystem && row.getString(field) != null) {
                    return row.getString(field);
                }
            }
        }
        return taxOrg.getString(field);
    }
}
