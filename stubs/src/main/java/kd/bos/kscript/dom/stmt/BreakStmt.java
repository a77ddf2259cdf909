// Stand-in for the Kingdee Cosmic platform's KScript BreakStmt: break.
package kd.bos.kscript.dom.stmt;

public class BreakStmt extends CodeStmt {
}
