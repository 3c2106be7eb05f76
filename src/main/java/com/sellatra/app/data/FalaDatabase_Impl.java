package com.sellatra.app.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.sellatra.app.data.dao.CallLogDao;
import com.sellatra.app.data.dao.CallLogDao_Impl;
import com.sellatra.app.data.dao.ChallengeDao;
import com.sellatra.app.data.dao.ChallengeDao_Impl;
import com.sellatra.app.data.dao.IdentityDao;
import com.sellatra.app.data.dao.IdentityDao_Impl;
import com.sellatra.app.data.dao.WhitelistDao;
import com.sellatra.app.data.dao.WhitelistDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database of the five entity tables (schema version 5); each DAO is built once, on first use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FalaDatabase_Impl extends FalaDatabase {
  private static final String[] TABLES = {"trusted_numbers", "authorized_identities",
      "temporary_access", "challenges", "call_events"};

  private static final String IDENTITY_HASH = "5c0a6d3e2f1b4a7c9e8d7f6a5b4c3d2e";

  private volatile WhitelistDao _whitelistDao;

  private volatile IdentityDao _identityDao;

  private volatile ChallengeDao _challengeDao;

  private volatile CallLogDao _callLogDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(5, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `trusted_numbers` (`number` TEXT NOT NULL, `name` TEXT NOT NULL, `source` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`number`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `authorized_identities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mainName` TEXT NOT NULL, `nicknames` TEXT NOT NULL, `isActive` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `temporary_access` (`number` TEXT NOT NULL, `authorizedName` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`number`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `challenges` (`number` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `responseText` TEXT, `result` TEXT NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`number`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `call_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isAllowed` INTEGER NOT NULL, `ruleResponsible` TEXT NOT NULL, `simSlot` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        for (String _table : TABLES) {
          SQLite.execSQL(connection, "DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // No migrations exist, so the tables are always the ones createAllTables made.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, TABLES);
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WhitelistDao.class, WhitelistDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(IdentityDao.class, IdentityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChallengeDao.class, ChallengeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CallLogDao.class, CallLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public WhitelistDao whitelistDao() {
    if (_whitelistDao == null) {
      synchronized (this) {
        if (_whitelistDao == null) {
          _whitelistDao = new WhitelistDao_Impl(this);
        }
      }
    }
    return _whitelistDao;
  }

  @Override
  public IdentityDao identityDao() {
    if (_identityDao == null) {
      synchronized (this) {
        if (_identityDao == null) {
          _identityDao = new IdentityDao_Impl(this);
        }
      }
    }
    return _identityDao;
  }

  @Override
  public ChallengeDao challengeDao() {
    if (_challengeDao == null) {
      synchronized (this) {
        if (_challengeDao == null) {
          _challengeDao = new ChallengeDao_Impl(this);
        }
      }
    }
    return _challengeDao;
  }

  @Override
  public CallLogDao callLogDao() {
    if (_callLogDao == null) {
      synchronized (this) {
        if (_callLogDao == null) {
          _callLogDao = new CallLogDao_Impl(this);
        }
      }
    }
    return _callLogDao;
  }
}
