/*
 * Drives the card holder screen under Robolectric, on cards stored through BusinessCardService
 * before the screen opens. It checks browsing and deleting, editing through a result, exporting to
 * PNG and vCard files, and exporting to a contacts provider. Each test starts from
 * Host.freshProcess and reads results back through the DAO fetched in setUp. The helpers use the
 * holder field that open sets, so every test calls open before any other helper. The nested
 * Contacts provider records each insert so the contacts export can be checked row by row.
 */
package com.pritedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritedex.Host;
import com.pritedex.dao.BusinessCardDao;
import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.service.BusinessCardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The card holder's jobs, opened as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class CardHolderActivityTest {

    private BusinessCardDao dao;
    /**
     * Set by open; assertCounter, confirmDelete and export all read it.
     */
    private CardHolderActivity holder;

    @Before
    public void setUp() throws Exception {
        // Comes first because the tests count cards exactly (three stored cards must give "1/3"),
        // so each test relies on starting without cards from an earlier test.
        Host.freshProcess();
        dao = DBHelper.getInstance().getBcDao();
    }

    private static BusinessCard card(String name, String surname) {
        BusinessCard bc = new BusinessCard();
        bc.setName(name);
        bc.setSurname(surname);
        // Exports are checked for this text: name "Bob Jo" gives "met in Bob Jo", found after
        // "Comment: " in the vCard.
        bc.setComment("met in " + name);
        return bc;
    }

    private void open() {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs the work queued while it started.
        holder = Robolectric.buildActivity(CardHolderActivity.class).setup().get();
        Host.idle();
    }

    /** The counter as it is repainted 300 ms after the last selection. */
    private void assertCounter(String expected) throws InterruptedException {
        TextView counter = holder.findViewById(R.id.selHolderItem);
        // Polls up to 50 times at 100 ms, about 5 seconds, idling between tries, because the
        // counter is repainted after the selection settles; contentEquals compares the
        // CharSequence without converting it.
        for (int i = 0; i < 50 && !expected.contentEquals(counter.getText()); i++) {
            Thread.sleep(100);
            Host.idle();
        }
        // Reached on a match or after the last try, so a counter that never updates fails here
        // showing its last text.
        assertEquals(expected, counter.getText().toString());
    }

    private void confirmDelete() {
        holder.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes the test fail if the click opened some other dialog instead
        // of the delete question.
        assertEquals(holder.getString(R.string.text_confirm_delete), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work run before callers check the store or whether the holder is finishing.
        Host.idle();
    }

    private void export(int radioId) {
        holder.findViewById(R.id.btnExport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking a radio button alone starts the export and dismisses the dialog; there is no
        // separate OK click.
        dialog.findViewById(radioId).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void browseCountAndDeleteReceivedCards() throws Exception {
        BusinessCardService.addMyBC(card("Ann", "Lee"));
        BusinessCardService.addBC(card("Bob", null));
        BusinessCardService.addBC(card("Cy", null));
        open();
        // Three cards with the first shown give 1/3; delete is off for this first card, the one
        // added with addMyBC.
        assertCounter("1/3");
        assertFalse(holder.findViewById(R.id.btnDelete).isEnabled());

        ((Gallery) holder.findViewById(R.id.galleryHolder)).setSelection(3 * 10 + 1);
        Host.idle();
        // Position 31 is expected to show as card 2 of 3: 31 mod 3 = 1, the second card, Bob, for
        // which delete is allowed.
        assertCounter("2/3");
        assertTrue(holder.findViewById(R.id.btnDelete).isEnabled());
        confirmDelete();
        // Bob was at index 1, so Cy moves there; the counter still shows position 2, now of 2, and
        // the holder stays open while cards remain.
        assertEquals(2, dao.getCountBcs());
        assertEquals("Cy", dao.fetchByIdx(1).getName());
        assertCounter("2/2");
        assertFalse(holder.isFinishing());
    }

    @Test
    public void deletingTheLastCardClosesTheHolder() {
        BusinessCardService.addBC(card("Bob", null));
        open();
        // The only card is a received one, so delete works at once; removing it leaves nothing to
        // show and the holder finishes.
        confirmDelete();
        assertEquals(0, dao.getCountBcs());
        assertTrue(holder.isFinishing());
    }

    @Test
    public void extraOpensTheEditorAndStoresItsResult() {
        BusinessCardService.addMyBC(card("Ann", "Lee"));
        open();
        Gallery gallery = holder.findViewById(R.id.galleryHolder);
        Drawable before = ((ImageView) gallery.getSelectedView()).getDrawable();
        holder.findViewById(R.id.btnExtra).performClick();
        // The editor is started for a result, and the card travels both ways as a Serializable
        // extra keyed by the BusinessCard class name.
        Intent request = shadowOf(holder).getNextStartedActivityForResult().intent;
        BusinessCard shown = (BusinessCard) request.getSerializableExtra(BusinessCard.class.getName());
        assertEquals("Ann", shown.getName());
        shown.setFirm("New firm");
        shadowOf(holder).receiveResult(request, CardHolderActivity.RESULT_OK,
                new Intent().putExtra(BusinessCard.class.getName(), shown));
        // Checked before idling: the record is stored while the result is handled, but the new
        // image appears only after the idle.
        assertEquals("New firm", dao.fetch(shown.getId()).getFirm());
        Host.idle();
        // A different drawable shows that the card image was rebuilt, not only that the record was
        // stored.
        assertNotSame(before, ((ImageView) gallery.getSelectedView()).getDrawable());
    }

    @Test
    public void shownCardIsExportedToFiles() throws Exception {
        BusinessCardService.addBC(card("Bob Jo", "Ray"));
        open();
        // The file names join name and surname with underscores, including the space inside a
        // name: "Bob Jo" and "Ray" give Bob_Jo_Ray.
        File folder = new File(Environment.getExternalStorageDirectory(), "BusinessCards");
        export(R.id.radioExportToPngFile);
        byte[] png = Files.readAllBytes(new File(folder, "Bob_Jo_Ray_BC.png").toPath());
        // Byte 1 of any PNG file is 'P', part of the format's fixed signature.
        assertEquals('P', png[1]);
        assertEquals(holder.getString(R.string.text_bc_stored), ShadowToast.getTextOfLatestToast());

        export(R.id.radioExportToVcfFile);
        String vcf = new String(Files.readAllBytes(new File(folder, "Bob_Jo_Ray.vcf").toPath()));
        // In vCard, N lists the surname before the given name, and each line ends with CRLF.
        assertTrue(vcf.contains("N:Ray;Bob Jo;;;\r\n"));
        assertTrue(vcf.contains("Comment: met in Bob Jo"));

        // A plain empty file then takes the folder's path, so nothing can be written below it and
        // the export must report failure.
        deleteRecursively(folder);
        Files.write(folder.toPath(), new byte[0]);
        export(R.id.radioExportToVcfFile);
        assertEquals(holder.getString(R.string.err_bc_not_stored), ShadowToast.getTextOfLatestToast());
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, and the guard treats that as having no children.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        file.delete();
    }

    @Test
    public void exportToContactsNeedsTheProvider() {
        BusinessCardService.addBC(card("Bob", "Ray"));
        open();
        // No provider is registered under the contacts authority yet, so the export reports that
        // it is unsupported and starts nothing.
        export(R.id.radioExportToContacts);
        assertEquals(holder.getString(R.string.err_export_to_contacts_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(holder).getNextStartedActivity());

        // Registers the recording provider under the real contacts authority, so the same export
        // now reaches it.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        export(R.id.radioExportToContacts);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, contacts.uris.get(0));
        // Row 0 is the raw contact; its insert returned id 1, which the name row carries as
        // RAW_CONTACT_ID.
        ContentValues name = contacts.rows.get(1);
        assertEquals(1L, (long) name.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("Bob", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("Ray", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        // Three inserts in all: raw contact, name and note, and the note keeps the "Comment: "
        // prefix used in the vCard.
        assertEquals(3, contacts.rows.size());
        assertEquals("Comment: met in Bob", contacts.rows.get(2).getAsString(ContactsContract.CommonDataKinds.Note.NOTE));
        Intent edit = shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The lookup key "key1" and the id 1 come from the single row returned by query.
        assertEquals("content://com.android.contacts/contacts/lookup/key1/1", edit.getData().toString());
    }

    /** A contacts provider of the device: keeps what is inserted; a raw contact's contact is found by lookup key. */
    public static class Contacts extends ContentProvider {
        /**
         * Parallel to rows: index i holds the URI that rows[i] was inserted under.
         */
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            rows.add(values);
            // Ids count across every URI from 1: the first insert gives 1 and the second 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any query, whatever its selection, gets this row; addRow throws unless the
            // projection has exactly two columns, and the expected edit URI needs them to be id
            // then lookup key.
            cursor.addRow(new Object[] {1L, "key1"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
