/*
 * Holds the store configuration for in-app purchases: a map from store name to billing key, and
 * the premium SKU mapped through SkuManager to each other store's own product id. STORE_KEYS_MAP
 * is null until init() runs, so init must be called before the map is read.
 */
package net.drasalin.ebookspeaker;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;

/**
 * Configuration holder class for key/sku map
 */
public final class InAppConfig {

    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    public static final String SKU_PREMIUM = "ebs_premium";

    public static Map<String, String> STORE_KEYS_MAP;

    public static void init() {
        STORE_KEYS_MAP = new HashMap<String, String>();
        STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);

        SkuManager.getInstance()
                .mapSku(SKU_PREMIUM, "com.amazon.apps","ebs_premium_a")
                .mapSku(SKU_PREMIUM, "SlideME", "slideme.wifi_premium")
                .mapSku(SKU_PREMIUM, "com.samsung.apps", "100000105631/ebs_premium_s");
    }

    private InAppConfig() {
    }
}
