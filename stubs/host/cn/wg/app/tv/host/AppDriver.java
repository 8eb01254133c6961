package cn.wg.app.tv.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.wg.app.tv.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host (not app code, not a test): boots the app under Robolectric as Android
 * would (App from the manifest, then the launcher activity), with the stand-in server running, and
 * keeps the main looper going until Ctrl-C. Whenever the screen in front or its texts change it
 * prints the activity, the texts shown (the focused view marked with *), and writes a PNG of the
 * screen. Input comes as a TV user's does: the phone remote (port 52720) and the cast receiver.
 * Run it with: mvn test -Dtest=AppDriver
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {

    @Test
    public void run() throws Exception {
        TvHost.startServer(false);
        TvHost.installDecoder();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.wg.app.tv", MainActivity.class.getName());
        TvHost.launch(launcher);
        File dir = new File("target/screens");
        dir.mkdirs();
        String last = "";
        int n = 0;
        while (true) {
            TvHost.pump(50);
            Thread.sleep(50);
            Activity a = TvHost.top();
            if (a == null) continue;
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the dialog Robolectric created last is listed and drawn. An earlier dialog
            // still showing under it is left out, though a real screen would show both.
            View root = d != null && d.isShowing() && owner(d) == a ? d.getWindow().getDecorView() : null;
            StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append('\n');
            texts(a.getWindow().getDecorView(), sb);
            if (root != null) texts(root.getRootView(), sb.append("[dialog]\n"));
            String now = sb.toString();
            if (now.equals(last)) continue;
            last = now;
            File png = new File(dir, String.format("%04d-%s.png", ++n, a.getClass().getSimpleName()));
            shoot(a.getWindow().getDecorView(), root, png);
            System.out.println("==== " + now + "---- screen: " + png.getPath());
        }
    }

    private static Activity owner(Dialog d) {
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(v.isFocused() ? "* " : "  ").append(t).append('\n');
        } else if (v.isFocused()) {
            sb.append("* [").append(v.getClass().getSimpleName()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** The activity's window, and an open dialog's window centred over it. */
    private static void shoot(View v, View dialog, File f) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        if (dialog != null) {
            c.translate((v.getWidth() - dialog.getWidth()) / 2f, (v.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) { }
    }
}
