/*
 * Parses formula text into an ExpressionNode tree through Lexer and Parser, turning any syntax or
 * logic error into a constant zero node, and can then rewrite the tree with a chain of visitors
 * built from an index map. Other static helpers walk the tree to collect variable names, nodes of
 * a given type or offset function calls, and re-emit formula text with normalized spacing.
 * recurseParseToBase instead resolves index numbers against stored pa_fasindex records of one
 * system, replacing each composite index by the tree of its own formula, with a resolution map
 * shared across the recursion. Evaluation is passed to the platform formula engine with a map of
 * variable values.
 */
package kd.macc.faf.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.runtime.InterpreterException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.formula.exception.LogicErrorException;
import kd.macc.faf.formula.exception.SyntaxErrorException;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;
import kd.macc.faf.formula.node.OperatorNode;
import kd.macc.faf.formula.node.VariableNode;
import kd.macc.faf.formula.parse.Lexer;
import kd.macc.faf.formula.parse.Parser;
import kd.macc.faf.formula.parse.Token;
import kd.macc.faf.formula.parse.TokenType;
import kd.macc.faf.formula.visitor.CompositeVisitor;
import kd.macc.faf.formula.visitor.ExpandCompositeIndicesVisitor;
import kd.macc.faf.formula.visitor.SimplifyOffsetVisitor;
import kd.macc.faf.formula.visitor.SplitOffsetVisitor;

public class FormulaEngine {

    private static final Log logger = LogFactory.getLog(FormulaEngine.class);
    /**
     * Parse failures never reach the caller: they are logged and become a zero constant, so
     * downstream code cannot tell a broken formula from a literal 0 except through the error log.
     */
    public static ExpressionNode parseExpressionOriginalNode(String expr){
        try {
            return new Parser(new Lexer(expr)).parse();
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionOriginalNode error: ", e);
            return new ConstantNode(BigDecimal.ZERO);
        }
    }
    public static ExpressionNode parseExpressionNode(String expr, Map<String, FAFIndex> indexMap) {
        try {
            ExpressionNode root = parseExpressionOriginalNode(expr);
            // The null check covers a parser that returns null without throwing; the catch below
            // handles these exceptions if the visitors raise them while rewriting, since parse
            // errors are already caught inside parseExpressionOriginalNode.
            if (null == root){
                logger.info("parseExpressionOriginalNode is null");
                return new ConstantNode(BigDecimal.ZERO);
            }
            return simplyExpression(root, indexMap);
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionNode error: ", e);
            return new ConstantNode(BigDecimal.ZERO);
        }
    }
    /**
     * The visitors are registered in the order composite-index expansion, offset simplification,
     * offset splitting, and only the expansion visitor receives the index map; the result is
     * whatever accept returns, which may be a different root object.
     */
    public static ExpressionNode simplyExpression(ExpressionNode root, Map<String, FAFIndex> indexMap){
        CompositeVisitor compositeVisitor = new CompositeVisitor().addVisitor(new ExpandCompositeIndicesVisitor(indexMap))
                .addVisitor(new SimplifyOffsetVisitor()).addVisitor(new SplitOffsetVisitor());

        return root.accept(compositeVisitor);
    }
    /**
     * Names come out in pre-order (node, left, right, then function arguments in order) with later
     * duplicates dropped, so a tree for a + b * a yields [a, b].
     */
    public static List<String> parseVariableNodes(ExpressionNode root) {
        return parseExpressionNodes(root, VariableNode.class).stream()
                .map(VariableNode::getName).distinct().collect(Collectors.toList());
    }
    /**
     * Depth-first pre-order walk that descends only into operator operands and function arguments,
     * so every other node type is a leaf; duplicates are kept and a null root or child adds
     * nothing.
     */
    public static <T extends ExpressionNode> List<T> parseExpressionNodes(ExpressionNode root, Class<T> nodeType) {
        List<T> result = new ArrayList<>();
        if (root == null) {
            return result;
        }
        if (nodeType.isInstance(root)) {
            result.add(nodeType.cast(root));
        }
        if (root instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) root;
            result.addAll(parseExpressionNodes(operatorNode.getLeft(), nodeType));
            result.addAll(parseExpressionNodes(operatorNode.getRight(), nodeType));
        } else if (root instanceof FunctionNode) {
            FunctionNode functionNode = (FunctionNode) root;
            for (ExpressionNode arg : functionNode.getArguments()) {
                result.addAll(parseExpressionNodes(arg, nodeType));
            }
        }
        return result;
    }
    /**
     * Because parse errors become a zero constant, a formula that fails to parse comes back as the
     * text of that constant rather than null.
     */
    public static String parseExpression(String expr, Map<String, FAFIndex> indexMap){

        ExpressionNode node = parseExpressionNode(expr, indexMap);
        return node != null ? node.toString() : null;
    }
    public static Object evaluateExpression(String expr, Map<String,BigDecimal> variables) throws ArithmeticException {
        try {
            return kd.bos.formula.platform.engine.FormulaEngine.runFormula(expr, variables);
        } catch (RunFormulaException e) {
            // rethrow arithmetic errors (e.g. division by zero) raised inside the script interpreter
            if (e.getCause() instanceof InterpreterException && e.getCause().getCause() instanceof ArithmeticException) {
                throw (ArithmeticException) e.getCause().getCause();
            }
            // Any failure other than the nested arithmetic case is logged and rethrown unchecked
            // with the original exception as its cause.
            logger.error("evaluateExpression error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins tokens with one space between neighbours, except that nothing is inserted after a
     * FUNCTION token so the name stays attached to what follows, and each comma is followed by a
     * space; the loop ends when the lexer returns null and the final trim drops a space left after
     * a trailing comma.
     */
    public static String formatExpression(String expr){
        Lexer lexer = new Lexer(expr);
        StringBuilder formatted = new StringBuilder();

        Token prevToken = null;
        Token token;
        while ((token = lexer.nextToken()) != null) {
            String tokenValue = token.getValue();
            TokenType tokenType = token.getType();

            // The comma branch differs only by its trailing space, which also stops addToken from
            // inserting a second space before the next token.
            if (tokenType == TokenType.COMMA) {
                addToken(formatted, tokenValue, prevToken);
                formatted.append(" ");
            } else {
                addToken(formatted, tokenValue, prevToken);
            }

            prevToken = token;
        }

        return formatted.toString().trim();
    }

    /**
     * A separating space is added only when the builder is non-empty, its last character is not
     * whitespace and the previous token is not a function name, so the first token never gets a
     * leading space.
     */
    private static void addToken(StringBuilder sb, String token,Token prevToken) {

        if (sb.length() > 0 && prevToken != null
                && !Character.isWhitespace(sb.charAt(sb.length() - 1))
                && prevToken.getType() != TokenType.FUNCTION) {
            sb.append(" ");
        }

        sb.append(token);
    }

    public static boolean containsOffSetFunction(ExpressionNode expressionNode){
        return !getOffSetFunction(expressionNode).isEmpty();
    }

    /**
     * Null input yields an empty set; functions are matched by the exact name in
     * FunctionRegistry.FUNCTION_OFFSET, and collecting into a set means nodes equal under
     * FunctionNode's equals are counted once.
     */
    public static Set<FunctionNode> getOffSetFunction(ExpressionNode expressionNode){
        return Optional.ofNullable(expressionNode).map(w -> w.getNodesByFilter(t -> t instanceof FunctionNode && FunctionRegistry.FUNCTION_OFFSET.equals(((FunctionNode) t).getFunctionName())))
                .orElseGet(Collections::emptySet).stream().map(t -> (FunctionNode) t).collect(Collectors.toSet());
    }

    /**
     * Each top-level call gets a fresh map, which nested calls share so that names already
     * resolved are skipped by findVarNode.
     */
    public static ExpressionNode recurseParseToBase(String expr, Long systemId) {
        Map<String, ExpressionNode> allVarNodeMap = new HashMap<>(16);
        return doRecurseParseToBase(expr, systemId, allVarNodeMap);
    }
    /**
     * Works level by level: gather the formula's variables not yet in the map, load their records
     * in one query by system and number, resolve each one, and repeat with the variables queued
     * from composite formulas until a pass queues none.
     */
    private static ExpressionNode doRecurseParseToBase(String expr, Long systemId, Map<String, ExpressionNode> allVarNodeMap){
        ExpressionNode rootNode = parseExpressionOriginalNode(expr);
        Set<VariableNode> levelSet = new HashSet<>(16);
        findVarNode(rootNode, allVarNodeMap, levelSet);
        do {
            Set<VariableNode> nodeSet = levelSet;
            levelSet = new HashSet<>(16);
            Set<String> varis = nodeSet.stream().map(VariableNode::getName).collect(Collectors.toSet());
            // Collectors.toMap throws IllegalStateException if two records of the system share the
            // same number.
            Map<String, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex", new QFilter[]{new QFilter("system", "=", systemId), new QFilter("number", "in", varis)})
                    .values().stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
            for (String var : varis) {
                DynamicObject index = indexMap.get(var);
                // One unknown index number abandons this whole formula and returns a zero
                // constant, discarding anything resolved so far at this level.
                if (null == index) {
                    logger.warn("index {} not exist", var);
                    return new ConstantNode(BigDecimal.ZERO);
                }
                // Only the elementary and composite categories get a map entry; a variable of any
                // other category keeps its original VariableNode in buildTreeNode.
                String category = index.getString("category");
                if (FAFIndexCategoryEnum.ELEMENTARY.getCode().equals(category)) {
                    allVarNodeMap.put(var, new VariableNode(var));
                } else if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)) {
                    String indexFormula = index.getString("indexformula");
                    // The composite formula is parsed twice: once to queue its unresolved
                    // variables for the next pass, and once inside the recursive call that builds
                    // its expanded tree.
                    findVarNode(parseExpressionOriginalNode(indexFormula), allVarNodeMap, levelSet);
                    allVarNodeMap.put(var, doRecurseParseToBase(indexFormula, systemId, allVarNodeMap));
                }
            }
        } while (!levelSet.isEmpty());
        // Example: with A composite "B * 2" and B elementary, the map holds B -> B and A -> B * 2,
        // so "A + 1" becomes (B * 2) + 1.
        return buildTreeNode(rootNode, allVarNodeMap);
    }
    /**
     * Adds to nodeSet each VariableNode whose name has no map entry yet, following operator
     * operands and function arguments; null nodes and null argument lists are skipped.
     */
    private static void findVarNode(ExpressionNode node, Map<String, ExpressionNode> childNodeMap, Set<VariableNode> nodeSet) {
        if (null == node) {
            return;
        }
        if (node instanceof VariableNode) {
            VariableNode variableNode = (VariableNode) node;
            if (!childNodeMap.containsKey(variableNode.getName())) {
                nodeSet.add(variableNode);
            }

        } else if (node instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) node;
            findVarNode(operatorNode.getLeft(), childNodeMap, nodeSet);
            findVarNode(operatorNode.getRight(), childNodeMap, nodeSet);
        } else if (node instanceof FunctionNode) {
            FunctionNode functionNode = (FunctionNode) node;
            Optional.ofNullable(functionNode.getArguments())
                    .ifPresent(t ->
                        t.forEach(w -> findVarNode(w, childNodeMap, nodeSet))
                    );
        }
    }
    /**
     * Replaces each variable by its map entry, or keeps it when there is none, and rewrites
     * operator and function children in place; the same root object is returned unless the root is
     * itself a variable, so callers must use the returned node.
     */
    public static ExpressionNode buildTreeNode(ExpressionNode node, Map<String, ExpressionNode> allNodeMap){
        if (node instanceof VariableNode) {
            VariableNode variableNode = (VariableNode) node;
            return allNodeMap.getOrDefault(variableNode.getName(), variableNode);
        } else if (node instanceof OperatorNode){
            OperatorNode operatorNode = (OperatorNode) node;
            operatorNode.setLeft(buildTreeNode(operatorNode.getLeft(), allNodeMap));
            operatorNode.setRight(buildTreeNode(operatorNode.getRight(), allNodeMap));
        } else if (node instanceof FunctionNode) {
            FunctionNode functionNode = (FunctionNode) node;
            if (null != functionNode.getArguments()) {
                 // The argument list is rebuilt rather than edited so that a substituted subtree
                 // can take a variable's slot.
                 List<ExpressionNode> args = functionNode.getArguments().stream().map(t -> buildTreeNode(t, allNodeMap)).collect(Collectors.toList());
                functionNode.setArguments(args);
            }
        }
        return node;
    }
}
