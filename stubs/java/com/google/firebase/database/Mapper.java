/*
 * Converts between app objects and the plain values the in-process tree keeps, and supplies the
 * key and value orderings that its maps and sorted children use. toPlain drops nulls and empty
 * maps and turns whole doubles under 1e15 into longs. fromPlain follows a declared type, filling
 * public fields by reflection and throwing DatabaseException when a value does not fit.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Realtime Database stand-in: turns objects into the server's plain values (maps,
 * strings, longs, doubles, booleans) and back, by public fields as Firebase maps them, and orders
 * keys and values as Firebase does.
 */
class Mapper {

    /** Keys that are 32-bit integers come first, in number order; then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static Integer intKey(String key) {
        if (!key.matches("-?[0-9]{1,10}")) return null;
        long l = Long.parseLong(key);
        return l == (int) l ? (int) l : null;
    }

    /** Firebase value order: missing, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra - rb;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    /** Public non-static fields by name; a subclass field hides a superclass one. */
    static Map<String, Field> fields(Class<?> c) {
        // Only public fields are mapped. Firebase's own mapper also reads public getters, writes
        // through setters and honours @Exclude and @PropertyName, none of which this stub sees.
        Map<String, Field> fields = new LinkedHashMap<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !fields.containsKey(f.getName())) {
                    fields.put(f.getName(), f);
                }
            }
        }
        return fields;
    }

    /** A plain value as the server keeps it; null for null and for an empty map. */
    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return (long) d;
            return d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        Map<String, Object> out = new TreeMap<>(KEYS);
        try {
            if (o instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) o;
                if ("timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
                for (Map.Entry<?, ?> e : m.entrySet()) put(out, String.valueOf(e.getKey()), e.getValue());
            } else if (o instanceof Collection || o.getClass().isArray()) {
                // Arrays are stored like lists here, whereas Firebase throws a DatabaseException
                // for arrays and asks for a List instead.
                List<?> list = o instanceof Collection ? new ArrayList<>((Collection<?>) o)
                        : Arrays.asList(box(o));
                for (int i = 0; i < list.size(); i++) put(out, String.valueOf(i), list.get(i));
            } else {
                for (Field f : fields(o.getClass()).values()) put(out, f.getName(), f.get(o));
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Could not read " + o.getClass().getName(), e);
        }
        return out.isEmpty() ? null : out;
    }

    private static Object[] box(Object array) {
        Object[] out = new Object[Array.getLength(array)];
        for (int i = 0; i < out.length; i++) out[i] = Array.get(array, i);
        return out;
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) out.put(key, plain);
    }

    /** A plain value as an object of the given type; unknown keys are skipped. */
    static Object fromPlain(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = raw(type);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            return check(v, c == String.class ? String.class : Boolean.class);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            Number n = (Number) check(v, Number.class);
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            return n;
        }
        if (c.isEnum()) return enumValue(c, (String) check(v, String.class));
        if (c == Object.class && !(v instanceof Map)) return v;
        Map<?, ?> m = (Map<?, ?>) check(v, Map.class);
        if (c == Object.class || Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put((String) e.getKey(), fromPlain(e.getValue(), typeArg(type, 1)));
            }
            return out;
        }
        if (c.isArray() || Collection.class.isAssignableFrom(c)) {
            Type element = c.isArray() ? c.getComponentType() : typeArg(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object o : m.values()) list.add(fromPlain(o, element));
            if (!c.isArray()) return list;
            // Array targets are filled here, where Firebase refuses to convert to arrays.
            Object array = Array.newInstance(c.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) Array.set(array, i, list.get(i));
            return array;
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object o = constructor.newInstance();
            Map<String, Field> fields = fields(c);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Field f = fields.get(e.getKey());
                if (f != null) f.set(o, fromPlain(e.getValue(), f.getGenericType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not make a " + c.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Object check(Object v, Class<?> c) {
        if (!c.isInstance(v)) {
            throw new DatabaseException("Failed to convert a value of type "
                    + v.getClass().getName() + " to " + c.getSimpleName());
        }
        return v;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (!(t instanceof ParameterizedType)) return Object.class;
        Type[] args = ((ParameterizedType) t).getActualTypeArguments();
        return args[Math.min(i, args.length - 1)];
    }
}
