package com.ralvalor.newsinslow.common;

import android.os.Bundle;
import android.os.Parcelable;

import org.parceler.Parcels;

import icepick.Bundler;

/**
 * Saves an @Parcel object in a Bundle through its generated Parcelable wrapper.
 */
public class ParcelBundler<T> implements Bundler<T> {
    @Override
    public void put(String key, T value, Bundle bundle) {
        bundle.putParcelable(key, value == null ? null : Parcels.wrap(value));
    }

    @Override
    public T get(String key, Bundle bundle) {
        Parcelable parcelable = bundle.getParcelable(key);
        return parcelable == null ? null : Parcels.<T>unwrap(parcelable);
    }
}
