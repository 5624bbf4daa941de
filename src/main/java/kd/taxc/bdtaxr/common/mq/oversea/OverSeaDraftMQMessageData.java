/*
 * Serializable payload for an overseas draft message. It adds draft-specific strings, a Long
 * currency and an entity name to the bill, organization, tax and period fields it inherits from
 * OverSeaMQMessageCommonData. All members are plain accessors with no validation or defaults, so
 * each value is null until a setter is called.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;

/**
 * 海外底稿消息数据
 */
public class OverSeaDraftMQMessageData extends OverSeaMQMessageCommonData implements Serializable {

    /**
     * This subclass has its own serial version, separate from the parent's serialVersionUID, and
     * Java serialization checks both when the object is read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 模板类型ID
     */
    private String type;
    private String dataType;
    /**
     * 生成申报表任务类型
     */
    private String tableType;
    /**
     * 底稿用途：sjjt计提，nssb纳税申报
     */
    private String draftpurpose;
    /**
     * 业务来源：2计提，4纳税申报
     */
    private String businessSource;
    /**
     * 税收制度的币别
     */
    private Long currency;
    private String entityName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public void setDraftpurpose(String draftpurpose) {
        this.draftpurpose = draftpurpose;
    }

    public String getBusinessSource() {
        return businessSource;
    }

    public void setBusinessSource(String businessSource) {
        this.businessSource = businessSource;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
