/*
 * Clips an image view to a rounded rectangle whose corner radius comes from the roundCornerRadius
 * XML attribute, then lets the superclass draw the image inside that clip. With a radius of 0 the
 * clip is a plain rectangle.
 */
package com.norralia.arart.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norralia.arart.R;

public class RoundImageView extends AppCompatImageView {
	private float radius = 0.0f;

	private RectF rect = new RectF(0, 0, 0, 0);
	private Path path = new Path();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARARTAttrs);

			// The radius is read as a dimension in pixels and stays 0 when the attribute is
			// absent.
			radius = a.getDimension(R.styleable.ARARTAttrs_roundCornerRadius, radius);

			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only right and bottom are updated per draw; left and top stay 0 from the initial rect,
		// so the clip always covers the whole view.
		rect.right = getWidth();
		rect.bottom = getHeight();

		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.clipPath(path);

		super.onDraw(canvas);
	}
}
