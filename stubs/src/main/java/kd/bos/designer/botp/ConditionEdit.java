// Stand-in for the Kingdee Cosmic platform's BOTP ConditionEdit: the form plug-in of the condition editor; its
// expression tab works as the formula editor's.
package kd.bos.designer.botp;

public class ConditionEdit extends FormulaEdit {
}
