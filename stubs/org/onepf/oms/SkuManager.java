/*
 * Stand-in for OpenIAB's SkuManager, a billing library that no package registry serves. It only
 * keeps the map from the app's own SKU to each store's SKU that InAppConfig gives it; no store is
 * asked and nothing is bought through it.
 */
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {

    private static final SkuManager INSTANCE = new SkuManager();

    private final Map<String, Map<String, String>> storeSkus = new HashMap<>();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    /** Maps sku to storeSku in the store named storeName; returns this for chained calls. */
    public SkuManager mapSku(String sku, String storeName, String storeSku) {
        Map<String, String> skus = storeSkus.get(storeName);
        if (skus == null) {
            skus = new HashMap<>();
            storeSkus.put(storeName, skus);
        }
        skus.put(sku, storeSku);
        return this;
    }
}
