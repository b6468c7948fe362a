/*
 * Holds one weather record as strings. Every field starts empty, and the type constants tell a
 * live record from a forecast record. Callers fill a record through the setters or through one of
 * the two parse methods. Both parse methods write only the forecast-suffixed fields and weatherid.
 * The live parse reads a subset of the forecast keys.
 */
package com.draviria.weather;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.util.Date;

import org.json.JSONObject;

public class KiwiWeatherNew {
	public final static int TYPE_LIVE = 1;
	public final static int TYPE_FORE = 2;
	/**
	 * Starts at 0, which is neither TYPE_LIVE nor TYPE_FORE, until setType is called.
	 */
	private int type = 0;
	private String tempC = "";
	private String weather = "";
	private String tempF = "";
	private String WD = "";
	private String WSE = "";
	private String WDE = "";
	private String humidity = "";
	private String weatherE = "";
	private String WS = "";
	private String time = "";
	private String city_name = "";
	private String aqi = "";


	private int weatherid = 0;

	private String tempC_fore = "";
	private String weather_fore = "";
	private String tempF_fore = "";
	private String scale_fore = "";
	private String wind_fore = "";
	private Date date = null;

	public KiwiWeatherNew() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTempC() {
		return tempC;
	}

	public void setTempC(String tempC) {
		this.tempC = tempC;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getTempF() {
		return tempF;
	}

	public void setTempF(String tempF) {
		this.tempF = tempF;
	}

	public String getWD() {
		return WD;
	}

	public void setWD(String wD) {
		WD = wD;
	}

	public String getWSE() {
		return WSE;
	}

	public void setWSE(String wSE) {
		WSE = wSE;
	}

	public String getWDE() {
		return WDE;
	}

	public void setWDE(String wDE) {
		WDE = wDE;
	}

	public String getWeatherE() {
		return weatherE;
	}

	public void setWeatherE(String weatherE) {
		this.weatherE = weatherE;
	}

	public String getWS() {
		return WS;
	}

	public void setWS(String wS) {
		WS = wS;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getAqi() {
		return aqi;
	}

	public void setAqi(String aqi) {
		this.aqi = aqi;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getTempC_fore() {
		// The field itself is rewritten, dropping each unit sign that comes before the tilde, so
		// 12℃~20℃ becomes 12~20℃.
		tempC_fore = tempC_fore.replaceAll("℃~", "~");
		return tempC_fore;
	}

	public void setTempC_fore(String tempC_fore) {
		this.tempC_fore = tempC_fore;
	}

	public String getWeather_fore() {
		return weather_fore;
	}

	public void setWeather_fore(String weather_fore) {
		this.weather_fore = weather_fore;
	}

	public String getTempF_fore() {
		return tempF_fore;
	}

	public void setTempF_fore(String tempF_fore) {
		this.tempF_fore = tempF_fore;
	}

	public String getScale_fore() {
		return scale_fore;
	}

	public void setScale_fore(String scale_fore) {
		this.scale_fore = scale_fore;
	}

	public String getWind_fore() {
		return wind_fore;
	}

	public void setWind_fore(String wind_fore) {
		this.wind_fore = wind_fore;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setWeatherId(int weatherid) {
		this.weatherid = weatherid;
	}

	public int getWeatherId() {
		return weatherid;
	}

	public void parseJsonObjectFore(JSONObject day) {
		tempC_fore = WebUtils.getJsonString(day, "tempC", "");
		weather_fore = WebUtils.getJsonString(day, "weather", "");
		tempF_fore = WebUtils.getJsonString(day, "tempF", "");
		scale_fore = WebUtils.getJsonString(day, "scale", "");
		wind_fore = WebUtils.getJsonString(day, "wind", "");
		// A missing weatherid becomes 0, and missing strings become empty.
		weatherid = WebUtils.getJsonInt(day, "weatherid", 0);
	}

	public void parseJsonObjectLive(JSONObject day) {
		// Live data fills the same forecast fields as parseJsonObjectFore, but it leaves
		// scale_fore and wind_fore at their earlier values.
		tempC_fore = WebUtils.getJsonString(day, "tempC", "");
		weather_fore = WebUtils.getJsonString(day, "weather", "");
		tempF_fore = WebUtils.getJsonString(day, "tempF", "");
		weatherid = WebUtils.getJsonInt(day, "weatherid", 0);
	}

	@Override
	public String toString() {
		return LangUtils
				.format(" date=%s, city_name=%s, weather:%s ,wind_fore:%s, tempC_fore:%s, Time=%s",
						date, city_name, weather, wind_fore,
						tempC_fore, time);
	}

}
