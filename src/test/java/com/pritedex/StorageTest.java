/*
 * Robolectric tests of storage and services as the app wires them together. They cover the card
 * and cover DAOs reached through DBHelper.getInstance(), the settings, BusinessCardService, the
 * vCard text, image composition and cover lookup. Each test starts from Host.freshProcess, which
 * closes and clears the static DBHelper and settings and then re-initializes the helper, so no
 * test sees state left by another. card builds a fully filled received card that most tests start
 * from.
 */
package com.pritedex;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pritedex.activity.R;
import com.pritedex.activity.Utils;
import com.pritedex.dao.BusinessCardDao;
import com.pritedex.dao.CoverDao;
import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.service.BusinessCardService;
import com.pritedex.service.CoverService;
import com.pritedex.service.ImageService;
import com.pritedex.service.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Storage and services as the app joins them: DBHelper.getInstance(), its DAOs and the services. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // This runs before every test so that the DBHelper singleton and the cached settings start
        // empty, as they would in a new process.
        app = Host.freshProcess();
    }

    /**
     * The arguments run surname then name. phone2, phone3 and the logo are null, the logo size is
     * 100, daytime is 5 and the text colour is -1, and the assertions below depend on these
     * values.
     */
    static BusinessCard card(String name, String surname) {
        return new BusinessCard(surname, name, "+1 1", null, null, "+1 4", "a@b.example", "b.example", "Firm",
                "Boss", "Land", "Town", "Paper", 100, null, "Tea", 5L, "Met at the fair", -1);
    }

    @Test
    public void cardsAreStoredFetchedListedAndDeleted() {
        BusinessCardDao dao = DBHelper.getInstance().getBcDao();
        BusinessCard my = card("Ann", "Lee");
        my.setMyGroupId();
        // insert returns the new row id, and the later fetch, delete and listAllMy checks compare
        // against it.
        int myId = dao.insert(my);
        int otherId = dao.insert(card("Bob", null));
        // There are two cards and only Ann is in the user's group, so the total and the "my" count
        // differ by one.
        assertEquals(2, dao.getCountBcs());
        assertEquals(1, dao.getCountBcsMy());
        assertEquals(1, dao.listAllMy().size());
        assertEquals(myId, dao.listAllMy().get(0).getId());

        // A null surname survives the round trip as null, not as an empty string.
        BusinessCard bob = dao.fetch(otherId);
        assertNull(bob.getSurname());
        assertEquals("Met at the fair", bob.getComment());
        bob.setFirm("Other firm");
        dao.update(bob);
        // Index 0 is Ann and index 1 is Bob, the order they were inserted. An index past the end
        // gives null rather than throwing.
        assertEquals("Other firm", dao.fetchByIdx(1).getFirm());
        assertEquals("Ann", dao.fetchByIdx(0).getName());
        assertNull(dao.fetchByIdx(2));

        // Both delete calls return the number of rows removed, and after both the list is empty.
        assertEquals(1, dao.deleteByIdx(0));
        assertEquals(1, dao.delete(otherId));
        assertEquals(0, dao.listAll().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void storedCardIsNotInsertedAgain() {
        BusinessCardDao dao = DBHelper.getInstance().getBcDao();
        // A fetched card carries its stored id, so it is no longer new, and inserting it again
        // throws the expected IllegalArgumentException.
        dao.insert(dao.fetch(dao.insert(card("Ann", "Lee"))));
    }

    @Test
    public void settingsAreCreatedOnceAndSurviveReopening() throws Exception {
        // The order matters: isFirstUse stays true only until getSettings creates the settings
        // row.
        assertTrue(SettingsService.isFirstUse());
        assertEquals(0, SettingsService.getSettings().getCurrentMyBCId());
        assertFalse(SettingsService.isFirstUse());
        long id = BusinessCardService.addMyBC(card("Ann", "Lee"));

        // Closing the database and then resetting the statics acts like a restart. The settings
        // and the current card id must come back from the database file.
        DBHelper.getInstance().close();
        Host.freshProcess();
        assertFalse(SettingsService.isFirstUse());
        assertEquals(id, SettingsService.getSettings().getCurrentMyBCId());
        assertEquals("Ann", BusinessCardService.getMyCurrentBC().getName());
    }

    @Test
    public void serviceKeepsOwnAndReceivedCardsApart() {
        BusinessCardService.addMyBC(card("Ann", "Lee"));
        BusinessCard current = BusinessCardService.getMyCurrentBC();
        assertTrue(current.isMy());
        // addMyBC replaces the fixture's daytime of 5 with a later value.
        assertTrue(current.getDaytime() > 5L);

        BusinessCard received = card("Bob", null);
        // Even though the card is marked as the user's own, addBC stores it as received, which is
        // why found.isMy() is false.
        received.setMyGroupId();
        BusinessCardService.addBC(received);
        // getByParams finds a stored card from a fresh card with the same field values, not from
        // an id.
        BusinessCard found = BusinessCardService.getByParams(card("Bob", null));
        assertFalse(found.isMy());
        assertEquals("Ann", BusinessCardService.getMyCurrentBC().getName());

        BusinessCard other = card("Bob", null);
        // A card that differs only in position, or only in surname, matches nothing.
        other.setPosition(null);
        assertNull(BusinessCardService.getByParams(other));
        assertNull(BusinessCardService.getByParams(card("Bob", "Lee")));
    }

    @Test
    public void cardForSendingHasNoCommentNewIdAndJpegCover() {
        BusinessCard my = card("Ann", "Lee");
        my.setOwnCoverIdx();
        my.setCover(Utils.getByteArrayFromPng(Bitmap.createBitmap(630, 350, Bitmap.Config.ARGB_8888)));
        BusinessCardService.addMyBC(my);

        // The sending copy has an empty comment instead of the text, a new id, and a cover
        // re-encoded so that it begins with the JPEG start-of-image bytes FF D8.
        BusinessCard sent = BusinessCardService.getMyCurrentBCForSending(app);
        assertEquals("", sent.getComment());
        assertTrue(sent.isNew());
        byte[] cover = sent.getCover();
        assertEquals(0xFF, cover[0] & 0xFF);
        assertEquals(0xD8, cover[1] & 0xFF);
        // Only the copy is stripped, and the stored card keeps its comment.
        assertEquals("Met at the fair", BusinessCardService.getMyCurrentBC().getComment());
    }

    @Test
    public void coversAreStoredThroughDBHelper() {
        CoverDao covers = DBHelper.getInstance().getCoverDao();
        covers.insert(new byte[] {1, 2});
        covers.insert(new byte[] {3});
        assertEquals(2, covers.getCountCovers());
        // fetchByIdx gives the row id of the second cover, and the id after it has no row, so
        // fetch returns null.
        long second = covers.fetchByIdx(1);
        assertArrayEquals(new byte[] {3}, covers.fetch(second));
        assertNull(covers.fetch(second + 1));
    }

    @Test
    public void version1DatabaseOpensAsVersion4WithItsRows() {
        // The version 1 schema is built by hand in the same database file the helper opens, with
        // none of the newer columns or the cover table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bps.db"), null);
        old.execSQL("create table BPSBusinessCard (id integer primary key autoincrement, group_id integer not null, "
                + "name text, surname text, phone1 text, phone2 text, phone3 text, fax text, email text, site text, "
                + "firm text, position text, country text, city text, specialization text, logo blob, other text, "
                + "comment text)");
        old.execSQL("create table BPSConfig (id integer primary key autoincrement, only_exchange integer not null, "
                + "wireless_id integer not null, current_my_bc_id integer not null, shared_time integer not null)");
        old.execSQL("insert into BPSBusinessCard (group_id, name, surname) values (1, 'Ann', 'Lee')");
        old.execSQL("insert into BPSConfig (only_exchange, wireless_id, current_my_bc_id, shared_time) values (0, 0, 1, 0)");
        // Setting version 1 makes the helper's next open run its upgrade path up to version 4.
        old.setVersion(1);
        old.close();

        // After the upgrade, the existing row gets logo size 100, text colour -1 and cover index
        // 0, and the new cover table is empty.
        assertEquals(4, DBHelper.getInstance().getReadableDatabase().getVersion());
        BusinessCard ann = BusinessCardService.getMyCurrentBC();
        assertEquals("Lee", ann.getSurname());
        assertEquals(100, ann.getLogoSize());
        assertEquals(-1, ann.getTextColor());
        assertEquals(0, ann.getCoverIdx());
        assertEquals(0, DBHelper.getInstance().getCoverDao().getCountCovers());
    }

    @Test
    public void vCardCarriesTheFieldsAndTheCommentOnlyWhenAsked() {
        Resources res = app.getResources();
        BusinessCard bc = card("Ann", "Lee");
        String withComment = bc.getVCard(true, res);
        assertTrue(withComment.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\n"));
        assertTrue(withComment.contains("\r\nORG:Firm\r\nTITLE:Boss\r\nTEL;TYPE=WORK,VOICE:+1 1\r\nTEL;TYPE=WORK,FAX:+1 4\r\n"));
        assertTrue(withComment.contains("\r\nADR;TYPE=WORK:;;;Town;;;Land\r\n"));
        // The note's line breaks appear as the escaped two characters \n inside a single NOTE
        // line, and END:VCARD comes right after it.
        assertTrue(withComment.contains("NOTE:Specialization: Paper\\nOther: Tea\\nComment: Met at the fair\r\nEND:VCARD\r\n"));
        String without = bc.getVCard(false, res);
        assertFalse(without.contains("fair"));
        // Without the comment, the note ends at the Other entry.
        assertTrue(without.contains("Other: Tea\r\n"));

        BusinessCard bare = new BusinessCard();
        bare.setName("Bo; Jr");
        // Only N and FN appear, with the semicolon in the name escaped, because every other field
        // of a bare card is null.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Bo\\; Jr;;;\r\nFN:Bo\\; Jr\r\nEND:VCARD\r\n", bare.getVCard(true, res));
    }

    @Test
    public void imageIsDrawnOnTheCoverWithTheLogo() {
        BusinessCard bc = card("Ann", "Lee");
        bc.setCoverIdx(3);
        Bitmap plain = ImageService.generateImg(app, bc);
        assertEquals(630, plain.getWidth());
        assertEquals(350, plain.getHeight());
        // With no logo, a pixel near the top right is the same as cover 3's pixel there.
        assertEquals(CoverService.getCoverByIndex(app.getResources(), 3).getPixel(600, 60), plain.getPixel(600, 60));

        Bitmap red = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        bc.setLogo(Utils.getByteArrayFromPng(red));
        // The fixture's logo size is 100, and the 96-pixel red logo fills that spot. 630-30-48=552
        // and 30+48=78 is the centre of a 96-pixel square whose right edge is 30 pixels from the
        // right side and whose top is 30 pixels down.
        assertEquals(Color.RED, ImageService.generateImg(app, bc).getPixel(630 - 30 - 48, 30 + 48));

        // A factor of 0.3 scales both sides: 630×0.3 is 189 and 350×0.3 is 105.
        Bitmap small = ImageService.shrinkImage(plain, 0.3F);
        assertEquals(189, small.getWidth());
        assertEquals(105, small.getHeight());
    }

    @Test
    public void coversAreFoundByIndexWithFallback() {
        Resources res = app.getResources();
        assertEquals(2130837504, R.drawable.aaabc00);
        int first = CoverService.getCoverByIndex(res, 0).getPixel(1, 1);
        // Index 29 gives the same image as index 0, while index 28 gives a different one.
        assertEquals(first, CoverService.getCoverByIndex(res, 29).getPixel(1, 1));
        assertNotEquals(first, CoverService.getCoverByIndex(res, 28).getPixel(1, 1));
        BusinessCard own = new BusinessCard();
        own.setOwnCoverIdx();
        // An own-cover card with no cover bytes falls back to the first cover. Once bytes are set,
        // its own image is used.
        assertEquals(first, CoverService.getCoverFor(res, own).getPixel(1, 1));
        Bitmap blue = Bitmap.createBitmap(630, 350, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        own.setCover(Utils.getByteArrayFromPng(blue));
        assertEquals(Color.BLUE, CoverService.getCoverFor(res, own).getPixel(1, 1));
    }
}
