/*
 * Creates and opens the app's local SQLite store: four tables for customers, transactions, channel
 * packs and areas, each with a text primary key and every column declared TEXT. The database name
 * and version come from the caller. SQLiteOpenHelper runs onCreate on first open and onUpgrade
 * when the version rises.
 */
package app.soldaza.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Amounts and timestamps are TEXT columns, so SQL comparisons and ORDER BY on them are
        // textual unless cast; for example, '100' sorts before '20'.
        db.execSQL("CREATE TABLE IF NOT EXISTS CUSTOMER_DATA_TABLE (customerId TEXT PRIMARY KEY, managedCustomerId TEXT, customerName TEXT, aliasName TEXT, address TEXT, area TEXT, city TEXT, phone TEXT, GSTIN TEXT, accountId TEXT, status TEXT, baseBillAmount TEXT, taxBillAmount TEXT, previousPendingAmount TEXT, totalPayableAmount TEXT, amountCollected TEXT, monthId TEXT, lastCollectedAmount TEXT, lastCollectedTime TEXT, stbNumber TEXT, vcNumber TEXT, endDate TEXT,stb_ID Text,user_pref Text,agreement_no text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS TRANSACTION_DATA_TABLE (transactionId TEXT PRIMARY KEY, customerId TEXT, collectedAmount TEXT, phone TEXT, paymentMode TEXT, collectionTimestamp TEXT, agentID TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS CHANNEL_PACK_DATA_TABLE (packId TEXT PRIMARY KEY, packName TEXT, packType TEXT, packBasePrice TEXT, packTaxPrice TEXT, packTotalPrice TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS AREA_DATA_TABLE (areaId TEXT PRIMARY KEY,area_name TEXT);");

    }


    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);
        // foreign_keys is a per-connection setting, so it is applied on each open; read-only
        // connections are skipped.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS TEMPLATE");
        // Every statement in onCreate uses IF NOT EXISTS, so rerunning it adds only missing tables
        // and leaves existing tables and rows untouched.
        onCreate(db);

    }
}
