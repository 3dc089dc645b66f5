/*
 * Collects a table name and WHERE clauses with their bound arguments, then runs query, update or
 * delete with them on the given SQLiteDatabase. Calls chain, and clauses accumulate for the
 * builder's whole life.
 */
package fi.selbenix.maggio.library.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a table and a WHERE clause, ANDing the clauses given, with their arguments bound.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Parentheses keep an OR inside one clause from binding across the AND: where("a = ? OR b
        // = ?", "1", "2") then where("c = ?", "3") gives "(a = ? OR b = ?) AND (c = ?)" with
        // arguments 1, 2, 3 in that order.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // With no clauses, null is passed, so the statement covers every row of the table.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
