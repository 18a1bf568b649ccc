/*
 * Caches typed key-value settings in memory and saves them to a SQLite table on a dedicated
 * background thread. The writer thread first loads every stored row into the values map and sets
 * loaded; until then, every getter, put, remove or contains call blocks in awaitLoaded. Writes
 * update the in-memory map at once and queue the key in pendingValues, which the writer drains in
 * batches and applies in one transaction. The values monitor guards the map and the loaded flag,
 * and the writer thread's monitor guards pendingValues; callers always take them in that order.
 */
package com.yandex.metrica.impl.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KeyValueDbStorage {

    public static final String TAG = "na";

    private final DatabaseHolder databaseHolder;
    private final String tableName;
    private final WriterThread writerThread;
    /**
     * Set only by the writer thread once loading ends, under the values lock; volatile so that the
     * check in awaitLoaded sees the update.
     */
    private volatile boolean loaded;

    /**
     * Key-Value storage.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Holds changes not yet written, keyed by key, so a later change replaces an earlier one:
     * putInt("a", 1) then putInt("a", 2) before the writer wakes gives a single write of 2. An
     * entry whose value is this storage object marks a deletion.
     */
    private final Map<String, Object> pendingValues = new HashMap<>();

    protected KeyValueDbStorage(String tableName, DatabaseHolder databaseHolder) {
        this.databaseHolder = databaseHolder;
        this.tableName = tableName;
        // The writer starts here and does the initial load, so the constructor does not wait for
        // the database; the thread name joins a fixed prefix with a number from
        // AppInfo.nextThreadNumber().
        writerThread = new WriterThread(
                String.format(Locale.US, "%s-%s", "YMM-DW", AppInfo.nextThreadNumber()));
        writerThread.start();
    }
    
    public KeyValueDbStorage(AppContext appContext,
                             String tableName) {
        this(tableName, new ContextDatabaseHolder(appContext));
    }

    /**
     * Called only from the writer thread while it holds the values lock. Every value is read as
     * text and converted by its type code: 1 boolean, 2 int, 3 long, 4 string kept as is, 5 float.
     * Rows with an unknown code, an empty key or a value that converts to null are skipped, and
     * any error stops loading but keeps the rows already read.
     */
    private void loadFromDatabase() {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = databaseHolder.getDatabase();
            if (database != null) {
                cursor = database.query(
                        getTableName(),
                        new String[]{"key", "value", "type"},
                        null,
                        null,
                        null,
                        null,
                        null
                );
                while (cursor.moveToNext()) {
                    String key =
                            cursor.getString(cursor.getColumnIndex("key"));
                    Object value =
                            cursor.getString(cursor.getColumnIndex("value"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    if (!TextUtils.isEmpty(key)) {
                        switch (type) {
                            case 1:
                                // Only the exact text that saveValues writes for booleans maps
                                // back to a Boolean; anything else drops the row.
                                if ("true".equals(value)) {
                                    value = Boolean.TRUE;
                                } else if ("false".equals(value)) {
                                    value = Boolean.FALSE;
                                } else {
                                    value = null;
                                }
                                break;
                            case 2:
                                value = ValueParser.toInteger((String) value);
                                break;
                            case 3:
                                value = ValueParser.toLong((String) value);
                                break;
                            case 4:
                                break;
                            case 5:
                                value = ValueParser.toFloat((String) value);
                                break;
                            default:
                                value = null;
                                break;
                        }
                        if (value != null) {
                            values.put(key, value);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            //Empty catch
        } finally {
            CloseUtils.closeCursor(cursor);
            databaseHolder.releaseDatabase(database);
        }
    }

    String getTableName() {
        return tableName;
    }

    /**
     * Wake up sleeping writer thread.
     */
    public void wakeWriter() {
        // Acts only as a nudge: with nothing pending, the writer takes an empty snapshot and goes
        // back to waiting.
        synchronized (writerThread) {
            writerThread.notifyAll();
        }
    }

    /**
     * Runs on the writer thread outside both locks. Each entry becomes a row holding its key, its
     * value and the type code that loadFromDatabase decodes; a deletion, or a value of any type
     * not listed here, gets no value, which applyChanges treats as a delete.
     */
    private void saveValues(Map<String, Object> batch) {
        ContentValues[] results = new ContentValues[batch.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : batch.entrySet()) {
            ContentValues cv = new ContentValues();
            String key = entry.getKey();
            Object entryValue = entry.getValue();
            cv.put("key", key);
            if (entryValue == this) { // deleted
                cv.putNull("value");
            } else if (entryValue instanceof String) {
                cv.put("value", (String) entryValue);
                cv.put("type", 4);
            } else if (entryValue instanceof Long) {
                cv.put("value", (Long) entryValue);
                cv.put("type", 3);
            } else if (entryValue instanceof Integer) {
                cv.put("value", (Integer) entryValue);
                cv.put("type", 2);
            } else if (entryValue instanceof Boolean) {
                cv.put("value", String.valueOf(entryValue));
                cv.put("type", 1);
            } else if (entryValue instanceof Float) {
                cv.put("value", (Float) entryValue);
                cv.put("type", 5);
            }
            results[i++] = cv;
        }
        applyChanges(results);
    }

    /**
     * Applies all rows in one transaction, and setTransactionSuccessful is reached only after
     * every row has been applied. Errors are swallowed, and because the writer has already cleared
     * the queue, a failed batch is not retried.
     */
    private void applyChanges(ContentValues[] values) {
        if (values == null) return;
        SQLiteDatabase db = null;
        try {
            db = databaseHolder.getDatabase();
            if (db != null) {
                db.beginTransaction();
                for (ContentValues cv : values) {
                    String value = cv.getAsString("value");
                    if (value == null) { // deleted
                        String key = cv.getAsString("key");
                        db.delete(getTableName(), "key = ?", new String[]{key});
                    } else {
                        db.insertWithOnConflict(getTableName(), null, cv,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                db.setTransactionSuccessful();
            }
        } catch (Throwable e) {
            //Empty catch
        } finally {
            CloseUtils.endTransaction(db);
            databaseHolder.releaseDatabase(db);
        }
    }

    /**
     * Each getter returns the default when the key is absent or holds another type; for example,
     * getLong on a key holding an Integer returns the default.
     */
    @Nullable
    public String getString(String key, String defaultValue) {
        Object value = getValue(key);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = getValue(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = getValue(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    /**
     * Removes the key from memory at once and queues this storage object as the deletion marker,
     * which saveValues turns into a row delete.
     */
    public KeyValueDbStorage remove(String key) {
        synchronized (values) {
            awaitLoaded();
            values.remove(key);
            synchronized (writerThread) {
                pendingValues.put(key, this);
                writerThread.notifyAll();
            }
        }
        return this;
    }

    public synchronized KeyValueDbStorage putString(String key, String value) {
        putValue(key, value);
        return this;
    }

    public KeyValueDbStorage putLong(String key, long value) {
        putValue(key, value);
        return this;
    }

    public synchronized KeyValueDbStorage putInt(String key, int value) {
        putValue(key, value);
        return this;
    }

    public KeyValueDbStorage putBoolean(String key, boolean value) {
        putValue(key, value);
        return this;
    }

    /**
     * Checks the in-memory map only, so a put or remove shows here at once, before the writer has
     * saved it.
     */
    public boolean contains(@NonNull String key) {
        synchronized (values) {
            awaitLoaded();
            return values.containsKey(key);
        }
    }

    @VisibleForTesting
    void putValue(String key, Object value) {
        // Takes the values lock and then the writer lock, the same order that remove uses;
        // notifyAll wakes the writer if it is waiting for work.
        synchronized (values) {
            awaitLoaded();
            values.put(key, value);
            synchronized (writerThread) {
                pendingValues.put(key, value);
                writerThread.notifyAll();
            }
        }
    }

    private Object getValue(String key) {
        synchronized (values) {
            awaitLoaded();
            return values.get(key);
        }
    }

    /**
     * wait releases the values lock, which lets the writer thread take it and finish loading; the
     * notifyAll at the end of WriterThread.run then wakes the caller.
     */
    private void awaitLoaded() { // must hold values lock
        if (!loaded) {
            try {
                values.wait();
            } catch (InterruptedException e) {
                //Empty catch
            }
        }
    }

    private class WriterThread extends NamedThread {

        public WriterThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Loading under the values lock keeps every caller waiting until the map is complete.
            synchronized (values) {
                loadFromDatabase();
                loaded = true;
                values.notifyAll();
            }
            while (isRunning()) {
                Map<String, Object> next;
                synchronized (this) {
                    // Waits only when the queue is empty, so changes queued while the last batch
                    // was being saved are picked up without waiting.
                    if (pendingValues.size() == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            //Empty catch block
                        }
                    }
                    // Copies and clears the queue under the lock, then saves outside it so callers
                    // can keep queuing during the database write.
                    next = new HashMap<>(pendingValues);
                    pendingValues.clear();
                }
                if (next.size() > 0) {
                    saveValues(next);
                    next.clear();
                }
            }
        }
    }
}
