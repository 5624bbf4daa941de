/*
 * Serializable class with no fields beyond its version id.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;

/**
 * 规则取数卡片（申报表单元格取数明细中的一张卡片）
 */
public class RuleFetchCardDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
