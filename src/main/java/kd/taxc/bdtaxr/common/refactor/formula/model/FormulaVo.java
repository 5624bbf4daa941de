/*
 * Mutable, serializable holder for one formula row and its parse results. It is filled through
 * setters, for example from a database row. clone gives each calculation its own copy of
 * parseInfos, so changes made during one calculation do not reach the shared copy.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公式对象：单元格key、公式类型（1 计算、2 校验、3 单元格属性、4 取数）、公式文本及校验公式的标题、内容、级别
 */
public class FormulaVo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String formulaKey;
    private String formulaType;
    private String formula;
    private String formulaName;
    private String cellType;
    private String title;
    private String content;
    private String checktype;
    private String name;
    private String describe;
    /**
     * Defaults to false, and only setParsed changes it.
     */
    private boolean parsed;
    /**
     * Each entry is a string map. clone copies every map, so the clone and the original can be
     * changed separately.
     */
    private List<Map<String, String>> parseInfos;
    /**
     * clone keeps the same list reference for this field, because only parseInfos is copied.
     */
    private List<Map<String, String>> formulaParseList;

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChecktype() {
        return checktype;
    }

    public void setChecktype(String checktype) {
        this.checktype = checktype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public List<Map<String, String>> getParseInfos() {
        return parseInfos;
    }

    public void setParseInfos(List<Map<String, String>> parseInfos) {
        this.parseInfos = parseInfos;
    }

    public List<Map<String, String>> getFormulaParseList() {
        return formulaParseList;
    }

    public void setFormulaParseList(List<Map<String, String>> formulaParseList) {
        this.formulaParseList = formulaParseList;
    }

    /**
     * 复制公式，解析结果也一并复制，计算时各自修改互不影响
     */
    @Override
    public FormulaVo clone() {
        try {
            // super.clone copies every field shallowly, including parsed and both list references.
            FormulaVo clone = (FormulaVo) super.clone();
            if (parseInfos != null) {
                // Builds a new list and a new HashMap for each entry. Keys and values are strings,
                // so copying one level is enough to keep put and remove on the clone from touching
                // the original.
                List<Map<String, String>> infos = new ArrayList<>(parseInfos.size());
                parseInfos.forEach(info -> infos.add(new HashMap<>(info)));
                clone.parseInfos = infos;
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run. It rethrows
            // as unchecked so that clone needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prints only the key, type and formula text. The check texts and parse results are left
        // out.
        return "FormulaVo{formulaKey=" + formulaKey + ", formulaType=" + formulaType + ", formula=" + formula + "}";
    }
}
