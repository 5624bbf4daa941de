// Stand-in for the Kingdee platform's CloseCallBack: which plugin hears a child form close, and under what action id.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private String className;
    private String actionId;
    private IFormPlugin plugin;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    @JSONField(serialize = false)
    public IFormPlugin getPlugin() {
        return plugin;
    }
}
