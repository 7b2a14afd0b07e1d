/*
 * Draws its text twice on each draw: first as a black outline, then as normal filled text on top.
 * A flag keeps the color swaps from scheduling more draws.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subtitle text drawn with a dark outline, readable over any video.
 */
public class StrokeTextView extends TextView {

    private boolean drawingStroke;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textColor = getCurrentTextColor();
        Paint paint = getPaint();
        drawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        // The outline width is an eighth of the text size, for example 5 px for 40 px text.
        paint.setStrokeWidth(getTextSize() / 8);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // The flag is still set during this second setTextColor as well, so neither color change
        // triggers invalidate.
        setTextColor(textColor);
        drawingStroke = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // setTextColor while drawing the outline would otherwise ask for another draw.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
