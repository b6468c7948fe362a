/*
 * Models one contact or event participant and converts it to and from a string-keyed map and a
 * JSON object that use the same short key names. The static factories create an empty instance and
 * fill it through the parse methods, while propertiesDictionary and propertiesJsonDictionary write
 * the fields back out, storing both enums by ordinal. Equality rests on type and address, whereas
 * the list helpers compare name, address and avatar to decide whether two contact lists differ.
 */
package com.draviria.contact;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KiwiContact implements Serializable{
	
	private static final long serialVersionUID = -71312261242135551L;
	private String name;
	private String avatar;
	private long puid;	
	private boolean isFacebookFriend;
	/**
	 * Starts at ordinal 0 and is replaced on parsing only when a non-String "type" value is
	 * present.
	 */
	private KiwiContactType type = KiwiContactType.KiwiContactTypeUnknow;
	private String address;
	private KiwiContactAttendStatus attendStatus = KiwiContactAttendStatus.KiwiContactAttendStatusUnknown;
	private boolean isOrganizer;
	private boolean isSelf;
	private boolean isInvitee;
	private boolean needNotify;
	private String message;
	private boolean primary;
	/**
	 * Neither serializer writes this and neither parser reads it, so it lasts only in memory or
	 * through Java serialization.
	 */
	private int offset;
	/**
	 * Also left out of both map formats.
	 */
	private ArrayList<KiwiContact> relatedContacts;
	/**
	 * Order matters: the serializers write ordinal(), so KiwiContactTypeEmail goes out as 1, and
	 * the parsers pass the stored int as an index into values(); inserting or reordering constants
	 * changes what existing data means.
	 */
	public enum KiwiContactType { 
			KiwiContactTypeUnknow,
			KiwiContactTypeEmail,
			KiwiContactTypeFBID,
			KiwiContactTypePhone
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getPuid() {
		return puid;
	}

	public void setPuid(long puid) {
		this.puid = puid;
	}

	public boolean isFacebookFriend() {
		return isFacebookFriend;
	}

	public void setFacebookFriend(boolean isFacebookFriend) {
		this.isFacebookFriend = isFacebookFriend;
	}

	public KiwiContactType getType() {
		return type;
	}

	public void setType(KiwiContactType type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Stored by ordinal like KiwiContactType, so constants must keep their order.
	 */
	public enum KiwiContactAttendStatus { 
		KiwiContactAttendStatusUnknown,
		KiwiContactAttendStatusNo,
		KiwiContactAttendStatusMaybe,
		KiwiContactAttendStatusYes
	}
	
	public KiwiContactAttendStatus getAttendStatus() {
		return attendStatus;
	}

	public void setAttendStatus(KiwiContactAttendStatus attendStatus) {
		this.attendStatus = attendStatus;
	}

	public boolean isOrganizer() {
		return isOrganizer;
	}

	public void setOrganizer(boolean isOrganizer) {
		this.isOrganizer = isOrganizer;
	}

	public boolean isSelf() {
		return isSelf;
	}

	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}

	public boolean isInvitee() {
		return isInvitee;
	}
	
	public void setInvitee(boolean isInvitee) {
		this.isInvitee = isInvitee;
	}
	
	public boolean isNeedNotify() {
		return needNotify;
	}

	public void setNeedNotify(boolean needNotify) {
		this.needNotify = needNotify;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Returns null for a null or empty map rather than a blank contact; otherwise fields whose
	 * keys are missing keep their defaults.
	 */
	public static KiwiContact contactFromPropertiesDictionary(HashMap<String, Object> dict) {
		if (dict == null || dict.size() == 0) {
			return null;
		} else {
			KiwiContact contact = new KiwiContact();
			contact.parseDataFromPropertiesDictionary(dict);
			return contact;
		}
	}

	/**
	 * Same null-or-empty rule as the map factory, for JSON input.
	 */
	public static KiwiContact contactFromJsonDictionary(JSONObject json) {
		if (json == null || json.length() == 0) {
			return null;
		} else {
			KiwiContact contact = new KiwiContact();
			contact.parseDataFromJsonDictionary(json);
			return contact;
		}
	}
	
	/**
	 * Key names differ from field names (isOrganizer as is_creator, isInvitee as by_myself,
	 * primary as email_primary) and must stay aligned with both parsers and with
	 * propertiesJsonDictionary.
	 */
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
        LangUtils.addKeyValueIntoDict(dict, "name", name);
        LangUtils.addKeyValueIntoDict(dict, "avatar", avatar);
        LangUtils.addKeyValueIntoDict(dict, "puid", puid);
        LangUtils.addKeyValueIntoDict(dict, "is_fb_f", isFacebookFriend);
        LangUtils.addKeyValueIntoDict(dict, "type", type.ordinal());
        LangUtils.addKeyValueIntoDict(dict, "addr", address);
        LangUtils.addKeyValueIntoDict(dict, "status", attendStatus.ordinal());
        LangUtils.addKeyValueIntoDict(dict, "is_creator", isOrganizer);
        LangUtils.addKeyValueIntoDict(dict, "is_myself", isSelf);
        LangUtils.addKeyValueIntoDict(dict, "by_myself", isInvitee);
        LangUtils.addKeyValueIntoDict(dict, "need_notify", needNotify);
        LangUtils.addKeyValueIntoDict(dict, "message", message);
        LangUtils.addKeyValueIntoDict(dict, "email_primary", primary);
        return dict;
	}
	
	public JSONObject propertiesJsonDictionary() {
		JSONObject dict = new JSONObject();
        LangUtils.addKeyValueIntoJson(dict, "name", name);
        LangUtils.addKeyValueIntoJson(dict, "avatar", avatar);
        LangUtils.addKeyValueIntoJson(dict, "puid", puid);
        LangUtils.addKeyValueIntoJson(dict, "is_fb_f", isFacebookFriend);
        LangUtils.addKeyValueIntoJson(dict, "type", type.ordinal());
        LangUtils.addKeyValueIntoJson(dict, "addr", address);
        LangUtils.addKeyValueIntoJson(dict, "status", attendStatus.ordinal());
        LangUtils.addKeyValueIntoJson(dict, "is_creator", isOrganizer);
        LangUtils.addKeyValueIntoJson(dict, "is_myself", isSelf);
        LangUtils.addKeyValueIntoJson(dict, "by_myself", isInvitee);
        LangUtils.addKeyValueIntoJson(dict, "need_notify", needNotify);
        LangUtils.addKeyValueIntoJson(dict, "message", message);
        LangUtils.addKeyValueIntoJson(dict, "email_primary", primary);
        return dict;
	}
	
	/**
	 * Dispatches first on whether the value is a String and then on the key: name, avatar, addr
	 * and message are read only from String values and the other keys only from non-String values,
	 * so a puid given as the text "42" is skipped. Unknown keys are ignored, and fields without a
	 * key keep their current value.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		Set<Map.Entry<String, Object>> entry = dict.entrySet();        
        for(Map.Entry<String, Object> e : entry) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value instanceof String) {
            	if (key.equals("name")) {
                    setName(LangUtils.parseString(value));
                } else if (key.equals("avatar")) {
                	setAvatar(LangUtils.parseString(value));
                } else if (key.equals("addr")) {
                	setAddress(LangUtils.parseString(value));
                } else if (key.equals("message")) {
                	setMessage(LangUtils.parseString(value));
                }
            } else {
            	if (key.equals("puid")) {
                    setPuid(LangUtils.parseLong(value, 0L));
                } else if (key.equals("is_fb_f")) {
                	setFacebookFriend(LangUtils.parseBoolean(value));
                } else if (key.equals("type")) {
                	// The parsed int indexes values(); for example 2 selects KiwiContactTypeFBID.
                	setType(LangUtils.<KiwiContactType>getEnumObj(KiwiContactType.values(), LangUtils.parseInt(value, 0)));
                } else if (key.equals("status")) {
                	setAttendStatus(LangUtils.<KiwiContactAttendStatus>getEnumObj(KiwiContactAttendStatus.values(), LangUtils.parseInt(value, 0)));
                } else if (key.equals("is_creator")) {
                	setOrganizer(LangUtils.parseBoolean(value));
                } else if (key.equals("is_myself")) {
                	setSelf(LangUtils.parseBoolean(value));
                } else if (key.equals("by_myself")) {
                	setInvitee(LangUtils.parseBoolean(value));
                } else if (key.equals("need_notify")) {
                	setNeedNotify(LangUtils.parseBoolean(value));
                } else if (key.equals("email_primary")) {
                	setPrimary(LangUtils.parseBoolean(value));
                }
            }
        }
	}
	
	/**
	 * Same dispatch as parseDataFromPropertiesDictionary, but each value comes through
	 * WebUtils.getJsonValue, so the String test applies to what that helper returns.
	 */
	public void parseDataFromJsonDictionary(JSONObject dict) {
		Iterator<String> i = dict.keys();
		while (i.hasNext()) {
            String key = i.next();
            Object value = WebUtils.getJsonValue(dict, key);
            if (value instanceof String) {
            	if (key.equals("name")) {
                    setName(LangUtils.parseString(value));
                } else if (key.equals("avatar")) {
                	setAvatar(LangUtils.parseString(value));
                } else if (key.equals("addr")) {
                	setAddress(LangUtils.parseString(value));
                } else if (key.equals("message")) {
                	setMessage(LangUtils.parseString(value));
                }
            } else {
            	if (key.equals("puid")) {
                    setPuid(LangUtils.parseLong(value, 0L));
                } else if (key.equals("is_fb_f")) {
                	setFacebookFriend(LangUtils.parseBoolean(value));
                } else if (key.equals("type")) {
                	setType(LangUtils.<KiwiContactType>getEnumObj(KiwiContactType.values(), LangUtils.parseInt(value, 0)));
                } else if (key.equals("status")) {
                	setAttendStatus(LangUtils.<KiwiContactAttendStatus>getEnumObj(KiwiContactAttendStatus.values(), LangUtils.parseInt(value, 0)));
                } else if (key.equals("is_creator")) {
                	setOrganizer(LangUtils.parseBoolean(value));
                } else if (key.equals("is_myself")) {
                	setSelf(LangUtils.parseBoolean(value));
                } else if (key.equals("by_myself")) {
                	setInvitee(LangUtils.parseBoolean(value));
                } else if (key.equals("need_notify")) {
                	setNeedNotify(LangUtils.parseBoolean(value));
                } else if (key.equals("email_primary")) {
                	setPrimary(LangUtils.parseBoolean(value));
                }
            }
		}
	}
	
	public void setRelatedContacts(ArrayList<KiwiContact> relatedContacts){
		this.relatedContacts = relatedContacts;
	}
	
	/**
	 * Returns the stored list itself, so changes by the caller show up in this contact.
	 */
	public ArrayList<KiwiContact> relatedContacts(){
		return relatedContacts;
	}
	
	/**
	 * Equal when the types match and this contact's address is non-null and equal to the other's;
	 * name, puid and flags are ignored, and a contact with a null address equals only itself.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof KiwiContact) {
			if (getType() == ((KiwiContact)o).getType() && 
				getAddress() != null && getAddress().equals(((KiwiContact)o).getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hashes only the fields equals compares, so equal contacts hash alike; an Email contact gets
	 * 31 * 1 + address.hashCode().
	 */
	public int hashCode() {
		int result = (type == null) ? 0 : type.ordinal();
		return 31 * result + ((address == null) ? 0 : address.hashCode());
	}

	public String toString(){
		return super.toString() + "-----" + propertiesDictionary();
	}
	
	/**
	 * Linear scan returning the index of the first element whose name, address and avatar equal
	 * those of dst, or -1; type is not compared, unlike equals. Each element's getName, getAddress
	 * and getAvatar results are dereferenced, so they must be non-null.
	 */
	public static int checkIsExisted(List<KiwiContact> original, KiwiContact dst){
		int existedPos = -1;
		for(int i = 0; i < original.size(); i++){
			KiwiContact kc = original.get(i);
			if(kc.getName().equals(dst.getName()) && kc.getAddress().equals(dst.getAddress()) && kc.getAvatar().equals(dst.getAvatar())){
				existedPos = i;
				break;
			}
		}
		return existedPos;
	}
	
	/**
	 * Two nulls count as unchanged and one null as changed; equal-size lists are unchanged when
	 * every element of each has a match in the other. Matching is by presence, not count: [A, A,
	 * B] against [A, B, B] reports no change.
	 */
	public static boolean checkListIsChanged(List<KiwiContact> original, List<KiwiContact> dst){
		boolean bChanged = false;
		if (original == null) {
			if (dst != null) {
				bChanged = true;
			}
		} else if (dst == null) {
			bChanged = true;
		} else {
			if (original.size() != dst.size()) {
				bChanged = true;
			} else {
				for (KiwiContact kcOriginal : original) {
					if(checkIsExisted(dst, kcOriginal) < 0){
						bChanged = true;
						break;
					}
				}
				// The reverse pass is needed because duplicates can hide an element: [A, A]
				// against [A, B] passes the first loop and fails only here.
				if (!bChanged) {
					for (KiwiContact kcDst : dst) {
						if(checkIsExisted(original, kcDst) < 0){
							bChanged = true;
							break;
						}
					}
				}
			}
		}
		return bChanged;
	}
}
