// Stand-in for the Kingdee Cosmic platform's ServiceFactory (kd.bos.service): platform services by interface, registered in this process.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.MemoryLogService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ILogService.class, new MemoryLogService());
    }

    public static <T> void register(Class<T> serviceClass, T service) {
        SERVICES.put(serviceClass, service);
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new IllegalStateException("No platform service registered for " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }
}
