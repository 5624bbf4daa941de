/*
 * Wraps a form plugin's spreadsheet control so the plugin can drive the control and receive its
 * callbacks. Each command looks up the control on the plugin's view by key and forwards the call.
 * As the control's action listener, the model stores the latest selection in the page cache as
 * JSON. When the workbook JSON comes back, it calls the public one-String-argument plugin method
 * named by the invokemethod parameter. setPageCache must be called before any selection callback
 * or getter, because pageCache starts as null.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Spread;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 电子表格模型：表单插件通过它操作电子表格控件（初始化、设置/取回工作簿json、写值、样式、公式、执行前端方法），
 * 控件回调的选中单元格记在页面缓存，取回的工作簿json交给插件中 invokemethod 指定的方法（参数为该json）处理
 */
public class SpreadDataModel implements ISpreadAction {

    private static final Log LOGGER = LogFactory.getLog(SpreadDataModel.class);

    /**
     * Fixed cache keys for the last selected rows, columns and cell, so two models sharing one
     * page cache would overwrite each other's selection.
     */
    private static final String CACHE_SEL_ROWS = "spread_selrows";
    private static final String CACHE_SEL_COLS = "spread_selcols";
    private static final String CACHE_SEL_CELL = "spread_selcell";

    private final AbstractFormPlugin plugin;
    private final String spreadKey;
    /** 工作簿保存到的实体 */
    private final String entityName;
    /**
     * Not set by the constructor; it stays null until setPageCache is called.
     */
    private IPageCache pageCache;

    public SpreadDataModel(AbstractFormPlugin plugin, String spreadKey, String entityName) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        this.entityName = entityName;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Looked up on every call instead of being stored, so each call uses the control on the
     * plugin's current view.
     */
    private Spread getSpread() {
        return plugin.getView().getControl(spreadKey);
    }

    public void init() {
        getSpread().init();
    }

    public void setSpreadParams(Map<String, Object> params) {
        getSpread().setSpreadParams(params);
    }

    public void setSpreadJson(String json) {
        getSpread().setSpreadJson(json);
    }

    /**
     * 向前端取工作簿json，前端回调 invokeAction
     */
    public void getSpreadJson(Map<String, String> params) {
        // The workbook does not come back here. The control later calls invokeAction, whose params
        // must carry invokemethod.
        getSpread().getSpreadJson(params);
    }

    public void askExecute(Map<String, Object> args) {
        getSpread().askExecute(args);
    }

    public void updataValue(List<Map<String, Object>> cells) {
        getSpread().updataValue(cells);
    }

    public void setCellStyle(List<Map<String, Object>> features) {
        getSpread().setCellStyle(features);
    }

    public void setFormula(Map<String, Object> formula) {
        getSpread().setFormula(formula);
    }

    public List<Integer> getSelRows() {
        return readList(CACHE_SEL_ROWS);
    }

    public List<Integer> getSelCols() {
        return readList(CACHE_SEL_COLS);
    }

    /**
     * 选中单元格的json：selectCellKey 单元格key，selectCellName 单元格名称
     */
    public String getSelectedCellKey() {
        // Falls back to an empty JSON object when no selection has been recorded.
        String key = pageCache.get(CACHE_SEL_CELL);
        return key == null ? "{}" : key;
    }

    @Override
    public void selectionChanged(List<Integer> rows, List<Integer> cols, String selectedCellKey) {
        // Rows and columns are stored as JSON arrays and read back through readList. The cell key
        // string is stored as given.
        pageCache.put(CACHE_SEL_ROWS, JSON.toJSONString(rows));
        pageCache.put(CACHE_SEL_COLS, JSON.toJSONString(cols));
        pageCache.put(CACHE_SEL_CELL, selectedCellKey);
    }

    @Override
    public void invokeAction(Map<String, String> params, String spreadJson) {
        // For example, invokemethod=saveTemplate leads to plugin.saveTemplate(spreadJson).
        String methodName = params.get("invokemethod");
        LOGGER.info("spread " + spreadKey + " of " + entityName + " calls " + methodName);
        try {
            // getMethod finds only public methods, including inherited ones, whose single
            // parameter is a String.
            Method method = plugin.getClass().getMethod(methodName, String.class);
            method.invoke(plugin, spreadJson);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(t.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到表格的回调方法：%s", "SpreadDataModel_0", "taxc-bdtaxr-common"), methodName));
        }
    }

    private List<Integer> readList(String key) {
        String json = pageCache.get(key);
        // A missing key yields a new empty list rather than null.
        return json == null ? new ArrayList<>() : JSON.parseArray(json, Integer.class);
    }
}
