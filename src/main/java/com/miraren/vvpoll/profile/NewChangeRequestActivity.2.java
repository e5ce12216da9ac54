/*
 * Builds an ordered list of education and qualification labels, headed by a "Select" entry, on an
 * activity built on AppCompatActivity. The activity declares itself a click listener, an
 * item-selected listener and a NetworkCallback, so a single instance can be handed wherever any of
 * those callback types is expected, and it keeps a Spinner reference as a field. The list helper
 * reads no fields and touches no views. It can therefore run at any point in the activity's life,
 * and every call yields the same 741 strings in the same order.
 */
package com.miraren.vvpoll.profile;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import com.miraren.kdovp.network.NetworkCallback;
import java.util.ArrayList;

/**
 * Implementing View.OnClickListener, AdapterView.OnItemSelectedListener and NetworkCallback on the
 * activity itself lets this object be registered directly as the handler for view clicks, adapter
 * item selections and NetworkCallback calls. Those callbacks then run on this instance and can
 * reach its fields, such as the Spinner below, without a separate listener object holding a
 * reference back to the activity.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {

    /**
     * As an instance field this Spinner reference starts as null and stays null until something
     * assigns it. Any code that reads it must run after that assignment, or the call on it throws
     * NullPointerException.
     */
    private Spinner birthHourSpinner;

    /**
     * Returns a fresh list whose position 0 is the "Select" entry and whose positions 1 to 740 are
     * fixed labels in character-code order. The result depends on no input or state, so two calls
     * give equal lists, and the caller owns the returned list outright. Because callers may work
     * by position, inserting or removing any entry shifts the index of every label after it by
     * one.
     */
    private ArrayList<String> getDegreeOptions()
    {
        // A new ArrayList is created on every call rather than kept in a field. A caller that
        // adds, removes or sorts entries in its copy therefore never changes what the next call
        // returns. Building it again each time costs 741 add calls.
        ArrayList<String> degreeOptions = new ArrayList<>();

        // "Select" is added first so it always sits at index 0, ahead of every real label. Code
        // that reads this list by position must subtract one to count labels: with 741 entries in
        // total there are 740 labels, the first at index 1. Moving this line would put "Select"
        // among the sorted labels and shift every index.
        degreeOptions.add("Select");

        // The labels from here on follow plain character-code order, not numeric order. That is
        // why "10-Mar" (index 2) comes before "10TH" (index 3): the hyphen's code is lower than
        // 'T'. It is also why "11-Mar" follows "10TH" and why "2-Mar" (index 9) only appears after
        // every label starting with "1". A new entry must be placed by the same rule to keep the
        // order intact.
        degreeOptions.add("1-Mar");
        degreeOptions.add("10-Mar");
        degreeOptions.add("10TH");
        degreeOptions.add("11-Mar");
        degreeOptions.add("11TH");
        degreeOptions.add("12-Mar");
        degreeOptions.add("12TH");
        degreeOptions.add("13TH");
        degreeOptions.add("2-Mar");
        degreeOptions.add("2YR");
        degreeOptions.add("3-Mar");
        degreeOptions.add("4-Mar");
        degreeOptions.add("5-Mar");
        degreeOptions.add("6-Mar");
        degreeOptions.add("7-Mar");
        degreeOptions.add("8-Mar");
        degreeOptions.add("9-Mar");
        // The first label beginning with a letter, "ACA", lands at index 18. The seventeen
        // digit-led labels before it fill indices 1 to 17, because digits sort ahead of capital
        // letters by character code.
        degreeOptions.add("ACA");
        degreeOptions.add("ACAMBACPA");
        degreeOptions.add("ACCA");
        degreeOptions.add("ACS");
        degreeOptions.add("ADV. IATA");
        degreeOptions.add("AERO ENGG");
        degreeOptions.add("AFA");
        degreeOptions.add("AICWA");
        degreeOptions.add("AIISA");
        degreeOptions.add("AMIE");
        degreeOptions.add("AMIE(MINNING)");
        degreeOptions.add("ARCH");
        degreeOptions.add("ARCH 2YR");
        degreeOptions.add("ARCH 3YR");
        degreeOptions.add("ARCH FINAL");
        degreeOptions.add("ART MASTER");
        degreeOptions.add("ARTS");
        degreeOptions.add("ARTS 2YR");
        degreeOptions.add("AUDIO");
        degreeOptions.add("AUTO");
        // "B.ARCH" at index 38 comes before "BA" at index 56. In character-code order a period
        // sorts ahead of any capital letter, so every "B." label must stay above the "BA" group
        // for the list to remain sorted.
        degreeOptions.add("B.ARCH");
        degreeOptions.add("B.ARCH 4YR");
        degreeOptions.add("B.ARCH 5YR");
        degreeOptions.add("B.CHEM ENGG");
        degreeOptions.add("B.ED");
        degreeOptions.add("B.ED(ECO)");
        degreeOptions.add("B.HOME SC(TEX)");
        degreeOptions.add("B.HOME SCI");
        degreeOptions.add("B.LIB SCI");
        degreeOptions.add("B.MECH ENGG");
        degreeOptions.add("B.MUSIC");
        degreeOptions.add("B.OT");
        degreeOptions.add("B.PHARM");
        degreeOptions.add("B.TECH");
        degreeOptions.add("B.TECH(CHEM)");
        degreeOptions.add("B.TECH(COMP)");
        degreeOptions.add("B.TEX");
        degreeOptions.add("B.TEXT");
        // Labels such as "BA", "BA 1YR" and "BA I" are separate exact strings. Equality checks on
        // this list, such as indexOf or contains, compare whole strings, so "BA" matches only
        // index 56 and never a longer label that starts with it.
        degreeOptions.add("BA");
        degreeOptions.add("BA 1YR");
        degreeOptions.add("BA 2YR");
        degreeOptions.add("BA 3YR");
        degreeOptions.add("BA I");
        degreeOptions.add("BA(ECO)");
        degreeOptions.add("BA(HOME SCI)");
        degreeOptions.add("BA(JAINISM)");
        degreeOptions.add("BAL MANDIR");
        degreeOptions.add("BALWADI");
        degreeOptions.add("BAMS");
        degreeOptions.add("BASM");
        degreeOptions.add("BBA");
        degreeOptions.add("BBA 1YR");
        degreeOptions.add("BBA 2YR");
        degreeOptions.add("BBM");
        degreeOptions.add("BBM 1YR");
        degreeOptions.add("BCA");
        degreeOptions.add("BCA 1YR");
        degreeOptions.add("BCA 3YR");
        degreeOptions.add("BCM");
        degreeOptions.add("BCOM");
        degreeOptions.add("BCOM 2YR");
        degreeOptions.add("BCOM 3YR");
        degreeOptions.add("BCOM FGA FFIG");
        degreeOptions.add("BCOM(COMPU SC)");
        degreeOptions.add("BCOM(COMPU)");
        degreeOptions.add("BCOM(HONS)");
        degreeOptions.add("BCS");
        degreeOptions.add("BDS");
        degreeOptions.add("BDS 2ND YR");
        degreeOptions.add("BDS FINAL");
        // Within the "BE" group a space sorts before an opening parenthesis, and both sort before
        // letters and digits. So "BE (PROD)" is at index 89, ahead of "BE 1YR" at 90, and all the
        // "BE(" labels come after every "BE " label. This is why "BE CIVIL" at index 93 and
        // "BE(CIVIL)" at index 102 are ten positions apart, even though they differ only in
        // punctuation, and are counted as two different entries.
        degreeOptions.add("BE");
        degreeOptions.add("BE (PROD)");
        degreeOptions.add("BE 1YR");
        degreeOptions.add("BE 2YR");
        degreeOptions.add("BE 3YR");
        degreeOptions.add("BE CIVIL");
        degreeOptions.add("BE COMP");
        degreeOptions.add("BE COMP 1YR");
        degreeOptions.add("BE COMP 2YR");
        degreeOptions.add("BE COMP 3YR");
        degreeOptions.add("BE FINAL");
        degreeOptions.add("BE MECH");
        degreeOptions.add("BE(CHEM)");
        degreeOptions.add("BE(CHEM) 3YR");
        degreeOptions.add("BE(CIVIL)");
        degreeOptions.add("BE(CIVIL)GDID");
        degreeOptions.add("BE(COMP SCI)");
        degreeOptions.add("BE(COMP)");
        degreeOptions.add("BE(CONST)");
        degreeOptions.add("BE(ELE & TEL)3YR");
        degreeOptions.add("BE(ELECT & COMM)");
        degreeOptions.add("BE(ELECT & TELE)");
        degreeOptions.add("BE(ELECT)");
        degreeOptions.add("BE(ELECT) 4YR");
        degreeOptions.add("BE(ELECTRO)");
        degreeOptions.add("BE(ELECTRO) 3YR");
        degreeOptions.add("BE(I PROD)");
        degreeOptions.add("BE(INFO SCI) 3YR");
        degreeOptions.add("BE(MECH)");
        degreeOptions.add("BE(MECH) 2YR");
        degreeOptions.add("BE(MECH) 4YR");
        degreeOptions.add("BE(TELE)");
        degreeOptions.add("BE(TEXT)");
        degreeOptions.add("BEE");
        degreeOptions.add("BEEC");
        degreeOptions.add("BEMS");
        degreeOptions.add("BETCH SOI WORK");
        degreeOptions.add("BFA");
        degreeOptions.add("BGL 2YR");
        degreeOptions.add("BHMS");
        degreeOptions.add("BIOMED ENGGII YR");
        degreeOptions.add("BM");
        degreeOptions.add("BMS");
        degreeOptions.add("BMS 1YR");
        degreeOptions.add("BMS 2YR");
        degreeOptions.add("BMS 3YR");
        degreeOptions.add("BP TH(MED) 1YR");
        degreeOptions.add("BS");
        degreeOptions.add("BS 3YR");
        degreeOptions.add("BS(ARCH)");
        degreeOptions.add("BS(BIO)");
        degreeOptions.add("BS(CHEM ENG)");
        degreeOptions.add("BS(CHEM)");
        degreeOptions.add("BS(COMP SCI)");
        degreeOptions.add("BS(COMP) FINAL");
        degreeOptions.add("BS(FINAL)");
        degreeOptions.add("BS(LANGUAGE)");
        degreeOptions.add("BS(MICRO)");
        degreeOptions.add("BS(MIS)");
        degreeOptions.add("BS(PHARMA)");
        // "BSC" at index 148 heads a group whose variants use a space, as in "BSC 1YR", or a
        // parenthesis, as in "BSC(AGRI)". As above, the spaced forms come first and the
        // parenthesised ones after, because of the same character-code rule.
        degreeOptions.add("BSC");
        degreeOptions.add("BSC (OT)");
        degreeOptions.add("BSC 1YR");
        degreeOptions.add("BSC 2YR");
        degreeOptions.add("BSC 3YR");
        degreeOptions.add("BSC DIP DIET");
        degreeOptions.add("BSC DMLT");
        degreeOptions.add("BSC(AGRI)");
        degreeOptions.add("BSC(BIOCHEM)");
        degreeOptions.add("BSC(BOTANY)");
        degreeOptions.add("BSC(CHEM)");
        degreeOptions.add("BSC(COMPU)");
        degreeOptions.add("BSC(ELETRO)");
        degreeOptions.add("BSC(HOME SCI)");
        degreeOptions.add("BSC(IT) 1YR");
        degreeOptions.add("BSC(MATHS)");
        degreeOptions.add("BSC(MICRO)");
        degreeOptions.add("BSC(TEXT)");
        degreeOptions.add("BSE(HONS)");
        degreeOptions.add("BT");
        degreeOptions.add("BTECH");
        degreeOptions.add("BTECH(ELECT & TELE)");
        degreeOptions.add("BUSI ADM 2YR");
        // "CA" at index 171 begins a run where "CA 1YR", "CA FINAL", "CA(F)" and "CAIIB" all
        // follow it. A space precedes '(' and '(' precedes a letter, so a new label starting with
        // "CA" must go in by that rule.
        degreeOptions.add("CA");
        degreeOptions.add("CA 1YR");
        degreeOptions.add("CA FINAL");
        degreeOptions.add("CA INTER");
        degreeOptions.add("CA(F)");
        degreeOptions.add("CA(FI)");
        degreeOptions.add("CA(FNDTN)");
        degreeOptions.add("CA(FO)");
        degreeOptions.add("CA(IN)");
        degreeOptions.add("CAIIB");
        degreeOptions.add("CATERING");
        degreeOptions.add("CCCO");
        degreeOptions.add("CFA");
        degreeOptions.add("CGA");
        degreeOptions.add("CGO");
        degreeOptions.add("CHEM");
        degreeOptions.add("CIVIL");
        degreeOptions.add("CIVIL ENGG");
        degreeOptions.add("CMLT");
        degreeOptions.add("COM");
        degreeOptions.add("COM PROG");
        degreeOptions.add("COMM");
        degreeOptions.add("COMM ART");
        degreeOptions.add("COMM ART 1YR");
        degreeOptions.add("COMP ENGG");
        degreeOptions.add("COMP ENGG 1");
        degreeOptions.add("COMP ENGG 2");
        degreeOptions.add("COMP ENGG 3");
        degreeOptions.add("COMP ENGG FINAL");
        degreeOptions.add("COMP HARD ENG");
        degreeOptions.add("COMP SC");
        degreeOptions.add("COMP SCI");
        degreeOptions.add("COMP SCI 2YR");
        degreeOptions.add("COMPU 4YR");
        degreeOptions.add("COMPUTER");
        degreeOptions.add("CPA");
        degreeOptions.add("CRS");
        // "CS" is added here and again on the next line, so it occupies both index 208 and index
        // 209, and "CS(INT)" moves to 210. ArrayList keeps both copies. indexOf("CS") returns 208
        // and lastIndexOf returns 209, so position-based and text-based lookups of this label can
        // disagree.
        degreeOptions.add("CS");
        degreeOptions.add("CS");
        degreeOptions.add("CS(INT)");
        degreeOptions.add("CTC");
        degreeOptions.add("CUTTING TEACHER");
        // Labels that differ only by a space or a period are distinct entries. "D PHARM" sits at
        // index 215 and "D.PHARM" at index 218, with "D.COM" and "D.ED" between them, because a
        // space sorts before a period. An exact-match search for one form never finds the other.
        degreeOptions.add("D ACCT");
        degreeOptions.add("D M E");
        degreeOptions.add("D PHARM");
        degreeOptions.add("D.COM");
        degreeOptions.add("D.ED");
        degreeOptions.add("D.PHARM");
        degreeOptions.add("DAC");
        degreeOptions.add("DAC DSAC");
        degreeOptions.add("DAE");
        degreeOptions.add("DAPD");
        degreeOptions.add("DARS LARS");
        degreeOptions.add("DAS");
        degreeOptions.add("DASF");
        degreeOptions.add("DAVE & PDCA");
        degreeOptions.add("DBA");
        degreeOptions.add("DBM");
        degreeOptions.add("DC IN SCI");
        degreeOptions.add("DCA");
        degreeOptions.add("DCE");
        degreeOptions.add("DCH");
        degreeOptions.add("DCHE");
        degreeOptions.add("DCM");
        degreeOptions.add("DCMS");
        degreeOptions.add("DCO");
        degreeOptions.add("DCP");
        degreeOptions.add("DCPA");
        degreeOptions.add("DCS");
        degreeOptions.add("DE");
        degreeOptions.add("DE 2YR");
        degreeOptions.add("DECCED");
        degreeOptions.add("DEE");
        degreeOptions.add("DEE DCPK");
        degreeOptions.add("DEIM");
        degreeOptions.add("DEM");
        degreeOptions.add("DENTAL TECH");
        degreeOptions.add("DEP TEXTILE");
        degreeOptions.add("DERE");
        degreeOptions.add("DETE");
        degreeOptions.add("DFD");
        degreeOptions.add("DFM");
        degreeOptions.add("DGO");
        degreeOptions.add("DHB");
        degreeOptions.add("DHMS");
        degreeOptions.add("DHP");
        degreeOptions.add("DHRH");
        degreeOptions.add("DIDES");
        degreeOptions.add("DIM");
        // The "DIP" group runs from "DIP 1YR" at index 260 to "DIP YOGA&NATU". Spacing inside
        // labels varies, for example "DIP COMP 1 YR" at index 275 against "DIP ENGG 2YR". Since
        // matching is by exact string, a value saved in one spacing matches only the entry spelled
        // the same way.
        degreeOptions.add("DIP 1YR");
        degreeOptions.add("DIP ACP");
        degreeOptions.add("DIP ACUP");
        degreeOptions.add("DIP ART");
        degreeOptions.add("DIP AUTO ENG 2YR");
        degreeOptions.add("DIP AUTO ENGG");
        degreeOptions.add("DIP BUS.M");
        degreeOptions.add("DIP BUSI ADMN");
        degreeOptions.add("DIP CHEM");
        degreeOptions.add("DIP CHEM ENG");
        degreeOptions.add("DIP CIVIL ENGG");
        degreeOptions.add("DIP COM DESG");
        degreeOptions.add("DIP COMM ART");
        degreeOptions.add("DIP COMMERCE");
        degreeOptions.add("DIP COMP");
        degreeOptions.add("DIP COMP 1 YR");
        degreeOptions.add("DIP COMP 2 YR");
        degreeOptions.add("DIP COMP 3 YR");
        degreeOptions.add("DIP COMP ENGG");
        degreeOptions.add("DIP COMPU");
        degreeOptions.add("DIP COOKING");
        degreeOptions.add("DIP CPA");
        degreeOptions.add("DIP CRAFT");
        degreeOptions.add("DIP DAVS");
        degreeOptions.add("DIP DIGI ELECTRO");
        degreeOptions.add("DIP E & M ENGG");
        degreeOptions.add("DIP ELE & TELE");
        degreeOptions.add("DIP ELEC");
        degreeOptions.add("DIP ELEC INTRUMENTAL");
        degreeOptions.add("DIP ELECT");
        degreeOptions.add("DIP ELECT ENGG");
        degreeOptions.add("DIP ELECTRICAL");
        degreeOptions.add("DIP ELECTRO");
        degreeOptions.add("DIP ELECTRO ENG");
        degreeOptions.add("DIP ELETR 2YR");
        degreeOptions.add("DIP ENGG");
        degreeOptions.add("DIP ENGG 2YR");
        degreeOptions.add("DIP EWM");
        degreeOptions.add("DIP FEBRI TECH");
        degreeOptions.add("DIP FIN");
        degreeOptions.add("DIP FIN MNGT");
        degreeOptions.add("DIP FINANCE");
        degreeOptions.add("DIP FOOTWEAR DE");
        degreeOptions.add("DIP HARD ENG");
        degreeOptions.add("DIP HOME SCI");
        degreeOptions.add("DIP HOMEO");
        degreeOptions.add("DIP HOTEL MAN");
        degreeOptions.add("DIP HRM");
        degreeOptions.add("DIP IEB");
        degreeOptions.add("DIP IETE");
        degreeOptions.add("DIP IN ACR");
        degreeOptions.add("DIP IN COMM");
        degreeOptions.add("DIP IN TTN");
        degreeOptions.add("DIP INDL ELEC");
        degreeOptions.add("DIP INST");
        degreeOptions.add("DIP INT DEC");
        degreeOptions.add("DIP INT DECO");
        degreeOptions.add("DIP INT DESI");
        degreeOptions.add("DIP IT 2YR");
        degreeOptions.add("DIP JEWELLERY");
        degreeOptions.add("DIP JOURNALISM");
        degreeOptions.add("DIP MARKETING");
        degreeOptions.add("DIP MECH ENGG");
        degreeOptions.add("DIP MECH ENGG 3YR");
        degreeOptions.add("DIP MKT & ADVER");
        degreeOptions.add("DIP PAINTING");
        degreeOptions.add("DIP PATHOLOGY");
        degreeOptions.add("DIP PHARMCY");
        degreeOptions.add("DIP PLANNING");
        degreeOptions.add("DIP PLASTIC");
        degreeOptions.add("DIP POWDER METL");
        degreeOptions.add("DIP PRINT TECH");
        degreeOptions.add("DIP PRINTING");
        degreeOptions.add("DIP PRO ST MOD");
        degreeOptions.add("DIP PROD ENGG");
        degreeOptions.add("DIP RADIO REPA");
        degreeOptions.add("DIP SCULPTURE");
        degreeOptions.add("DIP SOFT ENG");
        degreeOptions.add("DIP TAILORING");
        degreeOptions.add("DIP TELE & ELC");
        degreeOptions.add("DIP TELE 2YR");
        degreeOptions.add("DIP TELE 3YR");
        degreeOptions.add("DIP TEX");
        degreeOptions.add("DIP TOOL & DYE");
        degreeOptions.add("DIP TOURS & TRA");
        degreeOptions.add("DIP TRAVELING");
        degreeOptions.add("DIP TURNER FIT");
        degreeOptions.add("DIP YOGA&NATU");
        degreeOptions.add("DLP");
        degreeOptions.add("DM");
        degreeOptions.add("DMCD");
        degreeOptions.add("DME");
        degreeOptions.add("DMLT");
        degreeOptions.add("DMM");
        degreeOptions.add("DMRE");
        degreeOptions.add("DMS");
        degreeOptions.add("DMTC");
        degreeOptions.add("DMTL");
        degreeOptions.add("DMTM");
        degreeOptions.add("DMTT");
        degreeOptions.add("DNB");
        degreeOptions.add("DO");
        degreeOptions.add("DO 2");
        degreeOptions.add("DO FINAL");
        degreeOptions.add("DOCTOR");
        degreeOptions.add("DOMS");
        degreeOptions.add("DPA");
        degreeOptions.add("DPC");
        degreeOptions.add("DPM");
        degreeOptions.add("DRAC");
        degreeOptions.add("DRW TRS COURSE");
        degreeOptions.add("DSAC");
        degreeOptions.add("DSCI");
        degreeOptions.add("DTC");
        degreeOptions.add("DTL");
        degreeOptions.add("DTM");
        degreeOptions.add("DVD");
        degreeOptions.add("EE");
        degreeOptions.add("ELEC");
        degreeOptions.add("ELEC ENGG");
        degreeOptions.add("ELECT");
        degreeOptions.add("ELECT & TELE ENG 4YR");
        degreeOptions.add("ELECT 12TH");
        degreeOptions.add("ELECT ENGG 3YR");
        degreeOptions.add("ELECTRO COMP");
        // The numbered "ENG" labels sort as text, so "ENG 10", "ENG 11" and "ENG 12" (indices 386
        // to 388) come between "ENG 1" at 385 and "ENG 2" at 389, and "ENG 9" lands last at 396.
        // Adding "ENG 13" while keeping the order would put it at index 389 and push "ENG 2"
        // onward by one.
        degreeOptions.add("ENG 1");
        degreeOptions.add("ENG 10");
        degreeOptions.add("ENG 11");
        degreeOptions.add("ENG 12");
        degreeOptions.add("ENG 2");
        degreeOptions.add("ENG 3");
        degreeOptions.add("ENG 4");
        degreeOptions.add("ENG 5");
        degreeOptions.add("ENG 6");
        degreeOptions.add("ENG 7");
        degreeOptions.add("ENG 8");
        degreeOptions.add("ENG 9");
        degreeOptions.add("ENGG");
        degreeOptions.add("ENGG 1YR");
        degreeOptions.add("ENGG 2YR");
        degreeOptions.add("ENGG 3YR");
        degreeOptions.add("ENGG CHEM");
        degreeOptions.add("ENGG CIVIL");
        degreeOptions.add("ENGG COMP HARD");
        degreeOptions.add("ENGG FINAL");
        degreeOptions.add("FACC");
        degreeOptions.add("FAS DES");
        degreeOptions.add("FASHION DESG 2YR");
        degreeOptions.add("FASHION DESIGN");
        degreeOptions.add("FCA");
        degreeOptions.add("FCPS");
        degreeOptions.add("FCS");
        degreeOptions.add("FE(IT)");
        degreeOptions.add("FFG");
        degreeOptions.add("FIA LONDON");
        degreeOptions.add("FICS");
        degreeOptions.add("FICWA");
        degreeOptions.add("FIE");
        degreeOptions.add("FIN MANG");
        degreeOptions.add("FINAL");
        degreeOptions.add("FIV");
        degreeOptions.add("FRCA");
        degreeOptions.add("FRCS");
        degreeOptions.add("FSM");
        degreeOptions.add("FSN");
        // "FY" at index 425 precedes "FY (ELEC & COMM)" and the other "FY " labels. A bare prefix
        // always sorts before any longer string that begins with it.
        degreeOptions.add("FY");
        degreeOptions.add("FY (ELEC & COMM)");
        degreeOptions.add("FY ARTS");
        degreeOptions.add("FY BA");
        degreeOptions.add("FY BCOM");
        degreeOptions.add("FY BIT");
        degreeOptions.add("FY CA(INTER)");
        degreeOptions.add("FY COMMERCE");
        degreeOptions.add("FY DIP ENGG");
        degreeOptions.add("FY ENGINEERING");
        degreeOptions.add("FY HOME SCI");
        degreeOptions.add("FY INFOTECH");
        degreeOptions.add("FY JC");
        degreeOptions.add("FY MA");
        degreeOptions.add("FY SCIENCE");
        degreeOptions.add("GCC");
        degreeOptions.add("GCD");
        degreeOptions.add("GDA");
        degreeOptions.add("GDC");
        degreeOptions.add("GFAM");
        degreeOptions.add("GIS");
        degreeOptions.add("GOVT DIP ARCH");
        degreeOptions.add("GRAD ACCOUNT");
        degreeOptions.add("GRADUATE");
        degreeOptions.add("GRADUATION");
        degreeOptions.add("GRADUATION 2YR");
        degreeOptions.add("GRI");
        // The "GUJ" series runs 1 to 12 in text order, so "GUJ 1" is at index 452 and "GUJ 2" only
        // at index 456, after "GUJ 10", "GUJ 11" and "GUJ 12".
        degreeOptions.add("GUJ 1");
        degreeOptions.add("GUJ 10");
        degreeOptions.add("GUJ 11");
        degreeOptions.add("GUJ 12");
        degreeOptions.add("GUJ 2");
        degreeOptions.add("GUJ 3");
        degreeOptions.add("GUJ 4");
        degreeOptions.add("GUJ 5");
        degreeOptions.add("GUJ 6");
        degreeOptions.add("GUJ 7");
        degreeOptions.add("GUJ 8");
        degreeOptions.add("GUJ 9");
        degreeOptions.add("HARD ENGG");
        degreeOptions.add("HBM");
        // The "HIN" series goes 1 to 10, with "HIN 10" at index 467 placed between "HIN 1" at 466
        // and "HIN 2" at 468. The next index is always the next string in text order, not the next
        // number.
        degreeOptions.add("HIN 1");
        degreeOptions.add("HIN 10");
        degreeOptions.add("HIN 2");
        degreeOptions.add("HIN 3");
        degreeOptions.add("HIN 4");
        degreeOptions.add("HIN 5");
        degreeOptions.add("HIN 6");
        degreeOptions.add("HIN 7");
        degreeOptions.add("HIN 8");
        degreeOptions.add("HIN 9");
        degreeOptions.add("HMCT");
        degreeOptions.add("HMDS");
        degreeOptions.add("HMDS DEH");
        degreeOptions.add("HO.MEDICAL DIP.S");
        degreeOptions.add("HOM SCI");
        degreeOptions.add("HOME SCI");
        degreeOptions.add("HOME SCI 2YR");
        degreeOptions.add("HOTEL MANG 1YR");
        degreeOptions.add("HOTEL MANG 2YR");
        degreeOptions.add("HOTEL MNGT");
        degreeOptions.add("HSC");
        degreeOptions.add("HSM");
        degreeOptions.add("I.P. ENGG 1YR");
        degreeOptions.add("I.SC");
        degreeOptions.add("IATA");
        degreeOptions.add("ICSC");
        degreeOptions.add("ICSE");
        degreeOptions.add("ICWA");
        degreeOptions.add("ICWA INT");
        degreeOptions.add("IDD");
        degreeOptions.add("IES");
        degreeOptions.add("IFS");
        degreeOptions.add("IIT FINAL");
        degreeOptions.add("IITC");
        degreeOptions.add("IN PROBLEM");
        degreeOptions.add("IND ELECTR 2YR");
        degreeOptions.add("INST TECH");
        degreeOptions.add("INT");
        degreeOptions.add("INT ARTS");
        degreeOptions.add("INT CA");
        degreeOptions.add("INT COMMERCE");
        degreeOptions.add("INT DEC");
        degreeOptions.add("INT DES");
        degreeOptions.add("INT DES 1YR");
        degreeOptions.add("INT DESG");
        degreeOptions.add("INT DESIGNING");
        degreeOptions.add("INT DIP DM & CD");
        degreeOptions.add("INT DSGN");
        degreeOptions.add("INT FAS DES");
        degreeOptions.add("INT SCI");
        degreeOptions.add("INT SCI GCD");
        degreeOptions.add("INT SCIENCE");
        degreeOptions.add("INTER");
        degreeOptions.add("INTER CA");
        degreeOptions.add("INTER CS");
        degreeOptions.add("INTER DESIGNER");
        degreeOptions.add("IPS");
        degreeOptions.add("IRS");
        degreeOptions.add("IT");
        degreeOptions.add("IT 1YR");
        degreeOptions.add("IT 2YR");
        degreeOptions.add("IT ENGG");
        degreeOptions.add("ITI");
        degreeOptions.add("ITI ELEC");
        degreeOptions.add("ITI MECH");
        degreeOptions.add("ITI TAILORING");
        degreeOptions.add("JODC");
        degreeOptions.add("JR BCOM");
        degreeOptions.add("JR KG");
        // The "KAN" series holds nine single-digit labels, "KAN 1" at index 535 through "KAN 9" at
        // 543. Since none has two digits, here the text order and numeric order happen to agree.
        degreeOptions.add("KAN 1");
        degreeOptions.add("KAN 2");
        degreeOptions.add("KAN 3");
        degreeOptions.add("KAN 4");
        degreeOptions.add("KAN 5");
        degreeOptions.add("KAN 6");
        degreeOptions.add("KAN 7");
        degreeOptions.add("KAN 8");
        degreeOptions.add("KAN 9");
        degreeOptions.add("KG");
        degreeOptions.add("LCEH");
        degreeOptions.add("LCPS");
        degreeOptions.add("LEE");
        degreeOptions.add("LIC");
        degreeOptions.add("LLB");
        degreeOptions.add("LLB 2YR");
        degreeOptions.add("LLB 4 SEM");
        degreeOptions.add("LLB(GEN)");
        degreeOptions.add("LLM");
        // "LME" is added here and again on the next line, giving indices 554 and 555 with the same
        // text. As with "CS", indexOf finds only 554, and the list holds 738 distinct strings
        // among its 740 labels.
        degreeOptions.add("LME");
        degreeOptions.add("LME");
        degreeOptions.add("LTM");
        // "M PHARM" (557), "M TECH" (558), "M.TECH" (559) and, much later, "MTECH" (648) are four
        // separate entries. A space sorts before a period, and both sort before 'A', so "MTECH"
        // falls after every "MS" label, about ninety positions further down.
        degreeOptions.add("M PHARM");
        degreeOptions.add("M TECH");
        degreeOptions.add("M.TECH");
        degreeOptions.add("MA");
        degreeOptions.add("MA (ECO)");
        degreeOptions.add("MA (POLT SCI)");
        degreeOptions.add("MA 1YR");
        degreeOptions.add("MA FINAL");
        degreeOptions.add("MA M.PHIL");
        degreeOptions.add("MA PHD(ARCHIO)");
        degreeOptions.add("MA PSYCHO");
        degreeOptions.add("MA(ECO)");
        // The "MAL" series starts at 6, so "MAL 6" at index 569 is its first entry, and it runs
        // through "MAL 9". A new lower-numbered "MAL" label must go in ahead of it.
        degreeOptions.add("MAL 6");
        degreeOptions.add("MAL 7");
        degreeOptions.add("MAL 8");
        degreeOptions.add("MAL 9");
        degreeOptions.add("MANAGE 1YR");
        degreeOptions.add("MARKETING");
        degreeOptions.add("MATRIC");
        degreeOptions.add("MBA");
        degreeOptions.add("MBA 1");
        degreeOptions.add("MBA 1YR");
        degreeOptions.add("MBA 2YR");
        degreeOptions.add("MBA(HOSP MNGT)");
        degreeOptions.add("MBA(REST MNGT)");
        degreeOptions.add("MBA(USA)");
        degreeOptions.add("MBBS");
        degreeOptions.add("MBBS 1YR");
        degreeOptions.add("MBBS 2YR");
        degreeOptions.add("MBBS 3YR");
        degreeOptions.add("MBBS(PHYSIO)");
        degreeOptions.add("MBCHB");
        degreeOptions.add("MBM");
        degreeOptions.add("MCA");
        degreeOptions.add("MCC");
        degreeOptions.add("MCE");
        degreeOptions.add("MCOM");
        degreeOptions.add("MCOM 1YR");
        degreeOptions.add("MCOM 2YR");
        degreeOptions.add("MCOM P1");
        degreeOptions.add("MCOM P2");
        degreeOptions.add("MCPS");
        degreeOptions.add("MCS");
        degreeOptions.add("MCSE");
        degreeOptions.add("MCSE(H/W NETWR)");
        degreeOptions.add("MD");
        degreeOptions.add("MD(ANESTHE)");
        degreeOptions.add("MD(GYN)");
        degreeOptions.add("MD(MED)");
        degreeOptions.add("MD(PATHOLOGY)");
        degreeOptions.add("MDS");
        degreeOptions.add("ME");
        degreeOptions.add("ME(CHEM)");
        degreeOptions.add("ME(ELECTR)");
        degreeOptions.add("ME(MECH)");
        degreeOptions.add("MECH");
        degreeOptions.add("MECH ENGG");
        degreeOptions.add("MECH ENGG 1YR");
        degreeOptions.add("MECH ENGG 2YR");
        degreeOptions.add("MECH ENGG 3YR");
        degreeOptions.add("MEDICAL");
        degreeOptions.add("MEDICINE");
        degreeOptions.add("MFA");
        degreeOptions.add("MFM");
        degreeOptions.add("MHD");
        degreeOptions.add("MHSC");
        degreeOptions.add("MIB");
        degreeOptions.add("MICRO");
        degreeOptions.add("MIM");
        degreeOptions.add("MLT");
        degreeOptions.add("MMS");
        degreeOptions.add("MMS 1YR");
        degreeOptions.add("MNG INF SYS 2YR");
        degreeOptions.add("MONTESARY");
        degreeOptions.add("MS");
        degreeOptions.add("MS ARCH");
        degreeOptions.add("MS(CIVL ENGG)");
        degreeOptions.add("MS(COMP)");
        degreeOptions.add("MS(COMPU)");
        degreeOptions.add("MS(COMPUTER)");
        degreeOptions.add("MS(PHARMA)");
        degreeOptions.add("MS(PHYSIOLOGY)");
        degreeOptions.add("MSASR");
        degreeOptions.add("MSC");
        degreeOptions.add("MSC 1YR");
        degreeOptions.add("MSC 2YR");
        degreeOptions.add("MSC(CHEM)");
        degreeOptions.add("MSC(COMP)");
        degreeOptions.add("MSC(MICRO)");
        degreeOptions.add("MSERT");
        degreeOptions.add("MSW");
        degreeOptions.add("MTECH");
        degreeOptions.add("N MATRIC");
        degreeOptions.add("NC");
        degreeOptions.add("NID DIPLOMA");
        // "NO DETAILS GIVEN" at index 652 is an ordinary sorted label, distinct from the "Select"
        // entry at index 0. A check for "no choice made" that tests only index 0 treats this entry
        // as a real selection.
        degreeOptions.add("NO DETAILS GIVEN");
        degreeOptions.add("NON GRADUATE");
        degreeOptions.add("NTT");
        degreeOptions.add("NURSERY");
        degreeOptions.add("NURSING");
        degreeOptions.add("OPHTH");
        degreeOptions.add("PDC");
        degreeOptions.add("PDC 1YR");
        degreeOptions.add("PDC 2YR");
        degreeOptions.add("PG (DIET)");
        degreeOptions.add("PG DBA");
        degreeOptions.add("PG DCA");
        degreeOptions.add("PG DCM");
        degreeOptions.add("PG DEE");
        degreeOptions.add("PGD");
        degreeOptions.add("PGD IMP EXP");
        degreeOptions.add("PGDCA");
        degreeOptions.add("PGDFA");
        degreeOptions.add("PGDFT");
        degreeOptions.add("PGDIS");
        degreeOptions.add("PGDN");
        degreeOptions.add("PGDP");
        degreeOptions.add("PGDSM");
        degreeOptions.add("PGSM");
        degreeOptions.add("PHD");
        degreeOptions.add("PHD (AGRI)");
        degreeOptions.add("PHD (CHEM ENGG)");
        degreeOptions.add("PHD (CHEM)");
        degreeOptions.add("PHD (ENGG)");
        degreeOptions.add("PHD (PHARMA)");
        degreeOptions.add("PHD(ENGG)");
        degreeOptions.add("PHD(MED)");
        degreeOptions.add("PHD(PHILOS)");
        degreeOptions.add("PHOTOGRAPHY");
        degreeOptions.add("PHYSIOTHERAPY");
        degreeOptions.add("PLAY GROUP");
        degreeOptions.add("PMC");
        degreeOptions.add("POLY TECHNIC 3YR");
        degreeOptions.add("PRE COMMERCE");
        degreeOptions.add("PRE MEDICAL 2YR");
        degreeOptions.add("PTC");
        degreeOptions.add("PTEC");
        degreeOptions.add("PUC");
        degreeOptions.add("PUC 1YR");
        degreeOptions.add("PUC 2YR");
        degreeOptions.add("PUC ARTS");
        degreeOptions.add("PWD");
        degreeOptions.add("RADIOLOGIST");
        degreeOptions.add("RNRM");
        degreeOptions.add("RPT");
        degreeOptions.add("RS");
        degreeOptions.add("SANITARY ENGG");
        degreeOptions.add("SCI");
        degreeOptions.add("SCIENCE 1YR");
        degreeOptions.add("SCIENCE 2YR");
        degreeOptions.add("SOFT ENGG");
        degreeOptions.add("SOLAR SCIENCE");
        degreeOptions.add("SOLICITOR");
        degreeOptions.add("SR CAMB");
        degreeOptions.add("SR KG");
        degreeOptions.add("SSC");
        degreeOptions.add("SSLC");
        degreeOptions.add("STC");
        degreeOptions.add("SY BA");
        degreeOptions.add("SY BCOM");
        degreeOptions.add("SY DIP ENGG");
        degreeOptions.add("SYJC");
        degreeOptions.add("SYJC ARTS");
        degreeOptions.add("SYJC COMMERCE");
        degreeOptions.add("SYJC FAS DES");
        degreeOptions.add("SYJC HOME SCI");
        degreeOptions.add("SYJC SCI");
        degreeOptions.add("TECH");
        // The "TEL" series holds 2, 6, 7, 8 and 9, starting at index 725. Numbers not listed
        // simply have no entry, so the series has gaps rather than a fixed stride.
        degreeOptions.add("TEL 2");
        degreeOptions.add("TEL 6");
        degreeOptions.add("TEL 7");
        degreeOptions.add("TEL 8");
        degreeOptions.add("TEL 9");
        degreeOptions.add("TELECOM 1YR");
        degreeOptions.add("TEXT");
        degreeOptions.add("TEXT DES");
        degreeOptions.add("TEXT DESIGNR");
        degreeOptions.add("TEXT ENGG");
        degreeOptions.add("TOOL & DYES ENGG");
        degreeOptions.add("TTC");
        degreeOptions.add("TV TECHNI");
        degreeOptions.add("TVJ GRADUATION");
        degreeOptions.add("TVS");
        // "TY BA" is the last label, at index 740, making the list size 741. Appending a new entry
        // after it is only consistent with the sort order if its text sorts after "TY BA".
        degreeOptions.add("TY BA");

        // The caller receives the list just built, with no copy kept here. Whatever the caller
        // does to it affects only that caller's instance, and the next call starts over from
        // "Select".
        return degreeOptions;
    }

}
