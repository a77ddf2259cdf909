// Stand-in for the Kingdee Cosmic platform's DispatchServiceHelper: calls another app's microservice, here a service object registered by the start or a test, through reflection;
// this app's own services (cloud "macc", app "faf") are resolved by the app's ServiceFactory, looked up by class name as the platform does.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final String FAF_APP = "macc/faf/";
    private static final String FAF_SERVICE_FACTORY = "kd.macc.faf.servicehelper.ServiceFactory";

    private DispatchServiceHelper() {
    }

    /** Registers the object that answers the named service of an app (cloud/app/service). */
    public static void registerService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    /** Registers the object that answers a platform (BOS) service of an app. */
    public static void registerBOSService(String appId, String serviceName, Object service) {
        SERVICES.put(key("bos", appId, serviceName), service);
    }

    public static void clearServices() {
        SERVICES.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(key(cloudId, appId, serviceName), methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return invoke(key("bos", appId, serviceName), methodName, params);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    private static Object invoke(String serviceKey, String methodName, Object[] params) {
        Object service = SERVICES.get(serviceKey);
        if (service == null && serviceKey.startsWith(FAF_APP)) {
            service = fafService(serviceKey.substring(FAF_APP.length()));
        }
        if (service == null) {
            throw new KDException(new ErrorCode("bos.mservice.notfound", "microservice not available: %s"), serviceKey);
        }
        Object[] args = params == null ? new Object[0] : params;
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(new ErrorCode("bos.mservice.nomethod", "microservice %s has no method %s for %s arguments"),
                    serviceKey, methodName, args.length);
        }
        try {
            method.setAccessible(true);
            return method.invoke(service, narrow(method.getParameterTypes(), args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException(cause, new ErrorCode("bos.mservice.error", "%s"), String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("bos.mservice.error", "%s"), e.getMessage());
        }
    }

    private static Object fafService(String serviceName) {
        try {
            return Class.forName(FAF_SERVICE_FACTORY).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDException(e.getCause(), new ErrorCode("bos.mservice.error", "%s"), String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = wrap(types[i]);
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!type.isInstance(args[i]) && !(type == Integer.class && args[i] instanceof Long)) {
                return false;
            }
        }
        return true;
    }

    /** A whole number comes as a long (as from JSON); an int parameter gets it as an int. */
    private static Object[] narrow(Class<?>[] types, Object[] args) {
        Object[] narrowed = args.clone();
        for (int i = 0; i < types.length; i++) {
            if (wrap(types[i]) == Integer.class && narrowed[i] instanceof Long) {
                narrowed[i] = Math.toIntExact((Long) narrowed[i]);
            }
        }
        return narrowed;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
