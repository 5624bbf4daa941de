// Stand-in for the Kingdee platform's DispatchServiceHelper: calls another app's service. The replacement of
// service S of app A is the class kd.bos.host.service.A.S in stubs/; an unknown service or method fails.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        Class<?> service;
        try {
            // Unlike the platform, which routes the call to the service that the cloud and app
            // register, this stub uses cloudId only in the error message and looks up a local
            // class by appId and serviceName.
            service = Class.forName("kd.bos.host.service." + appId + "." + serviceName);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format("service %s.%s.%s not found", cloudId, appId, serviceName));
        }
        for (Method m : service.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : service.newInstance();
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(t.getMessage());
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException(String.format("method %s of service %s.%s not found", methodName, appId, serviceName));
    }
}
