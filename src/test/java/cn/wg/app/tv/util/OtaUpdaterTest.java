package cn.wg.app.tv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.ui.HistoryActivity;
import cn.wg.app.tv.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OtaUpdaterTest extends TvTestBase {

    /**
     * The latest AlertDialog created in the process. It may be null, or an older dialog that is
     * already gone.
     */
    private static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        // A null dialog gives an empty title, so wait conditions can be tested before any dialog
        // exists.
        return d == null ? "" : shadowOf(d).getTitle().toString();
    }

    // job 12: home's silent check offers 1.1.0; 稍后 silences it; 立即更新 downloads and starts the installer
    @Test
    public void offersLaterRemembersAndInstalls() throws Exception {
        BillingManager.grantHours(1);
        MainActivity m = launch(intent(MainActivity.class));
        waitFor("update dialog", () -> title(dlg()).equals("发现新版本"));
        AlertDialog d = dlg();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("1.1.0"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String[] url = {null};
        // A second check through the API, with a callback that records the offered URL and tries
        // to show the dialog again.
        OtaUpdater.checkForUpdate(new OtaUpdater.UpdateCallback() {
            public void onUpdateAvailable(String desc, String u) { OtaUpdater.showUpdateDialog(m, desc, url[0] = u, true); }
            public void onUpToDate() { }
            public void onError(Exception e) { }
        });
        waitFor("second check", () -> url[0] != null);
        assertEquals("https://update.example/download/wgtv-1.1.0.apk", url[0]);
        // The latest dialog is unchanged, so showUpdateDialog, called this way after 稍后, showed
        // nothing new.
        assertSame(d, dlg());
        m.findViewById(R.id.btn_update).performClick();
        // The update button asks again, despite 稍后.
        waitFor("asked again", () -> dlg() != d);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent it = null;
        // Up to 500 rounds of 20 ms of looper time plus 20 ms of real sleep (about 10 s) give the
        // download real time before the installer intent appears.
        for (int i = 0; i < 500 && it == null; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
            it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        // The APK reaches the installer through the app's FileProvider as a content URI, not as a
        // file path.
        assertEquals("content://cn.wg.app.tv.fileprovider/update/update.apk", it.getDataString());
        assertEquals("application/vnd.android.package-archive", it.getType());
        File apk = new File(m.getCacheDir(), "update.apk");
        assertTrue(apk.length() > 100 * 1024);
        try (FileInputStream in = new FileInputStream(apk)) {
            // The first four bytes, read little-endian, must be the ZIP local-header signature
            // that every APK starts with.
            assertEquals(0x04034b50, in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24);
        }
    }

    // rule: a file that is not a zip, and a 404, end in the 下载失败 dialog with the reason
    @Test
    public void badDownloadsShowTheFailure() {
        BillingManager.grantHours(1);
        Activity h = launch(intent(HistoryActivity.class));
        // A PNG poster downloads fine but fails the zip check.
        OtaUpdater.downloadAndInstall(h, "https://media.example/poster/1.png");
        waitFor("not a zip", () -> title(dlg()).equals("下载失败"));
        assertEquals("文件不是有效的 APK", shadowOf(dlg()).getMessage().toString());
        OtaUpdater.downloadAndInstall(h, "https://update.example/dead.apk");
        // The title is already 下载失败 from the first failure, so the wait keys on the message
        // instead.
        waitFor("404", () -> shadowOf(dlg()).getMessage().toString().equals("HTTP 404"));
        assertEquals("下载失败", title(dlg()));
    }
}
