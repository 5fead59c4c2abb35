package com.bradaria.motupai.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.event.UploadAvatarEvent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screens the account tests pass through: my templates (the intent SecondActivity.gotoMyTemplate
 * makes), its avatar to the profile, and activities the app starts; typing, and the last toast.
 */
public final class AccountScreens {

    private AccountScreens() {
    }

    /**
     * My templates, then its header avatar: the profile, as the user sees it once its own fetch of
     * the user (300 ms after it opens) has come back.
     */
    public static BaseActivity profile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("type", 5);
        final BaseActivity second = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        waitForMyTemplates(second);
        final UserFetch fetch = new UserFetch();
        EventBus.getDefault().register(fetch);
        second.findViewById(R.id.my_template_header_user_avatar).performClick();
        Device.waitFor(() -> second.findViewById(R.id.profile_root) != null && fetch.answered, 10);
        EventBus.getDefault().unregister(fetch);
        return second;
    }

    /** ProfileFragment posts UploadAvatarEvent when its fetch of the user is answered. */
    public static class UserFetch {
        boolean answered;

        public void onEventMainThread(UploadAvatarEvent event) {
            answered = true;
        }
    }

    /** From the profile: settings, then its account row. */
    public static void accountPage(final BaseActivity profile) throws Exception {
        profile.findViewById(R.id.profile_setting_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.setting_account_layout) != null, 5);
        profile.findViewById(R.id.setting_account_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.user_info_root) != null, 5);
    }

    /** The user waits for my templates to load: both lists when logged in, the local one when not. */
    public static void waitForMyTemplates(final Activity second) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Device.waitFor(() -> {
            PullToRefreshListView list = (PullToRefreshListView) second.findViewById(R.id.my_template_list);
            ListAdapter adapter = list == null ? null : list.getRefreshableView().getAdapter();
            return adapter instanceof HeaderViewListAdapter
                    && ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() >= (BaseApplication.checkLogin() ? 2 : 1);
        }, 10);
    }

    /** Builds the activity the app started last, which must be of class {@code cls}. */
    public static <T extends Activity> T started(Class<T> cls) throws Exception {
        return startedController(cls).get();
    }

    public static <T extends Activity> ActivityController<T> startedController(Class<T> cls) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Waits until the activity finishes itself, then lets it go as Android would (destroyed, off the app's stack). */
    public static void waitClosed(final ActivityController<? extends Activity> controller) throws Exception {
        Device.waitFor(() -> controller.get().isFinishing(), 10);
        controller.pause().stop().destroy();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and runs the main looper until the toast of {@code stringId} has shown. */
    public static void clickForToast(Activity activity, int id, final int stringId) throws Exception {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        final String text = BaseApplication.getResString(stringId);
        Device.waitFor(() -> ShadowToast.showedToast(text + " ") || ShadowToast.showedToast(text), 10);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
