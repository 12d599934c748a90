/*
 * Shows the newer version name reported by the server and offers ways to get it. The store page is
 * chosen by license state and store. A direct download is offered when the license state is not 0
 * and isAmazon is false. A checkbox lets the user stop this screen from appearing, and its value
 * is stored inverted in IsShowUpdateDialog.
 */
package com.torlatra.animatedweather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.StringValue;

public class UpdateDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		String serverVerName = SettingsMng.instance().getString(
				StringValue.ServerVerName);
		((TextView) this.findViewById(R.id.TextNewVer)).setText(serverVerName);

		Button btn = (Button) findViewById(R.id.ButtonMarket);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent;

				// State 1 opens the package without the free suffix, and any other state opens the
				// free package. isAmazon picks the store's URL form for either one.
				if (LicenseManager.getCurentState() == 1) {
					myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(LicenseManager.isAmazon() ? "http://www.amazon.com/gp/mas/dl/android?p=com.torlatra.animatedweather"
									: "market://details?id=com.torlatra.animatedweather"));
					startActivity(myIntent);
				} else {
					myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(LicenseManager.isAmazon() ? "http://www.amazon.com/gp/mas/dl/android?p=com.torlatra.animatedweather.free"
									: "market://details?id=com.torlatra.animatedweather.free"));
					startActivity(myIntent);
				}
			}
		});

		Button buttonWeb = (Button) findViewById(R.id.ButtonWeb);
		// When isAmazon holds, the button is hidden but still gets a click listener if the state
		// is not 0.
		if (LicenseManager.isAmazon())
			buttonWeb.setVisibility(View.INVISIBLE);

		if (LicenseManager.getCurentState() == 0)
			buttonWeb.setVisibility(View.INVISIBLE);
		else {
			buttonWeb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent;
					myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.weather-app.example/downloads/app-pro.apk"));
					startActivity(myIntent);
				}
			});
		}

		CheckBox ch = (CheckBox) findViewById(R.id.CheckBoxShowDialog);
		Boolean showUpdateDialog = SettingsMng.instance().getBool(
				BoolValue.IsShowUpdateDialog);
		// The box means "do not show again", so it is the inverse of the setting: checked stores
		// false, unchecked stores true.
		ch.setChecked(!showUpdateDialog);
		ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SettingsMng.instance().setBool(BoolValue.IsShowUpdateDialog,
						!isChecked);
			}
		});
	}
}
