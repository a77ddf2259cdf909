// Stand-in for the Kingdee Cosmic platform's FunctionTypes: the functions a formula editor offers, and their XML for the client.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FunctionTypes {

    /** the excel-formula functions built into kd.bos.formula.FormulaEngine */
    private static final List<String> BUILT_IN = Arrays.asList("IF", "AND", "OR", "NOT", "ISNULL", "ABS", "ROUND", "MAX",
            "MIN", "SUM", "LEN", "LEFT", "RIGHT", "MID", "UPPER", "LOWER", "TRIM", "CONCAT");

    private final List<String[]> functions = new ArrayList<>();

    /** The built-in functions ("common") and the registered user-defined ones ("udf"). */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        for (String name : BUILT_IN) {
            types.functions.add(new String[] {name, "common"});
        }
        for (String name : FunctionManage.get().getFuncMap().keySet()) {
            types.functions.add(new String[] {name, "udf"});
        }
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (String[] f : types.functions) {
            sb.append("<FunctionType Name=\"").append(escape(f[0])).append("\" Category=\"").append(escape(f[1])).append("\"/>");
        }
        return sb.append("</FunctionTypes>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
