package com.qualeto.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.internal.MqttPersistentData;

/**
 * Paho client persistence backed by SQLite. Each server/client pair gets its own table, and each
 * row stores one key with header and payload joined into a single blob.
 */
public class MqttDatabasePersistence implements MqttClientPersistence {

    private static final Logger logger = new Logger(MqttDatabasePersistence.class);

    private static final String[] QUERY_COLUMN_KEY = { MqttDbHelper.COLUMN_KEY };
    private static final String[] QUERY_COLUMN_MESSAGE = { MqttDbHelper.COLUMN_MESSAGE };
    private MqttDbHelper dbHelper;
    private SQLiteDatabase db;

    private Context context;

    public MqttDatabasePersistence(Context context) {
        this.context = context;
    }

    /**
     * This method is to allow the persistence to be initialized use the same
     * arguments as are used to initialize the MQTT connection to the server.
     * 
     * @param clientId
     *            The clientId which is specified when connecting to the server
     * @param serverURI
     *            The serverURI which is specified when connecting to the server
     */
    @Override
    public void open(String clientId, String serverURI)
            throws MqttPersistenceException {
        // The helper and table name depend on clientId and serverURI, so reopening with another
        // pair switches to another table.
        dbHelper = MqttDbHelper.getInstance(context, clientId, serverURI);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Close the persistent store that was previously opened.
     */
    @Override
    public void close() throws MqttPersistenceException {
        db.close();
    }

    /**
     * Puts the specified data in the persistent store.
     * 
     * @param key
     *            the key for the persistent data. Used as the unique reference
     *            when calling get and remove.
     * @param persistable
     *            the data to be persisted
     */
    @Override
    public void put(String key, MqttPersistable persistable)
            throws MqttPersistenceException {
        checkIsOpen();

        // Only the header slice is copied, because the persistable's arrays may be larger buffers
        // read from an offset.
        byte[] headBytes = ArrayUtils.subarray(persistable
                .getHeaderBytes(), persistable.getHeaderOffset(), persistable
                .getHeaderOffset() + persistable.getHeaderLength());
        byte[] payloadBytes = null;
        // With no payload, the stored message is the header alone.
        byte[] message = headBytes;
        if (persistable.getPayloadBytes() != null) {
            payloadBytes = ArrayUtils.subarray(persistable
                    .getPayloadBytes(), persistable.getPayloadOffset(),
                    persistable.getPayloadOffset() + persistable.getPayloadLength());
            // The boundary between header and payload is not stored. For example, a 2-byte header
            // plus a 5-byte payload becomes a 7-byte blob.
            message = ArrayUtils.addAll(headBytes, payloadBytes);
        }

        ContentValues values = new ContentValues();
        values.put(MqttDbHelper.COLUMN_KEY, key);
        values.put(MqttDbHelper.COLUMN_MESSAGE, message);

        // replace() is INSERT OR REPLACE and key is the primary key, so putting an existing key
        // overwrites its row.
        long result = db.replace(dbHelper.getTableName(), null, values);

        // A failed write is only logged; the caller gets no exception.
        if (result == -1) {
            logger.d("Save MQTT message error[key=" + key + "]");
        }
    }

    /**
     * Gets the specified data out of the persistent store.
     * 
     * @param key
     *            The key of the data to be returned.
     * @return the persistent data that was stored
     */
    @Override
    public MqttPersistable get(String key) throws MqttPersistenceException {
        checkIsOpen();
        // The literal "key" here must match COLUMN_KEY and the column created in
        // MqttDbHelper.onOpen.
        Cursor cursor = db.query(dbHelper.getTableName(),
                QUERY_COLUMN_MESSAGE, "key=?",
                new String[] { key }, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] value = cursor.getBlob(0);
                    // The whole blob is returned as the header with no payload. The 7-byte example
                    // comes back as a 7-byte header.
                    return new MqttPersistentData(key, value, 0,
                            value.length, null, 0, 0);
                } else {
                    // A missing key yields null rather than an exception.
                    return null;
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Remove the specified data from the persistent store.
     * 
     * @param key
     *            The key of the data that should be removed.
     */
    @Override
    public void remove(String key) throws MqttPersistenceException {
        checkIsOpen();
        db.delete(dbHelper.getTableName(), "key=?",
                new String[] { key });
    }

    /**
     * Returns a list of all keys in use in this persistent data store.
     */
    @Override
    public Enumeration<?> keys() throws MqttPersistenceException {
        checkIsOpen();

        Cursor cursor = db.query(dbHelper.getTableName(),
                QUERY_COLUMN_KEY, null, null, null, null, null);

        if (cursor != null) {
            try {
                Vector<String> v = new Vector<String>(cursor.getCount());
                while (cursor.moveToNext()) {
                    v.add(cursor.getString(0));
                }
                // All keys are copied into the Vector before the cursor closes, so the enumeration
                // stays usable afterwards.
                return v.elements();
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Clears persistence, so that it no longer contains any persisted data.
     */
    @Override
    public void clear() throws MqttPersistenceException {
        checkIsOpen();
        db.delete(dbHelper.getTableName(), null, null);
    }

    /**
     * Returns whether or not data is persisted using the specified key.
     * 
     * @param key
     *            the key for which the existence of data should be checked.
     */
    @Override
    public boolean containsKey(String key) throws MqttPersistenceException {
        checkIsOpen();
        // The limit of "1" is enough because only whether a row exists matters.
        Cursor cursor = db.query(dbHelper.getTableName(),
                QUERY_COLUMN_KEY, "key=?",
                new String[] { key }, null, null, null, "1");

        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * db is null until open() runs, so every operation before open() fails here.
     */
    private void checkIsOpen() throws MqttPersistenceException {
        if (db == null) {
            throw new MqttPersistenceException();
        }
    }
}
