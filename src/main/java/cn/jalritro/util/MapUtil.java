package cn.jalritro.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies between a bean's declared fields and a map of strings.
 */
public class MapUtil {
	/** The object's non-null, non-static fields as text, by field name. */
	public static Map<String, String> ObjectToMap(Object object) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (Field field : object.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Object value = field.get(object);
				if (value != null)
					map.put(field.getName(), String.valueOf(value));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}

	/** A new instance whose String fields hold the map's entries of the same names. */
	public static <T> T MapToObject(Map<String, String> map, Class<T> cls) {
		try {
			T object = cls.getDeclaredConstructor().newInstance();
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
					continue;
				field.setAccessible(true);
				field.set(object, map.get(field.getName()));
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
