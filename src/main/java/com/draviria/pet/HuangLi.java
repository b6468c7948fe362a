/*
 * Holds four values (two ints, two strings) and builds one from a string-keyed map.
 * parseDataFromPropertiesDictionary walks the map once and passes each recognised key, "jx", "yi",
 * "ji" or "gz", to the matching setter. Any other key is ignored.
 */
package com.draviria.pet;

import com.draviria.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HuangLi
{
	private int gz;
	private int jx;
	private String yiString; 
	private String jiString;
	
	public void setGz(int gz)
	{
		this.gz = gz;
	}
	public int getGz()
	{
		return this.gz;
	}
	
	public void setJx(int jx)
	{
		this.jx = jx;
	}
	public int getJx()
	{
		return this.jx;
	}
	
	public void setYi(String yi)
	{
		this.yiString = yi;
	}
	public String getYi()
	{
		return this.yiString;
	}
	
	public void setJi(String ji)
	{
		this.jiString = ji;
	}
	public String getJi()
	{
		return this.jiString;
	}
	/**
	 * Returns null only for a null map; an empty map still yields an instance whose ints stay 0
	 * and strings stay null. The int keys are parsed with 0 as the fallback argument.
	 */
	public static HuangLi parseDataFromPropertiesDictionary(HashMap<String, Object> dict)
	{
	    if(dict==null) return null;
	    Set<Map.Entry<String, Object>> entrys = dict.entrySet();
	    HuangLi huangLi = new HuangLi();
	    for(Map.Entry<String, Object> entry : entrys)
	    {
	        String key = entry.getKey();
	        Object value = entry.getValue();
	        if(key.equals("jx"))
	        {
	        	huangLi.setJx(LangUtils.parseInt(value, 0));
	        }
	        else if(key.equals("yi"))
	        {
	        	huangLi.setYi(LangUtils.parseString(value));
	        }
	        else if(key.equals("ji"))
	        {
	        	huangLi.setJi(LangUtils.parseString(value));
	        }
	        else if(key.equals("gz"))
	        {
	        	huangLi.setGz(LangUtils.parseInt(value, 0));
	        }
	    }
	    return huangLi;
	}
}
