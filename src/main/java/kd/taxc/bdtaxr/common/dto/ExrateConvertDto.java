/*
 * Serializable holder for exchange-rate conversion settings. It records whether to convert, plus
 * the rate table, source and target currency, rate type and rate logic, all stored as strings.
 * Values come in either through the full constructor or through the no-argument constructor
 * followed by setters.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class ExrateConvertDto implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so null is a distinct state from false, and a caller that unboxes a null
     * value gets a NullPointerException.
     */
    private Boolean convertrate;
    private String exratetable;
    private String originalcoin;
    private String targetcoin;
    private String exratetype;
    private String exratelogic;

    /**
     * Arguments are taken in the same order as the fields and stored as given, with no check for
     * null.
     */
    public ExrateConvertDto(Boolean convertrate, String exratetable, String originalcoin, String targetcoin, String exratetype, String exratelogic) {
        this.convertrate = convertrate;
        this.exratetable = exratetable;
        this.originalcoin = originalcoin;
        this.targetcoin = targetcoin;
        this.exratetype = exratetype;
        this.exratelogic = exratelogic;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public ExrateConvertDto() {
    }

    public Boolean getConvertrate() {
        return convertrate;
    }

    public void setConvertrate(Boolean convertrate) {
        this.convertrate = convertrate;
    }

    public String getExratetable() {
        return exratetable;
    }

    public void setExratetable(String exratetable) {
        this.exratetable = exratetable;
    }

    public String getOriginalcoin() {
        return originalcoin;
    }

    public void setOriginalcoin(String originalcoin) {
        this.originalcoin = originalcoin;
    }

    public String getTargetcoin() {
        return targetcoin;
    }

    public void setTargetcoin(String targetcoin) {
        this.targetcoin = targetcoin;
    }

    public String getExratetype() {
        return exratetype;
    }

    public void setExratetype(String exratetype) {
        this.exratetype = exratetype;
    }

    public String getExratelogic() {
        return exratelogic;
    }

    public void setExratelogic(String exratelogic) {
        this.exratelogic = exratelogic;
    }
}
