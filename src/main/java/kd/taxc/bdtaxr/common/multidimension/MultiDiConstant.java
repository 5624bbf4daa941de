/*
 * Holds the entity keys of the multidimensional filing objects, the field lists used to query row
 * and column dimension members, and three lookup maps. The maps link formula bill entities, the
 * short formula kinds fetch/check/style, and the template-to-formula link entities. No logic is
 * run; callers read the constants and look values up in the maps.
 */
package kd.taxc.bdtaxr.common.multidimension;

import java.util.HashMap;
import java.util.Map;

/**
 * 多维填报
 */
public class MultiDiConstant {
    /**
     * 填报会计组织实体对象
     */
    public static final String TPO_MODEL = "tpo_model";
    /**
     * 列维度实体对象
     */
    public static final String TPO_COL_MEMBER = "tpo_col_member";
    /**
     * 行维度实体对象
     */
    public static final String TPO_ROW_MEMBER = "tpo_row_member";
    /**
     * 列维度字段
     */
    public static String TPO_COL_MEMBER_ALL_FIELDS = "id,number,name,status,creator," +
        "modifier,enable,createtime,modifytime,longnumber,level,fullname,isleaf,parent,syspreset,remark,model,dimension,datatype,format,minlength,maxlength";

    /**
     * 行维度字段
     */
    public static String TPO_ROW_MEMBER_ALL_FIELDS = "id,number,name,status,creator," +
        "modifier,enable,createtime,modifytime,longnumber,level,fullname,isleaf,parent,remark,syspreset,model,dimension";

    /**
     * 行维度查询字段
     */
    public static String TPO_ROW_MEMBER_QUERY_FIELDS = "id , number, datatype, defaultvalue," +
        "format, minlength, maxlength," +
        "entryentity.startdate,entryentity.enddate,entryentity.entryformat,entryentity.entryminlength,entryentity.entrymaxlength";

    /**
     * 填列项目
     */
    public static final String TPO_REPORT_ITEM = "tpo_report_item";
    /**
     * 校验公式
     */
    public static final String TPO_RULE_CHECK = "tpo_rule_check";
    /**
     * 填充公式
     */
    public static final String TPO_RULE_FETCH = "tpo_rule_fetch";
    /**
     * 样式公式
     */
    public static final String TPO_RULE_STYLE = "tpo_rule_style";
    /**
     * 填报模板的校验公式关联表
     */
    public static final String TPO_TEMPLATE_RULE_CHECK = "tpo_template_rule_check";
    /**
     * 填报模板的填充公式关联表
     */
    public static final String TPO_TEMPLATE_RULE_FETCH = "tpo_template_rule_fetch";
    /**
     * 填报模板的样式公式关联表
     */
    public static final String TPO_TEMPLATE_RULE_STYLE = "tpo_template_rule_style";
    /**
     * 填报模板
     */
    public static final String TPO_TEMPLATE = "tpo_template";
    /**
     * 填列公式表体字符描述
     */
    public static final String TPO_FORMULA_BZ = "tpo_formula_bz";
    /**
     * 校验公式配置表
     */
    public static final String TPO_FORMULA_CONFIG = "tpo_formula_config";
    /**
     * 行列设置
     */
    public static final String TPO_ROWCOL_SETTING = "tpo_rowcol_setting";
    /**
     * 算法规则起草中选择取数条件的弹窗
     */
    public static final String TPO_RULE_SELECT_DIALOG = "tpo_rule_select_dialog";
    /**
     * 填报会计组织默认值
     */
    public static final Long DEFAULT_MODEL = 1472330177106149376L;
    /**
     * 比对汇总规则
     */
    public static final String FIT_TYPE_BBX = "BBXGZ";
    /**
     * 逐户校验
     */
    public static final String FIT_TYPE_TY = "TYXGZ";
    /**
     * 填充公式
     */
    public static final String FETCH = "fetch";
    /**
     * 校验公式
     */
    public static final String CHECK = "check";
    /**
     * 填列样式公式
     */
    public static final String STYLE = "style";

    /**
     * Maps each formula bill entity key to its short kind, e.g. tpo_rule_check gives check; any
     * other key gives null from get. The field is a public, non-final HashMap, so an entry put by
     * any caller is seen by every other caller.
     */
    public static Map<String, String> FORMULA_BILL_MAP = new HashMap<String, String>(4) {
        {
            put(TPO_RULE_FETCH, FETCH);
            put(TPO_RULE_CHECK, CHECK);
            put(TPO_RULE_STYLE, STYLE);
        }};

    /**
     * The inverse of FORMULA_BILL_MAP, from short kind back to bill entity, so fetch gives
     * tpo_rule_fetch; if one map gains an entry the other needs the mirrored one to stay inverse.
     */
    public static Map<String, String> FORMULA_BILL_TYPE_MAP = new HashMap<String, String>(4) {
        {
            put(FETCH, TPO_RULE_FETCH);
            put(CHECK, TPO_RULE_CHECK);
            put(STYLE, TPO_RULE_STYLE);
        }};

    /**
     * 根据类型获取对应的模板与校验公式关联单据
     */
    public static Map<String, String> TEMPLATE_FORMULA_MAP = new HashMap<String, String>(4) {
        {
            // Keys are the same short kinds as in FORMULA_BILL_TYPE_MAP, so a kind from
            // FORMULA_BILL_MAP can be used here directly: tpo_rule_style gives style, which gives
            // tpo_template_rule_style.
            put(FETCH, TPO_TEMPLATE_RULE_FETCH);
            put(CHECK, TPO_TEMPLATE_RULE_CHECK);
            put(STYLE, TPO_TEMPLATE_RULE_STYLE);
        }};
    /**
     * 分隔符
     */
    public static final String SPLIT_STRING = "#";
    
    /**
     * Action names add, edit and save for a tax declaration, held as plain lowercase strings.
     */
    public static final String TAX_DECLARE_ADD = "add";
    
    public static final String TAX_DECLARE_EDIT = "edit";
    
    public static final String TAX_DECLARE_SAVE = "save";
}
