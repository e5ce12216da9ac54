/*
 * Serves as both the profile record and a process-wide holder for the current profile. shared()
 * creates one instance and fills its cached profile from DbManager. The insert and update methods
 * replace that cache and then write the given profile to DbManager, and getProfile reloads from
 * DbManager whenever the cache is null, as after removeProfileInstance.
 */
package com.miraren.kdovp.models;

import com.miraren.vvpoll.DbManager;

public class Profiles {

    public static Profiles instance = null;
    //region Profiles columns' variables
    public long ClientID				= 0;
    public long ProfileID				= 0;
    public String Name					= "";
    public String Gender				= "";
    public boolean IsAlive				= false;
    public boolean IsActive				= false;
    public String Suburb				= "";
    public String Village = "";
    public String MaritalStatus = "";
    public long ServerID = 0;
    public String RelativeProfileIDs			= "";
    public long 	OldMsgChecked = 0;
    public long 	TableCleanUpCheck = 0;
    public long		ConfigUpdateCheck = 0;
    public long		TagsUpdateCheck = 0;
    public long		RelativesProfilesCheck = 0;
    public long		ProfilesUpdateCheck = 0;
    public long		CleanUpStartTime = 0;
    public long		AppUpdateCheck = 0;
    public long		LastAdvtDisplay = 0;
    //endregion

    public double CurrentAppVersion = 0;

    //region Variables related to Image
    public String ImageURL = "";
    public String OriginalImageURL = "";
    //endregion

    public String VPLanguage = "";

    //region Variables used during running app
    private Profiles profile = null;
    //endregion

    public Profiles() {
    }

    /**
     * Overwrites the cache with whatever DbManager returns; getProfile retries this whenever the
     * cached value is null.
     */
    private void buildCache() {
        profile = DbManager.getInstance().getProfile();
    }

    /**
     * The database read happens only here, when the instance is first created; later calls return
     * the same object.
     */
    public static Profiles shared() {
        if (instance == null) {
            instance = new Profiles();
            instance.buildCache();
        }

        return instance;
    }

    /**
     * The cache is updated before the DbManager call, so it holds the new profile even if that
     * call throws.
     */
    public void InsertProfile(Profiles Profile) {
        profile = Profile;
        com.miraren.vvpoll.DbManager.getInstance().insertProfile(profile);
    }

    public void UpdateBasicProfile(Profiles Profile) {
        profile = Profile;
        com.miraren.vvpoll.DbManager.getInstance().updateBasicProfile(profile);
    }

    public void UpdateProfile(Profiles Profile) {
        profile = Profile;
        com.miraren.vvpoll.DbManager.getInstance().updateProfile(profile);
    }

    public Profiles getProfile() {
        if(profile == null)
            buildCache();

        return profile;
    }

    public void removeProfileInstance() {
        profile = null;
    }
}
