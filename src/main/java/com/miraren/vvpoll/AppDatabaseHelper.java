/*
 * Owns the app's local SQLite file: onCreate builds eight tables and seeds MenuLookup with UI
 * texts in four languages. onUpgrade brings an older file forward by adding missing columns,
 * dropping two retired tables and creating tables that may be absent. It then rebuilds MenuLookup,
 * keeping one extra row for the current community name, and saves the stored community id into
 * VVPollApp before emptying Config. readCommunityId and getGujaratiName are cursor reads that
 * return 0 or an empty string instead of throwing, so the upgrade can call them on tables that may
 * not exist yet.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * SQLite helper for the app's local tables. Covers the Gujarati menu name lookup
 * and the table creation and upgrade steps.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

	// The name and version the app reports to the server ("Database:Comm_kdovp.db-10").
	private static final String DATABASE_NAME = "Comm_kdovp.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file, so raising it
	 * makes existing installs run onUpgrade the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * UI texts seeded into MenuLookup, each ENGName with its GUJName, HINName and MARName;
	 * VVPollApp.translate looks the English text up in the column of the current language.
	 */
	private static final String[][] DEFAULT_MENU_ROWS = {
			{"Welcome to", "માં આપનું સ્વાગત છે", "में आपका स्वागत है", "मध्ये आपले स्वागत आहे"},
			{"Select", "પસંદ કરો", "चुनें", "निवडा"},
			{"Submit", "સબમિટ કરો", "जमा करें", "सादर करा"},
			{"Try Again", "ફરી પ્રયાસ કરો", "पुनः प्रयास करें", "पुन्हा प्रयत्न करा"},
			{"Loading.Please wait...", "લોડ થઈ રહ્યું છે. કૃપા કરી રાહ જુઓ...", "लोड हो रहा है। कृपया प्रतीक्षा करें...", "लोड होत आहे. कृपया प्रतीक्षा करा..."},
			{"Add", "ઉમેરો", "जोड़ें", "जोडा"},
			{"Register", "નોંધણી કરો", "पंजीकरण करें", "नोंदणी करा"},
			{"Login", "લૉગિન", "लॉगिन", "लॉगिन"},
			{"New Message", "નવો સંદેશ", "नया संदेश", "नवीन संदेश"},
			{"New Messages", "નવા સંદેશા", "नए संदेश", "नवीन संदेश"},
			{"Settings", "સેટિંગ્સ", "सेटिंग्स", "सेटिंग्ज"},
			{"Profile", "પ્રોફાઇલ", "प्रोफ़ाइल", "प्रोफाइल"},
			{"Share", "શેર કરો", "शेयर करें", "शेअर करा"},
			{"Mobile Number", "મોબાઇલ નંબર", "मोबाइल नंबर", "मोबाइल नंबर"},
			{"Birth Date", "જન્મ તારીખ", "जन्म तिथि", "जन्मतारीख"},
			{"Village", "ગામ", "गाँव", "गाव"},
			{"Upload Photo", "ફોટો અપલોડ કરો", "फ़ोटो अपलोड करें", "फोटो अपलोड करा"},
			{"Search Profiles", "પ્રોફાઇલ શોધો", "प्रोफ़ाइल खोजें", "प्रोफाइल शोधा"},
			{"Coming Soon", "ટૂંક સમયમાં", "जल्द आ रहा है", "लवकरच येत आहे"},
			{"Optional", "વૈકલ્પિક", "वैकल्पिक", "पर्यायी"},
	};

	/**
	 * The null factory gives the platform's default cursors; the file itself is only opened or
	 * created when a readable or writable database is first requested.
	 */
	public AppDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Inserts the default MenuLookup rows (DEFAULT_MENU_ROWS).
	 */
	public void ensureDefaultRows(SQLiteDatabase db) {
		// Rows are inserted without checking what the table already holds, so a second call on a
		// filled MenuLookup doubles every entry; onUpgrade empties the table just before calling
		// this.
		for (String[] row : DEFAULT_MENU_ROWS) {
			// Values are passed as bound arguments, so the non-Latin texts and any quotes in them
			// need no escaping; every entry of DEFAULT_MENU_ROWS must have at least four strings,
			// or row[3] throws ArrayIndexOutOfBoundsException.
			db.execSQL("INSERT INTO MenuLookup (ENGName,GUJName,HINName,MARName) VALUES (?,?,?,?)",
					new Object[] { row[0], row[1], row[2], row[3] });
		}
	}

	/**
	 * Returns Config.CommunityID of the stored config row, 0 when there is none.
	 */
	public int readCommunityId(SQLiteDatabase db) {
		// Stays 0 when Config has no rows, or when the query throws because the table or column is
		// missing.
		int communityId = 0;
		Cursor cursor = null;
		try {
			// All rows are selected, but only the first is read, so with several Config rows the
			// id comes from whichever row SQLite returns first.
			cursor = db.rawQuery("SELECT CommunityID FROM Config", null);
			// moveToFirst is false on an empty result, which leaves the default of 0.
			if (cursor.moveToFirst()) {
				communityId = cursor.getInt(0);
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return communityId;
	}

	/**
	 * Returns the GUJName of the last MenuLookup row whose ENGName matches
	 * VVPollApp.getCommName(). It returns "" when no row matches or when the query throws, and
	 * the cursor is closed either way.
	 */
	public String getGujaratiName(SQLiteDatabase database) {
		String strGujName = "";
		Cursor cursor = null;
		try {
			cursor = database.query("MenuLookup",
					new String[] { "GUJName" }, "ENGName=?",
					new String[] { VVPollApp.getCommName() }, null,
					null, null);
			// With no matching row the loop is skipped and the empty string from the start is
			// returned.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Each pass overwrites strGujName, so when the rows hold "A" then "B" the result
				// is "B".
				while (!cursor.isAfterLast()) {
					strGujName = cursor.getString(cursor
							.getColumnIndex("GUJName"));
					cursor.moveToNext();
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return strGujName;
	}

	/**
	 * Runs only when the database file does not exist yet; an existing file at a lower version
	 * goes through onUpgrade instead, which never calls this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The run of tab characters in the column list is whitespace to SQLite and does not change
		// the column name.
		db.execSQL("CREATE TABLE IF NOT EXISTS Messages" +
				" (MessageID TEXT PRIMARY KEY," +
				"MessageDate TEXT," +
				"IsForAll INTEGER," +
				"Groups TEXT," +
				"RelativeIDLevels TEXT," +
				"IsForProfileList INTEGER," +
				"IsPersonal INTEGER," +
				"DateTimeSent INTEGER," +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\tPostScheduleDateTime TEXT," +
				"Title TEXT," +
				"NativeTitle TEXT," +
				"Summary TEXT," +
				"IsSilent INTEGER," +
				"IsImportant INTEGER," +
				"ThumbnailFile TEXT," +
				"ContentFile TEXT," +
				"IsDisplayToUser INTEGER," +
				"IsProcessed INTEGER," +
				"IsRead INTEGER," +
				"IsAlertProcessed INTEGER," +
				"IsDeleted INTEGER," +
				"ShareUrl TEXT," +
				"WishID INTEGER DEFAULT 0," +
				"IsWishProcessed INTEGER DEFAULT 0," +
				"SaveLocal INTEGER DEFAULT 0);");

		db.execSQL("CREATE TABLE IF NOT EXISTS Config" +
				" (ApiUrl TEXT," +
				"V1ApiUrl TEXT," +
				"MainIndex TEXT," +
				"Surname TEXT," +
				"AppPath TEXT," +

				"AppVersion TEXT," +
				"ScheduleInterval TEXT," +
				"CommunityID INTEGER," +
				"messageLimitForDeletion INTEGER," +
				"thumbnailLimitForDeletion INTEGER," +

				"VPSite TEXT," +
				"MessagePOSTUrl TEXT," +
				"IsVastipatrakMenu INTEGER," +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\tIsProfileMenu INTEGER," +
				"IsGroupMenu INTEGER," +

				"IsSettingMenu INTEGER," +
				"IsMessagePostMenu INTEGER," +
				"UpdateReminderDays TEXT," +
				"IsForceUpdate INTEGER," +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\tContactNumber TEXT," +
				"SplashInterval INTEGER," +
				"SplashGap INTEGER," +
				"DefaultLanguage TEXT," +
				"ResourceBucket TEXT," +
				"SiteDomain TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS Profiles" +
				" (ClientID INTEGER, " +
				"ProfileID INTEGER," +
				"ServerID INTEGER," +
				"Name TEXT NOT NULL DEFAULT ''," +
				"Village TEXT NOT NULL DEFAULT ''," +
				"ImageURL TEXT NOT NULL DEFAULT ''," +
				"RelativeProfileIDs TEXT NOT NULL DEFAULT ''," +

				"OldMsgChecked INTEGER," +
				"TableCleanUpCheck INTEGER," +
				"ConfigUpdateCheck INTEGER," +
				"TagsUpdateCheck INTEGER," +
				"RelativesProfilesCheck INTEGER," +

				"\t\t\t\t\t\t\t\t\t\t\t\t\t\tProfilesUpdateCheck INTEGER," +
				"CleanUpStartTime INTEGER," +
				"AppUpdateCheck INTEGER," +
				"LastAdvtDisplay INTEGER," +
				"CurrentAppVersion REAL," +
				"VPLanguage TEXT NOT NULL DEFAULT '');");

		db.execSQL("CREATE TABLE IF NOT EXISTS Groups" +
				" (Category TEXT," +
				"Name TEXT," +
				"IsChecked INTEGER);");

		db.execSQL("CREATE TABLE IF NOT EXISTS Thumbnails" +
				" (Name TEXT," +
				"Image BLOB not null," +
				"IsEmpty INTEGER," +
				"DateTimeSent INTEGER);");

		db.execSQL("CREATE TABLE IF NOT EXISTS MessageImageUpload" +
				" (MessageRequestID TEXT," +
				"ImageUrl TEXT," +
				"IsUploaded INTEGER," +
				"ImageUploadStatus INTEGER," +
				"ImageInfo TEXT);");

		// MenuLookup has no key or unique constraint, so nothing at the database level prevents
		// duplicate ENGName rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS MenuLookup" +
				" (ENGName TEXT NOT NULL DEFAULT ''," +
				"GUJName TEXT NOT NULL DEFAULT ''," +
				"HINName TEXT NOT NULL DEFAULT ''," +
				"MARName TEXT NOT NULL DEFAULT '');");
		db.execSQL("CREATE TABLE IF NOT EXISTS CTAds" +
				" (AdType TEXT," +
				"AdSlots TEXT," +
				"AdID TEXT," +
				"InMobiPropertyID TEXT," +
				"InMobiPercentage INTEGER," +
				"FaceBookPlacementID TEXT," +
				"FaceBookPercentage INTEGER," +
				"FlurryAdSpaceCode TEXT," +
				"AdsInterval INTEGER," +
				"AndroidMinAPI INTEGER," +
				"showAd INTEGER," +
				"LastAdDisplay INTEGER," +
				"InboxPosition TEXT," +
				"MessagePosition TEXT," +
				"OtherPosition TEXT," +
				"ProfilePosition TEXT," +
				"PhotoPosition TEXT," +
				"RelationPosition TEXT," +
				"TreePosition TEXT," +
				"EditProfilePosition TEXT," +
				"DirectoryPosition TEXT," +
				"AdmobShownCnt INTEGER," +
				"FaceBookInbox TEXT," +
				"FaceBookMessage TEXT," +
				"SwipeAdSlots TEXT," +
				"InboxAdSlots TEXT," +
				"AdmobNativeContentLarge TEXT," +
				"AdmobNativeContentSmall TEXT," +
				"AdmobNativeInstallLarge TEXT," +
				"AdmobNativeInstallSmall TEXT," +
				"AdmobNativeSmall TEXT," +
				"AdmobNativeMedium TEXT," +
				"AdmobNativeLarge TEXT," +
				"NativeInboxAdSlots TEXT," +
				"NativeSwipeAdSlots TEXT);");

		// Seeding has to come after the CREATE for MenuLookup, since the inserts need the table to
		// exist.
		ensureDefaultRows(db);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction when the stored version is below
	 * DATABASE_VERSION; oldVersion is only consulted in the ProfileID step at the end, so every
	 * other step runs on any upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// ADD COLUMN throws when the column already exists; catching it makes each step a no-op
		// for files that already have the column. SQLite also requires the non-null default
		// whenever a NOT NULL column is added.
		try {
			db.execSQL("ALTER TABLE Messages"
					+ " ADD COLUMN NativeTitle"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Messages"
					+ " ADD COLUMN ShareUrl"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Messages"
					+ " ADD COLUMN WishID"
					+ " INTEGER DEFAULT 0");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Messages"
					+ " ADD COLUMN IsWishProcessed"
					+ " INTEGER DEFAULT 0");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Messages"
					+ " ADD COLUMN SaveLocal"
					+ " INTEGER DEFAULT 0");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Config ADD COLUMN "
					+ "V1ApiUrl"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Config ADD COLUMN "
					+ "DefaultLanguage"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Config ADD COLUMN "
					+ "ResourceBucket"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Config ADD COLUMN "
					+ "SiteDomain"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Profiles ADD COLUMN "
					+ "VPLanguage"
					+ " TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("ALTER TABLE Profiles ADD COLUMN ImageURL TEXT NOT NULL DEFAULT ''");
		} catch (Exception ignored) {
			/* upgrade */
		}

		// IF EXISTS keeps a missing table from raising an error.
		try {
			db.execSQL("DROP TABLE IF EXISTS UsefulInfo");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try {
			db.execSQL("DROP TABLE IF EXISTS SplashAds");
		} catch (Exception ignored) {
			/* upgrade */
		}

		// These CREATE ... IF NOT EXISTS statements add tables that an older file may lack and
		// leave existing ones untouched; they must come before the MenuLookup reads below.
		db.execSQL("CREATE TABLE IF NOT EXISTS MessageImageUpload" +
				" (MessageRequestID TEXT," +
				"ImageUrl TEXT," +
				"IsUploaded INTEGER," +
				"ImageUploadStatus INTEGER," +
				"ImageInfo TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS MenuLookup" +
				" (ENGName TEXT NOT NULL DEFAULT ''," +
				"GUJName TEXT NOT NULL DEFAULT ''," +
				"HINName TEXT NOT NULL DEFAULT ''," +
				"MARName TEXT NOT NULL DEFAULT '');");

		db.execSQL("CREATE TABLE IF NOT EXISTS CTAds" +
				" (AdType TEXT," +
				"AdSlots TEXT," +
				"AdID TEXT," +
				"InMobiPropertyID TEXT," +
				"InMobiPercentage INTEGER," +
				"FaceBookPlacementID TEXT," +
				"FaceBookPercentage INTEGER," +
				"FlurryAdSpaceCode TEXT," +
				"AdsInterval INTEGER," +
				"AndroidMinAPI INTEGER," +
				"showAd INTEGER," +
				"LastAdDisplay INTEGER," +
				"InboxPosition TEXT," +
				"MessagePosition TEXT," +
				"OtherPosition TEXT," +
				"ProfilePosition TEXT," +
				"PhotoPosition TEXT," +
				"RelationPosition TEXT," +
				"TreePosition TEXT," +
				"EditProfilePosition TEXT," +
				"DirectoryPosition TEXT," +
				"AdmobShownCnt INTEGER," +
				"FaceBookInbox TEXT," +
				"FaceBookMessage TEXT," +
				"SwipeAdSlots TEXT," +
				"InboxAdSlots TEXT," +
				"AdmobNativeContentLarge TEXT," +
				"AdmobNativeContentSmall TEXT," +
				"AdmobNativeInstallLarge TEXT," +
				"AdmobNativeInstallSmall TEXT," +
				"AdmobNativeSmall TEXT," +
				"AdmobNativeMedium TEXT," +
				"AdmobNativeLarge TEXT," +
				"NativeInboxAdSlots TEXT," +
				"NativeSwipeAdSlots TEXT);");

		// look up the Gujarati menu name and add a row with it in every language column
		String strGujName;
		// An empty community name skips the lookup, so no extra MenuLookup row is written further
		// down.
		if (VVPollApp.getCommName().length() != 0)
			strGujName = getGujaratiName(db);
		else
			strGujName = "";
		// The lookup above reads the rows as they were; after the DELETE, MenuLookup holds only
		// the rows this call writes.
		db.execSQL("DELETE FROM MenuLookup");
		ensureDefaultRows(db);

		// The extra row maps the community's English name to its Gujarati name in all three
		// language columns, so the same text is returned whichever language is active.
		if (strGujName.length() != 0) {
			db.execSQL("INSERT INTO 'MenuLookup' ('"
					+ "ENGName','GUJName','"
					+ "HINName','MARName') VALUES (?,?,?,?);",
					new Object[] { VVPollApp.getCommName(), strGujName, strGujName, strGujName });
		}
		// Both timestamps are taken from the wall clock at upgrade time and handed to VVPollApp.
		VVPollApp.setDbUpgradeTime(System.currentTimeMillis());
		VVPollApp.getInstance().setLastUpdateCheckTime(System.currentTimeMillis());
		// Must run before Config is emptied below; afterwards readCommunityId would find no row
		// and return 0.
		int intCommunityID = readCommunityId(db);
		VVPollApp.getInstance().setMyCid(intCommunityID);
		try {
			// Empties Config after its community id has been saved; until a new row is written,
			// readCommunityId returns 0.
			db.execSQL("delete from Config");
		} catch (Exception ignored) {
			/* upgrade */
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS CTAds" +
				" (AdType TEXT," +
				"AdSlots TEXT," +
				"AdID TEXT," +
				"InMobiPropertyID TEXT," +
				"InMobiPercentage INTEGER," +
				"FaceBookPlacementID TEXT," +
				"FaceBookPercentage INTEGER," +
				"FlurryAdSpaceCode TEXT," +
				"AdsInterval INTEGER," +
				"AndroidMinAPI INTEGER," +
				"showAd INTEGER," +
				"LastAdDisplay INTEGER," +
				"InboxPosition TEXT," +
				"MessagePosition TEXT," +
				"OtherPosition TEXT," +
				"ProfilePosition TEXT," +
				"PhotoPosition TEXT," +
				"RelationPosition TEXT," +
				"TreePosition TEXT," +
				"EditProfilePosition TEXT," +
				"DirectoryPosition TEXT," +
				"AdmobShownCnt INTEGER," +
				"FaceBookInbox TEXT," +
				"FaceBookMessage TEXT," +
				"SwipeAdSlots TEXT," +
				"InboxAdSlots TEXT," +
				"AdmobNativeContentLarge TEXT," +
				"AdmobNativeContentSmall TEXT," +
				"AdmobNativeInstallLarge TEXT," +
				"AdmobNativeInstallSmall TEXT," +
				"AdmobNativeSmall TEXT," +
				"AdmobNativeMedium TEXT," +
				"AdmobNativeLarge TEXT," +
				"NativeInboxAdSlots TEXT," +
				"NativeSwipeAdSlots TEXT);");

		// Sets the flag to 0 on every Profiles row at once, with no WHERE clause.
		try {
			db.execSQL("UPDATE Profiles" +
					" SET ConfigUpdateCheck=0");
		} catch (Exception ignored) {
			/* upgrade */
		}

		try { // reset ProfileIDs when upgrading across version 8
			int currentDbVersion = newVersion;
			int previousDbVersion = oldVersion;
			// With oldVersion 7 and newVersion 10 both tests pass and every ProfileID becomes 0;
			// with oldVersion 8 or higher the reset is skipped.
			if (currentDbVersion >= 8) {
				if (previousDbVersion < 8) {
					db.execSQL("UPDATE Profiles" +
							" SET ProfileID=0");
				}
			}

			// Rows are flagged with IsDeleted=1 rather than removed; the cutoff is the millisecond
			// value AppUtils.parseDateToMillis returns for the fixed day string in GMT. LIKE
			// 'Reminder %' matches titles starting with "Reminder " followed by anything, ignoring
			// ASCII case by SQLite's default. Because it shares the try with the ProfileID update,
			// a failure there skips this statement.
			db.execSQL(
					"UPDATE Messages" +
							" SET IsDeleted=1" +
							" where DateTimeSent" +
							"<" + AppUtils.parseDateToMillis("20170224", "yyyyMMdd", "GMT") +
							" AND Title LIKE 'Reminder %'");

		} catch (Exception ignored) {
			/* upgrade */
		}
	}
}
