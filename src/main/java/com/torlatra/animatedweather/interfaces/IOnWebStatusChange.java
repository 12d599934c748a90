/*
 * Callback that receives a new WebStatus together with an isAutomatic flag.
 */
package com.torlatra.animatedweather.interfaces;

import com.torlatra.animatedweather.enums.WebStatus;

public interface IOnWebStatusChange {
    void UpdateStatusIsChanged(WebStatus new_value, Boolean isAutomatic);
}
