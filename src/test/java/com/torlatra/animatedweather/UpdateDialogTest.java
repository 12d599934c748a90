/*
 * Checks the update dialog as Robolectric builds it. It shows the server version name taken from
 * settings, hides the web button, and sends the store button to the market link of the free
 * package. Each click on the "don't show" check box writes IsShowUpdateDialog as the opposite of
 * the box's checked state.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateDialogTest extends AppTestCase {

    @Test
    public void showsTheServerVersionAndOpensTheFreeEditionsStorePage() {
        // The version name is stored before the activity is built, so it is already in settings
        // when the dialog fills TextNewVer.
        SettingsMng.instance().setString(StringValue.ServerVerName, "3.1");
        UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();

        assertEquals("3.1", ((TextView) dialog.findViewById(R.id.TextNewVer)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ButtonWeb).getVisibility());
        // The click starts an activity without running it, and getNextStartedActivity hands back
        // that intent so its market URI can be read.
        dialog.findViewById(R.id.ButtonMarket).performClick();
        assertEquals("market://details?id=com.torlatra.animatedweather.free",
                shadowOf(dialog).getNextStartedActivity().getDataString());
    }

    @Test
    public void dontShowAgainTogglesTheDialog() {
        UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();
        CheckBox dontShow = dialog.findViewById(R.id.CheckBoxShowDialog);
        // The box starts unchecked, so the first click turns the setting off and the second turns
        // it back on.
        assertFalse(dontShow.isChecked());
        dontShow.performClick();
        assertFalse(SettingsMng.instance().getBool(BoolValue.IsShowUpdateDialog));
        dontShow.performClick();
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsShowUpdateDialog));
    }
}
