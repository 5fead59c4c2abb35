/*
 * Exercises the network calls the home screen makes at start-up. The first test saves a logged-in
 * user whose token is near expiry, starts the home activity and polls until the OSS token and task
 * parameters are cached in BaseApplication, then checks that refreshed tokens were stored. The
 * second adds a request interceptor to HttpManager's shared client that stalls the configs request
 * until another call's response is processed, and checks that the stalled call does not fail.
 */
package com.bradaria.motupai.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.SharedPreferencesUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * IndexFragment's start-up calls for a logged-in user against the backend replacement: a token
 * about to expire is refreshed and saved, then the OSS token and the task parameters arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupCallsTest {

    @Test
    public void tokenAboutToExpireIsRefreshedAndSaved() throws Exception {
        Device.setUp(0);
        // Device.account gives the tokens and, in extra, the User that loginAction saves.
        UserResponse login = Device.account("13900000001", "secret1");
        User user = login.extra;
        user.access_token = login.access_token;
        user.refresh_token = login.refresh_token;
        user.expires_in = login.expires_in;
        // logged in expires_in seconds ago, less four minutes: inside the five-minute window
        user.update_time = System.currentTimeMillis() - login.expires_in * 1000L + 4 * 60 * 1000L;
        UserManager.getInstance().loginAction(user);
        // Cleared so the wait below passes only once start-up has set the values again.
        BaseApplication.clear();

        Robolectric.buildActivity(IndexActivity_.class).setup();
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);

        // Read back from the store, so the refresh is shown to be saved and not only held in
        // memory.
        User saved = (User) UserManager.getInstance().queryById(user.user_id);
        assertNotEquals(login.access_token, saved.access_token);
        assertEquals(saved.access_token, BaseApplication.mAccessToken);
        assertNotEquals(login.refresh_token, saved.refresh_token);
        // A non-zero first_interval shows the task parameters were parsed.
        assertNotEquals(0, BaseApplication.mTaskParam.first_interval);
        assertFalse(SharedPreferencesUtil.isOSSExpried());
    }

    /**
     * The start-up calls run at once on HttpManager's one client. One held up after it took its
     * connection (as a thread of a busy device is) while another is answered still gets its answer.
     */
    @Test
    public void callHeldUpWhileAnotherIsAnsweredGetsItsAnswer() throws Exception {
        Device.setUp(0);
        final CountDownLatch held = new CountDownLatch(1);
        // The first latch tells the test the configs request is held; the second releases it.
        final CountDownLatch otherAnswered = new CountDownLatch(1);
        ((AbstractHttpClient) HttpManager.getAsyncHttpClient().getHttpClient()).addRequestInterceptor((request, context) -> {
            // Only the configs request is held; other requests pass straight through.
            if (request.getRequestLine().getUri().contains("/configs")) {
                held.countDown();
                try {
                    // Waits at most five seconds, then lets the request go on either way.
                    otherAnswered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt surfaces as an IOException, which the client reports to
                    // onFailure.
                    throw new IOException(e);
                }
            }
        }, 0);
        // One-element arrays let the anonymous handlers record their outcome.
        final Throwable[] failed = new Throwable[1];
        final boolean[] answered = new boolean[1];
        HttpManager.getInstance().getTaskParam(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                answered[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                failed[0] = error;
            }
        });
        // The second call starts only once the first has taken its connection and is stalled.
        held.await(5, TimeUnit.SECONDS);
        HttpManager.getInstance().getSTSToken(new AsyncHttpResponseHandler() {
            @Override
            public void onPostProcessResponse(ResponseHandlerInterface handler, HttpResponse response) {
                // Runs when this response has been processed, before onSuccess, releasing the held
                // request.
                otherAnswered.countDown();
            }

            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            }
        });
        Device.waitFor(() -> answered[0] || failed[0] != null, 20);
        // The held call must have been answered, not failed.
        assertNull(failed[0]);
    }
}
