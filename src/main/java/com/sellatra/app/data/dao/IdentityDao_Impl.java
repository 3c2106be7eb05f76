/*
 * Keeps the authorized_identities table of AuthorizedIdentity records through a Room database:
 * insert-or-replace, delete by id, a live Flow of all rows and a one-time query for active rows.
 * Writes run as suspend calls in a write transaction through two adapters built once in the
 * constructor. Reads map each row by column name into a new AuthorizedIdentity. isActive is stored
 * as 1 or 0, and getActiveIdentitiesSync depends on that encoding when it filters on isActive = 1.
 */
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

import com.sellatra.app.data.model.AuthorizedIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IdentityDao_Impl implements IdentityDao {
  private final RoomDatabase __db;

  // Binds all four fields for the INSERT OR REPLACE statement and is shared by every
  // insertIdentity call.
  private final EntityInsertAdapter<AuthorizedIdentity> __insertAdapterOfAuthorizedIdentity;

  // Binds only the id, since the DELETE matches rows by id alone; the identity's other fields play
  // no part.
  private final EntityDeleteOrUpdateAdapter<AuthorizedIdentity> __deleteAdapterOfAuthorizedIdentity;

  public IdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAuthorizedIdentity = new EntityInsertAdapter<AuthorizedIdentity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AuthorizedIdentity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getMainName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMainName());
        }
        // nicknames is stored as a single text value, and null binds SQL NULL.
        if (entity.getNicknames() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNicknames());
        }
        // true becomes 1 and false 0, the values getActiveIdentitiesSync filters on.
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // nullif writes an id of 0 as NULL; a nonzero id is written as given, so inserting an
        // identity whose id already exists makes OR REPLACE overwrite that row.
        return "INSERT OR REPLACE INTO `authorized_identities` (`id`,`mainName`,`nicknames`,`isActive`) VALUES (nullif(?, 0),?,?,?)";
      }
    };
    this.__deleteAdapterOfAuthorizedIdentity = new EntityDeleteOrUpdateAdapter<AuthorizedIdentity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AuthorizedIdentity entity) {
        statement.bindLong(1, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Deletes at most the row with the given id; an id that matches no row deletes nothing and
        // raises no SQL error.
        return "DELETE FROM `authorized_identities` WHERE `id` = ?";
      }
    };
  }

  @Override
  @Nullable
  public Object insertIdentity(@NonNull final AuthorizedIdentity identity,
      @NonNull final Continuation<? super Unit> $completion) {
    // A null identity is rejected before any database work.
    if (identity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfAuthorizedIdentity.insert(_connection, identity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object deleteIdentity(@NonNull final AuthorizedIdentity identity,
      @NonNull final Continuation<? super Unit> $completion) {
    // Same null check as insertIdentity; the delete then runs in its own write transaction.
    if (identity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle binds the id and runs the DELETE, and its affected-row count is not used here.
      __deleteAdapterOfAuthorizedIdentity.handle(_connection, identity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<AuthorizedIdentity>> getAllIdentities() {
    final String _sql = "SELECT * FROM authorized_identities ORDER BY mainName ASC";
    // Emits a new list each time authorized_identities changes, sorted by main name.
    return FlowUtil.createFlow(__db, false, new String[] {"authorized_identities"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions are looked up by name because SELECT * does not fix column order; a missing
        // column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMainName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mainName");
        final int _columnIndexOfNicknames = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nicknames");
        final int _columnIndexOfIsActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isActive");
        final List<AuthorizedIdentity> _result = new ArrayList<AuthorizedIdentity>();
        // An empty table gives an empty list rather than null.
        while (_stmt.step()) {
          final AuthorizedIdentity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMainName;
          if (_stmt.isNull(_columnIndexOfMainName)) {
            _tmpMainName = null;
          } else {
            _tmpMainName = _stmt.getText(_columnIndexOfMainName);
          }
          final String _tmpNicknames;
          if (_stmt.isNull(_columnIndexOfNicknames)) {
            _tmpNicknames = null;
          } else {
            _tmpNicknames = _stmt.getText(_columnIndexOfNicknames);
          }
          final boolean _tmpIsActive;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsActive));
          // Any nonzero stored value reads as active.
          _tmpIsActive = _tmp != 0;
          _item = new AuthorizedIdentity(_tmpId,_tmpMainName,_tmpNicknames,_tmpIsActive);
          _result.add(_item);
        }
        return _result;
      } finally {
        // finally releases the statement even if reading a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object getActiveIdentitiesSync(
      @NonNull final Continuation<? super List<AuthorizedIdentity>> $completion) {
    // Matches only the stored value 1, which is what the insert adapter writes for true; with no
    // ORDER BY, rows come back in no fixed order.
    final String _sql = "SELECT * FROM authorized_identities WHERE isActive = 1";
    // Read-only and outside a transaction; unlike getAllIdentities, this runs once per call and
    // does not follow later changes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMainName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mainName");
        final int _columnIndexOfNicknames = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nicknames");
        final int _columnIndexOfIsActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isActive");
        final List<AuthorizedIdentity> _result = new ArrayList<AuthorizedIdentity>();
        // Rows map the same way as in getAllIdentities, and no matches give an empty list.
        while (_stmt.step()) {
          final AuthorizedIdentity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMainName;
          if (_stmt.isNull(_columnIndexOfMainName)) {
            _tmpMainName = null;
          } else {
            _tmpMainName = _stmt.getText(_columnIndexOfMainName);
          }
          final String _tmpNicknames;
          if (_stmt.isNull(_columnIndexOfNicknames)) {
            _tmpNicknames = null;
          } else {
            _tmpNicknames = _stmt.getText(_columnIndexOfNicknames);
          }
          final boolean _tmpIsActive;
          final int _tmp;
          // Read as a long and narrowed to int before the nonzero test.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsActive));
          _tmpIsActive = _tmp != 0;
          _item = new AuthorizedIdentity(_tmpId,_tmpMainName,_tmpNicknames,_tmpIsActive);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // These columns need no type converters.
    return Collections.emptyList();
  }
}
