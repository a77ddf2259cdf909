// Stand-in for the Kingdee Cosmic platform's ISimpleProperty: a field holding a plain value (text, number, date, key).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
