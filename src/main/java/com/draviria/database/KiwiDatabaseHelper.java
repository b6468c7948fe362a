/*
 * Keeps the app's calendar data in a local SQLite database. It builds the label (Calendars),
 * Events, Reminders, Categories, Newsfeeds, extern_events and pet_data tables with cleanup
 * triggers, migrates older schema versions, and offers lookups and writes on top of the query,
 * insert, update and delete helpers it inherits. Model objects travel as property maps: writes
 * turn propertiesDictionary() into ContentValues or a parsed update statement, and reads turn each
 * returned row map back into a KiwiLabel, KiwiEvent, KiwiReminder, KiwiPet or HuangLi. Rows are
 * matched by local _ID when it is positive, otherwise by key, by uid plus recurrence id, or by
 * local calendar and event ids, and a missing recurrence id is stored and matched as the empty
 * string. List queries return null rather than an empty list when nothing matches.
 */
package com.draviria.database;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.pet.HuangLi;
import com.draviria.pet.KiwiPet;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KiwiDatabaseHelper extends KiwiDatabase
{
	/**
	 * Opens the database named kiwicalendar at the schema version from
	 * KiwiDatabaseConfig.kDBVersion; both fields are assigned before open() is called, and
	 * upgrade() below receives the old and new version numbers.
	 */
	public KiwiDatabaseHelper() {
		name = "kiwicalendar";
		version = KiwiDatabaseConfig.kDBVersion;
		open();
	}

	@Override
	public void initCustomTables() {
		if (!createCalendarsTable()) {
			LogUtils.e("create calendars table failed");
		}

		if (!createEventsTable()) {
			LogUtils.e("create events table failed");
		}

		if (!createAttendeesTable()) {
			LogUtils.e("create attendees table failed");
		}

		if (!createReminderTable()) {
			LogUtils.e("create reminder table failed");
		}

		if (!createCategoriesTable()) {
			LogUtils.e("create categoriesTable failed");
		}

		if (!createNewsfeedsTable()) {
			LogUtils.e("create newsfeedsTable failed");
		}

		if (!createExternEventTable()) {
			LogUtils.e("create external event table failed");
		}

		if (!createEventReminderTrigger()) {
			LogUtils.e("create event - reminder trigger failed");
		}

        if (!createPetTable()){
            LogUtils.e("create pet table failed");
        }
   }

	/**
	 * Calendars rows are the labels read and written below; is_default, flag, dirty, deleted,
	 * is_shared, show and color are the columns the label queries filter on. The trigger is only
	 * attempted once the table succeeded, and a failure of either makes the method return false.
	 */
	public boolean createCalendarsTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Calendars"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "sync_id"));
		sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
		sqlStr.append(LangUtils.format("%s integer, ", "deleted"));
		sqlStr.append(LangUtils.format("%s text, ", "name"));
		sqlStr.append(LangUtils.format("%s integer, ", "color"));
		sqlStr.append(LangUtils.format("%s text, ", "flag"));
		sqlStr.append(LangUtils.format("%s integer, ", "key"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_default"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_shared"));
		sqlStr.append(LangUtils.format("%s integer, ", "show"));
		sqlStr.append(LangUtils.format("%s text, ", "etag"));
		sqlStr.append(LangUtils.format("%s text, ", "ctag"));
		sqlStr.append(LangUtils.format("%s integer)", "last_modified"));

		boolean result = createTable(sqlStr.toString());
		if (result) {
			sqlStr = new StringBuilder();
			// Deleting a label row removes every event whose calendar_id equals that row's _ID;
			// those Events deletes in turn fire reminder_cleanup, so a label delete also clears
			// its events' reminders.
			sqlStr.append(LangUtils.format("create trigger if not exists calendar_cleanup delete on %s ", "Calendars"));
			sqlStr.append("begin ");
			sqlStr.append(LangUtils.format("delete from %s ", "Events"));
			sqlStr.append(LangUtils.format("where %s = old.%s; ", "calendar_id", "_ID"));
			sqlStr.append("end");
			result = createTable(sqlStr.toString());
		}

		return result;
	}

	/**
	 * Adds the four columns a version 1 Events table lacks. Each ALTER's result is ignored and
	 * true is returned regardless, so a column that already exists does not lower the upgrade
	 * result.
	 */
	public boolean upgradeEventsTable() {
		createTable("ALTER TABLE Events ADD COLUMN " + LangUtils.format("%s integer", "is_local_calendar"));
		createTable("ALTER TABLE Events ADD COLUMN " + LangUtils.format("%s text", "local_calendar_id"));
		createTable("ALTER TABLE Events ADD COLUMN " + LangUtils.format("%s text", "local_event_id"));
		createTable("ALTER TABLE Events ADD COLUMN " + LangUtils.format("%s integer", "event_type"));

		return true;
	}

    /**
     * Adds is_ignore_year for databases at version 2 or below; unlike upgradeEventsTable its
     * result is returned, so a failed ALTER makes upgrade() return false.
     */
    public boolean upgradeEventsIgnoreTable() {

        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append("ALTER TABLE ");
        sqlStr.append("Events");
        sqlStr.append(" ADD COLUMN ");
        sqlStr.append(LangUtils.format("%s integer", "is_ignore_year"));

        LogUtils.d("upgradeEventsIgnoreYear %s", sqlStr.toString());
		boolean result = createTable(sqlStr.toString());
        return result;
    }

    /**
     * pet_data has no ALTER step: the upgrade only creates the table when it is not there yet.
     */
    public boolean upgradePetTable() {
        return createPetTable();
    }

	/**
	 * The full current Events schema; it already contains every column the upgrade methods add
	 * (is_local_calendar, local_calendar_id, local_event_id, event_type, is_ignore_year), so a
	 * fresh install and an upgraded database end with the same columns.
	 */
	public boolean createEventsTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Events"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "sync_id"));
		sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
		sqlStr.append(LangUtils.format("%s integer, ", "deleted"));
		// calendar_id holds a Calendars._ID; calendar_cleanup and the label-key subqueries below
		// match on it.
		sqlStr.append(LangUtils.format("%s integer not null, ", "calendar_id"));
		sqlStr.append(LangUtils.format("%s text, ", "label_key"));
		sqlStr.append(LangUtils.format("%s text, ", "title"));
		sqlStr.append(LangUtils.format("%s text, ", "location"));
		sqlStr.append(LangUtils.format("%s text, ", "desc"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_attend"));
		sqlStr.append(LangUtils.format("%s integer, ", "start"));
		sqlStr.append(LangUtils.format("%s integer, ", "end"));
		sqlStr.append(LangUtils.format("%s integer, ", "duration"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_allday"));
		sqlStr.append(LangUtils.format("%s integer, ", "has_alarm"));
		// recurid is never NULL and defaults to the empty string, which stands for no recurrence
		// id. Lookups below therefore replace a null recurrence id with '' before comparing,
		// because a comparison with NULL never matches.
		sqlStr.append(LangUtils.format("%s text not null default '', ", "recurid"));
		sqlStr.append(LangUtils.format("%s text, ", "rrule"));
		sqlStr.append(LangUtils.format("%s blob, ", "r_date"));
		sqlStr.append(LangUtils.format("%s text, ", "ex_rule"));
		sqlStr.append(LangUtils.format("%s blob, ", "exdate"));
		// first_date and last_date bound the span an event covers; eventsFromBeginTime uses them
		// as an overlap test and the earliest and latest lookups sort on them.
		sqlStr.append(LangUtils.format("%s integer, ", "last_date"));
		sqlStr.append(LangUtils.format("%s integer, ", "first_date"));
		sqlStr.append(LangUtils.format("%s integer, ", "has_attendee_data"));
		sqlStr.append(LangUtils.format("%s integer, ", "guest_can_invite"));
		sqlStr.append(LangUtils.format("%s integer, ", "show_attendees"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_organizer"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_att_ch"));
		sqlStr.append(LangUtils.format("%s text, ", "uid"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_local_calendar"));
		sqlStr.append(LangUtils.format("%s text, ", "local_calendar_id"));
		sqlStr.append(LangUtils.format("%s text, ", "local_event_id"));
		sqlStr.append(LangUtils.format("%s text, ", "etag"));
		sqlStr.append(LangUtils.format("%s text, ", "stag"));
		sqlStr.append(LangUtils.format("%s integer, ", "last_modified"));
		sqlStr.append(LangUtils.format("%s integer, ", "dt_stamp"));
		sqlStr.append(LangUtils.format("%s integer, ", "created"));
		sqlStr.append(LangUtils.format("%s integer, ", "source"));
		sqlStr.append(LangUtils.format("%s integer, ", "category"));
		sqlStr.append(LangUtils.format("%s blob, ", "geo"));
		sqlStr.append(LangUtils.format("%s text, ", "parent_uid"));
		sqlStr.append(LangUtils.format("%s integer, ", "type"));
		sqlStr.append(LangUtils.format("%s integer, ", "event_type"));
		sqlStr.append(LangUtils.format("%s blob, ", "tags"));
		sqlStr.append(LangUtils.format("%s integer, ", "template"));
		sqlStr.append(LangUtils.format("%s text, ", "logo"));
		sqlStr.append(LangUtils.format("%s integer, ", "sequence"));
		sqlStr.append(LangUtils.format("%s text, ", "creator_id"));
		sqlStr.append(LangUtils.format("%s text, ", "creator_name"));
		sqlStr.append(LangUtils.format("%s blob, ", "attendees"));
		sqlStr.append(LangUtils.format("%s blob, ", "reminders"));
		sqlStr.append(LangUtils.format("%s integer, ", "freebusy"));
		// alarm_first_date and alarm_last_date bound when the event's alarms fall, and
		// remindersFromBeginTime filters on them the same way.
		sqlStr.append(LangUtils.format("%s integer, ", "alarm_first_date"));
		sqlStr.append(LangUtils.format("%s integer, ", "alarm_last_date"));
		sqlStr.append(LangUtils.format("%s text, ", "tzname"));
		sqlStr.append(LangUtils.format("%s text, ", "url"));
		sqlStr.append(LangUtils.format("%s integer", "is_ignore_year"));
		sqlStr.append(" )");

		return createTable(sqlStr.toString());
	}

	public boolean createAttendeesTable() {
		return true;
	}

	/**
	 * One row per pet, addressed by the uid2445 text column, which updatePet, deletePet and
	 * petWithUID match on.
	 */
	public boolean createPetTable(){
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "pet_data"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "uid2445"));
		sqlStr.append(LangUtils.format("%s integer, ", "pet_type"));
		sqlStr.append(LangUtils.format("%s integer, ", "status"));
		sqlStr.append(LangUtils.format("%s integer, ", "hp"));
		sqlStr.append(LangUtils.format("%s integer, ", "raise_date"));
		sqlStr.append(LangUtils.format("%s integer )", "release_date"));

		return createTable(sqlStr.toString());
	}

	/**
	 * Reminder rows point at their event through event_uid and event_rid rather than the event's
	 * _ID, mirroring Events.uid and Events.recurid. event_rid defaults to '' like recurid, so the
	 * reminders of an event with no recurrence id match with ''.
	 */
	public boolean createReminderTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Reminders"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "k"));
		sqlStr.append(LangUtils.format("%s integer, ", "t"));
		sqlStr.append(LangUtils.format("%s integer, ", "tu"));
		sqlStr.append(LangUtils.format("%s integer, ", "ta"));
		sqlStr.append(LangUtils.format("%s text not null,", "event_uid"));
		sqlStr.append(LangUtils.format("%s text not null default '',", "event_rid"));
		sqlStr.append(LangUtils.format("%s integer, ", "first_date"));
		sqlStr.append(LangUtils.format("%s integer)", "last_date"));

		boolean result = createTable(sqlStr.toString());
		if (result) {
			sqlStr = new StringBuilder();
			// The first_date index is only created once the Reminders table exists; a failure here
			// also makes the method return false.
			sqlStr.append(LangUtils.format("create index if not exists reminderIndex on %s ( ", "Reminders"));
			sqlStr.append(LangUtils.format("%s )", "first_date"));
			result = createTable(sqlStr.toString());
		}

		return result;
	}

	/**
	 * Categories hold a name, picture, dirty flag and interested flag per row; no other method in
	 * this class reads or writes them.
	 */
	public boolean createCategoriesTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Categories"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "name"));
		sqlStr.append(LangUtils.format("%s text, ", "picture"));
		sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
		sqlStr.append(LangUtils.format("%s integer )", "interested"));

		return createTable(sqlStr.toString());
	}

	/**
	 * Stores whole events as a blob keyed by the uid_2445 and recurrence_id pair. The unique
	 * constraint on that pair is what lets insertExternEvent overwrite an existing copy instead of
	 * adding a second row.
	 */
	public boolean createExternEventTable() {
		StringBuilder sqlStr = new StringBuilder(LangUtils.format("create table if not exists %s (", "extern_events"));
		sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
		sqlStr.append(LangUtils.format("%s text, ", "uid_2445"));
		sqlStr.append(LangUtils.format("%s text not null default '', ", "recurrence_id"));
		sqlStr.append(LangUtils.format("%s blob, ", "event_data"));
		sqlStr.append(LangUtils.format("unique(%s, %s) )", "uid_2445", "recurrence_id"));

		return createTable(sqlStr.toString());
	}

	/**
	 * Newsfeeds are keyed by a text id, so unlike the other tables here rows get no integer _ID.
	 */
	public boolean createNewsfeedsTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Newsfeeds"));
		sqlStr.append(LangUtils.format("%s text primary key, ", "id"));
		sqlStr.append(LangUtils.format("%s integer, ", "activity"));
		sqlStr.append(LangUtils.format("%s integer, ", "viewed"));
		sqlStr.append(LangUtils.format("%s text, ", "time"));
		sqlStr.append(LangUtils.format("%s integer, ", "img"));
		sqlStr.append(LangUtils.format("%s blob)", "value"));

		return createTable(sqlStr.toString());
	}

	/**
	 * When an Events row is deleted, removes the Reminders rows whose event_uid and event_rid
	 * equal that row's uid and recurid. For example, deleting uid A with recurid '' clears only
	 * reminders stored as A with '', not those stored under A with a non-empty recurrence id.
	 */
	public boolean createEventReminderTrigger() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create trigger if not exists reminder_cleanup delete on %s ", "Events"));
		sqlStr.append("begin ");
		sqlStr.append(LangUtils.format("delete from %s ", "Reminders"));
		sqlStr.append(LangUtils.format("where %s = old.%s and %s = old.%s; ",
				"event_uid", "uid",
				"event_rid", "recurid"));
		sqlStr.append("end");
		return createTable(sqlStr.toString());
	}

	@Override
	public boolean upgrade(int oldVersion, int newVersion) {
		boolean result = true;
		if (oldVersion == newVersion) {
			return true;
		} else if ( oldVersion < newVersion) {
			if (oldVersion <= 1) {
				result = result & upgradeEventsTable();
			}

			if (oldVersion <= 2) {
				result = result & upgradeEventsIgnoreTable();
			}

            // Runs on every forward upgrade; create table if not exists makes it a no-op when
            // pet_data is already there.
            result = result & upgradePetTable();
		}

		return result;
	}

	/**
	 * 如果标签存在，返回true
	 *
	 * @param label
	 * @return
	 */
	public boolean existsLabel(KiwiLabel label) {
		// Looks the label up by _ID when it has a positive local ID, otherwise by its escaped key,
		// and reports whether countForTable finds at least one Calendars row. Rows marked deleted
		// are counted too, since the condition does not check the deleted column.
		boolean exists = true;
		if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
			LogUtils.e("Kiwi label is not valid %s", label);
		}

		String condition = null;

		// 对于已经保存过的标签，使用本地ID来查找
		if (label.getID() > 0) {
			condition = LangUtils.format("( %s = %d )", "_ID", label.getID());
		} else if (LangUtils.isNotEmpty(label.getKey())) {
			condition = LangUtils.format("( %s = %s )", "key", sqlLiteral(label.getKey()));
		}

		// With neither a positive ID nor a key no query runs, and the label is reported as
		// missing.
		if (LangUtils.isNotEmpty(condition)) {
			int count = countForTable("Calendars", condition);
			exists = count > 0;
		} else {
			exists = false;
			LogUtils.e("failed to query exist of non identifier calendar");
		}

		return exists;
	}

	/**
	 *  创建一个新的标签
	 *
	 * @param label
	 */
	public long createLabel(KiwiLabel label) {
		if (label == null || LangUtils.isEmpty(label.getKey())) {
			LogUtils.e("Kiwi label is not valid %s", label);
		}

		// The label's property map becomes ContentValues column by column, so its keys must be
		// Calendars column names; the returned value is whatever insert gives for the new row.
		HashMap<String, Object> dict = label.propertiesDictionary();
		ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
		long insertId = insert("Calendars", values);

		return insertId;
	}

	/**
	 * 从数据库中清除一个标签数据
	 *
	 * @param label
	 */
	public boolean deleteLabel(KiwiLabel label) {
		if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
			LogUtils.e("Kiwi label is not valid %s", label);
		}

		// Prefers _ID and falls back to the escaped key. An empty clause returns false before
		// deleteFromTable, so no delete runs without a condition.
		StringBuilder whereClause = new StringBuilder();
		if (label.getID() > 0) {
			whereClause.append(LangUtils.format("%s = %d", "_ID" , label.getID()));
		} else if (LangUtils.isNotEmpty(label.getKey())) {
			whereClause.append(LangUtils.format("%s = %s", "key" , sqlLiteral(label.getKey())));
		}

		if (whereClause.length() == 0) {
			return false;
		}

		// The delete fires calendar_cleanup, so this label's events go with it, and through
		// reminder_cleanup their reminders as well.
		return super.deleteFromTable("Calendars", whereClause.toString(), null);
	}

	/**
	 * 更新一个标签
	 *
	 * @param label
	 */
	public boolean updateLabel(KiwiLabel label) {
		if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
			LogUtils.e("Kiwi label is not valid %s", label);
		}

		// Copied so that removing _ID does not change the map the label returned.
		HashMap<String, Object> dict = new HashMap<>(label.propertiesDictionary());

		// 更新的时候不能有ID这个字段
		dict.remove("_ID");

		// One slot per remaining column. parseSqlAndArgs is given both the builder and this array,
		// and both then go to update once the where clause is appended.
		Object[] whereArgs = new Object[dict.size()];
		StringBuilder sqlStatement = new StringBuilder(LangUtils.format("update %s set ", "Calendars"));
		KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStatement, whereArgs, true);

		sqlStatement.append(" where ( ");
		// The row is chosen by _ID when positive, otherwise by key. The ID itself is never
		// rewritten, because it was removed from the map.
		if (label.getID() > 0) {
			sqlStatement.append(LangUtils.format("%s = %d", "_ID", label.getID()));
		} else if (LangUtils.isNotEmpty(label.getKey())) {
			sqlStatement.append(LangUtils.format("%s = %s", "key", sqlLiteral(label.getKey())));
		}
		sqlStatement.append(" )");

		return update(sqlStatement.toString(), whereArgs);
	}

	/**
	 * 用key来找一个标签
	 *
	 * @param key
	 * @return
	 */
	public KiwiLabel labelWithKey(String key) {
		if (LangUtils.isEmpty(key)) {
			LogUtils.e("Kiwi label key is not valid %s", key);
		}

		// Returns the first matching row, deleted or not. When several rows share the key, no sort
		// is given, so which one comes first is up to the query.
		String condition = "key = " + sqlLiteral(key);
		ArrayList<KiwiLabel> labels = labelsWithFilter(condition);

		return labels != null && labels.size() > 0 ? labels.get(0) : null;
	}

	/**
	 * 用标签本地ID来找一个标签
	 *
	 * @param ID
	 * @return
	 */
	public KiwiLabel labelWithID(long ID) {
		if (ID <= 0) {
			LogUtils.e("Kiwi label ID is not valid %d", ID);
		}

		// ID is a long, so concatenation needs no escaping: 42 yields _ID = 42.
		String condition = "_ID = " + ID;
		ArrayList<KiwiLabel> labels = labelsWithFilter(condition);

		return labels != null && labels.size() > 0 ? labels.get(0) : null;
	}

	/**
	 * 通过显示名字来找标签
	 *
	 * @param name
	 * @return
	 */
	public ArrayList<KiwiLabel> labelWithName(String name) {
		if (LangUtils.isEmpty(name)) {
			LogUtils.e("Kiwi label name is not valid %s", name);
		}

		// Only labels not marked deleted match; unlike labelWithKey this returns all of them, or
		// null if there are none.
		String condition = LangUtils.format("%s = %s and %s = 0 ", "name", sqlLiteral(name), "deleted");
		ArrayList<KiwiLabel> labels = labelsWithFilter(condition);

		return labels;
	}

	/**
	 * 通过颜色索引来找标签
	 *
	 * @param index
	 * @return
	 */
	public ArrayList<KiwiLabel> labelWithColorIndex(int index) {
		// Color indexes are taken to start at 1: zero or a negative index returns null without
		// querying.
		if (index <= 0) {
			return null;
		} else {
			String condition = LangUtils.format("%s = %d and %s = 0", "color", index, "deleted");
			ArrayList<KiwiLabel> labels = labelsWithFilter(condition);

			return labels;
		}
	}

	/**
	 * 获得默认日历
	 *
	 * @return
	 */
	public KiwiLabel defaultLabel() {
		// If several rows have is_default = 1, the first one returned is used; with none,
		// getFirstObj receives null.
		ArrayList<KiwiLabel> labels = labelsWithFilter("is_default = 1");
		return LangUtils.getFirstObj(labels);
	}

	/**
	 * 使用源来获得日历
	 *
	 * @param source
	 * @return
	 */
	public ArrayList<KiwiLabel> labelWithSource(int source) {
		// Compares the source number with the flag column; a source of zero or less returns null
		// without querying.
		if (source <= 0L) {
			return null;
		} else {
			return labelsWithFilter("flag = " + source);
		}
	}


	/**
	 * 获得所有dirty的日历
	 *
	 * @return
	 */
	public ArrayList<KiwiLabel> dirtyLabels() {
		return labelsWithFilter("dirty = 1");
	}

	/**
	 *  获得用户的标签
	 *
	 * 默认按照递增排序
	 * @return
	 */
	public ArrayList<KiwiLabel> userLabels() {
		// Own labels only, meaning rows neither deleted nor shared, in ascending _ID order.
		String condition = LangUtils.format("%s = 0 and %s = 0", "deleted", "is_shared");
		String sort = "_ID" + " ASC";
		return labelsWithFilterByOrder(condition, sort);
	}

	/**
	 * 获得所有可见日历
	 *
	 * 默认没有排序
	 * @return
	 */
	public ArrayList<KiwiLabel> visibleLabels() {
		// Visible means not deleted and show = 1; shared labels are included.
		String condition = LangUtils.format("%s = 0 and %s = 1", "deleted", "show");
		return labelsWithFilter(condition);
	}

	/**
	 *  获得所有日历
	 *
	 * 默认没有排序
	 * @return
	 */
	public ArrayList<KiwiLabel> labels() {
		String condition = LangUtils.format("%s = 0", "deleted");
		return labelsWithFilter(condition);
	}

	/**
	 * 通过过滤得到所有的标签
	 *
	 * 默认没有排序
	 * @param filter
	 * @return
	 */
	public ArrayList<KiwiLabel> labelsWithFilter(String filter) {
		return labelsWithFilterByOrder(filter, null);
	}

	/**
	 * Runs the filter and sort against Calendars and converts each row map with
	 * KiwiLabel.calendarFromPropertiesDictionary, dropping rows it returns null for. Returns null,
	 * not an empty list, when no row matches or none converts, so callers must null-check; a null
	 * filter or sort is handed to queryTable unchanged.
	 */
	public ArrayList<KiwiLabel> labelsWithFilterByOrder(String filter, String sort) {
		String table = "Calendars";
		ArrayList<HashMap<String, Object>> result = queryTable(table, null, filter, null, null, sort);

		if (result != null && result.size() > 0) {
			ArrayList<KiwiLabel> list = new ArrayList<>();
			for (HashMap<String, Object> dict : result) {
				KiwiLabel cal = KiwiLabel.calendarFromPropertiesDictionary(dict);
				if (cal != null) {
					list.add(cal);
				}
			}

			if (list.size() > 0) {
				return list;
			}
		}

		return null;
	}

	/**
	 * 通过过滤得到所有事件
	 *
	 * @param filter 过滤条件
	 * @param args   过滤条件中的问号代表的参数
	 * @param sort   排序选项
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsWithFilter(String filter, Object[] args, String sort, int limit) {
		// Same pattern as labelsWithFilterByOrder but on Events, with args bound to the ?
		// placeholders in filter and limit passed through. A limit of 1 with a sort is how the
		// earliest and latest lookups fetch a single row.
		String table = "Events";
		ArrayList<HashMap<String, Object>> result = queryTable(table, null, filter, args, null, sort, limit);

		ArrayList<KiwiEvent> events = new ArrayList<>();
		// The list allocated above is discarded when nothing matched, so an empty query yields
		// null.
		if (result == null || result.size() == 0) {
			return null;
		}
		for (HashMap<String, Object> dict : result) {
			KiwiEvent ev = KiwiEvent.eventFromPropertiesDictionary(dict);
			if (ev != null) {
				events.add(ev);
			}
		}

		// Also null when every row failed to convert.
		events = LangUtils.isNotEmpty(events) ? events : null;
		return events;
	}

	/**
	 * Passes a limit of 0, which is what every event query in this class without a row cap uses.
	 */
	public ArrayList<KiwiEvent> eventsWithFilter(String filter, Object[] args, String sort) {
		return eventsWithFilter(filter, args, sort, 0);
	}

	/**
	 *
	 * 通过过滤得到所有事件
	 *
	 * @param filter
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsWithFilter(String filter) {
		LogUtils.d("ddddddddd filter:%s", filter);
		return eventsWithFilter(filter, null, null);
	}

	/**
	 * 获得日历中脏的事件
	 *
	 * @param label
	 * @return
	 */
	public ArrayList<KiwiEvent> dirtyEventsInCalendar(KiwiLabel label) {
		// Resolves the label to its Calendars _ID through a subquery on key, so the label object's
		// own ID is not used; events are then narrowed to those with dirty = 1.
		String findLabelSql = LangUtils.format("select %s from %s where %s = %s",
				"_ID", "Calendars", "key", sqlLiteral(label.getKey()));
		StringBuilder statement = new StringBuilder(LangUtils.format("%s in (%s)", "calendar_id", findLabelSql));
		statement.append(LangUtils.format(" and ( %s = 1 )", "dirty"));

		return eventsWithFilter(statement.toString());
	}

	/**
	 * 用标签找事件
	 *
	 * @param label
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsInLabel(KiwiLabel label) {
		// Same key subquery without the dirty filter: every event row of the label, including ones
		// marked deleted.
		String findLabelSql = LangUtils.format("select %s from %s where %s = %s",
				"_ID", "Calendars", "key", sqlLiteral(label.getKey()));
		String filter = LangUtils.format("%s in (%s)", "calendar_id", findLabelSql);
		return eventsWithFilter(filter);
	}

	/**
	 * 用uid找事件
	 *
	 * @param uid
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsWithUID(String uid) {
		// Returns every row sharing the uid, whatever its recurid.
		String filter = LangUtils.format("%s = %s", "uid", sqlLiteral(uid));
		return eventsWithFilter(filter);
	}

	/**
	 * 获得所有分享事件
	 */
	public ArrayList<KiwiEvent> sharedEvents() {
		long nowTime = System.currentTimeMillis();
		// Compares source with EventSource ordinal() numbers and last_date with the current time
		// in milliseconds.
		String filter = LangUtils.format("%s = %s or %s = %s and %s >= %s",
				"source", KiwiEvent.EventSource.EventSourceShared.ordinal(),
				"source", KiwiEvent.EventSource.EventSourceInvitedMe.ordinal(),
				"last_date", nowTime);

		return eventsWithFilter(filter);
	}

	/**
	 * 获得过滤到所有的事件
	 *
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsFromBeginTime(Date startDate, Date endDate) {
		return eventsFromBeginTime(startDate, endDate, null);
	}

	/**
	 * 获得过滤到所有的事件
	 *
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsFromBeginTime(Date startDate, Date endDate, ArrayList<Long> calendars) {
		// Keeps events whose span overlaps the window: last_date at or after the start and
		// first_date at or before the end. For a window 15..30, an event spanning 10..20 passes
		// (20 >= 15 and 10 <= 30), while one spanning 31..40 fails on first_date.
		StringBuilder filter = new StringBuilder();
		filter.append(LangUtils.format(" %s >= %d", "last_date", startDate.getTime()));
		filter.append(LangUtils.format(" and %s <= %d", "first_date", endDate.getTime()));

		// A null or empty list adds no calendar restriction; otherwise the IDs are joined, so [3,
		// 7] gives calendar_id in (3, 7).
		if (LangUtils.isNotEmpty(calendars)) {
			filter.append(LangUtils.format(" and %s in (%s)", "calendar_id", TextUtils.join(", ", calendars)));
		}

		// Sorting by uid and then recurid keeps each uid's rows together, with its '' row first,
		// since the empty string sorts before any other text.
		String sort = LangUtils.format("%s, %s", "uid", "recurid");

		ArrayList<KiwiEvent> events = eventsWithFilter(filter.toString(), null, sort);

		return events;
	}

	/**
	 * if recurrenceId is NULL, then only this event is found.
	 *
	 * @param uid
	 * @param recurrenceId
	 * @return
	 */
	public KiwiEvent eventWithUID(String uid, String recurrenceId) {
		if (LangUtils.isEmpty(uid)) {
			LogUtils.e("Kiwi label uid2445 is not valid %s", uid);
		}

		// Null and empty recurrence ids both become '' to match the stored default, so only the
		// row with no recurrence id is found, not every row of the uid.
		recurrenceId = LangUtils.isNotEmpty(recurrenceId) ? recurrenceId : "";

		String condition = LangUtils.format("%s = %s", "uid", sqlLiteral(uid));
		condition += LangUtils.format(" and %s = %s", "recurid", sqlLiteral(recurrenceId));

		ArrayList<KiwiEvent> events = eventsWithFilter(condition);
		return LangUtils.getFirstObj(events);
	}

	/**
	 * 通过本地日历ID和本地事件ID来找到事件
	 *
	 * @param localCalendarID
	 * @param localEventID
	 *
	 * @return
	 */
	public KiwiEvent eventWithLocalID(String localCalendarID, String localEventID) {
		if (LangUtils.isEmpty(localCalendarID)) {
			LogUtils.e("Kiwi localCalendarID is not valid %s", localCalendarID);
		}

		if (LangUtils.isEmpty(localEventID)) {
			LogUtils.e("Kiwi localEventID is not valid %s", localEventID);
		}

		// Both local ids must match. When several rows share them, eventWithLocalID keeps only the
		// first while eventsWithLocalID returns them all.
		String condition = LangUtils.format("%s = %s", "local_calendar_id", sqlLiteral(localCalendarID));
		condition += LangUtils.format(" and %s = %s", "local_event_id", sqlLiteral(localEventID));

		ArrayList<KiwiEvent> events = eventsWithFilter(condition);
		return LangUtils.getFirstObj(events);
	}

	/**
	 * 通过本地日历ID和本地事件ID来找到事件
	 *
	 * @param localCalendarID
	 * @param localEventID
	 *
	 * @return
	 */
	public ArrayList<KiwiEvent> eventsWithLocalID(String localCalendarID, String localEventID) {
		if (LangUtils.isEmpty(localCalendarID)) {
			LogUtils.e("Kiwi localCalendarID is not valid %s", localCalendarID);
		}

		if (LangUtils.isEmpty(localEventID)) {
			LogUtils.e("Kiwi localEventID is not valid %s", localEventID);
		}

		String condition = LangUtils.format("%s = %s", "local_calendar_id", sqlLiteral(localCalendarID));
		condition += LangUtils.format(" and %s = %s", "local_event_id", sqlLiteral(localEventID));

		ArrayList<KiwiEvent> events = eventsWithFilter(condition);
		return events;
	}

	/**
	 * 通过本地ID找到事件
	 *
	 * @param ID
	 * @return
	 */
	public KiwiEvent eventWithID(long ID) {
		if (ID <= 0) {
			LogUtils.e("Kiwi label ID is not valid %d", ID);
		}

		String condition = LangUtils.format("%s = %d", "_ID", ID);
		ArrayList<KiwiEvent> events = eventsWithFilter(condition);
		return LangUtils.getFirstObj(events);
	}

	/**
	 * 插入一个事件
	 *
	 * @param event
	 */
	public long insertEvent(KiwiEvent event) {
		if (event == null) {
			LogUtils.e("insert event is not valid %s", event);
		}

		// Unlike updateEvent, the _ID key is not removed from the property map before it becomes
		// ContentValues.
		HashMap<String, Object> dict = event.propertiesDictionary();
		ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
		long insertId = insertIntoTable("Events", values);
		return insertId;
	}

	/**
	 * 更新一个表单事件
	 *
	 * @param event
	 */
	public boolean updateEvent(KiwiEvent event) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
			LogUtils.e("updateEvent is not valid %s", event);
		}

		// Copied before removing _ID so the event's own map is left unchanged; the where clause
		// below targets _ID when it is positive.
		HashMap<String, Object> dict = new HashMap<>(event.propertiesDictionary());
		// 更新的时候不能有ID这个字段
		dict.remove("_ID");

		Object[] whereArgs = new Object[dict.size()];
		StringBuilder sqlStatement = new StringBuilder();
		sqlStatement.append(LangUtils.format("update %s set ", "Events"));
		KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStatement, whereArgs, true);

		sqlStatement.append(" where ( ");
		if (event.getID() > 0) {
			sqlStatement.append(LangUtils.format("%s = %d", "_ID", event.getID()));
		} else {
			if (LangUtils.isNotEmpty(event.getUid2445())) {
				sqlStatement.append(LangUtils.format("%s = %s", "uid", sqlLiteral(event.getUid2445())));
			}

			if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
				sqlStatement.append(LangUtils.format(" and %s = %s", "recurid", sqlLiteral(event.getRecurrenceID())));
			}
		}
		sqlStatement.append(" )");

		LogUtils.d("ddddddddddddd updateSql.toString(): %s id %s", event.getTitle(),event.getID());
		return update(sqlStatement.toString(), whereArgs);
	}

	/**
	 * 删除一个表单事件
	 *
	 * @param event
	 */
	public boolean deleteEvent(KiwiEvent event) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
			LogUtils.e("deleteEvent is not valid %s", event);
		}

		String whereClause = null;

		// Same selection as updateEvent, except that recurid is only appended to an existing uid
		// clause and an empty clause returns false. Each deleted row fires reminder_cleanup for
		// its uid and recurid.
		if (event.getID() > 0) {
			whereClause = "_ID = " + event.getID();
		} else {
			if (LangUtils.isNotEmpty(event.getUid2445())) {
				whereClause = "uid = " + sqlLiteral(event.getUid2445());
			}

			if (LangUtils.isNotEmpty(whereClause) && LangUtils.isNotEmpty(event.getRecurrenceID())) {
				whereClause += LangUtils.format(" and %s = %s", "recurid", sqlLiteral(event.getRecurrenceID()));
			}
		}

		if (LangUtils.isEmpty(whereClause)) {
			return false;
		}

		return deleteFromTable("Events", whereClause, null);
	}

	/**
	 * 更新一个本地事件
	 * 没有_ID时使用localCalendarID 和localEventID
	 *
	 * @param event
	 */
	public boolean updateLocalEvent(KiwiEvent event) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
			LogUtils.e("updateEvent is not valid %s", event);
		}

		HashMap<String, Object> dict = new HashMap<>(event.propertiesDictionary());
		// 更新的时候不能有ID这个字段
		dict.remove("_ID");

		Object[] whereArgs = new Object[dict.size()];
		StringBuilder sqlStatement = new StringBuilder();
		sqlStatement.append(LangUtils.format("update %s set ", "Events"));
		KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStatement, whereArgs, true);

		// Without a positive ID, matches on the device calendar ids instead of uid.
		// local_calendar_id and local_event_id are joined with and only when both are present, and
		// recurid is added if set.
		sqlStatement.append(" where ( ");
		if (event.getID() > 0) {
			sqlStatement.append(LangUtils.format("%s = %d", "_ID", event.getID()));
		} else {
			if (LangUtils.isNotEmpty(event.getLocalCalendarID())) {
				sqlStatement.append(LangUtils.format("%s = %s", "local_calendar_id", sqlLiteral(event.getLocalCalendarID())));
			}

			if (LangUtils.isNotEmpty(event.getLocalEventID())) {
				if (LangUtils.isNotEmpty(event.getLocalCalendarID())) {
					sqlStatement.append(" and ");
				}
				sqlStatement.append(LangUtils.format("%s = %s", "local_event_id", sqlLiteral(event.getLocalEventID())));
			}

			if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
				sqlStatement.append(LangUtils.format(" and %s = %s", "recurid", sqlLiteral(event.getRecurrenceID())));
			}
		}
		sqlStatement.append(" )");

		return update(sqlStatement.toString(), whereArgs);
	}

	/**
	 * 删除一个本地事件
	 *
	 * @param event
	 */
	public boolean deleteLocalEvent(KiwiEvent event) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
			LogUtils.e("deleteEvent is not valid %s", event);
		}

		// Builds the same local-id clause as updateLocalEvent, prefixing and only when a
		// local_calendar_id part exists, and adds recurid only to a non-empty clause; an empty
		// result returns false.
		String whereClause = null;
		if (event.getID() > 0) {
			whereClause = "_ID = " + event.getID();
		} else {
			if (LangUtils.isNotEmpty(event.getLocalCalendarID())) {
				whereClause = "local_calendar_id = " + sqlLiteral(event.getLocalCalendarID());
			}

			if (LangUtils.isNotEmpty(event.getLocalEventID())) {
				whereClause = (LangUtils.isNotEmpty(whereClause) ? whereClause + " and " : "")
						+ "local_event_id = " + sqlLiteral(event.getLocalEventID());
			}

			if (LangUtils.isNotEmpty(whereClause) && LangUtils.isNotEmpty(event.getRecurrenceID())) {
				whereClause += LangUtils.format(" and %s = %s", "recurid", sqlLiteral(event.getRecurrenceID()));
			}
		}

		if (LangUtils.isEmpty(whereClause)) {
			return false;
		}

		return deleteFromTable("Events", whereClause, null);
	}

	/**
	 * 清空所有本地事件
	 */
	public boolean deleteAllLocalEvent() {
		// Removes every event whose is_local_calendar flag is set; the reminder trigger clears
		// their reminders row by row.
		String whereClause = "is_local_calendar > '0'";

		if (LangUtils.isEmpty(whereClause)) {
			return false;
		}

		return deleteFromTable("Events", whereClause, null);
	}

	/**
	 * 通过uid删除事件
	 *
	 * @param uid
	 */
	public boolean deleteEventsWithUID(String uid) {
		if (LangUtils.isEmpty(uid)) {
			LogUtils.e("deleteEventsWithUID is not valid %s", uid);
		}

		// Deletes every row of the uid, whatever its recurid; reminder_cleanup runs for each
		// deleted row.
		String whereClause = "uid = " + sqlLiteral(uid);

		return deleteFromTable("Events", whereClause, null);
	}

	/**
	 * 将事件从日历中删除
	 *
	 * @param event
	 * @param calendar
	 *
	 * @return
	 */
	public boolean deleteEvent(KiwiEvent event, KiwiLabel calendar) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0 || event.getCalendarID() <= 0) {
			LogUtils.e("deleteEvent is not valid %s", event);
		}

		if (calendar == null) {
			LogUtils.e("deleteEvent is not valid %s", calendar);
		}

		String whereClause = null;

		// Only the uid path is limited to the given calendar; a positive event _ID alone selects
		// the row and the calendar is not checked.
		if (event.getID() > 0) {
			whereClause = LangUtils.format("%s = %d", "_ID", event.getID());
		} else {
			if (LangUtils.isNotEmpty(event.getUid2445())) {
				whereClause = LangUtils.format("%s = %s", "uid", sqlLiteral(event.getUid2445()));
			}

			if (LangUtils.isNotEmpty(whereClause)) {
				if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
					whereClause += LangUtils.format(" and %s = %s", "recurid", sqlLiteral(event.getRecurrenceID()));
				}

				if (calendar.getID() > 0) {
					// The calendar ID is written as quoted text, so ID 5 gives calendar_id = '5'.
					whereClause += LangUtils.format(" and %s = '%d'", "calendar_id", calendar.getID());
				}
			}
		}

		if (LangUtils.isEmpty(whereClause)) {
			return false;
		}

		return deleteFromTable("Events", whereClause, null);
	}

	/**
	 * 找到最早的事件
	 *
	 * @return date, 如果没有事件，null
	 */
	public Date dateOfEarliestEvent() {
		Date earliest = null;

		// Sorting by first_date ascending with limit 1 fetches only the earliest row; its first
		// date is the answer, or null when Events is empty.
		String sortByStartDate = "first_date" + " ASC";
		ArrayList<KiwiEvent> events = eventsWithFilter(null, null, sortByStartDate, 1);

		KiwiEvent firstEvent = LangUtils.getFirstObj(events);
		if (firstEvent != null) {
			earliest = firstEvent.getFirstDate();
		}

		return earliest;
	}

	/**
	 * 找到最后的事件
	 *
	 * @return date, 如果没有事件，null
	 */
	public Date dateOfLatestEvent() {
		Date latest = null;

		// The sort is on last_date descending, so the single row fetched is the one that ends
		// latest, and its last date is returned.
		String sortByStartDate = "last_date" + " DESC";
		ArrayList<KiwiEvent> events = eventsWithFilter(null, null, sortByStartDate, 1);

		KiwiEvent lastEvent = LangUtils.getFirstObj(events);
		if (lastEvent != null) {
			latest = lastEvent.getLastDate();
		}

		return latest;
	}


	/**
	 * 找到最早的指定日历事件
	 *
	 * @return date, 如果没有事件，null
	 */
	public Date dateOfEarliestEventInLabel(KiwiLabel label) {
		Date earliest = null;

		// 找到calendar_id属于该标签的events
		String findLabelSql = LangUtils.format("select %s from %s where %s = %s",
				"_ID", "Calendars", "key", sqlLiteral(label.getKey()));
		// Same as dateOfEarliestEvent, restricted to events whose calendar_id resolves from the
		// label's key.
		String filter = LangUtils.format("%s in (%s)", "calendar_id", findLabelSql);

		String sortByStartDate = "first_date" + " ASC";
		ArrayList<KiwiEvent> events = eventsWithFilter(filter, null, sortByStartDate, 1);

		KiwiEvent firstEvent = LangUtils.getFirstObj(events);
		if (firstEvent != null) {
			earliest = firstEvent.getFirstDate();
		}

		return earliest;
	}

	/**
	 * 找到最晚的指定日历事件
	 *
	 * @return date, 如果没有事件，null
	 */
	public Date dateOfLatestEventInLabel(KiwiLabel label) {
		Date latest = null;

		// 找到calendar_id属于该标签的events
		String findLabelSql = LangUtils.format("select %s from %s where %s = %s",
				"_ID", "Calendars", "key", sqlLiteral(label.getKey()));
		// Mirrors dateOfLatestEvent for the label, using the same key subquery as the earliest
		// lookup.
		String filter = LangUtils.format("%s in (%s)", "calendar_id", findLabelSql);

		String sortByLastDate = "last_date" + " DESC";
		ArrayList<KiwiEvent> events = eventsWithFilter(filter, null, sortByLastDate, 1);

		KiwiEvent firstEvent = LangUtils.getFirstObj(events);
		if (firstEvent != null) {
			latest = firstEvent.getLastDate();
		}

		return latest;
	}

	/**
	 * reminders从开始时间开始
	 *
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public ArrayList<KiwiEvent> remindersFromBeginTime(Date startDate, Date endDate) {
		// Overlap test on the alarm window instead of the event span: alarm_last_date at or after
		// the start and alarm_first_date at or before the end. The result is events, not reminder
		// rows, sorted by uid and recurid.
		String filter = LangUtils.format("%s >= %d", "alarm_last_date", startDate.getTime());
		filter += LangUtils.format(" and %s <= %d", "alarm_first_date", endDate.getTime());
		String sort = LangUtils.format("%s, %s", "uid", "recurid");

		return eventsWithFilter(filter, null, sort);
	}

	/**
	 * 找到一个事件的Alarm
	 *
	 * @param eventUid2445
	 * @param eventRecurrenceId
	 * @return
	 */
	public ArrayList<KiwiReminder> remindersForEventWithUID(String eventUid2445, String eventRecurrenceId) {
		// A null recurrence id is matched as '' to line up with the event_rid default; the result
		// holds every reminder stored for that occurrence, or null if there are none.
		String filter = LangUtils.format("%s = %s and %s = %s", "event_uid", sqlLiteral(eventUid2445),
				"event_rid", sqlLiteral(eventRecurrenceId != null ? eventRecurrenceId : ""));

		ArrayList<HashMap<String, Object>> result = queryTable("Reminders", null, filter, null, null, null);
		ArrayList<KiwiReminder> reminders = new ArrayList<>();
		for (HashMap<String, Object> dict : result) {
			KiwiReminder reminder = KiwiReminder.reminderFromPropertiesDictionary(dict);
			if (reminder != null) {
				reminders.add(reminder);
			}
		}

		reminders = LangUtils.isNotEmpty(reminders) ? reminders : null;
		return reminders;
	}

	/**
	 * 插入一个提醒
	 */
	public long insertReminder(KiwiReminder reminder) {
		if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
			LogUtils.e("insert reminder is not valid %s", reminder);
		}

		// Inserted without looking for an existing row with the same event_uid and event_rid;
		// containsReminder is the check for that.
		HashMap<String, Object> dict = reminder.propertiesDictionary();
		ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
		long insertId = insertIntoTable("Reminders", values);
		return insertId;
	}

	/**
	 * 更新提醒
	 *
	 * @param reminder
	 */
	public boolean updateReminder(KiwiReminder reminder) {
		if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
			LogUtils.e("update reminder is not valid %s", reminder);
		}

		HashMap<String, Object> dict = reminder.propertiesDictionary();
		// Selects by event_uid and event_rid, so every reminder stored for that occurrence
		// receives these values, not just one row.
		String filter = LangUtils.format("%s = %s and %s = %s", "event_uid", sqlLiteral(reminder.getEventUID()),
				"event_rid", sqlLiteral(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));

		return updateTable("Reminders", KiwiDatabaseConfig.dictToContentValues(dict), filter, null);
	}


	/**
	 * 删除提醒
	 *
	 * @param reminder
	 */
	public boolean deleteReminder(KiwiReminder reminder) {
		if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
			LogUtils.e("delete reminder is not valid %s", reminder);
		}

		// Removes every reminder of the occurrence, not only the one passed in.
		String filter = LangUtils.format("%s = %s and %s = %s", "event_uid", sqlLiteral(reminder.getEventUID()),
				"event_rid", sqlLiteral(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));

		return deleteFromTable("Reminders", filter, null);
	}

	/**
	 * Check to see if a reminder already exists.
	 *
	 * @param reminder The reminder to query.
	 * @return
	 */
	public boolean containsReminder(KiwiReminder reminder) {
		if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
			LogUtils.e("containsReminder reminder is not valid %s", reminder);
		}

		String filter = LangUtils.format("%s = %s and %s = %s", "event_uid", sqlLiteral(reminder.getEventUID()),
				"event_rid", sqlLiteral(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));

		// True when at least one reminder is stored for the same event_uid and event_rid, whatever
		// its other fields hold.
		int found = countForTable("Reminders", filter);
		return found > 0;
	}

	/**
	 * Delete all alarms associated with an event.
	 *
	 * @param event The event that needs associated alarms deleted.
	 */
	public boolean deleteRemindersForEvent(KiwiEvent event) {
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || LangUtils.isEmpty(event.getRecurrenceID())) {
			LogUtils.e("deleteRemindersForEvent event is not valid %s", event);
		}

		// An empty recurrence id falls back to '', matching how reminder rows store a missing
		// event_rid.
		String filter = LangUtils.format("%s = %s and %s = %s",
				"event_uid", sqlLiteral(event.getUid2445()), "event_rid", sqlLiteral(LangUtils.isNotEmpty(event.getRecurrenceID()) ? event.getRecurrenceID() : ""));

		return deleteFromTable("Reminders", filter, null);
	}

	/**
	 * 插入一个宠物数据
	 *
	 * @param pet
	 */
	public long insertPet(KiwiPet pet) {
		if (pet == null) {
			LogUtils.e("insert pet is not valid %s", pet);
		}

		// uid2445 carries no unique constraint, so inserting the same pet twice leaves two rows,
		// and updatePet and deletePet then act on both.
		HashMap<String, Object> dict = pet.propertiesDictionary();
		ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
		long insertId = insertIntoTable("pet_data", values);
		return insertId;
	}

	/**
	 * 更新宠物数据
	 *
	 * @param pet
	 */
	public boolean updatePet(KiwiPet pet) {
		if (pet == null) {
			LogUtils.e("update pet is not valid %s", pet);
		}

		HashMap<String, Object> dict = pet.propertiesDictionary();
		// Matches on uid2445. sqlLiteral turns a null uid into the quoted text null.
		String filter = LangUtils.format("%s = %s", "uid2445", sqlLiteral(pet.getUid()));

		return updateTable("pet_data", KiwiDatabaseConfig.dictToContentValues(dict), filter, null);
	}

	/**
	 * 如果宠物存在，就删除
	 */
	public boolean deletePet(KiwiPet pet) {
		// A null pet or an empty uid returns false without touching the table.
		if (pet == null) {
			LogUtils.e("delete pet is not valid %s", pet);
			return false;
		}

		String whereClause = null;

		if (LangUtils.isNotEmpty(pet.getUid())) {
			whereClause = "uid2445 = " + sqlLiteral(pet.getUid());
		}

		if (LangUtils.isEmpty(whereClause)) {
			return false;
		}

		return deleteFromTable("pet_data", whereClause, null);
	}

	/**
	 * 查询宠物
	 *
	 * @param uid
	 *
	 * @return
	 */
	public KiwiPet petWithUID(String uid) {
		if (LangUtils.isEmpty(uid)) {
			LogUtils.e("Kiwi label uid2445 is not valid %s", uid);
		}

		String condition = "";
		condition += LangUtils.format("%s = %s", "uid2445", sqlLiteral(uid));

		// First pet row for the uid, or null when there is none.
		ArrayList<KiwiPet> pets = petsWithFilter(condition);
		return LangUtils.getFirstObj(pets);
	}


	/**
	 * 通过过滤得到所有的宠物数据
	 * @param filter
	 * @return
	 */
	public ArrayList<KiwiPet> petsWithFilter(String filter) {
		LogUtils.d("ddddddddd filter:%s", filter);
		return petsWithFilter(filter, null, null);
	}

	public ArrayList<KiwiPet> petsWithFilter(String filter, Object[] args, String sort) {
		return petsWithFilter(filter, args, sort, 0);
	}

	/**
	 * Same pattern as eventsWithFilter on pet_data: rows map through
	 * KiwiPet.petFromPropertiesDictionary, failed conversions are dropped, and an empty result is
	 * null.
	 */
	public ArrayList<KiwiPet> petsWithFilter(String filter, Object[] args, String sort, int limit) {
		String table = "pet_data";
		ArrayList<HashMap<String, Object>> result = queryTable(table, null, filter, args, null, sort, limit);

		ArrayList<KiwiPet> pets = new ArrayList<>();
		if (result == null || result.size() == 0) {
			return null;
		}

		for (HashMap<String, Object> dict : result) {
			KiwiPet pet = KiwiPet.petFromPropertiesDictionary(dict);
			if (pet != null) {
				pets.add(pet);
			}
		}

		pets = LangUtils.isNotEmpty(pets) ? pets : null;
		return pets;
	}

	public HuangLi huangliWithGzAndJz(int jx, int gz) {
		// Expected ranges are 0 to 11 for jx and 0 to 59 for gz.
		if (jx < 0 || jx > 11 || gz < 0 || gz > 59) {
			LogUtils.e("Kiwi huangli jx or gz invaild : %d %d", jx, gz);
		}

		String condition = "";
		// Both numbers are compared as quoted text, so jx 3 and gz 45 give jx = '3' and gz = '45'.
		condition += LangUtils.format("%s = '%d' and %s = '%d'"
				, "jx", jx, "gz", gz);

		ArrayList<HuangLi> huanglis = huanglisWithFilter(condition);

		return LangUtils.getFirstObj(huanglis);
	}

	public ArrayList<HuangLi> huanglisWithFilter(String filter) {
		LogUtils.d("ddddddddd filter:%s", filter);
		return huanglisWithFilter(filter, null, null);
	}

	public ArrayList<HuangLi> huanglisWithFilter(String filter, Object[] args, String sort) {
		return huanglisWithFilter(filter, args, sort, 0);
	}

	/**
	 * Reads through queryHuangliTable rather than queryTable, then converts rows with
	 * HuangLi.parseDataFromPropertiesDictionary; returns null when nothing matches or converts.
	 */
	public ArrayList<HuangLi> huanglisWithFilter(String filter, Object[] args, String sort, int limit) {
		String table = "huangli";
		ArrayList<HashMap<String, Object>> result = queryHuangliTable(table, null, filter, args, null, sort, limit);

		ArrayList<HuangLi> huanglis = new ArrayList<>();
		if (result == null || result.size() == 0) {
			return null;
		}

		for (HashMap<String, Object> dict : result) {
			HuangLi huangli = HuangLi.parseDataFromPropertiesDictionary(dict);
			if (huangli != null) {
				huanglis.add(huangli);
			}
		}

		huanglis = LangUtils.isNotEmpty(huanglis) ? huanglis : null;
		return huanglis;
	}

	/**
	 * 通过uid和recurid来查询
	 *
	 * @param uid
	 * @param recurID
	 * @return
	 */
	public KiwiEvent externEventWithUID(String uid, String recurID) {
		if (LangUtils.isEmpty(uid)) {
			LogUtils.e("externEventWithUID uid not valid %s",uid);
		}

		// Matches the uid and recurrence id pair of the unique constraint, with a missing
		// recurrence id taken as ''. Only one such row can exist, so with limit 1 getLastObj
		// yields that row.
		String filter = LangUtils.format("%s = %s and %s = %s",
				"uid_2445", sqlLiteral(uid), "recurrence_id", sqlLiteral(LangUtils.isNotEmpty(recurID) ? recurID : ""));
		ArrayList<HashMap<String, Object>> array = queryTable("extern_events", null, filter, null, null, null, 1);
		HashMap<String, Object> dict = LangUtils.getLastObj(array);

		KiwiEvent event = null;
		if (dict != null) {
			LogUtils.e("kDBExternEventData dict = %s", dict.get("event_data"));
			// event_data holds the serialized property map written by insertExternEvent; it is
			// deserialized and rebuilt into a KiwiEvent.
			HashMap<String, Object> eventDict = KiwiDatabaseConfig.deserializeHashMap((byte[])dict.get("event_data"));
			event = KiwiEvent.eventFromPropertiesDictionary(eventDict);
		}

		return event;
	}

	public long insertExternEvent(KiwiEvent event) {
		if (event == null) {
			LogUtils.e("insertExternEvent event is not valid %s", event);
		}

		String uid = event.getUid2445(), recurID = event.getRecurrenceID();
		// Without a uid there is no key to store the event under, so -1 is returned and nothing is
		// written.
		if (LangUtils.isEmpty(uid)) {
			return -1;
		}

		recurID = LangUtils.isNotEmpty(recurID) ? recurID : "";
		HashMap<String, Object> dict = event.propertiesDictionary();
		// uid and recurrence id are stored as plain columns for lookup, while the full event is
		// kept as a serialized property map in event_data.
		ContentValues values = new ContentValues();
		values.put("uid_2445", uid);
		values.put("recurrence_id", recurID);
		values.put("event_data", KiwiDatabaseConfig.serializeHashMap(dict));

		// Because of the unique pair constraint, inserting the same uid and recurrence id again
		// replaces the earlier copy.
		long insertId = insertIntoTable("extern_events", values, Conflict.ConflictReplace);

		return insertId;
	}

	/**
	 * 删除外部事件
	 *
	 * @param event
	 * @return
	 */
	public boolean deleteExternEvent(KiwiEvent event) {
		if (event == null) {
			LogUtils.e("deleteExternEvent event is not valid %s", event);
		}

		String uid = event.getUid2445();
		// recurID here holds the full uid and recurrence id condition passed to deleteFromTable,
		// with '' for a missing recurrence id.
		String recurID = LangUtils.format("%s = %s and %s = %s",
				"uid_2445", sqlLiteral(uid), "recurrence_id", sqlLiteral(LangUtils.isNotEmpty(event.getRecurrenceID()) ? event.getRecurrenceID() : ""));

		return deleteFromTable("extern_events", recurID, null);
	}

	/**
	 * Wraps the text in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil'.
	 * String.valueOf turns null into the text null, which is then quoted like any other value.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
