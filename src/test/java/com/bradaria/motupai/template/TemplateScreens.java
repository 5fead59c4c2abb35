package com.bradaria.motupai.template;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.mode.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** What the template tests share: a logged-in user, SecondActivity opened from home, the backend's view. */
final class TemplateScreens {

    private TemplateScreens() {
    }

    /** Home shows, then {@code go} (a SecondActivity.goto* call) starts SecondActivity, which is built from that intent. */
    static FragmentActivity open(Runnable go) {
        return start(go).get();
    }

    /** As open, keeping the controller that plays the activity's life cycle. */
    static ActivityController<SecondActivity> start(Runnable go) {
        Robolectric.buildActivity(IndexActivity_.class).setup();
        go.run();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!SecondActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(SecondActivity.class, intent).setup();
    }

    /** Device.waitFor with the screens' time limit. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        Device.waitFor(done, 20);
    }

    /** Runs the main looper for about {@code millis} of real time, so late answers are handled. */
    static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The backend's answer to a GET, as JSON. */
    static JsonObject get(String pathAndQuery) throws Exception {
        Scanner in = new Scanner(new URL(Device.backend().baseUrl() + pathAndQuery).openStream(), "UTF-8").useDelimiter("\\A");
        return new Gson().fromJson(in.next(), JsonObject.class);
    }

    /** The backend's answer to a GET of a list, as JSON. */
    static JsonArray getArray(String pathAndQuery) throws Exception {
        Scanner in = new Scanner(new URL(Device.backend().baseUrl() + pathAndQuery).openStream(), "UTF-8").useDelimiter("\\A");
        return new Gson().fromJson(in.next(), JsonArray.class);
    }

    /** A template the user made on another device, with an image the backend serves; returns its id. */
    static String createTemplate(User user, String name) throws Exception {
        JsonObject t = new Gson().fromJson(Device.post("/api/v1/templates", "access_token=" + user.access_token
                + "&is_open=1&template_name=" + name + "&template_desc=" + name + "&image_url="
                + Device.backend().baseUrl() + "/files/template-11.png"), JsonObject.class);
        return t.get("template_id").getAsString();
    }

    /** The latest toast's text (BaseApplication.showToast adds a space). */
    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.trim();
    }

    /** The next activity the app started, or null. */
    static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
