/*
 * Refreshes the ad manager's config from the ServiceLocator, then finds each AdRecord whose ad id
 * the manager reports as expired and drops it. Expired records are first gathered from a snapshot
 * and removed in a second pass, so removal never alters the list being scanned. For each one it
 * logs the ad name, removes the ad together with its JSON entry from the manager's map, starts an
 * ExpiredAdTask through Tasks.runAsync, and deletes the record from the list returned by getAds.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u1d34;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class ExpiredAdsHandler implements u1d34 {
    public ExpiredAdsHandler(AdsManagerHolder owner) {
        this.manager = owner;
    }

    @Override
    public final void a() {
        AdsManagerHolder holder = this.manager;
        AdManager adManager = holder.adManager;
        ServiceLocator serviceLocator = ServiceLocator.get();
        adManager.config = serviceLocator.getConfig();
        IronLog.logInfo(StringFog.decrypt("", ""),
                StringFog.decrypt("", ""));
        holder = this.manager;
        adManager = holder.adManager;
        adManager.getClass();
        ArrayList expiredAds = new ArrayList<>();
        // A null adList gives an empty snapshot, so nothing is removed and only the info log is
        // written.
        ArrayList adsCopy = adManager.adList != null ? new ArrayList<>(adManager.adList) : new ArrayList<>();
        Iterator iterator = adsCopy.iterator();

        while (iterator.hasNext()) {
            AdRecord record = (AdRecord) iterator.next();
            if (adManager.isExpired(record.ad.id)) {
                expiredAds.add(record);
            }
        }

        iterator = expiredAds.iterator();

        while (iterator.hasNext()) {
            AdRecord record = (AdRecord) iterator.next();
            String tag = AdManager.TAG;
            StringBuilder text = new StringBuilder();
            text.append(StringFog.decrypt("", ""));
            text.append(record.ad.name);
            IronLog.report(tag, tag, LogFormatter.format("", "", text), true);
            String adId = record.ad.id;
            HashMap adMap;
            // Only the map reference is read under the manager's lock; the lookup of the ad's JSON
            // happens after the lock is released.
            synchronized (adManager) {
                adMap = adManager.adMap;
            }

            adManager.removeAd(adId, (JSONObject) adMap.get(adId));
            ExpiredAdTask task = new ExpiredAdTask(record);
            Tasks.runAsync(task);
            ((ArrayList) adManager.getAds()).remove(record);
        }

    }

    public final AdsManagerHolder manager;
}
