// Stand-in for the Kingdee platform's LoadDataEventArgs: a bill's data being loaded into its model; a plugin may
// give the data to load instead.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object model, DynamicObject dataEntity) {
        super(model);
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
