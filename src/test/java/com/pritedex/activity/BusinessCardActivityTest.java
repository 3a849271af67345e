/*
 * Robolectric tests that drive the card editor the way a user does. Each test opens the editor
 * with a card in the Intent extra, types into fields, clicks buttons, and works the file dialog,
 * the colour dialog and the cover gallery. A saved card comes back as the result Intent's extra
 * under the same key. The image files that the file dialog lists are written into external storage
 * by Host.image, and each test starts from Host.freshProcess.
 */
package com.pritedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.pritedex.Host;
import com.pritedex.domain.BusinessCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The card editor's jobs, opened with a card as the main screen and the holder open it. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardActivityTest {

    private BusinessCardActivity editor;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private void open(BusinessCard bc) {
        // The extra key is the class name, the same key save reads the result back from.
        Intent intent = new Intent().putExtra(BusinessCard.class.getName(), bc);
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist before the test touches them.
        editor = Robolectric.buildActivity(BusinessCardActivity.class, intent).setup().get();
    }

    /**
     * A stored card of the user's own with id 7 and gallery cover 2, so the tests can check that
     * saving keeps both.
     */
    private static BusinessCard own() {
        BusinessCard bc = new BusinessCard();
        bc.setMyGroupId();
        bc.setId(7);
        bc.setName("Ann");
        bc.setCoverIdx(2);
        return bc;
    }

    private void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * A successful save finishes the editor with RESULT_OK. Any failure here means the editor
     * refused the card.
     */
    private BusinessCard save() {
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(BusinessCardActivity.RESULT_OK, shadowOf(editor).getResultCode());
        return (BusinessCard) shadowOf(editor).getResultIntent().getSerializableExtra(BusinessCard.class.getName());
    }

    /** Opens the file dialog by the view's click and gives its list. */
    private static ListView openFiles(View opener) {
        opener.performClick();
        // The file dialog's only content view is its ListView, so it is the first child of the
        // content frame.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens the file dialog by the view's click and chooses the file of that name. */
    private static void choose(View opener, String fileName) {
        pick(openFiles(opener), fileName);
    }

    /**
     * Items are matched by exact label, where folders end in "/" and ".." goes up. Every item
     * whose label matches is clicked. If no item matches, the dialog stays open and the assertion
     * fails.
     */
    private static void pick(ListView list, String fileName) {
        for (int i = 0; i < list.getCount(); i++) {
            if (fileName.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fieldsAreTrimmedAndLogoSizeClamped() {
        open(own());
        // Surrounding spaces are trimmed, a blank firm comes back as null, and a logo size of 20
        // comes back as 50, while the id and cover index are kept.
        type(R.id.editSurname, "  Lee ");
        type(R.id.editFirm, "   ");
        type(R.id.editLogoSize, "20");
        BusinessCard saved = save();
        assertEquals("Lee", saved.getSurname());
        assertNull(saved.getFirm());
        assertEquals(50, saved.getLogoSize());
        assertEquals(7, saved.getId());
        assertEquals(2, saved.getCoverIdx());
    }

    @Test
    public void saveWithoutNameStaysOpenAndCancelReturnsNothing() {
        open(own());
        // A blank name keeps the editor open and shows the required-fields toast.
        type(R.id.editName, " ");
        editor.findViewById(R.id.btnSave).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.err_required_fields_absent), ShadowToast.getTextOfLatestToast());

        // Cancel finishes with RESULT_CANCELED.
        editor.findViewById(R.id.btnCancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(BusinessCardActivity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void receivedCardOpensReadOnly() {
        BusinessCard received = own();
        // A received card opens with its fields and buttons disabled and the background choice
        // hidden. Saving still works and keeps cover index 2.
        received.setDefaultGroupId();
        open(received);
        for (int id : new int[] {R.id.editName, R.id.editPhone1, R.id.editLogoSize, R.id.btnBrowse, R.id.btnBrowse1,
                R.id.btnDelete1, R.id.btnChange}) {
            assertFalse(editor.findViewById(id).isEnabled());
        }
        assertEquals(View.GONE, editor.findViewById(R.id.radioBackground).getVisibility());
        assertEquals(2, save().getCoverIdx());
    }

    @Test
    public void logoIsChosenScaledAndDeleted() throws Exception {
        // notes.txt holds PNG data but is filtered out by its extension. LOGO.PNG is listed
        // because the extension check ignores case, yet the editor refuses it with the file-format
        // toast.
        Host.image("logo.png", 200, 192);
        Host.image("notes.txt", 10, 10);
        Host.image("LOGO.PNG", 10, 10);
        open(own());
        // The logo row stays hidden until a logo is chosen.
        assertEquals(View.GONE, editor.findViewById(R.id.logoRow).getVisibility());
        ListView list = openFiles(editor.findViewById(R.id.btnBrowse));
        assertEquals("..", list.getItemAtPosition(0));
        for (int i = 0; i < list.getCount(); i++) {
            assertNotEquals("notes.txt", list.getItemAtPosition(i));
        }
        pick(list, "logo.png");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.logoRow).getVisibility());
        assertTrue(editor.findViewById(R.id.editLogoSize).isEnabled());
        choose(editor.findViewById(R.id.btnBrowse), "LOGO.PNG");
        assertEquals(editor.getString(R.string.err_illegal_file_format), ShadowToast.getTextOfLatestToast());

        // Answering no in the confirmation keeps the logo, which comes back 96 pixels high from a
        // 200×192 source.
        editor.findViewById(R.id.btnDelete1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.text_logo_confirm_delete), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // This runs the main-looper work left by the dialog click before the result is read.
        Host.idle();
        byte[] logo = save().getLogo();
        assertEquals(96, BitmapFactory.decodeByteArray(logo, 0, logo.length).getHeight());

        open(own());
        choose(editor.findViewById(R.id.btnBrowse), "logo.png");
        editor.findViewById(R.id.btnDelete1).performClick();
        // Answering yes removes the logo, hides its row, and saves a null logo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(View.GONE, editor.findViewById(R.id.logoRow).getVisibility());
        assertNull(save().getLogo());
    }

    @Test
    public void browsingWithoutStorageShowsTheError() {
        open(own());
        // With the external storage folder gone, Browse shows the missing-storage toast instead of
        // the file dialog.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        editor.findViewById(R.id.btnBrowse).performClick();
        assertEquals(editor.getString(R.string.err_sdcard_absent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textColourIsChosenInTheColourDialog() {
        open(own());
        editor.findViewById(R.id.btnChange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The layout's children 1 to 3 are the three seek bars and child 4 is the confirm button.
        // Progress values 200, 0 and 10 give 0xC8, 0x00 and 0x0A under an opaque alpha, which is
        // 0xFFC8000A.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) layout.getChildAt(1)).setProgress(200);
        ((SeekBar) layout.getChildAt(2)).setProgress(0);
        ((SeekBar) layout.getChildAt(3)).setProgress(10);
        layout.getChildAt(4).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0xFFC8000A, save().getTextColor());
    }

    @Test
    public void galleryCoverIsChosen() {
        open(own());
        Gallery gallery = editor.findViewById(R.id.galleryCover);
        // The gallery repeats its covers, so cover 2 opens at 29×10+2=292. Selecting 29×12+5=353
        // gives 353%29=5, which is cover 5.
        assertEquals(29 * 10 + 2, gallery.getSelectedItemPosition());
        gallery.setSelection(29 * 12 + 5);
        Host.idle();
        BusinessCard saved = save();
        assertEquals(5, saved.getCoverIdx());
        // A gallery choice leaves no cover bytes.
        assertNull(saved.getCover());
    }

    @Test
    public void ownCoverIsCroppedWithRoundCornersOrRefusedWhenSmall() throws Exception {
        // The 300×200 image is refused with the image-size toast and the gallery radio stays
        // checked, while the 700×400 image is accepted.
        Host.image("big.png", 700, 400);
        Host.image("small.png", 300, 200);
        open(own());
        RadioButton radioOwn = editor.findViewById(R.id.radioOwn);
        choose(radioOwn, "small.png");
        assertEquals(editor.getString(R.string.err_image_size), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) editor.findViewById(R.id.radioGallery)).isChecked());

        // The own cover is cropped to 630×350 with round corners, so the corner pixels are
        // transparent and the centre keeps the source grey.
        choose(radioOwn, "big.png");
        BusinessCard saved = save();
        assertTrue(saved.hasOwnBackground());
        Bitmap cover = BitmapFactory.decodeByteArray(saved.getCover(), 0, saved.getCover().length);
        assertEquals(630, cover.getWidth());
        assertEquals(350, cover.getHeight());
        assertEquals(0, cover.getPixel(0, 0));
        assertEquals(0, cover.getPixel(629, 349));
        assertEquals(Color.GRAY, cover.getPixel(315, 175));
    }
}
