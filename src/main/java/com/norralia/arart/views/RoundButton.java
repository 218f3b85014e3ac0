/*
 * Draws a button as a rounded, optionally bordered rectangle whose fill and border colours follow
 * its state: disabled wins over highlighted, which wins over normal. Touch events set the
 * highlight on press and clear it on any action but move, and each change forces a redraw.
 * Colours, radius and border width come from XML attributes.
 */
package com.norralia.arart.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norralia.arart.R;

public class RoundButton extends AppCompatButton {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF(0, 0, 0, 0);
	private Path path = new Path();

	private float radius = 0.0f;
	private float borderWidth = 0.0f;
	/**
	 * Colour fields start at -1, which as an ARGB int is opaque white, and keep that value when no
	 * attributes are given.
	 */
	private int backgroundColor = -1;
	private int highlightedColor = -1;
	private int disabledColor = -1;
	private int borderColor = -1;
	private int highlightedBorderColor = -1;
	private int disabledBorderColor = -1;

	private boolean highlighted = false;

	public RoundButton(Context context) {
		this(context, null);
	}

	public RoundButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public RoundButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARARTAttrs);

			radius = a.getDimension(R.styleable.ARARTAttrs_roundCornerRadius, radius);
			borderWidth = a.getDimension(R.styleable.ARARTAttrs_roundBorderWidth, borderWidth);
			backgroundColor = a.getColor(R.styleable.ARARTAttrs_roundBackgroundColor, backgroundColor);
            // The highlighted and disabled colours fall back to the background colour just read,
            // and the border variants fall back to the border colour. Setting only the base
            // colours therefore gives the same look in every state.
            highlightedColor = a.getColor(R.styleable.ARARTAttrs_roundHighlightedColor, backgroundColor);
            disabledColor = a.getColor(R.styleable.ARARTAttrs_roundDisabledColor, backgroundColor);
            borderColor = a.getColor(R.styleable.ARARTAttrs_roundBorderColor, borderColor);
            highlightedBorderColor = a.getColor(R.styleable.ARARTAttrs_roundHighlightedBorderColor, borderColor);
            disabledBorderColor =a.getColor(R.styleable.ARARTAttrs_roundDisabledBorderColor, borderColor);

			// Recycling returns the TypedArray to the framework pool, so it must not be read after
			// this line.
			a.recycle();
		}
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;

		invalidate();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setHighlighted(true);
				break;
			// Move events keep the current highlight, so a press stays highlighted until an up,
			// cancel or other action clears it.
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				setHighlighted(false);
				break;
		}

		// Passing the event on keeps the superclass click and press handling working alongside the
		// highlight.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bgColor = backgroundColor;
		int boColor = borderColor;

		if (!isEnabled()) {
			bgColor = disabledColor;
			boColor = disabledBorderColor;
		} else if (isHighlighted()) {
			bgColor = highlightedColor;
			boColor = highlightedBorderColor;
		}

		rect.left = 0;
		rect.top = 0;
		rect.right = getWidth();
		rect.bottom = getHeight();

		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// Clipping to the rounded path keeps both the fill and the text drawn by the superclass
		// inside the corners.
		canvas.clipPath(path);

		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

		// The inset works because right and bottom still hold the full size. For example, a 100 by
		// 40 view with a border of 4 strokes a path spanning 4 to 96 by 4 to 36, and the centred
		// 4-pixel stroke covers 2 to 6 at the left edge.
		if (borderWidth > 0.0f) {
			rect.left = borderWidth;
			rect.top = borderWidth;
			rect.right -= borderWidth;
			rect.bottom -= borderWidth;

			path.reset();
			path.addRoundRect(rect, radius, radius, Path.Direction.CW);

			paint.setStrokeWidth(borderWidth);
			paint.setColor(boColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}

		// The superclass draws last, so its label sits on top of the fill and border.
		super.onDraw(canvas);
	}
}
