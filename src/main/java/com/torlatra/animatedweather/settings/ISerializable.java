package com.torlatra.animatedweather.settings;

/**
 * An object that writes itself into a ValuesContainer under keys built from root, and reads
 * itself back from them.
 */
public interface ISerializable {
    Boolean restoreObject(ValuesContainer keeper, String root);

    ValuesContainer getData(ValuesContainer values, String root);
}
