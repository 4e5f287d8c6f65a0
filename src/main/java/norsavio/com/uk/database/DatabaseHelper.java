/*
 * Stores one user's login record and financial history in a local SQLite database, encrypting
 * nearly every value with CryptoUtil before writing it and decrypting it on read. The singleton
 * helper builds seven tables, and on an upgrade it drops and rebuilds them; all data reads and
 * writes go through static methods that take the SQLiteDatabase from the caller. The static appKey
 * field is the key those methods share: insertLogin sets it after storing a new login, and
 * getLoginName recovers it from the APPKEY column, which is encrypted with CryptoUtil.androidId
 * instead. Lookups compare freshly encrypted arguments against stored ciphertext, so they find
 * rows only when appKey holds the key the rows were written with. Most errors are caught and
 * recorded as a Crashlytics custom key, and the caller gets an empty, unchanged or null result
 * instead.
 */
package norsavio.com.uk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.security.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * An instance of this helper only builds or rebuilds the schema through the SQLiteOpenHelper
 * callbacks. Each data method is static and works on whatever SQLiteDatabase the caller passes in,
 * so it does not depend on the singleton having been created.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the application context given to the constructor, so it outlives any single activity.
     */
    private static Context appContext = null;
    /**
     * The database file name comes from CryptoUtil.appName, so changing that constant makes the
     * app open a new, empty database file.
     */
    private static String databaseName = CryptoUtil.appName;
    /**
     * The schema version comes from CryptoUtil.keyVersion, so raising it runs onUpgrade, which
     * drops every table and deletes all stored rows.
     */
    private static int databaseVersion = CryptoUtil.keyVersion;
    /**
     * Lazily created singleton returned by getInstance; it stays null until a construction
     * succeeds.
     */
    private static DatabaseHelper instance = null;

    /**
     * Key shared by every static method for encrypting arguments and decrypting columns. It keeps
     * its initial value until getLoginName or insertLogin assigns it, and methods called before
     * that encrypt with the initial value, so their lookups do not match rows written under the
     * real key.
     */
    private static String appKey = "";

    /**
     * Creates the helper on first use and returns the same object afterwards. If the context is
     * null or construction throws, the exception is recorded and this call returns the current
     * value of instance, which is still null.
     */
    public static DatabaseHelper getInstance(Context context) {
        try {
            if (instance == null) {
                // Passing the application context instead of the caller's context stops the
                // long-lived singleton from keeping an activity alive.
                instance = new DatabaseHelper(context.getApplicationContext());
            }

        } catch (Exception exception) {
            // Records the exception text with Crashlytics under a key named after this class
            // instead of rethrowing it. Every catch block in this class follows the same pattern,
            // so failures surface only as default results.
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get a helper.
     */
    private DatabaseHelper(Context context) {
        // A null CursorFactory makes SQLite use its default cursor type. The file is opened
        // lazily, so onCreate or onUpgrade runs on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        super(context, databaseName, null, databaseVersion);
        try {
            appContext = context;
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Runs when the database file has no schema yet. Each create method catches its own exception,
     * so a failure in one table does not stop the rest from being created. The order does not
     * matter because no table references another.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            try {
                createSeriesTable(db);
                createLoginTable(db);
                createFinancialTable(db);
                createCreditTable(db);
                createMissingTable(db);
                createDebitTable(db);
                createAppInfoTable(db);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Handles any upgrade by dropping all seven tables and then calling onCreate. Nothing is
     * migrated, so every login, financial, credit, missing-month, debit and series row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            try {
                dropSeriesTable(db);
                dropLoginTable(db);
                dropFinancialTable(db);
                dropCreditTable(db);
                dropMissingTable(db);
                dropDebitTable(db);
                dropAppInfoTable(db);
                // Rebuilds the schema on the same connection after the drops, leaving the empty
                // tables in place for the new version.
                onCreate(db);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * SeriesMaster holds one plain-text series name per row. Unlike the other tables, its values
     * are not encrypted.
     */
    private void createSeriesTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                // The primary key rejects a second row with the same series, and IF NOT EXISTS
                // lets a repeated call succeed without changing anything.
                String sql = "CREATE TABLE IF NOT EXISTS SeriesMaster (Series VARCHAR(50) PRIMARY KEY NOT NULL)";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Removes SeriesMaster and its rows; IF EXISTS keeps this from failing on a database that
     * never had the table.
     */
    private void dropSeriesTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS SeriesMaster";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Adds a series only if it is not already stored. An empty string is skipped. A null series
     * throws NullPointerException to the caller, because the check runs before the try block.
     */
    public static void insertSeries(String series, SQLiteDatabase db) {
        if (!series.equals("") && db != null) {
            String[] columns = {"Series"};
            String whereClause = "Series = ?";
            String[] whereArgs = {series};
            Cursor cursor = null;

            try {
                // Looks up the plain-text series, matching how insertSeries stores it without
                // encryption.
                cursor = db.query("SeriesMaster", columns, whereClause, whereArgs, null, null, null);
                // A count of zero means the series is new. An existing series is left as it is, so
                // repeated calls with the same value add nothing.
                if (cursor != null && cursor.getCount() <= 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("Series", series);
                    db.insert("SeriesMaster", null, cv);
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            } finally {
                // Closes the cursor whether or not the query or insert failed, releasing the
                // native resources it holds.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns every stored series, or an empty list when the table is empty, db is null or the
     * query fails.
     */
    public static ArrayList<String> getSeries(SQLiteDatabase db) {
        ArrayList<String> series = new ArrayList<String>();
        if (db != null) {
            try {
                String[] columns = {"Series"};
                Cursor cursor = null;
                try {
                    // Passing "Series" as the orderBy argument sorts the names in ascending text
                    // order, so "B", "A" come back as "A", "B".
                    cursor = db.query("SeriesMaster", columns, null, null, null, null, "Series");
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            series.add(cursor.getString(0).toString());
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
        return series;
    }

    /**
     * AppInfo keeps one row per encrypted UserId, with the encrypted last-update and last-login
     * strings.
     */
    private void createAppInfoTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS AppInfo (" +
                        "UserId VARCHAR(50) PRIMARY KEY NOT NULL, " +
                        "LastUpdate VARCHAR(50), " +
                        "LastLogin VARCHAR(50)" +
                        ")";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops AppInfo during an upgrade; onCreate recreates it empty.
     */
    private void dropAppInfoTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS AppInfo";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Adds the user's AppInfo row only when none exists. An existing row is not overwritten;
     * updateLastLogin and updateLastUpdate change it later. Any empty argument or a null db skips
     * the call.
     */
    public static void insertAppInfo(String userId, String lastUpdate, String lastLogin, SQLiteDatabase db) {
        if (!userId.equals("") && !lastUpdate.equals("") && !lastLogin.equals("") && db != null) {
            String[] columns = {"UserId", "LastUpdate", "LastLogin"};
            String whereClause = "UserId = ?";
            // The lookup value is encrypted because UserId is stored as ciphertext, so the plain
            // id would never match.
            String[] whereArgs = {new CryptoUtil().encryptText(userId, appKey)};
            Cursor cursor = null;

            try {
                // Reads back the encrypted UserId to learn whether this user already has a row.
                cursor = db.query("AppInfo", columns, whereClause, whereArgs, null, null, null);
                if (cursor != null && cursor.getCount() <= 0) {
                    ContentValues cv = new ContentValues();
                    // All three values are encrypted with the shared appKey, so getAppInfo can
                    // decrypt them only while appKey holds the same key.
                    cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                    cv.put("LastUpdate", new CryptoUtil().encryptText(lastUpdate, appKey));
                    cv.put("LastLogin", new CryptoUtil().encryptText(lastLogin, appKey));
                    db.insert("AppInfo", null, cv);
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            } finally {
                // Closes the cursor after both the found and the not-found path.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads the user's AppInfo row. The map is empty when the user has none.
     */
    public static HashMap<String, String> getAppInfo(String userId, SQLiteDatabase db) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (db != null) {
            try {
                String[] columns = {"LastUpdate", "LastLogin"};
                // Compares the stored UserId with the id encrypted under the current appKey; the
                // ciphertext is placed straight into the SQL text instead of being passed as an
                // argument.
                String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor cursor = null;
                try {
                    // UserId is the primary key, so at most one row comes back.
                    cursor = db.query("AppInfo", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            // Decrypts each column with appKey and stores it under its column
                            // name, giving a map with the keys LastUpdate and LastLogin.
                            map.put("LastUpdate", new CryptoUtil().decryptText(cursor.getString(0), appKey));
                            map.put("LastLogin", new CryptoUtil().decryptText(cursor.getString(1), appKey));
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
        return map;
    }

    /**
     * Writes the current time as the user's LastLogin. It changes only an existing row, so without
     * an earlier insertAppInfo for the user nothing is stored.
     */
    public static void updateLastLogin(String userId, SQLiteDatabase db) {
        if (db != null) {
            try {
                Date nowDate = new Date();
                // The pattern uses a 12-hour clock with an AM/PM marker in the default locale and
                // time zone, so 14:05:09 is written as 02:05:09 PM after the date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String currentDate = sdf.format(nowDate);

                ContentValues cv = new ContentValues();
                // Writes UserId back with the same encrypted value it is matched on, so the key
                // column does not change.
                cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                cv.put("LastLogin", new CryptoUtil().encryptText(currentDate, appKey));
                String whereClause = "UserId = ?";
                String[] whereArgs = {new CryptoUtil().encryptText(userId, appKey)};
                try {
                    // The number of changed rows is ignored; a missing row gives zero and is not
                    // reported.
                    db.update("AppInfo", cv, whereClause, whereArgs);
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Writes the current time as the user's LastUpdate, in the same format as updateLastLogin.
     * Only an existing AppInfo row is changed.
     */
    public static void updateLastUpdate(String userId, SQLiteDatabase db) {
        if (db != null) {
            try {
                Date nowDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String currentDate = sdf.format(nowDate);

                ContentValues cv = new ContentValues();
                cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                cv.put("LastUpdate", new CryptoUtil().encryptText(currentDate, appKey));
                // Same matching rule as updateLastLogin, with the encrypted id placed in the SQL
                // text instead of in a bound argument.
                String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                try {
                    // A zero result, meaning no AppInfo row exists for the user, is not reported.
                    db.update("AppInfo", cv, whereClause, null);
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                }
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Login keeps the user's record with every value stored as encrypted text. SQLite does not
     * enforce the VARCHAR lengths. IMEI, ANDROID_ID, Unlock_date and PinHash may be null; every
     * other column must have a value.
     */
    private void createLoginTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS Login (" +
                        "UserId VARCHAR(256) PRIMARY KEY NOT NULL, " +
                        "GpfSeries VARCHAR(256) NOT NULL, " +
                        "GpfNo VARCHAR(256) NOT NULL, " +
                        "GpfPin VARCHAR(256) NOT NULL, " +
                        "Name VARCHAR(256) not NULL, " +
                        "Treasury VARCHAR(256) not NULL, " +
                        "DDO VARCHAR(256) not NULL, " +
                        "ACCESS_FAILED_COUNT VARCHAR(256) NOT NULL, " +
                        "LOCKOUT_DATE_DATE VARCHAR(256) NOT NULL, " +
                        "LOCKOUT_COUNT VARCHAR(256) NOT NULL, " +
                        "TOKEN VARCHAR(256) NOT NULL, " +
                        "TOKEN_GEN_DATE VARCHAR(256) NOT NULL, " +
                        "LAST_LOGIN_DATE VARCHAR(256) NOT NULL, " +
                        "APPKEY VARCHAR(256) NOT NULL, " +
                        "KEY_GEN_DATE VARCHAR(256) NOT NULL, " +
                        "IMEI VARCHAR(256), " +
                        "ANDROID_ID VARCHAR(256), " +
                        "ISBLOCK VARCHAR(256) NOT NULL, " +
                        "Unlock_date VARCHAR(256), " +
                        "PinHash VARCHAR(256)" +
                        ")";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops the Login table, and with it the encrypted APPKEY that getLoginName reads.
     */
    private void dropLoginTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS Login";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Works in two stages: first it recovers the shared appKey from the APPKEY column, then it
     * looks up the user's name with that key. It returns "" when any guard fails, no key is
     * recovered or no row matches.
     */
    public static String getLoginName(String userId, String token, String imei, String androidId, SQLiteDatabase db) {
        String name = "";
        try {
            // Requires a non-empty userId and a token that is not blank after trimming. At least
            // one device id must be present: an empty imei with a non-empty androidId still
            // passes.
            if (!userId.equals("") && !token.trim().equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns1 = {"APPKEY"};
                Cursor cursor1 = null;
                try {
                    // Reads APPKEY from every Login row, and the last row read wins. insertLogin
                    // clears the tables before inserting, so there is normally only one row.
                    cursor1 = db.query("Login", columns1, null, null, null, null, null);
                    if (cursor1 != null && cursor1.getCount() > 0) {
                        while (cursor1.moveToNext()) {
                            CryptoUtil cryptoUtil = new CryptoUtil();
                            // Sets the static appKey that every other method uses, so this call
                            // must succeed before data written under that key can be read in this
                            // process.
                            appKey = cryptoUtil.decryptText(cursor1.getString(0), CryptoUtil.androidId);
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor1.isClosed()) {
                        cursor1.close();
                    }
                }
                // If the key was not recovered, the name lookup is skipped and "" is returned.
                if (!appKey.equals("")) {
                    String[] columns = {"Name"};
                    // The token may match either PinHash or TOKEN, so a pin or a token is
                    // accepted. The device matches if either the IMEI or the Android id equals its
                    // stored ciphertext. Each value is encrypted with the recovered key before the
                    // comparison.
                    String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "' and " +
                            "(PinHash = '" + new CryptoUtil().encryptText(token, appKey) + "' or TOKEN = '" + new CryptoUtil().encryptText(token, appKey) + "')" +
                            " and (IMEI = '" + new CryptoUtil().encryptText(imei, appKey) + "' or ANDROID_ID = '" + new CryptoUtil().encryptText(androidId, appKey) + "')";
                    Cursor cursor = null;

                    try {
                        cursor = db.query("Login", columns, whereClause, null, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                CryptoUtil cryptoUtil = new CryptoUtil();
                                // Decrypts the stored name with the same key; if several rows
                                // match, the last one read is returned.
                                name = cryptoUtil.decryptText(cursor.getString(0), appKey);

                            }
                        }
                    } catch (Exception exception) {
                        Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                    } finally {
                        // Closes the second cursor independently of the first, which was closed in
                        // its own finally block.
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return name;
    }

    /**
     * Returns the six decrypted identity fields as a map keyed by column name, or an empty map
     * when nothing matches. It does not load appKey itself, so getLoginName or insertLogin must
     * have set it earlier in this process.
     */
    public static HashMap<String, String> getLoginDetails(String userId, String token, String imei, String aid, SQLiteDatabase db) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (!userId.trim().equals("") && db != null) {
                // Column order fixes the cursor indexes read below: 0 is GpfSeries and 5 is DDO.
                String[] columns = {"GpfSeries", "GpfNo", "GpfPin", "Name", "Treasury", "DDO"};
                // Unlike getLoginName, this method prefixes "i" to the IMEI and "a" to the Android
                // id before encrypting, and it matches the token against TOKEN only. A row matches
                // here only if the stored IMEI or ANDROID_ID value carries that prefix.
                String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "' and TOKEN = '" + new CryptoUtil().encryptText(token, appKey) + "'" +
                        " and (IMEI = '" + new CryptoUtil().encryptText("i" + imei, appKey) + "' " +
                        "or ANDROID_ID = '" + new CryptoUtil().encryptText("a" + aid, appKey) + "')";
                Cursor cursor = null;
                try {
                    // The whole match is in the SQL text, so no bound arguments are passed.
                    cursor = db.query("Login", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // If more than one row matches, later rows overwrite earlier values in the
                        // same map, so the last row read wins.
                        while (cursor.moveToNext()) {
                            CryptoUtil cryptoUtil = new CryptoUtil();
                            map.put("GpfSeries", cryptoUtil.decryptText(cursor.getString(0), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("GpfNo", cryptoUtil.decryptText(cursor.getString(1), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("GpfPin", cryptoUtil.decryptText(cursor.getString(2), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("Name", cryptoUtil.decryptText(cursor.getString(3), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("Treasury", cryptoUtil.decryptText(cursor.getString(4), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("DDO", cryptoUtil.decryptText(cursor.getString(5), appKey));
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return map;
    }

    /**
     * Replaces the stored login with a new one. The appKey parameter shadows the static field, so
     * every column below except APPKEY is encrypted with the key passed in. imei, aid and
     * unlockDate may be empty; every other string must be non-empty.
     */
    public static void insertLogin(String GpfSeries, String GpfNo, String GpfPin, String Name,
                                   String DDO, String Treasury,
                                   String accessFailedCount, String lockoutDate, String lockoutCount,
                                   String token, String tokenGenDate, String lastSignedIn, String appKey, String appkeyGenDate,
                                   String imei, String aid, String isBlock, String unlockDate, String pin, SQLiteDatabase db) {
        try {
            // Clearing runs before the argument check, so a call with an empty required argument
            // still leaves every table, including Financial, Credit, Missing, Debit and AppInfo,
            // empty. This also keeps Login down to the single row getLoginName reads.
            clearAllTables(db);

            if (!GpfNo.equals("")
                    && !GpfSeries.equals("")
                    && !Name.equals("")
                    && !GpfPin.equals("")
                    && !DDO.equals("")
                    && !Treasury.equals("")
                    && db != null
                    && !accessFailedCount.equals("")
                    && !lockoutDate.equals("")
                    && !lockoutCount.equals("")
                    && !token.equals("")
                    && !tokenGenDate.equals("")
                    && !lastSignedIn.equals("")
                    && !appKey.equals("")
                    && !appkeyGenDate.equals("")
                    && !isBlock.equals("")
                    && !pin.equals("")
                    ) {

                // The user id joins series and number with a hyphen: "AB" and "123" give "AB-123".
                String userId = GpfSeries + "-" + GpfNo;
                String[] columns = {"UserId"};
                String whereClause = "UserId = ?";
                String[] whereArgs = {userId};
                Cursor cursor = null;

                try {
                    // The tables were just cleared, so this lookup finds no row and the insert
                    // below goes ahead.
                    cursor = db.query("Login", columns, whereClause, whereArgs, null, null, null);
                    if (cursor != null && cursor.getCount() <= 0) {
                        ContentValues cv = new ContentValues();

                        // Stores the same hyphenated id, encrypted, which is the form the lookup
                        // methods produce by encrypting "AB-123" with appKey.
                        cv.put("UserId", new CryptoUtil().encryptText(GpfSeries + "-" + GpfNo, appKey));
                        cv.put("GpfSeries", new CryptoUtil().encryptText(GpfSeries, appKey));
                        cv.put("GpfNo", new CryptoUtil().encryptText(GpfNo, appKey));
                        cv.put("GpfPin", new CryptoUtil().encryptText(GpfPin, appKey));
                        cv.put("Name", new CryptoUtil().encryptText(Name, appKey));
                        cv.put("Treasury", new CryptoUtil().encryptText(Treasury, appKey));
                        cv.put("DDO", new CryptoUtil().encryptText(DDO, appKey));

                        cv.put("ACCESS_FAILED_COUNT", new CryptoUtil().encryptText(accessFailedCount, appKey));
                        cv.put("LOCKOUT_DATE_DATE", new CryptoUtil().encryptText(lockoutDate, appKey));
                        cv.put("LOCKOUT_COUNT", new CryptoUtil().encryptText(lockoutCount, appKey));
                        cv.put("TOKEN", new CryptoUtil().encryptText(token, appKey));
                        cv.put("TOKEN_GEN_DATE", new CryptoUtil().encryptText(tokenGenDate, appKey));
                        // LAST_LOGIN_DATE stores the value passed in; it is separate from the
                        // LastLogin column of AppInfo that updateLastLogin writes.
                        cv.put("LAST_LOGIN_DATE", new CryptoUtil().encryptText(lastSignedIn, appKey));

                        // APPKEY is the one column encrypted with CryptoUtil.androidId instead
                        // of appKey, because getLoginName has to read it back before the app key
                        // is known. Changing the key used here breaks that step.
                        cv.put("APPKEY", new CryptoUtil().encryptText(appKey, CryptoUtil.androidId));

                        // The remaining columns use the passed appKey again; only APPKEY above
                        // uses a different key.
                        cv.put("KEY_GEN_DATE", new CryptoUtil().encryptText(appkeyGenDate, appKey));
                        cv.put("IMEI", new CryptoUtil().encryptText(imei, appKey));
                        cv.put("ANDROID_ID", new CryptoUtil().encryptText(aid, appKey));
                        cv.put("ISBLOCK", new CryptoUtil().encryptText(isBlock, appKey));
                        cv.put("Unlock_date", new CryptoUtil().encryptText(unlockDate, appKey));
                        cv.put("PinHash", new CryptoUtil().encryptText(pin, appKey));

                        // The insert result is not checked, so a failed insert still goes on to
                        // set the shared key.
                        db.insert("Login", null, cv);

                        // The class name is needed because the parameter has the same name. The
                        // static key is set only on this path, so later calls in this process can
                        // read the row without first calling getLoginName.
                        DatabaseHelper.appKey = appKey;
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Financial holds one row per encrypted year name, since FYName alone is the primary key.
     * ClosingBalance has no declared type, and ROI is filled separately by
     * insertOrUpdateFinancialRoi.
     */
    private void createFinancialTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS Financial (" +
                        "FYName VARCHAR(256) PRIMARY KEY NOT NULL, OpeningBalance VARCHAR(256), " +
                        "Deposit VARCHAR(256)," +
                        "Withdrawal VARCHAR(256), Interest VARCHAR(256), ROI VARCHAR(256), ClosingBalance, UserId VARCHAR(256) NOT NULL)";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops Financial during an upgrade; onCreate recreates it empty.
     */
    private void dropFinancialTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS Financial";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * token, imei and androidId only gate the lookup and are not part of the query. Returns
     * "" when nothing matches.
     */
    public static String getFinancialRoi(String userId, String fyName, String token, String imei, String androidId, SQLiteDatabase db) {
        String roi = "";
        try {
            if (!userId.equals("") && !fyName.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"FYName", "ROI"};
                // Both the year name and the user id are encrypted with appKey, because they are
                // stored that way by the insert methods.
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor cursor = null;

                try {
                    cursor = db.query("Financial", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // FYName is the primary key, so at most one row is read; ROI is column
                        // index 1 because FYName is selected first.
                        while (cursor.moveToNext()) {
                            CryptoUtil cryptoUtil = new CryptoUtil();
                            roi = cryptoUtil.decryptText(cursor.getString(1), appKey);

                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return roi;
    }

    /**
     * Inserts or updates only the ROI for the user's year. A new row has its balance columns null
     * until insertOrUpdateFinancial fills them, and an update changes ROI alone.
     */
    public static void insertOrUpdateFinancialRoi(String userId, String fyName, String roi, String token, String imei, String androidId, SQLiteDatabase db) {

        try {
            if (!userId.equals("") && !fyName.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"FYName"};
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor cursor = null;

                try {
                    // The count decides the branch: zero rows means insert, anything else means
                    // update.
                    cursor = db.query("Financial", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() <= 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("FYName", new CryptoUtil().encryptText(fyName, appKey));
                        cv.put("ROI", new CryptoUtil().encryptText(roi, appKey));
                        cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                        db.insert("Financial", null, cv);
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("ROI", new CryptoUtil().encryptText(roi, appKey));
                        db.update("Financial", cv, "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'", null);
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Inserts or updates the five balance columns for the user's year. Neither branch touches ROI,
     * so an ROI written earlier by insertOrUpdateFinancialRoi survives, and the two methods may
     * run in either order.
     */
    public static void insertOrUpdateFinancial(String fyName, String openingBalance, String deposit, String withdrawal, String interest, String closingBalance, String userId, String token, String imei, String androidId, SQLiteDatabase db) {
        try {

            if (!userId.equals("") && !fyName.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"FYName"};
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor cursor = null;

                try {
                    // The same year-and-user lookup as insertOrUpdateFinancialRoi decides between
                    // insert and update.
                    cursor = db.query("Financial", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() <= 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("FYName", new CryptoUtil().encryptText(fyName, appKey));
                        cv.put("OpeningBalance", new CryptoUtil().encryptText(openingBalance, appKey));
                        cv.put("Deposit", new CryptoUtil().encryptText(deposit, appKey));
                        cv.put("Withdrawal", new CryptoUtil().encryptText(withdrawal, appKey));
                        cv.put("Interest", new CryptoUtil().encryptText(interest, appKey));
                        cv.put("ClosingBalance", new CryptoUtil().encryptText(closingBalance, appKey));
                        cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                        db.insert("Financial", null, cv);
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("OpeningBalance", new CryptoUtil().encryptText(openingBalance, appKey));
                        cv.put("Deposit", new CryptoUtil().encryptText(deposit, appKey));
                        cv.put("Withdrawal", new CryptoUtil().encryptText(withdrawal, appKey));
                        cv.put("Interest", new CryptoUtil().encryptText(interest, appKey));
                        cv.put("ClosingBalance", new CryptoUtil().encryptText(closingBalance, appKey));
                        // All five balances are overwritten together; passing an empty string
                        // stores the encryption of the empty string, not a null.
                        db.update("Financial", cv, "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'", null);
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * token, imei and androidId are only checked for emptiness. ROI is read as well, and it
     * stays null until insertOrUpdateFinancialRoi has run for the year.
     */
    public static HashMap<String, String> getFinancialDetails(String userId, String fyName, String token, String imei, String androidId, SQLiteDatabase db) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (!userId.equals("") && !fyName.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                // Column order fixes the indexes read below: OpeningBalance is 0, ROI is 4 and
                // ClosingBalance is 5.
                String[] columns = {"OpeningBalance", "Deposit", "Withdrawal", "Interest", "ROI", "ClosingBalance"};
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor cursor = null;

                try {
                    cursor = db.query("Financial", columns, whereClause, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // FYName is the primary key, so the loop reads at most one row; every
                        // value is decrypted with the current appKey.
                        while (cursor.moveToNext()) {
                            CryptoUtil cryptoUtil = new CryptoUtil();
                            map.put("OpeningBalance", cryptoUtil.decryptText(cursor.getString(0), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("Deposit", cryptoUtil.decryptText(cursor.getString(1), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("Withdrawal", cryptoUtil.decryptText(cursor.getString(2), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("Interest", cryptoUtil.decryptText(cursor.getString(3), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("ROI", cryptoUtil.decryptText(cursor.getString(4), appKey));
                            cryptoUtil = new CryptoUtil();
                            map.put("ClosingBalance", cryptoUtil.decryptText(cursor.getString(5), appKey));

                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return map;
    }

    /**
     * Credit has no primary key, so insertCredit checks for duplicates itself. CreditDate keeps
     * epoch milliseconds as a number and is not encrypted, which is what lets getCredits sort by
     * it.
     */
    private void createCreditTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS Credit (" +
                        "FYName VARCHAR(256) NOT NULL, " +
                        "CreditDate Date  NOT NULL, " +
                        "Amount VARCHAR(256) NOT NULL, " +
                        "Category VARCHAR(256), " +
                        "Treasury VARCHAR(256), " +
                        "UserId VARCHAR(256) NOT NULL" +
                        ")";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops Credit during an upgrade; onCreate recreates it empty.
     */
    private void dropCreditTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS Credit";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Adds one credit entry unless an identical one is already stored. Date parsing happens before
     * the argument check, and category and treasury may be empty.
     */
    public static void insertCredit(String userId, String fyName, String creditDate, String amount, String category, String treasury, String token, String imei, String androidId, SQLiteDatabase db) {
        try {

            // The credit date carries month and year only; the day is fixed to the 21st.
            String newDate = "21/" + creditDate;
            // creditDate is expected as MM/yyyy, so the parsed string reads 21/MM/yyyy in the
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            // Stays 0 when parsing fails. The argument check below ignores it, so such a row is
            // still stored with CreditDate 0.
            long timeInMilliseconds = 0;
            try {
                Date lastDate = format.parse(newDate);
                timeInMilliseconds = lastDate.getTime();
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
            if (!userId.equals("") && !fyName.equals("") && !token.equals("") &&
                    (!imei.equals("") || !androidId.equals("")) && !amount.equals("") && db != null) {

                String[] columns = {"FYName"};
                // A row counts as a duplicate only if all six values match, so the same amount in
                // the same month with a different category is stored as a separate entry.
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and " +
                        "CreditDate = '" + timeInMilliseconds + "' and " +
                        "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'" +
                        " and Amount = '" + new CryptoUtil().encryptText(amount, appKey) + "'" +
                        " and Category = '" + new CryptoUtil().encryptText(category, appKey) + "'" +
                        " and Treasury = '" + new CryptoUtil().encryptText(treasury, appKey) + "'";
                Cursor c = null;
                try {
                    c = db.query("Credit", columns, whereClause, null, null, null, null);
                    if (c != null && c.getCount() <= 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("FYName", new CryptoUtil().encryptText(fyName, appKey));
                        // Stored unencrypted as a long, so the column can be compared and sorted
                        // numerically.
                        cv.put("CreditDate", timeInMilliseconds);
                        cv.put("Amount", new CryptoUtil().encryptText(amount, appKey));
                        cv.put("Category", new CryptoUtil().encryptText(category, appKey));
                        cv.put("Treasury", new CryptoUtil().encryptText(treasury, appKey));
                        cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                        db.insert("Credit", null, cv);
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    // Closes the cursor after both the duplicate and the insert path.
                    if (!c.isClosed()) {
                        c.close();
                    }
                }


            }

        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Returns one map per credit in the user's year, newest first, with CreditDate shown as
     * MM/yyyy. The list is empty when nothing matches or a guard fails.
     */
    public static ArrayList<HashMap<String, String>> getCredits(String userId, String fyName, String token, String imei, String androidId, SQLiteDatabase db) {
        ArrayList<HashMap<String, String>> credits = new ArrayList<>();
        try {
            if (!userId.equals("") && !fyName.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"CreditDate", "Amount", "Category", "Treasury"};
                String whereClause = "FYName = '" + new CryptoUtil().encryptText(fyName, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor c = null;
                try {
                    // Sorting by CreditDate DESC works because the column holds plain epoch
                    // milliseconds; it could not sort ciphertext.
                    c = db.query("Credit", columns, whereClause, null, null, null, "CreditDate DESC");
                    if (c != null && c.getCount() > 0) {
                        while (c.moveToNext()) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Reads the stored number as text and parses it back to the
                            // milliseconds insertCredit saved.
                            long creditMillis = Long.parseLong(c.getString(0).toString());
                            Date date = new Date(creditMillis);
                            // The format pattern matches the one used when storing, with the
                            // default time zone again, so the day comes back as the fixed 21.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            String formattedDate = simpleDateFormat.format(date);
                            // substring(3) drops the leading "dd/" from dd/MM/yyyy, leaving only
                            // MM/yyyy, the form insertCredit accepted.
                            map.put("CreditDate", formattedDate.substring(3));
                            map.put("Amount", new CryptoUtil().decryptText(c.getString(1).toString(), appKey));
                            map.put("Category", new CryptoUtil().decryptText(c.getString(2).toString(), appKey));
                            map.put("Treasury", new CryptoUtil().decryptText(c.getString(3).toString(), appKey));
                            credits.add(map);
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return credits;
    }

    /**
     * Missing lists the user's months per financial year; it has no primary key, so insertMissing
     * checks for duplicates itself.
     */
    private void createMissingTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS Missing (" +
                        "FYName VARCHAR(256) NOT NULL, " +
                        "MissingMonth VARCHAR(256) NOT NULL, " +
                        "UserId VARCHAR(256) NOT NULL" +
                        ")";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops Missing during an upgrade; onCreate recreates it empty.
     */
    private void dropMissingTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS Missing";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Records a missing month for the user unless that month is already stored. All string
     * arguments must be non-empty.
     */
    public static void insertMissing(String userId, String fyName, String missingMonth, String token, String imei, String androidId, SQLiteDatabase db) {
        try {
            if (!userId.equals("") && !fyName.equals("") && !missingMonth.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"FYName"};
                // The duplicate check uses only the month and user, not FYName, so the same month
                // already stored under another year name is not added again.
                String whereClause = "MissingMonth = '" + new CryptoUtil().encryptText(missingMonth, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor c = null;
                try {
                    // FYName is selected only so the query has a column to count.
                    c = db.query("Missing", columns, whereClause, null, null, null, null);
                    if (c != null && c.getCount() <= 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("FYName", new CryptoUtil().encryptText(fyName, appKey));
                        cv.put("MissingMonth", new CryptoUtil().encryptText(missingMonth, appKey));
                        cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                        db.insert("Missing", null, cv);
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Returns the user's months of the financial year fyName, in no defined order.
     */
    public static ArrayList<String> getMissingMonths(String userId, String fyName, String imei, String androidId, SQLiteDatabase db) {
        // Unlike the other readers, this method has no token parameter; the guard checks only the
        // ids and the year.
        ArrayList<String> strings = new ArrayList<String>();
        try {
            if (!userId.equals("") && !fyName.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"MissingMonth"};
                // The user id is put into the SQL text while the year goes in as a bound argument;
                // both are ciphertext under appKey.
                String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "' and FYName = ?";
                String[] whereArgs = {new CryptoUtil().encryptText(fyName, appKey)};
                Cursor c = null;
                try {
                    c = db.query("Missing", columns, whereClause, whereArgs, null, null, null);
                    if (c != null && c.getCount() > 0) {
                        while (c.moveToNext()) {
                            // Each month is decrypted with appKey and appended in cursor order.
                            strings.add(new CryptoUtil().decryptText(c.getString(0).toString(), appKey));
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return strings;
    }

    /**
     * Debit holds one row per encrypted voucher number, which is the primary key across all users.
     */
    private void createDebitTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS Debit (" +
                        "VNo VARCHAR(256) PRIMARY KEY NOT NULL, " +
                        "FYName VARCHAR(256) NOT NULL, " +
                        "Withdrawal VARCHAR(256), " +
                        "TypeDesc VARCHAR(256), " +
                        "Treasury VARCHAR(256), " +
                        "UserId VARCHAR(256) NOT NULL" +
                        ")";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Drops Debit during an upgrade; onCreate recreates it empty.
     */
    private void dropDebitTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "DROP TABLE IF EXISTS Debit";
                db.execSQL(sql);
            } catch (Exception exception) {
                Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
            }
        }
    }

    /**
     * Adds one debit unless the user already has that voucher. typeDesc may be empty; every other
     * string must be non-empty.
     */
    public static void insertDebit(String vNo, String withdrawal, String typeDesc, String userId, String treasury, String fyName, String token, String imei, String androidId, SQLiteDatabase db) {
        try {
            if (!vNo.equals("") && !withdrawal.equals("") && !userId.equals("") && !fyName.equals("") && !treasury.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                String[] columns = {"VNo"};
                // The duplicate check matches voucher and user, but VNo alone is the primary key,
                // so the same voucher stored for another user makes the insert fail;
                // SQLiteDatabase.insert then returns -1 without throwing.
                String whereClause = "VNo = '" + new CryptoUtil().encryptText(vNo, appKey) + "' and UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                Cursor c = null;
                try {
                    c = db.query("Debit", columns, whereClause, null, null, null, null);
                    if (c != null && c.getCount() <= 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("VNo", new CryptoUtil().encryptText(vNo, appKey));
                        cv.put("FYName", new CryptoUtil().encryptText(fyName, appKey));
                        cv.put("Withdrawal", new CryptoUtil().encryptText(withdrawal, appKey));
                        cv.put("TypeDesc", new CryptoUtil().encryptText(typeDesc, appKey));
                        cv.put("Treasury", new CryptoUtil().encryptText(treasury, appKey));
                        cv.put("UserId", new CryptoUtil().encryptText(userId, appKey));
                        // The insert result is ignored, so a conflict is not reported.
                        db.insert("Debit", null, cv);
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }

    /**
     * Returns the user's debits as a rows-by-five array, or null, not an empty array, when nothing
     * matches, a guard fails or db is null.
     */
    public static String[][] getDebits(String userId, String token, String imei, String androidId, SQLiteDatabase db) {
        Cursor c = null;
        String[][] array = null;
        try {
            if (!userId.equals("") && !token.equals("") && (!imei.equals("") || !androidId.equals("")) && db != null) {
                // Column order fixes the second index of the array: 0 VNo, 1 Withdrawal, 2 FYName,
                // 3 TypeDesc, 4 Treasury.
                String[] columns = {"VNo", "Withdrawal", "FYName", "TypeDesc", "Treasury"};
                String whereClause = "UserId = '" + new CryptoUtil().encryptText(userId, appKey) + "'";
                try {
                    c = db.query("Debit", columns, whereClause, null, null, null, null);
                    if (c != null && c.getCount() > 0) {
                        // Sized from the row count before iterating: three rows give a 3 by 5
                        // array.
                        array = new String[c.getCount()][5];
                        while (c.moveToNext()) {
                            for (int i = 0; i < 5; i++) {
                                CryptoUtil cryptoUtil = new CryptoUtil();
                                // getPosition is the zero-based row index, so the first row fills
                                // array[0] and the third fills array[2]. Every cell, including the
                                // voucher number, is decrypted with appKey.
                                array[c.getPosition()][i] = cryptoUtil.decryptText(c.getString(i), appKey);
                            }
                        }
                    }
                } catch (Exception exception) {
                    Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
        return array;
    }

    /**
     * Deletes all rows from six tables but leaves the tables in place. SeriesMaster is not
     * cleared. Everything runs in one try, so an exception in one delete skips every delete after
     * it.
     */
    public static void clearAllTables(SQLiteDatabase db) {
        try {
            if (db != null) {
                // Login is emptied first; after this, getLoginName cannot recover appKey until
                // insertLogin stores a new row.
                db.delete("Login", null, null);
                db.delete("Financial", null, null);
                db.delete("Credit", null, null);
                db.delete("Missing", null, null);
                db.delete("Debit", null, null);
                db.delete("AppInfo", null, null);
            }
        } catch (Exception exception) {
            Crashlytics.setString(DatabaseHelper.class.getSimpleName().toString(), exception.toString());
        }
    }
}
