package com.miraren.kdovp.registration;

/**
 * One registration request: the summary RegRequestActivity shows (id, name, photo, status,
 * admin comments, date) and the form fields NewRegActivity collects and submits. Strings start
 * empty, never null, because the form sender trims them and writes them as form fields.
 */
public class RegRequestDetails {

    public long id = 0;

    // summary of a submitted request (GetRegRequestSummary)
    public String personName = "";
    public String imageName = "";
    public String regStatus = "";
    public String comments = "";
    public String dateSubmitted = "";

    // form fields (SubmitNewReg)
    public String gender = "";
    public String maritalStatus = "";
    public String firstName = "";
    public String familySurname = "";
    public String officialSurname = "";
    public String birthDate = "";
    public String marriageDate = "";
    public String subCaste = "";
    public String gotra = "";
    public String village = "";
    public String cellNumber = "";
    public String currentArea = "";
    public String currentCity = "";
    public String bloodGroup = "";
    public String educationLevel = "";
    public String educationSpecialization = "";
    public String occupation = "";
    public String occupationOther = "";
    public String fatherName = "";
    public String motherName = "";
    public String fatherFatherName = "";
    public String fatherMotherName = "";
    public String motherFatherName = "";
    public String motherMotherName = "";
    public String motherFatherSurname = "";
    public String motherFatherVillage = "";
    public String motherFatherGotra = "";
    public String fatherLastName = "";
    public String fatherNativePlace = "";
    public String fatherGotra = "";
    public String husbandName = "";
    public String husbandFatherName = "";
    public String husbandMotherName = "";
    public String wifeName = "";
    public String wifeFatherName = "";
    public String wifeMotherName = "";
    public String wifeFatherSurname = "";
    public String wifeFatherVillage = "";
    public String wifeFatherGotra = "";
}
