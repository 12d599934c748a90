/*
 * Callback that receives each new LocationStatus value.
 */
package com.torlatra.animatedweather.interfaces;

import com.torlatra.animatedweather.enums.LocationStatus;

public interface IOnLocationStatusChange {
    void statusChanged(LocationStatus newValue);
}
