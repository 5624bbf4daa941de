/*
 * Carries the organisation, template, period and tax-filing details for one data import. Two of
 * the constructors fill the core fields, either from explicit arguments or by reading fixed keys
 * out of a preloaded string map. The other fields are set only through setters. Both filling
 * constructors turn a null tax authority or business number into an empty string, and the setters
 * do not.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class ImportDataVo implements Serializable {


    /**
     * Fixed so serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = -2266472921064844084L;

    /**
     * 组织编码
     */
    private String orgNumber;

    /**
     * 组织ID
     */
    private String orgId;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * 登记注册日期
     */
    private Date registerTime;

    /**
     * Set by both filling constructors along with orgId and the period dates; copied as given with
     * no null default.
     */
    private String templateTypeId;

    /**
     * Start and end of the period the import covers; no ordering between the two is checked here.
     */
    private Date startDate;

    private Date endDate;

    /**
     * 网报参数取值区间
     */
    private String taxLimit;

    /**
     * 纳税人主管税务机关
     */
    private String taxauthority;

    /**
     * 业务编号
     */
    private String businessno;
    //预加载参数
    private Map<String,String> resultMap;

    /**
     * Neither constructor sets taxsystem or nsrsbh, so both stay null until their setters are
     * called.
     */
    private String taxsystem;
    private String nsrsbh;



    /**
     * Leaves every field null, including taxauthority and businessno, which the other constructors
     * default to empty strings.
     */
    public ImportDataVo(){


    }

    /**
     * taxLimit is stored as given and may be null, while taxauthority and businessno become ""
     * when null; resultMap stays null on this path.
     */
    public ImportDataVo(String orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit, String taxauthority, String businessno) {
       this.orgId=orgId;
       this.templateTypeId=templateTypeId;
       this.startDate=startDate;
       this.endDate=endDate;
       this.taxLimit=taxLimit;
       this.taxauthority=taxauthority==null?"":taxauthority;
       this.businessno=businessno==null?"":businessno;

    }

    /**
     * resultMap must not be null, or the first get throws NullPointerException. The three values
     * are read once here, so later changes to the map show through getResultMap but not in
     * taxLimit, taxauthority or businessno. A missing taxlimit key leaves taxLimit null, while
     * missing taxauthority or businessno keys give "".
     */
    public ImportDataVo(String orgId, String templateTypeId, Date startDate, Date endDate, Map<String, String> resultMap) {
        this.orgId=orgId;
        this.templateTypeId=templateTypeId;
        this.startDate=startDate;
        this.endDate=endDate;
        this.resultMap=resultMap;
        this.taxLimit=resultMap.get("tcvat_nsrxx#1#taxlimit");
        String hlw_declare_taxauthority=resultMap.get("tcvat_nsrxx#1#taxauthority");
        this.taxauthority=hlw_declare_taxauthority==null?"":hlw_declare_taxauthority;
        String hlw_declare_businessno=resultMap.get("tcvat_nsrxx#1#businessno");
        this.businessno=hlw_declare_businessno==null?"":hlw_declare_businessno;

    }

    public Map<String, String> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, String> resultMap) {
        this.resultMap = resultMap;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }


    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Date getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(Date registerTime) {
        this.registerTime = registerTime;
    }

    public String getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(String templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTaxLimit() {
        return taxLimit;
    }

    public void setTaxLimit(String taxLimit) {
        this.taxLimit = taxLimit;
    }

    public String getTaxauthority() {
        return taxauthority;
    }

    /**
     * Stores null as given, unlike the constructors, so getTaxauthority can return null after this
     * call.
     */
    public void setTaxauthority(String taxauthority) {
        this.taxauthority = taxauthority;
    }

    public String getBusinessno() {
        return businessno;
    }

    /**
     * Same as setTaxauthority: no empty-string default is applied here.
     */
    public void setBusinessno(String businessno) {
        this.businessno = businessno;
    }

    public String getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(String taxsystem) {
        this.taxsystem = taxsystem;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }
}
