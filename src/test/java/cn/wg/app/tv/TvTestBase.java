/*
 * Base for Robolectric tests that drive the app through TvHost. Before each test it starts the
 * host's server, resets its state and installs the decoder; after each test it resets the host.
 * Its helpers launch activities, wait on conditions with a 20-second limit, send remote keys
 * through the view root, and read view text and visibility by id.
 */
package cn.wg.app.tv;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.wg.app.tv.host.TvHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** The app under Robolectric with the stand-in server, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {

    @Before
    public void startHost() throws Exception {
        TvHost.startServer(true);
        // The reset runs after the server starts, so state left by an earlier test does not carry
        // into this one.
        TvHost.control("POST", "/__test/reset");
        TvHost.installDecoder();
    }

    @After
    public void stopHost() {
        TvHost.reset();
    }

    protected static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent it) {
        TvHost.launch(it);
        TvHost.pump(0);
        // Unchecked cast: the expected type is not checked here, so a mismatch fails at the call
        // site with a ClassCastException.
        return (T) TvHost.top();
    }

    protected static void waitFor(String what, BooleanSupplier cond) {
        // Fails the test with the given description if the condition has not become true within 20
        // seconds.
        assertTrue("timed out waiting for " + what, TvHost.await(cond, 20_000));
    }

    /** A key as the TV's input system delivers it: through the window's view root, which also moves the focus. */
    protected static void tvKey(Activity a, int code) {
        // Sends down then up, as a remote press arrives. Dispatching through the view root rather
        // than the Activity lets focus navigation run.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
        }
        TvHost.pump(0);
    }

    protected static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Throws a ClassCastException if the id does not refer to a TextView.
        return v.getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
