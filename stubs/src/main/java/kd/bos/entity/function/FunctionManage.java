// Stand-in for the Kingdee Cosmic platform's FunctionManage: the registry of user-defined formula functions by name.
package kd.bos.entity.function;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.formula.ExpressionContext;

public class FunctionManage {

    private static volatile FunctionManage instance;

    private final Map<String, BOSUDFunction> funcMap = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    private FunctionManage() {
        register(new ContextFunction("TODAY", null) {
            @Override
            public Object call(Object... params) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTime();
            }
        });
        register(new ContextFunction("NOW", null) {
            @Override
            public Object call(Object... params) {
                return new Date();
            }
        });
        register(new ContextFunction("CURRENTUSERID", null) {
            @Override
            public Object call(Object... params) {
                RequestContext rc = RequestContext.get();
                return rc == null ? 0L : rc.getCurrUserId();
            }
        });
        register(new ContextFunction("GETFIELDVALUE", null) {
            @Override
            public Object call(Object... params) {
                return getContext() == null || params.length == 0 ? null : getContext().getValue(String.valueOf(params[0]));
            }
        });
    }

    public static FunctionManage get() {
        if (instance == null) {
            synchronized (FunctionManage.class) {
                if (instance == null) {
                    instance = new FunctionManage();
                }
            }
        }
        return instance;
    }

    /** Function name -> function (names are case-insensitive). */
    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }

    public void register(BOSUDFunction function) {
        funcMap.put(function.getName(), function);
    }

    /** A function that may read its expression context; getInstance binds a copy to the context. */
    private abstract static class ContextFunction implements BOSUDFunction, Cloneable {
        private final String name;
        private ExpressionContext context;

        ContextFunction(String name, ExpressionContext context) {
            this.name = name;
            this.context = context;
        }

        @Override
        public String getName() {
            return name;
        }

        ExpressionContext getContext() {
            return context;
        }

        @Override
        public BOSUDFunction getInstance(ExpressionContext context) {
            try {
                ContextFunction copy = (ContextFunction) clone();
                copy.context = context;
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
