/*
 * Lets the user pick the city whose weather is loaded. On open it starts a location search, puts
 * the detected city name in the text field, queries the weather providers for matching cities and
 * lists them grouped by provider. Both listeners only turn status changes into message codes
 * posted to handlerView, so all dialog and view work runs on the thread that built the handler,
 * whichever thread a callback comes from. The chosen city, or autolocation mode, is written to
 * SettingsMng, a weather load is started and the screen closes. Both listeners are registered with
 * global managers and are removed in onDestroy.
 */
package com.torlatra.animatedweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.enums.LocationStatus;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.interfaces.IOnLocationStatusChange;
import com.torlatra.animatedweather.interfaces.IOnWebStatusChange;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchForm extends Activity {

	/**
	 * The wait dialog now shown. showWaitDialog replaces it, and the handler dismisses it on codes
	 * 1, 2, 3 and 5.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Cities found, one entry per provider, in the order used to build the sections. It is null
	 * after a failed or not-found search, which UpdateList reports to the user.
	 */
	private List<ProviderCityList> cityList;
	/**
	 * Becomes true on the first key typed after a search starts, so the user-text event is sent
	 * once per search. showSearchDialog resets it.
	 */
	private Boolean isUserInputText = false;
	/** Added to WebProvider in onCreate and removed at destroy. */
	private IOnWebStatusChange _webListner = null;
	/**
	 * Maps location statuses to handler codes: 4 for coordinates found, 5 for city name known, 3
	 * for either error. On the last three it unregisters itself because the search is over. A
	 * status not in the switch sends code 0, which the handler ignores.
	 */
	IOnLocationStatusChange _locationListner = new IOnLocationStatusChange() {
		@Override
		public void statusChanged(LocationStatus newValue) {
			Message msg = new Message();
			switch (newValue) {
			case PositionFound:
				msg.what = 4;
				break;
			case PositionError:
				msg.what = 3;
				LocationMng.instance().delListner(_locationListner);
				break;
			case CityNameDefine:
				msg.what = 5;
				LocationMng.instance().delListner(_locationListner);
				break;
			case CityNameDefineError:
				msg.what = 3;
				LocationMng.instance().delListner(_locationListner);
				break;
			}
			handlerView.sendMessage(msg);
		}
	};

	/**
	 * Handles codes 1 (city list ready), 2 (city search cancelled), 3 (location failed or
	 * cancelled), 4 (coordinates known), 5 (city name known) and 6 (search progress).
	 */
	Handler handlerView = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null && msg.what == 1) {
				UpdateList();
				if (m_ProgressDialog != null)
					m_ProgressDialog.dismiss();
			}

			if (msg != null && msg.what == 2) {
				Apsalar.event("Location.NotFound");
				if (m_ProgressDialog != null)
					m_ProgressDialog.dismiss();
				// Dismissing the dialog alone would leave the city query running in WebProvider.
				WebProvider.stopLoadCityData();
			}

			if (msg != null && msg.what == 3) {
				// A null exception falls back to the generic position-not-found text.
				Exception e = LocationMng.instance().getLastException();
				// This removal matters when the user cancelled, because no final status has
				// removed the listener in that case.
				LocationMng.instance().delListner(_locationListner);
				LocationMng.instance().stopSearch();
				if (m_ProgressDialog != null)
					m_ProgressDialog.dismiss();
				Apsalar.event("Location.NotDetected");
				if (e != null)
					Helper.Notify(SearchForm.this, e.getMessage());
				else
					Helper.Notify(SearchForm.this,
							ResourceManager.getText(R.string.position_not_found));

			}
			if (msg != null && msg.what == 4) {
				Apsalar.event("Location.CoordinatFound");
				if (m_ProgressDialog != null)
					m_ProgressDialog.setMessage(ResourceManager.getText(R.string.latitude)
							+ ":" + LocationMng.instance().getLatitude() + "\n"
							+ ResourceManager.getText(R.string.longitude)
							+ ":" + LocationMng.instance().getLongitude());
			}
			if (msg != null && msg.what == 5) {
				if (m_ProgressDialog != null)
					m_ProgressDialog.dismiss();
				Apsalar.event("Location.Detected");
				// The detected name replaces whatever the field held and is selected, so typing
				// overwrites it.
				updateLocation(LocationMng.instance().getCityName());
				// No city chosen yet: search for the detected city name
				if ("".equals(SettingsMng.instance().getString(StringValue.CityId))){
					showSearchDialog();
	                // The query text is set in LocalDataMng before loadCityList is called, the
	                // same hand-off startSeatchCity uses. The dialog just shown sends code 2 on
	                // cancel.
	                LocalDataMng.InputCityName =LocationMng.instance().getCityName();
	                WebProvider.loadCityList();
				}
			}
			if (msg != null && msg.what == 6) {
				// While the list loads, the dialog text shows WebProvider.getSearchStatus.
				if (m_ProgressDialog != null)
					m_ProgressDialog.setMessage(ResourceManager.getText(R.string.wait)
							+ ":" + WebProvider.getSearchStatus());
			}
		}
	};

	private void updateLocation(String cityName) {
		((EditText) findViewById(R.id.TxtCity)).setText(cityName);
		((EditText) findViewById(R.id.TxtCity)).selectAll();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		Apsalar.event("Location.Open");
		updateLocation(SettingsMng.instance().getString(
				StringValue.LastCityName));
		// Decides from WebProvider.getLastCityStatus rather than the value passed in. An error or
		// not-found result clears both the stored list and the local list, then still sends code
		// 1, so UpdateList finds null and reports the cause.
		_webListner = new IOnWebStatusChange() {
			@Override
			public void UpdateStatusIsChanged(WebStatus new_value,
					Boolean isAutomatic) {
				if (WebProvider.getLastCityStatus() == WebStatus.UPDATED_CITY) {
					cityList = LocalDataMng.getCityList().getCityList();
					Message msg = new Message();
					msg.what = 1;
					handlerView.sendMessage(msg);
				}
				if (WebProvider.getLastCityStatus() == WebStatus.UPDATING_CITY_PROGRESS_CHANGE) {
					Message msg = new Message();
					msg.what = 6;
					handlerView.sendMessage(msg);
				}
				if (WebProvider.getLastCityStatus() == WebStatus.UPDATED_CITY_ERROR
						|| WebProvider.getLastCityStatus() == WebStatus.UPDATED_CITY_NOT_FOUND) {
					LocalDataMng.setCityList(null);
					cityList = null;
					Message msg = new Message();
					msg.what = 1;
					handlerView.sendMessage(msg);
				}
			}
		};
		WebProvider.addListner(_webListner);
		// Bind events
		((EditText) findViewById(R.id.TxtCity))
				.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Any key counts, even one that does not change the text. Returning false
						// leaves the key to the EditText.
						if (!isUserInputText) {
							isUserInputText = true;
							Apsalar.event("Location.UserText");
						}
						return false;
					}
				});

		
		// The provider panel is shown only when a city is already saved. Tapping it opens the
		// provider's page, with the http scheme put in front of the stored link.
		if (!"".equals(SettingsMng.instance().getString(StringValue.CityId))) {
			((LinearLayout) findViewById(R.id.LinearLayoutInfo))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent webIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://"
											+ LocalDataMng
													.getWeatherProviderInfo()
													.getLink()));
							startActivity(webIntent);
						}
					});
			((LinearLayout) findViewById(R.id.LinearLayoutInfo))
					.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.ImageViewLogo))
					.setImageResource(LocalDataMng.getWeatherProviderInfo()
							.getIconId());
			((TextView) findViewById(R.id.TextViewProvider))
					.setText(LocalDataMng.getWeatherProviderInfo().getName());
			((TextView) findViewById(R.id.TextViewCity))
					.setText(SettingsMng.instance().getString(
							StringValue.CityName));

		} else
			((LinearLayout) findViewById(R.id.LinearLayoutInfo))
					.setVisibility(View.GONE);

		ImageView locationBtn = (ImageView) findViewById(R.id.ImageViewLocation);
		locationBtn.setOnClickListener(new ImageView.OnClickListener() {

			public void onClick(View v) {
				startAsincSearch();
			}
		});

		Button searchBtn = (Button) findViewById(R.id.BtnSearch);
		searchBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startSeatchCity();
			}
		});

		Button buttonAutolocaiton = (Button) findViewById(R.id.buttonAutolocation);
		buttonAutolocaiton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Autolocation stores the marker city id and provider id 2, in settings and in any
				// loaded weather. It turns off demo mode, starts a weather load, hides the
				// keyboard and closes the screen.
				SettingsMng.instance().setBool(BoolValue.IsAutolocation, true);
				Apsalar.event("Location.Autolocation");
				SettingsMng.instance().setString(StringValue.CityId,
						"Autolocation");
				SettingsMng.instance().setInt(IntValue.ProviderId, 2);
				if (LocalDataMng.getWeather() != null) {
					LocalDataMng.getWeather().setProviderId(2);
				}
				SettingsMng.instance().setBool(BoolValue.IsDemo, false);
				WebProvider.loadWeatherData();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						findViewById(R.id.TxtCity).getWindowToken(), 0);
				SearchForm.this.finish();
			}
		});

		ListView lstView = (ListView) findViewById(R.id.TxtList);

		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Maps a row of the sectioned list back to a provider and a city index. Example:
				// providers with 3 and 2 cities give rows 0 (header), 1–3, 4 (header) and 5–6. Row
				// 5 becomes 4, which is not below 3, so it drops to 1, then to 0 in the second
				// provider, selecting that provider's first city.
				if (cityList != null && position != -1) {
					// Each provider section starts with one header row
					for (ProviderCityList lst : cityList) {
						position = position - 1;
						if (position < lst.getSize()) {
							Apsalar.event("Location.Selected");
							Apsalar.event("Location." + lst.getProviderInfo().getShortName());
							CityInfo info = lst.getCityInfoList()
									.get(position);
							SettingsMng.instance().setString(
									StringValue.CityName, info.getCityName());
							SettingsMng.instance().setString(StringValue.CityId,
									info.getCityID());
							SettingsMng.instance().setString(
									StringValue.WeatherProviderLink,
									info.getLink());
							SettingsMng.instance().setBool(
									BoolValue.IsDemo, false);
							SettingsMng.instance().setBool(
									BoolValue.IsAutolocation, false);
							SettingsMng.instance().setInt(
									IntValue.ProviderId,
									lst.getProviderInfo().getId());
							if (LocalDataMng.getWeather() != null) {
								LocalDataMng.getWeather().setProviderId(
										lst.getProviderInfo().getId());
							}
							// Settings are written first, so the load starts with the new city and
							// provider already saved.
							WebProvider.loadWeatherData();
							break;
						} else
							position = position - lst.getSize();
					}
				}

				// The screen closes after every row click, whether or not a city was matched.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						findViewById(R.id.TxtCity).getWindowToken(), 0);
				SearchForm.this.finish();
			}
		});
		// do search
		startAsincSearch();
	}

	/** The global providers keep no listener of a closed screen. */
	@Override
	protected void onDestroy() {
		WebProvider.delListner(_webListner);
		LocationMng.instance().delListner(_locationListner);
		super.onDestroy();
	}

	/**
	 * Shows the location dialog, whose cancel sends code 3, and registers the listener before the
	 * search starts.
	 */
	private void startAsincSearch() {
		showLocationDialog();
		LocationMng.instance().addListner(_locationListner);
		LocationMng.instance().startSearch();
	}

	private void showSearchDialog() {
		showWaitDialog(2, R.string.searching);
		isUserInputText = false;
	}
	private void showLocationDialog() {
		showWaitDialog(3, R.string.find_location);
	}

	/**
	 * cancelId is the handler code sent by the cancel button or the back key. The handler, not the
	 * dialog, dismisses it. The key listener returns true for every key, so back never closes the
	 * dialog by itself. Each call builds a new dialog and overwrites m_ProgressDialog.
	 */
	private void showWaitDialog(final int cancelId, int messageId) {
		this.m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setTitle(R.string.wait);
		m_ProgressDialog.setMessage(ResourceManager.getText(messageId));
		m_ProgressDialog.setButton(ResourceManager.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = cancelId;
						handlerView.sendMessage(msg);
					}
				});
		m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Message msg = new Message();
					msg.what = cancelId;
					handlerView.sendMessage(msg);
				}
				return true;

			}
		});
		m_ProgressDialog.show();
	}

	/**
	 * Clears the old adapter first, so an empty result shows an empty list with no message.
	 * Sections are added in cityList order, one SimpleAdapter per provider, and onItemClick's row
	 * walk depends on that order. A null list means failure, and the cause is read again from
	 * WebProvider.
	 */
	private void UpdateList() {
		ListView lstView = (ListView) findViewById(R.id.TxtList);
		lstView.setAdapter(null);
		if (cityList != null) {
			if (cityList.size() > 0) {
				Apsalar.event("Location.Found");
				SeparatedListAdapter adapter = new SeparatedListAdapter(this);
				for (ProviderCityList lst : cityList) {
					List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
					List<CityInfo> citys = lst.getCityInfoList();
					for (CityInfo s : citys) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("city", s.getCityName());
						map.put("advanced", s.getDescription());
						items.add(map);
					}
					adapter.addSection(
							lst.getProviderInfo().getName(),
							new SimpleAdapter(this, items,
									R.layout.list_complex,
									new String[] { "city", "advanced" },
									new int[] {
											R.id.list_complex_title,
											R.id.list_complex_caption }));
				}
				lstView.setAdapter(adapter);
			}
		} else {
			if (WebProvider.getLastCityStatus() == WebStatus.UPDATED_CITY_ERROR) {
				Helper.Notify(SearchForm.this,
						ResourceManager.getText(R.string.error_connecting));
				Apsalar.event("Location.ServerError");
			}
			if (WebProvider.getLastCityStatus() == WebStatus.UPDATED_CITY_NOT_FOUND) {
				Apsalar.event("Location.CityNotFound");
				Helper.Notify(SearchForm.this, ResourceManager
						.getText(R.string.location_not_found));
			}
		}
	}

	/**
	 * Saves the typed text as LastCityName, which onCreate puts back in the field next time, and
	 * hands it to WebProvider through LocalDataMng. The result comes back to the handler as code
	 * 1.
	 */
	private void startSeatchCity() {
		String city = ((EditText) findViewById(R.id.TxtCity)).getText()
				.toString();
		if (city == null)
			city = "";
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				findViewById(R.id.TxtCity).getWindowToken(), 0);
		showSearchDialog();
		LocalDataMng.InputCityName = city;
		SettingsMng.instance().setString(StringValue.LastCityName, city);
		WebProvider.loadCityList();
	}
}
