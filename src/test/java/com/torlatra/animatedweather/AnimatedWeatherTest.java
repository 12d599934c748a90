/*
 * Robolectric tests of the main weather screen. Each test stores a week of weather (or none),
 * launches the free edition's activity, and drives it through synthesized touches, menu clicks and
 * main-looper time. It then checks the chosen day and part, drawn pixels and stored settings.
 * storeWeek must run before launch, since the activity reads the stored city and weather when it
 * is set up. The touch helpers send every event through the view's own dispatch, so the screen
 * decides which sprite gets it. The per-test reset of the app's singletons comes from AppTestCase.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.StringValue;
import com.torlatra.animatedweather.sprite.DayCard;
import com.torlatra.animatedweather.sprite.Renderable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AnimatedWeatherTest extends AppTestCase {
    /**
     * The activity under test, assigned by launch; the touch and draw helpers need it set first.
     */
    private AnimatedWeather screen;

    /** Five days from yesterday, stored for the chosen city; the temperature tells day and part. */
    private WeatherWeek storeWeek() {
        WeatherWeek week = new WeatherWeek();
        for (int i = 0; i < 5; i++) {
            WeatherDay day = new WeatherDay();
            // Day i starts i - 1 days from now, so index 0 is yesterday and index 1 is today; the
            // trailing 1000L makes the last multiplication long.
            day.date = new Date(System.currentTimeMillis() + (i - 1) * 24 * 3600 * 1000L);
            WeatherCard[] parts = { day.morning, day.day, day.evening, day.night };
            for (int p = 0; p < 4; p++)
                parts[p].setTempercheC(i * 10 + p);
            week.setDay(i, day);
        }
        // The week's cityId equals the stored CityId, which lets the launched screen show this
        // week as the city's weather; the first test checks it is not in demo mode.
        week.cityId = "123";
        SettingsMng.instance().setString(StringValue.CityName, "Testcity");
        SettingsMng.instance().setString(StringValue.CityId, "123");
        SettingsMng.instance().setInt(IntValue.ProviderId, 1);
        LocalDataMng.setWeather(week);
        return week;
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its view
        // hierarchy is attached before a test touches or draws it.
        screen = Robolectric.buildActivity(com.torlatra.animatedweather.free.AnimatedWeather.class).setup().get();
    }

    private void touch(int action, float x, float y) {
        // The event has zero down and event times and no meta state, and enters through
        // dispatchTouchEvent like a real touch.
        screen.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void tap(Renderable card) {
        // A zero-length drag five pixels inside the card's top-left corner, so down, move and up
        // all land on the card.
        drag(card.x + 5, card.y + 5, card.x + 5, card.y + 5);
    }

    private static WeatherCard part(WeatherDay day, int part) {
        // The index order morning, day, evening, night matches storeWeek's, so a part number means
        // the same card in both.
        return new WeatherCard[] { day.morning, day.day, day.evening, day.night }[part];
    }

    private Bitmap draw(Renderable sprite) {
        // The bitmap has the view's size so pixel coordinates match the view's; with null the
        // whole view draws, otherwise only the sprite at its own position.
        Bitmap bitmap = Bitmap.createBitmap(screen.view.getWidth(), screen.view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (sprite == null)
            screen.view.draw(canvas);
        else
            sprite.draw(canvas);
        return bitmap;
    }

    @Test
    public void showsTheStoredWeatherOfTodayAndOpensTheUpdateDialog() {
        WeatherWeek week = storeWeek();
        // A server version above the app's IntVer makes the launched screen start UpdateDialog,
        // which the last assertion checks.
        SettingsMng.instance().setInt(IntValue.ServerVer, LocalDataMng.IntVer + 1);
        launch();

        WeatherDay today = week.getDay(1);
        // Index 1 is today in storeWeek, and the screen chooses today on launch.
        assertSame(today, screen.chosenDay());
        assertSame(part(today, screen.part), screen.chosenCard());
        // Day 1 holds 10 to 13 degrees, so the chosen part p must read 10 + p.
        assertEquals(10 + screen.part, screen.chosenCard().getTemperche());
        assertEquals(Helper.getDateString(screen, today.date), screen.getTitle().toString());
        assertFalse(AnimatedWeather.isDemo());
        // the chosen day and part cards are drawn on their selection images
        Bitmap frame = draw(null);
        DayCard dayCard = screen.dayCards[0], partCard = screen.partCards[screen.part];
        // Pixel (1, 1) inside each chosen card must equal pixel (1, 1) of its selection image, so
        // the selection image is drawn at the card's corner.
        assertEquals(ResourceManager.getBitmap(R.drawable.day_selection).getPixel(1, 1), frame.getPixel((int) dayCard.x + 1, (int) dayCard.y + 1));
        assertEquals(ResourceManager.getBitmap(R.drawable.day_part_selection).getPixel(1, 1), frame.getPixel((int) partCard.x + 1, (int) partCard.y + 1));
        // The next part card, sampled on the same row, differs, so it is not drawn with the part
        // selection.
        assertNotEquals(frame.getPixel((int) partCard.x + 1, (int) partCard.y + 1), frame.getPixel((int) screen.partCards[(screen.part + 1) % 4].x + 1, (int) partCard.y + 1));

        // The intent recorded by the shadow names UpdateDialog, started because the stored server
        // version is newer.
        assertEquals(UpdateDialog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A sprite that appends each touch callback it receives to events; takes is what onDown
     * returns, claiming or declining the touch.
     */
    static class Recorder extends Renderable {
        final boolean takes;
        String events = "";

        Recorder(boolean takes) {
            this.takes = takes;
        }

        public void calculate(float t) {
        }

        public void draw(Canvas c) {
        }

        public Boolean onDown(float x, float y) {
            events += "down ";
            return takes;
        }

        public void onMove(float x, float y) {
            events += "move ";
        }

        public void onUp(float x, float y) {
            events += "up";
        }
    }

    @Test
    public void aTouchGoesToTheTopmostSpriteThatTakesIt() {
        launch();
        // Later entries are on top: the top one declines the down, so the middle one, the next
        // that takes it, gets move and up, and the bottom one is never asked.
        Recorder bottom = new Recorder(true), middle = new Recorder(true), top = new Recorder(false);
        screen.renderables = new ArrayList<Renderable>(Arrays.asList(bottom, middle, top));
        drag(10, 10, 50, 50);
        assertEquals("down ", top.events);
        assertEquals("down move up", middle.events);
        assertEquals("", bottom.events);
    }

    @Test
    public void cardsAndSwipesChooseTheDayAndThePart() {
        WeatherWeek week = storeWeek();
        launch();
        // dayCards[0] is today, so dayCards[2] is the day two later, week index 3.
        tap(screen.dayCards[2]);
        tap(screen.partCards[0]);
        assertSame(week.getDay(3).morning, screen.chosenCard());

        // A point 60 pixels in from the bottom-left of the animation area; a 150-pixel drag up
        // moves one day forward and a drag down one day back, keeping the chosen part.
        float x = 60, y = ResourceManager.getHeightOfAnimationArea() - 60;
        drag(x, y, x, y - 150);
        assertSame(week.getDay(4).morning, screen.chosenCard());
        drag(x, y - 150, x, y);
        drag(x, y - 150, x, y);
        assertSame(week.getDay(2).morning, screen.chosenCard());

        // a quarter of the pan sideways: the background follows, then settles on the day part
        touch(MotionEvent.ACTION_DOWN, 300, y);
        // The move is a quarter of the background bitmap's width less 320, which the pan reports
        // as position 0.25.
        touch(MotionEvent.ACTION_MOVE, 300 - 0.25f * (ResourceManager.getBitmap(LocalDataMng.getBackgroundID()).getWidth() - 320), y);
        assertEquals(0.25f, screen.pan.getPos(), 0.01f);
        // The up point differs from the move point. After a second of looper time, the pan has
        // settled from 0.25 to 1/3, where the chosen card becomes the day part.
        touch(MotionEvent.ACTION_UP, 50, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1 / 3f, screen.pan.getPos(), 0.001f);
        assertSame(week.getDay(2).day, screen.chosenCard());
    }

    @Test
    public void withNoCityThePresentationRunsUntilStopped() {
        launch();
        // No city is stored here, so the screen starts in demo mode with a week of its own.
        assertTrue(AnimatedWeather.isDemo());
        WeatherDay shown = screen.chosenDay();
        int part = screen.part;
        assertTrue(shown != null && screen.week.getDay(3) != null);
        // DEMO_STEP is in seconds; a little more than one step of looper time advances the
        // presentation by one part, wrapping from night to morning.
        ShadowLooper.idleMainLooper((long) (AnimatedWeather.DEMO_STEP * 1000) + 100, TimeUnit.MILLISECONDS);
        assertEquals((part + 1) % 4, screen.part);

        // The top of the button image centred in the animation area, less 10; the tap at x 160, 20
        // pixels below that, lands on the button that ends the presentation.
        float top = (ResourceManager.getHeightOfAnimationArea() - ResourceManager.getBitmap(R.drawable.btn).getHeight()) / 2 - 10;
        drag(160, top + 20, 160, top + 20);
        assertFalse(AnimatedWeather.isDemo());
        // With the presentation stopped and no city stored, no card is chosen.
        assertNull(screen.chosenCard());
    }

    @Test
    public void theMenuChoosesTheBackground() throws Exception {
        storeWeek();
        launch();
        // Menu ids from MENU_BACKGROUND upward pick the built-in backgrounds; offset 3 stores 3
        // and shows the ocean image.
        shadowOf(screen).clickMenuItem(AnimatedWeather.MENU_BACKGROUND + 3);
        assertEquals(3, (int) SettingsMng.instance().getInt(IntValue.SelectedBackground));
        assertEquals(ResourceManager.getBitmap(R.drawable.ocean).getPixel(0, 0), draw(screen.background).getPixel(0, 0));

        // the user's own image, picked twice: each becomes panorama.png, scaled to the screen's height
        for (int color : new int[] { 0xffff00ff, 0xff00ff00 }) {
            File file = new File(screen.getCacheDir(), "picked.png");
            FileOutputStream out = new FileOutputStream(file);
            // A 3 by 2 image of one colour: any scaled pixel keeps that colour, so pixel (0, 0) of
            // the drawn background identifies the pick.
            Bitmap.createBitmap(new int[] { color, color, color, color, color, color }, 3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            shadowOf(screen).clickMenuItem(R.id.item_select_image);
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // receiveResult hands the activity the file's Uri, as if the content chooser had
            // returned it.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The own image is stored under the menu item's id, and the bitmap kept for that id
            // has the screen's height.
            assertEquals(R.id.item_select_image, (int) SettingsMng.instance().getInt(IntValue.SelectedBackground));
            assertEquals(ResourceManager.getHeight(), ResourceManager.getBitmap(R.id.item_select_image).getHeight());
            assertEquals(color, draw(screen.background).getPixel(0, 0));
        }
    }

    @Test
    public void anOwnImageThatDoesNotDecodeGivesTheFirstPanorama() throws Exception {
        storeWeek();
        // Bytes that are no image are written as the app's panorama.png, with the own image
        // selected before launch.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("panorama.png", 0);
        out.write("not a picture".getBytes());
        out.close();
        SettingsMng.instance().setInt(IntValue.SelectedBackground, R.id.item_select_image);
        launch();
        // The failed decode falls back to the canyon panorama and resets the stored choice to
        // index 0.
        assertEquals(ResourceManager.getBitmap(R.drawable.canyon).getPixel(0, 0), draw(screen.background).getPixel(0, 0));
        assertEquals(0, (int) SettingsMng.instance().getInt(IntValue.SelectedBackground));
        ResourceManager.clearAllResource();
    }
}
