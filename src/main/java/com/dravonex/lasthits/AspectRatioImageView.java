/*
 * Sizes an ImageView during measurement so its drawable keeps its intrinsic aspect ratio. The
 * constructor reads the sizing flags, an optional ancestor id and two ratios from XML attributes.
 * onMeasure then works out the content box, first shrinking it to a fraction of that ancestor's
 * size if one is set. It picks width-driven, height-driven or fit-both sizing and passes EXACTLY
 * specs, with padding added back, to ImageView. With no drawable, no usable intrinsic size or no
 * flag set, it passes the incoming specs through unchanged.
 */
package com.dravonex.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    private final double heightRatio;
    private final double widthRatio;
    private final int parentViewId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs,
int defStyle) {
super(context, attrs, defStyle);
TypedArray a = context.obtainStyledAttributes(attrs,
R.styleable.AspectRatioImageView, defStyle, 0);
// aspectFlags is a bit set: bit 1 scales from width, bit 2 from height, and both fit the drawable
// inside the available box.
ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
// The default of -1 means no ancestor, and the ancestor limit in onMeasure is then skipped.
parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
// Both ratios default to 1.0, and the ancestor limit only applies when at least one of them
// differs from 1.0.
widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
int widthMode = MeasureSpec.getMode(widthMeasureSpec);
int heightMode = MeasureSpec.getMode(heightMeasureSpec);
int widthSize = MeasureSpec.getSize(widthMeasureSpec);
int heightSize = MeasureSpec.getSize(heightMeasureSpec);
int hPadding = getPaddingLeft() + getPaddingRight();
int vPadding = getPaddingTop() + getPaddingBottom();
// w and h are the content width and height with padding removed; padding is added back to every
// EXACTLY spec built below.
double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
// Limit the available size to a fraction of the given ancestor's size.
if (parentViewId != -1
&& (widthRatio != 1.0 || heightRatio != 1.0)) {
    ViewParent parent = getParent();
    View parentView;
    // Walks up the ancestors until one has the configured id or the parent is no longer a View,
    // such as the view root.
    while (parent instanceof View && (parentView = (View) parent) != null) {
	if (parentView.getId() == parentViewId) {
	    ViewGroup.LayoutParams layoutParams
		    = parentView.getLayoutParams();
	    if (layoutParams != null) {
		// Uses an explicit positive layout size if there is one, otherwise the ancestor's measured
		// size from an earlier pass; for example, a measured width of 1000 with widthRatio 0.5 and
		// hPadding 20 gives a limit of 480.
		double parentWidth = layoutParams.width > 0
			? layoutParams.width
			: parentView.getMeasuredWidth();
		parentWidth *= widthRatio;
		parentWidth -= hPadding;
		double parentHeight = layoutParams.height > 0
			? layoutParams.height
			: parentView.getMeasuredHeight();
		parentHeight *= heightRatio;
		parentHeight -= vPadding;
		// The limit only ever shrinks w or h, and a limit of zero or less is ignored.
		if (parentWidth > 0 && w > parentWidth)
		    w = parentWidth;
		if (parentHeight > 0 && h > parentHeight)
		    h = parentHeight;
	    }
	    // Stops at the first matching ancestor, even when it has no layout params.
	    break;
	}
	parent = parentView.getParent();
    }
}
Drawable d = getDrawable();
if (d != null) {
    if (ratioFromWidth && ratioFromHeight) {
	double intrinsicWidth = d.getIntrinsicWidth();
	double intrinsicHeight = d.getIntrinsicHeight();
	if (intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
	    // Fit-both uses the smaller scale: w=300, h=200 and an intrinsic 100x100 give min(3, 2) =
	    // 2, so 200x200 plus padding. Math.abs keeps the scale non-negative when padding exceeds
	    // the spec size.
	    double ratio = Math.min(Math.abs(w / intrinsicWidth),
				    Math.abs(h / intrinsicHeight));
	    // Adding 0.5 before the cast rounds to the nearest pixel.
	    super.onMeasure
		(MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicWidth
						    + 0.5D)
					     + hPadding,
					     MeasureSpec.EXACTLY),
		 MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicHeight
						    + 0.5D)
					     + vPadding,
					     MeasureSpec.EXACTLY));
	} else
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (ratioFromWidth) {
	double intrinsicWidth = d.getIntrinsicWidth();
	// Width-driven sizing keeps the incoming width spec and derives the height: w=400 with an
	// intrinsic 200x100 gives an exact 200 plus vPadding.
	if (intrinsicWidth > 0.0D)
	    super.onMeasure(widthMeasureSpec,
			    MeasureSpec.makeMeasureSpec
				((int) (0.5D + (w * d.getIntrinsicHeight()
						/ intrinsicWidth))
				 + vPadding,
				 MeasureSpec.EXACTLY));
	else
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (ratioFromHeight) {
	double intrinsicHeight = d.getIntrinsicHeight();
	// Height-driven sizing mirrors the width case, keeping the height spec and deriving the width
	// as h * intrinsicWidth / intrinsicHeight.
	if (intrinsicHeight > 0.0D)
	    super.onMeasure(MeasureSpec.makeMeasureSpec
				((int) (0.5D + (h * d.getIntrinsicWidth()
						/ intrinsicHeight))
				 + hPadding,
				 MeasureSpec.EXACTLY),
			    heightMeasureSpec);
	else
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
} else
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
