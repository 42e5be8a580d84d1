/*
 * Converts objects to stored values and back by reading and writing every declared field directly.
 * Firestore's own mapper instead uses public fields and public getters and setters, so private
 * fields without accessors are stored here but not by Firestore. Its output maps keep field
 * declaration order.
 */
package com.google.firebase.internal;

import com.google.firebase.Timestamp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the Firebase stand-ins (stubs/): turns the app's objects into the plain values the
 * databases store (String, Boolean, Long, Double, Timestamp, Map, List) and back, by their
 * fields, as the SDKs map classes. A field's stored name is its @PropertyName (on the field or its
 * getter) or its own name; @Exclude, static and transient fields are left out.
 */
public final class ObjectMapper {

    private ObjectMapper() {
    }

    /** The plain value of an object; values that pass keep stay as they are. */
    public static Object toPlain(Object value, java.util.function.Predicate<Object> keep) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (keep != null && keep.test(value)) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        // Characters become one-letter strings here, while Firestore refuses to serialize char
        // values.
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Any key is turned into text here; Firestore throws for maps whose keys are not
            // strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue(), keep));
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Iterable<?>) value) list.add(toPlain(o, keep));
            return list;
        }
        // Arrays are stored as lists here, while Firestore refuses arrays and asks for Lists.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) list.add(toPlain(Array.get(value, i), keep));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field f : fields(value.getClass())) map.put(propertyName(f), toPlain(get(f, value), keep));
        return map;
    }

    /** An object of the given type made from a plain value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T fromPlain(Object plain, Type type) {
        Class<?> raw = raw(type);
        if (plain == null) {
            if (!raw.isPrimitive()) return null;
            plain = raw == boolean.class ? Boolean.FALSE : (Object) 0L;
        }
        if (raw == Object.class) return (T) plain;
        if (raw == String.class) return (T) String.valueOf(plain);
        if (raw == boolean.class || raw == Boolean.class) return (T) plain;
        if (Number.class.isAssignableFrom(box(raw))) return (T) number((Number) plain, box(raw));
        if (raw.isEnum()) return (T) Enum.valueOf((Class) raw, (String) plain);
        if (raw == Timestamp.class) return (T) (plain instanceof Date ? new Timestamp((Date) plain) : plain);
        if (raw == Date.class)
            return (T) (plain instanceof Timestamp ? ((Timestamp) plain).toDate()
                    : plain instanceof Number ? new Date(((Number) plain).longValue()) : plain);
        if (raw.isInstance(plain) && !(plain instanceof Map) && !(plain instanceof Collection)) return (T) plain;
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            Collection<?> items = plain instanceof Map ? new TreeMap<>((Map) plain).values() : (Collection<?>) plain;
            Type itemType = raw.isArray() ? component(type) : argument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object o : items) list.add(fromPlain(o, itemType));
            if (raw.isArray()) {
                Object array = Array.newInstance(raw.getComponentType(), list.size());
                for (int i = 0; i < list.size(); i++) Array.set(array, i, list.get(i));
                return (T) array;
            }
            Collection<Object> out = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                    ? (Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>())
                    : (Collection<Object>) newInstance(raw);
            out.addAll(list);
            return (T) out;
        }
        Map<Object, Object> source = new LinkedHashMap<>();
        if (plain instanceof List)
            for (int i = 0; i < ((List<?>) plain).size(); i++) source.put(String.valueOf(i), ((List<?>) plain).get(i));
        else
            source.putAll((Map<?, ?>) plain);
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> out = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                    ? new LinkedHashMap<>() : (Map<Object, Object>) newInstance(raw);
            Type keyType = argument(type, 0), valueType = argument(type, 1);
            for (Map.Entry<?, ?> e : source.entrySet()) {
                if (e.getValue() == null) continue;
                // Keys that are neither Object nor String are parsed as whole numbers here;
                // Firestore only maps string keys.
                Object key = raw(keyType) == Object.class || raw(keyType) == String.class ? e.getKey()
                        : fromPlain(Long.valueOf(String.valueOf(e.getKey())), keyType);
                out.put(key, fromPlain(e.getValue(), valueType));
            }
            return (T) out;
        }
        Object object = newInstance(raw);
        for (Field f : fields(raw)) {
            String name = propertyName(f);
            if (source.containsKey(name)) set(f, object, fromPlain(source.get(name), f.getGenericType()));
        }
        return (T) object;
    }

    private static Number number(Number n, Class<?> boxed) {
        // intValue wraps silently, so a stored long of 3000000000 gives -1294967296, whereas
        // Firestore throws for numbers outside the 32-bit range.
        if (boxed == Integer.class) return n.intValue();
        if (boxed == Long.class) return n.longValue();
        if (boxed == Double.class) return n.doubleValue();
        if (boxed == Float.class) return n.floatValue();
        if (boxed == Short.class) return n.shortValue();
        if (boxed == Byte.class) return n.byteValue();
        return n;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return c == boolean.class ? Boolean.class : Character.class;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return raw(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof GenericArrayType) return Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        return Object.class;
    }

    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Type component(Type type) {
        return type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
                : ((Class<?>) type).getComponentType();
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " does not define a no-argument constructor.", e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && !c.getName().startsWith("java.") && !c.getName().startsWith("android.");
             c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || annotation(f.getAnnotations(), "Exclude") != null
                        || annotation(getter(f), "Exclude") != null)
                    continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Annotation[] getter(Field f) {
        String cap = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
        for (String name : new String[]{"get" + cap, "is" + cap, f.getName()}) {
            try {
                Method m = f.getDeclaringClass().getDeclaredMethod(name);
                return m.getAnnotations();
            } catch (NoSuchMethodException ignored) {
                // try the next form
            }
        }
        return new Annotation[0];
    }

    private static Annotation annotation(Annotation[] annotations, String simpleName) {
        for (Annotation a : annotations) {
            Class<?> t = a.annotationType();
            if (t.getSimpleName().equals(simpleName) && t.getName().startsWith("com.google.firebase.")) return a;
        }
        return null;
    }

    private static String propertyName(Field f) {
        Annotation a = annotation(f.getAnnotations(), "PropertyName");
        if (a == null) a = annotation(getter(f), "PropertyName");
        if (a == null) return f.getName();
        try {
            return (String) a.annotationType().getMethod("value").invoke(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
