// Stand-in for the Kingdee Cosmic platform's IMetadata: a named metadata item (entity type or property).
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
