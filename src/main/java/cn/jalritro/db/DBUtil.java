package cn.jalritro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jalritro.util.MapUtil;

/**
 * Beans in SQLite: a table per class, named by its simple name, with a column per declared
 * non-static field (id INTEGER PRIMARY KEY AUTOINCREMENT, the others TEXT), made on each use if missing.
 */
public class DBUtil {
	private static SQLiteOpenHelper helper;

	public static void init(Context context) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "jalritro.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are made on first use of each class.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The first row (by id) whose columns equal values, or null. */
	public static <T> T query(Class<T> cls, String[] columns, String[] values) {
		List<T> list = select(cls, columns, values, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** Every row whose columns equal values, in id order. */
	public static <T> List<T> queryList(Class<T> cls, String[] columns, String[] values) {
		return select(cls, columns, values, null);
	}

	/** Inserts the object and sets its id. */
	public static void save(Object object) {
		Map<String, String> map = MapUtil.ObjectToMap(object);
		map.remove("id");
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			cv.put(entry.getKey(), entry.getValue());
		}
		long id = db(object.getClass()).insertOrThrow(object.getClass().getSimpleName(), null, cv);
		try {
			idField(object.getClass()).setLong(object, id);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes the object's row by its id. */
	public static void delete(Object object) {
		try {
			long id = idField(object.getClass()).getLong(object);
			db(object.getClass()).delete(object.getClass().getSimpleName(), "id = ?",
					new String[]{String.valueOf(id)});
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes every row whose columns equal values. */
	public static void delete(Class<?> cls, String[] columns, String[] values) {
		db(cls).delete(cls.getSimpleName(), where(columns), values);
	}

	private static <T> List<T> select(Class<T> cls, String[] columns, String[] values, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db(cls).query(cls.getSimpleName(), null, where(columns), values, null, null, "id", limit);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				T object = MapUtil.MapToObject(row, cls);
				idField(cls).setLong(object, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				list.add(object);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static String where(String[] columns) {
		String[] parts = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			parts[i] = columns[i] + " = ?";
		}
		return TextUtils.join(" AND ", parts);
	}

	private static Field idField(Class<?> cls) {
		try {
			Field field = cls.getDeclaredField("id");
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(cls.getName() + " has no id", e);
		}
	}

	/** The database, with the class's table made on its first use. */
	private static SQLiteDatabase db(Class<?> cls) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<String> defs = new ArrayList<String>();
		for (Field field : cls.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			defs.add(field.getName().equals("id") ? "id INTEGER PRIMARY KEY AUTOINCREMENT" : field.getName() + " TEXT");
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + cls.getSimpleName() + " (" + TextUtils.join(", ", defs) + ")");
		return db;
	}
}
