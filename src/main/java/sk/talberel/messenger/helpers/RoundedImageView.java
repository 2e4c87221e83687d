package sk.talberel.messenger.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that clips its drawing to a rounded rectangle whose corner radius is set in the
 * constructor.
 */
public class RoundedImageView extends androidx.appcompat.widget.AppCompatImageView {
    private int radius = 0;
    private Path clipPath;
    private RectF rectF;

    /**
     * Only this constructor creates the path and rectangle, so a view inflated through the
     * attribute constructors has them null when it draws.
     */
    public RoundedImageView(Context context, int radius) {
        super(context);
        this.radius = radius;
        clipPath = new Path();
        rectF = new RectF(0, 0, 0, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rectF.right = this.getWidth();
        rectF.bottom = this.getHeight();
        // The path is added to on every draw and never reset, so it collects one rounded rectangle
        // per frame.
        clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}
