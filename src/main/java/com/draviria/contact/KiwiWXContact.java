/*
 * Holds a contact's name, avatar and wxid, read from JSON with empty strings for absent keys, plus
 * a read flag that starts false and changes only through setRead. Identity rests on wxid alone.
 */
package com.draviria.contact;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class KiwiWXContact implements Serializable {

	private static final long serialVersionUID = -2632513673420245400L;
	private String name;
	private String avatar;
	private String wxId;
	private boolean isRead = false;

	public KiwiWXContact(String name, String avatar, String wxId) {
		super();
		this.name = name;
		this.avatar = avatar;
		this.wxId = wxId;
	}

	public static KiwiWXContact getWXContactByJson(JSONObject j) {
		if(j == null)
			return null;
		String name = WebUtils.getJsonString(j, "name", "");
		String avatar = WebUtils.getJsonString(j, "avatar", "");
		String wxId = WebUtils.getJsonString(j, "wxid", "");
		return new KiwiWXContact(name, avatar, wxId);
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getWxId() {
		return wxId;
	}

	@Override
	public String toString() {
		return LangUtils.format("name : %s, avatar : %s, wxid : %s isRead \uff1a %s", name, avatar, wxId, isRead);
	}

	/**
	 * Equal only when this wxid passes LangUtils.isNotEmpty and matches the other's, so two
	 * contacts lacking a wxid differ unless they are the same instance.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o instanceof KiwiWXContact){
			return LangUtils.isNotEmpty(wxId) && wxId.equals(((KiwiWXContact) o).getWxId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes wxid alone, matching equals.
		return wxId == null ? 0 : wxId.hashCode();
	}

}
