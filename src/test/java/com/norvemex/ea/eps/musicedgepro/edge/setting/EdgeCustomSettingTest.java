/*
 * Robolectric tests that start MainService with a left-side handle 14 wide and 100 tall, then
 * drive the EdgeCustomSetting screen or a bare PositionView. Each test moves its position, width
 * and height bars, side buttons or colour bar. It checks that the value is stored in ShortcutStore
 * and is applied at once to the running handle window, read back through MainService's static
 * views. Reopening the screen checks that the bars and colour come back from the stored values.
 * Setup must start the service before any test touches a bar, since every assertion on the handle
 * reads its live window.
 */
package com.norvemex.ea.eps.musicedgepro.edge.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class EdgeCustomSettingTest {

    private PhoneHost host;

    @Before
    public void startThePanel() throws Exception {
        // Runs before the service starts because the assertions read MainService's static
        // swipeView and swipeContainer, which live as long as the JVM and not just one test.
        MainServiceTest.forgetStatics();
        host = new PhoneHost(null);
        // Overlay drawing is allowed before the service starts, since the handle the tests read
        // back is an overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        // These stored starting values (14 wide, 100 tall, left side) are what the bar assertions
        // are measured against.
        ShortcutStore.putInt(host.app, "SET_EDGE_WIDTH", 14);
        ShortcutStore.putInt(host.app, "SET_EDGE_HEIGHT", 100);
        ShortcutStore.putString(host.app, "SET_EDGE_DIRECTION", "left");
        host.app.startService(new Intent(host.app, MainService.class));
        // Lets the service's start run, so swipeView exists before any test reads it.
        host.settle();
    }

    /**
     * Reads the handle's current window params, so assertions see what the service applied rather
     * than only what was stored.
     */
    private WindowManager.LayoutParams handle() {
        return (WindowManager.LayoutParams) MainService.swipeView.getLayoutParams();
    }

    /** A finger on the colour bar (upper half) at the given share of its width. */
    public static void pickColour(ColorSeekBar bar, float share) {
        // Down and up share one timestamp and one x, so no drag happens; on a 300 px bar a share
        // of 0.3 lands at x = 90, and y = 1 keeps the touch in the top half.
        long now = SystemClock.uptimeMillis();
        float x = share * bar.getWidth();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /**
     * The expected numbers fit a width of 0.13 dp per step (100 → 13) and a height of 1.5 dp per
     * step (40 → 60); the position is a share of the real screen height.
     */
    @Test
    public void barsMoveAndResizeTheRunningHandleAndComeBackOnReopening() {
        host.start(new Intent(host.app, EdgeCustomSetting.class));
        PhoneHost.drag((SeekBar) host.find("set_position"), 0.25f);
        int y = ShortcutStore.getInt(host.app, "SET_EDGE_POS");
        // A bar at a quarter of its range stores about a quarter of the real screen height, within
        // 5 px of rounding, and the handle's y takes the same stored value.
        assertEquals((int) (0.25f * MainService.getRealScreenSize(host.app).y), y, 5);
        assertEquals(y, handle().y);
        PhoneHost.drag((SeekBar) host.find("set_width"), 1f);
        assertEquals(13, ShortcutStore.getInt(host.app, "SET_EDGE_WIDTH"));
        assertEquals(DensityUtils.dpToPx(host.app, 13), handle().width);
        PhoneHost.drag((SeekBar) host.find("set_height"), 0.4f);
        assertEquals(60, ShortcutStore.getInt(host.app, "SET_EDGE_HEIGHT"));
        assertEquals(DensityUtils.dpToPx(host.app, 60), handle().height);

        // Closing and reopening the screen checks that each bar's progress is rebuilt from the
        // store: 25, 100 and 40 rather than any layout default.
        host.back();
        host.start(new Intent(host.app, EdgeCustomSetting.class));
        assertEquals(25, ((SeekBar) host.find("set_position")).getProgress());
        assertEquals(100, ((SeekBar) host.find("set_width")).getProgress());
        assertEquals(40, ((SeekBar) host.find("set_height")).getProgress());
    }

    /** A touch that ends where the bar already stood saves its value, not zero. */
    @Test
    public void aTouchOnTheThumbKeepsTheSavedSize() {
        // Seeds the height bar's saved progress at 50, so a touch that leaves the thumb in place
        // must write 50 × 1.5 = 75 dp and keep the progress at 50.
        ShortcutStore.putInt(host.app, "SEE_BAR_HEIGHT_VALUE", 50);
        host.start(new Intent(host.app, EdgeCustomSetting.class));
        host.touch(host.find("set_height"), 0, 0, 50);
        assertEquals(75, ShortcutStore.getInt(host.app, "SET_EDGE_HEIGHT"));
        assertEquals(50, ShortcutStore.getInt(host.app, "SEE_BAR_HEIGHT_VALUE"));
        assertEquals(DensityUtils.dpToPx(host.app, 75), handle().height);

        ShortcutStore.putInt(host.app, "SEE_BAR_WIDTH_VALUE", 50);
        // A PositionView built outside the activity still applies its bars; laying it out 300 px
        // wide puts x = 150 at the middle, progress 50.
        SeekBar width = (SeekBar) new PositionView(host.app).findViewById(com.norvemex.ea.eps.musicedgepro.R.id.set_width);
        width.layout(0, 0, 300, 40);
        long now = SystemClock.uptimeMillis();
        width.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 1, 0));
        width.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 1, 0));
        // 50 × 0.13 = 6.5 dp; the store keeps the int 6 while the handle gets the unrounded 6.5
        // dp.
        assertEquals(6, ShortcutStore.getInt(host.app, "SET_EDGE_WIDTH"));
        assertEquals(DensityUtils.dpToPx(host.app, 6.5f), handle().width);
    }

    @Test
    public void sideAndColourApplyToTheRunningHandle() {
        host.start(new Intent(host.app, EdgeCustomSetting.class));
        // Choosing Right stores "right", anchors the handle at TOP|END and shows only the right
        // edge view; Left brings back TOP|START.
        host.tap("Right");
        assertEquals("right", ShortcutStore.getValue(host.app, "SET_EDGE_DIRECTION"));
        assertEquals(Gravity.TOP | Gravity.END, handle().gravity);
        assertEquals(View.VISIBLE, MainService.swipeContainer.edgeRight.getVisibility());
        assertEquals(View.GONE, MainService.swipeContainer.edgeLeft.getVisibility());
        host.tap("Left");
        assertEquals(Gravity.TOP | Gravity.START, handle().gravity);

        host.tap("full_scroll");
        ColorSeekBar colours = (ColorSeekBar) host.find("colorSlider");
        pickColour(colours, 0.3f);
        int colour = colours.getColor();
        assertEquals(colour, ShortcutStore.getInt(host.app, "SET_EDGE_COLOR"));
        // The picked colour reaches both edge backgrounds, including the right one that is hidden
        // while the side is Left.
        assertEquals(colour, ((GradientDrawable) MainService.swipeContainer.edgeLeft.getBackground()).getColor().getDefaultColor());
        assertEquals(colour, ((GradientDrawable) MainService.swipeContainer.edgeRight.getBackground()).getColor().getDefaultColor());
        host.back();
        // After reopening, the colour bar is set back to the stored colour.
        EdgeCustomSetting setting = (EdgeCustomSetting) host.start(new Intent(host.app, EdgeCustomSetting.class));
        assertEquals(colour, ((ColorSeekBar) setting.findViewById(com.norvemex.ea.eps.musicedgepro.R.id.colorSlider)).getColor());
    }

    @Test
    public void positionViewAppliesItsBarsLiveToo() {
        PositionView view = new PositionView(host.app);
        // The view is measured and laid out by hand so its bars have a width for the drag to act
        // on.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 600);
        PhoneHost.drag((SeekBar) view.findViewById(com.norvemex.ea.eps.musicedgepro.R.id.set_height), 0.4f);
        assertEquals(60, ShortcutStore.getInt(host.app, "SET_EDGE_HEIGHT"));
        assertEquals(DensityUtils.dpToPx(host.app, 60), handle().height);
        ((android.widget.RadioButton) view.findViewById(com.norvemex.ea.eps.musicedgepro.R.id.set_right)).performClick();
        // Pending main-thread work is run before gravity is read, so the side change made by the
        // click has reached the handle.
        host.settle();
        assertEquals(Gravity.TOP | Gravity.END, handle().gravity);
    }
}
