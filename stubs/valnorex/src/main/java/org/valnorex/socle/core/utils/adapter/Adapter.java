/*
 * Stand-in for the ENT platform's Adapter (outside code that no registry serves): maps a list of
 * beans onto new beans of another class by copying the same-named properties (readable on the
 * source, writable on the target, of a compatible type).
 */
package org.valnorex.socle.core.utils.adapter;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Adapter {

    private static final Map<Class<?>, Class<?>> ENVELOPPES = new HashMap<Class<?>, Class<?>>();

    static {
        ENVELOPPES.put(boolean.class, Boolean.class);
        ENVELOPPES.put(int.class, Integer.class);
        ENVELOPPES.put(long.class, Long.class);
        ENVELOPPES.put(double.class, Double.class);
        ENVELOPPES.put(float.class, Float.class);
        ENVELOPPES.put(short.class, Short.class);
        ENVELOPPES.put(byte.class, Byte.class);
        ENVELOPPES.put(char.class, Character.class);
    }

    public <T> List<T> mapToList(List<?> sources, Class<T> classeCible) {
        List<T> cibles = new ArrayList<T>();
        try {
            for (Object source : sources) {
                T cible = classeCible.newInstance();
                Map<String, PropertyDescriptor> lectures = new HashMap<String, PropertyDescriptor>();
                for (PropertyDescriptor pd : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
                    if (pd.getReadMethod() != null) {
                        lectures.put(pd.getName(), pd);
                    }
                }
                for (PropertyDescriptor pd : Introspector.getBeanInfo(classeCible).getPropertyDescriptors()) {
                    Method ecriture = pd.getWriteMethod();
                    PropertyDescriptor lecture = lectures.get(pd.getName());
                    if (ecriture != null && lecture != null
                            && envelopper(pd.getPropertyType()).isAssignableFrom(envelopper(lecture.getPropertyType()))) {
                        Object valeur = lecture.getReadMethod().invoke(source);
                        if (valeur != null || !pd.getPropertyType().isPrimitive()) {
                            ecriture.invoke(cible, valeur);
                        }
                    }
                }
                cibles.add(cible);
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return cibles;
    }

    private static Class<?> envelopper(Class<?> type) {
        Class<?> enveloppe = ENVELOPPES.get(type);
        return enveloppe != null ? enveloppe : type;
    }
}
