/*
 * Models recommended items (movies, cinemas, friend events, concerts and groups) built from JSON
 * objects. The base constructor reads the id, name, geo coordinate and address, and each subclass
 * constructor calls it first and then reads its own keys. Movies and cinemas link to each other in
 * both directions. Each kind reports a bit flag from recommendItemType, which a group ORs across
 * its children. Likable kinds can build a KiwiSuggestEvent and reconcile their like flag and count
 * from an incoming event through mergeLikeStatusWithEvent.
 */
package com.draviria.recommend;

import com.draviria.contact.KiwiContact;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiRecommendItem
{
    /**
     * Each type occupies its own bit, so a group can OR its children's types into one int and
     * still tell which kinds it holds.
     */
    public static final int PPYRecommendItemTypeNone    = 0;
    public static final int PPYRecommendItemTypeMovie   = 1 << 0;
    public static final int PPYRecommendItemTypeFriend  = 1 << 1;
    public static final int PPYRecommendItemTypeCinema  = 1 << 2;
    public static final int PPYRecommendItemTypeConcert = 1 << 3;
    
	/**
	 * Shared like state, read and written by the movie and friend subclasses through the likable
	 * interface.
	 */
	protected boolean like;
	protected int likeCount;
	protected String name;
	protected LocationCoordinate2D coordinate;
	protected String itemID;
	protected String address;
    
	public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public LocationCoordinate2D getCoordinate()
    {
        return coordinate;
    }
    public void setCoordinate(LocationCoordinate2D coordinate)
    {
        this.coordinate = coordinate;
    }
    public String getItemID()
    {
        return itemID;
    }
    public void setItemID(String itemID)
    {
        this.itemID = itemID;
    }
    public String getAddress()
    {
        return address;
    }
    public void setAddress(String address)
    {
        this.address = address;
    }
    
    public KiwiRecommendItem()
    {
        // Do nothing
    }
    
	/**
	 * The subclass constructors all delegate here, so these four fields are set before any
	 * subclass-specific parsing runs.
	 */
	public KiwiRecommendItem(JSONObject properties)
	{
	    itemID = WebUtils.getJsonString(properties, "event_id", "");
		name = WebUtils.getJsonString(properties, "name", "");
		JSONObject geo = WebUtils.getJsonObject(properties, "geo");
		if(geo!=null)
		{
		    if(geo instanceof JSONObject || ((Object) geo) instanceof JSONArray)
		    {
		        coordinate = LocationCoordinate2D.createLocationByDict(geo);
		    }
		    else
		    {
		        coordinate = null;
		    }
		}
		else
		{
		    coordinate = null;
		}
		// "location" wins whenever the key is present, even if its value is empty; "addr" is read
		// only when "location" is absent.
		address = properties.has("location")? 
	            WebUtils.getJsonString(properties, "location", ""): 
	            	WebUtils.getJsonString(properties, "addr", "");
	}
	
	/**
	 * The base item cannot produce an event; the movie, friend and concert subclasses override
	 * this.
	 */
	public KiwiSuggestEvent suggestEvent()
	{
	    return null;
	}
	
	/**
	 * Null strings become "" so readers of the map need not null-check them, but a missing
	 * coordinate stays null.
	 */
	public HashMap<String, Object> dictionaryFromProperties()
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("name", name==null? "": name);
		ret.put("coordinate", coordinate==null? null: coordinate.parseLocationDict());
		ret.put("itemID", itemID==null? "": itemID);
		ret.put("address", address==null? "": address);
		return ret;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + "------" + dictionaryFromProperties();
	}
    
    /**
     * Plain items report no type bit, so they add nothing to a group's combined type.
     */
    public int recommendItemType()
    {
        return PPYRecommendItemTypeNone;
    }
    
    /**
     * Returns true when the event matched this item; the base type never matches.
     */
    public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event)
    {
        return false;
    }
	
	/**
	 * A movie with its showtimes window, genre text, rating and the cinemas showing it. The first
	 * cinema becomes preferedCinema and also supplies the movie's coordinate.
	 */
	public static class KiwiRecommendMovieItem extends KiwiRecommendItem implements KiwiRecommendItemLikable
	{
	    public String posterLink;
	    public String movieType;
	    public String rating;
	    public String movieID;
        public Date startTime;
        public Date endTime;
        public ArrayList<KiwiRecommendCinemaItem> cinemas;
        public KiwiRecommendCinemaItem preferedCinema;
        
        public KiwiRecommendMovieItem()
        {
            // Do nothing
        }
        
	    public KiwiRecommendMovieItem(JSONObject properties)
	    {
    		super(properties);
    		// Times arrive in seconds and Date takes milliseconds, so 90 becomes 90000. A value of
    		// 0 or below leaves the time null.
    		long start = WebUtils.getJsonLong(properties, "start", 0);
    		if(start>0)
    			startTime = new Date(1000*start);
    		long end = WebUtils.getJsonLong(properties, "end", 0);
    		if(end>0)
    			endTime = new Date(1000*end);
    		posterLink = WebUtils.getJsonString(properties, "logo", "");
    		Object genres = WebUtils.getJsonValue(properties, "genres");
    		// Joins the genre strings with " | ", so ["Drama","Comedy"] becomes "Drama | Comedy";
    		// without an array movieType stays null.
    		if(genres!=null && genres instanceof JSONArray)
    		{
    			String str = "";
    			JSONArray gen = (JSONArray) genres;
    			for (int i = 0; i < gen.length(); i++) {
					String typeString = WebUtils.getJsonString(gen, i);
					if (LangUtils.isNotEmpty(str)) {
						str += LangUtils.format(" | %s", typeString);
					} else {
						str += LangUtils.format("%s", typeString);
					}
				}
    			movieType = str;
    		}
    		// A rating of 0 or below becomes an empty string; a positive one is formatted with the
    		// %.1f pattern.
    		Double rating = WebUtils.getJsonDouble(properties, "rating", 0.0);
    		this.rating = rating>0? LangUtils.format("%.1f", rating): "";
    		movieID = WebUtils.getJsonString(properties, "imdbid", "");
    		Object theater = WebUtils.getJsonValue(properties, "theater");
    		// Each cinema gets this movie as its back-link, so cinema and movie reference each
    		// other.
    		if(theater!=null && theater instanceof JSONArray)
    		{
    			JSONArray array = (JSONArray) theater;
    			ArrayList<KiwiRecommendCinemaItem> cinemas = new ArrayList<KiwiRecommendItem.KiwiRecommendCinemaItem>();
    			for(int i=0; i<array.length(); i++)
    			{
    				JSONObject info = WebUtils.getJsonObject(array, i);
    				KiwiRecommendCinemaItem cinema = new KiwiRecommendCinemaItem(info);
    				cinema.preferedMovie = this;
    				cinemas.add(cinema);
    			}
    			this.cinemas = cinemas;
    			// The first cinema's coordinate overrides the one read from "geo" in the base
    			// constructor.
    			if(this.cinemas.size()>0)
    			{
    				KiwiRecommendCinemaItem cinema = this.cinemas.get(0);
    				this.coordinate = cinema.coordinate;
    				this.preferedCinema = cinema;
    			}
    		}
    		like = LangUtils.parseBoolean(WebUtils.getJsonValue(properties, "islike"));
    		likeCount = WebUtils.getJsonInt(properties, "like_count", 0);
	    }
	    
        @Override
        public void setLikeCount(int likeCount)
        {
            this.likeCount = likeCount;
        }
        
        @Override
        public void setLike(boolean like)
        {
            this.like = like;
        }
        
        @Override
        public int getLikeCount()
        {
            return this.likeCount;
        }
        
        @Override
        public boolean isLike()
        {
            return this.like;
        }
    	
    	/**
    	 * Builds a new event on every call, tagged with rtype 24, which mergeLikeStatusWithEvent
    	 * checks for.
    	 */
    	@Override
    	public KiwiSuggestEvent suggestEvent()
    	{
    	    KiwiSuggestEvent event = new KiwiSuggestEvent();
    	    event.setEventID(itemID);
    	    event.setRtype(24);
    	    event.setLike(isLike());
    	    event.setTitle(this.getName());
    	    event.setGeoDict(this.getCoordinate());
    	    event.setLocation(this.getAddress());
    	    event.setPicture(posterLink);
    	    event.setDtStart(this.startTime);
    	    event.setDtEnd(this.endTime);
    	    event.setLikeCount(this.getLikeCount());
    	    return event;
    	}
    	
    	@Override
    	public HashMap<String, Object> dictionaryFromProperties()
    	{
    		HashMap<String, Object> properties = super.dictionaryFromProperties();
    		properties.put("name", name==null? "": name);
    		properties.put("likeCount", likeCount);
    		properties.put("posterLink", posterLink);
    		properties.put("movieType", movieType);
    		properties.put("rating", rating);
    		properties.put("movieID", movieID);
    		properties.put("startTime", startTime);
    		properties.put("endTime", endTime);
    		properties.put("like", like);
    		properties.put("cinemas", cinemas);
    		// The back-link is written by name only, so printing the map does not walk back into
    		// the linked cinema.
    		properties.put("preferedCinema", preferedCinema==null? null: preferedCinema.name);
    		return properties;
    	}
    	
    	/**
    	 * Matches only events with rtype 24 whose title is "Movie - " followed by this name.
    	 */
    	@Override
    	public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event)
    	{
    	    if(24!=event.getRtype()) return false;
    	    String myMovieTitle = LangUtils.format("Movie - %s", this.name);
    	    if(!myMovieTitle.equals(event.getTitle())) return false;
    	    // The count is adjusted only when the like flag differs: liked=false and count 5,
    	    // merged with a liked event, gives count 6 and liked=true. A match still returns true
    	    // when nothing changed.
    	    if(event.isLike()!=this.isLike())
    	    {
    	        this.setLikeCount(this.getLikeCount() + (event.isLike()? 1: -1));
    	        this.setLike(event.isLike());
    	    }
    	    return true;
    	}
    	
    	@Override
    	public int recommendItemType()
    	{
    	    return PPYRecommendItemTypeMovie;
    	}
	}
	
    /**
     * A venue with its distance and the movies it shows; each movie built from "showtimes" points
     * back here through preferedCinema.
     */
    public static class KiwiRecommendCinemaItem extends KiwiRecommendItem
	{
	    public String distance;  // it's string
	    public ArrayList<KiwiRecommendMovieItem> movies;
	    public KiwiRecommendMovieItem preferedMovie;
	    
	    public KiwiRecommendCinemaItem(JSONObject properties)
	    {
    		super(properties);
    		// Replaces the name the base constructor read from "name" with the "venue" value.
    		name = WebUtils.getJsonString(properties, "venue", "");
    		JSONArray webArray = WebUtils.getJsonArray(properties, "showtimes");
    		if(webArray!=null)
    		{
    			ArrayList<KiwiRecommendMovieItem> movies = new ArrayList<KiwiRecommendItem.KiwiRecommendMovieItem>();
    			for(int i=0; i<webArray.length(); i++)
    			{
    				JSONObject item = WebUtils.getJsonObject(webArray, i);
    				KiwiRecommendMovieItem movie = new KiwiRecommendMovieItem(item);
    				movie.preferedCinema = this;
    				movies.add(movie);
    			}
    			this.movies = movies;
    		}
    		// The distance is formatted with %.1f using 0.0 as the fallback argument.
    		Double dis = WebUtils.getJsonDouble(properties, "distance", 0.0);
    		this.distance = LangUtils.format("%.1f", dis);
	    }
	    
    	@Override
    	public HashMap<String, Object> dictionaryFromProperties()
    	{
    		HashMap<String, Object> ret = super.dictionaryFromProperties();
    		ret.put("distance", distance);
    		ret.put("movies", movies);
    		// As with the movie, only the name of the back-linked item goes into the map, which
    		// keeps printing from recursing through it.
    		ret.put("preferedMovie", preferedMovie==null? null: preferedMovie.name);
    		return ret;
    	}
    	
    	@Override
    	public int recommendItemType()
    	{
    	    return PPYRecommendItemTypeCinema;
    	}
	}
    
    /**
     * An event recommended through friends. It keeps a KiwiSuggestEvent parsed from the same JSON
     * and uses it for the reason text, the rtype, friend avatars and matching.
     */
    public static class KiwiRecommendFriendItem extends KiwiRecommendItem implements KiwiRecommendItemLikable
    {
        public String fbeid;
        public String posterLink;
        public Date startTime;
        public Date endTime;
        public boolean allDay;
        public String detail;
        
        public int recommendType;
        public String recommendReason;
        public HashMap<String, Object> recommendReasonDict;
        private String pictureLinkOfFirstFriend;
        /**
         * Built once in the constructor; suggestEvent() returns this same instance after syncing
         * the like fields.
         */
        KiwiSuggestEvent suggestEvent;
        
        public KiwiRecommendFriendItem(JSONObject properties)
        {
    		super(properties);
    		posterLink = WebUtils.getJsonString(properties, "logo", "");
    		name = WebUtils.getJsonString(properties, "title", "");
    		like = LangUtils.parseBoolean(WebUtils.getJsonValue(properties, "islike"));
    		likeCount = WebUtils.getJsonInt(properties, "like_count", 0);
    		long start = WebUtils.getJsonLong(properties, "start", 0);
    		if(start>0)
    			startTime = new Date(1000*start);
    		long end = WebUtils.getJsonLong(properties, "end", 0);
    		if(end>0)
    			endTime = new Date(1000*end);
    		allDay = LangUtils.parseBoolean(WebUtils.getJsonValue(properties, "is_allday"));
    		// The event parses the whole JSON itself, so its reason, rtype, friends and fbeid come
    		// from its own parsing rather than from this item's fields.
    		KiwiSuggestEvent suggestEvent = new KiwiSuggestEvent();
    		suggestEvent.parseDataFromJsonDictionary(properties);
    		recommendReason = suggestEvent.recommendReasonDescription();
    		recommendType = suggestEvent.getRtype();
    		if(LangUtils.isNotEmpty(suggestEvent.getFriends()))
    		{
    			KiwiContact friend = suggestEvent.getFriends().get(0);
    			pictureLinkOfFirstFriend = friend.getAvatar();
    		}
    		// When the event has an fbeid and no logo was given, the poster falls back to that
    		// event's Facebook Graph picture URL.
    		if(LangUtils.isNotEmpty(suggestEvent.getFbeid()))
    		{
    			fbeid = suggestEvent.getFbeid();
    			if(LangUtils.isEmpty(posterLink))
    				posterLink = LangUtils.format("http://graph.facebook.com/%s/picture?type=large", fbeid);
    		}
    		// These overwrite the event's own picture, id, rtype and like flag with this item's
    		// values, so both stay consistent.
    		suggestEvent.setPicture(posterLink);
    		this.suggestEvent = suggestEvent;
    		this.suggestEvent.setEventID(itemID);
    		this.suggestEvent.setRtype(this.recommendType);
    		this.suggestEvent.setLike(this.isLike());
        }
        
        @Override
        public void setLikeCount(int likeCount)
        {
            this.likeCount = likeCount;
        }

        @Override
        public void setLike(boolean like)
        {
            this.like = like;
        }
        
        @Override
        public int getLikeCount()
        {
            return this.likeCount;
        }

        @Override
        public boolean isLike()
        {
            return this.like;
        }
        
    	/**
    	 * Returns the stored event rather than a copy, so changes made through it by the caller
    	 * affect this item's event.
    	 */
    	@Override
    	public KiwiSuggestEvent suggestEvent()
    	{
    	    KiwiSuggestEvent event = suggestEvent;
    	    suggestEvent.setLike(this.isLike());
    	    suggestEvent.setLikeCount(this.getLikeCount());
    	    return event;
    	}
    	
    	public String recommendReasonBody()
    	{
    		return suggestEvent.recommendReasonDescriptionBody();
    	}
    	
    	/**
    	 * Only non-empty avatars are collected, so the list may be shorter than the friend list.
    	 */
    	public ArrayList<String> friendsAvatars()
    	{
    		ArrayList<String> avastars = new ArrayList<String>();
    		for(KiwiContact friend : this.suggestEvent.getFriends())
    		{
    			if(LangUtils.isNotEmpty(friend.getAvatar()))
    				avastars.add(friend.getAvatar());
    		}
    		return avastars;
    	}
    	
    	@Override
    	public int recommendItemType()
    	{
    	    return PPYRecommendItemTypeFriend;
    	}
    	
    	@Override
    	public HashMap<String, Object> dictionaryFromProperties()
    	{
    		HashMap<String, Object> properties = super.dictionaryFromProperties();
    		properties.put("likeCount", likeCount);
    		properties.put("posterLink", posterLink);
    		properties.put("startTime", startTime);
    		properties.put("endTime", endTime);
    		properties.put("like", like);
    		properties.put("allDay", allDay);
    		properties.put("detail", detail);
    		properties.put("fbeid", fbeid);
    		properties.put("recommendType", recommendType);
    		properties.put("recommendReason", recommendReason);
    		properties.put("recommendReasonDict", recommendReasonDict);
    		properties.put("pictureLinkOfFirstFriend", pictureLinkOfFirstFriend);
    		return properties;
    	}
    	
    	/**
    	 * Matches on equal uid2445, or on equal fbeid when the incoming one is non-empty; the like
    	 * count is then adjusted as in the movie merge.
    	 */
    	@Override
    	public boolean mergeLikeStatusWithEvent(KiwiSuggestEvent event)
    	{
    	    if(event.getUid2445().equals(this.suggestEvent.getUid2445()) || 
	        		(LangUtils.isNotEmpty(event.getFbeid()) && event.getFbeid().equals(this.suggestEvent.getFbeid())))
    	    {
    	        if(event.isLike()!=this.isLike())
	        	{
    	            this.setLikeCount(this.getLikeCount() + (event.isLike()? 1: -1));
	        		this.setLike(event.isLike());
	        	}
    	        return true;
    	    }
    	    return false;
    	}
    }
    
    /**
     * A concert event whose hall name is removed from the front of the address. Its suggest event
     * is tagged with rtype 25.
     */
    public static class KiwiRecommendConcertItem extends KiwiRecommendItem implements KiwiRecommendItemLikable
    {
        public Date startTime;
        public Date endTime;
        public String posterLink;
        /**
         * These hide the base class's like and likeCount, so the accessors and merge in this class
         * read and write only these fields.
         */
        public boolean like;
        public int likeCount;
        public String hall;
    
        public KiwiRecommendConcertItem(@CheckForNull JSONObject properties)
        {
        	super(properties);
        	posterLink = WebUtils.getJsonString(properties, "logo", "");
        	name = WebUtils.getJsonString(properties, "title", "");
        	like = LangUtils.parseBoolean(WebUtils.getJsonValue(properties, "islike"));
    		likeCount = WebUtils.getJsonInt(properties, "like_count", 0);
    		long start = WebUtils.getJsonLong(properties, "start", 0);
    		if(start>0)
    			startTime = new Date(1000*start);
    		long end = WebUtils.getJsonLong(properties, "end", 0);
    		if(end>0)
    			endTime = new Date(1000*end);
    		hall = WebUtils.getJsonString(properties, "creator_name", "");
    		// Removes the hall prefix, then one leading comma and surrounding spaces: hall "Main
    		// Hall" and address "Main Hall, 5 Park St" give "5 Park St".
    		if(LangUtils.isNotEmpty(this.hall))
    		{
    			if(this.address.startsWith(this.hall))
    	    	{
    	    		this.address = this.address.substring(this.hall.length());
    	    		if(this.address.startsWith(",")) 
    	    			this.address = this.address.substring(1);
    	    		this.address = this.address.trim();
    	    	}
    		}
        }
        
        @Override
        public void setLikeCount(int likeCount)
        {
            this.likeCount = likeCount;
        }
        
        @Override
        public void setLike(boolean like)
        {
            this.like = like;
        }
        
        @Override
        public int getLikeCount()
        {
            return this.likeCount;
        }
        
        @Override
        public boolean isLike()
        {
            return this.like;
        }
    	
    	@Override
    	public KiwiSuggestEvent suggestEvent()
    	{
    	    KiwiSuggestEvent event = new KiwiSuggestEvent();
    	    event.setEventID(itemID);
    	    event.setRtype(25);
    	    event.setLike(isLike());
    	    event.setLikeCount(this.getLikeCount());
    	    event.setTitle(this.getName());
    	    event.setGeoDict(this.getCoordinate());
    	    event.setLocation(this.getAddress());
    	    event.setPicture(posterLink);
    	    event.setDtStart(this.startTime);
    	    event.setDtEnd(this.endTime);
    	    return event;
    	}
    	
    	/**
    	 * Matches by event id against itemID; an equal like flag leaves the count unchanged but
    	 * still returns true.
    	 */
    	@Override
    	public boolean mergeLikeStatusWithEvent(@CheckForNull KiwiSuggestEvent event)
    	{
    	    if(event.eventID().equals(this.itemID))
    	    {
    	        if(event.isLike() != this.like)
        		{
        			this.likeCount += (event.isLike()? 1: -1);
        			this.like = event.isLike();
        		}
    	        return true;
    	    }
    	    return false;
    	}
    	
    	@Override
    	public int recommendItemType()
    	{
    	    return PPYRecommendItemTypeConcert;
    	}
    }
    
    /**
     * Common like-state accessors that let a like toggle update any implementing item the same
     * way.
     */
    public static interface KiwiRecommendItemLikable
    {
        public void setLikeCount(int likeCount);
        public void setLike(boolean like);
        public int getLikeCount();
        public boolean isLike();
    }
    
    /**
     * A group of items that takes its address and coordinate from a focused child. As an inner
     * class it needs an enclosing KiwiRecommendItem instance to be constructed.
     */
    public class KiwiRecommendGroupItem extends KiwiRecommendItem {
        public ArrayList<KiwiRecommendItem> subItems;
        public int subItemsTypes;
        /**
         * The focus is held weakly, so focusItem() returns null if no focus was set or the
         * referent has been cleared.
         */
        public WeakReference<KiwiRecommendItem> focusItem;
        public boolean hasMultiItemTypes;
        
        public KiwiRecommendGroupItem(ArrayList<KiwiRecommendItem> subItems)
        {
            setSubItems(subItems);
        }
        
        @Override
        public KiwiSuggestEvent suggestEvent()
        {
            return null;
        }
        
        /**
         * subItems must be assigned before setFocusItem runs, because that method checks
         * membership in the new list.
         */
        public void setSubItems(@CheckForNull ArrayList<KiwiRecommendItem> subItems)
        {
            this.subItems = subItems;
            setFocusItem(LangUtils.isNotEmpty(this.subItems)? this.subItems.get(0): null);
            this.subItemsTypes = 0;
            // Example: a movie (1) and a friend item (2) give subItemsTypes 3; two bits are set,
            // so hasMultiItemTypes becomes true, while a group of only movies gives 1 and false.
            for(KiwiRecommendItem item : this.subItems)
            {
                subItemsTypes |= item.recommendItemType();
            }
            // count the distinct type bits; two or more means mixed item types
            int byteLength = 32;
            int count = 0;
            hasMultiItemTypes = false;
            for(int i=0; i<byteLength; i++)
            {
                if((subItemsTypes & (1 << i))>0)
                {
                    count += 1;
                    if(count>=2) hasMultiItemTypes = true;
                }
            }
        }
        
        public boolean hasMultiItemTypes()
        {
            return hasMultiItemTypes;
        }
        
        public boolean containsSubItem(KiwiRecommendItem subItem)
        {
            return LangUtils.isEmpty(subItems)? false: subItems.contains(subItem);
        }
        
        public KiwiRecommendItem focusItem()
        {
            return (null!=focusItem? focusItem.get(): null);
        }
        
        /**
         * Refuses any item not in subItems (by equals), leaving the previous focus, address and
         * coordinate unchanged and returning false.
         */
        public boolean setFocusItem(KiwiRecommendItem item)
        {
            boolean result = false;
            if(subItems.contains(item))
            {
                this.focusItem = new WeakReference<KiwiRecommendItem>(item);
                this.address = item.getAddress();
                this.coordinate = item.getCoordinate();
                result = true;
            }
            return result;
        }
        
        /**
         * Does not call the base version, so the map holds only these two keys.
         */
        @Override
        public HashMap<String, Object> dictionaryFromProperties()
        {
            HashMap<String, Object> ret = new HashMap<String, Object>();
            ret.put("subItems", subItems);
            ret.put("focusItem", focusItem);
            return ret;
        }
        
        /**
         * Returns the OR of the children's type bits rather than a single flag.
         */
        @Override
        public int recommendItemType()
        {
            return this.subItemsTypes;
        }
    }
}
