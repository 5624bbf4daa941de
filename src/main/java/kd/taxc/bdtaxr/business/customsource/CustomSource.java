/*
 * Three independent String properties with plain getters and setters; nothing is validated or
 * derived, and each stays null until its setter is called.
 */
package kd.taxc.bdtaxr.business.customsource;

/**
 * 自定义数据源：主实体、子实体（分录），及所选字段所在的实体
 */
public class CustomSource {

    private String entityname;
    private String subname;
    private String selectKeyEntity;

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getSubname() {
        return subname;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public String getSelectKeyEntity() {
        return selectKeyEntity;
    }

    public void setSelectKeyEntity(String selectKeyEntity) {
        this.selectKeyEntity = selectKeyEntity;
    }
}
