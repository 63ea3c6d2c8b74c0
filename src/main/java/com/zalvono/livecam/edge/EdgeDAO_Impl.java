/*
 * Implements EdgeDAO against a RoomDatabase by binding each EdgeProfile field to SQL parameters
 * and reading cursor columns back into new EdgeProfile objects. The constructor prepares an
 * insertion adapter, separate delete and update adapters and a shared DELETE statement, all tied
 * to the same database. Each write method wraps its work in a begin, mark-successful, end
 * transaction sequence, so a thrown exception rolls the change back. Every read acquires a pooled
 * RoomSQLiteQuery, maps the rows, then closes the cursor and releases the query in finally. Dates
 * and status values pass through one EdgeProfileTypeConverter instance in both directions, so
 * stored and read forms match.
 */
package com.zalvono.livecam.edge;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EdgeDAO_Impl implements EdgeDAO {
  // Database that every adapter and query runs on; its transaction calls bracket all the writes
  // below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEdgeProfile;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEdgeProfile;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfEdgeProfile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // A single converter shared by every bind and read, so Date and EventStatus values are encoded
  // and decoded the same way.
  private final EdgeProfileTypeConverter __edgeProfileTypeConverter = new EdgeProfileTypeConverter();

  public EdgeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The statement text from createQuery is compiled for reuse, and bind fills its eight
    // parameters on each call.
    this.__insertionAdapterOfEdgeProfile = new EntityInsertionAdapter<EdgeProfile>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets the AUTOINCREMENT primary key assign
        // a fresh id. A non-zero id is inserted as given, and with OR ABORT an id that already
        // exists raises a constraint error instead of overwriting the row.
        return "INSERT OR ABORT INTO `EdgeProfile`(`id`,`video_width`,`video_height`,`start_time`,`stop_time`,`filename`,`fileSize`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EdgeProfile value) {
        // Parameter positions follow the column list in the INSERT text; reordering one without
        // the other writes values into the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.videoWidth);
        stmt.bindLong(3, value.videoHeight);
        // Times are stored as the long the converter produces, and the status as its integer form,
        // matching the table's INTEGER columns.
        stmt.bindLong(4, __edgeProfileTypeConverter.dateToTimestamp(value.startTime));
        stmt.bindLong(5, __edgeProfileTypeConverter.dateToTimestamp(value.stopTime));
        // filename is a nullable TEXT column, so a null name is bound as SQL NULL instead of being
        // passed to bindString.
        if (value.fileName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.fileName);
        }
        stmt.bindLong(7, value.fileSize);
        stmt.bindLong(8, __edgeProfileTypeConverter.statusToInt(value.status));
      }
    };
    this.__deletionAdapterOfEdgeProfile = new EntityDeletionOrUpdateAdapter<EdgeProfile>(__db) {
      @Override
      public String createQuery() {
        // Deletes match on id alone, so only the id of the passed profile matters; an id absent
        // from the table deletes nothing.
        return "DELETE FROM `EdgeProfile` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EdgeProfile value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfEdgeProfile = new EntityDeletionOrUpdateAdapter<EdgeProfile>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose id equals the ninth parameter. OR REPLACE makes a
        // unique-constraint conflict remove the conflicting row instead of failing.
        return "UPDATE OR REPLACE `EdgeProfile` SET `id` = ?,`video_width` = ?,`video_height` = ?,`start_time` = ?,`stop_time` = ?,`filename` = ?,`fileSize` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EdgeProfile value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.videoWidth);
        stmt.bindLong(3, value.videoHeight);
        stmt.bindLong(4, __edgeProfileTypeConverter.dateToTimestamp(value.startTime));
        stmt.bindLong(5, __edgeProfileTypeConverter.dateToTimestamp(value.stopTime));
        if (value.fileName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.fileName);
        }
        stmt.bindLong(7, value.fileSize);
        stmt.bindLong(8, __edgeProfileTypeConverter.statusToInt(value.status));
        // The same id fills the WHERE clause, so the update cannot move a row to a new id, and a
        // profile with an unknown id updates zero rows.
        stmt.bindLong(9, value.id);
      }
    };
    // Compiled DELETE statement that deleteAll calls reuse through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EdgeProfile";
        return _query;
      }
    };
  }

  @Override
  public long insert(EdgeProfile edgeProfile) {
    __db.beginTransaction();
    try {
      // Returns the row id. For a profile whose id is 0, this is the id SQLite assigned: one past
      // the largest id ever used. For example, if ids 1 to 4 were inserted and 4 was then deleted,
      // the next id is still 5.
      long _result = __insertionAdapterOfEdgeProfile.insertAndReturnId(edgeProfile);
      // Marking success before endTransaction commits the insert; if insertAndReturnId throws,
      // this line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(EdgeProfile edgeProfile) {
    __db.beginTransaction();
    try {
      // handle binds the id and executes the DELETE; the affected-row count is not returned, so
      // deleting a missing row passes silently.
      __deletionAdapterOfEdgeProfile.handle(edgeProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(EdgeProfile edgeProfile) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE OR REPLACE for this one profile inside the transaction opened above; a
      // failure rolls it back.
      __updateAdapterOfEdgeProfile.handle(edgeProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only after endTransaction in
    // finally, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<EdgeProfile> getAll() {
    final String _sql = "SELECT * FROM EdgeProfile";
    // Borrows a pooled query object sized for zero bound arguments; the finally block releases it
    // after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop, and getColumnIndexOrThrow fails at once
      // if the result lacks a mapped column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoWidth = _cursor.getColumnIndexOrThrow("video_width");
      final int _cursorIndexOfVideoHeight = _cursor.getColumnIndexOrThrow("video_height");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfStopTime = _cursor.getColumnIndexOrThrow("stop_time");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      // Capacity starts at the row count, so the list does not grow while filling; an empty table
      // yields an empty list, not null.
      final List<EdgeProfile> _result = new ArrayList<EdgeProfile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EdgeProfile _item;
        // Each row gets its own new EdgeProfile, so entries in the returned list never share an
        // object.
        _item = new EdgeProfile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpVideoWidth;
        _tmpVideoWidth = _cursor.getInt(_cursorIndexOfVideoWidth);
        _item.videoWidth = _tmpVideoWidth;
        final int _tmpVideoHeight;
        _tmpVideoHeight = _cursor.getInt(_cursorIndexOfVideoHeight);
        _item.videoHeight = _tmpVideoHeight;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfStartTime);
        // Reads the stored long and converts it back to a Date with the same converter that wrote
        // it.
        _item.startTime = __edgeProfileTypeConverter.fromTimestamp(_tmp);
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfStopTime);
        _item.stopTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_1);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.fileName = _tmpFileName;
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.fileSize = _tmpFileSize;
        final EdgeProfile.EventStatus _tmpStatus;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        // Turns the stored integer back into an EventStatus, reversing the statusToInt call used
        // when binding.
        _tmpStatus = __edgeProfileTypeConverter.intToStatus(_tmp_2);
        _item.status = _tmpStatus;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the query returns to the pool, on both a normal return and an
      // exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EdgeProfile getEarliest() {
    // The lowest id is the earliest-inserted row still present, because AUTOINCREMENT ids only
    // grow.
    final String _sql = "SELECT * FROM EdgeProfile ORDER BY id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoWidth = _cursor.getColumnIndexOrThrow("video_width");
      final int _cursorIndexOfVideoHeight = _cursor.getColumnIndexOrThrow("video_height");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfStopTime = _cursor.getColumnIndexOrThrow("stop_time");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final EdgeProfile _result;
      // moveToFirst is false for an empty table, and then the method returns null instead of an
      // empty profile.
      if(_cursor.moveToFirst()) {
        _result = new EdgeProfile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
        final int _tmpVideoWidth;
        _tmpVideoWidth = _cursor.getInt(_cursorIndexOfVideoWidth);
        _result.videoWidth = _tmpVideoWidth;
        final int _tmpVideoHeight;
        _tmpVideoHeight = _cursor.getInt(_cursorIndexOfVideoHeight);
        _result.videoHeight = _tmpVideoHeight;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfStartTime);
        _result.startTime = __edgeProfileTypeConverter.fromTimestamp(_tmp);
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfStopTime);
        _result.stopTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_1);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.fileName = _tmpFileName;
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.fileSize = _tmpFileSize;
        final EdgeProfile.EventStatus _tmpStatus;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        _tmpStatus = __edgeProfileTypeConverter.intToStatus(_tmp_2);
        _result.status = _tmpStatus;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EdgeProfile getEarliest(EdgeProfile.EventStatus status) {
    // Selects the lowest-id row whose status matches; the argument is bound in integer form so it
    // compares against the stored column value.
    final String _sql = "SELECT * FROM EdgeProfile WHERE status =?  ORDER BY id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, __edgeProfileTypeConverter.statusToInt(status));
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoWidth = _cursor.getColumnIndexOrThrow("video_width");
      final int _cursorIndexOfVideoHeight = _cursor.getColumnIndexOrThrow("video_height");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfStopTime = _cursor.getColumnIndexOrThrow("stop_time");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final EdgeProfile _result;
      if(_cursor.moveToFirst()) {
        _result = new EdgeProfile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
        final int _tmpVideoWidth;
        _tmpVideoWidth = _cursor.getInt(_cursorIndexOfVideoWidth);
        _result.videoWidth = _tmpVideoWidth;
        final int _tmpVideoHeight;
        _tmpVideoHeight = _cursor.getInt(_cursorIndexOfVideoHeight);
        _result.videoHeight = _tmpVideoHeight;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        _result.startTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_1);
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfStopTime);
        _result.stopTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_2);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.fileName = _tmpFileName;
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.fileSize = _tmpFileSize;
        final EdgeProfile.EventStatus _tmpStatus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
        _tmpStatus = __edgeProfileTypeConverter.intToStatus(_tmp_3);
        _result.status = _tmpStatus;
      } else {
        // No row with that status gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EdgeProfile getEarliest(Date startDate) {
    // The comparison is strict, so a row whose start_time equals the given date is excluded. Among
    // later rows the lowest id wins: with id 3 at t=200, id 7 at t=150 and a date of t=100, id 3
    // is returned.
    final String _sql = "SELECT * FROM EdgeProfile WHERE start_time >?  ORDER BY id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The date is encoded with the same converter used on insert, so both sides of the comparison
    // are longs in the same form.
    _statement.bindLong(_argIndex, __edgeProfileTypeConverter.dateToTimestamp(startDate));
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoWidth = _cursor.getColumnIndexOrThrow("video_width");
      final int _cursorIndexOfVideoHeight = _cursor.getColumnIndexOrThrow("video_height");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfStopTime = _cursor.getColumnIndexOrThrow("stop_time");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final EdgeProfile _result;
      if(_cursor.moveToFirst()) {
        _result = new EdgeProfile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
        final int _tmpVideoWidth;
        _tmpVideoWidth = _cursor.getInt(_cursorIndexOfVideoWidth);
        _result.videoWidth = _tmpVideoWidth;
        final int _tmpVideoHeight;
        _tmpVideoHeight = _cursor.getInt(_cursorIndexOfVideoHeight);
        _result.videoHeight = _tmpVideoHeight;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        _result.startTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_1);
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfStopTime);
        _result.stopTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_2);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.fileName = _tmpFileName;
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.fileSize = _tmpFileSize;
        final EdgeProfile.EventStatus _tmpStatus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
        _tmpStatus = __edgeProfileTypeConverter.intToStatus(_tmp_3);
        _result.status = _tmpStatus;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EdgeProfile getNewest() {
    // The highest id is the most recently inserted row still present.
    final String _sql = "SELECT * FROM EdgeProfile ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoWidth = _cursor.getColumnIndexOrThrow("video_width");
      final int _cursorIndexOfVideoHeight = _cursor.getColumnIndexOrThrow("video_height");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfStopTime = _cursor.getColumnIndexOrThrow("stop_time");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final EdgeProfile _result;
      if(_cursor.moveToFirst()) {
        _result = new EdgeProfile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
        final int _tmpVideoWidth;
        _tmpVideoWidth = _cursor.getInt(_cursorIndexOfVideoWidth);
        _result.videoWidth = _tmpVideoWidth;
        final int _tmpVideoHeight;
        _tmpVideoHeight = _cursor.getInt(_cursorIndexOfVideoHeight);
        _result.videoHeight = _tmpVideoHeight;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfStartTime);
        _result.startTime = __edgeProfileTypeConverter.fromTimestamp(_tmp);
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfStopTime);
        _result.stopTime = __edgeProfileTypeConverter.fromTimestamp(_tmp_1);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.fileName = _tmpFileName;
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.fileSize = _tmpFileSize;
        final EdgeProfile.EventStatus _tmpStatus;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        _tmpStatus = __edgeProfileTypeConverter.intToStatus(_tmp_2);
        _result.status = _tmpStatus;
      } else {
        // An empty table returns null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    // COUNT over a table always produces exactly one row, holding 0 when the table is empty.
    final String _sql = "SELECT COUNT(id) FROM EdgeProfile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Fallback for a cursor with no row at all.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getAllFileSize() {
    // SUM also yields one row even for an empty table, but its value there is SQL NULL, not a
    // number.
    final String _sql = "SELECT SUM(fileSize) FROM EdgeProfile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // Read as a long, since the total of many file sizes can exceed the int range.
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
