// Stand-in for Google Mobile Ads, which no registry serves: an ad service is not rebuilt.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
