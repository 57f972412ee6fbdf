package com.Mellador.Pi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the command table of one product's database. Each call opens and closes the
 * database, so instances are cheap and short-lived.
 */
public class CommandDAO {
    private static final String TABLE = DBHelper.TABLE_NAME_COMMAND;
    private final DBHelper helper;

    /**
     * @param product platform name, e.g. "PuppyPi"; its database is the asset product + ".db"
     */
    public CommandDAO(Context context, String product) {
        helper = new DBHelper(context, product, null);
    }

    /** All commands of one type, in id order. */
    public List<CommandModel> query(int type) {
        List<CommandModel> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, new String[]{"id", "title", "title_tw", "title_en", "action", "can_edit", "type"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "id")) {
            while (c.moveToNext()) {
                CommandModel model = new CommandModel(c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5) != 0, c.getInt(6));
                model.setId(c.getInt(0));
                list.add(model);
            }
        } finally {
            db.close();
        }
        return list;
    }

    /** Adds the command as a new row and stores the new id in it. Returns whether it was added. */
    public boolean insert(CommandModel model) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            long id = db.insert(TABLE, null, values(model));
            if (id == -1) {
                return false;
            }
            model.setId((int) id);
            return true;
        } finally {
            db.close();
        }
    }

    /** Overwrites the row with the model's id. Returns whether a row was changed. */
    public boolean update(CommandModel model) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            return db.update(TABLE, values(model), "id = ?", new String[]{String.valueOf(model.getId())}) > 0;
        } finally {
            db.close();
        }
    }

    /** Removes the row with this id. Returns whether a row was removed. */
    public boolean delete(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            return db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
        } finally {
            db.close();
        }
    }

    private static ContentValues values(CommandModel model) {
        ContentValues values = new ContentValues();
        values.put("title", model.getTitle());
        values.put("title_tw", model.getTitleTw());
        values.put("title_en", model.getTitleEn());
        values.put("action", model.getAction());
        values.put("can_edit", model.isCanEdit() ? 1 : 0);
        values.put("type", model.getType());
        return values;
    }
}
