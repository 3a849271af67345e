/*
 * Starts the main screen under Robolectric. It checks what the first start stores, the start
 * counter and its analytics hit, editing or replacing the own card through BusinessCardActivity,
 * sharing the own card as a vCard or JPEG, opening the card holder and the exit question. Each
 * test begins with Host.freshProcess, whose returned context is kept for resource strings. Editor
 * results are handed back by hand with receiveResult, and start idles the host so that queued
 * start-up work has run before the asserts.
 */
package com.pritedex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.pritedex.Host;
import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.service.BusinessCardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = Host.freshProcess();
        Host.phone(app);
    }

    private MainMenuActivity start() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    private static Bitmap shown(MainMenuActivity activity) {
        // Expects the own-card view to hold a BitmapDrawable; any other drawable makes the cast
        // fail.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.myBCImg)).getDrawable()).getBitmap();
    }

    @Test
    public void firstStartStoresOwnAndDemoCardAndDrawsTheOwnOne() {
        MainMenuActivity activity = start();
        ArrayList<BusinessCard> cards = DBHelper.getInstance().getBcDao().listAll();
        // A first start stores two cards: index 0 is the own, current card, and index 1 is a
        // received demo card named by demo_name.
        assertEquals(2, cards.size());
        BusinessCard my = BusinessCardService.getMyCurrentBC();
        assertEquals(cards.get(0).getId(), my.getId());
        assertTrue(my.isMy());
        assertEquals("+1 555 0100", my.getPhone1());
        assertEquals("owner@mail.example", my.getEmail());
        assertFalse(cards.get(1).isMy());
        assertEquals(app.getString(R.string.demo_name), cards.get(1).getName());
        // The own card is drawn at 630 by 350 pixels, and the ad view stays hidden.
        assertEquals(630, shown(activity).getWidth());
        assertEquals(350, shown(activity).getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // A second activity in the same process finds the cards already stored and adds none, so
        // the count stays 2.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertEquals(2, DBHelper.getInstance().getBcDao().getCountBcs());
    }

    @Test
    public void eachFreshStartIsCountedAndSent() {
        start();
        MainMenuActivity second = start();
        // START_COUNTER lives in the activity's own preferences: two starts give 2.
        assertEquals(2, second.getPreferences(Context.MODE_PRIVATE).getLong("START_COUNTER", 0));
        // The test assumes one hit per start, so index 1 is the second start's hit; Tracker.send
        // logs the hit as a key-sorted map, hence the order action, category, label, t, value.
        ShadowLog.LogItem hit = ShadowLog.getLogsForTag(Tracker.TAG).get(1);
        assertTrue(hit.msg, hit.msg.contains("action=COUNT, category=START, label=2, t=event, value=2"));
    }

    @Test
    public void ownCardIsEditedOrLeftOnCancel() {
        MainMenuActivity main = start();
        Bitmap before = shown(main);
        main.findViewById(R.id.myBCImg).performLongClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BusinessCardActivity.class.getName(), request.getComponent().getClassName());

        // The editor is built from the request intent itself, as if the system had started it.
        BusinessCardActivity editor = Robolectric.buildActivity(BusinessCardActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.editName)).setText(" Ann ");
        // The name was typed with spaces around it; the stored name must come back trimmed to
        // "Ann".
        editor.findViewById(R.id.btnSave).performClick();
        shadowOf(main).receiveResult(request, BusinessCardActivity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Ann", BusinessCardService.getMyCurrentBC().getName());
        // Still two cards: saving changes the current own card in place rather than adding one.
        assertEquals(2, DBHelper.getInstance().getBcDao().getCountBcs());
        assertNotSame(before, shown(main));

        // The menu entry opens the same editor; a cancelled result with null data changes nothing.
        shadowOf(main).clickMenuItem(R.id.btnEditMyBC);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, BusinessCardActivity.RESULT_CANCELED, null);
        assertEquals(2, DBHelper.getInstance().getBcDao().getCountBcs());
    }

    @Test
    public void newOwnCardFromEditorIsAddedAsCurrent() {
        MainMenuActivity main = start();
        // With the own card deleted, the editor still shows a pre-filled phone, and saving must
        // add exactly one own card, which becomes current.
        DBHelper.getInstance().getBcDao().delete(BusinessCardService.getMyCurrentBC().getId());
        main.findViewById(R.id.myBCImg).performLongClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BusinessCardActivity editor = Robolectric.buildActivity(BusinessCardActivity.class, request).setup().get();
        assertEquals("+1 555 0100", ((EditText) editor.findViewById(R.id.editPhone1)).getText().toString());
        ((EditText) editor.findViewById(R.id.editName)).setText("Neo");
        editor.findViewById(R.id.btnSave).performClick();
        shadowOf(main).receiveResult(request, BusinessCardActivity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(1, DBHelper.getInstance().getBcDao().getCountBcsMy());
        assertEquals("Neo", BusinessCardService.getMyCurrentBC().getName());
    }

    @Test
    public void ownCardIsSharedAsVCardWithoutComment() throws Exception {
        BusinessCard my = new BusinessCard();
        my.setName("Ann Marie");
        my.setSurname("Lee");
        my.setComment("secret");
        // Stored before the start, so this is the card the share below sends.
        BusinessCardService.addMyBC(my);
        MainMenuActivity main = start();
        shadowOf(main).clickMenuItem(R.id.btnShareAsVcard);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/x-vcard", sent.getType());
        // The stream URI is a file path in the BusinessCards folder, named as in exports: "Ann
        // Marie" and "Lee" give Ann_Marie_Lee.vcf.
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Ann_Marie_Lee.vcf", file.getName());
        assertEquals("BusinessCards", file.getParentFile().getName());
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("FN:Ann Marie Lee\r\n"));
        // Unlike the holder's export, sharing leaves the comment out.
        assertFalse(text.contains("secret"));
    }

    @Test
    public void ownCardIsSharedAsJpegImage() {
        MainMenuActivity main = start();
        shadowOf(main).clickMenuItem(R.id.btnShareAsImg);
        // The image share comes wrapped in a chooser, and its inner intent streams a content URI
        // rather than a file path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void cardHolderOpensOnlyWithCards() {
        MainMenuActivity main = start();
        shadowOf(main).clickMenuItem(R.id.btnCardHolder);
        assertEquals(CardHolderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Removes both cards stored by the first start by deleting index 0 twice, since the second
        // card moves up.
        DBHelper.getInstance().getBcDao().deleteByIdx(0);
        DBHelper.getInstance().getBcDao().deleteByIdx(0);
        shadowOf(main).clickMenuItem(R.id.btnCardHolder);
        // With no cards the holder is not started, and a toast explains why.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.err_holder_is_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeExit() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity main = controller.get();
        // A full back press, down then up, opens the exit question; the negative button keeps the
        // screen open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_exit), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(main.isFinishing());

        // Calling onKeyDown directly opens the same question; the positive button finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());
        // Takes the finished activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }
}
