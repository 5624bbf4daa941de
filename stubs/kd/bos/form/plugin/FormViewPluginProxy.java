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

    /** The view's plugin of this class name (full or simple), null when it has none. */
    public IFormPlugin getPlugin(String name) {
        for (IFormPlugin plugin : plugIns) {
            if (plugin.getClass().getName().equals(name) || plugin.getClass().getSimpleName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }
}
