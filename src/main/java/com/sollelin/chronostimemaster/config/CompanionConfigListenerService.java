/*
 * Takes data items synced over the Wearable data layer and, for items on the companion config
 * path, copies their nested "prefs" entries into this app's default shared preferences, then
 * commits them together.
 */
package com.sollelin.chronostimemaster.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.sollelin.chronostimemaster.util.prefs.PreferenceWriter;

import java.util.Set;

public class CompanionConfigListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Freezing each event keeps its data usable apart from the buffer.
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents)) {
            // Events with no item or URI are skipped, and any path other than this exact one is
            // ignored.
            if (event.getDataItem() != null
                    && event.getDataItem().getUri() != null
                    && "/config_update/companion".equals(event
                    .getDataItem().getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                saveConfig(dataMap);
            }
        }
    }

    // Copies every entry of the "prefs" map into the default shared preferences.
    private void saveConfig(DataMap dataMap) {
        // One editor collects every key so that a single commit saves them all.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        DataMap prefDataMap = dataMap.getDataMap("prefs");
        Set<String> keys = prefDataMap.keySet();
        for (String key : keys) {
            Object value = prefDataMap.get(key);
            PreferenceWriter.put(editor, key, value);
        }
        // commit() writes synchronously, so every key is stored before this method returns.
        editor.commit();
    }
}
