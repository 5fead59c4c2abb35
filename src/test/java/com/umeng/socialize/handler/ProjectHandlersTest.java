/*
 * Drives UMShareAPI.doShare and getPlatformInfo against the project's handlers and records each
 * outcome by platform in the answers map, which the shared listener fills and the share helper
 * polls. eachProjectHandlerShares makes two passes. In the first no platform package exists. In
 * the second install() registers a sending activity for each package and the umeng.identity system
 * property supplies a signed-in user, and the test inspects the intents the handlers start.
 * failuresReachTheListener checks that an unreadable photo and a missing account come back as
 * error messages. tearDown clears the property so a sign-in does not carry into the next test.
 */
package com.umeng.socialize.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The project's own handlers (Kakao, LINE, Laiwang, LinkedIn, Google+, Flickr, Foursquare), as UMShareAPI
 * loads them for their platform: without the platform's app each gives its own message; with it the share
 * reaches the app (an intent with the content) or the platform's SDK, after that SDK's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectHandlersTest {

    /**
     * Holds the last answer per platform: "done", "cancel" or the error message. Because share()
     * waits only for the key to exist, the map must be cleared between rounds, or a stale entry
     * ends the wait at once.
     */
    private final Map<SHARE_MEDIA, String> answers = new HashMap<SHARE_MEDIA, String>();

    private final UMShareListener listener = new UMShareListener() {
        public void onResult(SHARE_MEDIA platform) {
            answers.put(platform, "done");
        }

        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable's message is what the assertions compare, such as "no client".
            answers.put(platform, t.getMessage());
        }

        public void onCancel(SHARE_MEDIA platform) {
            answers.put(platform, "cancel");
        }
    };

    @After
    public void tearDown() {
        System.clearProperty("umeng.identity");
    }

    /**
     * The title is fixed. A link is set only when there is text, so content(activity, null, path)
     * gives a picture-only share with no link.
     */
    private static ShareContent content(Activity activity, String text, String image) {
        ShareContent content = new ShareContent();
        content.mTitle = "森林";
        content.mText = text;
        content.mTargetUrl = text == null ? null : "http://127.0.0.1/t/11";
        content.mMedia = new UMImage(activity, image);
        return content;
    }

    /** Shares through UMShareAPI and waits for the handler's answer; returns what doShare returned. */
    private boolean share(final Activity activity, final SHARE_MEDIA media, ShareContent content, boolean answers) throws Exception {
        // The boolean tells whether the share was handed on. Laiwang without its app returns
        // false.
        boolean handed = UMShareAPI.get(activity).doShare(activity, content, media, listener);
        // Callers pass false where the handler refuses the content and answers with a toast
        // instead, so there is nothing to wait for in the map.
        if (answers) {
            Device.waitFor(() -> this.answers.containsKey(media), 10);
        }
        return handed;
    }

    /**
     * Registers the package with a <pkg>.ShareActivity that accepts ACTION_SEND for text and image
     * types, so an intent aimed at that package can resolve.
     */
    private static void install(ShadowPackageManager pm, String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName send = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/*");
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(send, filter);
    }

    @Test
    public void eachProjectHandlerShares() throws Exception {
        Device.setUp(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        ShareContent content = content(activity, "绿色滤镜", "http://127.0.0.1/files/template-11.png");

        // none of the platforms' apps is installed: each handler's own message
        String[] words = {"kakao", "line", "linkedin", "googleplus", "flickr", "foursquare"};
        // words[i] pairs with media[i] by position, because the expected toast embeds the word.
        // Laiwang is checked apart from this list, since its message differs and doShare returns
        // false.
        SHARE_MEDIA[] media = {SHARE_MEDIA.KAKAO, SHARE_MEDIA.LINE, SHARE_MEDIA.LINKEDIN, SHARE_MEDIA.GOOGLEPLUS,
                SHARE_MEDIA.FLICKR, SHARE_MEDIA.FOURSQUARE};
        for (int i = 0; i < media.length; i++) {
            share(activity, media[i], content, true);
            assertEquals("no client", answers.get(media[i]));
            assertEquals("请安装" + words[i] + "客户端", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(!share(activity, SHARE_MEDIA.LAIWANG, content, true));
        assertEquals("没有安装来往客户端", answers.get(SHARE_MEDIA.LAIWANG));
        // Clears the "no client" entries so the next round's waits do not return early.
        answers.clear();
        app.clearNextStartedActivities(); // the app-market pages the handlers opened

        // with the apps installed and the user signing in where the platform asks for it
        System.setProperty("umeng.identity", "k1,Lee,http://127.0.0.1/a.png");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String pkg : new String[]{"com.kakao.talk", "jp.naver.line.android", "com.alibaba.android.babylon",
                "com.linkedin.android", "com.google.android.apps.plus", "com.yahoo.mobile.client.android.flickr",
                "com.joelapenna.foursquared"}) {
            install(pm, pkg);
        }
        // Kakao and LinkedIn are only awaited here; their results are checked in the final loop.
        share(activity, SHARE_MEDIA.KAKAO, content, true);
        share(activity, SHARE_MEDIA.LINKEDIN, content, true);
        assertTrue(share(activity, SHARE_MEDIA.LAIWANG, content, true));
        assertEquals("done", answers.get(SHARE_MEDIA.LAIWANG));

        share(activity, SHARE_MEDIA.LINE, content, true);
        // LINE is reached by package with an image type. The subject is the title, the text is the
        // text, and the stream is the file the UMImage resolves to.
        Intent line = app.getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals("image/*", line.getType());
        assertEquals("森林", line.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("绿色滤镜", line.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(((UMImage) content.mMedia).asFileImage()), line.getParcelableExtra(Intent.EXTRA_STREAM));

        share(activity, SHARE_MEDIA.GOOGLEPLUS, content, true);
        // Google+ gets an explicit component rather than just a package.
        Intent plus = app.getNextStartedActivity();
        assertEquals("com.google.android.apps.plus", plus.getComponent().getPackageName());
        assertEquals("绿色滤镜", plus.getStringExtra(Intent.EXTRA_TEXT));

        // Flickr and Foursquare take a picture alone: each says so of content it refuses
        share(activity, SHARE_MEDIA.FOURSQUARE, content, false);
        Device.waitFor(() -> activity.getString(R.string.foursquare_content).equals(ShadowToast.getTextOfLatestToast()), 5);
        ShareContent text = new ShareContent();
        text.mText = "绿色滤镜";
        share(activity, SHARE_MEDIA.FLICKR, text, false);
        Device.waitFor(() -> activity.getString(R.string.flickr_content).equals(ShadowToast.getTextOfLatestToast()), 5);
        ShareContent picture = content(activity, null, "/sdcard/DCIM/Camera/photo0.jpg");
        // The loop starts at index 4, covering FLICKR and FOURSQUARE. Each starts a chooser whose
        // EXTRA_INTENT targets a package containing the word and streams the local file.
        for (int i = 4; i < media.length; i++) {
            share(activity, media[i], picture, true);
            Intent chosen = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(chosen.getPackage(), chosen.getPackage().contains(words[i]));
            assertEquals(Uri.fromFile(new File("/sdcard/DCIM/Camera/photo0.jpg")), chosen.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Checks the last answer of all six platforms. For Flickr and Foursquare that is the
        // picture share, since it overwrites anything the refused shares may have recorded.
        for (SHARE_MEDIA m : media) {
            assertEquals(m.toString(), "done", answers.get(m));
        }
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        Device.setUp(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        install(shadowOf(activity.getPackageManager()), "com.kakao.talk");
        System.setProperty("umeng.identity", "k1,Lee,http://127.0.0.1/a.png");
        // a KakaoStory post of a photo that cannot be read fails
        share(activity, SHARE_MEDIA.KAKAO, content(activity, null, "/sdcard/DCIM/Camera/none.jpg"), true);
        // The failure message carries the unreadable path.
        assertEquals("cannot read /sdcard/DCIM/Camera/none.jpg", answers.get(SHARE_MEDIA.KAKAO));

        // LINE's profile without a signed-in account
        System.clearProperty("umeng.identity");
        // A one-element array lets the anonymous listener hand the error back, since a captured
        // local must be effectively final.
        final Throwable[] error = new Throwable[1];
        UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.LINE, new UMAuthListener() {
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            }

            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                error[0] = t;
            }

            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
        // onComplete and onCancel leave error[0] null, so only an onError call ends this wait.
        Device.waitFor(() -> error[0] != null, 5);
        assertEquals("no LINE account signed in", error[0].getMessage());
    }
}
