/*
 * A custom View that draws a five-star rating from three shared star bitmaps, or the noratings
 * text when the rating is negative. onMeasure sizes the view for whichever of the two will be
 * drawn. measureHeight also stores the paint ascent that onDraw needs to place the text, so a
 * measure pass must come before drawing.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.norvinex.norvinex.R;

public final class RatingsBlock extends View {

	/**
	 * The star bitmaps are static, so they are decoded once, by the first instance, and reused by
	 * every later one.
	 */
	private static Bitmap sFull = null;
	private static Bitmap sHalf = null;
	private static Bitmap sEmpty = null;

	/**
	 * Until setRating is called, the view draws this value of 3.6.
	 */
	private float	mRating = 3.6f;
	private Paint	mPaint;
	private int		mAscent;
	private Context	mContext;

	public RatingsBlock(Context context) {
		super(context);

		init(context);
	}

	public RatingsBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private synchronized void init(Context c) {

		// A plain View skips onDraw unless this flag is cleared.
		setWillNotDraw(false);

		mContext = c;
        mPaint = new Paint();
        mPaint.setColor(0xFF000000);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(11.f);
        mPaint.setAntiAlias(true);

        if (sFull == null) {
        	sFull = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rating_fullstar2);
        }
        if (sHalf == null) {
        	sHalf = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rating_halfstar2);
        }
        if (sEmpty == null) {
        	sEmpty = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rating_emptystar2);
        }
	}

	/**
	 * Remeasures and redraws the view. The size depends on whether r is negative.
	 */
	public void setRating(float r) { mRating = r; requestLayout(); invalidate(); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// An EXACTLY spec is taken as given. Otherwise the natural width is used, capped at the
		// spec size for AT_MOST, so stars 20 px wide give 100, or 80 if the limit is 80.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Measure the text or the row of stars
			if (mRating < 0) {
				result = (int) mPaint.measureText(mContext.getString(R.string.noratings)) + getPaddingLeft() + getPaddingRight();
			} else {
				result = 5 * sFull.getWidth();
			}

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// Paint.ascent is negative, so -mAscent is the text's height above the baseline.
		mAscent = (int) mPaint.ascent();

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (mRating < 0) {
				result = (int) (-mAscent + mPaint.descent()) + getPaddingTop() + getPaddingBottom();
			} else {
				result = sFull.getHeight();
			}

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		if (mRating < 0) {
			c.drawText(mContext.getString(R.string.noratings), getPaddingLeft(), getPaddingTop() - mAscent, mPaint);
		} else {
			for (int i = 0; i < 5; i++) {
				// Each star is full if the rating exceeds i + 0.74, half if it exceeds i + 0.24,
				// and empty otherwise. For 3.6, stars 0 to 2 are full, star 3 is half (3.6 > 3.24
				// but not 3.74), and star 4 is empty.
				if (mRating > (i + .74)) {
					c.drawBitmap(sFull, i * sFull.getWidth(), 0, mPaint);
				} else if (mRating > (i + .24)) {
					c.drawBitmap(sHalf, i * sHalf.getWidth(), 0, mPaint);
				} else {
					c.drawBitmap(sEmpty, i * sEmpty.getWidth(), 0, mPaint);
				}
			}
		}
	}
}
