// Stand-in for the CircularMusicProgressBar library: an ImageView showing its image in a circle
// inside a ring whose arc shows the value (0-100).
package info.abdolahi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularMusicProgressBar extends ImageView {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    private final RectF mRing = new RectF();
    private final float mStroke;
    private boolean mAnimate = true;
    private ValueAnimator mAnimator;
    private float mValue;

    public CircularMusicProgressBar(Context context) {
        this(context, null);
    }

    public CircularMusicProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularMusicProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The ring is always 3 dp wide and white on translucent white here, while the library's
        // widget reads its border and progress styling from layout attributes.
        mStroke = 3 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStroke);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setProgressAnimationState(boolean animate) {
        mAnimate = animate;
    }

    public void setValue(float value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!mAnimate) {
            mValue = value;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.addUpdateListener(animation -> {
            mValue = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);

        canvas.save();
        mClip.reset();
        mClip.addCircle(cx, cy, outer - 2 * mStroke, Path.Direction.CW);
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();

        float r = outer - mStroke / 2;
        mRing.set(cx - r, cy - r, cx + r, cy + r);
        mRingPaint.setColor(Color.argb(64, 255, 255, 255));
        canvas.drawOval(mRing, mRingPaint);
        mRingPaint.setColor(Color.WHITE);
        canvas.drawArc(mRing, -90, 360 * mValue / 100, false, mRingPaint);
    }
}
