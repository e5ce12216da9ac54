package com.miraren.kdovp.models;

/**
 * One ad slot configuration (banner, interstitial or native), one row of the CTAds table: the
 * fields map 1:1 onto its columns (DbManager insertAds/updateAds/getAdvtByType) and are filled
 * from the ad config JSON by MessageLoader.
 */
public class CTAds {
    public String AdType = "";
    public String AdSlots = "";
    public String AdID = "";
    public String InMobiPropertyID = "";
    public String FaceBookPlacementID = "";
    public String FlurryAdSpaceCode = "";
    public String InboxPosition = "";
    public String MessagePosition = "";
    public String OtherPosition = "";
    public String ProfilePosition = "";
    public String PhotoPosition = "";
    public String RelationPosition = "";
    public String TreePosition = "";
    public String EditProfilePosition = "";
    public String DirectoryPosition = "";
    public String FaceBookInbox = "";
    public String FaceBookMessage = "";
    public String SwipeAdSlots = "";
    public String InboxAdSlots = "";
    public String AdmobNativeContentLarge = "";
    public String AdmobNativeContentSmall = "";
    public String AdmobNativeInstallLarge = "";
    public String AdmobNativeInstallSmall = "";
    public String AdmobNativeSmall = "";
    public String AdmobNativeMedium = "";
    public String AdmobNativeLarge = "";
    public String NativeInboxAdSlots = "";
    public String NativeSwipeAdSlots = "";
    public int InMobiPercentage = 0;
    public int FaceBookPercentage = 0;
    public int AdsInterval = 0;
    public int AndroidMinAPI = 0;
    public int showAd = 0;
    public int AdmobShownCnt = 0;
    public long LastAdDisplay = 0L;

    public CTAds() {
    }
}
