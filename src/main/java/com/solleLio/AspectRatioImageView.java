/*
 * Sizes an ImageView so that its measured size follows the drawable's intrinsic aspect ratio,
 * using XML attributes that are read once in the constructor. onMeasure first takes the space
 * inside the padding from the measure specs. It may then cap that space to a fraction of a chosen
 * ancestor's size. Depending on the mode bits, it fixes one or both dimensions as EXACTLY specs
 * before delegating to ImageView.onMeasure. With no drawable, no mode bit, or an unusable
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.solleLio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * True when aspectRatioMode has bit value 1: the width spec is kept and the height is derived
	 * from the drawable's ratio; with both bits set the drawable is fitted inside both limits.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size caps the space; the cap is also skipped when both ratios are
	 * 1, even if an id is set.
	 */
	private final int ratioParentId;
	/**
	 * Fraction of the ancestor's width usable as content width, default 1.
	 */
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Values come from the XML attributes with defStyle as fallback, and the TypedArray must
		// be recycled once read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioMode is a flag set: bit 1 scales by width, bit 2 scales by height
		useWidthRatio = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
		useHeightRatio = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
		// NO_ID means no ancestor id was set, and then the ancestor cap is skipped.
		ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		widthRatio = (double) typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = (double) typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		// A spec size smaller than the padding makes this negative.
		double allowedWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double allowedHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// Limit the allowed size to a fraction of the referenced ancestor's size
		if ((ratioParentId != View.NO_ID) && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parents to the first view with a matching id and stops there, even if
			// that view has no layout params.
			View view = (View) getParent();
			while (view != null) {
				if (view.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						double parentWidth, parentHeight;
						// Only a fixed positive layout size is used directly; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used,
						// which is 0 before it is measured. Example: measured width 1000,
						// widthRatio 0.5, padding 20 gives a cap of 480.
						if (params.width > 0) {
							parentWidth = ((double) params.width * widthRatio) - (double) widthPadding;
						} else {
							parentWidth = ((double) view.getMeasuredWidth() * widthRatio) - (double) widthPadding;
						}
						if (params.height > 0) {
							parentHeight = ((double) params.height * heightRatio) - (double) heightPadding;
						} else {
							parentHeight = ((double) view.getMeasuredHeight() * heightRatio) - (double) heightPadding;
						}
						// The cap can only shrink the space, and a non-positive cap, such as from
						// an unmeasured ancestor, is ignored.
						if ((parentWidth > 0) && (allowedWidth > parentWidth)) { allowedWidth = parentWidth; }
						if ((parentHeight > 0) && (allowedHeight > parentHeight)) { allowedHeight = parentHeight; }
					}
					break;
				}
				view = (View) view.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// The smaller factor keeps the drawable inside both limits. Example: a 200x100
					// drawable in 300x300 has factors 1.5 and 3; 1.5 gives 300x150 plus padding.
					// Adding 0.5 before the int cast rounds to nearest.
					double factor = Math.min(Math.abs(allowedWidth / drawableWidth), Math.abs(allowedHeight / drawableHeight));
					int width = (int) ((drawableWidth * factor) + 0.5) + widthPadding;
					int height = (int) ((drawableHeight * factor) + 0.5) + heightPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				if (drawableWidth > 0) {
					// Example: a 200x100 drawable with 300 allowed width gives 150 plus the vertical
					// padding.
					int height = (int) ((drawableHeight * allowedWidth / drawableWidth) + 0.5) + heightPadding;
					// The width spec is passed on unchanged, so only the height is forced.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Example: a 200x100 drawable with 50 allowed height gives 100 plus the horizontal
					// padding.
					int width = (int) ((drawableWidth * allowedHeight / drawableHeight) + 0.5) + widthPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
