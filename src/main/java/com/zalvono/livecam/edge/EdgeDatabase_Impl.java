/*
 * Supplies the concrete EdgeDatabase. It builds the SQLite open helper whose callbacks create,
 * drop, open and validate the EdgeProfile schema, registers EdgeProfile with the invalidation
 * tracker, and clears the table on request. The DAO is created lazily once per database instance
 * and shared by all callers.
 */
package com.zalvono.livecam.edge;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EdgeDatabase_Impl extends EdgeDatabase {
  // volatile, so a DAO published under the lock in edgeDao is seen fully built by threads that
  // read it without locking.
  private volatile EdgeDAO _edgeDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 must match the version declared on EdgeDatabase. The two hash arguments
    // are the schema identity that RoomOpenHelper checks against the value stored in
    // room_master_table when the file opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must agree with the TableInfo built in
        // validateMigration, or validation fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EdgeProfile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_width` INTEGER NOT NULL, `video_height` INTEGER NOT NULL, `start_time` INTEGER, `stop_time` INTEGER, `filename` TEXT, `fileSize` INTEGER NOT NULL, `status` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash so a later open can tell whether the file matches this
        // schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"61c64b39bee2d0711c758964c44084dc\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes only the EdgeProfile table, leaving room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `EdgeProfile`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set up before the registered
        // callbacks run, so those callbacks can already use them.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEdgeProfile = new HashMap<String, TableInfo.Column>(8);
        // Arguments are the name, SQL type, NOT NULL flag and position within the primary key;
        // only id is in the key, at position 1.
        _columnsEdgeProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEdgeProfile.put("video_width", new TableInfo.Column("video_width", "INTEGER", true, 0));
        _columnsEdgeProfile.put("video_height", new TableInfo.Column("video_height", "INTEGER", true, 0));
        _columnsEdgeProfile.put("start_time", new TableInfo.Column("start_time", "INTEGER", false, 0));
        _columnsEdgeProfile.put("stop_time", new TableInfo.Column("stop_time", "INTEGER", false, 0));
        _columnsEdgeProfile.put("filename", new TableInfo.Column("filename", "TEXT", false, 0));
        _columnsEdgeProfile.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0));
        _columnsEdgeProfile.put("status", new TableInfo.Column("status", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEdgeProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEdgeProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEdgeProfile = new TableInfo("EdgeProfile", _columnsEdgeProfile, _foreignKeysEdgeProfile, _indicesEdgeProfile);
        final TableInfo _existingEdgeProfile = TableInfo.read(_db, "EdgeProfile");
        // Any difference in columns, foreign keys or indices between the expected table and the
        // one on disk aborts with an exception listing both.
        if (! _infoEdgeProfile.equals(_existingEdgeProfile)) {
          throw new IllegalStateException("Migration didn't properly handle EdgeProfile(com.zalvono.livecam.edge.EdgeProfile).\n"
                  + " Expected:\n" + _infoEdgeProfile + "\n"
                  + " Found:\n" + _existingEdgeProfile);
        }
      }
    }, "61c64b39bee2d0711c758964c44084dc", "fd21843f9f31a7b0e4e2e3cc0b3f81b1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // EdgeProfile is the only table whose changes are tracked for observers.
    return new InvalidationTracker(this, "EdgeProfile");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EdgeProfile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete, the WAL checkpoint and VACUUM reclaim file space. VACUUM is skipped
      // while an outer transaction is still open, because SQLite does not allow it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EdgeDAO edgeDao() {
    // Double-checked locking: the common path returns without locking, and the synchronized
    // re-check ensures only one EdgeDAO_Impl is created per database.
    if (_edgeDAO != null) {
      return _edgeDAO;
    } else {
      synchronized(this) {
        if(_edgeDAO == null) {
          _edgeDAO = new EdgeDAO_Impl(this);
        }
        return _edgeDAO;
      }
    }
  }
}
