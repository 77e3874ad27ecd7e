/*
 * Forces every item into a square, ignoring the parent's specs, with a side length taken from
 * Utils.widthPart(30, 3, 10).
 */
package ru.evtevo.magicrunes.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.evtevo.magicrunes.utils.Utils;

public class SquarePhotoItemLayout extends RelativeLayout {
    public SquarePhotoItemLayout(Context context) {
        super(context);
    }

    public SquarePhotoItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquarePhotoItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPart = Utils.widthPart(30, 3, 10);
        // Both specs become the same EXACTLY size, so the RelativeLayout measures its children
        // inside that square.
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthPart, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
