// Part of the stand-in for Firebase Realtime Database (see FirebaseDatabase.java): maps the
// app's values to the stored tree and back, by the rules the real SDK's class mapper follows -
// String/Boolean/int/long/float/double leaves, enums by name, Maps with String keys, Lists as
// children "0", "1", ...; any other object by its public getters (getX/isX -> "x") and public
// fields; read back through a no-argument constructor and setters or fields of those properties.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns app values into a tree of String, Long, Double and Boolean leaves under TreeMaps ordered
 * by KEY_ORDER, dropping null children and giving null for a map left empty. toPlain then turns
 * such a tree into HashMaps, or into Lists where the keys are indexes, and convert maps that plain
 * form onto a requested type by reflection. convert expects toPlain's output, because a List
 * target demands a List and a bean target demands a Map. The getters, setters and fields of each
 * class are looked up once and cached in MAPPERS, which all threads share. Nesting deeper than 500
 * levels makes toTree throw instead of recursing without end on an object cycle.
 */
final class ClassMapper {
    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, BeanMapper> MAPPERS = new ConcurrentHashMap<>();

    /** Children order: keys that are 32-bit integers first, by value; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            int cmp = ia.compareTo(ib);
            if (cmp == 0) {
                cmp = Integer.compare(a.length(), b.length());
            }
            return cmp != 0 ? cmp : a.compareTo(b);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private ClassMapper() {
    }

    static Map<String, Object> newChildren() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ---- app value -> tree ----

    /** A leaf (String, Long, Double, Boolean), a key-ordered Map of children, or null for no data. */
    static Object toTree(Object value) {
        return toTree(value, 0);
    }

    private static Object toTree(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DatabaseException("Exceeded maximum depth of " + MAX_DEPTH
                    + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Stored as the server keeps JSON numbers: a whole number comes back as a long.
            return d == Math.rint(d) && Math.abs(d) < 0x1p53 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            throw new DatabaseException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> children = newChildren();
        if (value instanceof Collection) {
            if (!(value instanceof List)) {
                throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
            }
            int index = 0;
            for (Object item : (List<?>) value) {
                putChild(children, String.valueOf(index++), toTree(item, depth + 1));
            }
        } else {
            Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : mapperFor(value.getClass()).serialize(value);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                FirebaseDatabase.validateKey(key);
                putChild(children, key, toTree(entry.getValue(), depth + 1));
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object node) {
        if (node != null) {
            children.put(key, node);
        }
    }

    // ---- tree -> plain values ----

    /** Maps become HashMaps, except children keyed 0..n (no more than half missing), which become a List. */
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<?, ?> children = (Map<?, ?>) tree;
        Map<String, Object> result = new HashMap<>();
        boolean allIndexes = true;
        int maxIndex = -1;
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            String key = (String) entry.getKey();
            result.put(key, toPlain(entry.getValue()));
            Integer index = key.length() > 1 && key.charAt(0) == '0' ? null : intKey(key);
            if (index == null || index < 0) {
                allIndexes = false;
            } else {
                maxIndex = Math.max(maxIndex, index);
            }
        }
        if (allIndexes && maxIndex < 2 * children.size()) {
            List<Object> list = new ArrayList<>(maxIndex + 1);
            for (int i = 0; i <= maxIndex; i++) {
                list.add(result.get(String.valueOf(i)));
            }
            return list;
        }
        return result;
    }

    // ---- plain values -> app type ----

    @SuppressWarnings("unchecked")
    static <T> T convert(Object plain, Class<T> type) {
        return (T) deserialize(plain, type, Collections.emptyMap());
    }

    private static Object deserialize(Object o, Type type, Map<TypeVariable<?>, Type> typeArgs) {
        if (o == null) {
            return null;
        }
        if (type instanceof TypeVariable) {
            Type actual = typeArgs.get(type);
            if (actual == null) {
                throw new DatabaseException("Could not deduce type of " + type);
            }
            return deserialize(o, actual, typeArgs);
        }
        if (type instanceof WildcardType) {
            throw new DatabaseException("Generic wildcard types are not supported");
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Generic Arrays are not supported, please use Lists instead");
        }
        if (type instanceof ParameterizedType) {
            return deserializeParameterized(o, (ParameterizedType) type, typeArgs);
        }
        Class<?> clazz = (Class<?>) type;
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || clazz == Boolean.class
                || clazz == Character.class) {
            return deserializePrimitive(o, clazz);
        }
        if (clazz == String.class) {
            if (!(o instanceof String)) {
                throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to String");
            }
            return o;
        }
        if (clazz.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (clazz.getTypeParameters().length > 0) {
            throw new DatabaseException("Class " + clazz.getName()
                    + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        if (clazz == Object.class) {
            return o;
        }
        if (clazz.isEnum()) {
            if (!(o instanceof String)) {
                throw new DatabaseException("Expected a String while deserializing to enum " + clazz
                        + " but got a " + o.getClass());
            }
            for (Object constant : clazz.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(o)) {
                    return constant;
                }
            }
            throw new DatabaseException("Could not find enum value of " + clazz.getName() + " for value \"" + o + "\"");
        }
        return mapperFor(clazz).fill(expectMap(o), Collections.emptyMap());
    }

    private static Object deserializeParameterized(Object o, ParameterizedType type, Map<TypeVariable<?>, Type> typeArgs) {
        Class<?> raw = (Class<?>) type.getRawType();
        Type[] args = type.getActualTypeArguments();
        if (List.class.isAssignableFrom(raw)) {
            if (!(o instanceof List)) {
                throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
            }
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(deserialize(item, args[0], typeArgs));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!args[0].equals(String.class)) {
                throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
            }
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : expectMap(o).entrySet()) {
                result.put(entry.getKey(), deserialize(entry.getValue(), args[1], typeArgs));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            throw new DatabaseException("Collections are not supported, please use Lists instead");
        }
        Map<TypeVariable<?>, Type> beanTypeArgs = new HashMap<>();
        TypeVariable<?>[] variables = raw.getTypeParameters();
        for (int i = 0; i < variables.length; i++) {
            Type arg = args[i];
            beanTypeArgs.put(variables[i], arg instanceof TypeVariable && typeArgs.containsKey(arg) ? typeArgs.get(arg) : arg);
        }
        return mapperFor(raw).fill(expectMap(o), beanTypeArgs);
    }

    private static Object deserializePrimitive(Object o, Class<?> clazz) {
        if (clazz == Integer.class || clazz == int.class) {
            if (o instanceof Integer) {
                return o;
            }
            if (o instanceof Long || o instanceof Double) {
                double value = ((Number) o).doubleValue();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return ((Number) o).intValue();
                }
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + value
                        + ". Did you mean to use a long or double instead of an int?");
            }
        } else if (clazz == Long.class || clazz == long.class) {
            if (o instanceof Integer || o instanceof Long) {
                return ((Number) o).longValue();
            }
            if (o instanceof Double) {
                double value = (Double) o;
                if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
                    return (long) value;
                }
                throw new DatabaseException("Numeric value out of 64-bit long range: " + value
                        + ". Did you mean to use a double instead of a long?");
            }
        } else if (clazz == Double.class || clazz == double.class || clazz == Float.class || clazz == float.class) {
            if (o instanceof Number) {
                double value = ((Number) o).doubleValue();
                if (o instanceof Long && (long) value != (Long) o) {
                    throw new DatabaseException("Loss of precision while converting number to double: " + o
                            + ". Did you mean to use a 64-bit long instead?");
                }
                return clazz == Float.class || clazz == float.class ? (Object) (float) value : (Object) value;
            }
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            if (o instanceof Boolean) {
                return o;
            }
        } else {
            throw new DatabaseException("Deserializing values to " + clazz.getSimpleName() + " is not supported");
        }
        throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName() + " to " + clazz.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> expectMap(Object o) {
        if (o instanceof Map) {
            return (Map<String, Object>) o;
        }
        throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        int i = key.charAt(0) == '-' ? 1 : 0;
        if (i == key.length()) {
            return null;
        }
        long number = 0;
        for (; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            number = number * 10 + (c - '0');
        }
        number = key.charAt(0) == '-' ? -number : number;
        return number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ? null : (int) number;
    }

    private static BeanMapper mapperFor(Class<?> clazz) {
        return MAPPERS.computeIfAbsent(clazz, BeanMapper::new);
    }

    /** The properties of one class: public getters and fields, with the setters/fields that fill them. */
    private static final class BeanMapper {
        private final Class<?> clazz;
        private final Constructor<?> constructor;
        /** lower-case name -> property name */
        private final Map<String, String> properties = new HashMap<>();
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();

        BeanMapper(Class<?> clazz) {
            this.clazz = clazz;
            Constructor<?> noArgs;
            try {
                noArgs = clazz.getDeclaredConstructor();
                noArgs.setAccessible(true);
            } catch (NoSuchMethodException e) {
                noArgs = null;
            }
            constructor = noArgs;
            for (Method method : clazz.getMethods()) {
                if (isGetter(method)) {
                    String name = propertyName(method.getName());
                    addProperty(name);
                    method.setAccessible(true);
                    if (getters.put(name, method) != null) {
                        throw new DatabaseException("Found conflicting getters for name: " + method.getName()
                                + " on class: " + clazz.getName());
                    }
                }
            }
            for (Field field : clazz.getFields()) {
                int modifiers = field.getModifiers();
                if (field.getDeclaringClass() != Object.class && !Modifier.isStatic(modifiers)
                        && !Modifier.isTransient(modifiers)) {
                    addProperty(field.getName());
                }
            }
            // Setters and fields of any visibility fill the public properties found above.
            for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (isSetter(method)) {
                        String name = propertyName(method.getName());
                        String existing = properties.get(name.toLowerCase(Locale.US));
                        if (existing != null && existing.equals(name) && !setters.containsKey(name)) {
                            method.setAccessible(true);
                            setters.put(name, method);
                        }
                    }
                }
                for (Field field : current.getDeclaredFields()) {
                    String name = field.getName();
                    if (properties.containsKey(name.toLowerCase(Locale.US)) && !fields.containsKey(name)
                            && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.put(name, field);
                    }
                }
            }
            if (properties.isEmpty()) {
                throw new DatabaseException("No properties to serialize found on class " + clazz.getName());
            }
        }

        private void addProperty(String name) {
            String old = properties.put(name.toLowerCase(Locale.US), name);
            if (old != null && !old.equals(name)) {
                throw new DatabaseException("Found two getters or fields with conflicting case sensitivity for property: "
                        + name.toLowerCase(Locale.US));
            }
        }

        Map<String, Object> serialize(Object bean) {
            Map<String, Object> result = new HashMap<>();
            try {
                for (String name : properties.values()) {
                    Method getter = getters.get(name);
                    result.put(name, getter != null ? getter.invoke(bean) : fields.get(name).get(bean));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Failed to read the properties of " + clazz.getName(), e);
            }
            return result;
        }

        Object fill(Map<String, Object> values, Map<TypeVariable<?>, Type> typeArgs) {
            if (constructor == null) {
                throw new DatabaseException("Class " + clazz.getName() + " does not define a no-argument constructor. "
                        + "If you are using ProGuard, make sure these constructors are not stripped.");
            }
            try {
                Object instance = constructor.newInstance();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    String name = entry.getKey();
                    Method setter = setters.get(name);
                    Field field = fields.get(name);
                    if (setter != null) {
                        setter.invoke(instance, deserialize(entry.getValue(), setter.getGenericParameterTypes()[0], typeArgs));
                    } else if (field != null) {
                        field.set(instance, deserialize(entry.getValue(), field.getGenericType(), typeArgs));
                    } else {
                        String message = "No setter/field for " + name + " found on class " + clazz.getName();
                        if (properties.containsKey(name.toLowerCase(Locale.US))) {
                            message += " (fields/setters are case sensitive!)";
                        }
                        // This warning is logged for every unknown key, even on a class marked
                        // @IgnoreExtraProperties or @ThrowOnExtraProperties; the Firebase SDK
                        // stays silent for the first and throws for the second.
                        Log.w("ClassMapper", message);
                    }
                }
                return instance;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Failed to fill an instance of " + clazz.getName(), e);
            }
        }

        private static boolean isGetter(Method method) {
            String name = method.getName();
            return (name.startsWith("get") || name.startsWith("is")) && !name.equals("getClass")
                    && method.getDeclaringClass() != Object.class && Modifier.isPublic(method.getModifiers())
                    && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() != void.class
                    && method.getParameterTypes().length == 0 && !method.isBridge() && !method.isSynthetic();
        }

        private static boolean isSetter(Method method) {
            return method.getName().startsWith("set") && method.getDeclaringClass() != Object.class
                    && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && method.getParameterTypes().length == 1 && !method.isBridge() && !method.isSynthetic();
        }

        /** getFooBar / isFooBar / setFooBar -> fooBar; leading capitals all lowered (getURL -> url). */
        private static String propertyName(String methodName) {
            String prefix = methodName.startsWith("is") ? "is" : methodName.substring(0, 3);
            char[] chars = methodName.substring(prefix.length()).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }
    }
}
