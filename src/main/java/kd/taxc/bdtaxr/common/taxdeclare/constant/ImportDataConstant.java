/*
 * Holds the import constants: the eleven financial-report template types FR0001 to FR0011, and a
 * map from template type to the period types allowed for import. The map is built once in the
 * static block. Its getter returns it directly, and the type array is returned the same way.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 申报表导入常量：财务报表的模板类型，各模板类型允许的所属期类型
 */
public class ImportDataConstant {

    private static final String[] FINANCIAL_TYPES = new String[]{"FR0001", "FR0002", "FR0003", "FR0004", "FR0005",
            "FR0006", "FR0007", "FR0008", "FR0009", "FR0010", "FR0011"};

    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String HALFYEAR = "halfyear";
    private static final String YEAR = "year";

    /**
     * Values are String[] typed as Object, so readers must cast them; for example "FR0005" maps to
     * {month, season, year} and "qysdsnb" maps to {year}.
     */
    private static final Map<String, Object> PERIOD_TYPE_MAP = new HashMap<>();

    static {
        // Each of the eleven financial types gets its own array of month, season and year.
        for (String type : FINANCIAL_TYPES) {
            PERIOD_TYPE_MAP.put(type, new String[]{MONTH, SEASON, YEAR});
        }
        PERIOD_TYPE_MAP.put("qysdsjb", new String[]{SEASON});
        PERIOD_TYPE_MAP.put("qysds_hdzs_jb", new String[]{SEASON});
        PERIOD_TYPE_MAP.put("qysdsnb", new String[]{YEAR});
        PERIOD_TYPE_MAP.put("qysdsnb_fzjg", new String[]{YEAR});
        PERIOD_TYPE_MAP.put("qysds_hdzs_nb", new String[]{YEAR});
        PERIOD_TYPE_MAP.put("szys_a", new String[]{SEASON});
        PERIOD_TYPE_MAP.put("szys_b", new String[]{SEASON});
        PERIOD_TYPE_MAP.put("latyj", new String[]{SEASON});
        PERIOD_TYPE_MAP.put("zdsybs_jd", new String[]{SEASON});
        // ccxws is the only entry that allows all four period types, halfyear included.
        PERIOD_TYPE_MAP.put("ccxws", new String[]{MONTH, SEASON, HALFYEAR, YEAR});
        PERIOD_TYPE_MAP.put("yhs", new String[]{MONTH, SEASON, YEAR});
    }

    /**
     * @return 财务报表的模板类型
     */
    public static String[] getFinancialTypes() {
        return FINANCIAL_TYPES;
    }

    /**
     * @return 模板类型到允许的所属期类型（String[]：month、season、halfyear、year），未配置的按月
     */
    public static Map<String, Object> getPeriodTypeMap() {
        return PERIOD_TYPE_MAP;
    }
}
