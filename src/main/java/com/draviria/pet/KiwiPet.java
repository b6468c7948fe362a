/*
 * Models a pet with an id, a uid string, a type, a hit-point count and raise and release dates,
 * and converts it to and from a string-keyed map. propertiesDictionary writes the keys that
 * parseDataFromPropertiesDictionary reads back, so a pet survives a round trip through the map.
 * Dates travel as epoch milliseconds and the type travels as its enum ordinal.
 */
package com.draviria.pet;

import com.draviria.utils.LangUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KiwiPet
{
    /**
     * Stored by ordinal, so reordering or inserting constants changes what previously saved values
     * map to.
     */
    public static enum PetType
    {
        Koi,
        Kigoi
    }
    
    private long ID;
    private String uid2445;
    private PetType petType = PetType.Koi;
    private Date raiseDate;
    private Date releaseDate;
    
    private int hp;
    
    /**
     * Dates are written only when set, so a map from a pet with no release date has no
     * "release_date" key, and parsing it leaves that date null.
     */
    public HashMap<String, Object> propertiesDictionary()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("_ID", ID);
        dict.put("uid2445", uid2445);
        // A null type is stored as 0, which reads back as Koi.
        dict.put("pet_type", (petType!=null? petType.ordinal(): 0));
        dict.put("hp", hp);
        if(raiseDate!=null) dict.put("raise_date", raiseDate.getTime());
        if(releaseDate!=null) dict.put("release_date", releaseDate.getTime());
        return dict;
    }
    
    /**
     * Returns null for a null or empty map, so a caller can tell "no data" apart from a pet with
     * default values.
     */
    public static KiwiPet petFromPropertiesDictionary(HashMap<String, Object> dict)
    {
        if(dict==null || dict.size()<=0) return null;
        KiwiPet pet = new KiwiPet();
        pet.parseDataFromPropertiesDictionary(dict);
        return pet;
    }
    
    /**
     * Updates this pet in place, and only for keys present in the map, so absent keys keep their
     * current values. Unknown keys are skipped.
     */
    public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict)
    {
        if(dict==null) return ;
        Set<Map.Entry<String, Object>> entrys = dict.entrySet();
        for(Map.Entry<String, Object> entry : entrys)
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(key.equals("_ID"))
            {
                this.setID(LangUtils.parseLong(value, 0L));
            }
            else if(key.equals("uid2445"))
            {
                this.setUid(LangUtils.parseString(value));
            }
            else if(key.equals("pet_type"))
            {
                // The stored int is passed to LangUtils.getEnumObj together with the PetType
                // values, with 0 as the parse fallback.
                this.setPetType(LangUtils.getEnumObj(PetType.values(), LangUtils.parseInt(value, 0)));
            }
            else if(key.equals("hp"))
            {
                this.setHp(LangUtils.parseInt(value, 0));
            }
            else if(key.equals("raise_date"))
            {
                // A present key is always turned into a Date, using 0L as the parse fallback.
                this.setRaiseDate(new Date(LangUtils.parseLong(value, 0L)));
            }
            else if(key.equals("release_date"))
            {
                this.setReleaseDate(new Date(LangUtils.parseLong(value, 0L)));
            }
        }
    }
    
    public long getID()
    {
        return ID;
    }
    public void setID(long iD)
    {
        ID = iD;
    }
    public String getUid()
    {
        return uid2445;
    }
    public void setUid(String uid)
    {
        uid2445 = uid;
    }
    public void setHp(int hp)
    {
        this.hp = hp;
    }
    public int getHp()
    {
        return hp;
    }
    public void setRaiseDate(Date raisedDate)
    {
        this.raiseDate = raisedDate;
    }
    public Date getRaiseDate()
    {
        return raiseDate;
    }
    public void setReleaseDate(Date releaseDate)
    {
        this.releaseDate = releaseDate;
    }
    public Date getReleaseDate()
    {
        return releaseDate;
    }
    public void setPetType(PetType petType)
    {
        this.petType = petType;
    }
    public PetType getPetType()
    {
        return petType;
    }
}
