/*
 * Defines dozens of plain data holders as non-static inner classes of one outer class, each made
 * of public mutable fields with starting values and no behaviour. Most carry a Status int plus
 * Message and Navigation strings, with payload fields beside them. Several nest others:
 * ChangeRequestJson inside two responses, EditProfile inside LoadEditProfileResponse, and
 * alternating Child and SpouseChildren lists that form a tree under TreeJsonResponse. Because the
 * classes are inner, creating one with new needs an enclosing GetJSONResponseHelper instance; the
 * nested field initializers get it implicitly from their own outer reference. Nothing is
 * validated, and callers read and write fields directly.
 */
package com.miraren.kdovp.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields or methods of its own; an instance serves only as the enclosing object that each
 * inner class below needs at construction.
 */
public class GetJSONResponseHelper {


    /**
     * The Status, Message and Navigation trio recurs in most classes below, but the starting
     * values differ: Status is 0 except in GetAdvtTargetingInfoResponse and AddInTreeResponse,
     * where it is 1, and Navigation is "" except for "KeepSame" in three classes and "Inbox" in
     * LoginResponse and GenericErrorResponse.
     */
    public class ForgotPasswordResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    /**
     * GetChangeRequestStatusResponse has a field with this same name, but that field is a
     * List<String>, not a list of this type. ProfileIDs is a single String, not a list.
     */
    public class ChangeRequestStatuses {
        public long ChangeRequestID = 0;
        public String ProfileIDs = "";
    }

    public class GetChangeRequestStatusResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "KeepSame";
        public List<String> ChangeRequestStatuses = new ArrayList<String>();
    }

    public class PrefillChangeRequestResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        /**
         * Starts as a fresh, non-null ChangeRequestJson built with this response's enclosing
         * instance, so reading CR on a new object needs no null check.
         */
        public ChangeRequestJson CR = new ChangeRequestJson();
    }

    public class GetChangeRequestProfilesListResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "KeepSame";

        /**
         * NameIDs and FemaleNameIDs are separate lists that both start empty; filling one does not
         * touch the other.
         */
        public List<NameIDPair> NameIDs = new ArrayList<NameIDPair>();
        public List<NameIDPair> FemaleNameIDs = new ArrayList<NameIDPair>();
    }

    /**
     * Its only constructor takes both values, so unlike most classes here it cannot be created
     * without arguments. ID is a String, while profile IDs elsewhere are long.
     */
    public class NameIDPair {
        public String Name;
        public String ID;

        public NameIDPair(String name, String id) {
            this.Name = name;
            this.ID = id;
        }
    }

    /**
     * Fields down to Speciality start as "", 0, false or -1. The last seven have no initializer,
     * so BirthTime, Birthdate, DeathDate, DivorcedDate, Gender and MarriageDate start null and
     * SubmittedByProfileID starts at 0.
     */
    public class ChangeRequestJson {
        public long ChangeRequestID = 0;
        public String RequestType = "";
        public String Status = "";
        public String SupprotingDoc = "";
        public String SubmittedByCell = "";
        public long ReqProfileID = 0;
        public String FirstName = "";
        public String GujaratiName = "";
        public String AliasName = "";
        public String FamilyIdentityName = "";
        public String ImageName = "";
        public String OtherLastName = "";
        public String EducationCompleted = "";
        public String MediumOfSchool = "";
        public long BLID = 0;
        public String EstablishmentName = "";
        public String NatureOfBusiness = "";
        public String OfficeNo = "";
        public String WingNo = "";
        public String FloorNo = "";
        public String PlotNo = "";
        public String MunicipalOfficeNo = "";
        public String BuildingName = "";
        public String StreetAddress = "";
        public String LandMark = "";
        public String Area = "";
        public String Suburb = "";
        public String City = "";
        public String PinCode = "";
        public String Taluka = "";
        public String District = "";
        public String State = "";
        public String Country = "";
        /**
         * Each Show flag is a separate boolean next to a contact value and starts false. Their
         * order is not uniform: ShowBusinessPhone comes before its value, while ShowBusinessMobile
         * comes after.
         */
        public boolean ShowBusinessPhone = false;
        public String BusinessPhone = "";
        public String BusinessMobile = "";
        public boolean ShowBusinessMobile = false;
        public String BusinessMobile1 = "";
        public boolean ShowBusinessMobile1 = false;
        public String FaxNo = "";
        public boolean ShowFaxNo = false;
        public String OfficeEmail = "";
        public boolean ShowOfficeEmail = false;
        public String OfficeWebsite = "";
        public boolean ShowOfficeWebsite = false;
        public String WorkRole = "";
        public String DoPartTime = "";
        public String PTNatureOfBusiness = "";
        public String PTTime = "";
        public String DoFromHome = "";
        public String FHNatureOfBusiness = "";
        public String FHTime = "";
        public String BusinessVyavasay = "";
        public String Mobile1 = "";
        /**
         * ShowCellPhone and ShowCellPhone1 follow Mobile1 and Mobile2, whose names do not match
         * theirs.
         */
        public boolean ShowCellPhone = false;
        public String Mobile2 = "";
        public boolean ShowCellPhone1 = false;
        public String PersonalEmail = "";
        public boolean ShowEmail = false;
        public String PersonalWebsite = "";
        public boolean ShowWebsite = false;
        public String HOFName = "";
        public String FamilyMembers = "";
        public String Detail = "";
        public String HomeSTD1 = "";
        public String HomePhone1 = "";
        public String HomeSTD2 = "";
        public String HomePhone2 = "";
        public String HomeMobile1 = "";
        public String HomeMobile2 = "";
        public String BabyName = "";
        public long FatherProfileID = 0;
        public long MotherProfileID = 0;
        public boolean ShowInMatrimony = false;
        public String Kundli = "";
        public String Mangal = "";
        public String Shani = "";
        /**
         * Height and Weight start at -1, while EditProfile's Height and Weight have no initializer
         * and start at 0, so new instances of the two classes disagree for the same quantity.
         */
        public int Height = -1;
        public int Weight = -1;
        public String BirthPlace = "";
        public long HusbandProfileID = 0;
        public String HusbandName = "";
        public long WifeProfileID = 0;
        public String WifeName = "";
        public String HusbandFatherName = "";
        public String HusbandGFName = "";
        public String HusbandSurname = "";
        public String  HusbandCaste= "";
        public String HusbandReligion = "";
        public String HusbandVillage = "";
        public String  WifeFatherName= "";
        public String  WifeGFName= "";
        public String  WifeSurname = "";
        public String WifeCaste = "";
        public String WifeReligion = "";
        public String WifeVillage = "";
        public String DeathReason = "";
        public String OtherInfo = "";
        public String Hobby = "";
        public String ProfessionalHobby = "";
        public String Speciality = "";
        /**
         * These have no initializer, so code that calls methods on them must allow for null,
         * unlike the "" strings above.
         */
        public String BirthTime;
        public String Birthdate;
        public String DeathDate;
        public String DivorcedDate;
        public String Gender;
        public String MarriageDate;
        public long SubmittedByProfileID;
    }

    /**
     * Has the same fields and starting values as PrefillChangeRequestResponse, but the two are
     * distinct types, so an instance of one cannot be assigned to a variable of the other.
     */
    public class GetChangeRequestResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public ChangeRequestJson CR = new ChangeRequestJson();
    }

    public class UserRegistrationResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    public class SubmitChangeRequestResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public long ChangeRequestID = 0;
    }

    public class GetMyChangeRequestsResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public List<ChangeRequestListItem> CRList = new ArrayList<ChangeRequestListItem>();
    }

    /**
     * WhenSubmitted is held as a String, not a date type, so any ordering by time depends on how
     * that text is parsed.
     */
    public class ChangeRequestListItem {
        public long ID = 0;
        public String Type = "";
        public String Status = "";
        public String WhenSubmitted = "";
        public String ForPersonName = "";
        public String ForPersonImage = "";
        public String Comments = "";
    }

    public class GetCommunityLastNamesResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public List<String> LastNames = new ArrayList<String>();
    }

    public class GetAutoStartHelpResponse {
        public String ThumbnailUrl = "";
        public String Title = "";
        public String NativeTitle = "";
        public String MessageUrl = "";
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    /**
     * Reuses the Wisher element type that GetWishersResponse and GetAllWishersPageResponse also
     * use.
     */
    public class GetRespondersResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public List<Wisher> RespondersList = new ArrayList<Wisher>();
    }

    public class GetWishersResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        /**
         * Three independent lists of the same type; AllWishersLatestPage sits beside NumberOfPages
         * and Count, which stay 0 until set.
         */
        public List<Wisher> MyFamilyWishers = new ArrayList<Wisher>();
        public List<Wisher> SubjectFamilyWishers = new ArrayList<Wisher>();
        public List<Wisher> AllWishersLatestPage = new ArrayList<Wisher>();
        public int NumberOfPages = 0;
        public int Count = 0;
    }

    public class GetAllWishersPageResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public List<Wisher> AllWishersPage = new ArrayList<Wisher>();
    }

    public class GetWishStatusSingleResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public WishStatusResponseItem WishStatusItem = new WishStatusResponseItem();
        /**
         * Starts true, unlike most booleans in these classes, which start false.
         */
        public boolean IsWishEnabled = true;
    }

    public class WishStatusResponseItem {
        public long WishID = 0;
        public String MyWishTimeUtc = "";
        /**
         * Holds the enum's int value, not the enum constant, so reading it back requires the same
         * getValue mapping that CTWish defines.
         */
        public int WishStatus = CTWish.WishStatusEnum.Unknown.getValue();
        public int Count = 0;
        public boolean IsCountHidden = false;
        public boolean IsWisherHidden = false;
        public String Type = "";
        public String LatestWisherPhotoUrl = "";
        public String LatestResponderPhotoUrl = "";
    }

    public class PrepareForMissCallResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public String MissCallNumber = "";
    }

    /**
     * IsAlive starts true and IsActive false, while ImageUrl, PersonName and SecondLine have no
     * initializer and start null.
     */
    public class FastSearchProfile {
        public String ImageUrl;
        public boolean IsActive = false;
        public boolean IsAlive = true;
        public String PersonName;
        public long ProfileID;
        public String SecondLine;
    }

    public class GetFastSearchResultResponse {
        public ArrayList<FastSearchProfile> Profiles = new ArrayList();
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    /**
     * A new instance already carries usable settings: IsMissCallLogin and IsOfficialSurname are
     * true, IsGotraInRegRequest false, SubCasteLabel "SubCaste" and MissCallWaitSeconds 5.
     */
    public class GetUIConfigResponse {
        public boolean IsMissCallLogin = true;
        public boolean IsOfficialSurname = true;
        public boolean IsGotraInRegRequest = false;
        public String SubCasteLabel = "SubCaste";
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public int MissCallWaitSeconds = 5;
    }


    public class GetMatrimonyCountResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public int Count = 0;
    }

    /**
     * ID is an int here, while most other IDs in these classes are long.
     */
    public class GetCommunityInfoResponse {
        public int ID = 0;
        public String Name = "";
        public String NativeName = "";
        public String BasePath = "";
        public String LogoImage = "";

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";

    }

    /**
     * The only class whose Message starts non-empty. With Status 1, Message "Success", Navigation
     * "KeepSame" and filled targeting values, a new instance reads as a complete success even when
     * nothing has been assigned.
     */
    public class GetAdvtTargetingInfoResponse {
        public int Status = 1;

        public String Message = "Success";
        public String Navigation = "KeepSame";

        public String Gender = "F";
        public String BirthDate = "";
        public boolean InMobiHasChildren = true;
        public String InMobiMaritalStatus = "relationship";
        /**
         * A single comma-separated string. Splitting on "," gives five keywords, and
         * InMobiInterests gives four the same way.
         */
        public String AdMobKeyWords = "Hindu,Jain,Medicine,Matrimony,Senior";
        public String InMobiLanguage = "guj";
        public String InMobiInterests = "Business,Travel,Shopping,Fashion";

    }

    /**
     * Has no Message or Navigation. All three flags start false.
     */
    public class IsAdFreeResponse {
        public int Status = 0;
        public boolean ShowBannerAdvt = false;
        public boolean ShowFullScreenAdvt = false;
        public boolean ShowMiraRenAdvt = false;
    }

    public class AddRemoveMatrimonyListResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
    }


    public class VoteMember1Response {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";

    }

    public class Vote1Response {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    /**
     * Has no Status trio. spcount starts at 0, both lists start empty, and IsFatherProfileID
     * starts false.
     */
    public class TreeAddOptions {
        public long ProfileID = 0;
        public String FirstName = "";
        public String LastName = "";
        public String Gender = "";
        public String Image = "";
        public boolean IsFatherProfileID = false;
        public int spcount = 0;

        /**
         * Elements are boxed Long, so an entry can be null, unlike the primitive long ProfileID.
         */
        public ArrayList<Long> AllSiblingProfileIDs = new ArrayList<Long>();
        public ArrayList<Long> AllStepSpouseProfileIDs = new ArrayList<Long>();

    }


    public class LogOutResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    /**
     * Three strings with no Status field.
     */
    public class PinInfoResponse {
        public String Image = "";
        public String PhoneNumber = "";
        public String KeyWord = "";
    }


    /**
     * DateString is text with no Navigation beside it, so parsing it into a date is left to the
     * caller.
     */
    public class GetUTCDateResponse {
        public int Status = 0;
        public String Message = "";
        public String DateString = "";
    }

    public class MessagePhotoUploadResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    public class MessageRequestResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public long MessageRequestID = 0;
    }


    public class NewCommunitySuggestionResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }


    public class SearchProfile {
        public String Name = "";
        public long ProfileID = 0;
        public String Village = "";
        public String Area = "";
    }


    public class SearchResponse {
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public ArrayList<SearchProfile> Profiles = new ArrayList<SearchProfile>();
    }


    public class RemoveBusinessLogoResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }


    /**
     * Status starts at 1, unlike most responses here. ProfileID and SpouseProfileID stay 0 until
     * set.
     */
    public class AddInTreeResponse {

        public int Status = 1;
        public String Message = "";
        public String Navigation = "";
        public long ProfileID = 0;
        public long SpouseProfileID = 0;
    }


    public class GetContactNumbersResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
        /**
         * Field is a Name/Value pair of strings. The same type also backs
         * GetTreeBasicProfileResponse.Fields and Section.Fields.
         */
        public ArrayList<Field> ContactNumbers = new ArrayList<>();
    }

    /**
     * Forms the tree together with Child: a Child holds a list of SpouseChildren, and each of
     * those holds a list of Child, so the levels alternate. Both lists and Image start null, and
     * IsActive and IsAlive start false, so code that walks the tree must check each list for null
     * before it goes down.
     */
    public class SpouseChildren {
        public List<Child> Children;
        public String Image;
        public boolean IsActive;
        public boolean IsAlive;
        public long ProfileID = 0;
        public String FirstName = "";
        public String LastName = "";
        public long FatherProfileID = 0;
        public String Gender = "";
        /**
         * level and Text are transient, so they are left out of the serialized form and start at 0
         * and "" on every new object.
         */
        public transient int level = 0;
        public transient String Text = "";
    }

    public class Child {
        public String Image;
        public boolean IsActive;
        public boolean IsAlive;
        /**
         * The field has the same name as its element type. Java keeps field names and type names
         * apart, so both resolve; the same holds for TreeJsonResponse.Child.
         */
        public List<SpouseChildren> SpouseChildren;
        public long ProfileID = 0;
        public String FirstName = "";
        public String LastName = "";
        public long FatherProfileID = 0;
        public String Gender = "";
        /**
         * Same transient pair as in SpouseChildren: both are left out of the serialized form.
         */
        public transient int level = 0;
        public transient String Text = "";
    }

    public class TreeJsonResponse {


        public int Status = 0;
        public String Message = "";
        public String Navigation = "";

        public String Title = "";
        public String TitleEnglish = "";
        /**
         * The root Child starts non-null, but its SpouseChildren list starts null, so a new
         * response is a single node with no branches.
         */
        public Child Child = new Child();
    }

    public class GetTreeBasicProfileResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public ArrayList<Field> Fields = new ArrayList<>();

    }


    public class UpdateTagsResponse {

        public int Status = 0;
        public String Message = "";
    }

    /**
     * Unlike UpdateTagsResponse, it carries a Tags list that starts empty.
     */
    public class AssociateResponse {

        public int Status = 0;
        public String Message = "";
        public ArrayList<String> Tags = new ArrayList<>();
    }

    /**
     * Has no Navigation; ServerID is a String that starts "".
     */
    public class RegisterResponse {

        public int Status = 0;
        public String Message = "";
        public String ServerID = "";

    }

    public class RemoveProfilePhotoResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }


    public class UploadBusinessLogoResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
        public String NewLogoURL = "";
    }

    public class SaveProfileResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }


    /**
     * All four values, including Year, are strings that start "". The explicit no-argument
     * constructor is the class's only constructor.
     */
    public class Degree {

        public Degree() {
        }

        public String Level = "";
        public String Specialization = "";
        public String College = "";
        public String Year = "";
    }

    /**
     * Degrees starts empty and is not null, so you can add to it at once.
     */
    public class EducationDetail {
        public List<Degree> Degrees = new ArrayList<>();
    }


    /**
     * Fields before AboutMe start at "", 0 or false. From AboutMe on there is no initializer: the
     * strings and EducationDetail start null, Height and Weight start at 0, IsAlive starts false,
     * and the char Gender starts as the null character.
     */
    public class EditProfile {
        public EditProfile() {
        }

        public String Village = "";
        public String Suburb = "";
        public String City = "";
        public String State = "";
        public String Country = "";
        public String EmailAddress = "";
        public String HomePhone = "";
        public String CellPhone = "";
        public String CellPhone1 = "";
        public String StreetAddress = "";
        public long ProfileID = 0;
        public String Website = "";
        public String Gotra = "";
        public String SubCaste = "";
        public boolean HideMatrimony=false;

        public String WorkLandLine1 = "";
        public String WorkLandLine2 = "";
        public String WorkMobile1 = "";
        public String WorkMobile2 = "";
        public String BusinessType="";
        public String BusinessSubTypes="";
        public String LogoImageName = "";

        /**
         * Spouses use three fixed numbered slots, each an ID, a marriage date and a name, not a
         * list; a fourth spouse would need new fields.
         */
        public long SpouseID1 = 0;
        public String MarriageDate1 = "";
        public String SpouseName1 = "";
        public long SpouseID2 = 0;
        public String MarriageDate2 = "";
        public String SpouseName2 = "";
        public long SpouseID3 = 0;
        public String MarriageDate3 = "";
        public String SpouseName3 = "";

        public String CUGNumber="";
        public boolean IsPremium = false;


        public String AboutMe;
        public String BirthDate;
        public String BloodGroup;
        public String DeathDate;
        public String Education;
        /**
         * Starts null, so EducationDetail.Degrees cannot be reached until an EducationDetail is
         * assigned.
         */
        public EducationDetail EducationDetail;
        public String EducationNote;
        public String EstablishmentName;
        public String FirstName;
        /**
         * A char here, while Gender is a String in every other class.
         */
        public char Gender;
        public int Height;
        public boolean IsAlive;
        public String LastName;
        public String MaritalStatus;
        public String Occupation;
        public String OccupationSpecialization;
        public String OccupationSuburb;
        public String OtherLastName;
        public String Religion;
        public int Weight;
        public String WorkTitle;
        public String ZipCode;


    }

    public class LoadEditProfileResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        /**
         * EP starts as a non-null EditProfile, but its own fields from AboutMe on are still null
         * or 0.
         */
        public EditProfile EP = new EditProfile();

    }

    public class ChangePasswordResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
    }

    public class GetLoginTokenForRegRequestResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public String LoginToken = "";
        public long ProfileID = 0;
    }

    /**
     * CanSubmitNewMessage starts false. TransferToCommunityID is an int and the other IDs are
     * long.
     */
    public class GetRegStatusResponse {
        public boolean CanSubmitNewMessage = false;
        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public String RegStatus = "";
        public long RegRequestID = 0;
        public long ProfileID = 0;
        public int TransferToCommunityID = 0;
    }

    /**
     * Status and IsSuccess are independent fields. Both start as failure values, 0 and false, and
     * neither is derived from the other.
     */
    public class LoginResponse {

        public int Status = 0;
        public String Message = "";
        public String Navigation = "Inbox";

        public boolean IsSuccess = false;
        public boolean IsTempPassword = false;

        //reg request summary for the user
        public String RegRequestStatus = "";
        public long RegRequestID = 0;

        /**
         * The identity fields start at 0 and "" and keep those values until a successful login
         * assigns them.
         */
        public long OwnProfileID = 0;
        public String Name = "";
        public String ImageURL = "";
        public String AuthenticationToken = "";

    }

    public class GetRegRequestSummaryResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
        public long ID = 0;
        public long ProfileID = 0;
        public String PersonName = "";
        public String ImageName = "";
        public String DateSubmitted = "";
        public String RegStatus = "";
        public String Comments = "";

    }

    /**
     * Every field, including CommunityID and the date parts, is a String that starts "".
     */
    public class NewRegSerializable {

        public NewRegSerializable() {
        }

        public String PhotoURL = "";
        public String CommunityID = "";
        public String LoginToken = "";

        public String Gender = "";
        public String MaritalStatus = "";
        public String FirstName = "";
        public String FamilySurname = "";
        public String OfficialSurname = "";

        /**
         * A date is stored as three separate strings, such as BirthDay, BirthMonth and BirthYear,
         * so building a date means combining and parsing all three.
         */
        public String BirthDay = "";
        public String BirthMonth = "";
        public String BirthYear = "";

        public String MarriageDay = "";
        public String MarriageMonth = "";
        public String MarriageYear = "";
        public String SubCaste = "";
        public String Village = "";
        public String CellNumber = "";
        public String CurrentArea = "";
        public String CurrentCity = "";

        public String BloodGroup = "";
        public String EducationLevel = "";
        public String EducationSpecialization = "";
        public String Occupation = "";
        public String OccupationOther = "";

        public String MotherName = "";
        public String MotherFatherName = "";
        public String MotherMotherName = "";
        public String MotherFatherSurname = "";
        public String MotherFatherVillage = "";

        public String FatherName = "";
        public String FatherFatherName = "";
        public String FatherMotherName = "";

        public String WifeName = "";
        public String WifeFatherName = "";
        public String WifeMotherName = "";
        public String WifeFatherSurname = "";
        public String WifeFatherVillage = "";

        public String FatherLastName = "";
        public String FatherNativePlace = "";

        public String HusbandName = "";
        public String HusbandFatherName = "";
        public String HusbandMotherName = "";

        public String Gotra = "";

        public String FatherGotra = "";
        public String MotherFatherGotra = "";
        public String WifeFatherGotra = "";
    }

    public class GetRegRequestFormResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
        /**
         * Starts as a non-null form whose fields are all "".
         */
        public NewRegSerializable RegRequestForm = new NewRegSerializable();

    }


    public class SubmitNewRegResponse {

        public int Status = 0;

        public String Message = "";
        public String Navigation = "";
        public long RegRequestID = 0;
        public String RegStatus = "";
    }


    /**
     * Has no Message field. Its text is in GenericErrorMessage, which starts as "Internal Error",
     * and Navigation starts as "Inbox".
     */
    public class GenericErrorResponse {

        public int Status = 0;
        public String Navigation = "Inbox";
        public String GenericErrorMessage = "Internal Error";
    }

    /**
     * Holds a From and a To set of ID, image and name, plus TotalPaths and Level counts, all
     * starting at 0 or "".
     */
    public class GetRelationLengthResponse {


        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public int TotalPaths = 0;
        public long ToProfileID = 0;
        public String ToImage = "";
        public String ToName = "";
        public int Level = 0;
        public long FromProfileID = 0;
        public String FromImage = "";
        public String FromName = "";
    }

    /**
     * The constructor is package-private, so only code in this package can create instances with
     * new. IsAlive and IsActive are ints that start at 1 and 0, not booleans.
     */
    public class FamilyRelative {
        FamilyRelative() {
        }

        public String Relation = "";
        public String Name = "";
        public long ProfileID = 0;
        public String Area = "";
        public String Photo = "";
        /**
         * Being an int, it is tested by comparing with a number, such as IsAlive == 1.
         */
        public int IsAlive = 1;
        public int IsActive = 0;

    }

    public class GetFamilyMembersResponse {

        GetFamilyMembersResponse() {
        }

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public ArrayList<FamilyRelative> FamilyMembers = new ArrayList<>();
    }

    /**
     * One step of a relation path. The constructor is package-private, and all fields start at ""
     * or 0.
     */
    public class PathPart {
        PathPart() {
        }

        public String Relation = "";
        public long ProfileID = 0;
        public String Image = "";
        public String Name = "";
    }


    /**
     * PathParts is non-null once constructed. An ArrayList keeps insertion order, so the parts
     * read back in the order they were added.
     */
    public class RelationPath {
        RelationPath() {
            PathParts = new ArrayList<PathPart>();
        }

        public ArrayList<PathPart> PathParts = new ArrayList<>();
    }

    /**
     * Paths is a list of RelationPath, and each of those is a list of PathPart, so a response can
     * carry several paths of different lengths.
     */
    public class GetRelationPathResponse {

        GetRelationPathResponse() {
        }

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public ArrayList<RelationPath> Paths = new ArrayList<>();
    }

    /**
     * Both fields have no initializer and start null. FullProfile.Sections is also null, so
     * GetFullProfileResponse.FP is non-null while FP.Sections is not.
     */
    public class Section {
        public List<Field> Fields;
        public String SectionName;
    }

    /**
     * The constructor is package-private, so only code in this package can create a Field with
     * new.
     */
    public class Field {
        Field() {
        }

        public String Name = "";
        public String Value = "";
    }

    public class FullProfile {
        public ArrayList<Section> Sections;
    }

    public class GetFullProfileResponse {
        GetFullProfileResponse() {
        }

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public FullProfile FP = new FullProfile();
    }

    /**
     * IsAlive and IsActive are ints that start at 1 and 0, like FamilyRelative's. CanEdit,
     * IsMatrimony, IsSelected and IsPremium are booleans that start false.
     */
    public class GetBasicProfileResponse {
        GetBasicProfileResponse() {
        }

        public int Status = 0;
        public String Message = "";
        public String Navigation = "";
        public long ProfileID = 0;
        public boolean CanEdit = false;
        public String Gender = "";
        public String ImageURL140 = "";
        public String ImageURL90 = "";
        public String ImageURL50 = "";
        public String ImageURL30 = "";
        public String OriginalImageURL = "";
        public String FullName = "";
        public String FullNameEnglish = "";

        public String MaritalStatus = "";
        public int IsAlive = 1;
        public int IsActive = 0;
        public String ShowTab = "";
        public String Native = "";
        public String Area = "";

        public boolean IsMatrimony = false;

        public boolean IsSelected = false;

        public boolean IsPremium=false;
        public String PremiumPageLink="";
    }

}
