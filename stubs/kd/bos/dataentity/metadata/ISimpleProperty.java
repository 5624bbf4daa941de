// Stand-in for the Kingdee platform's ISimpleProperty: a single-value property such as a primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
