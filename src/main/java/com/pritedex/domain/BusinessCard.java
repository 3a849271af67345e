/*
 * Holds one business card as plain data that is Serializable, so it can travel as an Intent extra.
 * It also turns the card into vCard 3.0 text. The group id separates the user's own cards from
 * received ones, and id 0 marks a card that is not stored yet. The cover index picks a built-in
 * cover, or, when it is out of range, the card's own cover bytes. getVCard builds its lines
 * through appendLine and escape and takes its NOTE from getNote, which ContactsService also calls
 * for the contact's note row.
 */
package com.pritedex.domain;

import android.accounts.Account;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.pritedex.activity.Constants;
import com.pritedex.activity.R;

import java.io.Serializable;

/**
 * One business card: the user's own (group GROUP_ID_MY) or a received one (GROUP_ID_DEFAULT).
 * Intents carry it as an extra under the class name.
 */
public class BusinessCard implements Serializable {

    /**
     * Java serialization compares this value when it reads a card back. If the value changes,
     * reading a card written under the old value throws InvalidClassException.
     */
    private static final long serialVersionUID = 2374628471920183746L;

    /** Id of a card that is not stored yet; SQLite never assigns it. */
    private static final int NEW_ID = 0;
    /**
     * isMy compares only against GROUP_ID_MY, so any group value other than 1 counts as a received
     * card.
     */
    private static final int GROUP_ID_DEFAULT = 0;
    private static final int GROUP_ID_MY = 1;
    /** Cover index outside 0..COVERS_COUNT-1: the card shows its own cover image. */
    private static final int OWN_COVER_IDX = -1;
    /**
     * Every vCard line, including the closing END:VCARD, ends with CR LF.
     */
    private static final String CRLF = "\r\n";

    /**
     * The id stays NEW_ID until setId is called, so isNew is true for any card built by a
     * constructor here.
     */
    private int id = NEW_ID;
    private int groupId = GROUP_ID_DEFAULT;
    /**
     * Index 0 selects the first built-in cover, so a new card has a gallery cover rather than its
     * own.
     */
    private int coverIdx = 0;
    private String surname;
    private String name;
    private String phone1;
    private String phone2;
    private String phone3;
    private String fax;
    private String email;
    private String site;
    private String firm;
    private String position;
    private String country;
    private String city;
    private String specialization;
    private String other;
    private long daytime;
    private String comment;
    /**
     * Encoded image bytes. getLogo and getCover return these same arrays, and the setters store
     * the array they are given.
     */
    private byte[] logo;
    /**
     * Read as the background only while hasOwnBackground is true. A gallery cover leaves it null.
     */
    private byte[] cover;
    /**
     * As an Android ARGB colour int, -1 is 0xFFFFFFFF, which is opaque white.
     */
    private int textColor = -1;
    private int logoSize = Constants.LOGO_SIZE_PERCENT_DEFAULT;

    public BusinessCard() {
    }

    /**
     * The user's own new card from the phone: the line number and the first account named by an
     * e-mail address.
     */
    public BusinessCard(TelephonyManager tMgr, Account[] accounts) {
        // This constructor builds the user's own card, so the group is set before any field is
        // filled.
        setMyGroupId();
        String number = tMgr.getLine1Number();
        // getLine1Number may return null or a blank string. In both cases phone1 stays null, and
        // otherwise it gets the trimmed number.
        if (number != null && number.trim().length() != 0) {
            phone1 = number.trim();
        }
        // The first account whose name is a whole e-mail address wins, and break stops the search
        // there. With no match, or an empty array, email stays null.
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                email = account.name;
                break;
            }
        }
    }

    /**
     * Note that surname comes before name. The card keeps id NEW_ID, the default group, cover
     * index 0 and a null cover, so callers set the group or cover afterwards if they need them.
     */
    public BusinessCard(String surname, String name, String phone1, String phone2, String phone3,
            String fax, String email, String site, String firm, String position, String country,
            String city, String specialization, int logoSize, byte[] logo, String other,
            long daytime, String comment, int textColor) {
        this.surname = surname;
        this.name = name;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.phone3 = phone3;
        this.fax = fax;
        this.email = email;
        this.site = site;
        this.firm = firm;
        this.position = position;
        this.country = country;
        this.city = city;
        this.specialization = specialization;
        this.logoSize = logoSize;
        this.logo = logo;
        this.other = other;
        this.daytime = daytime;
        this.comment = comment;
        this.textColor = textColor;
    }

    public static int getGroupIdMy() {
        return GROUP_ID_MY;
    }

    public boolean isNew() {
        return id == NEW_ID;
    }

    public void setNewId() {
        id = NEW_ID;
    }

    public boolean isMy() {
        return groupId == GROUP_ID_MY;
    }

    public void setMyGroupId() {
        groupId = GROUP_ID_MY;
    }

    public void setDefaultGroupId() {
        groupId = GROUP_ID_DEFAULT;
    }

    /**
     * Any index outside 0..COVERS_COUNT-1 counts as an own background, not only OWN_COVER_IDX. For
     * example, COVERS_COUNT itself and -5 both count.
     */
    public boolean hasOwnBackground() {
        return coverIdx < 0 || coverIdx >= Constants.COVERS_COUNT;
    }

    public void setOwnCoverIdx() {
        coverIdx = OWN_COVER_IDX;
    }

    /** The fields the editor requires before Save. */
    public boolean isFilled() {
        // Only a null name fails. An empty or blank string passes this check.
        return name != null;
    }

    /**
     * The card as vCard 3.0 text; null fields are left out. The comment is added only when asked.
     */
    public String getVCard(boolean withComment, Resources res) {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD" + CRLF + "VERSION:3.0" + CRLF);
        // The N value has the parts family;given;additional;prefix;suffix. escape turns a null
        // part into an empty one, so a card with only the name "Bo; Jr" gives "N:;Bo\; Jr;;;".
        sb.append("N:").append(escape(surname)).append(';').append(escape(name)).append(";;;").append(CRLF);
        // The name and surname are joined by one space, or whichever of them is present is used
        // alone. When both are null, escape(null) gives "FN:" with an empty value.
        sb.append("FN:").append(escape(name == null ? surname
                : surname == null ? name : name + " " + surname)).append(CRLF);
        // appendLine drops a null field entirely, but an empty string still writes the key with an
        // empty value.
        appendLine(sb, "ORG:", firm);
        appendLine(sb, "TITLE:", position);
        // All three phone numbers carry the same WORK,VOICE type, unlike the contact rows, which
        // tell them apart.
        appendLine(sb, "TEL;TYPE=WORK,VOICE:", phone1);
        appendLine(sb, "TEL;TYPE=WORK,VOICE:", phone2);
        appendLine(sb, "TEL;TYPE=WORK,VOICE:", phone3);
        appendLine(sb, "TEL;TYPE=WORK,FAX:", fax);
        appendLine(sb, "EMAIL;TYPE=INTERNET:", email);
        appendLine(sb, "URL:", site);
        // ADR has seven parts: PO box, extended, street, city, region, postal code and country.
        // The ";;;" runs place the city fourth and the country seventh, so city Town and country
        // Land give ";;;Town;;;Land".
        if (city != null || country != null) {
            sb.append("ADR;TYPE=WORK:;;;").append(escape(city)).append(";;;").append(escape(country)).append(CRLF);
        }
        // escape also rewrites the newlines that getNote puts between entries as the two
        // characters \n, so the whole NOTE stays on one vCard line.
        appendLine(sb, "NOTE:", getNote(withComment, res));
        return sb.append("END:VCARD").append(CRLF).toString();
    }

    /**
     * Specialization, other and (when asked) the comment, one labelled line each; null when all
     * are absent.
     */
    public String getNote(boolean withComment, Resources res) {
        // getVCard passes its own flag here. ContactsService always passes true, so a stored
        // contact always gets the comment.
        StringBuilder note = new StringBuilder();
        appendNote(note, res.getString(R.string.bc_specialization), specialization);
        appendNote(note, res.getString(R.string.bc_other), other);
        if (withComment) {
            appendNote(note, res.getString(R.string.bc_comment), comment);
        }
        // An empty builder gives null, and appendLine then writes no NOTE line at all.
        return note.length() == 0 ? null : note.toString();
    }

    private static void appendNote(StringBuilder note, String label, String value) {
        if (value != null) {
            // A newline goes only between entries, never before the first. For example,
            // specialization Paper and other Tea give "<label> Paper\n<label> Tea".
            note.append(note.length() == 0 ? "" : "\n").append(label).append(' ').append(value);
        }
    }

    private static void appendLine(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(key).append(escape(value)).append(CRLF);
        }
    }

    /** Escapes the characters that vCard 3.0 text values reserve. */
    private static String escape(String value) {
        // Turning null into an empty string lets N, FN and ADR be built from absent fields without
        // a null check at each call.
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first. If this came later, the backslashes added for commas,
        // semicolons and newlines would be doubled too. Carriage returns are left unchanged.
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    public int getId() {
        return id;
    }

    /**
     * Setting 0 makes isNew true again, which is the same thing setNewId does.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Any value other than GROUP_ID_MY makes isMy false.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getCoverIdx() {
        return coverIdx;
    }

    /**
     * Any value outside 0..COVERS_COUNT-1 switches hasOwnBackground on, and then the cover bytes
     * are used.
     */
    public void setCoverIdx(int coverIdx) {
        this.coverIdx = coverIdx;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSpecialization() {
        return specialization;
    }

    public void setSpecialization(String specialization) {
        this.specialization = specialization;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public long getDaytime() {
        return daytime;
    }

    public void setDaytime(long daytime) {
        this.daytime = daytime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public byte[] getCover() {
        return cover;
    }

    public void setCover(byte[] cover) {
        this.cover = cover;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getLogoSize() {
        return logoSize;
    }

    public void setLogoSize(int logoSize) {
        this.logoSize = logoSize;
    }
}
