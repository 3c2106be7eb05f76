/*
 * Stores and reads call_events rows for CallEvent records through a Room database, mapping each
 * event's six fields to columns in the same order on write and on read. Inserts and clearing run
 * as suspending calls inside a write transaction, and the blocked-call count runs read-only. The
 * full list is a Flow that runs its query again whenever call_events changes. isAllowed is kept as
 * the integer 1 or 0, which the count query depends on.
 */
package com.sellatra.app.data.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.sellatra.app.data.model.CallEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallLogDao_Impl implements CallLogDao {
  // Database shared by every operation here; each query gets its connection through it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert; binds a CallEvent to the six
  // placeholders of its INSERT statement.
  private final EntityInsertAdapter<CallEvent> __insertAdapterOfCallEvent;

  public CallLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCallEvent = new EntityInsertAdapter<CallEvent>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CallEvent entity) {
        // Placeholder indexes start at 1 and follow the column list in createQuery, so reordering
        // the columns there means changing these indexes too.
        statement.bindLong(1, entity.getId());
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNumber());
        }
        statement.bindLong(3, entity.getTimestamp());
        // SQLite has no boolean type, so true is stored as 1 and false as 0;
        // getBlockedCallsCountSince filters on isAllowed = 0.
        final int _tmp = entity.isAllowed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getRuleResponsible() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRuleResponsible());
        }
        statement.bindLong(6, entity.getSimSlot());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // nullif writes an id of 0 as NULL rather than 0, while any other id is written as given,
        // and OR REPLACE then removes an existing row whose key clashes with the new one.
        return "INSERT OR REPLACE INTO `call_events` (`id`,`number`,`timestamp`,`isAllowed`,`ruleResponsible`,`simSlot`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }
    };
  }

  @Override
  @Nullable
  public Object insertEvent(@NonNull final CallEvent callEvent,
      @NonNull final Continuation<? super Unit> $completion) {
    // Rejects a null event before any database work, so nothing is written.
    if (callEvent == null) throw new NullPointerException();
    // The flags ask for a writable connection inside a transaction; the Continuation makes this a
    // Kotlin suspend function, so the returned Object is either Unit or the coroutine suspension
    // marker.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCallEvent.insert(_connection, callEvent);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<CallEvent>> getAllEvents() {
    final String _sql = "SELECT * FROM call_events ORDER BY timestamp DESC";
    // The table list tells Room what to watch: any write to call_events, including insertEvent and
    // clearHistory, makes the flow query again and emit a fresh list, newest timestamp first.
    return FlowUtil.createFlow(__db, false, new String[] {"call_events"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name because SELECT * does not fix their order; a
        // missing column throws instead of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfIsAllowed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isAllowed");
        final int _columnIndexOfRuleResponsible = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ruleResponsible");
        final int _columnIndexOfSimSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "simSlot");
        final List<CallEvent> _result = new ArrayList<CallEvent>();
        // One CallEvent per row; an empty table gives an empty list, not null.
        while (_stmt.step()) {
          final CallEvent _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final boolean _tmpIsAllowed;
          final int _tmp;
          // Any nonzero stored value reads back as allowed, so 1 maps to true and 0 to false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsAllowed));
          _tmpIsAllowed = _tmp != 0;
          final String _tmpRuleResponsible;
          if (_stmt.isNull(_columnIndexOfRuleResponsible)) {
            _tmpRuleResponsible = null;
          } else {
            _tmpRuleResponsible = _stmt.getText(_columnIndexOfRuleResponsible);
          }
          final int _tmpSimSlot;
          // simSlot is read as a long and narrowed to int.
          _tmpSimSlot = (int) (_stmt.getLong(_columnIndexOfSimSlot));
          _item = new CallEvent(_tmpId,_tmpNumber,_tmpTimestamp,_tmpIsAllowed,_tmpRuleResponsible,_tmpSimSlot);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even when a column lookup or read throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object getBlockedCallsCountSince(@NonNull final String number, final long sinceTime,
      @NonNull final Continuation<? super Integer> $completion) {
    // Counts only rows for this exact number with isAllowed = 0 and a timestamp strictly after
    // sinceTime; with blocked calls at 100, 200 and 300 and sinceTime 200, the result is 1.
    final String _sql = "SELECT COUNT(*) FROM call_events WHERE number = ? AND isAllowed = 0 AND timestamp > ?";
    // Read-only and outside a transaction, since the query changes nothing.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (number == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, number);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sinceTime);
        final Integer _result;
        // COUNT(*) yields one row even when nothing matches, so an unknown number gives 0.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object clearHistory(@NonNull final Continuation<? super Unit> $completion) {
    // No WHERE clause, so every row goes; collectors of getAllEvents then receive an empty list.
    final String _sql = "DELETE FROM call_events";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step runs the DELETE, which returns no rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every CallEvent field maps to a built-in column type, so no type converters are listed.
    return Collections.emptyList();
  }
}
