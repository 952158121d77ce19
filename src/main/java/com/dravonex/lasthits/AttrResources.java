package com.dravonex.lasthits;

/**
 * Attribute arrays of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
final class AttrResources {
    static final class Styleable {
	/** aspectFlags, heightRatio, parentView, widthRatio: the indexes AspectRatioImageView reads. */
	static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
