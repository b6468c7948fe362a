/*
 * Keeps a per-app contacts database whose record table stores each contact id with its
 * last-modified value, so callers can tell which contacts changed since they were last stored. The
 * constructor sets the name before calling open(), because the base class builds the file name
 * from it and, on a new file, calls back into initCustomTables to create the Contacts and record
 * tables.
 */
package com.draviria.database;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KiwiContactDatabase extends KiwiDatabase {
	public static final String kTableRecord = "record";
	public static final String kRecordID = "_id";
	public static final String kRecordLastModified = "last_modified";

	public KiwiContactDatabase() {
		super();
		// Must come before open(): with the default Global scope the file name is derived from
		// this name, so changing it opens a different file.
		setName("__contacts__");
		version = KiwiDatabaseConfig.kDBVersion;
		open();
	}

	@Override
	public void initCustomTables() {
		// create contacts table
		if (!createContactsTable()) {
			LogUtils.e("create contacts table failed");
		}

		// create record table
		if (!createRecordTable()) {
			LogUtils.e("create record table failed");
		}
	}

	// create record table, holds the last modified time of each record
	private boolean createRecordTable() {
		String sql = LangUtils.format("create table if not exists %s ( ",
				kTableRecord);
		sql += LangUtils.format("%s integer primary key, ", kRecordID);
		sql += LangUtils.format("%s text) ", kRecordLastModified);
		return createTable(sql);
	}

	// create contacts table
	private boolean createContactsTable() {
		String sql = LangUtils.format("create table if not exists %s ( ",
				"Contacts");
		sql += LangUtils.format("%s integer primary key, ",
				"_ID");
		sql += LangUtils.format("%s text, ", "name");
		sql += LangUtils.format("%s text, ",
				"avatar");
		sql += LangUtils.format("%s integer, ", "puid");
		sql += LangUtils
				.format("%s integer default 0, ", "email_primary");
		sql += LangUtils.format("%s integer, ", "type");
		sql += LangUtils.format("%s text, ", "addr");
		sql += LangUtils.format("%s integer) ", "is_fb_f");
		return createTable(sql);
	}

	// all locally stored contact records
	public ArrayList<HashMap<String, Object>> getLocalContactRecords() {
		ArrayList<HashMap<String, Object>> result = queryTable(kTableRecord,
				null, null, null, null, null);
		return result;
	}

	public long addLocalContactRecord(HashMap<String, Object> record) {
		// ConflictReplace makes a row with an existing _id overwrite the old one, so re-adding a
		// contact replaces its stored last_modified instead of failing.
		return insertIntoTable(kTableRecord,
				KiwiDatabaseConfig.dictToContentValues(record),
				Conflict.ConflictReplace);
	}

	// true when no local record with the same id is at least as recent
	public boolean checkIfNeedUploadRecord(HashMap<String, Object> record) {
		// Both binds reach SQLite as strings and last_modified is a text column, so >= compares
		// text: with a stored row (7, "5"), a record (7, "5") matches and gives false, while (7,
		// "6") matches nothing and gives true.
		String filter = LangUtils.format("%s = ? and %s >= ?", kRecordID,
				kRecordLastModified);
		ArrayList<HashMap<String, Object>> result = queryTable(kTableRecord, null,
				filter, new Object[] { record.get(kRecordID),
						record.get(kRecordLastModified) }, null, null);

		if (LangUtils.isEmpty(result)) {
			return true;
		} else {
			return false;
		}
	}

	// delete the local record with the same id
	public boolean deleteLocalContactRecord(HashMap<String, Object> record) {
		String where = LangUtils.format("%s = ?", kRecordID);
		return deleteFromTable(kTableRecord, where,
				convertBindArgs(new Object[] { record.get(kRecordID) }));
	}
}
