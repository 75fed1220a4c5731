/*
 * Callback that receives the country the user taps in the picker list.
 */
package com.sahooz.countrypicker;

public interface OnCountryPickListener {
    void onCountryPick(Country country);
}
