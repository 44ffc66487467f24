/*
 * Stand-in for the TalkingData game-analytics SDK's TDGAVirtualCurrency, which is handed out outside the
 * package registries. Each call writes what it was given to android.util.Log.
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {
    public static void onReward(double virtualCurrencyAmount, String reason) {
        Log.i(TalkingDataGA.TAG, "onReward " + virtualCurrencyAmount + " " + reason);
    }
}
