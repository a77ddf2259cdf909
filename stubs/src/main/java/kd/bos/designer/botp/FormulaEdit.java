// Stand-in for the Kingdee Cosmic platform's BOTP FormulaEdit: the form plug-in of the formula editor (expression field
// "fexpression" over the fields of the custom parameter "treenodes"); checks and translates the expression.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin {

    /** The expression the user edits. */
    public static final String FIELD_EXPRESSION = "fexpression";
    /** Its description. */
    public static final String FIELD_DESCRIPTION = "fexprdesc";

    /** A quoted text (left as it is) or a field name (group 1). */
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)");

    /** The editor's buttons: OK and the operators it inserts into the expression. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btnnotequal");
    }

    /** The formula of its JSON (a new one when there is none). */
    protected CRFormula deserialize(String json) {
        if (StringUtils.isBlank(json)) {
            return new CRFormula();
        }
        CRFormula formula = SerializationUtils.fromJsonString(json, CRFormula.class);
        return formula == null ? new CRFormula() : formula;
    }

    /** Shows the formula in the editor. */
    protected void setFormulaObj(CRFormula formula) {
        this.getModel().setValue(FIELD_EXPRESSION, formula.getExpression());
        this.getModel().setValue(FIELD_DESCRIPTION, formula.getExprDesc());
    }

    /** Takes the editor's expression and description into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) this.getModel().getValue(FIELD_EXPRESSION));
        formula.setExprDesc((String) this.getModel().getValue(FIELD_DESCRIPTION));
    }

    /**
     * Checks the expression: it must parse, and every variable must be a field offered in "treenodes".
     * Throws with the parser's message otherwise; a blank expression is nothing to check.
     */
    protected void tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return;
        }
        Map<String, String> fields = getFieldCaptions();
        for (String variable : FormulaEngine.extractVariables(expression)) {
            if (!fields.isEmpty() && !fields.containsKey(variable)) {
                throw new RunFormulaException("unknown field: " + variable);
            }
        }
    }

    /** The expression with each field replaced by its caption. */
    protected String tranFormula(CRFormula formula) {
        String expression = formula.getExpression();
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        Map<String, String> fields = getFieldCaptions();
        Matcher m = TOKEN.matcher(expression);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String caption = m.group(1) == null ? null : fields.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(caption == null ? m.group() : caption));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Field id -> caption ("parent.child" for the properties of a reference field) of the tree "treenodes". */
    private Map<String, String> getFieldCaptions() {
        Map<String, String> fields = new LinkedHashMap<>();
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isBlank(json)) {
            return fields;
        }
        TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
        TreeNode head = root.getTreeNode("billhead");
        collect(head == null ? root : head, null, fields);
        return fields;
    }

    private static void collect(TreeNode parent, String parentCaption, Map<String, String> fields) {
        if (parent.getChildren() == null) {
            return;
        }
        for (TreeNode node : parent.getChildren()) {
            String caption = parentCaption == null ? node.getText() : parentCaption + "." + node.getText();
            fields.put(node.getId(), caption);
            collect(node, caption, fields);
        }
    }
}
