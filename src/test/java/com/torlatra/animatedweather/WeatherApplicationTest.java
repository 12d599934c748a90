/*
 * Drives the app's minute tick by moving Robolectric's paused main looper forward, then checks
 * what the tick triggers. It sends the time broadcast, registers a screen-on receiver for the 4x2
 * widget, and starts a weather reload once the last update is older than the update period. With
 * the Wi-Fi-only setting on, the reload happens only on a Wi-Fi network. A reload is detected
 * through WebProvider.isLoadingWeather or through the queue that WebProviderTest.listen fills, and
 * WebProviderTest.end waits for its final status. Before each test the stub server is started and
 * Bergen is chosen on provider 3.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.WeatherServer;

/** The application's minute tick, which moves the widget clock and reloads when due. */
public class WeatherApplicationTest extends AppTestCase {
    /**
     * WebProvider's worker threads fill this queue while the test thread polls it, so it has to be
     * a thread-safe blocking queue.
     */
    private final BlockingQueue<WebStatus> statuses = new LinkedBlockingQueue<WebStatus>();

    @Before
    public void chooseCity() {
        WeatherServer.start();
        WebProviderTest.listen(statuses);
        SettingsMng.instance().setString(StringValue.CityId, "Bergen, Norway");
        SettingsMng.instance().setInt(IntValue.ProviderId, 3);
        // With a period of 30, an update made 20 minutes ago is not yet due and one made 31
        // minutes ago is.
        LocalDataMng.setUpdatePeriod(30);
    }

    private static void tick() {
        // Moves the looper's clock on by one minute and runs everything scheduled up to then,
        // which includes the tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /** A load that is running or has reported (it reports its progress before it ends). */
    private boolean reloaded() {
        // A running load or any queued status counts as a reload, because a load reports progress
        // before it ends.
        return WebProvider.isLoadingWeather() || !statuses.isEmpty();
    }

    private static void lastUpdateMinutesAgo(int minutes) {
        // Multiplying by 1000L makes the product a long; for 31 minutes that is 1,860,000 ms
        // subtracted from now.
        SettingsMng.instance().setLong(LongValue.TimeOfLastUpdate, System.currentTimeMillis() - minutes * 60 * 1000L);
    }

    @Test
    public void tickMovesTheClockAndReloadsOnceThePeriodPassed() throws Exception {
        lastUpdateMinutesAgo(20);
        tick();
        // Twenty minutes is inside the 30-minute period, so nothing may be loading and no status
        // may have been reported.
        assertFalse(reloaded());
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(intent.getAction());
        // The list of actions seen is passed as the message, so a failure shows which broadcasts
        // were sent instead.
        assertTrue(actions.toString(), actions.contains("UPDATE_ACTION_TIME"));
        boolean screenOnRedraws = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            screenOnRedraws |= receiver.broadcastReceiver instanceof WidgetProvider_4_2 && receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_ON);
        assertTrue(screenOnRedraws);

        lastUpdateMinutesAgo(31);
        tick();
        // end skips progress statuses and returns the first final one, which must be a successful
        // weather update.
        assertEquals(WebStatus.UPDATED_WEATHER, WebProviderTest.end(statuses));
        // The stored week must belong to the city chosen in chooseCity.
        assertEquals("Bergen, Norway", LocalDataMng.getWeather().cityId);
    }

    @Test
    public void wifiOnlyReloadsOnWifiAlone() throws Exception {
        SettingsMng.instance().setBool(BoolValue.IsWifiUpdateOnly, true);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Between the two ticks only the active network's type changes, so the type alone decides
        // whether a reload starts.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tick();
        assertFalse(reloaded());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tick();
        assertEquals(WebStatus.UPDATED_WEATHER, WebProviderTest.end(statuses));
    }
}
