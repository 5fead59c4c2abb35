/*
 * Checks the favourite heart in three places: a category list, a template's detail, and a card in
 * my templates. Each case taps the heart once, waits until the backend lists one favourite, then
 * taps again and waits for zero. favourites counts the user's favourites through the backend's
 * q=favorite list. Between the two taps, idle lets the first answer be handled, because the second
 * tap deletes by the id that answer returned.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.mode.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favouriting and unfavouriting templates; the favourite's id comes back in the location header. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

    /**
     * Asks the backend directly, so the count does not depend on what any screen shows.
     */
    static int favourites(User user) throws Exception {
        return TemplateScreens.getArray("/api/v1/templates?q=favorite&access_token=" + user.access_token).size();
    }

    @Test
    public void favouriteAndUnfavouriteFromTheList() throws Exception {
        Device.setUp(0);
        final User user = Device.loggedIn("13900000801", "secret1").extra;
        final FragmentActivity screen = TemplateScreens.open(() -> SecondActivity.gotoTemplateList("2", "人像"));
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.template_list)).getRefreshableView();
        // Waits until a template row is laid out and the adapter holds exactly the 2 templates of
        // category "2", without headers and footers.
        TemplateScreens.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount()
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // getChildAt counts from the first visible position, so with one header and first visible
        // position 0 the first template row is child 1.
        View heart = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.template_item_favorites);

        heart.performClick();
        // The heart is selected at once on the tap, before the backend answers.
        assertTrue(heart.isSelected());
        TemplateScreens.waitFor(() -> favourites(user) == 1);
        // Gives the favourite's answer time to be handled, so its returned id is known before the
        // delete.
        TemplateScreens.idle(300);
        // the second tap deletes the favourite by the id the first one got back
        heart.performClick();
        assertFalse(heart.isSelected());
        TemplateScreens.waitFor(() -> favourites(user) == 0);
    }

    @Test
    public void detailAndMyTemplatesFavouriteAndLoggedOutOpensLogin() throws Exception {
        Device.setUp(0);
        FragmentActivity detail = TemplateScreens.open(() -> SecondActivity.gotoTemplateDetail("31"));
        // Lets the detail load before tapping, so the tap reaches the logged-out check.
        TemplateScreens.idle(500);
        detail.findViewById(R.id.template_detail_action_favorties).performClick();
        assertEquals(LoginActivity.class.getName(), TemplateScreens.nextStarted());
        // The logged-out refusal both opens the login screen and shows this toast.
        assertEquals("登录后才能收藏", TemplateScreens.toast());

        final User user = Device.loggedIn("13900000802", "secret1").extra;
        // A fresh detail is opened after logging in, rather than reusing the screen opened while
        // logged out.
        detail = TemplateScreens.open(() -> SecondActivity.gotoTemplateDetail("31"));
        TemplateScreens.idle(500);
        View heart = detail.findViewById(R.id.template_detail_action_favorties);
        heart.performClick();
        TemplateScreens.waitFor(() -> favourites(user) == 1);
        TemplateScreens.idle(300);
        heart.performClick();
        TemplateScreens.waitFor(() -> favourites(user) == 0);

        // my templates: a card of the recently used row
        Device.post("/api/v1/process_pic_tasks", "access_token=" + user.access_token + "&template_id=32&creater="
                + user.user_id + "&image_url=" + Device.backend().baseUrl() + "/files/template-12.png");
        final FragmentActivity mine = TemplateScreens.open(SecondActivity::gotoMyTemplate);
        // Two rows are expected: the created row and the recently used row.
        TemplateScreens.waitFor(() -> MyTemplateTest.rows(mine) == 2);
        ListView list = ((PullToRefreshListView) mine.findViewById(R.id.my_template_list)).getRefreshableView();
        // The header offset plus 1 selects the second row, the recently used one, whose first card
        // holds the heart.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        View card = ((android.view.ViewGroup) row.findViewById(R.id.category_item_image_layout)).getChildAt(0);
        heart = card.findViewById(R.id.template_item_favorites);
        heart.performClick();
        TemplateScreens.waitFor(() -> favourites(user) == 1);
        TemplateScreens.idle(300);
        heart.performClick();
        TemplateScreens.waitFor(() -> favourites(user) == 0);
    }
}
