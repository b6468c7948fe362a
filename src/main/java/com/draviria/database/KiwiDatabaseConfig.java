/*
 * Defines the SQLite table and column names used across the app's tables, plus static helpers that
 * move values between in-memory maps and database rows. dictToContentValues and parseSqlAndArgs
 * both turn a String-to-Object map into database-ready values, storing any HashMap, ArrayList or
 * LocationCoordinate2D as a Java-serialized byte array produced by serialize. parseSqlMap and
 * parseSqlArray go the other way, accepting a live collection, a serialized blob or an org.json
 * value. getDbType works out a cursor column's type by trying typed getters in a fixed order. The
 * helpers share no mutable state, only the constants.
 */
package com.draviria.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class KiwiDatabaseConfig {

  /*
   * Attendees Table
   */
  public final static String kDBTableAttendees = "Attendees";
  /**
   * The same "_ID" string is the primary key name in most tables here, and dictToContentValues
   * drops any entry whose key equals kDBBaseID, so none of these ID columns can be written through
   * that method.
   */
  public final static String kDBAttendeesID = "_ID";
  public final static String kDBAttendeesContactID = "contact_id";
  public final static String kDBAttendeesIsSelf = "is_myself";
  public final static String kDBAttendeesIsOrganizer = "is_creator";
  public final static String kDBAttendeesNeedNotify = "need_notify";
  public final static String kDBAttendeesIsInvitee = "by_myself";
  public final static String kDBAttendeesStatus = "status";
  public final static String kDBAttendeesMessage = "message";

  /*
   * CALENDARS TABLE
   */
  public final static String kDBTableCalendars = "Calendars";
  public final static String kDBCalendarsID = "_ID";
  public final static String kDBCalendarsName = "name";
  public final static String kDBCalendarsCtag = "ctag";
  public final static String kDBCalendarsColorID = "color";
  public final static String kDBCalendarsVisible = "show";
  public final static String kDBCalendarsSource = "flag";
  public final static String kDBCalendarsKey = "key";
  public final static String kDBCalendarsEtag = "etag";
  public final static String kDBCalendarsShared = "is_shared";
  public final static String kDBCalendarsSyncID = "sync_id";
  public final static String kDBCalendarsDirty = "dirty";
  public final static String kDBCalendarsDeleted = "deleted";
  public final static String kDBCalendarsLastModified = "last_modified";
  public final static String kDBCalendarsDefault = "is_default";

  /*
   * Reminders Table
   */
  public final static String kDBTableReminder = "Reminders";
  public final static String kDBReminderID = "_ID";
  public final static String kDBReminderEventUID = "event_uid";
  public final static String kDBReminderEventRID = "event_rid";
  public final static String kDBReminderKey = "k";
  public final static String kDBReminderAdvance = "ta";
  public final static String kDBReminderType = "t";
  public final static String kDBReminderFirstDate = "first_date";
  public final static String kDBReminderLastDate = "last_date";
  public final static String kDBReminderUnit = "tu";

  /*
   * Contact Table
   */
  public final static String kDBTableContacts = "Contacts";
  /**
   * The trailing numbers give each column's position in kDBContactsKeys.
   */
  public final static String kDBContactsID = "_ID";// 0
  public final static String kDBContactsName = "name";// 1
  public final static String kDBContactsAvatar = "avatar";// 2
  public final static String kDBContactsPuid = "puid";// 3
  public final static String kDBContactsType = "type";// 4
  public final static String kDBContactsAddress = "addr";// 5
  public final static String kDBContactsIsFacebookFriend = "is_fb_f";// 6
  public final static String kDBContactsIsPrimaryEmail = "email_primary";// 7
  /**
   * Order matters: when this array is used as a query projection, cursor column i is
   * kDBContactsKeys[i], matching the numbers noted on the constants above, so inserting or
   * reordering entries shifts every index-based read.
   */
  public final static String[] kDBContactsKeys = {
      kDBContactsID,
      kDBContactsName,
      kDBContactsAvatar,
      kDBContactsPuid,
      kDBContactsType,
      kDBContactsAddress,
      kDBContactsIsFacebookFriend,
      kDBContactsIsPrimaryEmail,
  };

  /*
   * DATABASE COMMON KEY
   */
  public final static String kDBBaseID = "_ID";
  /**
   * These carry the same strings as the per-table sync_id, deleted and dirty columns of Calendars
   * and Events, so code using the common keys addresses the same columns in each of those tables.
   */
  public final static String kDBSyncID = "sync_id";
  public final static String kDBSyncDeleted = "deleted";
  public final static String kDBSyncDirty = "dirty";

  /*
   * Events Table
   */
  public final static String kDBTableEvents = "Events";
  public final static String kDBEventsID = "_ID";
  public final static String kDBEventsCalendarID = "calendar_id";
  public final static String kDBEventsCalendarKey = "label_key";
  public final static String kDBEventsEtag = "etag";
  public final static String kDBEventsSyncID = "sync_id";
  public final static String kDBEventsUID = "uid";
  public final static String kDBEventsFirstDate = "first_date";
  public final static String kDBEventsLastDate = "last_date";
  public final static String kDBEventsRecurrenceID = "recurid";
  public final static String kDBEventsParentUID = "parent_uid";
  public final static String kDBEventsRRule = "rrule";
  public final static String kDBEventsIsIgnoreYEAR = "is_ignore_year";
  public final static String kDBEventsRDate = "r_date";
  public final static String kDBEventsExRule = "ex_rule";
  public final static String kDBEventsExDate = "exdate";
  public final static String kDBEventsType = "type";
  public final static String kDBEventsTitle = "title";
  public final static String kDBEventsSource = "source";
  public final static String kDBEventsDescription = "desc";
  public final static String kDBEventsLocation = "location";
  public final static String kDBEventsLocationGeo = "geo";
  public final static String kDBEventsUrl = "url";
  public final static String kDBEventsOrganizerName = "creator_name";
  public final static String kDBEventsOrganizerID = "creator_id";
  public final static String kDBEventsAllDay = "is_allday";
  public final static String kDBEventsTimeZoneName = "tzname";
  public final static String kDBEventsDTStart = "start";
  public final static String kDBEventsDTEnd = "end";
  public final static String kDBEventsDuration = "duration";
  public final static String kDBEventsLastModified = "last_modified";
  public final static String kDBEventsCreated = "created";
  public final static String kDBEventsTemplateID = "template";
  public final static String kDBEventsPicture = "logo";
  public final static String kDBEventsReminders = "reminders";
  public final static String kDBEventsCategoryID = "category";
  public final static String kDBEventsAttendees = "attendees";
  public final static String kDBEventsAttendStatus = "is_attend";
  public final static String kDBEventsContactsChanged = "is_att_ch";
  public final static String kDBEventsFreebusy = "freebusy";
  public final static String kDBEventsGuestsCanInvite = "guest_can_invite";
  public final static String kDBEventsGuestsCanSeeGuests = "show_attendees";
  public final static String kDBEventsDTStamp = "dt_stamp";
  public final static String kDBEventsReminderFirstDate = "alarm_first_date";
  public final static String kDBEventsReminderLastDate = "alarm_last_date";
  public final static String kDBEventsDirty = "dirty";
  public final static String kDBEventsDeleted = "deleted";
  public final static String kDBEventsIsOrganizer = "is_organizer";
  public final static String kDBEventsLocalCalendarID = "local_calendar_id";
  public final static String kDBEventsIsLocalCalendar = "is_local_calendar";
  public final static String kDBEventsSequence = "sequence";
  public final static String kDBEventsLocalEventID = "local_event_id";
  public final static String kDBEventsHasAlarm = "has_alarm";
  public final static String kDBEventsStag = "stag";
  public final static String kDBEventsHasAttendeeData = "has_attendee_data";
  public final static String kDBEventsTags = "tags";

  /*
   * CATEGORY TABLE
   */
  public final static String kDBTableCategories = "Categories";
  public final static String kDBCategoriesID = "_ID";
  public final static String kDBCategoriesName = "name";
  public final static String kDBCategoriesDirty = "dirty";
  public final static String kDBCategoriesPicture = "picture";
  public final static String kDBCategoriesInterested = "interested";

  /*
   * Comment Table
   */
  public final static String kDBTableComments = "Comments";
  public final static String kDBCommentID = "_ID";
  public final static String kDBCommentKey = "key";
  public final static String kDBCommentUserID = "aid";
  public final static String kDBCommentUserName = "aname";
  public final static String kDBCommentUserHeader = "aheadpic";
  public final static String kDBCommentPostTime = "time";
  public final static String kDBCommentContent = "content";
  public final static String kDBCommentReplyCount = "reply_cnt";
  public final static String kDBCommentEventUID = "event_uid";
  public final static String kDBCommentEventRID = "event_rid";
  public final static String kDBCommentDirty = "dirty";
  public final static String kDBCommentDeleted = "deleted";
  public final static String kDBCommentPicCount = "img_cnt";
  public final static String kDBCommentPics = "imgs";
  public final static String kDBCommentLocalPics = "local_pics";
  public final static String kDBCommentStatus = "status";
  public final static String kDBCommentSticky = "sticky";

  public final static String kDBTableNewsfeeds = "Newsfeeds";
  /**
   * Unlike most tables this key is lowercase "id" without an underscore, so dictToContentValues
   * does not skip it and it is written like any other column.
   */
  public final static String kDBNewsfeedID = "id";
  public final static String kDBNewsfeedActivity = "activity";
  public final static String kDBNewsfeedViewed = "viewed";
  public final static String kDBNewsfeedImg = "img";
  public final static String kDBNewsfeedTime = "time";
  public final static String kDBNewsfeedValue = "value";

  /*
   * Reply Table
   */
  public final static String kDBTableReplys = "Replies";
  public final static String kDBReplyID = "_ID";
  /**
   * The reply key is stored in a column named "timestamp", not "key" as in Comments and Calendars.
   */
  public final static String kDBReplyKey = "timestamp";
  public final static String kDBReplyAuthorID = "aid";
  public final static String kDBReplyDirty = "dirty";
  public final static String kDBReplyDeleted = "deleted";
  public final static String kDBReplyAuthorName = "aname";
  public final static String kDBReplyAuthorHeader = "aheadpic";
  public final static String kDBReplyPostTime = "time";
  public final static String kDBReplyToID = "tid";
  public final static String kDBReplyToName = "tname";
  public final static String kDBReplyContent = "content";
  public final static String kDBReplyCommentKey = "cmt_key";

  public final static String kDBHuangli = "huangli";

	/*
   * DATA BASE FOR HUANGLI TABLE
	 */
  public final static String kDBHuangliYI = "yi";
  public final static String kDBHuangliJI = "ji";
  public final static String kDBHuangliGZ = "gz";
  public final static String kDBHuangliJX = "jx";

  public final static String kDBEventType = "event_type";

  /*
   * DATABASE FOR SUGGEST DATA TABLE
   */

  public final static String kDBTableSuggestDataTable = "suggest_data";

  public final static String kDBSuggestDataID = "_ID";

  public final static String kDBSuggestDataUID = "uid_rid";

  public final static String kDBSuggestDataIndexID = "index_id";

  public final static String kDBSuggestDataEventDetail = "data";

  public final static String kDBSuggestDataEventStartTime = "dt_start";

  public final static String kDBSuggestDataEventEndTime = "dt_end";

  /**
   * DATABASE FOR SUGGEST INDEX TABLE
   */

  public final static String kDBTableSuggestIndexTable = "suggest_index";

  public final static String kDBSuggestIndexID = "_ID";

  public final static String kDBSuggestIndexDateSegment = "date_segment";

  public final static String kDBSuggestIndexOffset = "offset";

  public final static String kDBSuggestIndexTag = "tag";

  public final static String kDBSuggestCategory = "category";

  /**
   * FOR EXTERN DATABASE TABLE
   */
  public final static String kDBTableExternalEvents = "extern_events";
  public final static String kDBExternEventID = "_ID";
  public final static String kDBExternEventUID = "uid_2445";
  public final static String kDBExternEventRID = "recurrence_id";
  public final static String kDBExternEventData = "event_data";

  /**
   * FOR PET APP
   */
  public final static String kDBTablePetDataTable = "pet_data";
  public final static String kDBPetID = "_ID";
  public final static String kDBPetType = "pet_type";
  public final static String kDBPetUID = "uid2445";
  public final static String kDBPetHp = "hp";
  public final static String kDBPetRaiseDate = "raise_date";
  public final static String kDBPetReleaseDate = "release_date";
  public final static String kDBPetStatus = "status";

  /**
   * Lowercase "_id" does not equal kDBBaseID under the case-sensitive equals check in
   * dictToContentValues, so this key is passed through rather than dropped.
   */
  public final static String kRecordID = "_id";

  public final static String kRecordLastModified = "last_modified";

  public final static String kTableRecord = "record";




  /**
   * These five codes have the same values, 0 to 4, as Android's Cursor.FIELD_TYPE_* constants, and
   * getDbType returns one of them.
   */
  public final static int FIELD_TYPE_NULL = 0;
  public final static int FIELD_TYPE_INTEGER = 1;
  public final static int FIELD_TYPE_FLOAT = 2;
  public final static int FIELD_TYPE_STRING = 3;
  public final static int FIELD_TYPE_BLOB = 4;


  /**
   * 
   * @param dict convert the hashmap to content values
   * @return the ContentValue
   */
  public static ContentValues dictToContentValues(HashMap<String, Object> dict) {

    // Stays null for a null or empty map, so callers get null rather than an empty ContentValues
    // and must check before using it.
    ContentValues result = null;

    if (dict != null && dict.size() > 0) {

      result = new ContentValues(dict.size());

      Set<Map.Entry<String, Object>> argEntrys = dict.entrySet();

      for (Map.Entry<String, Object> entry : argEntrys) {

        Object o = entry.getValue();
        String key = entry.getKey();

        // A null value is left out entirely instead of being stored as SQL NULL, so an update
        // built from this map leaves that column unchanged.
        if (o == null) {
          continue;
        }

        // Only the exact key "_ID" is skipped; for example {"_ID": 7, "title": "a"} yields
        // ContentValues holding just title.
        if (kDBBaseID.equals(key)) {
          continue; // will not modify the id
        }

        // Each boxed primitive, String and byte[] goes to the matching ContentValues.put overload,
        // so the column receives the value's own SQL type.
        if (o instanceof Integer) {

          result.put(key, (Integer) o);

        } else if (o instanceof String) {

          result.put(key, (String) o);

        } else if (o instanceof Long) {

          result.put(key, (Long) o);

        } else if (o instanceof Boolean) {

          result.put(key, (Boolean) o);

        } else if (o instanceof Short) {

          result.put(key, (Short) o);

        } else if (o instanceof Float) {

          result.put(key, (Float) o);

        } else if (o instanceof Double) {

          result.put(key, (Double) o);

        } else if (o instanceof Byte) {

          result.put(key, (Byte) o);

        } else if (o instanceof byte[]) {

          result.put(key, (byte[]) o);

        } else if (o instanceof HashMap<?, ?>) {

          // instanceof also matches HashMap subclasses. If serialization fails, serialize returns
          // null and the column is written as NULL instead of being skipped.
          result.put(key, serialize(o));

        } else if (o instanceof ArrayList<?>) {

          result.put(key, serialize(o));

        } else if(o instanceof LocationCoordinate2D){

          result.put(key, serialize(o));

        } else {
          // Any other type, such as a Character or a Map or List that is not a HashMap or
          // ArrayList, is dropped without a log.
          continue;
        }
      }
    }
    return result;

  }

  /**
   * 
   * @param dict the columns and values to build the sql from
   * @param sql output param that for make the sql
   * @param sqlArgs output param that for make the sql param list
   * @param hasIds true to append "key = ?" pairs, false to append bare "?" placeholders
   */
  public static void parseSqlAndArgs(HashMap<String, Object> dict, StringBuilder sql,
        Object[] sqlArgs, boolean hasIds) {

    // sqlArgs must have exactly one slot per map entry, because every entry, including "_ID" and
    // nulls, gets a placeholder; on any mismatch or null argument the method returns without
    // touching sql.
    if (sql == null || sqlArgs == null || dict == null || sqlArgs.length != dict.size()) {
      return;
    }

    Set<Map.Entry<String, Object>> entrys = dict.entrySet();

    int i = 0;
    // The SQL text and sqlArgs are filled in the same pass, so the i-th "?" always lines up with
    // sqlArgs[i] even though HashMap iteration order is unspecified. For example, {title:"a",
    // start:5L} with hasIds gives "title = ? , start = ? " and args ["a", 5L], possibly in the
    // other order.
    for (Map.Entry<String, Object> entry : entrys) {

      String key = entry.getKey();
      Object o = entry.getValue();

      if (hasIds) {

        // Text is appended to the caller's builder, so any prefix or suffix around the list, such
        // as a WHERE clause or parentheses, is the caller's job.
        sql.append( (i > 0 ? ", " : "") + key + " = ? ");

      } else {

        // Without keys, the same two-entry map gives " ? ,  ? ", a bare placeholder list whose
        // column names the caller must supply in matching order.
        sql.append( (i > 0 ? ", " : "") + " ? ");

      }

      // here need convert the hashmap and arraylist to bytes
      if (o instanceof HashMap<?, ?>) {
        o = serialize(o);
      } else if (o instanceof ArrayList<?>) {
        o = serialize(o);
      } else if(o instanceof LocationCoordinate2D){
        o = serialize(o);
      }

      // Null values are kept as null arguments here, unlike dictToContentValues, which skips them.
      sqlArgs[i++] = o;
    }
  }

  /**
   * 
   * @param o parse the object to hash
   * @return the parse hash map data
   */
  public static HashMap<String, Object> parseSqlMap(Object o) {

    // Accepts the three forms a map column can take: already-parsed, a serialized blob read from
    // the database, or JSON.
    if (o instanceof HashMap<?, ?>) {

      // Unchecked cast: keys are not verified to be Strings.
      return (HashMap<String, Object>) o;

    } else if (o instanceof byte[]) {

      // A blob that deserializes to something other than a HashMap throws ClassCastException in
      // deserializeHashMap, while unreadable bytes give null.
      return KiwiDatabaseConfig.deserializeHashMap( (byte[]) o);

    } else if (o instanceof JSONObject) {

      return WebUtils.jsonToMap( (JSONObject) o);

    } else {

      // Null input also ends here, so it is logged and returned as null rather than thrown.
      LogUtils.e("parse map failed %s", o);
      return null;
    }
  }

  /**
   *  
   * @param o parse the object to array list
   * @return array list data
   */
  public static ArrayList<?> parseSqlArray(Object o) {

    if (o instanceof ArrayList<?>) {

      return (ArrayList<?>) o;

    } else if (o instanceof byte[]) {

      return KiwiDatabaseConfig.deserializeArrayList( (byte[]) o);

    } else if (o instanceof JSONArray) {

      // Converted by WebUtils.jsonToArrayString, so the list's contents come from that helper
      // rather than from the JSON values as-is.
      return WebUtils.jsonToArrayString( (JSONArray) o);

    } else {

      // Logs the runtime class so a column stored in an unexpected form can be traced; a null
      // input is reported as "null".
      LogUtils.e("parse arraylist failed value = %s class %s", o, (o == null ? "null" : o.getClass()));
      return null;
    }

  }

  /*
   * for serialize the object
   */
  public static byte[] serialize(Object o) {

    // Uses standard Java serialization, so o and everything it holds must be Serializable. A
    // NotSerializableException is an IOException, is caught, and makes the method return null.
    byte[] data = null;

    try {

      ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(mem_out);
      out.writeObject(o);
      // Closing the object stream flushes its buffered block data into mem_out; calling
      // toByteArray before this could return an incomplete stream.
      out.close();
      mem_out.close();
      data = mem_out.toByteArray();

    } catch (IOException e) {
      // do nothing
    }

    return data;
  }

  /*
   * for deserialize the object
   */
  public static Object deserialize(byte[] bytes) {

    // Returns null when the bytes are not a readable serialized object or name a class that cannot
    // be loaded. A null array throws NullPointerException from the ByteArrayInputStream
    // constructor, which is not caught.
    Object o = null;

    try {

      ByteArrayInputStream mem_in = new ByteArrayInputStream(bytes);
      ObjectInputStream in = new ObjectInputStream(mem_in);
      o = in.readObject();
      in.close();
      mem_in.close();

    } catch (ClassNotFoundException e) {
      // do nothing
    } catch (IOException e) {
      // do nothing
    }

    return o;
  }

  /**
   * for get the bytes
   * 
   * @return The byte array of serialized hash map.
   */
  public static byte[] serializeHashMap(HashMap<String, Object> hashMap) {

    // Bytes from here round-trip through deserializeHashMap, and this is the same encoding
    // dictToContentValues stores for HashMap values.
    return serialize(hashMap);

  }

  /**
   * for get the ArrayList.
   * 
   * @param bytes The byte array of serialized array list.
   * @return The ArrayList which contains objects.
   */
  public static ArrayList<?> deserializeArrayList(byte[] bytes) {

    // A null result from deserialize passes the cast as null, but a payload of any other class
    // throws ClassCastException.
    return (ArrayList<?>) deserialize(bytes);

  }

  /**
   * for get the hash map.
   * 
   * @param bytes The byte array of serialized hash map.
   * @return The hash map which contains objects.
   */
  public static HashMap<String, Object> deserializeHashMap(byte[] bytes) {

    return (HashMap<String, Object>) deserialize(bytes);

  }

  /**
   * Not final, unlike the constants above, so its value can be reassigned at run time.
   */
  public static int kDBVersion = 4;

  /**
   * Get the field type at the specified column of current row.
   * 
   * @param cursor The cursor which contains the specified column to be read.
   * @param index The index of the column to be read.
   * @return One of the following: {@link #FIELD_TYPE_NULL}, {@link #FIELD_TYPE_INTEGER},
   *         {@link #FIELD_TYPE_FLOAT}, {@link #FIELD_TYPE_STRING}, {@link #FIELD_TYPE_BLOB}.
   */
  public static int getDbType(Cursor cursor, int index) {

    // The first getter that does not throw decides the type, so the probe order matters. A column
    // that accepts getLong is reported as INTEGER even if getString would also succeed, and a
    // column that every getter rejects is reported as NULL.
    if (checkDbInt(cursor, index)) {

      return FIELD_TYPE_INTEGER;

    } else if (checkDbFloat(cursor, index)) {

      return FIELD_TYPE_FLOAT;

    } else if (checkDbBlob(cursor, index)) {

      return FIELD_TYPE_BLOB;

    } else if (checkDbString(cursor, index)) {

      return FIELD_TYPE_STRING;

    } else {

      return FIELD_TYPE_NULL;
    }
  }

  /**
   * The value read is discarded; only whether the getter throws matters, and any Exception counts
   * as "not this type".
   */
  private static boolean checkDbInt(Cursor cursor, int index) {

    try {

      cursor.getLong(index);
      return true;

    } catch (Exception e) {}

    return false;
  }

  /**
   * Same probe as checkDbInt, but with getFloat, checked only after getLong has thrown.
   */
  private static boolean checkDbFloat(Cursor cursor, int index) {

    try {

      cursor.getFloat(index);
      return true;

    } catch (Exception e) {}

    return false;
  }

  /**
   * Checked before strings, so a column that both getBlob and getString accept is reported as
   * BLOB.
   */
  private static boolean checkDbBlob(Cursor cursor, int index) {

    try {

      cursor.getBlob(index);
      return true;

    } catch (Exception e) {}

    return false;
  }

  /**
   * Last probe; if getString also throws, getDbType falls back to FIELD_TYPE_NULL.
   */
  private static boolean checkDbString(Cursor cursor, int index) {

    try {

      cursor.getString(index);
      return true;

    } catch (Exception e) {}

    return false;
  }

  private Class c;

}
