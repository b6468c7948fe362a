package com.draviria.manager;

import com.draviria.pet.KiwiPet;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KiwiPetManager {
    public KiwiPetManager(){

    }
    /**
     * create a new Pet and give uid to pet
     * @return new pet
     */
    public KiwiPet createKiwiPet(Date currentDay) {
        // A null currentDay means the current time.
        KiwiPet kiwiPet = new KiwiPet();
        //create a new uid for pet and save in database
        Date date = currentDay;
        if (date==null) {
            date = new Date();
        }
        String uid2445 = LangUtils.generateUID2445();
        kiwiPet.setUid(uid2445);
        kiwiPet.setRaiseDate(date);
        long ID = KiwiManager.databaseHelper.insertPet(kiwiPet);
        // A row id of zero or less counts as failure. The method then returns null, so callers
        // must check for it.
        if (ID <= 0) {
            LogUtils.e("can't insert new kiwiPet into database : %s", kiwiPet);
            kiwiPet = null;
        } else {
            kiwiPet.setID(ID);
        }
        return kiwiPet;
    }

    /**
     *  save the changed properties of a pet into its stored record
     * @param kiwiPet new kiwi pet
     * @return true for success
     */
    public boolean saveKiwiPet(KiwiPet kiwiPet) {
        boolean success = false;
        // kiwiPet must not be null. The stored record found by uid is what gets updated, not the
        // passed object.
        KiwiPet masterPetRaw = KiwiManager.databaseHelper.petWithUID(kiwiPet.getUid());
        if (masterPetRaw == null) {
            LogUtils.e("couldn't find master or override pet");
        } else {
            //copy properties from kiwiPet to masterPet
            HashMap<String, Object> masterDict = masterPetRaw.propertiesDictionary();
            HashMap<String, Object> overrideDict = kiwiPet.propertiesDictionary();
            ArrayList<String> diffKeys = LangUtils
                .differentKeysCompareWith(masterDict, overrideDict);
            // The id and uid are never copied from the passed pet.
            diffKeys.remove("_ID");
            diffKeys.remove("uid2445");
            boolean modType = diffKeys.contains("pet_type");
            boolean modHp = diffKeys.contains("hp");
            boolean modRaiseTime = diffKeys.contains("raise_date");
            boolean modReleaseTime = diffKeys.contains("release_date");
            // Only type, hp, raise date and release date are copied. Other differing keys are left
            // in diffKeys and ignored.
            if (modType) {
                masterPetRaw.setPetType(kiwiPet.getPetType());
                diffKeys.remove("pet_type");
            }
            if (modHp) {
                masterPetRaw.setHp(kiwiPet.getHp());
                diffKeys.remove("hp");
            }
            if (modRaiseTime) {
                masterPetRaw.setRaiseDate(kiwiPet.getRaiseDate());
                diffKeys.remove("raise_date");
            }
            if (modReleaseTime) {
                masterPetRaw.setReleaseDate(kiwiPet.getReleaseDate());
                diffKeys.remove("release_date");
            }
            // The update runs even when no field differs.
            success = KiwiManager.databaseHelper.updatePet(masterPetRaw);
            if (!success) {
                LogUtils.e("failed to update kiwiPet:%s", masterPetRaw);
            }
        }
        return success;
    }

    /**
     * remove local kiwi pet. note that here is really delete
     * @param kiwiPet delete pet object
     * @return true for success
     */
    public boolean removeKiwiPet(KiwiPet kiwiPet) {
        // A null pet counts as success.
        boolean success = true;
        if (kiwiPet == null) {
            return success;
        }
        // The stored record found by uid is deleted, not the passed object.
        KiwiPet masterPet = KiwiManager.databaseHelper.petWithUID(kiwiPet.getUid());
        success = KiwiManager.databaseHelper.deletePet(masterPet);
        if (!success) {
            LogUtils.e("failed to delete pet : %s", kiwiPet);
        }

        return success;
    }
}
