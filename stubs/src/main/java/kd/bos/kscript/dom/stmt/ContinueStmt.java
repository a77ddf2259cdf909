// Stand-in for the Kingdee Cosmic platform's KScript ContinueStmt: continue.
package kd.bos.kscript.dom.stmt;

public class ContinueStmt extends CodeStmt {
}
