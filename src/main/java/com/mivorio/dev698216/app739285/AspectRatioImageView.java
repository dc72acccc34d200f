/*
 * Sizes an image view so it follows its drawable's aspect ratio, optionally capped at a fraction
 * of a chosen ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure removes padding from the spec sizes, shrinks them to the ancestor cap, then picks a
 * scaling branch from matchWidth and matchHeight and passes new specs to ImageView.onMeasure. With
 * no drawable, neither flag set, or a non-positive intrinsic size, the original specs pass through
 * unchanged.
 */
package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray must be recycled only after every attribute has been read, which the
		// constructor does last.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fitTo is a flag set: bit 0x1 sets matchWidth and bit 0x2 sets matchHeight, and
		// both together fit the drawable inside both dimensions.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x1) == 0x1;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x2) == 0x2;
		// View.NO_ID means no ancestor cap; the cap also needs at least one ratio other than the default
		// 1.0.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Ratios are read as floats and widened to double; the default of 1.0 leaves that
		// dimension uncapped.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingY = this.getPaddingTop() + this.getPaddingBottom();
		// These are content sizes without padding; padding is added back when the new specs are
		// built.
		double width = MeasureSpec.getSize(pWidthMeasureSpec) - paddingX;
		double height = MeasureSpec.getSize(pHeightMeasureSpec) - paddingY;

		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Limit the size to a fraction of the size of the ancestor with the given id
			ViewParent vp = getParent();
			// Walks up the ancestors until the id matches or a parent is not a View, so an id with
			// no matching ancestor leaves the sizes uncapped.
			while (vp instanceof View) {
				View view = (View) vp;
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();

					if (params != null) {
						// A positive layout size is a fixed pixel value; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead, which is 0 before its first measure.
						double parentWidth = params.width > 0 ? params.width : view.getMeasuredWidth();
						double parentHeight = params.height > 0 ? params.height : view.getMeasuredHeight();
						// Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding
						// give a cap of 480.
						double widthAdjustment = parentWidth * widthRatio - paddingX;
						double heightAdjustment = params.height > 0 ? parentHeight * heightRatio - paddingY : parentHeight * heightRatio - paddingY;

						// The cap only ever shrinks the size, and a non-positive cap, such as from
						// an unmeasured ancestor, is ignored.
						if (widthAdjustment > 0 && width > widthAdjustment) {
							width = widthAdjustment;
						}

						if (heightAdjustment > 0 && height > heightAdjustment) {
							height = heightAdjustment;
						}
					}
					// Only the nearest matching ancestor is used.
					break;
				}
				vp = view.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				// Scale the drawable to fit both dimensions
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double scaleX = Math.abs(width / intrinsicWidth);
					final double scaleY = Math.abs(height / intrinsicHeight);
					// The smaller scale keeps both sides within bounds: 300x400 available and a
					// 100x200 drawable give scales 3 and 2, so scale 2 and a 200x400 content size.
					final double scale = Math.min(scaleX, scaleY);

					// Adding 0.5 before the int cast rounds to the nearest pixel for positive
					// sizes.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + paddingY, MeasureSpec.EXACTLY));

					return;
				}
			} else if (matchWidth) {
				// Height follows the available width
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					final double intrinsicHeight = drawable.getIntrinsicHeight();
					// Example: 300 px available and a 100x50 drawable give a height of 150.
					final int computedHeight = (int) (((intrinsicHeight * width) / intrinsicWidth) + 0.5);

					// The width keeps its spec's mode, at the capped size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + paddingX, MeasureSpec.getMode(pWidthMeasureSpec)), MeasureSpec.makeMeasureSpec(computedHeight + paddingY, MeasureSpec.EXACTLY));

					return;
				}
			} else if (matchHeight) {
				// Width follows the available height
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					final int computedWidth = (int) (((intrinsicWidth * height) / intrinsicHeight) + 0.5);

					// Mirrors the width branch: the width becomes exact and the height keeps its
					// spec's mode at the capped size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) height + paddingY, MeasureSpec.getMode(pHeightMeasureSpec)));

					return;
				}
			}
		}

		// Reached when no branch above returned.
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
	}

}
