/*
 * Wraps a provider class for one ad slot; isEmpty is fixed at construction from whether that class
 * is null.
 */
package com.lanrano.ads;

/**
 * One entry of an ads configuration: the provider class that AdsManager or IntAdsManager builds for
 * it. An entry without a class is empty and counts as a failed load.
 */
public class AdsInfo {

    /** Implemented by the provider types, BaseAd for banners and BaseIntAd for interstitials. */
    public interface AdsInfoInterface{
    }

    /**
     * Null is allowed and makes the entry empty.
     */
    public final Class<? extends AdsInfoInterface> adClass;
    public final boolean isEmpty;

    public AdsInfo(Class<? extends AdsInfoInterface> adClass){
        this.adClass = adClass;
        isEmpty = adClass == null;
    }
}
