// Stand-in for the Kingdee Cosmic platform's OperateOption: named string variables of one operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("OperateOption has no variable " + name);
        }
        return variables.get(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
