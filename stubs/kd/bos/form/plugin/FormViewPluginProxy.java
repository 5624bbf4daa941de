// Stand-in for the Kingdee platform's FormViewPluginProxy: a view's service holding its plugins.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
