// Stand-in for the Kingdee platform's IFormPlugin: the events the host calls on a form plugin.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    /** A bill's data is being loaded; the plugin may give other data to load. */
    default void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    /** The plugin's class name. */
    default String getPluginName() {
        return getClass().getName();
    }
}
