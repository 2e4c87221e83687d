/*
 * Draws the image clipped to a view-sized rectangle with rounded corners. Only the two-argument
 * constructor sets the radius; views inflated from XML keep radius 0, so their corners stay
 * square.
 */
package sk.talberel.messenger.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private int radius = 0;
    private Path clipPath = new Path();
    private RectF rectF = new RectF(0, 0, 0, 0);

    public RoundedImageView(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Size is read on every draw, so a resize is followed; left and top stay 0.
        rectF.right = this.getWidth();
        rectF.bottom = this.getHeight();
        // the path holds only this frame's rounded rectangle
        clipPath.reset();
        clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}
