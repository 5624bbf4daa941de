/*
 * Holds the entity name of the table mapping declaration forms to their source data.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 申报表与来源数据关系的实体
 */
public class SourceRelationConstant {

    /** 申报表与来源数据的映射 */
    public static final String BDTAXR_SOURCE_MAPPING = "bdtaxr_source_mapping";

    private SourceRelationConstant() {
    }
}
