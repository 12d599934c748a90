/*
 * Shows a weather panel that slides up and down, with the city and provider names, the weather
 * description and six data cards, all drawn relative to the vertical offset pos. calculate counts
 * frames for the fps readout and moves pos through an Alignment with three stops, except while a
 * drag is in progress. Touch handling runs onDown, then onMove, then onUp. onDown notes which
 * label or card was hit and whether a drag may start, onMove cancels a press or drags the panel,
 * and onUp runs the pressed label's Runnable. update fills the cards from a WeatherCard and lays
 * out the visible ones.
 */
package com.torlatra.animatedweather.sprite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;

import com.apsalar.sdk.Apsalar;
import com.torlatra.animatedweather.Alignment;
import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherProviderInfo;
import com.torlatra.animatedweather.enums.AdvInfoType;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.util.HashMap;

public class InfoSprite extends Renderable
{
	/**
	 * When set, the city label gets a '▼' marker and becomes tappable; it runs in onUp only if the
	 * press was not cancelled.
	 */
	Runnable cityClickListner = null;

	/**
	 * Set by onDown when the touch lands in the city hit box; cityWidth is that box's width in
	 * pixels and is measured again on every press.
	 */
	private boolean cityIsPushed = false;
	int cityWidth = 0;

	/**
	 * Frames drawn since the current interval began; draw increments it and calculate resets it.
	 */
	private int count = 0;

	private Context _ctx = null;

	private DataCard dat_barometer;
	private DataCard dat_humidity;
	private DataCard dat_provider;
	private DataCard dat_sunriseset;
	private DataCard dat_uv;
	private DataCard dat_wind;
	/**
	 * The last card passed to update(WeatherCard), so that update() can apply it again.
	 */
	private WeatherCard data	   = null;

	private String description = "";
	
	/**
	 * True while a touch that began in the drag zone is held; calculate stops the Alignment
	 * animation so the finger controls pos.
	 */
	private Boolean down = false;

	/**
	 * Frames per second over the last completed interval, shown on screen when IsShowFps is on.
	 */
	private float fps;

	/**
	 * Stays true until the finger moves 30*density vertically during a drag; the &= in onMove
	 * keeps it false until onUp.
	 */
	private Boolean lock = true;
	private Bitmap mBitmapLabel;

	/**
	 * Height of the label bitmap, used as the vertical extent of both label hit boxes.
	 */
	private int panelHeight = 0;

	private Paint paint_black;

	private Paint paint_text;

	/**
	 * Y coordinate of the label's top edge; everything in draw is placed relative to it.
	 */
	private float pos = 0;

	Runnable providerClickListner = null;

	private boolean providerIsPushed = false;
	int providerWidth = 0;

	/**
	 * Y used for the next drag delta; it only advances after the lock is released.
	 */
	private int start_y = 0;

	/**
	 * The card that accepted the current press; it receives onMove and onUp and is cleared in
	 * onUp.
	 */
	private DataCard selected_dat;

	
	private float time;
	private Alignment yAlignment;

	/**
	 * These are static, so they add up across all instances; the 10th and 20th interval reports
	 * fire once while the class stays loaded.
	 */
	private static float totalTime = 0;
	private static float totalFrames = 0;
	private static int countOfTest = 0;
	
	public InfoSprite(Context ctx)
	{
		_ctx = ctx;
		_width = ResourceManager.getWidth();
		// 90*density plus 20*density; for example, density 2.0 gives 180 + 40 = 220 px.
		_height = 90 * ResourceManager.getDensity() + (ResourceManager.getDensity() * 20);
		
		mBitmapLabel = ResourceManager.getBitmap(R.drawable.label);
		panelHeight = mBitmapLabel.getHeight();

		// Adds three resting stops, at indexes 0, 1 and 2, which getPos and setPos use: 0,
		// 20*density and the full _height.
		yAlignment = new Alignment(1000);
		yAlignment.addAligment(0);
		yAlignment.addAligment(ResourceManager.getDensity() * 20);
		yAlignment.addAligment(_height);
		
		paint_black = new Paint();
		paint_black.setColor(Color.BLACK);
		// Alpha 128 makes the fill above the label about half transparent.
		paint_black.setAlpha(128);

		paint_text = new Paint();
		paint_text.setColor(Color.WHITE);
		paint_text.setTextAlign(Align.CENTER);
		paint_text.setTextSize(16 * ResourceManager.getDensity());
		paint_text.setAntiAlias(true);
		paint_text.setTypeface(Typeface.DEFAULT);
		
		// Six equal columns at x * _width / 6, multiplied before dividing; a width of 720 gives
		// 120 px columns, with the provider card at 600.
		int x = 0;
		int count = 6;

		dat_humidity = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_humidity), ResourceManager.getText(R.string.lblHumidity));
		x++;
		dat_wind = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_windrose), ResourceManager.getText(R.string.lblWind));
		x++;
		dat_barometer = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_barometer), ResourceManager.getText(R.string.lblPressure));
		x++;
		dat_sunriseset = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_sunriseset), ResourceManager.getText(R.string.lblSunrise));
		x++;
		dat_uv = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_uv), ResourceManager.getText(R.string.lblUV));
		x++;
		dat_provider = new DataCard(x * _width / count, -_height, _width / count, _height, ResourceManager.getBitmap(R.drawable.icon_na), "");
		dat_provider.setLinkLines(false, true, true);
	}

	@Override
	public void calculate(float timeDeltaSeconds) 
	{
		time += timeDeltaSeconds;
		// Each interval closes once more than 3 seconds have built up.
		if(time > 3)
		{
			// Report frame rate to analytics once for the 10th interval and an average at the 20th
			countOfTest++;
			totalTime += time;
			totalFrames += count;

			if(countOfTest == 10)
			{
				String s = "FPS ";
				// The 10th report uses only that interval; for example, 150 frames in 3.05 s is
				// about 49 fps, which is reported as ">30".
				fps = count / time;

				if(fps > 30)
					s += ">30";
				else if(fps > 25)
					s += ">25";
				else if(fps > 20)
					s += ">20";
				else if(fps > 15)
					s += ">15";
				else if(fps > 10)
					s += ">10";
				else if(fps > 5)
					s += ">5";
				else
					s += "very low";
				
				Apsalar.event(s);
			}

			if(countOfTest == 20)
			{
				String s = "FPS AVG ";
				// Average over the first 20 intervals, since the static totals start at zero.
				fps = totalFrames / totalTime;
				if(fps > 30)
					s += ">30";
				else if(fps > 25)
					s += ">25";
				else if(fps > 20)
					s += ">20";
				else if(fps > 15)
					s += ">15";
				else if(fps > 10)
					s += ">10";
				else if(fps > 5)
					s += ">5";
				else
					s += "very low";
				
				Apsalar.event(s);
			}
			
			// Recomputed from the current interval, so the on-screen value is never the
			// 20-interval average.
			fps = count / time;
			count = 0;
			time = 0;
		}

		// pos only changes when Alignment.Calculate returns true.
		if(!down)
			if(yAlignment.Calculate(timeDeltaSeconds))
				pos = yAlignment.getPos();
		
		// Called once per frame on the class, not on each card.
		DataCard.calculate(timeDeltaSeconds);
	}

	@Override
	public void draw(Canvas canvas) 
	{
		// Darkens the strip from the top of the canvas down to the label.
		canvas.drawRect(0, 0, _width, pos, paint_black);
		canvas.drawBitmap(mBitmapLabel, 0, pos, null);
		
        String str = getCityName();
		
        paint_text.setTextAlign(Align.LEFT);
        // Puts the baseline one text size below pos, so the city name sits inside the top of the
        // label.
        canvas.drawText(str, 4 * ResourceManager.getDensity(), pos + paint_text.getTextSize(), paint_text);

        paint_text.setTextAlign(Align.RIGHT);
		WeatherProviderInfo providerInfo = new WeatherProviderInfo(SettingsMng.instance().getInt(IntValue.ProviderId));
		str = (providerClickListner != null?'▼':"") + providerInfo.getName();
		canvas.drawText(str, _width - 4 * ResourceManager.getDensity(), pos + paint_text.getTextSize(), paint_text);

		// paint_text is shared, so the grey set here must go back to white before the cards and
		// the next frame are drawn.
		paint_text.setColor(Color.rgb(200, 200, 200));
		paint_text.setTextAlign(Align.CENTER);
        // The capitalised description is passed to getCroupString with the screen width minus
        // 12*density, then drawn just above the label.
        str = ResourceManager.getCroupString(ResourceManager.convertFirstCharToUpper(description), paint_text, ResourceManager.getWidth() - 12 * ResourceManager.getDensity());
        canvas.drawText(str, _width / 2, pos - (0.4f * paint_text.getTextSize()), paint_text);
        
        if(SettingsMng.instance().getBool(BoolValue.IsShowFps))
        {
	        paint_text.setTextAlign(Align.CENTER);
	        str = (int)fps + " fps";
	        canvas.drawText(str, _width / 2, pos + paint_text.getTextSize(), paint_text);
        }

		paint_text.setColor(Color.WHITE);

		dat_wind.draw(canvas, pos);
		dat_humidity.draw(canvas, pos);
		dat_sunriseset.draw(canvas, pos);
		dat_uv.draw(canvas, pos);
		dat_barometer.draw(canvas, pos);
		dat_provider.draw(canvas, pos);

		// Counts frames for the interval fps calculation in calculate.
		count++;
	}

	/**
	 * Demo mode shows the stop text. With autolocation the name is bracketed, or an empty name
	 * becomes the bracketed current-location text; for example, "Paris" with a listener gives
	 * "[Paris]▼". Without autolocation, an empty name gives the choose-city prompt with no marker.
	 */
	private String getCityName() 
	{
		String str = SettingsMng.instance().getString(StringValue.CityName);
        if(SettingsMng.instance().getBool(BoolValue.IsDemo))
        	str = ResourceManager.getText(R.string.stopPrsintation);
        else
        {
        	if(SettingsMng.instance().getBool(BoolValue.IsAutolocation))
	        	if("".equals(str))
		        	str = "[" + ResourceManager.getText(R.string.curent_location) + "]";
	        	else
	        		str = "[" + str + "]";
	        
	        if("".equals(str))
	        	str = ResourceManager.getText(R.string.chooseCity);
	        else
	        {
				if(cityClickListner != null)
		        	str += '▼';
	        }
        }
		return str;
	}
	
	public int getPos() 
	{
		// Index of the Alignment stop currently in use.
		return yAlignment.getPosIndex();
	}
	
	@Override
	public Boolean onDown(float x, float y) 
	{
		
		if(cityClickListner != null)
		{
			cityWidth = 0;
			cityIsPushed = false;
			String str = getCityName();
			// The hit box runs from x 0 to the text width plus 4*density, and from pos to pos +
			// panelHeight.
			cityWidth = ResourceManager.getStringWidth(str, paint_text) + Math.round(4 * ResourceManager.getDensity());
			
	        if(y >= pos &&
	           y <= pos + panelHeight &&
	           x >= 0 &&
	           x <= cityWidth)
	        {
	        	// Stores the press point so onMove can measure how far the finger has moved.
	        	this.x = x;
	        	this.y = y;
	        	cityIsPushed = true;
	        }
		}
		
		if(providerClickListner != null)
		{
			providerWidth = 0;
			providerIsPushed = false;
			WeatherProviderInfo providerInfo = new WeatherProviderInfo(SettingsMng.instance().getInt(IntValue.ProviderId));
			String str = '▼' + providerInfo.getName();
			// Same width rule as the drawn provider text, with '▼' included and the box anchored
			// to the right edge.
			providerWidth = ResourceManager.getStringWidth(str, paint_text) + Math.round(4 * ResourceManager.getDensity());
	        if(y >= pos &&
	           y <= pos + panelHeight &&
	           x >= _width - providerWidth &&
	           x <= _width)
	        {
	        	this.x = x;
	        	this.y = y;
	        	providerIsPushed = true;
	        }			

		}
		
		// The first card in this order that accepts the press is chosen, and later cards are not
		// asked; if none accept, selected_dat keeps its old value, which is null after onUp.
		if(dat_barometer.onDown(x, y, pos))
			selected_dat = dat_barometer;
		else if(dat_humidity.onDown(x, y, pos))
			selected_dat = dat_humidity;
		else if(dat_provider.onDown(x, y, pos))
			selected_dat = dat_provider;
		else if(dat_sunriseset.onDown(x, y, pos))
			selected_dat = dat_sunriseset;
		else if(dat_uv.onDown(x, y, pos))
			selected_dat = dat_uv;
		else if(dat_wind.onDown(x, y, pos))
			selected_dat = dat_wind;

		Boolean result = false;
		
		down = false;
		
		// A drag can start only above pos + 40*density, and only then does onDown return true;
		// with density 2, a touch at pos + 70 px does not start one.
		if(y < pos + (40 * ResourceManager.getDensity()))
		{
			down = true;
			result = true;
			start_y = (int) y;
		}

		return result;
	}

	@Override
	public void onMove(float x, float y) 
	{
		if(providerIsPushed || cityIsPushed)
		{
			// Moving more than 50*density from the press point cancels a pending label tap.
			double dist = Math.sqrt(Math.pow(x - this.x, 2) + Math.pow(y - this.y, 2));
			if(dist > 50 * ResourceManager.getDensity())
			{
				providerIsPushed = false;
				cityIsPushed = false;
			}
		}
		
		if(selected_dat != null)
			selected_dat.onMove(x, y);
		
		if(down)
		{
			// Small jitter does not move the panel. Because start_y is held until unlock, the
			// first step jumps the full distance: with density 2, moving 70 px passes the 60 px
			// threshold and shifts pos by 70 at once.
			lock &= Math.abs(y - start_y) < 30 * ResourceManager.getDensity();
			if(!lock)
			{
		        pos += (int)y - start_y;
		        start_y = (int)y;
		        // Keeps the Alignment in sync, so after release it animates from where the finger
		        // left the panel.
		        yAlignment.setPos(pos);
			}
		}
	}

	@Override
	public void onUp(float x, float y) 
	{
		if(cityIsPushed && cityClickListner != null)
			cityClickListner.run();

		if(providerIsPushed && providerClickListner != null)
			providerClickListner.run();
		
		cityIsPushed = false;
		providerIsPushed = false;

		if(selected_dat != null)
			selected_dat.onUp(x, y);

		selected_dat = null;
		
		// Resets the drag so calculate resumes animating pos.
		lock = true;
		down = false;
	}

	public void setClickListners(Runnable cityClick, Runnable providerClick)
	{
		this.cityClickListner = cityClick;
		this.providerClickListner = providerClick;
	}

	public void setPos(int target_pos)
	{
		// Takes a stop index of 0, 1 or 2, matching the values from getPos.
		yAlignment.alignToIndex(target_pos);
	}
	
	public void update() 
	{
		update(data);
	}

	
	public void update(WeatherCard new_data) 
	{
		data = new_data;
		
		// Visibility and layout are refreshed before values, even when data is null.
		updatePositions();

		if(data == null)
		{
	        dat_wind.update("", "", "");
	        dat_humidity.update("", "", "");
	        dat_sunriseset.update("", "", "");
	        dat_uv.update("", "", "");
	        dat_barometer.update("", "", "");
		    dat_provider.update("", "", "");
	        description = "";
		}
		else
		{
	        description = data.description;
	        
	        // WeatherCard.VALUE_NONE marks a missing reading, and that card is blanked.
	        if(data.windStrong != WeatherCard.VALUE_NONE)
	            dat_wind.update(data.windDirection, data.getWind(), data.getWindEd());
	        else
	            dat_wind.update("", "", "");
	        
	        if(data.humidity != WeatherCard.VALUE_NONE)
	            dat_humidity.update(String.valueOf(data.humidity) + "%");
	        else
	            dat_humidity.update("", "", "");
	        
	        if(data.pressure != WeatherCard.VALUE_NONE)
	            dat_barometer.update(String.valueOf(data.pressure), "hPa");
	        else
	            dat_barometer.update("", "", "");

	        // An empty sunrise string means no sun times, so the card is blanked.
	        if(!"".equals(data.getSunrise()))
	            dat_sunriseset.update(data.getSunrise(), data.getSunset());
	        else
	            dat_sunriseset.update("", "", "");
	        
	        if(data.uvIndex != WeatherCard.VALUE_NONE)
	            dat_uv.update(String.valueOf(data.uvIndex), "UV", "class");
	        else
	            dat_uv.update("", "", "");
	        
	        WeatherProviderInfo providerInfo = new WeatherProviderInfo(SettingsMng.instance().getInt(IntValue.ProviderId));
	        dat_provider.updateIcon(ResourceManager.getBitmap(providerInfo.getIconId()));
	        dat_provider.update(providerInfo.getShortName(), ResourceManager.getText(R.string.click_for), ResourceManager.getText(R.string.more_info));
	        dat_provider.updateName(providerInfo.getSite());
	        dat_provider.setListner(new Runnable() {
	            @Override
	            public void run() {
	                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + new WeatherProviderInfo(SettingsMng.instance().getInt(IntValue.ProviderId)).getLink()));
                	_ctx.startActivity(webIntent);
	            }
	        });
		}
	}

	// Shows only the cards the current provider supports and spreads them evenly, provider card last
	private void updatePositions() 
	{
		// count starts at 1 to keep a column for the provider card. With three supported types,
		// count is 4, so a 720 px width gives 180 px columns and the provider card sits at 540.
		int x = 0;
		int count = 1;
		WeatherProviderInfo provider = LocalDataMng.getWeatherProviderInfo();
		// With no provider, visibility and positions stay as they were.
		if(provider != null)
		{
			HashMap<AdvInfoType, Boolean> lst = provider.getProviderAdvInfo();
			// HashMap iteration order is unspecified, so the left-to-right card order follows the
			// map's key order.
			for(AdvInfoType type : lst.keySet())
			{
				Boolean value = lst.get(type);
				if(value)
					count++;
		
				switch (type) 
				{
					case barometer:
						dat_barometer.setVisible(value);
						break;
					case humidity:
						dat_humidity.setVisible(value);
						break;
					case sunriseset:
						dat_sunriseset.setVisible(value);
						break;
					case uv:
						dat_uv.setVisible(value);
						break;
					case wind:
						dat_wind.setVisible(value);
						break;
					default:
						break;
				}
	
				dat_provider.setVisible(true);
			}
			// The second pass needs the final count from the first pass.
			for(AdvInfoType type : lst.keySet())
			{
				Boolean value = lst.get(type);
				if(value)
				{
					switch (type) 
					{
						case barometer:
							dat_barometer.setPosition(x * _width / count, -_height, _width / count, _height);
							break;
							
						case humidity:
							dat_humidity.setPosition(x * _width / count, -_height, _width / count, _height);
							break;
							
						case sunriseset:
							dat_sunriseset.setPosition(x * _width / count, -_height, _width / count, _height);
							break;
							
						case uv:
							dat_uv.setPosition(x * _width / count, -_height, _width / count, _height);
							break;
							
						case wind:
							dat_wind.setPosition(x * _width / count, -_height, _width / count, _height);
							break;
						default:
							break;
					}
					x++;
				}
				// Moved after every key, so its final place is column x, where x is the number of
				// supported types.
				dat_provider.setPosition(x * _width / count, -_height, _width / count, _height);
			}
		}
	}
}
