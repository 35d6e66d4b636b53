/*
 * Keeps a per-placement pool of fetched ads for later use, with storage chosen by a dynamic
 * configuration flag: either a static in-memory map or a private SharedPreferences file. AdPool
 * forwards save, remove and get calls to whichever AdStorage it built, and logs and drops null ads
 * on removal. Both storages match ads by id, and both prune expired ads, checked against the
 * placement, whenever getAds is called. Memory storage is shared by every instance that uses the
 * same placement string, while persistent storage survives process restarts.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class AdPool {
    AdStorage storage;

    AdPool(Context context, String placement) {
        // The backend is picked once, in the constructor, from the persistentAdPooling setting of
        // the "general" section, so a later change of that setting only affects pools built
        // afterwards.
        if (DynamicConfiguration.getBooleanSetting(
                "general",
                DynamicConfiguration.Settings.persistentAdPooling)) {
            storage = new PersistentAdStorage(context, placement);
        } else {
            storage = new MemoryAdStorage(placement);
        }
    }

    /**
     * Saves ads on local storage for later use
     */
    void saveAds(List<BaseModel> ads) {
        storage.saveAds(ads);
    }

    /**
     * Removes an ad from the pool
     */
    void removeAd(BaseModel ad) {
        // A null ad is logged and ignored here, so calls through this class never pass a null ad
        // to either storage's removeAd, which would dereference it.
        if (ad == null) {
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.ERROR, "Could not remove null ad from adPooling", null);
        } else {
            storage.removeAd(ad);
        }
    }

    List<BaseModel> getAds() {
        return storage.getAds();
    }

    interface AdStorage {
        void saveAds(List<BaseModel> ads);
        void removeAd(BaseModel ad);
        List<BaseModel> getAds();
    }

    static class MemoryAdStorage implements AdStorage {
        /**
         * Static, so every MemoryAdStorage with the same placement string reads and writes the
         * same list, and pooled ads outlive the AdPool that saved them.
         */
        static HashMap<String, List<BaseModel>> adsByPlacement = new HashMap<String, List<BaseModel>>();

        String placement;

        public MemoryAdStorage(String placement) {
            this.placement = placement;
        }

        @Override
        public void saveAds(List<BaseModel> ads) {
            // Appends without checking ids, so saving the same ad twice keeps two entries;
            // removeAd later drops both because it matches by id.
            getPlacementAds().addAll(ads);
        }

        @Override
        public void removeAd(BaseModel ad) {
            ListIterator<BaseModel> iterator = getPlacementAds().listIterator();
            while (iterator.hasNext()) {
                BaseModel next = iterator.next();
                // TextUtils.equals also treats two null ids as equal, and the loop does not stop
                // at the first hit, so every entry with that id is removed.
                if (TextUtils.equals(next.getId(), ad.getId()))
                    iterator.remove();
            }
        }

        @Override
        public List<BaseModel> getAds() {
            // Returns the shared list itself after pruning, not a copy, so a caller that modifies
            // it changes the pool for every instance with this placement.
            List<BaseModel> ads = getPlacementAds();
            ListIterator<BaseModel> iterator = ads.listIterator();
            while (iterator.hasNext()) {
                BaseModel ad = iterator.next();
                if (ad.isExpired(placement)) {
                    BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Ad has expired", null, "id", ad.getId(), "placement", placement);
                    iterator.remove();
                }
            }

            return ads;
        }

        List<BaseModel> getPlacementAds() {
            // Creates the placement's list on first use, so getAds on an empty pool returns an
            // empty list rather than null.
            if (!adsByPlacement.containsKey(placement)) {
                adsByPlacement.put(placement, new ArrayList<BaseModel>());
            }

            return adsByPlacement.get(placement);
        }
    }

    static class PersistentAdStorage implements AdStorage {
        private String placement;
        private SharedPreferences prefs;

        PersistentAdStorage(Context c, String placement) {
            this.placement = placement;
            // One private preferences file per placement, named by appending the placement to a
            // fixed prefix; each entry maps an ad id to that ad's serialized string.
            prefs = c.getSharedPreferences("AdPoolingCache_" + placement, Context.MODE_PRIVATE);
        }

        @Override
        public void saveAds(List<BaseModel> ads) {
            // Save to shared preferences
            SharedPreferences.Editor editor = prefs.edit();
            for (BaseModel ad : ads) {
                try {
                    String serializedAd = ad.serialize();
                    // An entry with the same id overwrites the earlier one; an ad that fails to
                    // serialize is logged and skipped while the others are still written by the
                    // single apply below.
                    editor.putString(ad.getId(), serializedAd);
                } catch (IOException e) {
                    BelbelixLogger.logInternal(true, BelbelixLogger.Levels.ERROR, "Could not save from adPooling", null);
                }
            }

            editor.apply();
        }

        @Override
        public void removeAd(BaseModel ad) {
            prefs.edit().remove(ad.getId()).apply();

        }

        @Override
        public List<BaseModel> getAds() {

            List<BaseModel> ads = new ArrayList<BaseModel>();

            Set<? extends Map.Entry<String, ?>> pool = prefs.getAll().entrySet();

            for (Map.Entry<String, ?> item : pool) {
                try {
                    // Every value in the file is read back as a String and deserialized, so the
                    // file must hold only entries written by saveAds.
                    BaseModel ad = BaseModel.deserialize((String) item.getValue());

                    // Expired entries are deleted as they are found, each with its own edit and
                    // apply, so reading the pool also shrinks the stored cache.
                    if (ad.isExpired(placement)) {
                        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Ad has expired", null, "id", ad.getId(), "placement", placement);
                        //ad has expired, lets remove it
                        prefs.edit().remove(ad.getId()).apply();
                    } else {
                        ads.add(ad);
                    }

                } catch (IOException e) {
                    // An entry that fails to deserialize is logged but left in the file, so it is
                    // read and logged again on every later getAds call.
                    BelbelixLogger.logInternal(true, BelbelixLogger.Levels.ERROR, "Fail to load ad from adPooling", null);
                } catch (ClassNotFoundException e) {
                    BelbelixLogger.logInternal(true, BelbelixLogger.Levels.ERROR, "Fail to load ad from adPooling", null);
                }
            }

            return ads;
        }
    }
}
