/*
 * Saves, looks up and deletes challenges rows, which are found by phone number, through a Room
 * database. Each call is a Kotlin suspend function run by DBUtil.performSuspending: the insert and
 * delete inside a write transaction, the lookup read-only. Writes bind five fields in the column
 * order of the INSERT, and getChallenge reads them back by column name into a new Challenge.
 */
package com.sellatra.app.data.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.sellatra.app.data.model.Challenge;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChallengeDao_Impl implements ChallengeDao {
  private final RoomDatabase __db;

  // Reused by every insertChallenge call; maps a Challenge onto the five placeholders of the
  // INSERT below.
  private final EntityInsertAdapter<Challenge> __insertAdapterOfChallenge;

  public ChallengeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChallenge = new EntityInsertAdapter<Challenge>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final Challenge entity) {
        // Nullable text fields bind SQL NULL when absent, while timestamp and attempts are bound
        // directly as integers.
        if (entity.getNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getNumber());
        }
        statement.bindLong(2, entity.getTimestamp());
        if (entity.getResponseText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getResponseText());
        }
        if (entity.getResult() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getResult());
        }
        statement.bindLong(5, entity.getAttempts());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // No id column is listed, so OR REPLACE only acts when the new row clashes with a unique
        // key or constraint already on the table, in which case the old row is removed before the
        // new one is stored.
        return "INSERT OR REPLACE INTO `challenges` (`number`,`timestamp`,`responseText`,`result`,`attempts`) VALUES (?,?,?,?,?)";
      }
    };
  }

  @Override
  @Nullable
  public Object insertChallenge(@NonNull final Challenge challenge,
      @NonNull final Continuation<? super Unit> $completion) {
    // Fails fast on a null challenge before any database work.
    if (challenge == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfChallenge.insert(_connection, challenge);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object getChallenge(@NonNull final String number,
      @NonNull final Continuation<? super Challenge> $completion) {
    // LIMIT 1 returns at most one match; with no ORDER BY, which row comes back when several share
    // the number is not fixed by this query.
    final String _sql = "SELECT * FROM challenges WHERE number = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        // Comparing with = against NULL is never true in SQL, so a null number would find no row.
        if (number == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, number);
        }
        // Columns are found by name after binding; a missing column throws rather than reading the
        // wrong field.
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfResponseText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "responseText");
        final int _columnIndexOfResult = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final Challenge _result;
        // When no row matches, the result is null and the caller gets no challenge.
        if (_stmt.step()) {
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpResponseText;
          if (_stmt.isNull(_columnIndexOfResponseText)) {
            _tmpResponseText = null;
          } else {
            _tmpResponseText = _stmt.getText(_columnIndexOfResponseText);
          }
          final String _tmpResult;
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null;
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult);
          }
          final int _tmpAttempts;
          // attempts comes back as a long and is narrowed to int.
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _result = new Challenge(_tmpNumber,_tmpTimestamp,_tmpResponseText,_tmpResult,_tmpAttempts);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally so the statement is freed on every path, including exceptions.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object deleteChallenge(@NonNull final String number,
      @NonNull final Continuation<? super Unit> $completion) {
    // Removes every row with this number, not only the one getChallenge would return; a number
    // with no rows leaves the table unchanged.
    final String _sql = "DELETE FROM challenges WHERE number = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (number == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, number);
        }
        // One step runs the DELETE.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All columns use built-in types, so no type converters are needed.
    return Collections.emptyList();
  }
}
