/*
 * Pairs two source table names with their target table names, tcvvt_tax to tcvvt_taxbureau_tax and
 * tcvvt_tras_questionare to tcvvt_taxbureau_survey, through read-only getters with no lookup
 * method.
 */
package kd.taxc.bdtaxr.common.enums;

public enum TrasEntityMapEnum {
    TCVVT_TAX("tcvvt_tax","tcvvt_taxbureau_tax"),
    TCVVT_TRAS_QUESTIONARE("tcvvt_tras_questionare","tcvvt_taxbureau_survey");

    private String sourceTableName;
    private String targetTableName;
    TrasEntityMapEnum(String sourceTableName, String targetTableName) {
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }
}
