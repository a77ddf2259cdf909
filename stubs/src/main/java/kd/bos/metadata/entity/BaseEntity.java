// Stand-in for the Kingdee Cosmic platform's BaseEntity: the root entity of base-data metadata.
package kd.bos.metadata.entity;

public class BaseEntity extends MainEntity {
}
