package com.pritedex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pritedex.dao.DBHelper;
import com.pritedex.service.SettingsService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a test: a fresh app process and what the device holds. */
public final class Host {

    /** Static state of the app left by an earlier test is dropped, as a new process would. */
    public static Context freshProcess() throws Exception {
        for (String[] field : new String[][] {{"com.pritedex.dao.DBHelper", "instance"},
                {"com.pritedex.service.SettingsService", "settings"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            if (f.get(null) instanceof DBHelper) {
                ((DBHelper) f.get(null)).close();
            }
            f.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        DBHelper.init(app);
        return app;
    }

    /** A phone with a line number and an e-mail account. */
    public static void phone(Context app) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+1 555 0100");
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@mail.example", "com.example"));
    }

    /** A grey PNG image of the given size in external storage. */
    public static File image(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
