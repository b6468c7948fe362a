/*
 * Wraps two Android SQLite handles: a main database whose file name comes from a subclass-set
 * name, and a bundled huangli database copied from a raw resource each time open() opens the
 * handles. open() must run first; on a new file it creates db_info, kv and the subclass's tables
 * through initCustomTables, otherwise it runs checkVersion. The other methods are helpers on the
 * main handle: insert, update, delete and queries that turn cursors into lists of column-to-value
 * maps. A key-value store with expiry lives in the kv table, and a separate query path reads the
 * huangli copy.
 */
package com.draviria.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.teltelix.calendar.R;

import com.draviria.base.PalendarConfig;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class KiwiDatabase {
	/**
	 * 数据纵隔级别
	 */
	enum Scope {
		/**
		 * open() changes the file name only for Global and Memory. A Global name starts with the
		 * scope's ordinal, e.g. "0.".
		 */
		Global, Private, Memory
	}

	/**
	 * 当插入或更新数据失败时对事务的处理
	 */
	enum Conflict {
		/**
		 * Declared in the same order as Android's CONFLICT_NONE (0) through CONFLICT_REPLACE (5),
		 * so insert and updateTable pass ordinal() straight through; reordering the values breaks
		 * that mapping.
		 */
		ConflictNone, ConflictRollback, ConflictAbort, ConflictFail, ConflictIgnore, ConflictReplace
	}

	/**
	 * 保存了在ON CONFLICT语句中使用的关键字
	 */
	private final static String[] kConflictValue = { "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ",
			" OR IGNORE ", " OR REPLACE " };

	/**
	 * 数据库名称
	 */
	protected String name;

	/**
	 * 数据库文件名称
	 */
	private String fileName;

	/**
	 * 数据库文件路径
	 */
	private String dirPath;

	/**
	 * 数据库纵隔范围，默认为全局级别
	 */
	private Scope scope = Scope.Global;

	/**
	 * 数据库版本
	 */
	protected int version = KiwiDatabaseConfig.kDBVersion;

	// sqlite api
	private SQLiteDatabase mDatabase;

	/**
	 * 黄历数据库
	 */
	private SQLiteDatabase mHuangliDatabase;

	/**
	 * Used both as the copy target file and as the name given to openOrCreateDatabase, so both
	 * refer to the same file in the database directory.
	 */
	private static final String DATABASE_NAME = "huangli.db";

	/**
	 * 获取数据库名称
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置数据库名称
	 * 
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 私有用户数据库，根据是否是私有或是公有数据库，打开不同的数据库，初始化数据库中表的创建。
	 * 
	 */
	public boolean open() {

		// Once mDatabase is set, both guards are skipped and open() just returns true, so repeated
		// calls do nothing.
		if (mDatabase == null && KiwiManager.sessionManager == null) {
			LogUtils.e("null==KiwiManager.sessionManager", "");
			return false;
		}

		if (mDatabase == null) {

			if (scope == Scope.Memory) {
				// ":memory:" is SQLite's name for an in-memory database, so nothing persists
				// across instances.
				this.fileName = ":memory:";
				dirPath = this.fileName;
			} else if (scope == Scope.Global) {
				// Example: name "__contacts__" gives "0.<IOUtils.md5 of the name>.db".
				fileName = LangUtils.format("%d.%s.db", scope.ordinal(),
						IOUtils.md5(name));
			}
			// This path is used only as the target of the huangli copy: the context's database
			// directory, where both databases are opened below by bare file name.
			dirPath = KiwiManager.getApplicationContext().getDatabasePath(DATABASE_NAME)
					.getParent() + "/";

			// Overwrites huangli.db with the packaged copy before it is opened; copy errors are
			// only printed, and open continues with whatever file is there.
			importHuangliDatabase(dirPath);

			LogUtils.d("open sqlite file : %s", fileName);

			try {
				// Mode 0 is Context.MODE_PRIVATE; a bare file name lands in the context's database
				// directory, the same one the copy wrote to.
				mDatabase = KiwiManager.getApplicationContext()
						.openOrCreateDatabase(fileName, 0, null);
				
				/**
				 * 黄历数据库
				 */
				mHuangliDatabase = KiwiManager.getApplicationContext()
						.openOrCreateDatabase(DATABASE_NAME, 0, null);
				
			} catch (Exception e) {
				LogUtils.e(" failed to open database, name = %s", fileName);
				// If either open throws, the main handle is closed and cleared, so the helpers
				// treat the database as closed and a later open() retries.
				if (mDatabase != null) {
					mDatabase.close();
					mDatabase = null;
				}
				return false;
			}

			// countForTable returns -1 when db_info does not exist, because compiling the count
			// fails. A new file or an empty db_info therefore leads to initTables, and only a
			// filled db_info leads to a version check.
			int count = countForTable("db_info");
			if (count <= 0) {
				initTables();
			} else {
				checkVersion();
			}

		}

		return true;
	}

	/**
	 * 添加黄历数据库
	 * 
	 * @param dirPath
	 */
	public void importHuangliDatabase(String dirPath) {

		File path = new File(dirPath);
		if (!path.exists()) {
			// mkdir creates only the last directory level, and its result is not checked.
			path.mkdir();
		}
		File dataFile = new File(path, DATABASE_NAME);

		try {
			if (!dataFile.exists()) {
				dataFile.createNewFile();
			}
			dataFile.setWritable(true);

			InputStream myInput = null;
			FileOutputStream outStream = null;
			try {
				myInput = KiwiManager.getApplicationContext().getResources().openRawResource(R.raw.huangli);
				// FileOutputStream without append truncates the file, so the 1024-byte copy loop
				// leaves exactly the resource's bytes.
				outStream = new FileOutputStream(dataFile);

				// 创建byte数组，用来存放输入流
				byte[] buffer = new byte[1024];
				int len;
				// 将读取的内容存放到byte数组中去
				while ((len = myInput.read(buffer)) != -1) {
					// 把byte数组中的内容写入到已经打开的流中去
					outStream.write(buffer, 0, len);
				}
			} finally {
				// Nested finally closes the output stream even when closing the input throws.
				try {
					if (myInput != null) {
						myInput.close();
					}
				} finally {
					if (outStream != null) {
						outStream.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 检查数据库的版本，检查后如果不是当前版本，会调用升级函数
	 * 
	 */
	public void checkVersion() {

		ArrayList<HashMap<String, Object>> rows = query(
				"select value from db_info where key=?", new String[] { "version" });
		// key is the primary key, so there is at most one row. A missing row falls back to
		// PalendarConfig.KIWI_DB_VERSION, and a non-numeric value parses as 0.
		HashMap<String, Object> last = LangUtils.getLastObj(rows);
		int dbVersion = last == null ? PalendarConfig.KIWI_DB_VERSION
				: LangUtils.parseInt(last.get("value"), 0);
		// Example: stored "3" and version 4 call upgrade(3, 4), and db_info becomes "4" only if
		// that returns true, so a refused upgrade is tried again on the next open. A stored value
		// at or above version is left as is.
		if ((dbVersion < version) && upgrade(dbVersion, version)) {
			update("update db_info set value=? where key=?",
					String.valueOf(version), "version");
		}
	}

	/**
	 * 建立db_info, kv两个表
	 * 
	 */
	private void initTables() {
		createTable("create table if not exists db_info (key text, value text, primary key(key))");
		ContentValues values = new ContentValues();
		values.put("key", "version");
		// Stores PalendarConfig.KIWI_DB_VERSION rather than this.version, so the next open's
		// checkVersion compares the two.
		values.put("value", PalendarConfig.KIWI_DB_VERSION);
		insert("db_info", values);

		createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
		// Runs last, after db_info and kv exist. Because it is called from open(), a subclass must
		// have its state ready before calling open().
		initCustomTables();
	}

	public boolean upgradeVersion(int oldVersion, int newVersion) {
		return true;
	}

	/**
	 * 关闭 Closes database connection releases all resources
	 */
	public void close() {
		if (mDatabase != null) {
			mDatabase.close();
		}
		if (mHuangliDatabase != null) {
			mHuangliDatabase.close();
		}
	}

	/**
	 * 子类在此创建自定义的表
	 * 
	 */
	public void initCustomTables() {

	}

	public boolean upgrade(int oldVersion, int newVersion) {
		// The default accepts every upgrade, so checkVersion records the new version without
		// touching any table. An override can return false to keep the old version recorded.
		return true;
	}

	/**
	 * Runs any statement through execSQL, not only CREATE. Returns false when not open or when
	 * SQLite rejects the SQL.
	 */
	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (mDatabase != null) {
			try {
				mDatabase.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
			}
		}
		return ret;
	}

	/**
	 * 开始事务，用来提升数据的插入效率
	 * 
	 */
	public void beginTransaction() {
		// Unlike the helpers, the transaction methods do not check mDatabase and throw
		// NullPointerException if open() never succeeded.
		mDatabase.beginTransaction();
	}

	/**
	 * 设置事务的成功标识
	 * 
	 */
	private void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	/**
	 * 结束事务
	 * 
	 */
	public void endTransaction() {
		// Always marks the transaction successful before ending it, so every change since
		// beginTransaction is committed; this class offers no rollback.
		setTransactionSuccessful();
		mDatabase.endTransaction();
	}

	/**
	 * 判断当前是否处于事务中
	 * 
	 */
	public boolean inTransaction() {
		return mDatabase.inTransaction();
	}

	/**
	 * Counts number of rows in table. Returns: number of rows at table, or -1
	 * on failure
	 * 
	 * @param table
	 *            : Table name
	 */
	public int countForTable(String table) {
		return countForTable(table, null);
	}

	public int countForTable(String table, String conditions) {
		int count = -1;
		if (mDatabase != null) {
			try {
				// Conditions are pasted in raw: countForTable("kv", "life = -1") compiles "select
				// count(1) from kv where life = -1".
				String c = LangUtils.isEmpty(conditions) ? "" : " where "
						+ conditions;
				SQLiteStatement stmt = mDatabase.compileStatement("select count(1) from "
						+ table + c);
				try {
					count = (int) stmt.simpleQueryForLong();
				} finally {
					stmt.close();
				}
			} catch (SQLException e) {
				LogUtils.e(e, "failed to execute countForTable %s", table);
			}
		}
		return count;
	}

	/**
	 * Insert element to table without a conflict strategy
	 * 
	 * @param table
	 *            : Table name
	 * @param args
	 *            : Values to insert
	 * @return ID of inserted row, -1 if insert failed, or 0 if the database is
	 *         not open
	 */
	public long insert(String table, ContentValues args) {
		return insert(table, args, Conflict.ConflictNone);
	}

	/**
	 * 根据不同的ConflictType数据进行不同的插入操作，可选的ConflictType可以查看Conflict
	 * 
	 */
	public long insert(String table, ContentValues args, Conflict conflictCode) {
		long ret = 0;
		if (mDatabase != null) {
			// The ordinal is used directly as Android's conflict algorithm (see Conflict).
			ret = mDatabase.insertWithOnConflict(table, null, args,
					conflictCode.ordinal());
		}
		return ret;
	}

	/**
	 * 执行更新语句, 返回是否执行成功
	 * 
	 */
	public synchronized boolean update(String sql, Object... binding_args) {
		boolean ret = false;
		if (mDatabase != null) {
			try {
				// A call with no varargs already gets an empty array; a null is replaced so
				// execSQL always receives an array. Only SQLException is caught.
				if (binding_args == null)
					binding_args = new Object[] {};
				mDatabase.execSQL(sql, binding_args);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "failed to update %s, args %s", sql,
						LangUtils.toString(binding_args));
			}
		}
		return ret;
	}

	/**
	 * 执行查询语句并以列表形式返回查询结果，游标在内部关闭；失败时返回null。
	 * 
	 */
	public ArrayList<HashMap<String, Object>> query(String sql,
			Object[] binding_args) {
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				// rawQuery takes String[] binds, so arguments go through convertBindArgs, which
				// turns null elements into "".
				cursor = mDatabase.rawQuery(sql, convertBindArgs(binding_args));
			} catch (Exception e) {
				LogUtils.e(e, "Failed to rawQuery %s: %s", sql,
						LangUtils.toString(binding_args));
			}
			if (cursor != null) {
				try {
					int count = cursor.getColumnCount();

					ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();

					while (cursor.moveToNext()) {
						HashMap<String, Object> dict = new HashMap<String, Object>();

						for (int i = 0; i < count; i++) {
							String name = cursor.getColumnName(i);
							int type;
							// Cursor.getType exists from API 11; older devices get the type code
							// from KiwiDatabaseConfig.getDbType.
							if (SysUtils.API_LEVEL >= 11) {
								type = cursor.getType(i);
							} else {
								type = KiwiDatabaseConfig.getDbType(cursor, i);
							}
							Object value = null;

							switch (type) {
							case Cursor.FIELD_TYPE_BLOB:
								value = cursor.getBlob(i);
								break;

							case Cursor.FIELD_TYPE_FLOAT:
								// getFloat narrows REAL values to float, so doubles lose
								// precision.
								value = cursor.getFloat(i);
								break;

							case Cursor.FIELD_TYPE_INTEGER:
								// Integers come back as Long, not Integer.
								value = cursor.getLong(i);
								break;

							case Cursor.FIELD_TYPE_STRING:
								value = cursor.getString(i);
								break;
							case Cursor.FIELD_TYPE_NULL:
							default:
								break;
							}

							// NULL columns still get a key with a null value. With duplicate
							// column names, the map keeps only the last one.
							dict.put(name, value);
						}

						ret.add(dict);
					}
					// No rows gives an empty list. null means the database is closed, the SQL
					// failed or reading failed.
					return ret;
				} catch (Exception e) {
					LogUtils.e(e, "Failed to execute newQueryResult");
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Example: {5, null} becomes {"5", ""} with a warning. A null array stays null, meaning no
	 * binds.
	 */
	public static String[] convertBindArgs(Object[] args) {
		String[] ret = null;
		if (args == null) {
			ret = null;
		} else {
			ret = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg == null) {
					LogUtils.w(
							"null binding is not supported on Android, %s",
							LangUtils.toString(args));
					ret[i] = "";
				} else {
					ret[i] = arg.toString();
				}
			}
		}
		return ret;
	}

	public void setSynchronousLevel(int level) {
		update("PRAGMA synchronous=" + level);
	}

	/**
	 * 保存KV数据
	 * 
	 */
	public synchronized void kvSave(String key, String value, long ltime,
			int life) {
		if (mDatabase != null)
			try {
				// REPLACE overwrites the row with the same key, its primary key. utime is in
				// seconds, and life -1 means the value never expires. Failures are logged without
				// the exception.
				mDatabase.execSQL(
						"REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
						new Object[] { key, value, ltime, life });
			} catch (Exception e) {
				LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, ltime,
						life);
			}
	}

	public void kvSave(String key, String value) {
		// Uses the current epoch seconds and life -1, so the value stays readable until it is
		// overwritten or deleted.
		kvSave(key, value, System.currentTimeMillis() / 1000, -1);
	}

	public void kvSave(String key, String value, int life) {
		kvSave(key, value, System.currentTimeMillis() / 1000, life);
	}

	public void kvSaveInt(String key, int value, int life) {
		kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
	}

	public void kvSaveInt(String key, int value) {
		kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, -1);
	}

	public synchronized String newKV(String key) {
		if (key == null)
			return null;
		String value = null;
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				// Only unexpired rows match. Example: a value saved at 1000 with life 60 is
				// returned up to time 1059 and hidden from 1060. Expired rows stay in the table.
				String sql = LangUtils.format(
						"SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
						System.currentTimeMillis() / 1000);
				cursor = mDatabase.rawQuery(sql, new String[] { key });
				if (cursor != null && cursor.moveToNext()) {
					// At most one row can match because key is the primary key.
					value = cursor.getString(0);
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed to execute newKV %s", key);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return value;
	}

	public int kvInt(String key, int defValue) {
		String value = newKV(key);
		// A missing, expired or failed lookup hands null to LangUtils.intValue along with
		// defValue.
		return LangUtils.intValue(value, defValue);
	}

	public boolean deleteKv(String key) {
		// Returns true whenever the statement runs, even if no row had that key.
		return update("delete from kv where key=?", key);
	}

	/**
	 * 更新数据表
	 * 
	 * @param table
	 *            表名
	 * @param key
	 *            修改字段
	 * @param whereClause
	 *            查询条件
	 * @param whereArgs
	 *            查询串
	 * @return 是否有数据被更新
	 */
	public boolean updateTable(String table, ContentValues key, String whereClause,
			String[] whereArgs) {
		return updateTable(table, key, whereClause, whereArgs, Conflict.ConflictNone);
	}

	public boolean updateTable(String table, ContentValues key, String whereClause,
			String[] whereArgs, Conflict conflictType) {
		// True only if at least one row changed, false when not open. SQLite errors are not caught
		// here.
		return mDatabase != null
				&& mDatabase.updateWithOnConflict(table, key, whereClause,
						whereArgs, conflictType.ordinal()) > 0;
	}

	/**
	 * 向数据表中插入数据
	 * 
	 * @param table
	 *            表名
	 * @param value
	 *            数据
	 * @return 返回插入数据的id
	 */
	public long insertIntoTable(String table, ContentValues value) {
		return insert(table, value);
	}

	/**
	 * 根据不同的ConflictType数据进行不同的插入操作,可选的ConflictType可以查看Conflict
	 * 
	 * @param table
	 *            表名
	 * @param value
	 *            插入的数据
	 * @return 返回插入的值Id,-1为没有插入数据
	 */
	public long insertIntoTable(String table, ContentValues value,
			Conflict conflictType) {
		return insert(table, value, conflictType);
	}

	/**
	 * 根据查询条件删除数据
	 * 
	 * @param table
	 *            表名
	 * @param whereClause
	 *            查询条件
	 * @param whereArgs
	 *            查询串
	 * @return 是否有数据被删除
	 */
	public boolean deleteFromTable(String table, String whereClause,
			String[] whereArgs) {
		if (mDatabase != null) {
			int ret;
			// Exceptions are not caught. Zero deleted rows are logged as an error and return
			// false, so deleting an absent row looks like a failure.
			ret = mDatabase.delete(table, whereClause, whereArgs);
			if (ret == 0) {
				LogUtils.e("deleteFromTable %s delete error, where = %s,args  = %s", table, whereClause, whereArgs);
			}
			LogUtils.w("deleteFromTable from %s count = %s where %s", table, ret,
					whereClause);
			return ret < 1 ? false : true;
		}
		return false;
	}

	/**
	 * 根据筛选条件返回数据表中数据
	 * 
	 * @param table
	 *            表名
	 * @param columns
	 *            为空时返回全部字段
	 * @param condition
	 *            条件
	 * @param binding_args
	 *            条件中的绑定参数
	 * @param group
	 *            根据相应的字段和group by语句进行分组
	 * @param order
	 *            根据相应的字段和order by语句进行排序
	 * @return 查询结果，失败时为null
	 */
	public ArrayList<HashMap<String, Object>> queryTable(String table,
			String columns, String condition, Object[] binding_args,
			String group, String order) {
		return queryTable(table, columns, condition, binding_args, group, order,
				0);
	}

	public ArrayList<HashMap<String, Object>> queryTable(String table,
			String columns, String condition, Object[] binding_args,
			String group, String order, int limit) {
		// Empty columns select "*". Example: ("record", null, "_id = ?", args, null, "_id", 10)
		// builds "select * from record where ( _id = ? )  order by _id  limit 10". Condition,
		// group and order go in verbatim; only binding_args are bound.
		String keyString = !LangUtils.isNotEmpty(columns) ? "*" : columns;
		StringBuilder sql = new StringBuilder(LangUtils.format(
				"select %s from %s", keyString, table));
		if (LangUtils.isNotEmpty(condition)) {
			sql.append(LangUtils.format(" where ( %s ) ", condition));
		}
		if (LangUtils.isNotEmpty(group)) {
			sql.append(LangUtils.format(" group by %s ", group));
		}
		if (LangUtils.isNotEmpty(order)) {
			sql.append(LangUtils.format(" order by %s ", order));
		}

		// A limit of 0 or less adds no LIMIT clause; the six-argument overload passes 0.
		if (limit > 0) {
			sql.append(LangUtils.format(" limit %d", limit));
		}
		ArrayList<HashMap<String, Object>> data = query(sql.toString(),
				binding_args);
		return data;
	}
	
	
	
	/**
	 * 根据查詢條件，查詢黃歷數據
	 * 
	 * @param table
	 *            表名
	 * @param columns
	 *            为空时返回全部字段
	 * @param condition
	 *            条件
	 * @param binding_args
	 *            条件中的绑定参数
	 * @param group
	 *            根据相应的字段和group by语句进行分组
	 * @param order
	 *            根据相应的字段和order by语句进行排序
	 * @return 查询结果，失败时为null
	 */
	public ArrayList<HashMap<String, Object>> queryHuangliTable(String table,
			String columns, String condition, Object[] binding_args,
			String group, String order, int limit) {
		// Builds SQL exactly as queryTable does, but runs it on the huangli database.
		String keyString = !LangUtils.isNotEmpty(columns) ? "*" : columns;
		StringBuilder sql = new StringBuilder(LangUtils.format(
				"select %s from %s", keyString, table));
		if (LangUtils.isNotEmpty(condition)) {
			sql.append(LangUtils.format(" where ( %s ) ", condition));
		}
		if (LangUtils.isNotEmpty(group)) {
			sql.append(LangUtils.format(" group by %s ", group));
		}
		if (LangUtils.isNotEmpty(order)) {
			sql.append(LangUtils.format(" order by %s ", order));
		}

		if (limit > 0) {
			sql.append(LangUtils.format(" limit %d", limit));
		}
		ArrayList<HashMap<String, Object>> data = queryHuangli(sql.toString(),
				binding_args);
		return data;
	}
	
	/**
	 * 根据查詢操作，返回查詢結果
	 * @param sql
	 * @param binding_args
	 * @return 查询结果，失败时为null
	 */
	public ArrayList<HashMap<String, Object>> queryHuangli(String sql,
			Object[] binding_args) {
		// Checks the main handle. open() clears mDatabase when either open fails, so a non-null
		// main handle after open() means the huangli handle opened too.
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				cursor = mHuangliDatabase.rawQuery(sql, convertBindArgs(binding_args));
			} catch (Exception e) {
				LogUtils.e(e, "Failed to rawQuery %s: %s", sql,
						LangUtils.toString(binding_args));
			}
			if (cursor != null) {
				try {
					int count = cursor.getColumnCount();

					ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();

					// Rows become maps with the same type rules as query, and any failure gives
					// null.
					while (cursor.moveToNext()) {
						HashMap<String, Object> dict = new HashMap<String, Object>();

						for (int i = 0; i < count; i++) {
							String name = cursor.getColumnName(i);
							int type;
							if (SysUtils.API_LEVEL >= 11) {
								type = cursor.getType(i);
							} else {
								type = KiwiDatabaseConfig.getDbType(cursor, i);
							}
							Object value = null;

							switch (type) {
							case Cursor.FIELD_TYPE_BLOB:
								value = cursor.getBlob(i);
								break;

							case Cursor.FIELD_TYPE_FLOAT:
								value = cursor.getFloat(i);
								break;

							case Cursor.FIELD_TYPE_INTEGER:
								value = cursor.getLong(i);
								break;

							case Cursor.FIELD_TYPE_STRING:
								value = cursor.getString(i);
								break;
							case Cursor.FIELD_TYPE_NULL:
							default:
								break;
							}

							dict.put(name, value);
						}

						ret.add(dict);
					}
					return ret;
				} catch (Exception e) {
					LogUtils.e(e, "Failed to execute newQueryResult");
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}
