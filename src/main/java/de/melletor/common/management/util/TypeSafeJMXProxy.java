package de.melletor.common.management.util;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Creates MBean proxies only for MBeans that offer every method of the proxied interface, so a
 * mismatch shows up at creation instead of on the first call.
 */
public class TypeSafeJMXProxy {

    /**
     * Static access only.
     */
    private TypeSafeJMXProxy() {
    }

    /**
     * Methods are matched as the MBean proxy calls them: getX() and isX() read attribute X, setX(v)
     * writes it, and every other method is an operation of the same name and parameter types.
     *
     * @return a proxy of interfaceClass whose calls go to the MBean registered under objectName
     * @throws javax.management.InstanceNotFoundException if no MBean is registered under objectName
     * @throws NoSuchMethodException if the MBean does not offer a method of interfaceClass
     * @throws JMException if the MBean information cannot be read
     * @throws IOException if the connection fails
     */
    public static <T> T newProxyInstance(MBeanServerConnection connection, ObjectName objectName, Class<T> interfaceClass)
            throws JMException, IOException, NoSuchMethodException {
        MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);
        for (Method method : interfaceClass.getMethods()) {
            if (!isOffered(mbeanInfo, method)) {
                throw new NoSuchMethodException(objectName + " does not offer " + method);
            }
        }
        return JMX.newMBeanProxy(connection, objectName, interfaceClass);
    }

    private static boolean isOffered(MBeanInfo mbeanInfo, Method method) {
        String name = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        for (MBeanAttributeInfo attribute : mbeanInfo.getAttributes()) {
            if (parameterTypes.length == 0 && attribute.isReadable() && attribute.getType().equals(returnType.getName())
                    && name.equals((attribute.isIs() ? "is" : "get") + attribute.getName())) {
                return true;
            }
            if (parameterTypes.length == 1 && returnType == void.class && attribute.isWritable()
                    && attribute.getType().equals(parameterTypes[0].getName()) && name.equals("set" + attribute.getName())) {
                return true;
            }
        }
        for (MBeanOperationInfo operation : mbeanInfo.getOperations()) {
            MBeanParameterInfo[] signature = operation.getSignature();
            if (operation.getName().equals(name) && signature.length == parameterTypes.length) {
                boolean sameTypes = true;
                for (int i = 0; i < signature.length; i++) {
                    sameTypes &= signature[i].getType().equals(parameterTypes[i].getName());
                }
                if (sameTypes) {
                    return true;
                }
            }
        }
        return false;
    }
}
