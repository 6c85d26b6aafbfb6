// Stand-in for Google Mobile Ads, which no registry serves: an ad service is not rebuilt.
// Only the members EBPocket calls; it loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
	}
}
