/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio inside the space the parent
 * offers. The constructor reads the attribute values once into final fields. onMeasure first may
 * shrink the available content size to a fraction of a named ancestor's size, then derives an
 * exact width, height or both from the drawable's intrinsic size and passes the new specs to
 * ImageView.onMeasure. With no drawable, no flag set or a non-positive intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.zalralix.any;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>
 * An ImageView which allows the image to be fit within the dimensions
 * of the view in such a way that the aspect ratio is also enforced. The
 * actual width and height of the view is set to the largest width and
 * height that can be set without padding or cropping the image.
 * </p>
 */

public class AspectRatioImageView extends ImageView {

	/**
	 * Taken from bits 0 and 1 of the flags attribute; with both set the whole drawable is fitted,
	 * and with one set only the other dimension is derived from it.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of an ancestor that onMeasure searches for; it is -1 when the attribute is absent, which
	 * skips the search.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The flags value sits at index 0; a value of 3 sets both bits, so both ratio flags become
		// true.
		final int flags = a.getInt(0, 0);

		useWidthRatio = ((flags & 1) == 1);
		useHeightRatio = (((flags >> 1) & 1) == 1);

		parentViewId = a.getResourceId(2, -1);

		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int pw = getPaddingLeft() + getPaddingRight();
		final int ph = getPaddingTop() + getPaddingBottom();

		final double widthUsed = MeasureSpec.getSize(widthMeasureSpec) - pw;
		final double heightUsed = MeasureSpec.getSize(heightMeasureSpec) - ph;

		double width = widthUsed;
		double height = heightUsed;

		if ((parentViewId != -1) && !((widthRatio == 1F) && (heightRatio == 1F))) {

			ViewParent vp = getParent();

			// Walks up the ViewParent links until the matching id is found; a parent that is not a
			// View, such as the view root, ends the loop without any bound.
			while (vp instanceof View) {

				View v = (View) vp;

				if (v.getId() == parentViewId) {

					final ViewGroup.LayoutParams lp = v.getLayoutParams();

					if (lp != null) {

						// A fixed layout size takes precedence over the measured size. The
						// measured size can still be 0 on a first pass, which gives a non-positive
						// bound that is then ignored.
						final double parentWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth());
						final double parentHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight());

						final double w = (parentWidth * widthRatio) - pw;
						final double h = (parentHeight * heightRatio) - ph;

						// The bound can only shrink the space. For example, parent width 600 with
						// ratio 0.5 and padding 20 gives 280, which is used only if it is below
						// the spec width.
						if ((w > 0) && (width > w)) {
							width = w;
						}

						if ((h > 0) && (height > h)) {
							height = h;
						}
					}

					break;
				}

				vp = v.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {

			if (useWidthRatio && useHeightRatio) {

				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();

				if ((drawableWidth > 0) && (drawableHeight > 0)) {

					// The scale is the smaller of the two fits. A 400x1000 space and a 200x100
					// drawable give rw 2 and rh 10, so the scale is 2 and the content is 400x200.
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back.
					final double rw = Math.abs(width / drawableWidth);
					final double rh = Math.abs(height / drawableHeight);

					final double ratio = Math.min(rw, rh);

					drawableWidth *= ratio;
					drawableHeight *= ratio;

					drawableWidth += 0.5;
					drawableHeight += 0.5;

					final int wms = MeasureSpec.makeMeasureSpec(((int) drawableWidth + pw), MeasureSpec.EXACTLY);
					final int hms = MeasureSpec.makeMeasureSpec(((int) drawableHeight + ph), MeasureSpec.EXACTLY);

					super.onMeasure(wms, hms);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (useWidthRatio) {

				double wi = d.getIntrinsicWidth();

				if (wi > 0) {

					double drawableHeight = d.getIntrinsicHeight();

					// The height follows from the available width: width 400 and a 200x100
					// drawable give 400*100/200 = 200. The width spec passes through unchanged.
					wi = (width * drawableHeight / wi);
					wi += 0.5;

					final int exactHeightMS = MeasureSpec.makeMeasureSpec(((int) wi + ph), MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, exactHeightMS);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				if (useHeightRatio) {

					double drawableHeight = d.getIntrinsicHeight();

					if (drawableHeight > 0) {

						// The width follows from the available height: height 300 and a 200x100
						// drawable give 300*200/100 = 600. The height spec is kept as given.
						double hw = (height * d.getIntrinsicWidth() / drawableHeight);

						hw += 0.5;

						final int exactWidthMS = MeasureSpec.makeMeasureSpec(((int) hw + pw), MeasureSpec.EXACTLY);

						super.onMeasure(exactWidthMS, heightMeasureSpec);

					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
