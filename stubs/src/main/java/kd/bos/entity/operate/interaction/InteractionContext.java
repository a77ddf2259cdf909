// Stand-in for the Kingdee Cosmic platform's InteractionContext: parameters an operation hands back to its form.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {

    private final Map<String, String> custShowParameter = new HashMap<>();

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
