/*
 * Stores and reads scheduled challenges in the scheduled_challenges table and keeps the discovery
 * day emails in step with them. Each method gets a database handle from the shared DatabaseHelper
 * and closes it when done, while the find methods filter the list from getChallengesForUser in
 * memory. insert writes the row and then calls syncDiscoveryEmail, which works with
 * DiscoveryDayRepository and ChallengeResultStore. deleteByNotificationId looks the row up before
 * deleting it, so that it can upload an email update for that challenge's created_on.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.DiscoveryDayEmail;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.charts.PlanManager;

public class ScheduledChallengeDao
{
	/**
	 * Captured at construction; the find methods and syncDiscoveryEmail use it, while the list and
	 * map queries take their own uid.
	 */
	private final int userId;
	private final DatabaseHelper dbHelper;

	public ScheduledChallengeDao()
	{
		userId = AppSettings.getUserId();
		dbHelper = AppSettings.getDatabaseHelper();
	}

	private void syncDiscoveryEmail(long createdOn, long scheduledOn) {
		PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
		boolean userInProgram = PlanManager.instance.getCurrentProgram() != null;
		// Nothing is synced for a user with no current program.
		if (!userInProgram) {
			return;
		}

		DiscoveryDayRepository repository = new DiscoveryDayRepository();
		ChallengeResultStore resultStore = new ChallengeResultStore();
		// All four challenges exist once results and scheduled ones add up to 4
		boolean existedAllChallenges = resultStore.getFoodResults().size() + getChallengesForUser(userId).size() == 4;
		// Stays 0 unless all four challenges exist, so the new email is then flagged only if
		// scheduledOn is also 0.
		long previousLatestScheduledOn = 0;
		if (existedAllChallenges) {
			List<ScheduledChallenge> existingChallenges = getChallengesForUser(userId);
			for (ScheduledChallenge challenge : existingChallenges) {
				if (challenge.scheduled_on > previousLatestScheduledOn) {
					previousLatestScheduledOn = challenge.scheduled_on;
				}
			}
			// Example: with rows at 100, 200 and 300 and a new row at 250, the latest is 300, so a
			// non-final email for 300 is replaced with true and 250 is inserted with false; a new
			// row at 400 is itself the latest and is inserted with true.
			if (previousLatestScheduledOn != scheduledOn) {
				DiscoveryDayEmail previousDayEmail = repository.findDayEmailByScheduledOn(previousLatestScheduledOn);
				if (previousDayEmail != null && !previousDayEmail.is_final) {
					repository.replaceDayEmail(previousDayEmail, true);
				}
			}
		}
		repository.insertDayEmail(createdOn, scheduledOn, previousLatestScheduledOn == scheduledOn);
		repository.uploadNewDayEmails(createdOn);
	}
	
	public void deleteByNotificationId(int id)
	{
		// Looked up before the delete, because the row is gone afterwards; if no row matches, the
		// email upload is skipped.
		ScheduledChallenge challenge = findByNotificationId(id);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.execSQL(String.format("DELETE FROM %s WHERE %s = %s",
				"scheduled_challenges",
				"notification_id",
				id));
		}
		finally
		{
			db.close();
		}
		if (challenge != null) {
			DiscoveryDayRepository repository = new DiscoveryDayRepository();
			repository.uploadDayEmailUpdate(challenge.created_on);
		}
	}
	
	/**
	 * The SELECT column order fixes the cursor indexes 0 to 7 passed to the ScheduledChallenge
	 * constructor.
	 */
	public ArrayList<ScheduledChallenge> getChallengesForUser(int uid)
	{
		ArrayList<ScheduledChallenge> result;
		String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
			"uid",
			"created_on",
			"scheduled_on",
			"food_id",
			"label",
			"amount",
			"units",
			"notification_id",
			"scheduled_challenges",
			"uid",
			uid);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try
		{
			Cursor cursor = db.rawQuery(query, null);
			result = new ArrayList<>();
			while (cursor.moveToNext())
			{
				result.add(new ScheduledChallenge(
					cursor.getInt(0),
					cursor.getLong(1),
					cursor.getLong(2),
					cursor.getInt(3),
					cursor.getString(4),
					cursor.getFloat(5),
					cursor.getString(6),
					cursor.getInt(7)));
			}
			cursor.close();
		}
		finally
		{
			db.close();
		}
		return result;
	}

	/**
	 * Maps food_id to scheduled_on in cursor order; when two rows share a food_id, the later value
	 * overwrites the earlier one but the key keeps its first position.
	 */
	public LinkedHashMap<Integer, Long> getScheduledOnMap(int uid)
	{
		LinkedHashMap<Integer, Long> result;
		String query = String.format("SELECT %s, %s FROM %s WHERE %s = %s",
			"food_id",
			"scheduled_on",
			"scheduled_challenges",
			"uid",
			uid);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try
		{
			Cursor cursor = db.rawQuery(query, null);
			result = new LinkedHashMap<>();
			while (cursor.moveToNext())
			{
				result.put(cursor.getInt(0), cursor.getLong(1));
			}
			cursor.close();
		}
		finally
		{
			db.close();
		}
		return result;
	}
	
	/**
	 * Returns the first match or null; each call runs the full per-user query again.
	 */
	public ScheduledChallenge findByNotificationId(int id)
	{
		ScheduledChallenge result = null;
		for (ScheduledChallenge challenge : getChallengesForUser(userId))
		{
			if (challenge.notification_id == id)
			{
				result = challenge;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same scan as findByNotificationId, matched on food_id instead.
	 */
	public ScheduledChallenge findByFoodId(int foodId)
	{
		ScheduledChallenge result = null;
		for (ScheduledChallenge challenge : getChallengesForUser(userId))
		{
			if (challenge.food_id == foodId)
			{
				result = challenge;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the new rowid cast to int, which is -1 when SQLiteDatabase.insert fails; each new
	 * row starts with uploaded set to 0.
	 */
	public int insert(ScheduledChallenge toInsert)
	{
		int result;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("uid", toInsert.uid);
			values.put("created_on", toInsert.created_on);
			values.put("scheduled_on", toInsert.scheduled_on);
			values.put("food_id", toInsert.food_id);
			values.put("label", toInsert.label);
			values.put("amount", toInsert.amount);
			values.put("units", toInsert.units);
			values.put("notification_id", toInsert.notification_id);
			values.put("uploaded", 0);
			result = (int) db.insert("scheduled_challenges", null, values);
			// Runs after the insert, so the new row is already counted in the four-challenge check
			// and in the search for the latest scheduled_on.
			syncDiscoveryEmail(toInsert.created_on, toInsert.scheduled_on);
		}
		finally
		{
			db.close();
		}
		return result;
	}
}
