/*
 * Places widgets through Robolectric's ShadowAppWidgetManager, configures them through
 * WidgetSettingsForm as a launcher would, and checks the drawn bitmaps by sampling pixels.
 * storeWeather puts a known week into LocalDataMng so that colours and positions can be predicted.
 * configure picks a day, a skin and a tap target and checks the form's result, while shown, tap,
 * clockOf and drawnIn read back what the launcher holds. The tests cover the 2x1 and 4x2 widgets,
 * redraws after setting changes and after the minute tick, drawing under target SDK 24, and cancel
 * and deletion leaving a widget disabled.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.StringValue;
import com.torlatra.animatedweather.widget.WidgetInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

public class WidgetTest extends AppTestCase {
    /**
     * ARGB colours of the sun, cloud and rain parts of the weather icons; assertColor compares
     * them one channel at a time.
     */
    static final int SUN = 0xFFFFCC00, CLOUD = 0xFFD0D4D8, RAIN = 0xFF3070FF;
    /**
     * A launcher activity registered in clockWidgetShowsTimeAndWeatherAndOpensTheChosenApp as an
     * app the 4x2 widget can be set to open.
     */
    static final String CLOCK_APP = "com.example.clock.Clock";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow manager both creates widgets and returns the views the launcher holds for them.
     */
    final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

    /** Now: cloud and rain; today: sun; days 1..4: cloud; each day +10+n by day, n-5 by night. */
    static void storeWeather() {
        SettingsMng.instance().setString(StringValue.CityName, "Bergen");
        SettingsMng.instance().setString(StringValue.CityId, "bergen");
        WeatherWeek week = new WeatherWeek();
        for (int i = 0; i < 5; i++) {
            WeatherDay day = new WeatherDay();
            // Days are 86,400,000 ms apart, starting now; day 2, for example, has 12 by day and -3
            // by night.
            day.date = new Date(System.currentTimeMillis() + i * 86400000L);
            day.day.setTempercheC(10 + i);
            day.night.setTempercheC(i - 5);
            // Only today's card is clear; every later day has strong cloud.
            day.day.cloudType = (i == 0) ? CloudType.none : CloudType.strong;
            week.setDay(i, day);
        }
        WeatherCard now = new WeatherCard();
        now.cloudType = CloudType.strong;
        now.precipitationType = PrecipitationType.rain_high;
        now.setTempercheC(7);
        week.setCurrentCondition(now);
        // The week is dated two hours back, so the widget has an update age to draw.
        week.dateOfCreate = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
        LocalDataMng.setWeather(week);
    }

    /** Opens the settings form for the widget as the launcher does, picks and presses OK or Cancel. */
    Activity configure(int id, int day, String skin, String activity, boolean ok) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity form = Robolectric.buildActivity(WidgetSettingsForm.class, intent).setup().get();
        ((Spinner) form.findViewById(R.id.widget_day)).setSelection(day + 1);
        ((CheckBox) form.findViewById(R.id.widget_show_update_time)).setChecked(true);
        ((Spinner) form.findViewById(R.id.widget_skin)).setSelection(Helper.getSkinList(context).indexOf(skin) + 1);
        ((Spinner) form.findViewById(R.id.widget_program)).setSelection(Helper.getProgramActivityList(context).indexOf(activity) + 1);
        form.findViewById(ok ? R.id.widget_ok : R.id.widget_cancel).performClick();
        // Runs the work the click posted, so the form has finished and the widget has been updated
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        assertEquals(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // The result intent must carry the widget's id back; the default of -1 makes a missing
        // extra fail.
        assertEquals(id, shadowOf(form).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return form;
    }

    Bitmap shown(int id, int imageId) {
        // Assumes the widget's ImageView holds a BitmapDrawable, and returns its bitmap for pixel
        // checks.
        return ((BitmapDrawable) ((ImageView) launcher.getViewFor(id).findViewById(imageId)).getDrawable()).getBitmap();
    }

    /** The activity a tap on the view starts. */
    ComponentName tap(int id, int viewId) {
        launcher.getViewFor(id).findViewById(viewId).performClick();
        // The click only records the intent it starts; the component of that intent names the
        // activity that would open.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent();
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 8);
    }

    /** The 4x2 clock's digits, told by the colours of their cells. */
    static String clockOf(Bitmap widget) {
        // The reference strip holds ten digit cells 20 px wide; digit d is sampled at d*20+10, 16.
        Bitmap digits = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.digits);
        String shown = "";
        // These are the x positions of the four digits, hh then mm, sampled at y 26. Each position
        // appends every digit whose reference pixel matches exactly, so a clean match gives one
        // character per position.
        for (int x : new int[] { 24, 44, 74, 94 })
            for (int d = 0; d < 10; d++)
                if (digits.getPixel(d * 20 + 10, 16) == widget.getPixel(x, 26))
                    shown += d;
        return shown;
    }

    static String clock(boolean is24) {
        Date now = new Date();
        // The 12-hour form uses (h + 11) % 12 + 1, which maps 0 to 12, 12 to 12 and 13 to 1.
        int hours = is24 ? now.getHours() : (now.getHours() + 11) % 12 + 1;
        // %02d pads each part, so 9:05 becomes "0905".
        return String.format("%02d%02d", hours, now.getMinutes());
    }

    static boolean drawnIn(Bitmap widget, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (widget.getPixel(x, y) != widget.getPixel(200, 60))
                    return true;
        return false;
    }

    @Test
    public void smallWidgetShowsTheChosenDayAndOpensTheApp() {
        storeWeather();
        int id = launcher.createWidget(WidgetProvider_2_1.class, R.layout.widget_preview_2_1);

        configure(id, -1, "", "", true);
        Bitmap widget = shown(id, R.id.ImageViewWidget_2_1);
        // the icon is centred: 64x64 at 41,4; its sun/cloud part at 20,20 and its rain at 22,54
        assertColor(CLOUD, widget.getPixel(61, 24));
        assertColor(RAIN, widget.getPixel(63, 58));

        // Day 0 is today, so the icon is sun with no rain.
        configure(id, 0, "", "", true);
        widget = shown(id, R.id.ImageViewWidget_2_1);
        assertColor(SUN, widget.getPixel(61, 24));
        // This compares exactly, so any pixel other than RAIN passes.
        assertFalse(widget.getPixel(63, 58) == RAIN);

        configure(id, 2, "", "", true);
        widget = shown(id, R.id.ImageViewWidget_2_1);
        assertColor(CLOUD, widget.getPixel(61, 24));
        assertFalse(widget.getPixel(63, 58) == RAIN);

        // By default a tap on the small widget opens the app's main activity.
        assertEquals(new ComponentName(context, com.torlatra.animatedweather.free.AnimatedWeather.class), tap(id, R.id.ImageViewWidget_2_1));
    }

    @Test
    public void clockWidgetShowsTimeAndWeatherAndOpensTheChosenApp() {
        storeWeather();
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.clock", CLOCK_APP));
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher intent filter makes the clock activity appear in
        // Helper.getProgramActivityList, which configure searches.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.clock", CLOCK_APP), launcherFilter);
        PackageInfo skin = new PackageInfo();
        skin.packageName = "com.torlatra.animatedweather.widget_skins.night";
        // Installing a package under this name lets configure find it in Helper.getSkinList.
        shadowOf(context.getPackageManager()).installPackage(skin);
        int id = launcher.createWidget(WidgetProvider_4_2.class, R.layout.widget_preview_4_2);

        // The minute may roll over during configuration, so the shown time may match the clock
        // read either before or after it.
        String before = clock(false);
        configure(id, 0, skin.packageName, CLOCK_APP, true);
        Bitmap widget = shown(id, R.id.ImageViewMain);
        String shown = clockOf(widget);
        assertTrue(shown, shown.equals(before) || shown.equals(clock(false)));
        // the icon drawn at 14,80 in 60x60: its sun part at 32,98, no rain at 34,130
        assertColor(SUN, widget.getPixel(32, 98));
        assertFalse(widget.getPixel(34, 130) == RAIN);
        assertTrue(drawnIn(widget, 84, 90, 140, 140));      // day and night temperatures
        assertTrue(drawnIn(widget, 180, 98, 280, 140));     // city and update age

        // A tap on the upper half opens the chosen clock app, and a tap on the lower half opens
        // the weather app.
        assertEquals(new ComponentName("com.example.clock", CLOCK_APP), tap(id, R.id.ImageViewWidget_4_2_up));
        assertEquals(new ComponentName(context, com.torlatra.animatedweather.free.AnimatedWeather.class), tap(id, R.id.ImageViewWidget_4_2_down));
    }

    @Test
    public void clockWidgetIsDrawnWhereWorldReadableFilesAreRefused() {
        storeWeather();
        // Target SDK 24 brings in the platform rule that refuses world-readable files; the widget
        // must still be drawn under it.
        context.getApplicationInfo().targetSdkVersion = 24;
        int id = launcher.createWidget(WidgetProvider_4_2.class, R.layout.widget_preview_4_2);
        configure(id, 0, "", "", true);
        assertTrue(drawnIn(shown(id, R.id.ImageViewMain), 84, 90, 140, 140));
    }

    @Test
    public void settingChangesAndTheMinuteTickRedrawTheClockWidget() {
        storeWeather();
        int id = launcher.createWidget(WidgetProvider_4_2.class, R.layout.widget_preview_4_2);
        configure(id, 1, "", "", true);
        Bitmap before = shown(id, R.id.ImageViewMain);
        // In 12-hour format the AM/PM marker sits in this rectangle.
        assertTrue(drawnIn(before, 108, 28, 140, 44));      // AM/PM

        SettingsMng.instance().setBool(BoolValue.Is24HourFormat, true);
        SettingsMng.instance().setBool(BoolValue.IsF, true);
        // IsF changes the temperature text, so the bitmap must differ, while the icon pixel stays
        // the same because the weather has not changed.
        WidgetManager.updateWidget();
        ShadowLooper.idleMainLooper();
        Bitmap after = shown(id, R.id.ImageViewMain);
        assertFalse(drawnIn(after, 108, 28, 140, 44));
        assertFalse(after.sameAs(before));
        assertEquals(before.getPixel(32, 98), after.getPixel(32, 98));

        SettingsMng.instance().setBool(BoolValue.Is24HourFormat, false);
        // updateByTime, the path the minute tick takes, also picks up the return to 12-hour
        // format.
        WidgetManager.updateByTime();
        ShadowLooper.idleMainLooper();
        assertTrue(drawnIn(shown(id, R.id.ImageViewMain), 108, 28, 140, 44));
    }

    @Test
    public void cancelLeavesTheWidgetDisabledAndDeletionResetsIt() throws Exception {
        storeWeather();
        int id = launcher.createWidget(WidgetProvider_2_1.class, R.layout.widget_preview_2_1);
        // The bitmap before any configuration, used to check that a cancelled configuration draws
        // nothing new.
        Bitmap empty = shown(id, R.id.ImageViewWidget_2_1);
        configure(id, 2, "", "", false);
        WidgetInfo info = new WidgetInfo(id);
        // A new WidgetInfo is filled from stored settings by its id.
        SettingsMng.instance().restoreObject(info);
        assertFalse(info.IsEnabled);
        assertTrue(shown(id, R.id.ImageViewWidget_2_1).sameAs(empty));

        configure(id, 2, "", "", true);
        // The delete broadcast is delivered straight to the widget's provider, as the launcher
        // would send it.
        launcher.getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Restarting shows that the reset was stored and not only held in memory.
        restartProcess();
        info = new WidgetInfo(id);
        SettingsMng.instance().restoreObject(info);
        assertFalse(info.IsEnabled);
        assertEquals(0, info.DayOfWidget);
        // Configure had set day 2 and checked ShowUpdateTime; deletion brings both back to 0 and
        // false.
        assertEquals(false, info.ShowUpdateTime);
    }
}
