package com.bradaria.motupai.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.custom.DragScaleView;
import com.bradaria.motupai.manager.FreeFontManager;
import com.bradaria.motupai.mode.FreeFont;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Adding text in the editor: font templates from the server, drag, scale, edit, remove, and confirm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddTextTest {

    @Test
    public void placedTextIsEditedAndDrawnIntoThePicture() throws Exception {
        final FragmentActivity crop = CameraHost.openEditor();
        FreeFontManager.getInstance().clearTable(FreeFont.class);
        Uri source = crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        final ViewGroup strip = (ViewGroup) crop.findViewById(R.id.crop_image_template_layout);
        Device.waitFor(() -> strip.getChildCount() > 1, 20);
        crop.findViewById(R.id.action_text).performClick();
        final ViewGroup scroller = (ViewGroup) crop.findViewById(R.id.font_bottom_scroller);
        Device.waitFor(() -> scroller.getChildCount() > 0 && FreeFontManager.getInstance().getFreeFontList().size() == 2, 20);
        ViewGroup templates = (ViewGroup) scroller.getChildAt(0);
        assertEquals(2, templates.getChildCount());

        // the second font template places two texts
        templates.getChildAt(1).findViewById(R.id.select_template_item_img).performClick();
        Device.waitFor(() -> crop.findViewById(10).getWidth() > 0, 5);
        DragScaleView title = (DragScaleView) crop.findViewById(10);
        // the title's item names the font DejaVuSerif: its text is set in the app's asset of that name
        Paint paint = new Paint();
        paint.setTypeface(title.mTypeface);
        float measured = paint.measureText("Abc 123");
        paint.setTypeface(Typeface.createFromAsset(crop.getAssets(), "DejaVuSerif.ttf"));
        assertEquals(paint.measureText("Abc 123"), measured, 0.01f);
        paint.setTypeface(Typeface.DEFAULT);
        assertNotEquals(paint.measureText("Abc 123"), measured, 0.01f);
        int left = title.getLeft();
        int width = title.getWidth();
        // dragged from its middle it moves; from its bottom-right corner it grows
        drag(title, title.getWidth() / 2, title.getHeight() / 2, -20, 15);
        assertEquals(left - 20, title.getLeft());
        assertEquals(title.getLeft(), crop.findViewById(100).getLeft());
        drag(title, title.getWidth() - 2, title.getHeight() - 2, 30, 0);
        assertEquals(width + 30, title.getWidth());

        // edited through the text editor
        crop.findViewById(1000).performClick();
        Device.waitFor(() -> crop.findViewById(R.id.font_edit_ext) != null, 5);
        assertEquals("今天真好", ((EditText) crop.findViewById(R.id.font_edit_ext)).getText().toString());
        ((EditText) crop.findViewById(R.id.font_edit_ext)).setText("HELLO");
        crop.findViewById(R.id.font_edit_action_confirm).performClick();
        Device.waitFor(() -> crop.findViewById(R.id.font_edit_ext) == null, 5);
        assertEquals("HELLO", title.mText);
        // the side text removed
        crop.findViewById(200).performClick();
        assertEquals(View.GONE, crop.findViewById(20).getVisibility());

        // the screen draws the text box in its own layer (canvas the size of the view), as the hardware renderer does;
        // confirm draws the text where the screen showed it into a new picture, which the editor shows
        title.draw(new Canvas(Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.font_bottom_action_confirm).performClick();
        Device.waitFor(() -> !source.equals(crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI)), 10);
        Uri stamped = crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertEquals(null, crop.findViewById(10));
        Bitmap before = BitmapFactory.decodeFile(source.getPath());
        Bitmap after = BitmapFactory.decodeFile(stamped.getPath());
        int changed = 0;
        for (int x = 0; x < after.getWidth(); x += 2) {
            for (int y = 0; y < after.getHeight(); y += 2) {
                changed += Math.abs(Color.blue(after.getPixel(x, y)) - Color.blue(before.getPixel(x, y))) > 40 ? 1 : 0;
            }
        }
        assertTrue("pixels changed: " + changed, changed > 50);
        com.bradaria.motupai.Device.screenshot(crop, "editor-text");
    }

    private static void drag(View view, int x, int y, int dx, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        Thread.sleep(250); // a press let go within 200 ms counts as a tap, which opens the text editor
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Device.waitFor(() -> true, 1);
    }

    @Test
    public void textOnAPictureCroppedToLandscapeIsDrawnWhereItWasShown() throws Exception {
        // the portrait photo cropped to 16:9
        final FragmentActivity crop = CameraHost.openEditor();
        CameraHost.cropToWide(crop);

        Bitmap stamped = stampCentredTitle(crop);
        assertTrue(stamped.getWidth() > stamped.getHeight());
        assertTitleInTheMiddle(stamped);
    }

    @Test
    public void textOnAPhotoStoredTurnedIsDrawnUprightWhereItWasShown() throws Exception {
        // stored 300 x 400 with a 270-degree EXIF turn: shown 400 x 300, fitted into the screen
        final FragmentActivity crop = CameraHost.openEditor(ExifInterface.ORIENTATION_ROTATE_270);
        ImageView display = (ImageView) crop.findViewById(R.id.ucrop_display_view);
        int shownWidth = display.getDrawable().getIntrinsicWidth();
        assertTrue(shownWidth > display.getDrawable().getIntrinsicHeight());
        assertTrue(shownWidth + " px in " + display.getWidth(), shownWidth <= display.getWidth());

        Bitmap stamped = stampCentredTitle(crop);
        assertEquals(400, stamped.getWidth());
        assertEquals(300, stamped.getHeight());
        assertTitleInTheMiddle(stamped);
    }

    /** The second font template's title alone, in the middle of the screen's picture, confirmed: the new picture. */
    private static Bitmap stampCentredTitle(final FragmentActivity crop) throws Exception {
        Uri source = crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        crop.findViewById(R.id.action_text).performClick();
        final ViewGroup scroller = (ViewGroup) crop.findViewById(R.id.font_bottom_scroller);
        Device.waitFor(() -> scroller.getChildCount() > 0 && ((ViewGroup) scroller.getChildAt(0)).getChildCount() == 2, 20);
        ((ViewGroup) scroller.getChildAt(0)).getChildAt(1).findViewById(R.id.select_template_item_img).performClick();
        Device.waitFor(() -> crop.findViewById(10).getWidth() > 0, 5);
        crop.findViewById(200).performClick();
        View title = crop.findViewById(10);
        title.draw(new Canvas(Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.font_bottom_action_confirm).performClick();
        Device.waitFor(() -> !source.equals(crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI)), 10);
        return BitmapFactory.decodeFile(((Uri) crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
    }

    /** The title's dark box and yellow text (the blue photo's blue channel falls under them) sit in the middle. */
    private static void assertTitleInTheMiddle(Bitmap picture) {
        long x = 0;
        long y = 0;
        int count = 0;
        for (int i = 0; i < picture.getWidth(); i++) {
            for (int j = 0; j < picture.getHeight(); j++) {
                if (Color.blue(picture.getPixel(i, j)) < 150) {
                    x += i;
                    y += j;
                    count++;
                }
            }
        }
        assertTrue("title pixels: " + count, count > 200);
        assertEquals(0.5f, (float) x / count / picture.getWidth(), 0.05f);
        assertEquals(0.5f, (float) y / count / picture.getHeight(), 0.05f);
    }
}
