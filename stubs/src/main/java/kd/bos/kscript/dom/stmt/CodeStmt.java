// Stand-in for the Kingdee Cosmic platform's KScript CodeStmt: the base of every statement node of a parsed script.
package kd.bos.kscript.dom.stmt;

public abstract class CodeStmt {
}
