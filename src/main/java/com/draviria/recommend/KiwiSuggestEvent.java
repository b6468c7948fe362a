/*
 * Extends the base event with recommendation data from the server. parseDataFromJsonDictionary
 * reads the type, count, weight and reason fields. The reason object is then turned into a friend
 * list by one of two parsers, picked by whether it carries an fbeid. The description methods later
 * read rtype and that friend list to build the sentence explaining why the event was suggested,
 * falling back to generic resource strings when there is nothing specific to say. The friend list
 * is filled during parsing and read afterwards, so parsing must run first for the descriptions to
 * give more than the fallbacks.
 */
package com.draviria.recommend;

import cn.teltelix.calendar.R;

import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiSuggestEvent extends KiwiEvent {
	private static final long serialVersionUID = -8557565392027963424L;
	/**
	 * JSON keys read here after the base class has parsed the same dictionary.
	 */
	public static final String kSuggestEventRType = "rtype";
	public static final String kSuggestEventAcount = "acount";
	public static final String kSuggestEventWeight = "w";
	public static final String kSuggestEventRReason = "rreason";

	/**
	 * Recommendation type codes compared against rtype; there is no constant for 12, and the
	 * values jump to 24, 25 and 901.
	 */
	public static final int eRecommendTypeCate = 0;
	public static final int eRecommendTypeInterest = 1;
	public static final int eRecommendTypeFriendsInterest = 2;
	public static final int eRecommendTypeShare = 3;
	public static final int eRecommendTypeFB = 4;
	public static final int eRecommendTypeFriendsLike = 5;
	public static final int eRecommendTypeFriendsAttended = 6;
	public static final int eRecommendTypeFBFriends = 7;
	public static final int eRecommendTypeFBFriendsCreate = 8;
	public static final int eRecommendTypeFBInvited = 9;
	public static final int eRecommendTypeFBInterest = 10;
	public static final int eRecommendTypeKWFB = 11;
	public static final int eRecommendTypeFBFriendMaybeAttend = 13;
	public static final int eRecommendTypeFBFriendAttend = 14;
	public static final int eRecommendTypePromotion = 15;
	public static final int eRecommendTypeMovie = 24;
	public static final int eRecommendTypeConcert = 25;
	public static final int eRecommendTypeGMIC = 901;

	/**
	 * Defaults to 0, which equals eRecommendTypeCate, so an unparsed event describes itself with
	 * the movie reason string.
	 */
	private int rtype = 0;
	private boolean like;
	/**
	 * Server-supplied count used in the four-or-more friends wording; it is set independently of
	 * friends.size().
	 */
	private int acount;
	private int likeCount;
	private int weight;
	private String fbeid;

	private JSONObject rReason;
	/**
	 * Filled by the two reason parsers, which only append. Nothing here clears it, so parsing the
	 * same event twice adds the friends again. setFriends replaces it wholesale.
	 */
	private ArrayList<KiwiContact> friends = new ArrayList<KiwiContact>();

	public int getRtype() {
		return rtype;
	}

	public void setRtype(int rtype) {
		this.rtype = rtype;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int count) {
		this.likeCount = count;
	}

	public String getFbeid() {
		return fbeid;
	}

	public void setFbeid(String fbeid) {
		this.fbeid = fbeid;
	}

	public int getAcount() {
		return acount;
	}

	public void setAcount(int acount) {
		this.acount = acount;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public ArrayList<KiwiContact> getFriends() {
		return friends;
	}

	public void setFriends(ArrayList<KiwiContact> friends) {
		this.friends = friends;
	}

	public JSONObject getrReason() {
		return rReason;
	}

	public void setrReason(JSONObject rReason) {
		this.rReason = rReason;
	}

	@Override
	public void parseDataFromJsonDictionary(JSONObject dict) {
		super.parseDataFromJsonDictionary(dict);
		// Keys are handled in this fixed order, so rtype, acount and weight are set before the
		// reason is parsed; a missing key leaves its field unchanged.
		String[] keys = { kSuggestEventRType, kSuggestEventAcount,
				kSuggestEventWeight, kSuggestEventRReason };
		for (String key : keys) {
			Object value = WebUtils.getJsonValue(dict, key);
			if (value != null) {
				if (key.equals(kSuggestEventRType)) {
					// A value that cannot be parsed as an int becomes 0 through the default passed
					// to parseInt.
					this.rtype = LangUtils.parseInt(value, 0);
				} else if (key.equals(kSuggestEventAcount)) {
					this.acount = LangUtils.parseInt(value, 0);
				} else if (key.equals(kSuggestEventWeight)) {
					this.weight = LangUtils.parseInt(value, 0);
				} else if (key.equals(kSuggestEventRReason)) {
					// A reason value that is not a JSONObject throws ClassCastException here. A
					// non-empty fbeid inside it selects the Facebook-style layout; otherwise the
					// Kiwi layout with a friends array is parsed.
					this.rReason = (JSONObject) value;
					fbeid = WebUtils.getJsonString(rReason, "fbeid");
					if (LangUtils.isNotEmpty(fbeid)) {
						this.parseFacebookEventRecommendReason(rReason);
					} else {
						this.parseKiwiEventRecommendReason(rReason);
					}
				}
			}
		}
	}

	/**
	 * Returns the verb phrase that follows the friends' names, chosen by rtype, or an empty string
	 * for types without a phrase, such as eRecommendTypeCate, eRecommendTypeInterest or
	 * eRecommendTypePromotion. For the interest types the verb agrees with the friend count: two
	 * friends with eRecommendTypeFriendsInterest give "are interested in this event", and one
	 * friend gives "is interested in this event".
	 */
	public String recommendReasonDescriptionBodyInternal() {
		String thing = "";
		switch (rtype) {
		case eRecommendTypeFriendsInterest:
			if (this.friends.size() > 1) {
				thing = "are interested in this event";
			} else {
				thing = "is interested in this event";
			}
			break;
		case eRecommendTypeShare:
			thing = "shared this event with you";
			break;
		case eRecommendTypeFriendsLike:
			thing = ViewUtils.getString(R.string.suggest_like);
			break;
		case eRecommendTypeFriendsAttended:
		case eRecommendTypeFBFriends:
		case eRecommendTypeKWFB:
		case eRecommendTypeFBFriendAttend:
			thing = ViewUtils.getString(R.string.suggest_going);
			break;
		case eRecommendTypeFBFriendsCreate:
		case eRecommendTypeFBInterest:
			thing = "created this event";
			break;
		case eRecommendTypeFBInvited:
			thing = "shared this event with you";
			break;
		case eRecommendTypeFBFriendMaybeAttend:
			if (this.friends.size() > 1) {
				thing = "are interested in this event";
			} else {
				thing = "is interested in this event";
			}
			break;
		default:
			break;
		}
		return thing;
	}

	/**
	 * Returns the phrase alone, without names. That is the movie reason string for
	 * eRecommendTypeCate; otherwise it is the generic event reason when there are no friends or
	 * the type has no phrase.
	 */
	public String recommendReasonDescriptionBody() {
		String thing;
		if (rtype == eRecommendTypeCate) {
			thing = ViewUtils.getString(R.string.suggest_reason_movie);
			return thing;
		}
		if (this.friends.size() == 0) {
			return ViewUtils.getString(R.string.suggest_reason_event);
		}
		thing = this.recommendReasonDescriptionBodyInternal();
		if (LangUtils.isEmpty(thing))
			thing = ViewUtils.getString(R.string.suggest_reason_event);
		return thing;
	}

	/**
	 * Builds the full sentence: friend names formatted by a resource template chosen by the friend
	 * count, then a space and the phrase from recommendReasonDescriptionBodyInternal. Example:
	 * friends [A, B] with eRecommendTypeShare give the two-people name string followed by "shared
	 * this event with you".
	 */
	public String recommendReasonDescription() {
		String ret = "";

		if (rtype == eRecommendTypeCate) {
			ret = ViewUtils.getString(R.string.suggest_reason_movie);
			return ret;
		}
		if (this.friends.size() == 0) {
			return ViewUtils.getString(R.string.suggest_reason_event);
		}
		String thing = this.recommendReasonDescriptionBodyInternal();
		String names;
		KiwiContact friend1 = LangUtils.getFirstObj(friends);
		KiwiContact friend2 = friends != null && friends.size() > 1 ? friends
				.get(1) : null;
		// count picks the name template. With three friends only the first two names are passed.
		// For four or more, the template also gets acount minus 2, so acount 6 passes 4.
		int count = friends.size();
		if (count == 0) {
			names = ViewUtils.getString(R.string.suggest_reason_one_people);
		} else if (count == 1) {
			names = friend1.getName();
		} else if (count == 2) {
			names = LangUtils.format(
					ViewUtils.getString(R.string.suggest_reason_two_people),
					friend1.getName(), friend2.getName());
		} else if (count == 3) {
			names = LangUtils.format(
					ViewUtils.getString(R.string.suggest_reason_three_people),
					friend1.getName(), friend2.getName());
		} else {
			names = LangUtils.format(
					ViewUtils.getString(R.string.suggest_reason_more_people),
					friend1.getName(), friend2.getName(), acount - 2);
		}
		// If either part is empty, the method falls back to the generic event reason, so types
		// without a phrase never show bare names.
		if (LangUtils.isEmpty(thing) || LangUtils.isEmpty(names)) {
			ret = ViewUtils.getString(R.string.suggest_reason_event);
		} else {
			ret = LangUtils.format("%s %s", names, thing);
		}
		return ret;
	}

	/**
	 * Handles two reason shapes. A like_name together with a page_picture becomes one contact
	 * carrying that name and picture. Otherwise fb_user_list is read as a list of [id, name]
	 * arrays. A null or empty reason object adds nothing.
	 */
	public void parseFacebookEventRecommendReason(JSONObject rreason) {
		if (rreason == null || rreason.length() <= 0)
			return;

		String likeName = WebUtils.getJsonString(rreason, "like_name", "");
		if (LangUtils.isNotEmpty(likeName)) {
			String pic = WebUtils.getJsonString(rreason, "page_picture", "");
			if (LangUtils.isNotEmpty(pic) && LangUtils.isNotEmpty(likeName)) {
				KiwiContact friendAvatar = new KiwiContact();
				friendAvatar.setName(likeName);
				friendAvatar.setAvatar(pic);
				this.friends.add(friendAvatar);
			}
		} else {
			JSONArray array2 = WebUtils.getJsonArray(rreason, "fb_user_list");
			// Only the type of the last element decides whether the list is treated as nested
			// arrays; entries with fewer than two items are logged and skipped.
			if (WebUtils.getArrayObject(array2, array2.length() - 1) instanceof JSONArray)
			{
				for (int i = 0; i < array2.length(); ++i) {
					JSONArray d = WebUtils.getJsonArray(array2, i);
					if (d.length() < 2) {
						LogUtils.w("suggest friend type wrong");
						continue;
					}
					KiwiContact fb = new KiwiContact();

					// The id string is kept for the small-picture avatar URL even when parsing it
					// to a long fails and puid becomes 0.
					String fbid = WebUtils.getJsonString(d, 0, "");
					fb.setPuid(LangUtils.parseLong(fbid, 0L));
					fb.setName(WebUtils.getJsonString(d, 1, ""));
					String avatar = LangUtils
							.format("http://graph.facebook.com/%s/picture?type=small",
									fbid);
					fb.setAvatar(avatar);
					fb.setFacebookFriend(true);
					this.friends.add(fb);
				}
			}
		}
	}

	/**
	 * Reads the friends array in one of two shapes, chosen by the type of its last element. Arrays
	 * of [puid, name, avatar] are read directly, and entries shorter than three items are logged
	 * and skipped. Contact objects are passed to KiwiContact.contactFromJsonDictionary. Any other
	 * last-element type adds nothing.
	 */
	public void parseKiwiEventRecommendReason(JSONObject rreason) {
		if (rreason == null || rreason.length() <= 0)
			return;
		JSONArray array = WebUtils.getJsonArray(rreason, "friends");
		if (WebUtils.getArrayObject(array, array.length() - 1) instanceof JSONArray)
		{
			for (int i = 0; i < array.length(); ++i) {
				JSONArray d = WebUtils.getJsonArray(array, i);
				if (d.length() < 3) {
					LogUtils.w("suggest friend type wrong");
					continue;
				}
				KiwiContact f = new KiwiContact();
				f.setPuid(WebUtils.getJsonInt(d, 0, 0));
				f.setName(WebUtils.getJsonString(d, 1, ""));
				f.setAvatar(WebUtils.getJsonString(d, 2, ""));
				this.friends.add(f);
			}
		} else if (WebUtils.getArrayObject(array, array.length() - 1) instanceof JSONObject)
		{
			for (int i = 0; i < array.length(); ++i) {
				JSONObject d = WebUtils.getJsonObject(array, i);
				KiwiContact f = KiwiContact.contactFromJsonDictionary(d);
				this.friends.add(f);
			}
		}
	}

}
