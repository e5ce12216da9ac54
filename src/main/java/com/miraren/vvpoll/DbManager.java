/*
 * Stores and reads the app's messages, profile, configuration, groups, thumbnails, image-upload
 * queue, ad settings and menu translations in one SQLite database, and maps each row to and from
 * its model object. One process-wide instance is created lazily through getInstance or initialize,
 * which also builds the helper that owns the connection. The data methods reach the shared
 * database field only between openDatabase and closeDatabase; these keep a use counter, so the
 * first user opens the writable database and the last one closes the helper. Writes also run
 * between beginTransaction and commitTransaction on that same field. Each method catches its own
 * exceptions, logs them (IllegalStateException is skipped by all but setImageUploaded) and returns
 * its default, such as an empty list, null, false or zero.
 */
package com.miraren.vvpoll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.Groups;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database Manager - shares one database between threads.
 * 
 * Every method opens the database through openDatabase and releases it
 * through closeDatabase; the database is closed when the last user is done.
 * 
 */
public class DbManager {
	/**
	 * Single shared instance, created lazily and assigned only inside the synchronized initialize,
	 * so two threads can never build two managers.
	 */
	private static DbManager instance;
	/**
	 * Static helper that owns the underlying connection; it is created once by the first
	 * initialize call, so a context passed to any later initialize is ignored.
	 */
	private static AppDatabaseHelper dbHelper;
	/**
	 * Handle returned by the helper on the first openDatabase; the data methods read this field
	 * directly, so they may touch it only between their own openDatabase and closeDatabase calls,
	 * while the counter is above zero.
	 */
	private SQLiteDatabase database;
	/**
	 * Number of callers currently between openDatabase and closeDatabase; it changes only inside
	 * the synchronized open and close methods, so zero means the helper is closed or was never
	 * opened.
	 */
	private AtomicInteger openCounter = new AtomicInteger();
	
	/**
	 * Return an instance of DbManager
	 * 
	 * @return DbManager object
	 */
	public static synchronized DbManager getInstance() {
		// When nobody has called initialize yet, the application context from the app object is
		// used, so callers never get a null manager.
		if (instance == null) {
			initialize(VVPollApp.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Initialize the DbManager. Initialize it only if DBManager is null.
	 * 
	 * @param context Application Context
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DbManager();
		}
		// Checked separately from instance, so a manager created earlier still gets its helper on
		// this call, and an existing helper is never replaced.
		if (dbHelper == null) {
			dbHelper = new AppDatabaseHelper(context);
		}
	}
	
	/**
	 * Once this is called, you can get hold of the database.
	 * Every call to openDatabase must have a corresponding call to closeDatabase
	 * 
	 * @return SQLiteDatabase
	 */
	private synchronized SQLiteDatabase openDatabase() {
		// The counter is raised before getWritableDatabase runs, so even if opening throws, the
		// caller's closeDatabase in its finally block brings it back to the same value. Example:
		// two threads open; the counter goes 1 then 2, only the first asks the helper for the
		// database and the second reuses that handle.
		if (openCounter.incrementAndGet() == 1) {
			//first user opens the database
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}
	
	/**
	 * Call closeDatabase as soon as your work is done with Database
	 */
	private synchronized void closeDatabase() {
		// Only the call that takes the count from 1 to 0 closes the helper; going from 2 to 1
		// leaves the database open for the other user. Opens and closes must pair exactly: an
		// extra close leaves the counter below zero, and the next open then no longer reaches 1
		// and so does not fetch a database.
		if (openCounter.decrementAndGet() == 0) {
			//last user closes the database
			dbHelper.close();
		}
	}
	
	/**
	 * Builds a map from each English menu name to its name in the requested language by reading
	 * ENGName together with the column named after the language. Example: "HIN" reads HINName, so
	 * a row with ENGName Home and HINName X yields Home mapped to X. A missing table or column
	 * makes the query throw; that is caught and whatever was read so far, usually an empty map, is
	 * returned.
	 */
	public Map<String, String> getLangDictFromMenuLookup(String language) {
		Map<String, String> langDict = new HashMap<String, String>();
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	// The language is checked inside the try and after openDatabase, so a null language
	    	// raises a NullPointerException that is logged and still followed by the matching
	    	// closeDatabase.
	    	if (language.length() == 0 || language.equals("Native")) {
	    		language = "ENG";
	    	}
	    	// The column name is the language code plus the suffix, e.g. GUJ becomes GUJName; with
	    	// ENG both requested columns are ENGName, so every name maps to itself.
	    	String langName = language + "Name";
    		String[] columns = { "ENGName", langName };
	    	myCursor = database.query("MenuLookup", columns, null, null, null, null, null);
	    	// The getCount check means moveToFirst lands on a row; the loop then advances until
	    	// isAfterLast, visiting each row once. The same pattern is used by every reader below.
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	String ENGName = myCursor.getString(myCursor.getColumnIndex("ENGName"));
                	String nativeName = myCursor.getString(myCursor.getColumnIndex(langName));
                	// Rows with the same ENGName overwrite each other in the map, so the last row
                	// the cursor returns wins.
                	langDict.put(ENGName, nativeName);
                	
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	// An IllegalStateException is dropped silently while any other exception is logged; in
	    	// both cases the partly filled map is returned as it stands.
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getLangDictFromMenuLookup" + " error:", e);
	    	}
	    } finally {
	    	// The cursor is closed before closeDatabase, because the final close shuts the helper
	    	// that the cursor reads from.
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase(); 
	    }
	    return langDict;
	}
	
	/**
	 * Get the translation of an English menu name in the given language
	 * 
	 * @return translated value, or transName if the lookup fails
	 */
	public String getTransValue(String language, String transName) {
		// transName remains the result only when an exception escapes before the assignment below;
		// a query that runs but finds no row returns the empty string instead.
		String transValue = transName;
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	
	    	if (language.length() == 0) {
	    		language = "ENG";
	    	}
	    	String langName = language + "Name";
    		String[] columns = { langName };
    		String selection = "ENGName=?";
    		String[] selectionArgs = { transName };
	    	myCursor = database.query("MenuLookup", columns, selection, selectionArgs, null, null, null);
	    	String foundValue = "";
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                // When several rows share the ENGName the loop keeps overwriting foundValue, so
                // the translation from the last row returned is the one kept.
                while (!myCursor.isAfterLast()) {
                	foundValue = myCursor.getString(myCursor.getColumnIndex(langName));                	
                	myCursor.moveToNext();
                }
            }
	    	// Example: language GUJ and transName Home with a row whose GUJName is X returns X;
	    	// with no Home row the result is the empty string, not Home.
	    	transValue = foundValue;
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getTransValue" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase(); 
	    }
	    return transValue;
	}
	
	/**
	 * Count image upload entries with the given IsUploaded status
	 * 
	 * @return number of entries, all entries when the status is -1
	 */
	public int getMessageImageUploadCount(int isUploadedStatus) {
		long count = 0;
		try {
			//open the database
	    	openDatabase();
	    	
	    	String countString = "";
	    	
	    	String sqlString = "SELECT COUNT(MessageRequestID) AS RCount FROM MessageImageUpload";
			if (isUploadedStatus == -1) {
				//Select count of all MessageRequestID from MessageImageUpload - regardless of status
			} else {
				//select where IsUploaded = status given
				countString = " WHERE IsUploaded='" + isUploadedStatus + "'";
			}
			// Example: status 1 gives SELECT COUNT(MessageRequestID) AS RCount FROM
			// MessageImageUpload WHERE IsUploaded='1', while -1 leaves the WHERE off. COUNT of a
			// column skips rows where that column is NULL.
			sqlString = sqlString + countString;
	        count = DatabaseUtils.longForQuery(database, sqlString, null);
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getMessageImageUploadCount" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		// The long result is narrowed to int; after any error the count stays at its initial 0.
		return (int)count;
	}
	
	/**
	 * Get image upload entries from the MessageImageUpload table
	 * 
	 * @param IsUploaded - IsUploaded status to select, -1 selects all entries
	 * @return List of image upload entries
	 */
	public ArrayList<MessageImageUpload> getAllImagesToUpload(int IsUploaded){
		ArrayList<MessageImageUpload> messageList = new ArrayList<MessageImageUpload>();
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	
    		String[] columns = { "MessageRequestID", "ImageUrl", "IsUploaded", "ImageUploadStatus", "ImageInfo" };
    		//condition for selecting images to upload
            String selection = null;
            //-1 = regardless of upload status
            if (IsUploaded != -1) {
            	// The filter value is written into the SQL text inside quotes, e.g. 0 gives
            	// IsUploaded='0'.
            	selection = "IsUploaded='" + IsUploaded + "'";
            }
	    	myCursor = database.query("MessageImageUpload", columns, selection, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	MessageImageUpload dbMessage = new MessageImageUpload();
                	// MessageRequestID is read as text and parsed; a NULL or non-numeric value
                	// throws NumberFormatException, which ends the loop, is logged, and returns
                	// only the rows already added.
                	dbMessage.MessageRequestID = Long.valueOf(myCursor.getString(myCursor.getColumnIndex("MessageRequestID")));
                	dbMessage.ImageUrl = myCursor.getString(myCursor.getColumnIndex("ImageUrl"));
                	dbMessage.IsUploaded = myCursor.getInt(myCursor.getColumnIndex("IsUploaded"));
                	dbMessage.ImageUploadStatus = myCursor.getInt(myCursor.getColumnIndex("ImageUploadStatus"));
                	
                	// A new Gson is made for each row; fromJson on a null string returns null, so
                	// a row without ImageInfo gets a null ctImageInfo.
                	Gson gson = new Gson();
                	String imageString = myCursor.getString(myCursor.getColumnIndex("ImageInfo"));                	              	
                	dbMessage.ctImageInfo = gson.fromJson(imageString, CTImageInfo.class);                	
                	
            		//Add the imageInfo to the array
            		messageList.add(dbMessage);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getAllImagestoUpload" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase(); 
	    }
	    return messageList;
	}
	
	/**
	 * Update the IsRead column for all messages which have MessageDate equal to 
	 * or less than the MessageDate given as input to this method 
	 */
	public void markMessageAsRead(String messageDate){
	  try {
	    	//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
			
			//Update values in database
			ContentValues cv = new ContentValues();
			cv.put("IsRead", 1);
			
			String dateFilter = "MessageDate<=?";
			//this is a condition: WHERE MessageDate <= given date
			database.update("Messages", cv, dateFilter, new String[] { messageDate });
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "markMessageAsRead" + " error:", e);
	    	}
	    }  finally {
	    	//close the database
	    	closeDatabase();
	    }
	}

	/**
	 * Delete MessageImageUpload Entry
	 * Delete the entire table
	 * 
	 * @return true if the entries were deleted
	 */
	public Boolean deleteMessageImageUploadEntry() {
		Boolean isMessageImageUploadDeleted = false;
		String messageImageUpload = "MessageImageUpload";
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
	    		    	
			//delete all entries
			database.delete(messageImageUpload, null, null);
						
			//commit transaction
			commitTransaction();
			isMessageImageUploadDeleted = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "DeleteMessageImageUploadEntry" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isMessageImageUploadDeleted;
	}
	
	/**
	 * Update Advt Details
	 * 
	 * @return true if update Advt details works
	 */
	public Boolean updateAds(CTAds ctAds) {
		Boolean isAdvtDetailsUpdated = false;
		String tableName = "CTAds";
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			//Update values in database
			ContentValues cv = new ContentValues();					
			cv.put("AdType", ctAds.AdType);
			cv.put("AdSlots", ctAds.AdSlots);
			cv.put("AdID", ctAds.AdID);
			cv.put("InMobiPropertyID", ctAds.InMobiPropertyID);
			cv.put("InMobiPercentage", ctAds.InMobiPercentage);
			cv.put("FaceBookPlacementID", ctAds.FaceBookPlacementID);
			cv.put("FaceBookPercentage", ctAds.FaceBookPercentage);
			cv.put("FlurryAdSpaceCode", ctAds.FlurryAdSpaceCode);
			cv.put("AdsInterval", ctAds.AdsInterval);
			cv.put("AndroidMinAPI", ctAds.AndroidMinAPI );
			cv.put("showAd", ctAds.showAd);
			cv.put("LastAdDisplay", ctAds.LastAdDisplay);
			cv.put("InboxPosition", ctAds.InboxPosition);
			cv.put("MessagePosition", ctAds.MessagePosition);
			cv.put("OtherPosition", ctAds.OtherPosition);
			cv.put("ProfilePosition", ctAds.ProfilePosition);
			cv.put("PhotoPosition", ctAds.PhotoPosition);
			cv.put("RelationPosition", ctAds.RelationPosition);
			cv.put("TreePosition", ctAds.TreePosition);
			cv.put("EditProfilePosition", ctAds.EditProfilePosition);
			cv.put("DirectoryPosition", ctAds.DirectoryPosition);
			cv.put("AdmobShownCnt", ctAds.AdmobShownCnt);
			cv.put("FaceBookInbox", ctAds.FaceBookInbox);
			cv.put("FaceBookMessage", ctAds.FaceBookMessage);
			cv.put("SwipeAdSlots", ctAds.SwipeAdSlots);
			cv.put("InboxAdSlots", ctAds.InboxAdSlots);
			
			//Add native values
			cv.put("AdmobNativeContentLarge", ctAds.AdmobNativeContentLarge);
			cv.put("AdmobNativeContentSmall", ctAds.AdmobNativeContentSmall);
			cv.put("AdmobNativeInstallLarge", ctAds.AdmobNativeInstallLarge);
			cv.put("AdmobNativeInstallSmall", ctAds.AdmobNativeInstallSmall);
			cv.put("AdmobNativeSmall", ctAds.AdmobNativeSmall);
			cv.put("AdmobNativeMedium", ctAds.AdmobNativeMedium);
			cv.put("AdmobNativeLarge", ctAds.AdmobNativeLarge);
			cv.put("NativeInboxAdSlots", ctAds.NativeInboxAdSlots);
			cv.put("NativeSwipeAdSlots", ctAds.NativeSwipeAdSlots);
			
			//update the record
			String whereClause = "AdType=?";
			// AdType is both a written value and the key, so the matched rows keep their AdType.
			String[] whereArgs = { ctAds.AdType };
			// update returns the number of rows changed; it is not consulted, so zero matches
			// still report success.
			database.update(tableName, cv, whereClause, whereArgs); 
						
			//commit transaction
			commitTransaction();
			isAdvtDetailsUpdated = true;	
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "UpdateAdvtDetails" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isAdvtDetailsUpdated;
	}
	
	/**
	 * Insert Advt Details
	 * 
	 * @return true if insert Advt details works
	 */
	public Boolean insertAds(CTAds ctAds) {
		Boolean isAdvtDetailsInserted = false;
		String tableName = "CTAds";
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			//Insert values in database
			ContentValues cv = new ContentValues();					
			cv.put("AdType", ctAds.AdType);
			cv.put("AdSlots", ctAds.AdSlots);
			cv.put("AdID", ctAds.AdID);
			cv.put("InMobiPropertyID", ctAds.InMobiPropertyID);
			cv.put("InMobiPercentage", ctAds.InMobiPercentage);
			cv.put("FaceBookPlacementID", ctAds.FaceBookPlacementID);
			cv.put("FaceBookPercentage", ctAds.FaceBookPercentage);
			cv.put("FlurryAdSpaceCode", ctAds.FlurryAdSpaceCode);
			cv.put("AdsInterval", ctAds.AdsInterval);
			cv.put("AndroidMinAPI", ctAds.AndroidMinAPI );
			cv.put("showAd", ctAds.showAd);
			cv.put("LastAdDisplay", ctAds.LastAdDisplay);
			cv.put("InboxPosition", ctAds.InboxPosition);
			cv.put("MessagePosition", ctAds.MessagePosition);
			cv.put("OtherPosition", ctAds.OtherPosition);
			cv.put("ProfilePosition", ctAds.ProfilePosition);
			cv.put("PhotoPosition", ctAds.PhotoPosition);
			cv.put("RelationPosition", ctAds.RelationPosition);
			cv.put("TreePosition", ctAds.TreePosition);
			cv.put("EditProfilePosition", ctAds.EditProfilePosition);
			cv.put("DirectoryPosition", ctAds.DirectoryPosition);
			cv.put("AdmobShownCnt", ctAds.AdmobShownCnt);
			cv.put("FaceBookInbox", ctAds.FaceBookInbox);
			cv.put("FaceBookMessage", ctAds.FaceBookMessage);
			cv.put("SwipeAdSlots", ctAds.SwipeAdSlots);
			cv.put("InboxAdSlots", ctAds.InboxAdSlots);
			
			//Add native values
			cv.put("AdmobNativeContentLarge", ctAds.AdmobNativeContentLarge);
			cv.put("AdmobNativeContentSmall", ctAds.AdmobNativeContentSmall);
			cv.put("AdmobNativeInstallLarge", ctAds.AdmobNativeInstallLarge);
			cv.put("AdmobNativeInstallSmall", ctAds.AdmobNativeInstallSmall);
			cv.put("AdmobNativeSmall", ctAds.AdmobNativeSmall);
			cv.put("AdmobNativeMedium", ctAds.AdmobNativeMedium);
			cv.put("AdmobNativeLarge", ctAds.AdmobNativeLarge);
			cv.put("NativeInboxAdSlots", ctAds.NativeInboxAdSlots);
			cv.put("NativeSwipeAdSlots", ctAds.NativeSwipeAdSlots);
			
			//insert the record
			database.insert(tableName, null, cv);
						
			//commit transaction
			commitTransaction();
			isAdvtDetailsInserted = true;	
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "InsertAdvtDetails" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isAdvtDetailsInserted;
	}
	
	
	/**
	 * Insert a menu translation row
	 * 
	 * @return true if the translation row is inserted
	 */
	public Boolean insertTransValue(String ENGName, String GUJName, String HINName, String MARName) {
		Boolean isInsertTransValue = false;
		String tableName = "MenuLookup";
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			//Insert values into the database
			ContentValues cv = new ContentValues();			
			
			cv.put("ENGName", ENGName);
			cv.put("GUJName", GUJName);
			cv.put("HINName", HINName);
			cv.put("MARName", MARName);
						
			//insert the record
			database.insert(tableName, null, cv);			
						
			//commit transaction
			commitTransaction();
			
			isInsertTransValue = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "InsertTransVal" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isInsertTransValue;
	}
	
	
	/**
	 * Delete a menu translation row
	 * 
	 * @param ENGName - English name of the row to delete
	 */
	public void deleteTransValue(String ENGName) {

		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			//delete the translation row
			database.delete("MenuLookup", "ENGName=?", new String[] { ENGName });
			
			//commit transaction
			commitTransaction();
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "DeleteTransVal" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}		
	}

	/**
	 * Do Thumbnails Images Empty
	 * 
	 * Leave the latest of last Thumbnails count and make the rest empty
	 * @param thumbnailFilesLimit - Number of last messages' thumbnails to leave non-empty
	 * @return true if Thumbnail Images are empty
	 */
	public Boolean trimThumbnailImages(int thumbnailFilesLimit) {
		Boolean isThumbnailsImagesEmpty = false;
		int thumbnailsTableRowsCount = 0;
		
		Cursor myCursor = null;
		
		//empty the Thumbnails images where they are to be deleted. 
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			String thumbnailsTable = "Thumbnails";
			
			//condition for selecting already not empty thumbnail images to avoid duplicates count
	        String selection = "IsEmpty=0";					
			
	    	//Get count of rows in Thumbnails Table
			String thumbnailName = "Name";
    		String[] columns = { thumbnailName };
			myCursor = database.query(thumbnailsTable, columns, selection, null, null, null, null);
			if (myCursor != null) {
				// The count is the size of the cursor over Name values; if the cursor is null the
				// count stays 0 and nothing is trimmed.
				thumbnailsTableRowsCount = myCursor.getCount();
			}
			
			// Example: 20 non-empty rows with a limit of 20 change nothing, and 21 rows blank
			// exactly one. A limit of 0 blanks every non-empty row, and so does a negative limit,
			// since LIMIT then exceeds the row count.
			if (thumbnailsTableRowsCount > thumbnailFilesLimit) {
				//if thumbnailsTableRowsCount is 25 and thumbnailFilesLimit is 20 then number of rows to be updated is 5
				int thumbnailsRowsToUpdate = thumbnailsTableRowsCount - thumbnailFilesLimit;
				//Set IsEmpty to 1 and erase the Image of the oldest non-empty rows
				String sqlThumbnailsTableEntriesUpdation = "UPDATE Thumbnails SET Image='',IsEmpty=1 " +
										"WHERE Name IN (SELECT Name FROM Thumbnails where IsEmpty=0 ORDER BY DateTimeSent ASC LIMIT " + thumbnailsRowsToUpdate + ");";
								
				//execute the query to mark the Thumbnails to empty state. 			
				database.execSQL(sqlThumbnailsTableEntriesUpdation);
			}  			
			
			//commit transaction
			commitTransaction();
			isThumbnailsImagesEmpty = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB "+ "doThumbnailsImagesEmpty" + " error:", e);
			}
		} finally {
			if (myCursor != null) {
	    		myCursor.close();
	    	}
			//close the database
			closeDatabase();
		}
		return isThumbnailsImagesEmpty;
	}
	
	/**
	 * Insert Tags
	 * 
	 * @param groups - List of Groups
	 */
	public void insertTags(List<Groups> groups) {
		try {
	    	//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
			
			for (int i = 0; i < groups.size(); i++) {	
				Groups tag = groups.get(i);
				ContentValues cv = new ContentValues();
				cv.put("Category", tag.Category);
				cv.put("Name", tag.Name);
				cv.put("IsChecked", tag.IsChecked);
				//insert into database
				database.insert("Groups", null, cv);
			}
			//commit transaction
			commitTransaction();
		
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "InsertTags" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
	}
	
	/**
	 * Get thumbnail names of non-deleted messages sent at or after the given time
	 * 
	 * @return List of thumbnail file names
	 */
	public ArrayList<String> getMessageThumbnailNamesFromDateTimeSent(long dateTimeSent) {
		ArrayList<String> messageThumbnailNames = new ArrayList<String>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
			String thumbnailColumn = "ThumbnailFile";
    		String[] columns = { thumbnailColumn };
    		String selection = "DateTimeSent>=? AND IsDeleted=?";
    		String[] selectionArgs = { Long.toString(dateTimeSent), Integer.toString(0) };
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	//add the thumbnail file name to the list.
                	messageThumbnailNames.add(myCursor.getString(myCursor.getColumnIndex(thumbnailColumn)));
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getMessageThumbnailsNameFromDateTimeSent" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return messageThumbnailNames;
	}
	
	/**
	 * Get thumbnail names of all messages except the given one
	 * 
	 * @return List of thumbnail file names
	 */
	public ArrayList<String> getMessageThumbnails(String currentMessageID) {
		ArrayList<String> messageThumbnailNames = new ArrayList<String>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
			String thumbnailColumn = "ThumbnailFile";
    		String[] columns = { thumbnailColumn };
    		String selection = "MessageID<>?";
    		String[] selectionArgs = { currentMessageID };
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	//add the thumbnail file name to the list.
                	messageThumbnailNames.add(myCursor.getString(myCursor.getColumnIndex(thumbnailColumn)));
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getMessageThumbnails" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return messageThumbnailNames;
	}
	
	/**
	 * Get all messages which are not yet processed as array of messages
	 * 
	 * @return Array of Messages
	 */
	public ArrayList<Messages> getUnProcessedMessages() {
		ArrayList<Messages> messageList = new ArrayList<Messages>();
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	
    		// This column list matches those in getMessageByColumn, getMessagesToNotify and
    		// getUnProcessedWishMessages; a column added to Messages has to be added to each of
    		// them, to their mapping loops, and to saveMessageHeader and updateMessage.
    		String[] columns = { "MessageID", "MessageDate", "IsForAll", "Groups", "RelativeIDLevels", "IsForProfileList",
    				"IsPersonal", "DateTimeSent", "PostScheduleDateTime", "Title", "NativeTitle", "Summary", "IsSilent", "IsImportant", 
    				"ThumbnailFile", "ContentFile", "IsDisplayToUser", "IsProcessed", "IsRead", "IsAlertProcessed", "IsDeleted", "ShareUrl", "WishID", "IsWishProcessed", "SaveLocal" };
            String selection = "IsProcessed=?";            
	    	String[] selectionArgs = { Integer.toString(0) };
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	
                	Messages dbMessage = new Messages();
                	dbMessage.MessageID = myCursor.getString(myCursor.getColumnIndex("MessageID")); 
                	dbMessage.MessageDate = myCursor.getString(myCursor.getColumnIndex("MessageDate"));
                	dbMessage.IsForAll = myCursor.getInt(myCursor.getColumnIndex("IsForAll"));
                	dbMessage.Groups = myCursor.getString(myCursor.getColumnIndex("Groups"));
                	dbMessage.RelativeIDLevels = myCursor.getString(myCursor.getColumnIndex("RelativeIDLevels"));
                	dbMessage.IsForProfileList = myCursor.getInt(myCursor.getColumnIndex("IsForProfileList"));
                	dbMessage.IsPersonal = myCursor.getInt(myCursor.getColumnIndex("IsPersonal"));
                	// getColumnIndex returns -1 for a name missing from the projection and the
                	// getter then throws, so every column read here must appear in the array
                	// above.
                	dbMessage.DateTimeSent = myCursor.getLong(myCursor.getColumnIndex("DateTimeSent"));
                	dbMessage.PostScheduleDateTime = myCursor.getLong(myCursor.getColumnIndex("PostScheduleDateTime"));
                	dbMessage.Title = myCursor.getString(myCursor.getColumnIndex("Title"));
                	dbMessage.NativeTitle = myCursor.getString(myCursor.getColumnIndex("NativeTitle"));
                	dbMessage.Summary = myCursor.getString(myCursor.getColumnIndex("Summary"));
                	dbMessage.IsSilent = myCursor.getInt(myCursor.getColumnIndex("IsSilent"));
                	dbMessage.IsImportant = myCursor.getInt(myCursor.getColumnIndex("IsImportant"));
                	dbMessage.ThumbnailFile = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	dbMessage.ContentFile = myCursor.getString(myCursor.getColumnIndex("ContentFile"));
                	dbMessage.IsDisplayToUser = myCursor.getInt(myCursor.getColumnIndex("IsDisplayToUser"));
                	dbMessage.IsProcessed = myCursor.getInt(myCursor.getColumnIndex("IsProcessed"));
                	dbMessage.IsRead = myCursor.getInt(myCursor.getColumnIndex("IsRead"));
                	dbMessage.IsAlertProcessed = myCursor.getInt(myCursor.getColumnIndex("IsAlertProcessed"));
                	dbMessage.IsDeleted = myCursor.getInt(myCursor.getColumnIndex("IsDeleted"));
                	dbMessage.ShareUrl = myCursor.getString(myCursor.getColumnIndex("ShareUrl"));
                	dbMessage.WishID = myCursor.getLong(myCursor.getColumnIndex("WishID"));
                	dbMessage.IsWishProcessed = myCursor.getInt(myCursor.getColumnIndex("IsWishProcessed"));
                	dbMessage.SaveLocal = myCursor.getInt(myCursor.getColumnIndex("SaveLocal"));
                	
                	messageList.add(dbMessage);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "GetUnProcessedMessages" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return messageList;
	}
	
	/**
	 * Get Select Groups 0= UnChecked groups, 1=checked groups 
	 * 
	 * @param isChecked - checked (1) or unchecked (0)
	 * @return List of Selected Groups
	 * select the groups that are selected
	 */
	public ArrayList<String> getSelectedGroups(int isChecked) {
		ArrayList<String> groups = new ArrayList<String>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
    		String[] columns = { "Name" };	    		
            String selection = "IsChecked=?";	    		
    		String[] selectionArgs = { String.valueOf(isChecked) };	    		
	    	myCursor = database.query("Groups", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	String groupName = myCursor.getString(myCursor.getColumnIndex("Name"));
                	groups.add(groupName.toUpperCase());
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getSelectedGroups" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return groups;
	}

	/**
	 * Get Message IDs by passing Date.
	 * 
	 * @param messageDate - Message Date
	 * @return the list of MessageIDs from the Messages table
	 * 
	 */
	public ArrayList<String> getMessageIDsByDate(String messageDate) {
		ArrayList<String> messageList = new ArrayList<String>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	String[] columns = { "MessageID" };
    		String selection = "MessageDate=?";	
    		String[] selectionArgs = { messageDate };    		
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	String messageID = myCursor.getString(myCursor.getColumnIndex("MessageID"));
                	messageList.add(messageID);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "GetListOfMessageIDs" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return messageList;
	}
	
	/**
	 * Do profile already exists
	 * 
	 * @return true if profile already exists
	 */
	public Boolean doesProfileExist() {
		Boolean isProfileExists = false;
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	myCursor = database.query("Profiles", null, null, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
	    		isProfileExists = true;
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DoesProfileAlreadyExists" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return isProfileExists;
	}

	/**
	 * Does configuration already exists
	 * 
	 * @return true if configuration exists
	 */
	public Boolean doesConfigExist() {
		Boolean isConfigurationExists = false;
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
			String mainIndex = "MainIndex";
	    	myCursor = database.query("Config", new String[] { mainIndex }, null, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
	    		isConfigurationExists = true;
            }	    		
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DoesConfigurationAlreadyExists" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
			closeDatabase();
	    }
		return isConfigurationExists;
	}

	/**
	 * Does message already exists
	 * 
	 * @param messageTitle - Title of the message
	 * @return true if message already exists or the lookup fails
	 */
	public Boolean doesMessageExist(String messageTitle) {
		Boolean isMessageExists = false;
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	String[] columns = { "Title" };
    		String selection = "Title=?";
            String[] selectionArgs = { messageTitle };
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
	    		isMessageExists = true;
            }
	    } catch (Exception e) {
	    	//a failed lookup counts as existing
	    	isMessageExists = true;
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DoesMessageExists" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return isMessageExists;
	}

	/**
	 * Get the earliest non-empty message date
	 * 
	 * @return the message date, or an empty string if there is none
	 */
	public String getFirstMessageDate() {
		String messageDate = "";
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
			String messageDateColumn = "MessageDate";
    		String[] columns = { messageDateColumn };
    		String orderAscending = messageDateColumn + " ASC";
	    	myCursor = database.query("Messages", columns, null, null, null, null, orderAscending);	    	  
			if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	//if the message date is not empty, then select it and break from the loop
                	if (myCursor.getString(myCursor.getColumnIndex(messageDateColumn)).length() > 0) {
                		messageDate = myCursor.getString(myCursor.getColumnIndex(messageDateColumn));
                		break;
                	}                	
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getFirstMessageDate" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return messageDate;
	}
	
	/**
	 * Get a message based on the column and value in database
	 * 
	 * @param column - Column name
	 * @param value - Value for the where clause
	 * @return Get Message object based on the column and its value 
	 */
	public Messages getMessageByColumn(String column, String value) {
		Messages dbMessage = null;
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    	
    		String[] columns = { "MessageID", "MessageDate", "IsForAll", "Groups", "RelativeIDLevels", "IsForProfileList",
    				"IsPersonal", "DateTimeSent", "PostScheduleDateTime", "Title", "NativeTitle", "Summary", "IsSilent", "IsImportant", 
    				"ThumbnailFile", "ContentFile", "IsDisplayToUser", "IsProcessed", "IsRead", "IsAlertProcessed", "IsDeleted", "ShareUrl", "WishID", "IsWishProcessed", "SaveLocal" };
            String selection = column + "=?";	
    		String[] selectionArgs = { value };    		
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	
                	dbMessage = new Messages();
                	dbMessage.MessageID = myCursor.getString(myCursor.getColumnIndex("MessageID")); 
                	dbMessage.MessageDate = myCursor.getString(myCursor.getColumnIndex("MessageDate"));
                	dbMessage.IsForAll = myCursor.getInt(myCursor.getColumnIndex("IsForAll"));
                	dbMessage.Groups = myCursor.getString(myCursor.getColumnIndex("Groups"));
                	dbMessage.RelativeIDLevels = myCursor.getString(myCursor.getColumnIndex("RelativeIDLevels"));
                	dbMessage.IsForProfileList = myCursor.getInt(myCursor.getColumnIndex("IsForProfileList"));
                	dbMessage.IsPersonal = myCursor.getInt(myCursor.getColumnIndex("IsPersonal"));
                	dbMessage.DateTimeSent = myCursor.getLong(myCursor.getColumnIndex("DateTimeSent"));
                	dbMessage.PostScheduleDateTime = myCursor.getLong(myCursor.getColumnIndex("PostScheduleDateTime"));
                	dbMessage.Title = myCursor.getString(myCursor.getColumnIndex("Title"));
                	dbMessage.NativeTitle = myCursor.getString(myCursor.getColumnIndex("NativeTitle"));
                	dbMessage.Summary = myCursor.getString(myCursor.getColumnIndex("Summary"));
                	dbMessage.IsSilent = myCursor.getInt(myCursor.getColumnIndex("IsSilent"));
                	dbMessage.IsImportant = myCursor.getInt(myCursor.getColumnIndex("IsImportant"));
                	dbMessage.ThumbnailFile = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	dbMessage.ContentFile = myCursor.getString(myCursor.getColumnIndex("ContentFile"));
                	dbMessage.IsDisplayToUser = myCursor.getInt(myCursor.getColumnIndex("IsDisplayToUser"));
                	dbMessage.IsProcessed = myCursor.getInt(myCursor.getColumnIndex("IsProcessed"));
                	dbMessage.IsRead = myCursor.getInt(myCursor.getColumnIndex("IsRead"));
                	dbMessage.IsAlertProcessed = myCursor.getInt(myCursor.getColumnIndex("IsAlertProcessed"));
                	dbMessage.IsDeleted = myCursor.getInt(myCursor.getColumnIndex("IsDeleted"));
                	dbMessage.ShareUrl = myCursor.getString(myCursor.getColumnIndex("ShareUrl"));
                	dbMessage.WishID = myCursor.getLong(myCursor.getColumnIndex("WishID"));
                	dbMessage.IsWishProcessed = myCursor.getInt(myCursor.getColumnIndex("IsWishProcessed"));
                	dbMessage.SaveLocal = myCursor.getInt(myCursor.getColumnIndex("SaveLocal"));
                	
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getMessageByColumn" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return dbMessage;
	}
	
	/**
	 * Get the advertisement settings for an ad type
	 * 
	 * @param adType - Ad type
	 * @return the last matching row, or null if none or on error
	 */
	public CTAds getAdvtByType(String adType) {
		CTAds result = null;
		Cursor myCursor = null;
		try {
			openDatabase();	
			
	    	String whereClauseInboxAdSlots = "AdType=?";
	    	String[] whereArgs = { adType };		    	
	    	
    		String[] columns = { "AdType", "AdSlots", "AdID", "InMobiPropertyID", "InMobiPercentage", "FaceBookPlacementID", 
    				"FaceBookPercentage", "FlurryAdSpaceCode", "AdsInterval", "AndroidMinAPI", "showAd", "LastAdDisplay", "InboxPosition", 
    				"MessagePosition", "OtherPosition", "ProfilePosition", "PhotoPosition", "RelationPosition", "TreePosition", "EditProfilePosition",
    				"DirectoryPosition", "AdmobShownCnt", "FaceBookInbox", "FaceBookMessage", "SwipeAdSlots", "InboxAdSlots",
    				"AdmobNativeContentLarge", "AdmobNativeContentSmall", "AdmobNativeInstallLarge", "AdmobNativeInstallSmall", "AdmobNativeSmall", "AdmobNativeMedium", "AdmobNativeLarge", "NativeInboxAdSlots", "NativeSwipeAdSlots" };
	    	myCursor = database.query("CTAds", columns, whereClauseInboxAdSlots, whereArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
	    		myCursor.moveToFirst();
	    		//the result is kept only when all rows were read
	    		CTAds advts = null;
                // Each row builds a fresh CTAds, so with several rows of one AdType the last row
                // returned wins; an exception partway through skips the assignment below and
                // leaves the result null.
                while (!myCursor.isAfterLast()) {
                	advts = new CTAds();
                	advts.AdType = myCursor.getString(myCursor.getColumnIndex("AdType"));
                	advts.AdSlots = myCursor.getString(myCursor.getColumnIndex("AdSlots"));
                	advts.AdID = myCursor.getString(myCursor.getColumnIndex("AdID"));
                	advts.InMobiPropertyID = myCursor.getString(myCursor.getColumnIndex("InMobiPropertyID"));
                	advts.InMobiPercentage = myCursor.getInt(myCursor.getColumnIndex("InMobiPercentage"));
                	advts.FaceBookPlacementID = myCursor.getString(myCursor.getColumnIndex("FaceBookPlacementID"));
                	advts.FaceBookPercentage = myCursor.getInt(myCursor.getColumnIndex("FaceBookPercentage"));
                	advts.FlurryAdSpaceCode = myCursor.getString(myCursor.getColumnIndex("FlurryAdSpaceCode"));
                	advts.AdsInterval = myCursor.getInt(myCursor.getColumnIndex("AdsInterval"));
                	advts.AndroidMinAPI = myCursor.getInt(myCursor.getColumnIndex("AndroidMinAPI"));
                	advts.showAd = myCursor.getInt(myCursor.getColumnIndex("showAd"));
                	advts.LastAdDisplay = myCursor.getLong(myCursor.getColumnIndex("LastAdDisplay"));
                	advts.InboxPosition = myCursor.getString(myCursor.getColumnIndex("InboxPosition"));
                	advts.MessagePosition = myCursor.getString(myCursor.getColumnIndex("MessagePosition"));
                	advts.OtherPosition = myCursor.getString(myCursor.getColumnIndex("OtherPosition"));
                	advts.ProfilePosition = myCursor.getString(myCursor.getColumnIndex("ProfilePosition"));
                	advts.PhotoPosition = myCursor.getString(myCursor.getColumnIndex("PhotoPosition"));
                	advts.RelationPosition = myCursor.getString(myCursor.getColumnIndex("RelationPosition"));
                	advts.TreePosition = myCursor.getString(myCursor.getColumnIndex("TreePosition"));
                	advts.EditProfilePosition = myCursor.getString(myCursor.getColumnIndex("EditProfilePosition"));
                	advts.DirectoryPosition = myCursor.getString(myCursor.getColumnIndex("DirectoryPosition"));
                	advts.AdmobShownCnt = myCursor.getInt(myCursor.getColumnIndex("AdmobShownCnt"));
                	advts.FaceBookInbox = myCursor.getString(myCursor.getColumnIndex("FaceBookInbox"));
                	advts.FaceBookMessage = myCursor.getString(myCursor.getColumnIndex("FaceBookMessage"));
                	advts.SwipeAdSlots = myCursor.getString(myCursor.getColumnIndex("SwipeAdSlots"));
                	advts.InboxAdSlots = myCursor.getString(myCursor.getColumnIndex("InboxAdSlots"));
                	
                	//Add Native Values
                	advts.AdmobNativeContentLarge = myCursor.getString(myCursor.getColumnIndex("AdmobNativeContentLarge"));
                	advts.AdmobNativeContentSmall = myCursor.getString(myCursor.getColumnIndex("AdmobNativeContentSmall"));
                	advts.AdmobNativeInstallLarge = myCursor.getString(myCursor.getColumnIndex("AdmobNativeInstallLarge"));
                	advts.AdmobNativeInstallSmall = myCursor.getString(myCursor.getColumnIndex("AdmobNativeInstallSmall"));
                	advts.AdmobNativeSmall = myCursor.getString(myCursor.getColumnIndex("AdmobNativeSmall"));
                	advts.AdmobNativeMedium = myCursor.getString(myCursor.getColumnIndex("AdmobNativeMedium"));
                	advts.AdmobNativeLarge = myCursor.getString(myCursor.getColumnIndex("AdmobNativeLarge"));
                	advts.NativeInboxAdSlots = myCursor.getString(myCursor.getColumnIndex("NativeInboxAdSlots"));
                	advts.NativeSwipeAdSlots = myCursor.getString(myCursor.getColumnIndex("NativeSwipeAdSlots"));
                	
                	myCursor.moveToNext();
                }
                result = advts;
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getAdvtbyType" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return result;
	}	
					
	/**	
	 * Get all messages which are to be notified as array of messages
	 * Get those messages for which messages are not delayed
	 * 
	 * @return Array of Messages
	 */
	public ArrayList<Messages> getMessagesToNotify(Boolean showAllNotifications) {
		ArrayList<Messages> messageList = new ArrayList<Messages>();
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	
    		String[] columns = { "MessageID", "MessageDate", "IsForAll", "Groups", "RelativeIDLevels", "IsForProfileList",
    				"IsPersonal", "DateTimeSent", "PostScheduleDateTime", "Title", "NativeTitle", "Summary", "IsSilent", "IsImportant", 
    				"ThumbnailFile", "ContentFile", "IsDisplayToUser", "IsProcessed", "IsRead", "IsAlertProcessed", "IsDeleted", "ShareUrl", "WishID", "IsWishProcessed", "SaveLocal" };
            String selection = "IsDisplayToUser=1 and IsAlertProcessed=0";
            
            //get the messages to process if schedule time is reached
            if (!showAllNotifications) {
            	long currentTimeMillis = System.currentTimeMillis();
            	// Example: at time 5000 the selection becomes IsDisplayToUser=1 and
            	// IsAlertProcessed=0 and PostScheduleDateTime<=5000, so a message scheduled for
            	// 6000 waits for a later call. A null Boolean argument throws when unboxed and
            	// ends in the catch with an empty list.
            	selection += " and PostScheduleDateTime<=" + currentTimeMillis;
            }
	    	myCursor = database.query("Messages", columns, selection, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	
                	Messages dbMessage = new Messages();
                	dbMessage.MessageID = myCursor.getString(myCursor.getColumnIndex("MessageID")); 
                	dbMessage.MessageDate = myCursor.getString(myCursor.getColumnIndex("MessageDate"));
                	dbMessage.IsForAll = myCursor.getInt(myCursor.getColumnIndex("IsForAll"));
                	dbMessage.Groups = myCursor.getString(myCursor.getColumnIndex("Groups"));
                	dbMessage.RelativeIDLevels = myCursor.getString(myCursor.getColumnIndex("RelativeIDLevels"));
                	dbMessage.IsForProfileList = myCursor.getInt(myCursor.getColumnIndex("IsForProfileList"));
                	dbMessage.IsPersonal = myCursor.getInt(myCursor.getColumnIndex("IsPersonal"));
                	dbMessage.DateTimeSent = myCursor.getLong(myCursor.getColumnIndex("DateTimeSent"));
                	dbMessage.PostScheduleDateTime = myCursor.getLong(myCursor.getColumnIndex("PostScheduleDateTime"));
                	dbMessage.Title = myCursor.getString(myCursor.getColumnIndex("Title"));
                	dbMessage.NativeTitle = myCursor.getString(myCursor.getColumnIndex("NativeTitle"));
                	dbMessage.Summary = myCursor.getString(myCursor.getColumnIndex("Summary"));
                	dbMessage.IsSilent = myCursor.getInt(myCursor.getColumnIndex("IsSilent"));
                	dbMessage.IsImportant = myCursor.getInt(myCursor.getColumnIndex("IsImportant"));
                	dbMessage.ThumbnailFile = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	dbMessage.ContentFile = myCursor.getString(myCursor.getColumnIndex("ContentFile"));
                	dbMessage.IsDisplayToUser = myCursor.getInt(myCursor.getColumnIndex("IsDisplayToUser"));
                	dbMessage.IsProcessed = myCursor.getInt(myCursor.getColumnIndex("IsProcessed"));
                	dbMessage.IsRead = myCursor.getInt(myCursor.getColumnIndex("IsRead"));
                	dbMessage.IsAlertProcessed = myCursor.getInt(myCursor.getColumnIndex("IsAlertProcessed"));
                	dbMessage.IsDeleted = myCursor.getInt(myCursor.getColumnIndex("IsDeleted"));
                	dbMessage.ShareUrl = myCursor.getString(myCursor.getColumnIndex("ShareUrl"));
                	dbMessage.WishID = myCursor.getLong(myCursor.getColumnIndex("WishID"));
                	dbMessage.IsWishProcessed = myCursor.getInt(myCursor.getColumnIndex("IsWishProcessed"));
                	dbMessage.SaveLocal = myCursor.getInt(myCursor.getColumnIndex("SaveLocal"));
                	
                	messageList.add(dbMessage);
                	myCursor.moveToNext();
                }    	
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "GetMessagesToNotify" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return messageList;
	}
	
	/**
	 * Save message header into the database.
	 * 
	 * @param dbMessage - Message object that will be saved in the database
	 */
	public void saveMessageHeader(Messages dbMessage) { 
		try {
	    	//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
			
			//Insert values in database
			ContentValues cv = new ContentValues();						
			cv.put("MessageID", dbMessage.MessageID);
			cv.put("MessageDate", dbMessage.MessageDate);
			cv.put("IsForAll", dbMessage.IsForAll);
			cv.put("Groups", dbMessage.Groups);
			cv.put("RelativeIDLevels", dbMessage.RelativeIDLevels);
			cv.put("IsForProfileList", dbMessage.IsForProfileList);
			cv.put("IsPersonal", dbMessage.IsPersonal);
			cv.put("DateTimeSent", dbMessage.DateTimeSent);
			cv.put("PostScheduleDateTime", dbMessage.PostScheduleDateTime);
			cv.put("Title", dbMessage.Title);
			cv.put("NativeTitle", dbMessage.NativeTitle);
			cv.put("Summary", dbMessage.Summary);
			cv.put("IsSilent", dbMessage.IsSilent);
			cv.put("IsImportant", dbMessage.IsImportant);
			cv.put("ThumbnailFile", dbMessage.ThumbnailFile);
			cv.put("ContentFile", dbMessage.ContentFile);
			cv.put("IsProcessed", dbMessage.IsProcessed);
			cv.put("IsAlertProcessed", dbMessage.IsAlertProcessed);
			cv.put("IsRead", dbMessage.IsRead);
			cv.put("IsDisplayToUser", dbMessage.IsDisplayToUser);
			cv.put("IsDeleted", dbMessage.IsDeleted);
			cv.put("ShareUrl", dbMessage.ShareUrl);
			cv.put("WishID", dbMessage.WishID);	
			cv.put("IsWishProcessed", dbMessage.IsWishProcessed);
			cv.put("SaveLocal", dbMessage.SaveLocal);
			
			//insert the record
			database.insert("Messages", null, cv);
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "SaveMessageHeader" + " error:", e);
	    	}
	    }  finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Delete older messages
	 * 
	 * @param messageLimitForDeletion - Number of last messages that do not get deleted
	 */
	public Boolean deleteOlderMessages(int messageLimitForDeletion) {
		Boolean isMessageDeleted = false;
		int messageTableRowsCount = 0;		
		
		Cursor myCursor = null;
		
		//delete rows from messages when there are excess N rows.
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			String messagesTable = "Messages";
						
	    	//Get count of rows in Messages Table						
			String[] columns = { "MessageID" };
			// The count covers every row, deleted messages included, since no filter is applied.
			myCursor = database.query(messagesTable, columns, null, null, null, null, null);
			if (myCursor != null) {
				messageTableRowsCount = myCursor.getCount();
			}
			
			// In that example 900 rows are removed, the ones with the smallest MessageID values,
			// so the order follows MessageID and not DateTimeSent; a count at or below the limit
			// deletes nothing.
			if (messageTableRowsCount > messageLimitForDeletion) {
				//if messageTableRowsCount is 1000 and messageLimitForDeletion is 100 then number of rows to be NOT DELETED is 100
				int messageTableLimit = messageTableRowsCount - messageLimitForDeletion;				
				//Delete the oldest rows by MessageID from the Messages table
				String sqlMessagesTableEntriesDeletion = "DELETE FROM Messages WHERE MessageID IN (SELECT MessageID FROM Messages ORDER BY MessageID ASC LIMIT " + messageTableLimit + ");";
													
				//execute the deletion
				database.execSQL(sqlMessagesTableEntriesDeletion);
			}  			
						
			//commit transaction
			commitTransaction();
			
			isMessageDeleted = true;
					
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DeleteOlderMessages" + " error:", e);
			}
		} finally {
			if (myCursor != null) {
	    		myCursor.close();
	    	}
			//close the database
			closeDatabase();
		}
		return isMessageDeleted;
	}
	
	/**
	 * Delete those thumbnails where thumbnail file is not in use in messages
	 * 
	 */
	public Boolean deleteOlderThumbnails() {
		Boolean isUnusedThumbnailsDeleted = false;
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			//delete thumbnail images which are not required.
			String sqlThumbnailsDeletion = "DELETE FROM Thumbnails WHERE Thumbnails.Name NOT IN (SELECT Messages.ThumbnailFile FROM Messages);";
			// NOT IN follows SQL NULL rules: if any message has a NULL ThumbnailFile the test is
			// never true and no row is deleted.
			database.execSQL(sqlThumbnailsDeletion);
			//commit transaction
			commitTransaction();
			isUnusedThumbnailsDeleted  = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DeleteOlderThumbnails" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isUnusedThumbnailsDeleted;
	}
	
	/**
	 * Save Profile
	 * 
	 * @param dbProfile - Get the profile object from the method parameters
	 */
	public void insertProfile(Profiles dbProfile) {
		Boolean isProfileExists = false;
		
		try {
			//does profile data exist
			isProfileExists = doesProfileExist();
			if (isProfileExists) {
				// updateProfile opens and closes the database itself and writes none of ProfileID,
				// Name, Village or ImageURL, so those keep their stored values on this path;
				// updateBasicProfile is the method that changes them.
				updateProfile(dbProfile);
			} else {
				//open the database
		    	openDatabase();
		    	
				//begin transaction
				beginTransaction();
				
				//insert values in database
				ContentValues cv = new ContentValues();							
				// ImageURL is not written on insert; updateBasicProfile is the method that sets
				// it.
				cv.put("ClientID", dbProfile.ClientID);
				cv.put("ProfileID", dbProfile.ProfileID);
				cv.put("ServerID", dbProfile.ServerID);
				cv.put("Name", dbProfile.Name);
				cv.put("Village", dbProfile.Village);
				cv.put("RelativeProfileIDs", dbProfile.RelativeProfileIDs);
				cv.put("OldMsgChecked", dbProfile.OldMsgChecked);
				cv.put("TableCleanUpCheck", dbProfile.TableCleanUpCheck);
				cv.put("ConfigUpdateCheck", dbProfile.ConfigUpdateCheck);
				cv.put("TagsUpdateCheck", dbProfile.TagsUpdateCheck);
				cv.put("RelativesProfilesCheck", dbProfile.RelativesProfilesCheck);
				cv.put("ProfilesUpdateCheck", dbProfile.ProfilesUpdateCheck);
				cv.put("CleanUpStartTime", dbProfile.CleanUpStartTime);
	            cv.put("AppUpdateCheck", dbProfile.AppUpdateCheck);
	            cv.put("LastAdvtDisplay", dbProfile.LastAdvtDisplay);
	            cv.put("CurrentAppVersion", dbProfile.CurrentAppVersion);
	            cv.put("VPLanguage", dbProfile.VPLanguage);
							
				//insert to the database
				database.insert("Profiles", null, cv);
				
				//commit transaction
				commitTransaction();
			}
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "InsertProfile" + " error:", e);
			}
		} finally {
			// Only the insert path called openDatabase in this method, so only it closes; closing
			// on the update path as well would take the counter one step below the number of real
			// users.
			if (!isProfileExists) {
				//close the database
				closeDatabase();
			}
		}
	}
	
	/**
	 * Save Configuration
	 * 
	 * @param dbConfig - Get the config object from the parameter method
	 */
	public void insertConfig(Config dbConfig) {
		Boolean isConfigurationExists = false;
		try {
			//does configuration data exist
			isConfigurationExists = doesConfigExist();			
			if (isConfigurationExists) {
				// updateConfig writes the same columns as the insert below and opens and closes
				// the database on its own, so both paths leave Config holding the given values.
				updateConfig(dbConfig);
			} else {
				//open the database
		    	openDatabase();
		    	
				//begin transaction
				beginTransaction();
				
				//Insert values in database
				ContentValues cv = new ContentValues();							
				cv.put("ApiUrl", dbConfig.ApiUrl);
				cv.put("V1ApiUrl", dbConfig.V1ApiUrl);
				// The model field Index is stored in the MainIndex column, and getConfig maps it
				// back the same way.
				cv.put("MainIndex", dbConfig.Index);
				cv.put("Surname", dbConfig.Surname);
				cv.put("AppPath", dbConfig.AppPath);
				cv.put("AppVersion", dbConfig.AppVersion);
				cv.put("ScheduleInterval", dbConfig.ScheduleInterval);
				cv.put("CommunityID", dbConfig.CommunityID);
				cv.put("messageLimitForDeletion", dbConfig.messageLimitForDeletion);
				cv.put("thumbnailLimitForDeletion", dbConfig.thumbnailLimitForDeletion);
				cv.put("VPSite", dbConfig.VPSite);
				cv.put("MessagePOSTUrl", dbConfig.MessagePOSTUrl);
				cv.put("IsVastipatrakMenu", dbConfig.IsVastipatrakMenu);
				cv.put("IsProfileMenu", dbConfig.IsProfileMenu);
				cv.put("IsGroupMenu", dbConfig.IsGroupMenu);
				cv.put("IsSettingMenu", dbConfig.IsSettingMenu);
				cv.put("IsMessagePostMenu", dbConfig.IsMessagePostMenu);
				cv.put("UpdateReminderDays", dbConfig.UpdateReminderDays);
				cv.put("IsForceUpdate", dbConfig.IsForceUpdate);
				cv.put("ContactNumber", dbConfig.ContactNumber);
				cv.put("SplashInterval", dbConfig.SplashInterval);
				cv.put("SplashGap", dbConfig.SplashGap);
				cv.put("DefaultLanguage", dbConfig.DefaultLanguage);	
				cv.put("ResourceBucket", dbConfig.ResourceBucket);
				cv.put("SiteDomain", dbConfig.SiteDomain);	            
				
				//insert to the database
				database.insert("Config", null, cv);
				
				//commit transaction
				commitTransaction();
			}
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "InsertConfigDetails" + " error:", e);
			}
		} finally {
			// As in insertProfile, only the insert path opened the database here, so only that
			// path closes it.
			if (!isConfigurationExists) {
				//close the database
				closeDatabase();
			}
		}				
	}
	
	/**
	 * Get Config Details
	 * 
	 * @return Config object after reading its details from database
	 */
	public Config getConfig() {
		Config dbConfig = new Config();		
		Cursor myCursor = null;		
		try {
	    	//open the database
	    	openDatabase();
	    	
			String[] columns = { "ApiUrl", "V1ApiUrl", "MainIndex", "Surname", "AppPath", "AppVersion", "ScheduleInterval", 
					"CommunityID", "messageLimitForDeletion", "thumbnailLimitForDeletion", "VPSite", "MessagePOSTUrl", 
					"IsVastipatrakMenu", "IsProfileMenu", "IsGroupMenu", "IsSettingMenu", "IsMessagePostMenu", 
					"UpdateReminderDays", "IsForceUpdate", "ContactNumber", "SplashInterval", "SplashGap", "DefaultLanguage", "ResourceBucket", "SiteDomain"};	    	
	    	myCursor = database.query("Config", columns, null, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                
                while (!myCursor.isAfterLast()) {
                	dbConfig.ApiUrl = myCursor.getString(myCursor.getColumnIndex("ApiUrl"));
                	dbConfig.V1ApiUrl = myCursor.getString(myCursor.getColumnIndex("V1ApiUrl"));
                	dbConfig.Index = myCursor.getString(myCursor.getColumnIndex("MainIndex"));
                	dbConfig.Surname = myCursor.getString(myCursor.getColumnIndex("Surname"));
                	dbConfig.AppPath = myCursor.getString(myCursor.getColumnIndex("AppPath"));
                	dbConfig.AppVersion = myCursor.getString(myCursor.getColumnIndex("AppVersion"));
                	dbConfig.ScheduleInterval = myCursor.getString(myCursor.getColumnIndex("ScheduleInterval"));
                	dbConfig.CommunityID = myCursor.getInt(myCursor.getColumnIndex("CommunityID"));
                	dbConfig.messageLimitForDeletion = myCursor.getInt(myCursor.getColumnIndex("messageLimitForDeletion"));
                	dbConfig.thumbnailLimitForDeletion = myCursor.getInt(myCursor.getColumnIndex("thumbnailLimitForDeletion"));
                	
                	dbConfig.VPSite = myCursor.getString(myCursor.getColumnIndex("VPSite"));
                	dbConfig.MessagePOSTUrl = myCursor.getString(myCursor.getColumnIndex("MessagePOSTUrl"));
                	dbConfig.IsVastipatrakMenu = myCursor.getInt(myCursor.getColumnIndex("IsVastipatrakMenu"));
                	dbConfig.IsProfileMenu = myCursor.getInt(myCursor.getColumnIndex("IsProfileMenu"));
                	dbConfig.IsGroupMenu = myCursor.getInt(myCursor.getColumnIndex("IsGroupMenu"));
                	dbConfig.IsSettingMenu = myCursor.getInt(myCursor.getColumnIndex("IsSettingMenu"));
                	dbConfig.IsMessagePostMenu = myCursor.getInt(myCursor.getColumnIndex("IsMessagePostMenu"));
                	dbConfig.UpdateReminderDays = myCursor.getString(myCursor.getColumnIndex("UpdateReminderDays"));
                	dbConfig.IsForceUpdate = myCursor.getInt(myCursor.getColumnIndex("IsForceUpdate"));
                	dbConfig.ContactNumber = myCursor.getString(myCursor.getColumnIndex("ContactNumber"));
                	dbConfig.SplashInterval = myCursor.getInt(myCursor.getColumnIndex("SplashInterval"));
                	dbConfig.SplashGap = myCursor.getInt(myCursor.getColumnIndex("SplashGap"));
                	dbConfig.DefaultLanguage = myCursor.getString(myCursor.getColumnIndex("DefaultLanguage"));
                	dbConfig.ResourceBucket = myCursor.getString(myCursor.getColumnIndex("ResourceBucket"));
                	dbConfig.SiteDomain = myCursor.getString(myCursor.getColumnIndex("SiteDomain"));
                	
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getConfigDetails" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return dbConfig;        
	}
	
	/**
	 * Get Profile 
	 * 
	 * @return Profile object containing data from the database
	 */
	public Profiles getProfile() {
		Profiles dbProfile = null;
		Cursor myCursor = null;		
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	String[] columns = { "ClientID", "ProfileID", "ServerID", "Name", "Village", "RelativeProfileIDs", "OldMsgChecked", "TableCleanUpCheck",
	                "ConfigUpdateCheck", "TagsUpdateCheck", "RelativesProfilesCheck", "ProfilesUpdateCheck", "CleanUpStartTime",
	                "AppUpdateCheck", "LastAdvtDisplay", "CurrentAppVersion", "VPLanguage", "ImageURL" };
	    	myCursor = database.query("Profiles", columns, null, null, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                
                while (!myCursor.isAfterLast()) {
                	
                	dbProfile = new Profiles();
                	dbProfile.ClientID = myCursor.getLong(myCursor.getColumnIndex("ClientID"));
                	dbProfile.ProfileID = myCursor.getLong(myCursor.getColumnIndex("ProfileID"));
                	dbProfile.ServerID = myCursor.getLong(myCursor.getColumnIndex("ServerID"));
                	dbProfile.Name = myCursor.getString(myCursor.getColumnIndex("Name"));
                	dbProfile.Village = myCursor.getString(myCursor.getColumnIndex("Village"));
                	dbProfile.RelativeProfileIDs = myCursor.getString(myCursor.getColumnIndex("RelativeProfileIDs"));
                	dbProfile.OldMsgChecked = myCursor.getLong(myCursor.getColumnIndex("OldMsgChecked"));
                	dbProfile.TableCleanUpCheck = myCursor.getLong(myCursor.getColumnIndex("TableCleanUpCheck"));
                	dbProfile.ConfigUpdateCheck = myCursor.getLong(myCursor.getColumnIndex("ConfigUpdateCheck"));
                	dbProfile.TagsUpdateCheck = myCursor.getLong(myCursor.getColumnIndex("TagsUpdateCheck"));
                	dbProfile.RelativesProfilesCheck = myCursor.getLong(myCursor.getColumnIndex("RelativesProfilesCheck"));
                	dbProfile.ProfilesUpdateCheck = myCursor.getLong(myCursor.getColumnIndex("ProfilesUpdateCheck"));
                	dbProfile.CleanUpStartTime = myCursor.getLong(myCursor.getColumnIndex("CleanUpStartTime"));
                	dbProfile.AppUpdateCheck = myCursor.getLong(myCursor.getColumnIndex("AppUpdateCheck"));
                	dbProfile.LastAdvtDisplay = myCursor.getLong(myCursor.getColumnIndex("LastAdvtDisplay"));
                	dbProfile.CurrentAppVersion = myCursor.getDouble(myCursor.getColumnIndex("CurrentAppVersion"));
                	dbProfile.VPLanguage = myCursor.getString(myCursor.getColumnIndex("VPLanguage"));   
                	dbProfile.ImageURL = myCursor.getString(myCursor.getColumnIndex("ImageURL"));
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getProfile" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return dbProfile;
	}
	
	/**
	 * Update Tags
	 * 
	 * @param groups - List of Groups to update by name
	 */
	public void updateTags(List<Groups> groups) {
		String tagsTable = "Groups";
		
		try {
			//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
			
			for (int i = 0; i < groups.size(); i++) {
				Groups tag = groups.get(i);
				ContentValues cv = new ContentValues();
				cv.put("Category", tag.Category);
				cv.put("Name", tag.Name);
				cv.put("IsChecked", tag.IsChecked);
				 
				// SQLite identifiers are case-insensitive, so "name" refers to the Name column.
				String nameColumn = "name";
				
		        String[] whereArgs = { tag.Name };
				
				//update into database
				database.update(tagsTable, cv, nameColumn + "=?", whereArgs);
			}
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateTags" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
		
	/**
	 * Update Profile
	 * 
	 * @param dbProfile - Pass the Profile object from the method parameter
	 */
	public void updateProfile(Profiles dbProfile) {
		try {
			//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
						
			//update values in database
			ContentValues cv = new ContentValues();			
			cv.put("ClientID", dbProfile.ClientID);
			cv.put("ServerID", dbProfile.ServerID);
			cv.put("RelativeProfileIDs", dbProfile.RelativeProfileIDs);
			cv.put("OldMsgChecked", dbProfile.OldMsgChecked);
			cv.put("TableCleanUpCheck", dbProfile.TableCleanUpCheck);
			cv.put("ConfigUpdateCheck", dbProfile.ConfigUpdateCheck);
			cv.put("TagsUpdateCheck", dbProfile.TagsUpdateCheck);
			cv.put("RelativesProfilesCheck", dbProfile.RelativesProfilesCheck);
			cv.put("ProfilesUpdateCheck", dbProfile.ProfilesUpdateCheck);		
			cv.put("CleanUpStartTime", dbProfile.CleanUpStartTime);
			cv.put("AppUpdateCheck", dbProfile.AppUpdateCheck);
			cv.put("LastAdvtDisplay", dbProfile.LastAdvtDisplay);
			cv.put("CurrentAppVersion", dbProfile.CurrentAppVersion);
			cv.put("VPLanguage", dbProfile.VPLanguage);
			
			//update the record
			database.update("Profiles", cv, null, null); 
						
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateProfile" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Update the basic profile details
	 * 
	 * @param dbProfile - Pass the Profile object from the method parameter
	 */
	public void updateBasicProfile(Profiles dbProfile) {
		try {
			//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
			
			//update values in database
			ContentValues cv = new ContentValues();
			cv.put("ProfileID", dbProfile.ProfileID);
			cv.put("Name", dbProfile.Name);
			cv.put("Village", dbProfile.Village);
			cv.put("ImageURL", dbProfile.ImageURL);
			
			//No condition in where clause so all records in profiles will be updated
			database.update("Profiles", cv, null, null);
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateBasicProfile" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Update Config
	 * 
	 * @param dbConfig - pass the Config object from the method parameter
	 */
	public void updateConfig(Config dbConfig) {
		try {
			//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
			
			//Update config values in the config table
			ContentValues cv = new ContentValues();	
			cv.put("ApiUrl", dbConfig.ApiUrl);
			cv.put("V1ApiUrl", dbConfig.V1ApiUrl);
			cv.put("MainIndex", dbConfig.Index);
			cv.put("Surname", dbConfig.Surname);
			cv.put("AppPath", dbConfig.AppPath);
			cv.put("AppVersion", dbConfig.AppVersion);
			cv.put("ScheduleInterval", dbConfig.ScheduleInterval);
			cv.put("CommunityID", dbConfig.CommunityID);
			cv.put("messageLimitForDeletion", dbConfig.messageLimitForDeletion);
			cv.put("thumbnailLimitForDeletion", dbConfig.thumbnailLimitForDeletion);	        
			cv.put("VPSite", dbConfig.VPSite);
			cv.put("MessagePOSTUrl", dbConfig.MessagePOSTUrl);
			cv.put("IsVastipatrakMenu", dbConfig.IsVastipatrakMenu);
			cv.put("IsProfileMenu", dbConfig.IsProfileMenu);
			cv.put("IsGroupMenu", dbConfig.IsGroupMenu);
			cv.put("IsSettingMenu", dbConfig.IsSettingMenu);
			cv.put("IsMessagePostMenu", dbConfig.IsMessagePostMenu);
			cv.put("UpdateReminderDays", dbConfig.UpdateReminderDays);
			cv.put("IsForceUpdate", dbConfig.IsForceUpdate);
			cv.put("ContactNumber", dbConfig.ContactNumber);
			cv.put("SplashInterval", dbConfig.SplashInterval);
			cv.put("SplashGap", dbConfig.SplashGap);
			cv.put("DefaultLanguage", dbConfig.DefaultLanguage);	
			cv.put("ResourceBucket", dbConfig.ResourceBucket);
			cv.put("SiteDomain", dbConfig.SiteDomain);		
			
			//No condition in where clause so all records in config will be updated
			database.update("Config", cv, null, null);
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateConfig" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Update Message
	 * 
	 * @param dbMessage - pass the Message Object from the method's parameter
	 */
	public void updateMessage(Messages dbMessage) {
		try {
			//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
			
			//Update message values in the messages table
			ContentValues cv = new ContentValues();	
			cv.put("MessageID", dbMessage.MessageID);
			cv.put("MessageDate", dbMessage.MessageDate);
			cv.put("IsForAll", dbMessage.IsForAll);
			cv.put("Groups", dbMessage.Groups);
			cv.put("RelativeIDLevels", dbMessage.RelativeIDLevels);
			cv.put("IsForProfileList", dbMessage.IsForProfileList);
			cv.put("IsPersonal", dbMessage.IsPersonal);
			cv.put("DateTimeSent", dbMessage.DateTimeSent);
			cv.put("PostScheduleDateTime", dbMessage.PostScheduleDateTime);
			cv.put("Title", dbMessage.Title);
			cv.put("NativeTitle", dbMessage.NativeTitle);
			cv.put("Summary", dbMessage.Summary);
			cv.put("IsSilent", dbMessage.IsSilent);
			cv.put("IsImportant", dbMessage.IsImportant);
			cv.put("ThumbnailFile", dbMessage.ThumbnailFile);
			cv.put("ContentFile", dbMessage.ContentFile);
			cv.put("IsDisplayToUser", dbMessage.IsDisplayToUser);
			cv.put("IsProcessed", dbMessage.IsProcessed);
			cv.put("IsRead", dbMessage.IsRead);
			cv.put("IsAlertProcessed", dbMessage.IsAlertProcessed);
			cv.put("IsDeleted", dbMessage.IsDeleted);
			cv.put("ShareUrl", dbMessage.ShareUrl);
			cv.put("WishID", dbMessage.WishID);
			cv.put("IsWishProcessed", dbMessage.IsWishProcessed);
			cv.put("SaveLocal", dbMessage.SaveLocal);
			
			// MessageID is written as well as used as the key, but the key is the object's own ID,
			// so the stored value does not change.
			database.update("Messages", cv, "MessageID=?", new String[] { dbMessage.MessageID });
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateMessage" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	
	/**
	 * Save Image Object to Upload the image on server
	 * 
	 * @param messageImageObjectArray - Get List of MessageImageUpload objects from method parameter
	 * @return true if images saved successfully
	 */
	public Boolean insertAllMessageImagesToUpload(List<MessageImageUpload> messageImageObjectArray) {
		Boolean isMessageImageUploadInserted = false;
		
		try {
			//open the database
	    	openDatabase();
	    	
			//begin transaction
			beginTransaction();
			
			for (int i = 0; i < messageImageObjectArray.size(); i++) {
				MessageImageUpload messageImageObject = messageImageObjectArray.get(i);						
				//insert values in database
				ContentValues cv = new ContentValues();						
				cv.put("MessageRequestID", messageImageObject.MessageRequestID);
				cv.put("ImageUrl", messageImageObject.ImageUrl);
				cv.put("IsUploaded", messageImageObject.IsUploaded);
				Gson gsonCT = new Gson();	        
				String imageString = gsonCT.toJson(messageImageObject.ctImageInfo);
				cv.put("ImageInfo", imageString);
				
				//insert to the database
				database.insert("MessageImageUpload", null, cv);
			}
			//commit transaction
			commitTransaction();
			isMessageImageUploadInserted = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "InsertAllMessageImagesToUpload" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return isMessageImageUploadInserted;
	}
	
	/**
	 * Update Message Image Upload Status
	 * 
	 * @param messageItemImageUrl - ImageUrl of the item to change to be uploaded
	 */
	public void setImageUploaded(String messageItemImageUrl, int isUploadedCode) {
		try {
			//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
						
			//update the IsUploaded value of the entry
			ContentValues cv = new ContentValues();	
			cv.put("IsUploaded", isUploadedCode);			
			
			String[] str = {messageItemImageUrl};
						
			database.update("MessageImageUpload", cv, "ImageUrl=?", str);
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateMessageImageUploadEntry" + " error:", e);
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}

	/**
	 * Update Message Image Upload Status
	 * 
	 * @param messageItemImageUrl - ImageUrl of the item to change the upload status of
	 */
	public void setImageUploadStatus(String messageItemImageUrl, int isUploadedCode) {
		try {
			//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
						
			//update the ImageUploadStatus value of the entry
			ContentValues cv = new ContentValues();	
			cv.put("ImageUploadStatus", isUploadedCode);			
			
			String[] str = {messageItemImageUrl};
						
			database.update("MessageImageUpload", cv, "ImageUrl=?", str);
			
			//commit transaction
			commitTransaction();
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateMessageImageUploadEntry" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Update Tags Checked
	 * 
	 * @param tagsList - List of tags to update
	 * @param isChecked - Check or uncheck the tag value
	 */
	public void updateTagsChecked(List<String> tagsList, int isChecked) {
		String tagsTable = "Groups";
		try {
			//open the database
	    	openDatabase();
			
	    	//begin transaction
			beginTransaction();
			
			for (int i = 0; i < tagsList.size(); i++) { 
				ContentValues cv = new ContentValues();					
				cv.put("IsChecked", isChecked);				 
				String tag = tagsList.get(i);
				String nameColumn = "name";
		        String[] whereArgs = { tag };
				
				//Update checked and unchecked tag update in database
				database.update(tagsTable, cv, nameColumn + "=?", whereArgs);
			}
			//commit transaction
			commitTransaction();
	    } catch (Exception ex) {
	    	if (!(ex instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "UpdateNewTags" + " error:", ex);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	
	/**
	 * Delete Tags which are not there now
	 * 
	 * @param unusedTags - Delete unused tags from database
	 */
	
	public void deleteUnusedTags(List<String> unusedTags) {
		try {
			//open the database
	    	openDatabase();
			
			//begin transaction
			beginTransaction();
			
			for (int i = 0; i < unusedTags.size(); i++) {
				String tag = unusedTags.get(i);								 
				String nameColumn = "name";
		        String[] whereArgs = { tag };
				//Delete row if it exists - string matches
				database.delete("Groups", nameColumn + "=?", whereArgs);
			}
			//commit transaction
			commitTransaction();
					
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "DeleteUnusedTags" + " error:", e);
	    	}
	    } finally {
	    	//close the database
	    	closeDatabase();
	    }
	}
	
	/**
	 * Get All Groups and return them as an array
	 * All, checked, unchecked
	 * 
	 * @param isChecked - 0 - unChecked Tags, 1 - checked Tags, -1 - all Tags
	 * @return List of Tags checked or unchecked
	 */
	public ArrayList<Groups> getAllGroups(int isChecked) {
		ArrayList<Groups> groups = new ArrayList<Groups>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    		
    		String[] columns = { "Category", "Name", "IsChecked" };
    		String orderBy = "Category";
    		
    		//Get all tags - checked or unChecked when isChecked=-1
    		if (isChecked == -1) {
    			myCursor = database.query("Groups", columns, null, null, null, null, orderBy);
	    	} else {
	    		String selection = "IsChecked=?";
	    		String[] selArgs = { String.valueOf(isChecked) };
	    		myCursor = database.query("Groups", columns, selection, selArgs, null, null, orderBy);
	    	}
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	Groups group = new Groups();
                	group.Category = myCursor.getString(myCursor.getColumnIndex("Category"));
                	group.Name = myCursor.getString(myCursor.getColumnIndex("Name"));
                	group.IsChecked = myCursor.getInt(myCursor.getColumnIndex("IsChecked"));    	                	
                	//add the group name to the list
                	groups.add(group);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getAllGroups" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return groups;
	}
		
	/**
	 * Get unread message count
	 * 
	 * @param latestMessageTime - when greater than 0, count only messages
	 * with DateTimeSent greater than that
	 * @return Unread messages count
	 */
	public int getUnreadMessagesCount(long latestMessageTime) {
		long count = 0;
		
		try {
			//open the database
			openDatabase();
			
			String sqlString = "SELECT COUNT(MessageID) AS RCount FROM Messages WHERE IsRead=0 and IsAlertProcessed=1 and IsDeleted<>1";
    		
    		if (latestMessageTime > 0) {
    			// Example: 5000 adds and DateTimeSent>5000, so a message sent at exactly 5000 is
    			// not counted; 0 or a negative value counts every unread message.
    			sqlString += " and DateTimeSent>" + Long.toString(latestMessageTime);
    		}
	        count = DatabaseUtils.longForQuery(database, sqlString, null);
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getUnreadMessagesCount" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return (int)count;
	}
	
	/**
	 * Get inbox message count
	 * Alert=1 - to be displayed in notifications
	 * 
	 * @return count of messages with IsAlertProcessed=1
	 */
	public int getInboxMessagesCount() {
		long count = 0;
		
		try {
			//open the database
			openDatabase();
			
    		String whereClause = "IsAlertProcessed=1";
    		
    		String sqlCountString = "SELECT COUNT(MessageID) AS RCount FROM Messages";
    		sqlCountString += " WHERE " + whereClause;
	        count = DatabaseUtils.longForQuery(database, sqlCountString, null);
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getInboxMessagesCount" + " error:", e);
			}
		} finally {
			//close the database
			closeDatabase();
		}
		return (int)count;
	}
	
	/**
	 * Get Actual Messages - at most 500, newest first
	 * Used to display messages in the list view
	 * 
	 * @param isUnread - Show unread messages only when true
	 * @return the list of Messages from the Messages Table
	 */
	public ArrayList<Messages> getAllMessages(boolean isUnread, long greaterThanDateTime) {
		ArrayList<Messages> messages = new ArrayList<Messages>();
		Cursor myCursor = null;
		try {
	    	//open the database
	    	openDatabase();
	    		    			
    		//Condition for IsUnread = true
    		String whereClause = "IsAlertProcessed=? AND IsDeleted<>?";
    		
    		if (isUnread) {
    			whereClause += " AND IsRead=0";
    		}    		
    		
    		// The bound comparison is strict, so with 5000 a message sent at exactly 5000 is left
    		// out; 0 or a negative value disables the filter.
    		if (greaterThanDateTime > 0) {
    			whereClause += " and DateTimeSent>" + Long.toString(greaterThanDateTime);
    		}
    		
    		String[] whereArgs = { Integer.toString(1), Integer.toString(1) };
    		String orderBy = "DateTimeSent DESC";
    		// LIMIT applies after ORDER BY, so the 500 kept are the newest by DateTimeSent.
    		String limit = "500";
    		
    		// A null column list selects every column, so getColumnIndex finds each name read
    		// below.
    		myCursor = database.query("Messages", null, whereClause, whereArgs, null, null, orderBy, limit);
    		
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	Messages message = new Messages();
                	message.MessageID = myCursor.getString(myCursor.getColumnIndex("MessageID")); 
                	message.MessageDate = myCursor.getString(myCursor.getColumnIndex("MessageDate"));
                	message.IsForAll = myCursor.getInt(myCursor.getColumnIndex("IsForAll"));
                	message.Groups = myCursor.getString(myCursor.getColumnIndex("Groups"));
                	message.RelativeIDLevels = myCursor.getString(myCursor.getColumnIndex("RelativeIDLevels"));
                	message.IsForProfileList = myCursor.getInt(myCursor.getColumnIndex("IsForProfileList"));
                	message.IsPersonal = myCursor.getInt(myCursor.getColumnIndex("IsPersonal"));
                	message.DateTimeSent = myCursor.getLong(myCursor.getColumnIndex("DateTimeSent"));
                	message.PostScheduleDateTime = myCursor.getLong(myCursor.getColumnIndex("PostScheduleDateTime"));
                	message.Title = myCursor.getString(myCursor.getColumnIndex("Title"));
                	message.NativeTitle = myCursor.getString(myCursor.getColumnIndex("NativeTitle"));
                	message.Summary = myCursor.getString(myCursor.getColumnIndex("Summary"));
                	message.IsSilent = myCursor.getInt(myCursor.getColumnIndex("IsSilent"));
                	message.IsImportant = myCursor.getInt(myCursor.getColumnIndex("IsImportant"));
                	message.ThumbnailFile = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	message.ContentFile = myCursor.getString(myCursor.getColumnIndex("ContentFile"));
                	message.IsDisplayToUser = myCursor.getInt(myCursor.getColumnIndex("IsDisplayToUser"));
                	message.IsProcessed = myCursor.getInt(myCursor.getColumnIndex("IsProcessed"));
                	message.IsRead = myCursor.getInt(myCursor.getColumnIndex("IsRead"));
                	message.IsAlertProcessed = myCursor.getInt(myCursor.getColumnIndex("IsAlertProcessed"));
                	// MsgImgName is copied from ThumbnailFile and messageType is fixed at 0;
                	// IsWishProcessed is not copied by this reader.
                	message.MsgImgName = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	message.IsDeleted = myCursor.getInt(myCursor.getColumnIndex("IsDeleted"));
                	message.messageType = 0; 
                	message.ShareUrl = myCursor.getString(myCursor.getColumnIndex("ShareUrl"));
                	message.WishID = myCursor.getLong(myCursor.getColumnIndex("WishID"));
                	message.SaveLocal = myCursor.getInt(myCursor.getColumnIndex("SaveLocal"));
                	
                	//add the message object to the complete list
                	messages.add(message);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "getAllMessages" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
		return messages;
	}
	
	/**
	 * Returns displayable messages that have a non-zero WishID and IsWishProcessed=0, mapped with
	 * the same field set as getUnProcessedMessages.
	 */
	public ArrayList<Messages> getUnProcessedWishMessages() {
		ArrayList<Messages> messageList = new ArrayList<Messages>();
	    Cursor myCursor = null;
	    try {
	    	//open the database
	    	openDatabase();
	    	
    		String[] columns = { "MessageID", "MessageDate", "IsForAll", "Groups", "RelativeIDLevels", "IsForProfileList",
    				"IsPersonal", "DateTimeSent", "PostScheduleDateTime", "Title", "NativeTitle", "Summary", "IsSilent", "IsImportant", 
    				"ThumbnailFile", "ContentFile", "IsDisplayToUser", "IsProcessed", "IsRead", "IsAlertProcessed", "IsDeleted", "ShareUrl", "WishID", "IsWishProcessed", "SaveLocal" };
            String selection = "IsWishProcessed=? AND WishID<>? AND IsDisplayToUser=?";            
	    	String[] selectionArgs = { Integer.toString(0), Integer.toString(0), Integer.toString(1)};
	    	myCursor = database.query("Messages", columns, selection, selectionArgs, null, null, null);
	    	if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                	
                	Messages dbMessage = new Messages();
                	dbMessage.MessageID = myCursor.getString(myCursor.getColumnIndex("MessageID")); 
                	dbMessage.MessageDate = myCursor.getString(myCursor.getColumnIndex("MessageDate"));
                	dbMessage.IsForAll = myCursor.getInt(myCursor.getColumnIndex("IsForAll"));
                	dbMessage.Groups = myCursor.getString(myCursor.getColumnIndex("Groups"));
                	dbMessage.RelativeIDLevels = myCursor.getString(myCursor.getColumnIndex("RelativeIDLevels"));
                	dbMessage.IsForProfileList = myCursor.getInt(myCursor.getColumnIndex("IsForProfileList"));
                	dbMessage.IsPersonal = myCursor.getInt(myCursor.getColumnIndex("IsPersonal"));
                	dbMessage.DateTimeSent = myCursor.getLong(myCursor.getColumnIndex("DateTimeSent"));
                	dbMessage.PostScheduleDateTime = myCursor.getLong(myCursor.getColumnIndex("PostScheduleDateTime"));
                	dbMessage.Title = myCursor.getString(myCursor.getColumnIndex("Title"));
                	dbMessage.NativeTitle = myCursor.getString(myCursor.getColumnIndex("NativeTitle"));
                	dbMessage.Summary = myCursor.getString(myCursor.getColumnIndex("Summary"));
                	dbMessage.IsSilent = myCursor.getInt(myCursor.getColumnIndex("IsSilent"));
                	dbMessage.IsImportant = myCursor.getInt(myCursor.getColumnIndex("IsImportant"));
                	dbMessage.ThumbnailFile = myCursor.getString(myCursor.getColumnIndex("ThumbnailFile"));
                	dbMessage.ContentFile = myCursor.getString(myCursor.getColumnIndex("ContentFile"));
                	dbMessage.IsDisplayToUser = myCursor.getInt(myCursor.getColumnIndex("IsDisplayToUser"));
                	dbMessage.IsProcessed = myCursor.getInt(myCursor.getColumnIndex("IsProcessed"));
                	dbMessage.IsRead = myCursor.getInt(myCursor.getColumnIndex("IsRead"));
                	dbMessage.IsAlertProcessed = myCursor.getInt(myCursor.getColumnIndex("IsAlertProcessed"));
                	dbMessage.IsDeleted = myCursor.getInt(myCursor.getColumnIndex("IsDeleted"));
                	dbMessage.ShareUrl = myCursor.getString(myCursor.getColumnIndex("ShareUrl"));
                	dbMessage.WishID = myCursor.getLong(myCursor.getColumnIndex("WishID"));
                	dbMessage.IsWishProcessed = myCursor.getInt(myCursor.getColumnIndex("IsWishProcessed"));
                	dbMessage.SaveLocal = myCursor.getInt(myCursor.getColumnIndex("SaveLocal"));
                	
                	messageList.add(dbMessage);
                	myCursor.moveToNext();
                }
            }
	    } catch (Exception e) {
	    	if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "GetUnProcessedWishMessages" + " error:", e);
	    	}
	    } finally {
	    	if (myCursor != null) {
	    		myCursor.close();
	    	}
	    	//close the database
	    	closeDatabase();
	    }
	    return messageList;
	}
	
	/**
	 * Delete all rows of the tables
	 * 
	 */
	public Boolean deleteAllTables() {
		Boolean isEverythingDeleted = false;		
		try {
	    	//open the database
	    	openDatabase();
	    	
	    	//begin transaction
			beginTransaction();
			
			database.delete("Messages", null, null);
			database.delete("Config", null, null);
			database.delete("Profiles", null, null);
			database.delete("Groups", null, null);
			database.delete("Thumbnails", null, null);			
			database.delete("MessageImageUpload", null, null);
			database.delete("CTAds", null, null);
			
			//commit transaction
			commitTransaction();			
			
			isEverythingDeleted = true;
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
	    		AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "DB " + "deleteAllTables" + " error:", e);
	    	}
		} finally {
			//close the database
			closeDatabase();
		}
		return isEverythingDeleted;
	}
	
	/**
	 * Begin Transaction
	 */
	public void beginTransaction() {
		 database.beginTransaction();       
	 }
	 
	 /**
	  * Commit Transaction
	  */
	 public void commitTransaction() {
	     database.setTransactionSuccessful();
	     database.endTransaction();
	 }
	
	
}
