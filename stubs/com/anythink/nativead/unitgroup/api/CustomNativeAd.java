// Stand-in for the ad SDK's native ad (the SDK is not served): an ad network's adapter subclasses it
// and overrides the getters for what its ad has; the rest answer that the ad has none.
package com.anythink.nativead.unitgroup.api;

import android.graphics.Bitmap;
import android.view.View;

public abstract class CustomNativeAd {
    public String getTitle() { return null; }
    public String getDescriptionText() { return null; }
    public String getCallToActionText() { return null; }
    public String getIconImageUrl() { return null; }
    public String getMainImageUrl() { return null; }
    public String getAdChoiceIconUrl() { return null; }
    public Double getStarRating() { return 0.0; }
    public boolean isNativeExpress() { return false; }
    public Bitmap getAdLogo() { return null; }
    public View getAdIconView() { return null; }
    public View getAdMediaView(Object... objects) { return null; }
}
