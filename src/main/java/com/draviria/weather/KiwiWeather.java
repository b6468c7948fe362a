/*
 * Builds a single day's weather from a JSON dictionary. Float.MAX_VALUE marks a numeric value the
 * data did not supply. The constructor first resets every field, then reads the location, date,
 * atmosphere, day temperatures, real-time values (for today only), units and wind. Fahrenheit
 * temperatures are converted to Celsius last. The weather type indexes both weather_color and
 * weather_desc, so the two tables stay parallel to the type constants 0 to 12.
 */
package com.draviria.weather;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class KiwiWeather {

	public final static int PPYWeatherTypeSunny = 0;
	public final static int PPYWeatherTypePartlyCloudy = 1;
	public final static int PPYWeatherTypeMostlyCloudy = 2;
	public final static int PPYWeatherTypeDrizzle = 3;
	public final static int PPYWeatherTypeThundershowers = 4;
	public final static int PPYWeatherTypeShowers = 5;
	public final static int PPYWeatherTypeSnowShowers = 6;
	public final static int PPYWeatherTypeSnow = 7;
	public final static int PPYWeatherTypeSleet = 8;
	public final static int PPYWeatherTypeFoggy = 9;
	public final static int PPYWeatherTypeHaze = 10;
	public final static int PPYWeatherTypeDust = 11;
	public final static int PPYWeatherTypeWindy = 12;
	public final static int PPYWeatherTypeUnknown = -1;
	
	/**
	 * Eight 45-degree sectors, clockwise from north, indexed by getWindDirDesc.
	 */
	public final static String[] PPY_WEATHER_WIND_DIRECTION_DESCRIPTION = {"N", "NE", "E", "ES", "S", "SW", "W", "WN"};
 
	public final static int[] weather_color ={
		-945847,
		-9779508,
		-9779508,
		-6700786,
		-12959652,
		-6700786,
		-10176545,
		-10176545,
		-10176545,
		-7563317,
		-1461960,
		-1461960,
		-7563317
	};
	
	public final static String[] weather_desc = {
		"Sunny",
		"Partly Cloudy",
		"Mostly Cloudy",
		"Drizzle",
		"Thunder Showers",
		"Showers",
		"Snow Showers",
		"Snow",
		"Sleet",
		"Foggy",
		"Haze",
		"Dust",
		"Windy"
	};
	
	private Date date;
	/**
	 * These initial values are replaced by resetData, so the type starts as PPYWeatherTypeUnknown,
	 * not sunny.
	 */
	private int type = PPYWeatherTypeSunny;
	private float humidity = Float.MAX_VALUE;
	private float realTimeTemp = Float.MAX_VALUE;
	private float highTemp = Float.MAX_VALUE;
	private float lowTemp = Float.MAX_VALUE;
	private float windDirection = Float.MAX_VALUE;
	private float windSpeed = Float.MAX_VALUE;
	private String city;
	private String country;	
	private String typeDesc;
	private String tempUnit;
	private String speedUnit;
	private int typeColor;

	
	public KiwiWeather(JSONObject jsonDict) {
		resetData();

		city = WebUtils.getJsonString(jsonDict, "city", "");
		country = WebUtils.getJsonString(jsonDict, "country", "");
		String dateValue = WebUtils.getJsonString(jsonDict, "date", "");
		if(LangUtils.isNotEmpty(dateValue))
		{
			// The pattern takes a single-letter day, such as 2020-3-5 style values; a parse
			// failure is printed and d stays null.
			SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyy-MM-d"); 
			Date d = null;
			try {
				d = formatter.parse(dateValue);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			this.date = LangUtils.cc_dateByMovingToBeginningOfDay(d);
			
		}
		
		JSONObject dict = WebUtils.getJsonObject(jsonDict, "atmosphere");
		if ( dict != null )	{
			// A present atmosphere object without humidity yields 0, while a missing object leaves
			// the MAX_VALUE sentinel.
			this.humidity = (float)WebUtils.getJsonDouble(dict, "humidity", 0);
		}
		
		dict = WebUtils.getJsonObject(jsonDict, "daytemp");
		if ( dict != null )	{
			this.typeDesc = WebUtils.getJsonString(dict, "desc", "");
			this.highTemp = (float)WebUtils.getJsonDouble(dict, "high", 0);
			this.lowTemp = (float)WebUtils.getJsonDouble(dict, "low", 0);
			this.type = WebUtils.getJsonInt(dict, "icon", PPYWeatherTypeSunny);

			
		}
		
		
		// today's entry takes the real-time values when present
		if ( date!=null && date.equals(LangUtils.cc_dateByMovingToBeginningOfDay(new Date())) )	{
			dict = WebUtils.getJsonObject(jsonDict, "rttemp");
			String newDesc = WebUtils.getJsonString(dict, "desc", "");
			if ( LangUtils.isNotEmpty(newDesc) ) {
				this.typeDesc = newDesc;
				int newIcon = WebUtils.getJsonInt(dict, "icon", -1);
				if ( newIcon != -1 ) {
					this.type = newIcon;
				}
				this.realTimeTemp = (float)WebUtils.getJsonDouble(dict, "temp", 0);
			}
		}

		
		
		dict = WebUtils.getJsonObject(jsonDict, "units");
		if ( dict != null ) {
			this.tempUnit = WebUtils.getJsonString(dict, "temperature", "");
			this.speedUnit = WebUtils.getJsonString(dict, "speed", "");
		} else {
			// Missing units are taken as Fahrenheit, which triggers the Celsius conversion below;
			// units present without a temperature entry give an empty unit and no conversion.
			tempUnit = "F";
			speedUnit = "mph";
		}
		
		dict = WebUtils.getJsonObject(jsonDict, "wind");
		if ( dict != null ) {
			this.windDirection = (float)WebUtils.getJsonDouble(dict, "direction", 0);
			this.windSpeed = (float)WebUtils.getJsonDouble(dict, "speed", 0);
		}
		
		// Conversion runs after all temperature sections so that day and real-time values are
		// converted together.
		if(this.tempUnit.equals("F"))
		{
			convertUnitd();
		}

		
		
		
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public float getHumidity() {
		return humidity;
	}
	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}
	public float getRealTimeTemp() {
		return realTimeTemp;
	}
	public void setRealTimeTemp(float realTimeTemp) {
		this.realTimeTemp = realTimeTemp;
	}
	public float getHighTemp() {
		return highTemp;
	}
	public void setHighTemp(float highTemp) {
		this.highTemp = highTemp;
	}
	public float getLowTemp() {
		return lowTemp;
	}
	public void setLowTemp(float lowTemp) {
		this.lowTemp = lowTemp;
	}
	public String getTempDes()
	{
		// Casting truncates toward zero, so low 12.7 and high 20.3 give 12℃~20℃; a missing
		// sentinel casts to Integer.MAX_VALUE.
		return (int)lowTemp+tempUnit+"~"+(int)highTemp+tempUnit;
	}
	public float getWindDirection() {
		return windDirection;
	}
	public void setWindDirection(float windDirection) {
		this.windDirection = windDirection;
	}
	public float getWindSpeed() {
		return windSpeed;
	}
	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	

	public String getTypeDesc() {
		// The stored description wins when non-empty or when the type is unknown; otherwise the
		// type must lie in 0 to 12 to index weather_desc.
		return LangUtils.isNotEmpty(typeDesc) || type == PPYWeatherTypeUnknown ? typeDesc : weather_desc[type];
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	public String getTempUnit() {
		return tempUnit;
	}

	public void setTempUnit(String tempUnit) {
		this.tempUnit = tempUnit;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTypeColor() {
		// The colour is derived from type each time, not from the value passed to setTypeColor;
		// unknown gives 0.
		return type != -1 ? weather_color[type] : 0;
	}

	public void setTypeColor(int typeColor) {
		this.typeColor = typeColor;
	}

	private String windDirDesc;
	
	

	public String getWindDirDesc() {
		String desc = "";
		if(windDirection !=  Float.MAX_VALUE){
			// shift by half a sector so each of the 8 directions covers 45 degrees around it
			float result =  windDirection +22.5f;	
			
		// The value is folded into one turn before dividing: 350 becomes 372.5, then 12.5, then
		// index 0 (N); 100 becomes 122.5 and index 2 (E).
		while(result>=360){
			result=result-360;
		}
		result = result/45;
		desc = LangUtils.getEnumObj(PPY_WEATHER_WIND_DIRECTION_DESCRIPTION, (int)result);
		}
		return desc;
	}

	public void setWindDirDesc(String windDirDesc) {
		this.windDirDesc = windDirDesc;
	}

	@Override
	public String toString()
	{
		return super.toString() + LangUtils.format(" city: %s, country: %s, wind:%s ,typedesc:%s, realTimeTemp:%f", city, country, getWindDirDesc(), getTypeDesc(), getRealTimeTemp());
	}
	
	
	public int typeImageId()
	{
		int img_id = 0;
		if(this.type!=PPYWeatherTypeUnknown)
		{
			
		}
		
		return img_id;
	}

	private void resetData()
	{
		type = PPYWeatherTypeUnknown;
		humidity =  Float.MAX_VALUE;
		realTimeTemp =  Float.MAX_VALUE;
		highTemp =  Float.MAX_VALUE;
		lowTemp =  Float.MAX_VALUE;
		windDirection =  Float.MAX_VALUE;
		windSpeed =  Float.MAX_VALUE;
		city = null;
		country = null;
		typeDesc = null;
		tempUnit  = null;
		speedUnit = null;	
		date = null;
	}
	
	/**
	 * MAX_VALUE sentinels are skipped so missing readings stay recognisable after the unit changes
	 * to ℃.
	 */
	private void convertUnitd()
	{
		if(this.tempUnit.equals("F"))
		{
			this.tempUnit = "℃";
			if(this.realTimeTemp!=Float.MAX_VALUE)
			{
				this.realTimeTemp = ftoc(this.realTimeTemp);
			}
			if(this.highTemp!=Float.MAX_VALUE)
			{
				this.highTemp = ftoc(this.highTemp);
			}
			if(this.lowTemp!=Float.MAX_VALUE)
			{
				this.lowTemp = ftoc(this.lowTemp);
			}
			
		}
		
		
	}
	private float ftoc(float f)
	{
		// Multiplying by 0.55556 approximates 5/9; for example 68°F gives 36 × 0.55556 ≈ 20.0.
		float r = (f-32)*0.55556F;
		return r;
	}
	
}
