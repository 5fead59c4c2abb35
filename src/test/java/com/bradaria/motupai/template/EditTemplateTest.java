/*
 * Checks that the owner's edits to a template's description and visibility are sent to the backend
 * only when the detail is left. The test keeps the ActivityController so it can drive pause, stop
 * and destroy itself, and it polls the backend until the change lands.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.mode.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The owner edits a template's description and visibility on its detail; leaving saves them. */
@RunWith(RobolectricTestRunner.class)
public class EditTemplateTest {

    @Test
    public void leavingTheDetailSavesDescriptionAndVisibility() throws Exception {
        Device.setUp(0);
        User owner = Device.loggedIn("13900000401", "secret1").extra;
        String id = TemplateScreens.createTemplate(owner, "mine");
        // start is used instead of open because the controller is needed later to tear the screen
        // down.
        ActivityController<SecondActivity> screen = TemplateScreens.start(() -> SecondActivity.gotoTemplateDetail(id));
        final SecondActivity detail = screen.get();
        final EditText desc = (EditText) detail.findViewById(R.id.template_detail_desc);
        // createTemplate uses the name as the description, so "mine" in the box means the detail
        // has loaded.
        TemplateScreens.waitFor(() -> "mine".equals(desc.getText().toString()));

        View open = detail.findViewById(R.id.template_detail_is_open_icon);
        // The template was created with is_open=1, so the open icon starts out shown and selected.
        assertTrue(open.isShown() && open.isSelected());
        detail.findViewById(R.id.template_detail_desc_edit).performClick();
        assertTrue(desc.isEnabled());
        desc.setText("新的 描述");
        // One tap switches the icon to closed at once, before anything is saved.
        open.performClick();
        assertFalse(open.isSelected());

        detail.findViewById(R.id.template_detail_title_back).performClick();
        assertTrue(detail.isFinishing());
        // The screen is destroyed before the backend is checked, so the save has to come from
        // leaving the screen and not from the edits.
        screen.pause().stop().destroy();
        final String query = "/api/v1/templates/" + id + "?access_token=" + owner.access_token;
        TemplateScreens.waitFor(() -> !TemplateScreens.get(query).get("open").getAsBoolean());
        // the answer reaches the closed screen without harm
        TemplateScreens.idle(1000);
        JsonObject saved = TemplateScreens.get(query);
        assertEquals("新的 描述", saved.get("template_desc").getAsString());
        // The name was not edited and must come back unchanged.
        assertEquals("mine", saved.get("template_name").getAsString());
    }
}
