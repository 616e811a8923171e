package com.norvemex.ea.eps.musicedgepro.edge.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * SqlUpserter is used to update database if data is already inserted else it will insert data in database
 *
 */


public class SqlUpserter {

	/**
	 *
	 * @param db to get database to perform operations.
	 * @param table to get table in database to perform operations.
	 * @param whereClause for writing where conditions to check data already inserted or not
	 * @param selectionArgs array containing whereClause's arguments to check the data
	 * @param values ContentValues containing data to be inserted/updated in database
	 * @param keysToIgnore keys which should be not updated if data already inserted
	 * @return It will return 0 if data is updated and 1 if data is inserted and will return -1 if there is
	 * no database or the insert failed
	 */
	public static int insertOrUpdate(SQLiteDatabase db, String table,
			String whereClause, String[] selectionArgs, ContentValues values,
			String[] keysToIgnore) {
		int returnValue = -1;
		if (db == null) {
			return -1;
		}
		/**
		 * true if matching rows already exist
		 */
		boolean exists = (DatabaseUtils.queryNumEntries(db, table, whereClause,
				selectionArgs) != 0);
		if (exists) {
			/**
			 * removing keys which we have to ignore while updating
			 */
			if (keysToIgnore != null) {
				for (String key : keysToIgnore) {
					values.remove(key);
				}
			}
			/**
			 * updating the existing rows
			 */
			db.update(table, values, whereClause, selectionArgs);
			returnValue = 0;
		} else {
			/**
			 * returns id of inserted row if data is inserted other wise returns -1
			 */
			long insert_id = db.insert(table, null, values);
			if (insert_id != -1)
				returnValue = 1;
		}
		return returnValue;
	}
}
