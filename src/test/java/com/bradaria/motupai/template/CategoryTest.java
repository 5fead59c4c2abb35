/*
 * Opens the template gallery from home as a logged-in user and reads the first template card of
 * the category list through firstCard. It favourites that template directly on the backend, pulls
 * the list down with synthetic touch events and waits for the card's favourite mark. It then
 * leaves to the camera and comes back to check the categories again. Finally it taps the recommend
 * header and inspects the intent of the started activity.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.mode.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The template gallery tab on home: pull to refresh, and the categories still there after a return from the camera. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /** The card of the first row's first template, once the rows show. */
    static View firstCard(FragmentActivity home) {
        PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.category_list);
        ListView rows = list == null ? null : list.getRefreshableView();
        // The card is read from child 1, so fewer than two children means the rows are not shown
        // yet; returning null here lets the waits keep polling.
        if (rows == null || rows.getChildCount() < 2) {
            return null;
        }
        ViewGroup cards = (ViewGroup) rows.getChildAt(1).findViewById(R.id.category_item_image_layout);
        // Also null while the row's card layout is missing or has no children.
        return cards == null || cards.getChildCount() == 0 ? null : cards.getChildAt(0);
    }

    /** A finger drags the list down from its top and lets go. */
    static void pullDown(View list) {
        // Every event of the gesture shares downTime t, and the event times rise by 20 ms per
        // step.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 40 px each: i = 1 puts the finger at y 100 and i = 10 at y 460, a drag
            // of 400 px from the touch at 60.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 60 + i * 40, 0));
        }
        // Released 20 ms after the last move, at that move's y.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 460, 0));
    }

    @Test
    public void pullToRefreshReloadsAndTheTabKeepsItsCategories() throws Exception {
        Device.setUp(0);
        // The user's access token is needed to favourite a template directly through the backend.
        User user = Device.loggedIn("13900000701", "secret1").extra;
        final FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        home.findViewById(R.id.index_activity_template).performClick();
        TemplateScreens.waitFor(() -> firstCard(home) != null
                && ((ImageView) firstCard(home).findViewById(R.id.template_item_img)).getDrawable() != null);
        assertEquals("褐色", ((TextView) firstCard(home).findViewById(R.id.template_item_title)).getText().toString());
        // The card is not a favourite yet, so its selection after the pull below can only come
        // from the reloaded data.
        assertFalse(firstCard(home).findViewById(R.id.template_item_favorites).isSelected());

        // favourited on another device: a pull shows it
        Device.post("/api/v1/templates/41/favorites", "access_token=" + user.access_token);
        pullDown(home.findViewById(R.id.category_list));
        TemplateScreens.waitFor(() -> firstCard(home).findViewById(R.id.template_item_favorites).isSelected());

        // back to the camera and to the gallery again: the categories are still shown
        home.findViewById(R.id.category_list_title_back).performClick();
        TemplateScreens.idle(200);
        home.findViewById(R.id.index_activity_template).performClick();
        TemplateScreens.waitFor(() -> firstCard(home) != null);
        assertEquals("风景", ((TextView) home.findViewById(R.id.category_recommend_txt)).getText().toString());

        // a header category opens its template list
        home.findViewById(R.id.category_recommend).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a missing extra fails instead of matching 4.
        assertEquals(4, next.getIntExtra("type", 0));
    }
}
