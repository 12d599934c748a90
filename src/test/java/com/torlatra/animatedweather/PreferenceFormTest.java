/*
 * Robolectric tests of the preferences screen. Each test opens PreferenceForm, feeds a value
 * straight to a preference's change listener, and checks what SettingsMng and LocalDataMng then
 * hold. Some tests reopen the screen, because the free edition's floor on the update period is
 * applied when the screen opens. One test installs a package under the pro package name, which
 * lifts that floor. The version check talks to the local WeatherServer, which is stopped for the
 * second click and always restarted.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.WeatherServer;

public class PreferenceFormTest extends AppTestCase {

    /**
     * A new activity on each call; reopening is how the tests trigger the checks made on opening.
     */
    private PreferenceForm open() {
        return Robolectric.buildActivity(PreferenceForm.class).setup().get();
    }

    private static void choose(Preference pref, Object value) {
        // Calls the listener as a user's choice would, and requires it to accept the value by
        // returning true.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
    }

    private static boolean widgetsAskedToRedraw() {
        // Scans every broadcast the application has sent for the UPDATE_ACTION action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("UPDATE_ACTION".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void unitAndTimeFormatAreStoredAndRedrawTheWidgets() {
        PreferenceForm form = open();
        WeatherCard card = new WeatherCard();
        // 20 °C read in Fahrenheit is 20 × 9 / 5 + 32 = 68, so the same card reads differently
        // once IsF is set.
        card.setTempercheC(20);

        choose(form.findPreference("tempUnit"), ResourceManager.getText(com.torlatra.animatedweather.free.R.string.F));
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsF));
        assertEquals(68, card.getTemperche());
        assertTrue(widgetsAskedToRedraw());

        choose(form.findPreference("timeFormat"), "24");
        assertTrue(SettingsMng.instance().getBool(BoolValue.Is24HourFormat));
        choose(form.findPreference("timeFormat"), "AM/PM");
        assertFalse(SettingsMng.instance().getBool(BoolValue.Is24HourFormat));
    }

    @Test
    public void updatePeriodIsStoredInMinutes() {
        PreferenceForm form = open();
        // Choices are passed as their localized display text, and the period is stored in minutes:
        // twelve hours gives 720.
        choose(form.findPreference("listUpdTime"), ResourceManager.getText(com.torlatra.animatedweather.free.R.string.upd12));
        assertEquals(720, LocalDataMng.getUpdatePeriod());
        choose(form.findPreference("listUpdTime"), ResourceManager.getText(com.torlatra.animatedweather.free.R.string.updManual));
        assertEquals(0, LocalDataMng.getUpdatePeriod());
    }

    @Test
    public void freeEditionFallsBackToSixHoursAndOffersPro() {
        PreferenceForm form = open();
        ListPreference period = (ListPreference) form.findPreference("listUpdTime");
        // One hour is below what the free edition allows, so 360 minutes (six hours) are stored
        // instead, and a dialog offering the pro edition opens.
        choose(period, ResourceManager.getText(com.torlatra.animatedweather.free.R.string.upd1));
        assertEquals(360, LocalDataMng.getUpdatePeriod());

        AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        // The dialog's negative button opens the store page of the pro package.
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted on the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(form).getNextStartedActivity();
        assertEquals("market://details?id=com.torlatra.animatedweather", store.getDataString());

        // a short period stored before is put back to six hours when the screen opens
        LocalDataMng.setUpdatePeriod(180);
        open();
        assertEquals(360, LocalDataMng.getUpdatePeriod());
    }

    @Test
    public void proEditionKeepsShortPeriods() {
        // A package named like the pro edition counts as installed, so 180 minutes survives both
        // the choice and a reopen.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.torlatra.animatedweather";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        PreferenceForm form = open();
        choose(form.findPreference("listUpdTime"), ResourceManager.getText(com.torlatra.animatedweather.free.R.string.upd3));
        assertEquals(180, LocalDataMng.getUpdatePeriod());
        open();
        assertEquals(180, LocalDataMng.getUpdatePeriod());
    }

    @Test
    public void wifiOnlyAndFpsAreStored() {
        PreferenceForm form = open();
        // Each checkbox is reached by position: item 1 of its category.
        CheckBoxPreference wifi = (CheckBoxPreference) ((PreferenceCategory) form.findPreference("updateSettings")).getPreference(1);
        CheckBoxPreference fps = (CheckBoxPreference) ((PreferenceCategory) form.findPreference("advancedSettings")).getPreference(1);
        choose(wifi, true);
        choose(fps, true);
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsWifiUpdateOnly));
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsShowFps));
        // A freshly opened screen reads the stored value back into the checkbox.
        assertTrue(((CheckBoxPreference) ((PreferenceCategory) open().findPreference("updateSettings")).getPreference(1)).isChecked());
    }

    @Test
    public void versionCheckOffersTheNewerVersionOrTellsItIsTheLatest() {
        WeatherServer.start();
        PreferenceForm form = open();
        Preference check = form.findPreference("updateVer");
        // With the server running, the version it reports is newer than the app's, so the click
        // starts UpdateDialog.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        assertEquals(UpdateDialog.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // With the stored version equal to the app's and the server down, the click ends in the
        // latest-version toast.
        SettingsMng.instance().setInt(IntValue.ServerVer, LocalDataMng.IntVer);
        WeatherServer.stop();
        try {
            check.getOnPreferenceClickListener().onPreferenceClick(check);
        } finally {
            WeatherServer.start();
        }
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
    }
}
