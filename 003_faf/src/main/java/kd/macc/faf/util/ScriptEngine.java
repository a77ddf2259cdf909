/*
 * Runs condition scripts and lists the variables they refer to. Script execution goes through one
 * shared ScriptEngine that hands each thread its own interpreter, created on first use with the
 * FAF and base formula function providers and kept until clear is called. Variable extraction
 * parses a script into statements and walks them with two mutually recursive overloads, one for
 * statements and one for expressions, collecting identifier and property names into a
 * caller-supplied set. getIntValue interprets a script result as a row index.
 */
package kd.macc.faf.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.LambdaExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.ObjectCreateExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;
import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;
import kd.bos.kscript.runtime.Interpreter;

/**
 * 代码解释器
 */
public class ScriptEngine {

	/**
	 * Created lazily on the first getEngine call and then returned to every caller; the instance
	 * holds no state of its own.
	 */
	private static ScriptEngine engine = null;
	
	/**
	 * Each thread keeps its own interpreter, so scripts on different threads never share one.
	 */
	private static ThreadLocal<Interpreter> interpreterThreadLocal = new ThreadLocal<Interpreter>();
	
	private ScriptEngine() {
		
	}
	
	public static ScriptEngine getEngine() {
		if (engine == null) {
			engine = new ScriptEngine();
		}
		
		return engine;
	}
	
	/**
	 * 获取当前线程的interpreter对象
	 * @return
	 */
	private Interpreter getInterpreter() {
		Interpreter interpreter = interpreterThreadLocal.get();
		if (interpreter == null) {
			// Built once per thread; later calls on the same thread reuse it with the same
			// providers.
			interpreter = new Interpreter();	
			//扩展自定义方法类
			interpreter.addFunctionProvider(new FAFFormulaFunctions());
			interpreter.addFunctionProvider(new BaseFormulaFunctions());
			interpreter.setForBot(true); 
			interpreterThreadLocal.set(interpreter);
		}
		
		return interpreter;
	}
	
	public void clear() {
		// Drops this thread's interpreter, so the next run on the thread builds a fresh one.
		interpreterThreadLocal.remove();
	}
	
	public Object runScript(String script, Map ctx) {
		Interpreter interpreter = getInterpreter();
		try {
			// A RunFormulaException is rethrown as KDBizException with error code
			// RunFormulaException, the original message and the cause.
			return FormulaEngine.runFormula(interpreter, script, ctx);
		} catch (RunFormulaException e) {
			throw new KDBizException(e, new ErrorCode("RunFormulaException", e.getMessage()));
		}
	}
	
	/**
	 * 判断运行结果是否整型数值
	 * @param obj
	 * @param defaultVal
	 * @return
	 * @throws ClassCastException
	 */
	public int getIntValue(Object obj, int defaultVal) throws ClassCastException {
		// Only a boxed Integer counts: a result of 3 gives 3, while 3L, a BigDecimal or null gives
		// defaultVal.
		if (obj instanceof Integer) {
			return (int)obj;
		}
		return defaultVal;
	}
	
	/**
	 * 根据脚本获取变量
	 * @param script
	 * @return
	 */
	public Set<String> extractVariables(String script) {
		Set<String> vars = new HashSet<String>();
		try {
			// The whole script is lexed and parsed first; each top-level statement is then walked
			// into the same set.
			Lexer lexer = new Lexer(script);
			TokenList tokList = new TokenList(lexer);
		    KScriptParser parser  = new KScriptParser(tokList);
			parser.parse();
			
			for (Object stmtItem : parser.stmtList) {
				extractVariables((CodeStmt)stmtItem, vars);
			}
			return vars;
		}catch(Exception ignore) {
			// Any lexing, parsing or walking failure surfaces as KDBizException carrying only the
			// message.
			throw new KDBizException(ignore.getMessage());
		}
	}
	
	/**
	 * Dispatches on statement type and recurses into tested expressions and nested statement
	 * lists, skipping null lists; statement types not listed here add nothing.
	 */
	public void extractVariables(CodeStmt stmt, Set<String> vars) {
		if(stmt == null) return;
		
		if(stmt instanceof ExprStmt) {
			this.extractVariables(((ExprStmt)stmt).expr, vars);
		}else if(stmt instanceof BlockStmt) {
			if(((BlockStmt) stmt).stmtList != null) {
				for (Object stmtItem : ((BlockStmt) stmt).stmtList) {
					extractVariables((CodeStmt)stmtItem, vars);
				}
			}
		}else if(stmt instanceof DoStmt) {
			extractVariables(((DoStmt) stmt).testExpr, vars);
			
			if(((DoStmt) stmt).stmtList != null) {
				for (Object stmtItem : ((DoStmt) stmt).stmtList) {
					extractVariables((CodeStmt)stmtItem, vars);
				}
			}
		}else if(stmt instanceof ExprListStmt) {
			if(((ExprListStmt) stmt).exprList != null) {
				for(Object paramExpr : ((ExprListStmt) stmt).exprList) {
					this.extractVariables((CodeExpr)paramExpr, vars);
				}
			}
		}else if(stmt instanceof ForStmt) {
			extractVariables(((ForStmt) stmt).testExpr, vars);
			// Loop init and increment parts are statements, so they go through this overload
			// again.
			extractVariables(((ForStmt) stmt).initStmt, vars);
			extractVariables(((ForStmt) stmt).incrementStmt, vars);
			
			if(((ForStmt) stmt).stmtList != null) {
				for(Object stmtItem : ((ForStmt) stmt).stmtList) {
					this.extractVariables((CodeStmt)stmtItem, vars);
				}
			}
		}else if(stmt instanceof IfStmt) {
			extractVariables(((IfStmt) stmt).testExpr, vars);
			
			if(((IfStmt) stmt).trueStmtList != null) {
				for(Object stmtItem : ((IfStmt) stmt).trueStmtList) {
					this.extractVariables((CodeStmt)stmtItem, vars);
				}
			}
			if(((IfStmt) stmt).elseIfList != null) {
				// Else-if entries are cast to CodeStmt and walked like any other statement.
				for(Object stmtItem : ((IfStmt) stmt).elseIfList) {
					this.extractVariables((CodeStmt)stmtItem, vars);
				}
			}
			if(((IfStmt) stmt).elseStmtList != null) {
				for(Object stmtItem : ((IfStmt) stmt).elseStmtList) {
					this.extractVariables((CodeStmt)stmtItem, vars);
				}
			}
		}else if(stmt instanceof ReturnStmt) {
			extractVariables(((ReturnStmt) stmt).expr, vars);
		}else if(stmt instanceof SwitchStmt) {
			extractVariables(((SwitchStmt) stmt).testExpr, vars);
			if(((SwitchStmt) stmt).caseItemList != null) {
				for(Object stmtItem : ((SwitchStmt) stmt).caseItemList) {
					// Only case bodies are walked; case label values are not visited.
					CaseItem caseItem = (CaseItem)stmtItem;
					if(caseItem.stmtList != null) {
						for(Object caseItemStmt : caseItem.stmtList) {
							this.extractVariables((CodeStmt)caseItemStmt, vars);
						}
					}
				}
			}
			if(((SwitchStmt) stmt).defaultCaseItem != null 
					&& ((SwitchStmt) stmt).defaultCaseItem.stmtList != null) {
				for(Object caseItemStmt : ((SwitchStmt) stmt).defaultCaseItem.stmtList) {
					this.extractVariables((CodeStmt)caseItemStmt, vars);
				}
			}
		}else if(stmt instanceof VarDeclStmt) {
			if(((VarDeclStmt) stmt).varDeclList != null) {
				for(Object item : ((VarDeclStmt) stmt).varDeclList) {
					// Only initializer expressions are walked, so a declared variable's own name
					// is not added unless it appears in some expression.
					this.extractVariables(((VarDeclItem)item).initExpr, vars);
				}
			}
		}else if(stmt instanceof WhileStmt) {
			this.extractVariables(((WhileStmt) stmt).testExpr, vars);
			
			if(((WhileStmt) stmt).stmtList != null) {
				for(Object stmtItem : ((WhileStmt) stmt).stmtList) {
					this.extractVariables((CodeStmt)stmtItem, vars);
				}
			}
		}
		
	}
	
	/**
	 * Identifiers and properties are leaves whose string form is added to the set; composite
	 * expressions recurse into their parts, and expression kinds not listed here add nothing.
	 */
	public void extractVariables(CodeExpr expr, Set<String> vars) {
		if(expr == null) return;
		if(expr instanceof PropertyExpr) {
			// A property expression is added whole, as its string form, without separately adding
			// its owner.
			vars.add(expr.toString());
		}else if(expr instanceof IdentifierExpr) {
			vars.add(expr.toString());
		}else if(expr instanceof BinaryOpExpr) {
			this.extractVariables(((BinaryOpExpr)expr).left, vars);
			this.extractVariables(((BinaryOpExpr)expr).right, vars);
		}else if(expr instanceof ArrayIndexerExpr) {
			this.extractVariables(((ArrayIndexerExpr)expr).targetObjExpr, vars);
			this.extractVariables(((ArrayIndexerExpr)expr).indexExpr, vars);
		}else if(expr instanceof ConditionExpr) {
			this.extractVariables(((ConditionExpr)expr).testExpr, vars);
			this.extractVariables(((ConditionExpr)expr).trueExpr, vars);
			this.extractVariables(((ConditionExpr)expr).falseExpr, vars);
		}
		else if(expr instanceof LambdaExpr) {
			if(((LambdaExpr)expr).paramList != null) {
				// Lambda parameter list entries are walked as expressions, as well as the lambda
				// body.
				for(Object paramExpr : ((LambdaExpr)expr).paramList) {
					this.extractVariables((CodeExpr)paramExpr, vars);
				}
			}
			
			this.extractVariables(((LambdaExpr)expr).expr, vars);
		}else if(expr instanceof MethodInvokeExpr) {
			// A call adds variables from its owner expression and arguments; the method name
			// itself is not added by this branch.
			this.extractVariables(((MethodInvokeExpr)expr).owner, vars);
			if(((MethodInvokeExpr)expr).paramList != null) {
				for(Object paramExpr : ((MethodInvokeExpr)expr).paramList) {
					this.extractVariables((CodeExpr)paramExpr, vars);
				}
			}
		}else if(expr instanceof ObjectCreateExpr) {
			// Object creation walks both initializer and constructor argument lists.
			if(((ObjectCreateExpr)expr).initExprList != null) {
				for(Object paramExpr : ((ObjectCreateExpr)expr).initExprList) {
					this.extractVariables((CodeExpr)paramExpr, vars);
				}
			}
			
			if(((ObjectCreateExpr)expr).paramList != null) {
				for(Object paramExpr : ((ObjectCreateExpr)expr).paramList) {
					this.extractVariables((CodeExpr)paramExpr, vars);
				}
			}
		}else if(expr instanceof UnaryExpr) {
			this.extractVariables(((UnaryExpr)expr).expr, vars);
		}
	}
	
}
