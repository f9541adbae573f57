/*
 * Stores customers, areas, channel packs and collection transactions in an SQLite database, and
 * keeps string settings in a private SharedPreferences store through two static helpers. Each
 * method is synchronized, except searchAvailablePacks. Callers must run openDatabase first,
 * because every instance method other than the constructor uses the shared database field it sets,
 * and close releases that handle. Bulk writers take JSON arrays, bind each object into a compiled
 * INSERT and run the batch in one transaction. Readers walk a Cursor and build JSONObjects. ISO
 * server timestamps are stored as dd-MM-yyyy day strings, and the expiry queries depend on that
 * layout.
 */
package app.soldaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoldaZaDatabase
{
	/**
	 * Created in the constructor and later asked by openDatabase for the writable database.
	 */
	public DatabaseHelper databaseHelper;
	/**
	 * Static, so it is shared by every instance, and reassigned on each getPreference call; reads
	 * go through whatever store was last cached here.
	 */
	public static SharedPreferences preferences;
	/**
	 * Null until openDatabase runs. Queries and writes use it directly, and close closes it
	 * without clearing the field.
	 */
	public SQLiteDatabase database;
	/**
	 * Reassigned by updateCustomerStatus, updateCustomerBills and updateCustomerAmounts; it parses
	 * timestamps laid out as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
	 */
	public DateFormat serverDateFormat;
	/**
	 * Set by the same three updates; it turns parsed dates into the dd-MM-yyyy text that
	 * getActiveExpiryCounts slices with substr.
	 */
	public DateFormat displayDateFormat;

	public SoldaZaDatabase(Context context)
	{
		// Only builds the helper, so no file is opened until openDatabase. The last argument is
		// the schema version passed to the helper.
		databaseHelper = new DatabaseHelper(context, "com.mb.sp.soldaza.SoldaZaVK.db", null, 1);
	}

	/**
	 * Returns the stored string, or the empty string when the key is absent. The store is fetched
	 * into the static field first. If that fetch throws, the exception is swallowed and the store
	 * cached by an earlier call is read instead.
	 */
	public  synchronized static String getPreference(Context context, String key)
	{
		try
		{
			preferences = context.getSharedPreferences("com.mb.sp.soldaza", Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
		}
		return preferences.getString(key, "");
	}

	/**
	 * Writes a single key with apply, which queues the disk write in the background while
	 * in-memory reads see the new value at once. Any exception is swallowed, so a failed save
	 * gives no signal to the caller.
	 */
	public synchronized static void savePreference(Context context, String key, String value)
	{
		try
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("com.mb.sp.soldaza", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			editor.apply();
		}
		catch (Exception e)
		{
		}
	}

	/* Open Database */
	public synchronized void openDatabase()
	{
		// getWritableDatabase opens the file, creating or upgrading it through the helper when
		// needed. The handle is kept for all later calls.
		database = databaseHelper.getWritableDatabase();
	}

	/* Get Customer from Database */
	public synchronized JSONArray getCustomerById(String customerId)
	{
		JSONArray customers = new JSONArray();
		// Every row whose customerId matches is added. An unknown id therefore gives an empty
		// array, and repeated ids give several entries.
		Cursor result = database.query("CUSTOMER_DATA_TABLE", null, "customerId = ?", new String[]{customerId}, null, null, null, null);

		// moveToFirst is false on an empty cursor, so the do-while is skipped rather than reading
		// from an invalid position.
		if (result.moveToFirst())
		{
			do
			{
				// A JSONException drops only the current row; the loop then continues with the
				// next row.
				try
				{
					JSONObject customer = new JSONObject();
					// Each named column must exist in the table, because getColumnIndex returns -1
					// for an unknown name.
					customer.put("customerId", result.getString(result.getColumnIndex("customerId")));
					customer.put("managedCustomerId", result.getString(result.getColumnIndex("managedCustomerId")));
					customer.put("customerName", result.getString(result.getColumnIndex("customerName")));
					customer.put("aliasName", result.getString(result.getColumnIndex("aliasName")));
					customer.put("address", result.getString(result.getColumnIndex("address")));
					customer.put("area", result.getString(result.getColumnIndex("area")));
					customer.put("city", result.getString(result.getColumnIndex("city")));
					customer.put("phone", result.getString(result.getColumnIndex("phone")));
					customer.put("GSTIN", result.getString(result.getColumnIndex("GSTIN")));
					customer.put("accountId", result.getString(result.getColumnIndex("accountId")));
					customer.put("status", result.getString(result.getColumnIndex("status")));
					customer.put("baseBillAmount", result.getString(result.getColumnIndex("baseBillAmount")));
					customer.put("taxBillAmount", result.getString(result.getColumnIndex("taxBillAmount")));
					customer.put("previousPendingAmount", result.getString(result.getColumnIndex("previousPendingAmount")));
					customer.put("totalPayableAmount", result.getString(result.getColumnIndex("totalPayableAmount")));
					customer.put("amountCollected", result.getString(result.getColumnIndex("amountCollected")));
					customer.put("monthId", result.getString(result.getColumnIndex("monthId")));
					customer.put("lastCollectedAmount", result.getString(result.getColumnIndex("lastCollectedAmount")));
					customer.put("lastCollectedTime", result.getString(result.getColumnIndex("lastCollectedTime")));
					customer.put("stbNumber", result.getString(result.getColumnIndex("stbNumber")));
					customer.put("vcNumber", result.getString(result.getColumnIndex("vcNumber")));
					customer.put("endDate", result.getString(result.getColumnIndex("endDate")));
					customer.put("user_pref", result.getString(result.getColumnIndex("user_pref")));
					// stb_ID is copied here but not in searchCustomers, so objects from the two
					// readers do not carry the same keys.
					customer.put("stb_ID", result.getString(result.getColumnIndex("stb_ID")));
					customer.put("agreement_no",result.getString(result.getColumnIndex("agreement_no")));
					customers.put(customer);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		// The cursor is owned and closed here and is never returned, so the caller gets only the
		// built JSON.
		result.close();
		return customers;
	}

	/* Search Customers */
	public synchronized JSONArray searchCustomers(String areaName, String searchQuery, String sortString)
	{
		JSONArray searchResults = new JSONArray();
		Cursor result;
		// The branch is chosen from areaName and searchQuery. "All Areas", in any letter case,
		// with an empty query lists every row. "All Areas" with a query matches the text against
		// five columns. Any other area adds an exact area test. For example, areaName "North" and
		// query "98" keep rows in area North whose managed id, phone, name, STB number or VC
		// number contains 98.
		if (areaName.equalsIgnoreCase("All Areas") && searchQuery.isEmpty())
		{
			// sortString becomes the ORDER BY text as given, for example "customerName ASC"; null
			// leaves the row order unspecified.
			result = database.query("CUSTOMER_DATA_TABLE", null, null, null, null, null, sortString, null);
		}
		else if (areaName.equalsIgnoreCase("All Areas") && !searchQuery.isEmpty())
		{
			// Each placeholder gets the query wrapped in % wildcards, which makes the test a
			// substring match. SQLite LIKE ignores case for ASCII letters, and a % or _ typed by
			// the user also acts as a wildcard.
			result = database.query("CUSTOMER_DATA_TABLE", null, "managedCustomerId LIKE ? OR phone LIKE ? OR customerName LIKE ? OR stbNumber LIKE ? OR vcNumber LIKE ?", new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%"}, null, null, sortString, null);
		}
		else if (!areaName.isEmpty() && !searchQuery.isEmpty())
		{
			result = database.query("CUSTOMER_DATA_TABLE", null,  "(managedCustomerId LIKE ? OR phone LIKE ? OR customerName LIKE ? OR stbNumber LIKE ? OR vcNumber LIKE ?) AND area = ?", new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%",areaName}, null, null, sortString, null);

		}
		else if(searchQuery.isEmpty()){
			// Reached when the area is not "All Areas" and the query is empty. An empty areaName
			// also lands here and matches only rows whose area is the empty string.
			result =database.query("CUSTOMER_DATA_TABLE", null, "area = ?", new String[]{areaName}, null, null, sortString, null);
		}
		else
		{
			// Reached only when areaName is empty and searchQuery is not, so the area = ? test is
			// bound to the empty string.
			result = database.query("CUSTOMER_DATA_TABLE", null,  " (managedCustomerId LIKE ? OR phone LIKE ? OR customerName LIKE ? OR stbNumber LIKE ? OR vcNumber LIKE ?) AND area = ?", new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", areaName}, null, null, sortString, null);

		}
		// Rows are converted as in getCustomerById, except that stb_ID is left out of the result
		// objects.
		if (result.moveToFirst())
		{
			do
			{
				try
				{
					JSONObject customer = new JSONObject();
					customer.put("customerId", result.getString(result.getColumnIndex("customerId")));
					customer.put("managedCustomerId", result.getString(result.getColumnIndex("managedCustomerId")));
					customer.put("customerName", result.getString(result.getColumnIndex("customerName")));
					customer.put("aliasName", result.getString(result.getColumnIndex("aliasName")));
					customer.put("address", result.getString(result.getColumnIndex("address")));
					customer.put("area", result.getString(result.getColumnIndex("area")));
					customer.put("city", result.getString(result.getColumnIndex("city")));
					customer.put("phone", result.getString(result.getColumnIndex("phone")));
					customer.put("GSTIN", result.getString(result.getColumnIndex("GSTIN")));
					customer.put("accountId", result.getString(result.getColumnIndex("accountId")));
					customer.put("status", result.getString(result.getColumnIndex("status")));
					customer.put("baseBillAmount", result.getString(result.getColumnIndex("baseBillAmount")));
					customer.put("taxBillAmount", result.getString(result.getColumnIndex("taxBillAmount")));
					customer.put("previousPendingAmount", result.getString(result.getColumnIndex("previousPendingAmount")));
					customer.put("totalPayableAmount", result.getString(result.getColumnIndex("totalPayableAmount")));
					customer.put("amountCollected", result.getString(result.getColumnIndex("amountCollected")));
					customer.put("monthId", result.getString(result.getColumnIndex("monthId")));
					customer.put("lastCollectedAmount", result.getString(result.getColumnIndex("lastCollectedAmount")));
					customer.put("lastCollectedTime", result.getString(result.getColumnIndex("lastCollectedTime")));
					customer.put("stbNumber", result.getString(result.getColumnIndex("stbNumber")));
					customer.put("vcNumber", result.getString(result.getColumnIndex("vcNumber")));
					customer.put("endDate", result.getString(result.getColumnIndex("endDate")));
					customer.put("user_pref", result.getString(result.getColumnIndex("user_pref")));
					customer.put("agreement_no",result.getString(result.getColumnIndex("agreement_no")));

					searchResults.put(customer);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return searchResults;
	}

	/* Insert Customers to Database */
	public synchronized void insertCustomers(JSONArray customers)
	{
		// Compiled once and reused for every row. The 25 placeholders follow the column list in
		// order, so adding a column means changing the list, the placeholder count and the bind
		// indices together.
		SQLiteStatement statement = database.compileStatement("INSERT INTO " + "CUSTOMER_DATA_TABLE" + " (customerId, managedCustomerId, customerName,aliasName, " + "address, area, city, phone, GSTIN, accountId, status, baseBillAmount, taxBillAmount, " + "previousPendingAmount, totalPayableAmount, amountCollected, monthId, " + "lastCollectedAmount, lastCollectedTime, stbNumber, vcNumber, endDate,stb_ID,user_pref,agreement_no)" + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

		// One transaction around the batch commits every insert at once instead of once per row.
		database.beginTransaction();
		for (int count = 0; count < customers.length(); count++)
		{
			// An exception for one row, such as a missing JSON key or an endDate the parser
			// rejects, skips only that row. The transaction is still marked successful, so the
			// rows that bound correctly are committed.
			try
			{


				JSONObject customer = customers.getJSONObject(count);

				// Clears values left over from the previous row before the new ones are bound.
				statement.clearBindings();
				// getString turns non-string JSON values into their text form, and on Android it
				// turns JSON null into the string "null", which the date checks below look for.
				statement.bindString(1, customer.getString("customerId"));
				statement.bindString(2, customer.getString("managedCustomerId"));
				statement.bindString(3, customer.getString("customerName"));
				statement.bindString(4, customer.getString("aliasName"));
				statement.bindString(5, customer.getString("address"));
				statement.bindString(6, customer.getString("area"));
				statement.bindString(7, customer.getString("city"));
				statement.bindString(8, customer.getString("phone"));
				statement.bindString(9, customer.getString("GSTIN"));
				statement.bindString(10, customer.getString("accountId"));
				statement.bindString(11, customer.getString("status"));
				statement.bindString(12, customer.getString("baseBillAmount"));
				statement.bindString(13, customer.getString("taxBillAmount"));
				statement.bindString(14, customer.getString("previousPendingAmount"));
				statement.bindString(15, customer.getString("totalPayableAmount"));
				statement.bindString(16, customer.getString("amountCollected"));
				statement.bindString(17, customer.getString("monthId"));
				statement.bindString(18, customer.getString("lastCollectedAmount"));
				// Fall back to the current time when the server timestamp is missing or not in ISO form
				if(customer.getString("lastCollectedTime").equalsIgnoreCase("null")||customer.getString("lastCollectedTime").length()<18||!customer.getString("lastCollectedTime").contains("T")||!customer.getString("lastCollectedTime").contains("Z")){
					// For example, "null", or a short date with no T, is replaced by the device's
					// current time in this pattern. Z is a quoted literal, so the time is
					// formatted in the device's default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					Date today = new Date();
					String todaydate=sdf.format(today);

					statement.bindString(19, todaydate);
				}
				else{
					statement.bindString(19, customer.getString("lastCollectedTime"));
				}

				statement.bindString(20, customer.getString("stbNumber"));
				statement.bindString(21, customer.getString("vcNumber"));
	// An endDate longer than 18 characters, or containing both T and Z, is the server's ISO time
	// and is stored as its dd-MM-yyyy day; a null one is stored empty. A dd-MM-yyyy value
	// is 10 characters, so it is stored as given.
	if(customer.getString("endDate").equalsIgnoreCase("null")||customer.getString("endDate").length()>18||(customer.getString("endDate").contains("T")&&customer.getString("endDate").contains("Z"))){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// parse throws a ParseException when the text does not match the pattern, for example a
		// timestamp with seconds but no fraction. The catch below then skips the whole row.
		Date expiry = customer.getString("endDate").equalsIgnoreCase("null") ? null : sdf.parse(customer.getString("endDate"));
		// A value whose date part reads YYYY-MM-DD becomes DD-MM-YYYY. Parsing and formatting use
		// the same default time zone, so the day shown is the one written in the text.
		String expiryDate = expiry == null ? "" : new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(expiry);

		statement.bindString(22, expiryDate);
	}
				else{
		// Text of 18 characters or fewer that is not "null" and lacks T or Z, such as an already
		// formatted dd-MM-yyyy day, is stored unchanged.
		statement.bindString(22, customer.getString("endDate"));
	}

	statement.bindString(23,customer.getString("stb_ID"));
		// The JSON key displayField fills the user_pref column, and its "null" text is stored as
		// an empty string.
		if(customer.getString("displayField").equals("null")){
			statement.bindString(24, "");
		}
				else{
			statement.bindString(24, customer.getString("displayField"));
		}
				statement.bindString(25, customer.getString("agreement_no"));

				// executeInsert returns the new rowid, or -1 if the insert fails; here the value
				// is only logged.
				int inserted = (int) statement.executeInsert();
				Log.d("Insert of Record " + count + " : ", inserted + " record inserted");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Reached whatever happened to individual rows, because each row's failure is caught
		// inside the loop.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Clear Customers Table from Database */
	public synchronized void clearCustomers()
	{
		database.beginTransaction();
		// Deletes every row but keeps the table and its schema.
		database.execSQL("DELETE FROM " + "CUSTOMER_DATA_TABLE" + ";");
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Get Customer Summaries from Database */
	public synchronized JSONArray getCustomerSummaries()
	{
		JSONArray customerSummaryArray = new JSONArray();
		Cursor result = database.rawQuery("SELECT * FROM " + "CUSTOMER_DATA_TABLE", null);
		if (result.moveToFirst())
		{
			do
			{
				try
				{
					JSONObject customerSummary = new JSONObject();
					// The summary keys differ from the column names: customerID holds
					// managedCustomerId and Name holds customerName. Readers of this array must
					// use these keys rather than those from getCustomerById.
					customerSummary.put("customerID", result.getString(result.getColumnIndex("managedCustomerId")));
					customerSummary.put("Name", result.getString(result.getColumnIndex("customerName")));
					customerSummary.put("lastCollectedAmount", result.getString(result.getColumnIndex("lastCollectedAmount")));
					customerSummary.put("endDate", result.getString(result.getColumnIndex("endDate")));
					customerSummary.put("phone", result.getString(result.getColumnIndex("phone")));
					customerSummaryArray.put(customerSummary);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return customerSummaryArray;
	}

	/* Get Areas from Database */
	public synchronized ArrayList<String> getAreas()
	{
		ArrayList<String> areas = new ArrayList<>();
		// Added first so that it sits at index 0. searchCustomers treats this exact text, in any
		// letter case, as "no area filter".
		areas.add("All Areas");
		// Returns distinct area values grouped by area and ordered by managedCustomerId. With
		// grouping, SQLite takes the managedCustomerId from some row of each group to order by.
		Cursor result = database.query(true, "CUSTOMER_DATA_TABLE", new String[]{"area"}, null, null, "area", null, "managedCustomerId", null);
		if (result.moveToFirst())
		{
			do
			{
				// A NULL area comes back as null and is added to the list as null.
				areas.add(result.getString(result.getColumnIndex("area")));
			}
			while (result.moveToNext());
		}
		result.close();
		return areas;
	}

	/* Get Area Ids from Database */
	public synchronized ArrayList<String> getAreaIds()
	{
		ArrayList<String> ids = new ArrayList<>();
		// Reads the ids that insertAreas stored from each JSON object's id key. No ORDER BY is
		// given, so the order is whatever SQLite returns.
		Cursor result = database.rawQuery("SELECT areaId FROM AREA_DATA_TABLE", null);
		if (result.moveToFirst())
		{
			do
			{
				try
				{
					ids.add(result.getString(result.getColumnIndex("areaId")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return ids;
	}

	/* Get Area Names from Database */
	public synchronized ArrayList<String> getAreaNames()
	{
		ArrayList<String> names = new ArrayList<>();
		Cursor result = database.rawQuery("SELECT AREA_NAME FROM AREA_DATA_TABLE", null);
		if (result.moveToFirst())
		{
			do
			{
				try
				{
					// getColumnIndex compares names ignoring case, so this lower-case lookup finds
					// the AREA_NAME column selected above.
					names.add(result.getString(result.getColumnIndex("area_name")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return names;
	}

	/* Insert Areas to Database */
	public synchronized void insertAreas(JSONArray areaList)
	{
		// A null array is only logged. An empty array still opens and commits an empty
		// transaction.
		if (areaList != null)
		{

			SQLiteStatement statement = database.compileStatement("INSERT INTO AREA_DATA_TABLE (areaId, area_name) VALUES (?,?);");

			database.beginTransaction();
			for (int count = 0; count < areaList.length(); count++)
			{
				try
				{
					JSONObject area = areaList.getJSONObject(count);
					statement.clearBindings();
					// The JSON key id is stored in areaId; area_name is stored as given.
					statement.bindString(1, area.getString("id"));
					statement.bindString(2, area.getString("area_name"));

					statement.executeInsert();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		else
		{
			Log.i("json Array is empty", "empty");
		}
	}

	/* Clear Areas Table from Database */
	public synchronized void clearAreas()
	{
		database.beginTransaction();
		// Removes every row so that a later insertAreas starts from an empty table.
		database.execSQL("DELETE FROM " + "AREA_DATA_TABLE" + ";");
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Get Active Expiry Counts from Database */
	public synchronized JSONArray getActiveExpiryCounts()
	{
		// The sort key reads characters 7-10, 4-5 and 1-2 of DD-MM-YYYY, which gives YYYYMMDD, and
		// the comparison with the bound cutoff is a string comparison. An empty endDate, as
		// written for non-active customers, gives an empty key. That key sorts below the cutoff,
		// so the row is left out.
		JSONArray activeExpiryCounts = new JSONArray();
		// Returns one entry per distinct endDate among Active customers, with the number of
		// customers sharing that date. The dd-MM-yyyy endDate is compared and sorted as yyyyMMdd.
		Cursor result = database.query(true, "CUSTOMER_DATA_TABLE", new String[]{"COUNT(customerId) AS count", "endDate"}, "status=? AND substr(endDate,7,4)||substr(endDate,4,2)||substr(endDate,1,2) > ?", new String[]{"Active", "20191010"}, "endDate", null, "substr(endDate,7,4)||substr(endDate,4,2)||substr(endDate,1,2)", null);
		if (result.moveToFirst())
		{
			do
			{
				try
				{{

					JSONObject expiry = new JSONObject();
					expiry.put("count", result.getString(result.getColumnIndex("count")));
					expiry.put("endDate", result.getString(result.getColumnIndex("endDate")));
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					String strDate= dateFormat.format(date);
					// Today's date is formatted as dd-MM-yyyy for each row and stored under
					// dateDifference, so every entry carries the same value.
					expiry.put("dateDifference",strDate);
					Log.i("DB", expiry.toString());
					activeExpiryCounts.put(expiry);
				}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return activeExpiryCounts;
	}

	/* Get Collection Transactions from Database */
	public synchronized JSONObject getCollectionTransactions()
	{
		JSONObject collectionTransactions;
		JSONArray transactions = new JSONArray();
		// Taken from the first row only, so agentID values on later rows are ignored. With no rows
		// it stays null.
		String agentId = null;
		Cursor result = database.query("TRANSACTION_DATA_TABLE", null, null, null, null, null, null, null);
		if (result.moveToFirst())
		{
			do
			{
				try
				{
					JSONObject transaction = new JSONObject();
					if (agentId == null)
					{
						agentId = result.getString(result.getColumnIndex("agentID"));
					}
					transaction.put("customerId", result.getString(result.getColumnIndex("customerId")));
					transaction.put("transactionId", result.getString(result.getColumnIndex("transactionId")));
					// Columns are renamed for the outgoing payload: collectedAmount becomes
					// amountCollected, phone becomes mobileNo and collectionTimestamp becomes
					// collectionDate.
					transaction.put("amountCollected", result.getString(result.getColumnIndex("collectedAmount")));
					transaction.put("mobileNo", result.getString(result.getColumnIndex("phone")));
					transaction.put("paymentMode", result.getString(result.getColumnIndex("paymentMode")));
					transaction.put("collectionDate", result.getString(result.getColumnIndex("collectionTimestamp")));
					transactions.put(transaction);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		collectionTransactions = new JSONObject();
		try
		{
			// Putting a null value removes the key in org.json, so when the table is empty
			// deviceVerify is an empty object with no agentId.
			collectionTransactions.put("deviceVerify", new JSONObject().put("agentId", agentId));
			collectionTransactions.put("collectBillList", transactions);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return collectionTransactions;
	}

	/* Delete Deleted Customer */
	public synchronized void deleteCustomer(JSONObject transaction) throws JSONException
	{
		database.beginTransaction();
		try
		{
			// A missing customerId key throws a JSONException out of this method, after the
			// transaction is ended.
			database.delete("CUSTOMER_DATA_TABLE", "customerId=?", new String[]{transaction.getString("customerId")});
			// Every row with that customerId is deleted. An unknown id deletes nothing and still
			// commits.
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/* Update Customer Status */
	public synchronized void updateCustomerStatus(JSONObject transaction)
	{
		database.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("customerName", transaction.getString("customerName"));
			values.put("phone", transaction.getString("phone"));
			values.put("status", transaction.getString("status"));
			values.put("address", transaction.getString("address"));
			values.put("area", transaction.getString("area"));
			 displayDateFormat = new SimpleDateFormat("dd-MM-yyyy");
			 serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// Any status other than exactly "Active", with matching case, clears endDate. The row
			// then drops out of getActiveExpiryCounts through both its status and its empty date.
			if (!transaction.getString("status").equals("Active"))
			{
				values.put("endDate", "");
				database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{transaction.getString("customerId")});
			}
			else
			{
				// For an Active status the row is written only if endDate parses with the server
				// pattern. A parse failure or missing key is swallowed, and none of the fields,
				// including name, phone and status, are written.
				try {
					Date date = serverDateFormat.parse(transaction.getString("endDate"));
					values.put("endDate", displayDateFormat.format(date));
					database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{transaction.getString("customerId")});
				} catch (Exception e) {
				}

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Runs even after a JSONException from the reads above. In that case no update was issued,
		// so the commit changes nothing.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Update Customer Payment */
	public synchronized void updateCustomerPayment(JSONObject collectionTransactions)
	{
		database.beginTransaction();
		try
		{
			ContentValues values;
			// The text "Expiry Date" means no new date, so only the three amounts are written.
			// Otherwise endDate is written as given, with none of the ISO conversion the other
			// updates do, while getActiveExpiryCounts expects the dd-MM-yyyy layout.
			if (collectionTransactions.getString("endDate").equals("Expiry Date"))
			{
				values = new ContentValues();
				values.put("totalPayableAmount", collectionTransactions.getString("totalPayableAmount"));
				values.put("amountCollected", collectionTransactions.getString("amountCollected"));
				values.put("lastCollectedAmount", collectionTransactions.getString("lastCollectedAmount"));
				database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{collectionTransactions.getString("customerId")});
				database.setTransactionSuccessful();
			}
			else
			{
				values = new ContentValues();
				values.put("totalPayableAmount", collectionTransactions.getString("totalPayableAmount"));
				values.put("amountCollected", collectionTransactions.getString("amountCollected"));
				values.put("lastCollectedAmount", collectionTransactions.getString("lastCollectedAmount"));
				values.put("endDate", collectionTransactions.getString("endDate"));
				database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{collectionTransactions.getString("customerId")});
				database.setTransactionSuccessful();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// setTransactionSuccessful is called only inside the try. An exception before it, such as
		// a missing key, ends the transaction without committing.
		database.endTransaction();
	}

	/* Update Customer Bills */
	public synchronized void updateCustomerBills(JSONObject transaction)
	{
		database.beginTransaction();
		try
		{

			// Unlike updateCustomerAmounts, this method also writes amountCollected.
			ContentValues values = new ContentValues();
			values.put("totalPayableAmount", transaction.getString("totalPayableAmount"));
			values.put("amountCollected", transaction.getString("amountCollected"));
			values.put("lastCollectedAmount", transaction.getString("lastCollectedAmount"));
			values.put("baseBillAmount", transaction.getString("baseBillAmount"));
			values.put("taxBillAmount", transaction.getString("taxBillAmount"));
			displayDateFormat = new SimpleDateFormat("dd-MM-yyyy");
			serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// Every value, including the amounts gathered above, is written only if endDate
			// parses. A parse failure or missing key skips the whole update and is logged.
			try {
				Date date = serverDateFormat.parse(transaction.getString("endDate"));
				values.put("endDate", displayDateFormat.format(date));
				values.put("previousPendingAmount", transaction.getString("previousPendingAmount"));
				values.put("monthId", transaction.getString("monthId"));
				database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{transaction.getString("customerId")});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Update Customer Amounts */
	public synchronized void updateCustomerAmounts(JSONObject transaction)
	{
		database.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("totalPayableAmount", transaction.getString("totalPayableAmount"));
			values.put("lastCollectedAmount", transaction.getString("lastCollectedAmount"));
			values.put("baseBillAmount", transaction.getString("baseBillAmount"));
			values.put("taxBillAmount", transaction.getString("taxBillAmount"));
			displayDateFormat = new SimpleDateFormat("dd-MM-yyyy");
			serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// Follows the same path as updateCustomerBills, but amountCollected keeps its stored
			// value and a failure in this block is dropped without logging.
			try {
				Date date = serverDateFormat.parse(transaction.getString("endDate"));
				values.put("endDate", displayDateFormat.format(date));
				values.put("previousPendingAmount", transaction.getString("previousPendingAmount"));
				values.put("monthId", transaction.getString("monthId"));
				database.update("CUSTOMER_DATA_TABLE", values, "customerId=?", new String[]{transaction.getString("customerId")});
			} catch (Exception e) {
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Insert Channel Packs to Database */
	public synchronized void insertChannelPacks(JSONArray packs)
	{
		// The prices are bound as text, so they are stored in whatever form the JSON held them.
		SQLiteStatement statement = database.compileStatement("INSERT INTO " + "CHANNEL_PACK_DATA_TABLE" + " (packId, packName, packType, packBasePrice, packTaxPrice, packTotalPrice)" + " VALUES (?,?,?,?,?,?);");

		// One transaction for the batch. A JSONException skips only that pack, and the others are
		// still committed.
		database.beginTransaction();
		for (int count = 0; count < packs.length(); count++)
		{
			try
			{
				JSONObject pack = packs.getJSONObject(count);
				statement.clearBindings();
				statement.bindString(1, pack.getString("packId"));
				statement.bindString(2, pack.getString("packName"));
				statement.bindString(3, pack.getString("packType"));
				statement.bindString(4, pack.getString("packBasePrice"));
				statement.bindString(5, pack.getString("packTaxPrice"));
				statement.bindString(6, pack.getString("packTotalPrice"));

				statement.executeInsert();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Get Channel Packs from Database */
	public synchronized JSONArray getAllPacks()
	{
		JSONArray packs = new JSONArray();
		// No filter or ORDER BY, so the rows come back in whatever order SQLite returns.
		Cursor result = database.query("CHANNEL_PACK_DATA_TABLE", null, null, null, null, null, null);

		if (result.moveToFirst())
		{
			do
			{
				try
				{
					JSONObject pack = new JSONObject();
					pack.put("packId", result.getString(result.getColumnIndex("packId")));
					pack.put("packName", result.getString(result.getColumnIndex("packName")));
					pack.put("packType", result.getString(result.getColumnIndex("packType")));
					pack.put("packBasePrice", result.getString(result.getColumnIndex("packBasePrice")));
					pack.put("packTaxPrice", result.getString(result.getColumnIndex("packTaxPrice")));
					pack.put("packTotalPrice", result.getString(result.getColumnIndex("packTotalPrice")));
					packs.put(pack);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while (result.moveToNext());
		}
		result.close();
		return packs;
	}

	/* Clear Packs Table from Database */
	public synchronized void clearPacks()
	{
		database.beginTransaction();
		database.execSQL("DELETE FROM " + "CHANNEL_PACK_DATA_TABLE" + ";");
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Clear Transaction Table from Database */
	public synchronized void clearTransactions()
	{
		database.beginTransaction();
		// Empties the table that getCollectionTransactions reads, so its next result has an empty
		// collectBillList and no agentId.
		database.execSQL("DELETE FROM " + "TRANSACTION_DATA_TABLE" + ";");
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/* Close Database */
	public synchronized void close()
	{
		// The field still refers to the closed handle afterwards, so openDatabase must run again
		// before any other call.
		database.close();
	}

	/* Get Packs by Ids from Database */
	public synchronized JSONArray getPacksByIds(JSONArray activePacks)
	{
		JSONArray packs = new JSONArray();
		// The IN list is built by hand. sqlEscapeString wraps each packId in single quotes and
		// doubles any quote inside it, and the ids are joined with commas. For example, ids A1 and
		// B'2 give ('A1','B''2').
		StringBuilder ids = new StringBuilder();
		ids.append("(");

		try
		{
			for (int count = 0; count < activePacks.length(); count++)
			{
				JSONObject pack = activePacks.getJSONObject(count);
				ids.append(DatabaseUtils.sqlEscapeString(pack.getString("packId")));

				// A comma follows every id except the last, found by comparing count + 1 with the
				// array length.
				if (count + 1 != activePacks.length())
					ids.append(",");
			}

			ids.append(")");
			Log.d("In Active Packs", ids.toString());
			// An empty activePacks gives "()". SQLite accepts packId IN () and matches no rows, so
			// the result is an empty array.
			Cursor result = database.query("CHANNEL_PACK_DATA_TABLE", null, "packId IN " + ids.toString(), new String[0], null, null, "packId", null);

			if (result.moveToFirst())
			{
				do
				{
					JSONObject pack = new JSONObject();
					pack.put("packId", result.getString(result.getColumnIndex("packId")));
					pack.put("packName", result.getString(result.getColumnIndex("packName")));
					pack.put("packType", result.getString(result.getColumnIndex("packType")));
					pack.put("packBasePrice", result.getString(result.getColumnIndex("packBasePrice")));
					pack.put("packTaxPrice", result.getString(result.getColumnIndex("packTaxPrice")));
					pack.put("packTotalPrice", result.getString(result.getColumnIndex("packTotalPrice")));
					packs.put(pack);
				}
				while (result.moveToNext());
			}
			result.close();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return packs;
	}

	/* Get Available Packs from Database */
	public synchronized JSONArray getAvailablePacks(JSONArray activePacks, String packTypes)
	{
		JSONArray availablePacks = new JSONArray();
		StringBuilder ids = new StringBuilder();
		ids.append("(");

		try
		{
			for (int count = 0; count < activePacks.length(); count++)
			{
				JSONObject pack = activePacks.getJSONObject(count);
				ids.append(DatabaseUtils.sqlEscapeString(pack.getString("packId")));

				if (count + 1 != activePacks.length())
					ids.append(",");
			}

			ids.append(")");
			// packTypes is spliced into the SQL text as given, so the caller passes a ready
			// parenthesised, quoted list such as ('A','B'). With an empty activePacks, NOT IN ()
			// is true for every row, and only the packType filter applies.
			Cursor result = database.query("CHANNEL_PACK_DATA_TABLE", null, "packId NOT IN " + ids.toString() + " AND packType IN " + packTypes, new String[0], null, null, "packId", null);
			Log.i("sql",result+"");
			if (result.moveToFirst())
			{do
			{{

				JSONObject pack = new JSONObject();
				pack.put("packId", result.getString(result.getColumnIndex("packId")));
				pack.put("packName", result.getString(result.getColumnIndex("packName")));
				pack.put("packType", result.getString(result.getColumnIndex("packType")));
				pack.put("packBasePrice", result.getString(result.getColumnIndex("packBasePrice")));
				pack.put("packTaxPrice", result.getString(result.getColumnIndex("packTaxPrice")));
				pack.put("packTotalPrice", result.getString(result.getColumnIndex("packTotalPrice")));
				availablePacks.put(pack);
			}
			}
			while (result.moveToNext());}
			result.close();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return availablePacks;
	}

	/* Get Available Packs By Search from Database */
	public JSONArray searchAvailablePacks(JSONArray activePacks, String packTypes,String searchString)
	{
		JSONArray availablePacks = new JSONArray();
		StringBuilder ids = new StringBuilder();
		ids.append("(");

		try
		{
			Log.i("sabjad",activePacks+"");
			Log.i("sabjad",activePacks.length()+"");
			for (int count = 0; count < activePacks.length(); count++)
			{

				JSONObject pack = activePacks.getJSONObject(count);
				ids.append(DatabaseUtils.sqlEscapeString(pack.getString("packId")));

				if (count + 1 != activePacks.length())
					ids.append(",");
			}

			ids.append(")");
			Log.i("search string",searchString+"");
			// Only the search text is a bound argument; the id list and packTypes are already part
			// of the SQL string.
			Cursor result=database.rawQuery("select * from CHANNEL_PACK_DATA_TABLE  where packId NOT IN "+ids+" AND packType IN "+packTypes+" AND  packName like ?",
					new String[]{
							"%"+searchString+"%"
					});


			Log.i("sql",result+"");
			Log.i("data",result.moveToFirst()+"");
			// The log line above already called moveToFirst. Calling it again simply moves back to
			// the first row, so no row is skipped.
			if (result.moveToFirst())
				do
				{
					JSONObject pack = new JSONObject();
					pack.put("packId", result.getString(result.getColumnIndex("packId")));
					pack.put("packName", result.getString(result.getColumnIndex("packName")));
					pack.put("packType", result.getString(result.getColumnIndex("packType")));
					pack.put("packBasePrice", result.getString(result.getColumnIndex("packBasePrice")));
					pack.put("packTaxPrice", result.getString(result.getColumnIndex("packTaxPrice")));
					pack.put("packTotalPrice", result.getString(result.getColumnIndex("packTotalPrice")));
					availablePacks.put(pack);
					Log.i("json",availablePacks+"");
				}
				while (result.moveToNext());
			result.close();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return availablePacks;
	}
}
