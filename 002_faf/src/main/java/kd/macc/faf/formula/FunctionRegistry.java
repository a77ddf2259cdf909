/*
 * Maps function names to handler objects in a static table filled once at class load with the
 * power and offset handlers. Lookups are exact and case-sensitive: getHandler throws a
 * LogicErrorException for any other name, while isSupportedFunction returns the same check as a
 * boolean.
 */
package kd.macc.faf.formula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.faf.formula.exception.LogicErrorException;
import kd.macc.faf.formula.function.FunctionHandler;
import kd.macc.faf.formula.function.OffsetFunctionHandler;
import kd.macc.faf.formula.function.PowerFunctionHandler;

public class FunctionRegistry {
    /**
     * ConcurrentHashMap rejects null keys, so a null function name makes both lookups throw
     * NullPointerException instead.
     */
    private static final Map<String, FunctionHandler> HANDLERS = new ConcurrentHashMap<>();

    public static final String FUNCTION_POWER = "power";
    public static final String FUNCTION_OFFSET = "offset";

    static {
        HANDLERS.put(FUNCTION_POWER, new PowerFunctionHandler());
        HANDLERS.put(FUNCTION_OFFSET, new OffsetFunctionHandler());
    }

    public static FunctionHandler getHandler(String functionName) {
        FunctionHandler handler = HANDLERS.get(functionName);
        if (handler == null) {
            throw new LogicErrorException(0, 0, "Unsupported function: " + functionName);
        }
        return handler;
    }

    public static boolean isSupportedFunction(String functionName) {
        return HANDLERS.containsKey(functionName);
    }
}
