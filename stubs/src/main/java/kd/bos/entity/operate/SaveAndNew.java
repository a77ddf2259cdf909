// Stand-in for the Kingdee Cosmic platform's SaveAndNew: the "save and new" operation type: a save, after which the form starts a new entity.
package kd.bos.entity.operate;

public class SaveAndNew extends Save {
}
