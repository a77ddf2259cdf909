// Stand-in for the Kingdee Cosmic platform's OperationParameter: the parameter of an entity operation.
package kd.bos.metadata.entity.operation;

public class OperationParameter {
}
