/*
 * SQLite helper behind the MQTT persistence store. All connections share one database file, and
 * each clientId and serverURI pair gets its own table with a text key and a blob message. A single
 * static helper is cached and replaced whenever a different pair is requested. The table is
 * created in onOpen, which SQLiteOpenHelper runs after onCreate or onUpgrade, so the table exists
 * after every writable open.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MqttDbHelper extends SQLiteOpenHelper {

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_MESSAGE = "message";

    private static final String DATABASE_NAME = "com.qualeto.android.pushService.db";
    private static final int DATABASE_VERSION = 1;

    private static MqttDbHelper dbHelper;
    private String clientId;
    private String serverURI;
    private String tableName;

    public static MqttDbHelper getInstance(Context context, String clientId,
            String serverURI) {
        // A null clientId or serverURI throws NullPointerException, either at these equals calls
        // or later when getTableName reads the strings.
        if (dbHelper == null || !clientId.equals(dbHelper.clientId) || !serverURI.equals(dbHelper.serverURI)) {
            dbHelper = new MqttDbHelper(context, clientId, serverURI);
        }
        return dbHelper;
    }

    private MqttDbHelper(Context context, String clientId, String serverURI) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.clientId = clientId;
        this.serverURI = serverURI;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // the table is created in onOpen, since its name depends on the connection
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            // The key column is written as a literal here, so it must stay equal to COLUMN_KEY,
            // which the queries use.
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + getTableName()
                    + " (key TEXT PRIMARY KEY,"
                    + MqttDbHelper.COLUMN_MESSAGE + " BLOB)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        this.onCreate(db);
    }

    public String getTableName() {
        if (tableName == null) {
            StringBuilder tableNameBuilder = new StringBuilder();
            for (int i = 0; i < serverURI.length(); i++) {
                char ch = serverURI.charAt(i);
                if (Character.isJavaIdentifierPart(ch)) {
                    tableNameBuilder.append(ch);
                }
            }
            tableNameBuilder.append("_");
            for (int i = 0; i < clientId.length(); i++) {
                char ch = clientId.charAt(i);
                if (Character.isJavaIdentifierPart(ch)) {
                    tableNameBuilder.append(ch);
                }
            }
            tableName = tableNameBuilder.toString();
        }
        return tableName;
    }

}
