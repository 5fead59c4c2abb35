/*
 * Checks that a category's template list loads 20 templates at a time. Scrolling to the end loads
 * the next page, and a load-more made during a pull-to-refresh must not show any template twice.
 * seed25 replaces the backend's data with 25 templates in category 1, so there is exactly one full
 * page and a second page of 5.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;


/** A category's templates from SecondActivity.gotoTemplateList, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {

    /** An operator's seed with 25 templates in the first category, more than one page of 20. */
    private static void seed25() throws Exception {
        // The seed path is relative to the working directory the tests run from.
        JsonObject seed = new Gson().fromJson(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        JsonArray templates = new JsonArray();
        // Makes ids 101 to 125 named t1 to t25, all in category 1.
        for (int i = 1; i <= 25; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("template_id", String.valueOf(100 + i));
            t.addProperty("category_id", "1");
            t.addProperty("template_name", "t" + i);
            t.addProperty("template_desc", "d" + i);
            t.addProperty("colour", "#43A047");
            templates.add(t);
        }
        // Only the templates entry is replaced; the rest of the seed stays as read.
        seed.add("templates", templates);
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        Device.setUp(0);
        // The backend is reset after setUp, so the new seed replaces whatever setUp loaded.
        Device.backend().reset(file.toPath());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        seed25();
        final FragmentActivity screen = TemplateScreens.open(() -> SecondActivity.gotoTemplateList("1", "风景"));
        assertEquals("风景", ((TextView) screen.findViewById(R.id.template_list_title)).getText().toString());
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.template_list)).getRefreshableView();
        // The first load stops at one page of 20.
        TemplateScreens.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20);

        // Selecting the last adapter position reaches the end of the list, which starts the load
        // of the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // 20 from the first page plus 5 from the second makes 25.
        TemplateScreens.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 25);
        // Header count plus 24 is the 25th template, which must be t25.
        TextView last = (TextView) list.getAdapter().getView(list.getHeaderViewsCount() + 24, null, list)
                .findViewById(R.id.template_item_title);
        assertEquals("t25", last.getText().toString());
    }

    @Test
    public void scrollingToTheEndWhileARefreshLoadsShowsEachTemplateOnce() throws Exception {
        seed25();
        final FragmentActivity screen = TemplateScreens.open(() -> SecondActivity.gotoTemplateList("1", "风景"));
        // The list fragment is found by its tag, "1", the category id passed to gotoTemplateList.
        final TemplateListFragment fragment = (TemplateListFragment) screen.getSupportFragmentManager().findFragmentByTag("1");
        PullToRefreshListView refresh = (PullToRefreshListView) screen.findViewById(R.id.template_list);
        final ListView list = refresh.getRefreshableView();
        TemplateScreens.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20);
        TemplateScreens.idle(1200); // the first load's refresh header closes

        // a pull to refresh; while its first page loads, the user scrolls to the end (that load-more waits)
        CategoryTest.pullDown(refresh);
        // Runs the looper in 10 ms steps, at most 500 of them (5 s), until the refresh's load has
        // started, so the scroll lands while it is in flight.
        for (int i = 0; i < 500 && !fragment.mIsLoading; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        list.setSelection(list.getAdapter().getCount() - 1);
        // Laying out at once makes the list see the end now, while the refresh is still loading.
        layout(list);
        // Both loads get time to finish before the rows are read.
        TemplateScreens.idle(1500);
        Set<String> titles = new HashSet<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.template_item_title)).getText().toString();
            // Set.add returns false for a title already seen, which fails the test and names the
            // duplicate.
            assertTrue(title + " shown twice", titles.add(title));
        }
    }

    /** Lays the list out at once, as the next frame would. */
    private static void layout(View view) {
        // Measures at exactly the current width and height and lays out at the same bounds, so
        // only the scroll position changes.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
