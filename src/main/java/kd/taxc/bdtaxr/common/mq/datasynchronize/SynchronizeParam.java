/*
 * Carries the data sent by DataSynchronizeMQSender: a record id, its template type and,
 * optionally, an organization id. Instances are built with a constructor or setters and then
 * serialized to JSON, so each getter/setter pair makes up one JSON property.
 */
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import java.io.Serializable;

/**
 * 数据同步消息参数
 **/

public class SynchronizeParam implements Serializable
{

    private Long id;

    private String templateType;

    private Long orgId;

    /**
     * orgId stays null with this constructor unless setOrgId is called later.
     */
    public SynchronizeParam(Long id,String templateType){
        this.id = id;
        this.templateType = templateType;
    }

    public SynchronizeParam(Long id,String templateType,Long orgId){
        this.id = id;
        this.templateType = templateType;
        this.orgId=orgId;
    }

    /**
     * Leaves all three fields null; they are meant to be filled in through the setters.
     */
    public SynchronizeParam(){}

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setTemplateType(String templateType)
    {
        this.templateType = templateType;
    }

    public Long getId()
    {
        return id;
    }

    public String getTemplateType()
    {
        return templateType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
