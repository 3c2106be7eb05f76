package com.sellatra.app.data.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.sellatra.app.data.model.TemporaryAccess;
import com.sellatra.app.data.model.TrustedNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the trusted_numbers and temporary_access tables, both keyed by phone number.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WhitelistDao_Impl implements WhitelistDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<TrustedNumber> __insertAdapterOfTrustedNumber;

  private final EntityInsertAdapter<TemporaryAccess> __insertAdapterOfTemporaryAccess;

  private final EntityDeleteOrUpdateAdapter<TrustedNumber> __deleteAdapterOfTrustedNumber;

  public WhitelistDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfTrustedNumber = new EntityInsertAdapter<TrustedNumber>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TrustedNumber entity) {
        statement.bindText(1, entity.getNumber());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getSource());
        statement.bindLong(4, entity.getAddedAt());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `trusted_numbers` (`number`,`name`,`source`,`addedAt`) VALUES (?,?,?,?)";
      }
    };
    this.__insertAdapterOfTemporaryAccess = new EntityInsertAdapter<TemporaryAccess>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TemporaryAccess entity) {
        statement.bindText(1, entity.getNumber());
        statement.bindText(2, entity.getAuthorizedName());
        statement.bindLong(3, entity.getStartedAt());
        statement.bindLong(4, entity.getExpiresAt());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `temporary_access` (`number`,`authorizedName`,`startedAt`,`expiresAt`) VALUES (?,?,?,?)";
      }
    };
    this.__deleteAdapterOfTrustedNumber = new EntityDeleteOrUpdateAdapter<TrustedNumber>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TrustedNumber entity) {
        statement.bindText(1, entity.getNumber());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `trusted_numbers` WHERE `number` = ?";
      }
    };
  }

  @Override
  @Nullable
  public Object insertTrustedNumber(@NonNull final TrustedNumber trustedNumber,
      @NonNull final Continuation<? super Unit> $completion) {
    if (trustedNumber == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfTrustedNumber.insert(_connection, trustedNumber);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object insertTemporaryAccess(@NonNull final TemporaryAccess temporaryAccess,
      @NonNull final Continuation<? super Unit> $completion) {
    if (temporaryAccess == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfTemporaryAccess.insert(_connection, temporaryAccess);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object deleteTrustedNumber(@NonNull final TrustedNumber trustedNumber,
      @NonNull final Continuation<? super Unit> $completion) {
    if (trustedNumber == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __deleteAdapterOfTrustedNumber.handle(_connection, trustedNumber);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<TrustedNumber>> getAllTrustedNumbers() {
    final String _sql = "SELECT * FROM trusted_numbers";
    return FlowUtil.createFlow(__db, false, new String[] {"trusted_numbers"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readTrustedNumbers(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object getAllTrustedNumbersSync(
      @NonNull final Continuation<? super List<TrustedNumber>> $completion) {
    final String _sql = "SELECT * FROM trusted_numbers";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readTrustedNumbers(_stmt);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object getTrustedNumber(@NonNull final String number,
      @NonNull final Continuation<? super TrustedNumber> $completion) {
    final String _sql = "SELECT * FROM trusted_numbers WHERE number = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, number);
        final List<TrustedNumber> _rows = __readTrustedNumbers(_stmt);
        return _rows.isEmpty() ? null : _rows.get(0);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object getActiveTemporaryAccess(@NonNull final String number, final long currentTime,
      @NonNull final Continuation<? super TemporaryAccess> $completion) {
    final String _sql = "SELECT * FROM temporary_access WHERE number = ? AND expiresAt > ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, number);
        _stmt.bindLong(2, currentTime);
        final List<TemporaryAccess> _rows = __readTemporaryAccesses(_stmt);
        return _rows.isEmpty() ? null : _rows.get(0);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<TemporaryAccess>> getActiveTemporaryAccesses(final long currentTime) {
    final String _sql = "SELECT * FROM temporary_access WHERE expiresAt > ? ORDER BY expiresAt DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"temporary_access"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, currentTime);
        return __readTemporaryAccesses(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object cleanExpiredAccesses(final long currentTime,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM temporary_access WHERE expiresAt <= ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, currentTime);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object deleteTemporaryAccess(@NonNull final String number,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM temporary_access WHERE number = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, number);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reads every row of a prepared trusted_numbers query, columns looked up by name.
  @NonNull
  private static List<TrustedNumber> __readTrustedNumbers(@NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
    final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
    final int _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addedAt");
    final List<TrustedNumber> _result = new ArrayList<TrustedNumber>();
    while (_stmt.step()) {
      _result.add(new TrustedNumber(_stmt.getText(_columnIndexOfNumber),
          _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfSource),
          _stmt.getLong(_columnIndexOfAddedAt)));
    }
    return _result;
  }

  // Reads every row of a prepared temporary_access query, columns looked up by name.
  @NonNull
  private static List<TemporaryAccess> __readTemporaryAccesses(
      @NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
    final int _columnIndexOfAuthorizedName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authorizedName");
    final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
    final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
    final List<TemporaryAccess> _result = new ArrayList<TemporaryAccess>();
    while (_stmt.step()) {
      _result.add(new TemporaryAccess(_stmt.getText(_columnIndexOfNumber),
          _stmt.getText(_columnIndexOfAuthorizedName), _stmt.getLong(_columnIndexOfStartedAt),
          _stmt.getLong(_columnIndexOfExpiresAt)));
    }
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
