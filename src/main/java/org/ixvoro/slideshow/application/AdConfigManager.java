/*
 * Lazily created singleton that reads and writes ad settings as strings in the PathUtils store
 * named "mp3_sp_ad_config". MainActivity fills this store with remote config values.
 */
package org.ixvoro.slideshow.application;

import android.content.Context;

import org.ixvoro.sys.util.PathUtils;

public class AdConfigManager {

    static AdConfigManager instance;

    public static AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    public String getAdConfig(Context ctx, String key) {
        String value = PathUtils.getValue(ctx, "mp3_sp_ad_config", key);
        // A stored empty string comes back as null, so callers need to test for null only.
        return value != null && value.length() > 0 ? value : null;
    }

    public void setAdConfig(Context ctx, String key, String value) {
        // A null context, key or value makes the write a silent no-op.
        if (ctx != null && key != null && value != null) {
            PathUtils.setValue(ctx, "mp3_sp_ad_config", key, value);
        }
    }
}
