/*
 * Builds the map from declaration type or tax type code to the base tax category key used when
 * filtering tax deduction natures.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 减免性质（tpo_taxdeduction）按申报表类型/税费种过滤时所用的基础税种
 */
public class TaxDeductionConstant {

    private TaxDeductionConstant() {
    }

    public static Map<String, Long> getMap() {
        // Each call builds a new mutable map of 22 entries: seven VAT types to ZZS, five income
        // tax types to QYSDS, and ten single mappings. Capacity 32 holds them without resizing,
        // since the 0.75 load factor allows 24. Unlisted codes give null from get.
        Map<String, Long> map = new HashMap<>(32);
        for (String type : new String[]{"zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg",
                "zzsybnsr_yz_fzjg", "zzsyjskb"}) {
            map.put(type, BaseTaxCategory.ZZS);
        }
        for (String type : new String[]{"qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb"}) {
            map.put(type, BaseTaxCategory.QYSDS);
        }
        map.put("cswhjss", BaseTaxCategory.CSWHJSS);
        map.put("jyffj", BaseTaxCategory.JYFFJ);
        map.put("dfjyffj", BaseTaxCategory.DFJYFFJ);
        map.put("xfs", BaseTaxCategory.XFS);
        map.put("yhs", BaseTaxCategory.YHS);
        map.put("tcept", BaseTaxCategory.HBS);
        map.put("tcrt", BaseTaxCategory.ZYS);
        map.put("tcvvt", BaseTaxCategory.CCS);
        map.put("yys", BaseTaxCategory.YYS);
        map.put("whsyjsf", BaseTaxCategory.WHSYJSF);
        return map;
    }
}
