// Stand-in for the Kingdee Cosmic platform's MessageTypes: the kind of a shown message.
package kd.bos.form;

public enum MessageTypes {
    Default,
    Commit
}
