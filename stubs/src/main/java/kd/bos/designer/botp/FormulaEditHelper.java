// Stand-in for the Kingdee Cosmic platform's BOTP FormulaEditHelper: edits the expression field of a formula editor.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    private FormulaEditHelper() {
    }

    /** Adds the text (e.g. an operator of the button clicked) to the end of the expression field. */
    public static void insertExpression(IFormView view, String buttonKey, String expressionField, String text) {
        Object old = view.getModel().getValue(expressionField);
        String expression = old == null ? "" : old.toString();
        view.getModel().setValue(expressionField, expression.isEmpty() ? text : expression + " " + text);
    }
}
