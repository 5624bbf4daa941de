/*
 * Holds every kind of formula for one object: computation formulas as FormulaVo objects, several
 * text-only formula maps keyed by scheme or formula id, and three db collections of FormulaVo. The
 * class only stores data: getters hand out the live collections and setters replace them, so
 * callers that modify a returned map or list change this object. clone() is the one path that
 * builds an independent copy. It copies each FormulaVo through its own clone(), copies string maps
 * into new HashMaps, and copies each inner map of qformulas into a new map.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaCollectionVo  implements Serializable, Cloneable {

    private Map<String, FormulaVo> formulas = new HashMap<>();// 计算公式Map,formulaid对应公式对象 计算公式
    private Map<String, String> cformulas = new HashMap<>();// 校验公式,key：计算公式ID(formulaId)就是表格单元对应的formulaId，不可重复，value：公式文本
    private Map<String, String> rformulas = new HashMap<>();// 取值公式,key：提数方案ID(schemeId)，value：公式文本
    private Map<String, String> mformulas = new HashMap<>();// 单元类型转换公式,key：转换方案ID(mappingSchemeId)，value：公式文本
    private Map<String, String> cpformulas = new HashMap<>();// 重算公式,key：重算方案ID(calPlanSchemeId)，value：公式文本
    private Map<String, Map<String,String>> qformulas = new HashMap<>();// 查询的公式,key：查询配置id,value: key formulaId value: 公式文本
    private List<FormulaVo> checkFormulas=new ArrayList<>();//单据的校验规则
    private Map<String,FormulaVo> celltypeFormulas=new HashMap<>();//单元类型
    /**
     * The three db collections are set only by the three-argument constructor or their setters;
     * unlike the other fields, clone() and the *Copy methods iterate them without a null check, so
     * they must not be null.
     */
    private List<FormulaVo> dbCheckFormulas = new ArrayList<>();
    private Map<String, FormulaVo> dbCalFormulas = new HashMap<>();
    private List<FormulaVo> dbCellFormulas = new ArrayList<>();

    public FormulaCollectionVo() {

    }
    /**
     * Stores the caller's collections as given, without copying; the other formula fields keep
     * their empty defaults.
     */
    public FormulaCollectionVo(List<FormulaVo> dbCheckFormulas, Map<String,FormulaVo> dbCalFormulas, List<FormulaVo> dbCellFormulas) {
        this.dbCheckFormulas = dbCheckFormulas;
        this.dbCalFormulas = dbCalFormulas;
        this.dbCellFormulas = dbCellFormulas;
    }
    /**
     * Stores the caller's maps as given; any of them may be null, and clone() tolerates that by
     * leaving the matching map in the copy empty.
     */
    public FormulaCollectionVo(Map<String, FormulaVo> formulas, Map<String, String> cformulas, Map<String, String> rformulas
                                ,Map<String, String> mformulas,Map<String, String> cpformulas,Map<String, Map<String,String>> qformulas) {
        this.formulas = formulas;
        this.cformulas = cformulas;
        this.rformulas = rformulas;
        this.mformulas = mformulas;
        this.cpformulas = cpformulas;
        this.qformulas = qformulas;
    }

    /**
     * Starts from a fresh default instance, so every collection in the copy is a new empty
     * container; a null source field simply leaves that container empty rather than null, e.g.
     * cformulas == null gives a clone with an empty cformulas.
     */
    @Override
    public FormulaCollectionVo clone() {
        FormulaCollectionVo clone = new FormulaCollectionVo();
        // Each FormulaVo value is replaced by its own clone(), so edits to the copy's formula
        // objects do not reach this instance's entries.
        dbCalFormulas.forEach((k,v)->{
            clone.getDbCalFormulas().put(k,v.clone());
        });
        dbCheckFormulas.forEach(v->clone.getDbCheckFormulas().add(v.clone()));
        dbCellFormulas.forEach(v->clone.getDbCellFormulas().add(v.clone()));
        if (formulas != null) {
            formulas.forEach((k,v)->clone.getFormulas().put(k,v.clone()));
        }
        // Plain string maps need only a shallow putAll, since String values are immutable.
        if (cformulas != null) {
            clone.getCformulas().putAll(cformulas);
        }
        if (rformulas != null) {
            clone.getRformulas().putAll(rformulas);
        }
        if (mformulas != null) {
            clone.getMformulas().putAll(mformulas);
        }
        if (cpformulas != null) {
            clone.getCpformulas().putAll(cpformulas);
        }
        if (qformulas != null) {
            // Each inner formulaId-to-text map is copied into a new HashMap, so adding to one
            // query's map in the clone leaves the original untouched; a null inner map stays null.
            qformulas.forEach((k,v)->clone.getQformulas().put(k, v == null ? null : new HashMap<>(v)));
        }
        if (checkFormulas != null) {
            checkFormulas.forEach(v->clone.getCheckFormulas().add(v.clone()));
        }
        if (celltypeFormulas != null) {
            celltypeFormulas.forEach((k,v)->clone.getCelltypeFormulas().put(k,v.clone()));
        }
        return clone;
    }

    /**
     * Returns a new list of cloned FormulaVo objects, unlike getDbCellFormulas(), which returns
     * the stored list itself.
     */
    public List<FormulaVo> getDbCellFormulasCopy() {
        List<FormulaVo> list = new ArrayList<>();
        dbCellFormulas.forEach(v->list.add(v.clone()));
        return list;
    }
    /**
     * Returns the live list; adding or removing items here changes this collection directly.
     */
    public List<FormulaVo> getDbCellFormulas() {
        return dbCellFormulas;
    }

    public void setDbCellFormulas(List<FormulaVo> dbCellFormulas) {
        this.dbCellFormulas = dbCellFormulas;
    }
    public List<FormulaVo> getDbCheckFormulasCopy() {
        List<FormulaVo> list = new ArrayList<>();
        dbCheckFormulas.forEach(v->list.add(v.clone()));
        return list;
    }
    public List<FormulaVo> getDbCheckFormulas() {
        return dbCheckFormulas;
    }

    public void setDbCheckFormulas(List<FormulaVo> dbCheckFormulas) {
        this.dbCheckFormulas = dbCheckFormulas;
    }

    public Map<String, FormulaVo> getDbCalFormulas() {
        return dbCalFormulas;
    }

    public void setDbCalFormulas(Map<String, FormulaVo> dbCalFormulas) {
        this.dbCalFormulas = dbCalFormulas;
    }

    public Map<String, FormulaVo> getFormulas() {
        return formulas;
    }

    public void setFormulas(Map<String, FormulaVo> formulas) {
        this.formulas = formulas;
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public void setCformulas(Map<String, String> cformulas) {
        this.cformulas = cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public void setRformulas(Map<String, String> rformulas) {
        this.rformulas = rformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public void setMformulas(Map<String, String> mformulas) {
        this.mformulas = mformulas;
    }

    public Map<String, String> getCpformulas() {
        return cpformulas;
    }

    public void setCpformulas(Map<String, String> cpformulas) {
        this.cpformulas = cpformulas;
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }

    public void setQformulas(Map<String, Map<String, String>> qformulas) {
        this.qformulas = qformulas;
    }

    public List<FormulaVo> getCheckFormulas() {
        return checkFormulas;
    }

    public void setCheckFormulas(List<FormulaVo> checkFormulas) {
        this.checkFormulas = checkFormulas;
    }

    public Map<String, FormulaVo> getCelltypeFormulas() {
        return celltypeFormulas;
    }

    public void setCelltypeFormulas(Map<String, FormulaVo> celltypeFormulas) {
        this.celltypeFormulas = celltypeFormulas;
    }
}
