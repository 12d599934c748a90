package com.torlatra.animatedweather;

import android.app.Activity;

public class WidgetSettingsForm extends Activity { // SKELETON
}
