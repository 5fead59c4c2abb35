/*
 * Drives a cold start under Robolectric with native graphics. It resolves the one launcher
 * activity, runs it until it hands off to the home activity, waits in real time for the start-up
 * tokens, then opens the album drawer and goes to the category tab and back. Each stage starts
 * from the intent or state the one before it left, and each is saved as a screenshot.
 */
package com.bradaria.motupai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.base.IndexDragLayout;
import com.bradaria.motupai.base.IndexFragment;
import com.bradaria.motupai.template.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * The README's start command: starts the backend replacement, then the app from the manifest's
 * launcher as Android would, until the home screen shows; each screen is drawn to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherOpensHome() throws Exception {
        // The backend must be up before setUp, which resets it, and before any activity reads the
        // server properties it sets.
        Device.backend();
        Device.setUp(3);
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry is expected, and its class is loaded by name, so the test
        // follows whatever the manifest declares.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(launcher, main).setup().get();
        Device.screenshot(splash, "1-splash");
        // One simulated second lets the splash screen's posted work run; after it the splash must
        // be finishing and must have started the home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IndexActivity_.class.getName(), next.getComponent().getClassName());

        // The home is built from the very intent the splash started, so any extras the splash set
        // reach it.
        final FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class, next).setup().get();
        final Fragment index = home.getSupportFragmentManager().findFragmentByTag("index");
        assertTrue(index instanceof IndexFragment);
        // the start-up calls: a guest token, then the OSS token and the task parameters
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);
        assertTrue(index.isVisible());
        Device.screenshot(home, "2-home");
        // the album drawer pulled up shows the device's photos
        IndexDragLayout drawer = (IndexDragLayout) home.findViewById(R.id.index_draglayout);
        drawer.maximize();
        // Idling lets the work the drawer posted run before the album screenshot is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.screenshot(home, "3-album");
        drawer.minimize();

        // the gallery tab loads the categories, and its back button returns to the camera
        home.findViewById(R.id.index_activity_template).performClick();
        // The categories arrive from the backend asynchronously, so the test polls until the
        // recommend label has text, for up to 20 seconds.
        Device.waitFor(() -> {
            TextView recommend = (TextView) home.findViewById(R.id.category_recommend_txt);
            return recommend != null && recommend.getText().length() > 0;
        }, 20);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(CategoryFragment.TAG).isVisible());
        Device.screenshot(home, "4-categories");
        home.findViewById(R.id.category_list_title_back).performClick();
        // Running the work the back click posted is needed before the index fragment can be
        // visible again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.isVisible());
    }
}
