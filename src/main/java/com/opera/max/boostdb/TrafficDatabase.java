/*
 * Persists per-app network traffic and a history of network states in SQLite, and answers
 * aggregate queries over them. Traffic lives in four tables chosen by two flags: compressed versus
 * uncompressed, and free (any non-cellular carrier) versus cellular. Each public reader turns a
 * TrafficSelector into filter sets, queries only the tables the selector allows, and merges the
 * results. Writes go through upsert, which inserts a row for a new key or adds the amounts into
 * the existing row, using the in-memory recordKeys cache to skip lookups for keys it has already
 * written or found. A separate states table keeps timestamped network states, with the limit level
 * and the VPN flag packed into one integer column.
 */
package com.opera.max.boostdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.opera.max.util.TimeRange;
import com.opera.max.web.AppState;
import com.opera.max.web.ChargeUpNotifier;
import com.opera.max.web.CarrierType;
import com.opera.max.web.NetworkClassifier;
import com.opera.max.web.NetworkState;
import com.opera.max.web.RangeEntry;
import com.opera.max.web.RoamingState;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficRecord;
import com.opera.max.web.TrafficSample;
import com.opera.max.web.TrafficSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * readDatabase, writeDatabase and open() come from BoostDatabaseManager; every query here reads
 * through readDatabase and every insert or update goes through writeDatabase.
 */
public class TrafficDatabase extends BoostDatabaseManager {


	/**
	 * Cache of ConnectionRecord entries kept by upsertRecord, at most one per combination of uid,
	 * secure flag and active flag, each holding the key of the last row inserted or found for that
	 * combination. It lives only in memory, and the shown code adds or updates entries but does
	 * not remove them.
	 */
	private List recordKeys;


	public TrafficDatabase(Context context) {
		super(context);
		recordKeys = new ArrayList();
	}

	/**
	 * Stores ROAMING_UNKNOWN as 0, ROAMING_HOME as 1 and ROAMING_ABROAD as 2, the codes
	 * roamingFromCode reads back; any other constant trips the assertion when assertions are on,
	 * and otherwise falls back to 0.
	 */
	private static int roamingToCode(RoamingState roaming) {
		int code = 0;

		switch(roaming) {
			case ROAMING_UNKNOWN:
				code = 0;
				break;
			case ROAMING_HOME:
				code = 1;
				break;
			case ROAMING_ABROAD:
				code = 2;
				break;
			default:
				assert false;

				code = 0;
		}

		return code;
	}

	/**
	 * Inverse of carrierToCode; a stored code outside 0..2 trips the assertion when assertions are
	 * on, and otherwise reads as CARRIER_OTHER.
	 */
	private static CarrierType carrierFromCode(int code) {
		CarrierType carrier;
		switch(code) {
			case 0:
				carrier = CarrierType.CARRIER_OTHER;
				break;
			case 1:
				carrier = CarrierType.CARRIER_CELLULAR;
				break;
			case 2:
				carrier = CarrierType.CARRIER_WIFI;
				break;
			default:
				assert false;

				carrier = CarrierType.CARRIER_OTHER;
		}

		return carrier;
	}

	/**
	 * Sums received, sent and, for compressed tables, original over the rows of one table that
	 * match the filters. An aggregate query without GROUP BY returns one row even when nothing
	 * matches, so moveToFirst succeeds and the counter is built from that row.
	 */
	private TrafficCounter queryTotals(int appId, TimeRange timeRange, boolean compressed, boolean free, Set carriers, Set roamings, AppState appState, boolean savingsOnly) {
		String whereClause = buildWhereClause(appId, timeRange, carriers, roamings, appState, compressed, savingsOnly);
		String select = compressed?"SELECT SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%":"SELECT SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%";
		String query = select.replace("%TABLE%", tableName(compressed, free)) + whereClause;
		Cursor cursor = readDatabase.rawQuery(query, (String[])null);

		long received = 0L;
		long original = 0L;
		long sent = 0L;

		try {
			if(cursor.moveToFirst()) {
				received = cursor.getLong(cursor.getColumnIndex("received"));
				// Uncompressed tables have no original column, so original is reported equal to
				// received.
				original = compressed?cursor.getLong(cursor.getColumnIndex("original")):received;
				sent = cursor.getLong(cursor.getColumnIndex("sent"));
			}
		} finally {
			cursor.close();
		}

		return new TrafficCounter(received, original, sent);
	}

	/**
	 * Builds a WHERE clause by ANDing one parenthesised condition per active filter; each code set
	 * becomes an OR group. For example, appId 5, carriers {1}, roamings {1, 2} and FOREGROUND give
	 * " WHERE (appid = 5) AND (carrier = 1) AND (roaming = 1 OR roaming = 2) AND (fg = 1)", with
	 * the OR order following the HashSet. With no filters it returns "", so the query covers the
	 * whole table.
	 */
	private static String buildWhereClause(int appId, TimeRange timeRange, Set carriers, Set roamings, AppState appState, boolean compressed, boolean savingsOnly) {
		ArrayList conditions = new ArrayList(4);
		// An appId of -3 adds no app condition, so rows of every app match.
		if(appId != -3) {
			conditions.add("(appid = " + Integer.toString(appId) + ")");
		}

		if(timeRange != null) {
			// The range is half-open: rows at exactly getEnd() are excluded.
			conditions.add("(time >= " + Long.toString(timeRange.getStart()) + " AND time < " + Long.toString(timeRange.getEnd()) + ")");
		}

		String clause;
		Iterator iterator;
		if(carriers != null && !carriers.isEmpty()) {
			iterator = carriers.iterator();

			clause = "(";
			while(iterator.hasNext()) {
				clause = clause + "carrier = " + ((Integer)iterator.next()).toString();
				if(iterator.hasNext()) {
					clause = clause + " OR ";
				}
			}

			clause = clause + ")";
			conditions.add(clause);
		}

		if(roamings != null && !roamings.isEmpty()) {
			iterator = roamings.iterator();

			clause = "(";
			while(iterator.hasNext()) {
				clause = clause + "roaming = " + ((Integer)iterator.next()).toString();
				if(iterator.hasNext()) {
					clause = clause + " OR ";
				}
			}

			clause = clause + ")";
			conditions.add(clause);
		}

		// Null or ANY adds no fg condition; FOREGROUND matches fg = 1 and any other state matches
		// fg = 0.
		if(appState != null && appState != AppState.ANY) {
			conditions.add("(fg = " + String.valueOf(appState == AppState.FOREGROUND?1:0) + ")");
		}

		// Only the uncompressed tables carry a savings column.
		if(savingsOnly && !compressed) {
			conditions.add("( savings = 1 )");
		}

		clause = "";
		if(!conditions.isEmpty()) {
			clause = " WHERE ";

			for(int i = 0; i < conditions.size(); ++i) {
				clause = clause + (String)conditions.get(i);
				if(i + 1 < conditions.size()) {
					clause = clause + " AND ";
				}
			}
		}

		return clause;
	}

	/**
	 * Maps the two flags onto the four traffic tables; for example, compressed true and free false
	 * give "traffic_compressed", and both false give "traffic_uncompressed".
	 */
	private static String tableName(boolean compressed, boolean free) {
		return compressed ? free?"free_traffic_compressed":"traffic_compressed" : free?"free_traffic_uncompressed":"traffic_uncompressed";
	}

	/**
	 * Turns the selector's carriers into stored codes for one side of the free/cellular split.
	 * With nonCellular true it keeps every carrier except CARRIER_CELLULAR; with false it keeps
	 * only CARRIER_CELLULAR. For example, [CELLULAR, WIFI] gives {2} for true and {1} for false.
	 * Null input, or no carrier on the requested side, returns null, which buildWhereClause treats
	 * as no carrier filter, so callers also check the raw array to tell the two cases apart.
	 */
	private static final Set carrierCodes(CarrierType[] carriers, boolean nonCellular) {
		Set codes = null;
		if(carriers != null) {
			codes = new HashSet();

			for(CarrierType carrier : carriers) {
				boolean isFree = isNotCellular(carrier);
				if(nonCellular && isFree || !nonCellular && !isFree) {
					codes.add(Integer.valueOf(carrierToCode(carrier)));
				}
			}
		}

		if(codes != null && codes.isEmpty()) {
			codes = null;
		}

		return codes;
	}



	/**
	 * Converts the selector's roaming states into stored codes; a null or empty array yields null,
	 * meaning no roaming filter.
	 */
	private static Set roamingCodes(RoamingState[] roamings) {
		Set codes = null;
		if(roamings != null) {
			codes = new HashSet();

			for(RoamingState roaming : roamings) {
				codes.add(Integer.valueOf(roamingToCode(roaming)));
			}
		}

		if(codes != null && codes.isEmpty()) {
			codes = null;
		}

		return codes;
	}



	/**
	 * Creates the states table and the four traffic tables, each with an index on time to serve
	 * the range filters. The compressed tables carry an original column and no savings column, and
	 * the uncompressed tables the reverse; the readers and writers choose their column lists to
	 * match.
	 */
	public static void createTables(SQLiteDatabase database) {
		database.execSQL("create table states ( _id integer primary key autoincrement, time integer not null, carrier integer not null, roaming integer not null, savings integer not null);");
		database.execSQL("create index time_states_index on states ( time ) ");
		database.execSQL("create table %TABLE% ( _id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, received integer default 0, original integer default 0, sent integer default 0);".replace("%TABLE%", tableName(true, false)));
		database.execSQL("create index time_compressed_index on traffic_compressed ( time ) ");
		database.execSQL("create table %TABLE% (_id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, savings integer default 0, received integer default 0, sent integer default 0);".replace("%TABLE%", tableName(false, false)));
		database.execSQL("create index time_uncompressed_index on traffic_uncompressed ( time ) ");
		database.execSQL("create table %TABLE% ( _id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, received integer default 0, original integer default 0, sent integer default 0);".replace("%TABLE%", tableName(true, true)));
		database.execSQL("create index time_free_compressed_index on free_traffic_compressed ( time ) ");
		database.execSQL("create table %TABLE% (_id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, savings integer default 0, received integer default 0, sent integer default 0);".replace("%TABLE%", tableName(false, true)));
		database.execSQL("create index time_free_uncompressed_index on free_traffic_uncompressed ( time ) ");
	}

	/**
	 * Drops the states table and all four traffic tables and then recreates them, so every stored
	 * state and traffic row is lost; for oldVersion 6 or lower it also drops apps_usage and
	 * apps_usage_uncompressed.
	 */
	public static void recreateTables(SQLiteDatabase database, int oldVersion) {
		if(oldVersion <= 6) {
			database.execSQL("DROP TABLE IF EXISTS apps_usage");
			database.execSQL("DROP TABLE IF EXISTS apps_usage_uncompressed");
		}

		database.execSQL("DROP TABLE IF EXISTS states");
		database.execSQL("DROP TABLE IF EXISTS " + tableName(false, false));
		database.execSQL("DROP TABLE IF EXISTS " + tableName(true, false));
		database.execSQL("DROP TABLE IF EXISTS " + tableName(false, true));
		database.execSQL("DROP TABLE IF EXISTS " + tableName(true, true));
		createTables(database);
	}

	/**
	 * Runs a GROUP BY appid sum over one table and folds each app's sums into the SparseArray
	 * keyed by uid. Callers invoke it for up to four tables on the same array, so an app found in
	 * several tables ends up with one TrafficSample holding the added amounts.
	 */
	private void accumulatePerApp(SparseArray totals, int appId, TimeRange timeRange, boolean compressed, boolean free, Set carriers, Set roamings, AppState appState, boolean savingsOnly) {
		String whereClause = buildWhereClause(appId, timeRange, carriers, roamings, appState, compressed, savingsOnly);
		String query = (compressed?"SELECT appid, SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%":"SELECT appid, SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%").replace("%TABLE%", tableName(compressed, free)) + whereClause + " GROUP BY appid";
		Cursor cursor = readDatabase.rawQuery(query, (String[])null);

		try {
			if(cursor.moveToFirst()) {
				do {
					int rowAppId = cursor.getInt(cursor.getColumnIndex("appid"));
					long received = cursor.getLong(cursor.getColumnIndex("received"));
					long original = compressed?cursor.getLong(cursor.getColumnIndex("original")):received;
					long sent = cursor.getLong(cursor.getColumnIndex("sent"));
					TrafficSample sample = (TrafficSample)totals.get(rowAppId);
					if(sample == null) {
						totals.append(rowAppId, new TrafficSample(rowAppId, received, original, sent));
					} else {
						sample.add(received, original, sent);
					}
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

	}

	/**
	 * Reads the matching rows of one table one by one, without aggregation, turns each into a
	 * TrafficRecord spanning its first and last use times, and merges it into the map under the
	 * row's time through RangeEntry.mergeInto.
	 */
	private void accumulateRecords(Map records, int appId, TimeRange timeRange, boolean compressed, boolean free, Set carriers, Set roamings, AppState appState, boolean savingsOnly) {
		String whereClause = buildWhereClause(appId, timeRange, carriers, roamings, appState, compressed, savingsOnly);
		String query = (compressed?"SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, received, original, sent FROM %TABLE%":"SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, savings, received, sent FROM %TABLE%").replace("%TABLE%", tableName(compressed, free)) + whereClause;
		Cursor cursor = readDatabase.rawQuery(query, (String[])null);

		try {
			if(cursor.moveToFirst()) {
				do {
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					long firstUse = cursor.getLong(cursor.getColumnIndex("fu_time"));
					long lastUse = cursor.getLong(cursor.getColumnIndex("lu_time"));
					// Clamp the usage times into the requested range.
					if(timeRange != null) {
						// Limits each use time to the range from getStart() to getEnd() - 1; for
						// example, with range [1000, 2000), fu_time 900 becomes 1000 and lu_time
						// 2500 becomes 1999.
						firstUse = Math.max(Math.min(firstUse, timeRange.getEnd() - 1L), timeRange.getStart());
						lastUse = Math.max(Math.min(lastUse, timeRange.getEnd() - 1L), timeRange.getStart());
					}

					long received = cursor.getLong(cursor.getColumnIndex("received"));
					long original = compressed?cursor.getLong(cursor.getColumnIndex("original")):received;
					long sent = cursor.getLong(cursor.getColumnIndex("sent"));
					boolean savings;
					// Compressed tables have no savings column, so their rows count as savings.
					if(compressed) {
						savings = true;
					} else {
						int savingsCode = cursor.getInt(cursor.getColumnIndex("savings"));
						assert savingsCode == 1 || savingsCode == 0;
						savings = savingsCode == 1;
					}

					boolean foreground = cursor.getInt(cursor.getColumnIndex("fg")) == 1;
					// The fifth argument is 3 for compressed rows; for uncompressed rows it is 1
					// or 0 from the savings column.
					TrafficRecord record = new TrafficRecord(cursor.getInt(cursor.getColumnIndex("appid")), carrierFromCode(cursor.getInt(cursor.getColumnIndex("carrier"))), roamingFromCode(cursor.getInt(cursor.getColumnIndex("roaming"))), foreground, compressed?3:(savings?1:0), received, original, sent);
					RangeEntry entry = new RangeEntry(firstUse, lastUse, record, false);
					entry.mergeInto(records, time, false);
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

	}

	// Adds the start of every period in the range that has at least one matching row.
	private void collectActiveTimes(Set times, int appId, TimeRange timeRange, boolean compressed, boolean free, Set carriers, Set roamings, AppState appState, boolean savingsOnly) {
		long periodEnd;
		// Walks the range in periods that each end at TimeRange.startOfDay of the following day,
		// with the last period cut at the range end, and runs one query per period.
		for(long periodStart = timeRange.getStart(); periodStart < timeRange.getEnd(); periodStart = periodEnd) {
			periodEnd = TimeRange.startOfDay(TimeRange.addDays(periodStart, 1));
			if(periodEnd > timeRange.getEnd()) {
				periodEnd = timeRange.getEnd();
			}

			// The TimeRange is built from a start and a length, so the length is derived from the
			// period bounds.
			TimeRange period = new TimeRange(periodStart, periodEnd - periodStart);
			String whereClause = buildWhereClause(appId, period, carriers, roamings, appState, compressed, savingsOnly);
			// Only whether any row exists matters, so LIMIT 1 stops after the first match.
			String query = "SELECT time FROM %TABLE%".replace("%TABLE%", tableName(compressed, free)) + whereClause + " LIMIT 1";
			Cursor cursor = null;

			try {
				cursor = readDatabase.rawQuery(query, (String[])null);
				if(cursor.getCount() > 0) {
					// Records the day start rather than periodStart, so a first period that begins
					// mid-day is keyed by its day; the Set merges the same day found in several
					// tables.
					times.add(Long.valueOf(TimeRange.startOfDay(periodStart)));
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}

			}
		}

	}

	/**
	 * Only CARRIER_CELLULAR counts as cellular; CARRIER_OTHER and CARRIER_WIFI both go to the
	 * free_ tables, on reads through carrierCodes and on writes through the table choice.
	 */
	private static boolean isNotCellular(CarrierType carrier) {
		boolean result;
		switch(carrier) {
			case CARRIER_CELLULAR:
				result = false;
				break;
			default:
				result = true;
		}

		return result;
	}




	/**
	 * Inverse of roamingToCode; codes outside 0..2 trip the assertion when assertions are on, and
	 * otherwise read as ROAMING_UNKNOWN.
	 */
	private static RoamingState roamingFromCode(int code) {
		RoamingState roaming;
		switch(code) {
			case 0:
				roaming = RoamingState.ROAMING_UNKNOWN;
				break;
			case 1:
				roaming = RoamingState.ROAMING_HOME;
				break;
			case 2:
				roaming = RoamingState.ROAMING_ABROAD;
				break;
			default:
				assert false;

				roaming = RoamingState.ROAMING_UNKNOWN;
		}

		return roaming;
	}

	/**
	 * Tries upsertRecord first and stops if it inserted a new row. Otherwise the key is taken to
	 * exist already, and an UPDATE adds the entry's amounts into that row of the compressed table.
	 * An SQLException from either step makes the method return false.
	 */
	private boolean updateCompressed(long time, RangeEntry entry) {
		boolean success = true;
		try {
			if(this.upsertRecord(time, entry)) {
				success = true;
				return success;
			}
		} catch (SQLException e1) {
			return false;
		}

		String query = "UPDATE " + tableName(true, isNotCellular(entry.filter.getCarrier())) + " SET fu_time = MIN(fu_time, ?), lu_time = MAX(lu_time, ?), received = received + ?, original = original + ?, sent = sent + ? WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ?";
		try {
			// Bindings follow the order of the placeholders: received grows by getReceived,
			// original by getSent and sent by getOverhead, the same mapping upsertRecord uses on
			// insert; for example, a row holding received 100 and an entry with 40 ends at 140.
			// The usage times are widened with MIN and MAX against the entry's times, each first
			// raised to at least the row's time.
			writeDatabase.execSQL(query, new String[]{Long.toString(Math.max(time, entry.start)), Long.toString(Math.max(time, entry.end)), Long.toString(entry.filter.getReceived()), Long.toString(entry.filter.getSent()), Long.toString(entry.filter.getOverhead()), Integer.toString(entry.filter.getUid()), Long.toString(time), Integer.toString(carrierToCode(entry.filter.getCarrier())), Integer.toString(roamingToCode(entry.filter.getRoaming())), Integer.toString(entry.filter.isBackground()?1:0)});
		} catch (SQLException e2) {
			success = false;
		}
		return success;

	}

	// The lowest bit of a state's savings code is the VPN flag.
	private static boolean isOdd(int value) {
		return value % 2 == 1;
	}

	/**
	 * Same flow as updateCompressed for the uncompressed tables, which have no original column;
	 * hasFirstFlag, stored as the savings column, is part of the matched key.
	 */
	private boolean updateUncompressed(long time, RangeEntry entry) {
		boolean success = true;
		try {
			if(this.upsertRecord(time, entry)) {
				success = true;
				return success;
			}
		} catch (SQLException e1) {
			return false;
		}

		String query = "UPDATE " + tableName(false, isNotCellular(entry.filter.getCarrier())) + " SET fu_time = MIN(fu_time, ?), lu_time = MAX(lu_time, ?), received = received + ?, sent = sent + ? WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND savings = ?";
		try {
			writeDatabase.execSQL(query, new String[]{Long.toString(Math.max(time, entry.start)), Long.toString(Math.max(time, entry.end)), Long.toString(entry.filter.getReceived()), Long.toString(entry.filter.getOverhead()), Integer.toString(entry.filter.getUid()), Long.toString(time), Integer.toString(carrierToCode(entry.filter.getCarrier())), Integer.toString(roamingToCode(entry.filter.getRoaming())), Integer.toString(entry.filter.isBackground()?1:0), Integer.toString(entry.filter.hasFirstFlag()?1:0)});
		} catch (SQLException e2) {
			success = false;
		}
		return success;

	}

	// The limit level is stored above the VPN flag bit.
	private static ChargeUpNotifier statusFromCode(int code) {
		ChargeUpNotifier status;
		// Integer division drops the VPN bit; for example, code 3 gives 1 and so CRITICAL, while
		// isOdd(3) reports the VPN flag as set.
		switch(code / 2) {
			case 0:
				status = ChargeUpNotifier.NORMAL;
				break;
			case 1:
				status = ChargeUpNotifier.CRITICAL;
				break;
			case 2:
				status = ChargeUpNotifier.EXPIRED;
				break;
			default:
				assert false;

				status = ChargeUpNotifier.NORMAL;
		}

		return status;
	}

	// Inserts a row for the entry unless one already exists; returns whether a row was inserted.
	private boolean upsertRecord(long time, RangeEntry entry) {
		int id = entry.filter.getUid();
		CarrierType carrier = entry.filter.getCarrier();
		RoamingState roaming = entry.filter.getRoaming();
		boolean closed = entry.filter.isBackground();
		boolean secure = entry.filter.hasSecondFlag();
		boolean active = entry.filter.hasFirstFlag();

		ConnectionRecord cached = null;
		// Looks for the cached entry with the same uid and flag pair. If its full key also matches
		// (time, carrier, roaming, background), the row is known to exist, so it returns false
		// without querying and the caller goes on to the UPDATE.
		for(Iterator iterator = this.recordKeys.iterator(); iterator.hasNext(); cached = null) {
			ConnectionRecord record = (ConnectionRecord)iterator.next();
			if(record.id == id && record.secure == secure && record.active == active) {
				if(record.timestamp == time && record.request == carrier && record.response == roaming && record.closed == closed) {
					return false;
				}

				cached = record;
				break;
			}
		}

		// The secure flag (hasSecondFlag) picks the compressed table and the carrier picks free or
		// cellular, the same choice the insert below and the UPDATE in the callers make.
		String table = tableName(secure, isNotCellular(carrier));
		int carrierValue = carrierToCode(carrier);
		int roamingValue = roamingToCode(roaming);
		int fgValue = closed ? 1 : 0;
		Cursor cursor;
		// Compressed tables lack a savings column, so only the uncompressed lookup adds savings to
		// the key.
		if(secure) {
			String query = "SELECT _id FROM " + table + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ?";
			cursor = readDatabase.rawQuery(query, new String[]{Integer.toString(id), Long.toString(time), Integer.toString(carrierValue), Integer.toString(roamingValue), Integer.toString(fgValue)});
		} else {
			String query = "SELECT _id FROM " + table + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND savings = ?";
			int savingsVal = active ? 1 : 0;
			cursor = readDatabase.rawQuery(query, new String[]{Integer.toString(id), Long.toString(time), Integer.toString(carrierValue), Integer.toString(roamingValue), Integer.toString(fgValue), Integer.toString(savingsVal)});
		}

		boolean found = false;
		if(cursor.getCount() > 0) {
			found = true;
		}

		cursor.close();
		boolean inserted = false;
		if(!found) {
			int carrierCode = carrierToCode(entry.filter.getCarrier());
			int roamingCode = roamingToCode(entry.filter.getRoaming());
			int bgFlag = entry.filter.isBackground()?1:0;
			ContentValues values = new ContentValues();
			values.put("appid", Integer.valueOf(entry.filter.getUid()));
			values.put("time", Long.valueOf(time));
			values.put("fu_time", Long.valueOf(entry.start));
			values.put("lu_time", Long.valueOf(entry.end));
			values.put("carrier", Integer.valueOf(carrierCode));
			values.put("roaming", Integer.valueOf(roamingCode));
			values.put("fg", Integer.valueOf(bgFlag));
			values.put("received", Long.valueOf(entry.filter.getReceived()));
			// Compressed rows store getSent in original; uncompressed rows store hasFirstFlag as
			// savings instead.
			if(entry.filter.hasSecondFlag()) {
				values.put("original", Long.valueOf(entry.filter.getSent()));
			} else {
				values.put("savings", Integer.valueOf(entry.filter.hasFirstFlag()?1:0));
			}

			values.put("sent", Long.valueOf(entry.filter.getOverhead()));
			String tableName = tableName(entry.filter.hasSecondFlag(), isNotCellular(entry.filter.getCarrier()));
			// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, which
			// leaves found false, so the cache is not touched and false is returned.
			long result = this.writeDatabase.insert(tableName, (String) null, values);
			found = result != -1L;
			inserted = found;
		}

		// Refreshes the slot of the matching combination when there is one, so each uid and flag
		// pair keeps a single cached key; otherwise a new entry is added.
		if(found) {
			if(cached != null) {
				cached.timestamp = time;
				cached.request = carrier;
				cached.response = roaming;
				cached.closed = closed;
			} else {
				this.recordKeys.add(new ConnectionRecord(id, carrier, roaming, closed, secure, active, time));
			}
		}

		return inserted;
	}

	/**
	 * Sums traffic per app across the tables the selector allows: the foreground flag selects the
	 * compressed tables and the background flag the uncompressed ones, while the free and cellular
	 * tables are chosen by the selector's carriers. The secure flag is passed on as savingsOnly,
	 * which filters only the uncompressed tables. Any RuntimeException clears the partial results,
	 * so the caller gets an empty array.
	 */
	public final SparseArray getPerAppTotals(TimeRange timeRange, TrafficSelector selector) {
		SparseArray totals = new SparseArray();
		int uid = TrafficSelector.uidOf(selector);
		boolean foreground = TrafficSelector.requiresForeground(selector);
		boolean background = TrafficSelector.requiresBackground(selector);
		boolean secure = TrafficSelector.requiresSecure(selector);
		CarrierType[] carriers = TrafficSelector.getHosts(selector);
		RoamingState[] roamings = TrafficSelector.getDomains(selector);
		AppState scope = TrafficSelector.getScope(selector);
		assert foreground || background;
		if(foreground || background) {
			Set freeCarrierCodes = carrierCodes(carriers, true);
			Set cellularCarrierCodes = carrierCodes(carriers, false);
			Set roamingCodeSet = roamingCodes(roamings);
			try {
				// The free tables are queried when the selector has a non-cellular carrier or no
				// carrier list at all. For example, carriers [WIFI] give free codes {2} and
				// cellular null, so only the free tables are read, while a null list reads both
				// side groups with no carrier filter.
				if(freeCarrierCodes != null && !freeCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						accumulatePerApp(totals, uid, timeRange, true, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						accumulatePerApp(totals, uid, timeRange, false, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}
				}

				if(cellularCarrierCodes != null && !cellularCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						accumulatePerApp(totals, uid, timeRange, true, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						accumulatePerApp(totals, uid, timeRange, false, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}
				}
			} catch (RuntimeException e1) {
				totals.clear();
				e1.printStackTrace();
			}
		}

		return totals;
	}
	/**
	 * Returns the states in the range sorted by timestamp, then puts a state at the range start
	 * that repeats the latest state recorded before the range. A read error clears the list.
	 */
	public final List getStates(TimeRange timeRange) {
		ArrayList states = new ArrayList();
		Cursor cursor = null;

		try {
			String query = "SELECT time, carrier, roaming, savings FROM states";
			if(timeRange != null) {
				query = query + " WHERE time >= ? AND time < ?";
			}

			String[] args = timeRange != null?new String[]{Long.toString(timeRange.getStart()), Long.toString(timeRange.getEnd())}:null;
			cursor = readDatabase.rawQuery(query, args);
			if(cursor.moveToFirst()) {
				do {
					int savings = cursor.getInt(cursor.getColumnIndex("savings"));
					states.add(new NetworkState(cursor.getLong(cursor.getColumnIndex("time")),
							carrierFromCode(cursor.getInt(cursor.getColumnIndex("carrier"))),
							roamingFromCode(cursor.getInt(cursor.getColumnIndex("roaming"))),
							statusFromCode(savings), isOdd(savings)));
				} while (cursor.moveToNext());
			}
		} catch (RuntimeException exception) {
			states.clear();
			exception.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		Collections.sort(states, NetworkClassifier.timestampComparator);
		// Without a known state at the range start, a default state is put first.
		boolean supplementInitial = true;
		if(timeRange != null) {
			try {
				String[] beforeArgs = new String[]{Long.toString(timeRange.getStart())};
				// ORDER BY _id DESC selects the most recently inserted state before the start, not
				// the one with the greatest time.
				cursor = readDatabase.rawQuery("SELECT time, carrier, roaming, savings FROM states WHERE time < ? ORDER BY _id DESC LIMIT 1", beforeArgs);
				if(cursor.moveToFirst()) {
					int savings = cursor.getInt(cursor.getColumnIndex("savings"));
					states.add(0, new NetworkState(timeRange.getStart(), carrierFromCode(cursor.getInt(cursor.getColumnIndex("carrier"))), roamingFromCode(cursor.getInt(cursor.getColumnIndex("roaming"))), statusFromCode(savings), isOdd(savings)));
					supplementInitial = false;
				}
			} catch (RuntimeException exception) {
				// After an error here the list is empty, so the default state below is not added
				// either.
				states.clear();
				exception.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		// Without a preceding state, a non-empty list gets a default entry (CARRIER_OTHER,
		// ROAMING_HOME, NORMAL, no VPN) at the range start; with no range it takes the earliest
		// state's timestamp, which is at index 0 after sorting.
		if(supplementInitial && !states.isEmpty()) {
			long startTime;
			if(timeRange != null) {
				startTime = timeRange.getStart();
			} else {
				startTime = ((NetworkState)states.get(0)).timestamp;
			}

			states.add(0, new NetworkState(startTime, CarrierType.CARRIER_OTHER, RoamingState.ROAMING_HOME, ChargeUpNotifier.NORMAL, false));
		}

		return states;
	}

	@Override
	public final void open() {
		super.open();
	}

	/**
	 * Writes one state row; a failed insert is logged and otherwise ignored.
	 */
	public final void insertState(NetworkState state) {
		ContentValues values = new ContentValues();
		values.put("time", Long.valueOf(state.timestamp));
		values.put("carrier", Integer.valueOf(carrierToCode(state.carrier)));
		values.put("roaming", Integer.valueOf(roamingToCode(state.roaming)));
		ChargeUpNotifier limit = state.limit;
		boolean vpnActive = state.vpnActive;
		int limitCode;
		switch(limit) {
			case EXPIRED:
				limitCode = 2;
				break;
			case CRITICAL:
				limitCode = 1;
				break;
			default:
				assert limit == ChargeUpNotifier.NORMAL;

				limitCode = 0;
		}

		// Packs the limit level and the VPN flag into one column.
		values.put("savings", Integer.valueOf((vpnActive?1:0) + limitCode * 2));

		try {
			this.writeDatabase.insert("states", (String)null, values);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes by hasSecondFlag to the compressed or the uncompressed writer and returns false on an
	 * SQL failure. Calls placed between beginWrite and endWrite are committed together only if
	 * commitWrite ran before endWrite.
	 */
	public final boolean upsert(long time, RangeEntry entry) {
		return entry.filter.hasSecondFlag()?this.updateCompressed(time, entry):this.updateUncompressed(time, entry);
	}

	/**
	 * Stores CARRIER_OTHER as 0, CARRIER_CELLULAR as 1 and CARRIER_WIFI as 2; carrierFromCode and
	 * the carrier filters rely on these same codes.
	 */
	private static int carrierToCode(CarrierType carrier) {
		int code = 0;
		switch (carrier) {
			case CARRIER_CELLULAR:
				code = 1;
				break;
			case CARRIER_OTHER:
				code = 0;
				break;
			case CARRIER_WIFI:
				code = 2;
				break;
			default:
				assert false;

				code = 0;
		}

		return code;
	}

	/**
	 * Same table selection as getPerAppTotals, but every table's sums are added into one counter;
	 * a RuntimeException resets it to zero, so a partial sum is not returned.
	 */
	public final TrafficCounter getTotals(TimeRange timeRange, TrafficSelector selector) {
		TrafficCounter counter = new TrafficCounter(0L, 0L, 0L);
		int uid = TrafficSelector.uidOf(selector);
		boolean foreground = TrafficSelector.requiresForeground(selector);
		boolean background = TrafficSelector.requiresBackground(selector);
		boolean secure = TrafficSelector.requiresSecure(selector);
		CarrierType[] carriers = TrafficSelector.getHosts(selector);
		RoamingState[] roamings = TrafficSelector.getDomains(selector);
		AppState scope = TrafficSelector.getScope(selector);
		assert foreground || background;

		if(foreground || background) {
			Set freeCarrierCodes = carrierCodes(carriers, true);
			Set cellularCarrierCodes = carrierCodes(carriers, false);
			Set roamingCodeSet = roamingCodes(roamings);

			try {
				if(freeCarrierCodes != null && !freeCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						counter.addCounter(this.queryTotals(uid, timeRange, true, true, freeCarrierCodes, roamingCodeSet, scope, secure));
					}

					if(background) {
						counter.addCounter(this.queryTotals(uid, timeRange, false, true, freeCarrierCodes, roamingCodeSet, scope, secure));
					}
				}

				if(cellularCarrierCodes != null && !cellularCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						counter.addCounter(this.queryTotals(uid, timeRange, true, false, cellularCarrierCodes, roamingCodeSet, scope, secure));
					}

					if(background) {
						counter.addCounter(this.queryTotals(uid, timeRange, false, false, cellularCarrierCodes, roamingCodeSet, scope, secure));
					}
				}
			} catch (RuntimeException e) {
				counter.set(0L, 0L, 0L);
				e.printStackTrace();
			}
		}

		return counter;
	}

	/**
	 * Starts a transaction on writeDatabase; each call must be matched by endWrite, and the writes
	 * persist only if commitWrite is called in between.
	 */
	public final void beginWrite() {
		this.writeDatabase.beginTransaction();
	}

	/**
	 * Gathers individual rows from the allowed tables into one map through accumulateRecords,
	 * keyed by each row's time; a RuntimeException leaves the map empty.
	 */
	public final Map getRecordsByApp(TimeRange timeRange, TrafficSelector selector) {
		HashMap records = new HashMap();
		int uid = TrafficSelector.uidOf(selector);
		boolean foreground = TrafficSelector.requiresForeground(selector);
		boolean background = TrafficSelector.requiresBackground(selector);
		boolean secure = TrafficSelector.requiresSecure(selector);
		CarrierType[] carriers = TrafficSelector.getHosts(selector);
		RoamingState[] roamings = TrafficSelector.getDomains(selector);
		AppState scope = TrafficSelector.getScope(selector);
		assert foreground || background;

		if(foreground || background) {
			Set freeCarrierCodes = carrierCodes(carriers, true);
			Set cellularCarrierCodes = carrierCodes(carriers, false);
			Set roamingCodeSet = roamingCodes(roamings);

			try {
				if(freeCarrierCodes != null && !freeCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						this.accumulateRecords(records, uid, timeRange, true, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						this.accumulateRecords(records, uid, timeRange, false, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}
				}

				if(cellularCarrierCodes != null && !cellularCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						this.accumulateRecords(records, uid, timeRange, true, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						this.accumulateRecords(records, uid, timeRange, false, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}
				}
			} catch (RuntimeException e) {
				records.clear();
				e.printStackTrace();
			}
		}

		return records;
	}

	/**
	 * Ends the transaction, committing it if commitWrite marked it successful and rolling it back
	 * otherwise.
	 */
	public final void endWrite() {
		this.writeDatabase.endTransaction();
	}

	/**
	 * Returns the day starts within the range on which any allowed table has a matching row; a
	 * null range or a selector with neither foreground nor background yields an empty set.
	 */
	public final Set getActiveTimes(TimeRange timeRange, TrafficSelector selector) {
		HashSet times = new HashSet();
		int uid = TrafficSelector.uidOf(selector);
		boolean foreground = TrafficSelector.requiresForeground(selector);
		boolean background = TrafficSelector.requiresBackground(selector);
		boolean secure = TrafficSelector.requiresSecure(selector);
		CarrierType[] carriers = TrafficSelector.getHosts(selector);
		RoamingState[] roamings = TrafficSelector.getDomains(selector);
		AppState scope = TrafficSelector.getScope(selector);
		assert (foreground || background) && timeRange != null;

		if((foreground || background) && timeRange != null) {
			Set freeCarrierCodes = carrierCodes(carriers, true);
			Set cellularCarrierCodes = carrierCodes(carriers, false);
			Set roamingCodeSet = roamingCodes(roamings);

			try {
				if(freeCarrierCodes != null && !freeCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						this.collectActiveTimes(times, uid, timeRange, true, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						this.collectActiveTimes(times, uid, timeRange, false, true, freeCarrierCodes, roamingCodeSet, scope, secure);
					}
				}

				if(cellularCarrierCodes != null && !cellularCarrierCodes.isEmpty() || carriers == null || carriers != null && carriers.length == 0) {
					if(foreground) {
						this.collectActiveTimes(times, uid, timeRange, true, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}

					if(background) {
						this.collectActiveTimes(times, uid, timeRange, false, false, cellularCarrierCodes, roamingCodeSet, scope, secure);
					}
				}
			} catch (RuntimeException e) {
				times.clear();
				e.printStackTrace();
			}
		}

		return times;
	}

	/**
	 * Marks the open transaction successful so that the following endWrite commits it; no further
	 * writes may run before that endWrite.
	 */
	public final void commitWrite() {
		this.writeDatabase.setTransactionSuccessful();
	}
}
