package com.miraren.vvpoll;

import android.content.Context;
import android.os.AsyncTask;

import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.ServerRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the on-device cache folder and the files to cache at startup, and prunes the folder at
 * most once a day.
 */
public class CacheManager {
    private Context context;
    private Marker host;
    private File cacheDirectory;

    public CacheManager(Context context){
        this.context = context;
        // All cached files live in the ct_data_vol folder inside the data directory.
        cacheDirectory = new File(resolveDataDirectory(context), "ct_data_vol");
        this.bindHost(this.context);
    }

    /**
     * get directory where cached data is stored
     * @param context   Context object
     * @return  File object
     */
    private File resolveDataDirectory(final Context context){
        try {
            // Relative path shaped like <app_name>/files/ passed to the data-directory lookup.
            final String filesDir = context.getResources().getString(R.string.app_name)+
                    File.separator+"files"+File.separator;

            //data folder where cache directory is resided
            File dataDir;
            String dataPath = CTFileUtils.getDataDirectory(context, filesDir);
            dataDir = dataPath != null ? new File(dataPath) : null;

            //fall back to the cache dir if no data directory is available
            if (dataDir == null) dataDir = context.getCacheDir();

            return dataDir;
        } catch (Exception e){
            return context.getCacheDir();
        }

    }

    /**
     * get file to store cached data
     * @param url   string value of url
     * @return  File object
     */
    private File getCacheFile(String url) {
        // The file name is a hash of the URL, so the same URL always maps to the same file.
        return new File(this.cacheDirectory, AppUtils.hashedFileName(url));
    }

    /**
     * binds context to marker
     * @param context   Context object
     */
    private void bindHost(final Context context){
        try {
            // host stays null when the context does not implement Marker.
            this.host = (Marker) context;
        } catch (ClassCastException e) {
            //not implementing interface
        }
    }

    /**
     * gets image urls associated with messages
     * @return  arraylist of string objects containing urls
     */
    private ArrayList<String> getMessageImageUrls() {
        ArrayList<String> tempUrls = new ArrayList<>();
        ArrayList<Messages> msgs;
        String imgUrl;

        try{
            DbManager dbManager = DbManager.getInstance();

            //retrieves all messages
            msgs = dbManager.getAllMessages(false, 0L);

            //send 10 urls to be cached
            for (int i=0;i<(msgs.size()<10 ? msgs.size():10);i++) {
                Messages msg = msgs.get(i);
                if (msg.getThumbnailFile().length() > 0) {
                    //set image url of the messages
                    imgUrl = ConfigManager.shared().getIndexPath()
                            + "Thumbnails125/"
                            + msg.getThumbnailFile();
                    tempUrls.add(imgUrl);
                }
            }
        } catch (Exception error) {
            AppUtils.logError(this.context, CacheManager.class.getName()+" getMessageImgUrlsOnCacheInit error :", error);
        }

        return tempUrls;
    }

    /**
     * gets profile urls associated with profile
     * @return  arraylist of string objects containing urls
     */
    private ArrayList<String> getProfileUrls() {
        ArrayList<String> tempUrls = new ArrayList<>();
        Profiles profile;

        try {
            profile = Profiles.shared().getProfile();

            if (profile != null) {
                if (profile.ImageURL != null && profile.ImageURL.length() != 0) {
                    tempUrls.add(profile.ImageURL);
                }

                // A ProfileID of 0 means no API URLs are added; only the image URL, if any, is
                // included.
                if (profile.ProfileID != 0) {
                    // myprofile
                    Map<String,String> queryParams = new HashMap<>();
                    queryParams.put("f", "GetBasicProfile");
                    queryParams.put("ProfileID", String.valueOf(profile.ProfileID));
                    String url =  new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(),queryParams,null).getUrl();
                    tempUrls.add(url);

                    // mult profile
                    queryParams.clear();
                    queryParams.put("f", "GetFamilyMembers");
                    queryParams.put("ProfileID", String.valueOf(profile.ProfileID));
                    url =  new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(),queryParams,null).getUrl();
                    tempUrls.add(url);

                    // relation length
                    queryParams.remove("f");queryParams.remove("ProfileID");
                    queryParams.put("f", "GetRelationLength");
                    queryParams.put("FromProfileID", String.valueOf(profile.ProfileID));
                    queryParams.put("ToProfileID", String.valueOf(profile.ProfileID));
                    url =  new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(),queryParams,null).getUrl();
                    tempUrls.add(url);
                }
            }
        } catch (Exception error) {
            AppUtils.logError(this.context, CacheManager.class.getName()+" getProfileUrlsOnCacheInit error :", error);
        }
        return tempUrls;
    }

    /**
     * generates an array of files to cache from the urls associated with messages and profile
     * @return  file object array
     */
    File[] getFilesToCache() {
        // On any failure the result is an empty array, never null.
        File[] files;          //set of files used for the cache at time of app init
        ArrayList<String> tempUrls = new ArrayList<>();//urls to cache at the time of init

        try {

            //add file urls of images of messages
            tempUrls.addAll(this.getMessageImageUrls());

            //add urls related to the profile
            tempUrls.addAll(this.getProfileUrls());


            //create file item
            files = new File[tempUrls.size()];
            for (int i=0;i<tempUrls.size(); i++){
                files[i] = this.getCacheFile(tempUrls.get(i));
            }
        } catch (Exception error) {
            AppUtils.logError(this.context, CacheManager.class.getName()+" getFileToCacheOnAppInit error :", error);
            files = new File[0];
        }

        return files;
    }

    /**
     * returns directory in which files on app init are to be cached
     * @return  File object
     */
    public File getCacheDirectory() {
        return this.cacheDirectory;
    }

    /**
     * prunes the cache directory at most once a day
     */
    public void pruneCache(){
        try{
            //perform cache clean up on a daily basis
            if (VVPollApp.getInstance().getPrefLong3("CTCacheClean") != AppUtils.truncateToDayStart(Calendar.getInstance())) {

                //check network state before cache clean up
                if (AppUtils.isNetworkConnected()) {
                    new PruneCacheTask(this.context, this.cacheDirectory).execute();
                }

                // The day is stored even when offline and no pruning ran, so that day is skipped.
                VVPollApp.getInstance().setPrefLong3("CTCacheClean",
                        AppUtils.truncateToDayStart(Calendar.getInstance()));
            }
        }catch (Exception e){
            AppUtils.logGlobalError("CTVolleyCache pruneCache error:" , e);
        }

    }

    /**
     * task to prune cache from the cache directory
     */
    private static class PruneCacheTask extends AsyncTask<Void,Void,Void> {
        /**
         * Weak references let the context be collected while the task is pending; if either one is
         * gone, no pruning happens.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<File> cacheDirRef;

        PruneCacheTask(final Context context, final File cacheDir) {
            contextRef = new WeakReference<>(context);
            cacheDirRef = new WeakReference<>(cacheDir);
        }

        /**
         * prune cache in background thread
         * @param params    array of void
         */
        @Override
        protected Void doInBackground(Void... params) {
            Context context;
            File cacheDir;

            try {
                if ((context = contextRef.get()) != null && (cacheDir = cacheDirRef.get()) != null) {
                    CTFileUtils.pruneCTCache(context,cacheDir);
                }
            } catch (Exception error){
                AppUtils.logGlobalError("pruneCacheTask doInBackground  error :", error);
            }

            return null;
        }

        /**
         * called on completion of pruning
         * @param result  void value to trigger method
         */
        @Override
        protected void onPostExecute(Void result){
        }
    }
}
