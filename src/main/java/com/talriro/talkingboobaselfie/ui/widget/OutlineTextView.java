/*
 * Draws outlined text by rendering it twice in each onDraw: first as a stroke in the outline
 * colour and width read from XML attributes, then as a normal fill in the view's own text colours
 * on top.
 */
package com.talriro.talkingboobaselfie.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talriro.talkingboobaselfie.R;

public class OutlineTextView extends AppCompatTextView {

    private int mOutlineColor;
    private int mOutlineWidth;

    public OutlineTextView(Context context) {
        super(context);
        init(context, null);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With null attrs, from the one-argument constructor, the fallbacks black and 0 apply
        // unless the theme supplies these attributes.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
        mOutlineColor = attributes.getColor(R.styleable.OutlineTextView_outlineColor, Color.BLACK);
        // A width of 0 still draws something in the stroke pass, because Android paints a 0-width
        // stroke as a one-pixel hairline.
        mOutlineWidth = attributes.getDimensionPixelSize(R.styleable.OutlineTextView_outlineWidth, 0);
        attributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text colours are captured before the outline pass overwrites them, so the fill pass
        // can restore them, state colours included.
        ColorStateList states = getTextColors();

        setTextColor(mOutlineColor);
        getPaint().setStrokeWidth(mOutlineWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        // The stroke pass comes first so that the fill covers the inner half of the stroke and
        // leaves only the outer edge visible.
        super.onDraw(canvas);

        setTextColor(states);
        // The paint belongs to the TextView, so width and style go back to fill settings before
        // the second pass and for any later measuring.
        getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }
}
