package com.bradaria.motupai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.GetValidateNoResponse;
import com.bradaria.motupai.mode.response.UserResponse;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The host's part for tests and the start command: the backend replacement on loopback, the device's
 * cameras, a media store with photos in it, and screenshots.
 */
public final class Device {

    private static BackendServer server;

    private Device() {
    }

    /** Starts the backend replacement if none runs and points the app's settings at it. */
    public static synchronized BackendServer backend() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("motupai.server", server.baseUrl());
        System.setProperty("motupai.oss", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** A form POST to the backend replacement, as an operator or another device would send it; returns the body. */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** The last SMS code the phone (a mainland number, as the app sends it) has received. */
    public static String sms(String phone) {
        return backend().sms("+86" + phone);
    }

    /** Registers a phone user on the backend (with the code texted to it) and returns its password-login answer. */
    public static UserResponse account(String phone, String password) throws Exception {
        String client = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        String smsId = new Gson().fromJson(post("/api/v1/sms/captcha", client + "&access_token=YOUR_DEFAULT_ACCESS_TOKEN&type=register"
                + "&rec_num=%2B86" + phone), GetValidateNoResponse.class).sms_id;
        post("/api/v1/users", client + "&access_token=YOUR_DEFAULT_ACCESS_TOKEN&user_type=phone&phone=" + phone
                + "&password=" + password + "&nickname=n" + phone + "&code=" + sms(phone) + "&sms_id=" + smsId);
        String body = post("/authz/oauth/token", client + "&grant_type=password&username=" + phone + "&password=" + password);
        return new Gson().fromJson(body, UserResponse.class);
    }

    /** A user registered on the backend and logged in on the device, as a password login leaves it. */
    public static UserResponse loggedIn(String phone, String password) throws Exception {
        UserResponse login = account(phone, password);
        User user = login.extra;
        user.access_token = login.access_token;
        user.refresh_token = login.refresh_token;
        user.expires_in = login.expires_in;
        user.update_time = System.currentTimeMillis();
        UserManager.getInstance().loginAction(user);
        return login;
    }

    /**
     * A device as after a fresh install (the app's statics and its database outlive one test here),
     * with a fresh backend:
     * its id, a back and a front camera, and the media store holding {@code photos} pictures.
     */
    public static void setUp(int photos) throws Exception {
        // the backend starts again from its seed too, so that no test sees another's accounts and data
        backend().reset(null);
        // a new process: no activities or event subscribers are left from an earlier test
        BaseApplication.clearStack();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        BaseApplication.clear();
        BaseApplication.mSTSToken = null;
        BaseApplication.mTaskParam = null;
        UserManager.getInstance().clearTable(User.class);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        for (int i = 0; i < photos; i++) {
            Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(60 * i % 256, 120, 200 - 40 * i % 200));
            File file = new File(dir, "photo" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Runs the main looper, its clock moving with real time (delayed posts fire), until {@code done}
     * holds, for at most {@code seconds}.
     */
    public static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not done within " + seconds + " s");
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The device's media store: images with their folder as bucket, newest first. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key autoincrement, _data text, _display_name text,"
                    + " mime_type text, datetaken integer, date_added integer, bucket_id text, bucket_display_name text,"
                    + " picasa_id text, title text, _size integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            row.put(MediaStore.Images.Media.DATE_ADDED, System.nanoTime());
            return ContentUris.withAppendedId(uri, db.insert("images", null, row));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, selection, args);
        }

        /** The scan_file call Android makes when an app hands the camera a file:// output: the file's entry. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
