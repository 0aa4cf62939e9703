/*
 * A rounded progress bar. onDraw paints a full-width background track, then a colored fill whose
 * width is currentScore divided by maxScore, times the view width. setScore stores the value and
 * calls invalidate to redraw. setMaxScore does not, so a new maximum appears only on the next
 * draw.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class SBProgressView extends View {

    private Paint paint;
    private Paint paintMbushja;
    private float maxScore;
    private float currentScore;
    private Handler handler;

    public SBProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SBProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SBProgressView(Context context) {

        super(context);
        setup();
    }

    public void setMaxScore(int maxScore){
        this.maxScore = maxScore;
    }
    private void setup() {

        // Every constructor runs setup, so the maximum defaults to 100 until setMaxScore changes
        // it.
        maxScore = 100;
        paint = new Paint();
        paintMbushja = new Paint();
        paint.setAntiAlias(true);
        paintMbushja.setColor(Color.parseColor("#00a5a1"));
        paintMbushja.setAntiAlias(true);
        paint.setColor(Color.parseColor("#D3D3D3"));

        handler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width of the filled part, proportional to the current score
        float filledWidth = (currentScore / maxScore) * canvas.getWidth();


        canvas.drawRoundRect(new RectF(0,0,canvas.getWidth(), canvas.getHeight()),35,35,paint);
        // The fill is drawn over the track. For example, score 30, max 100 and width 400 give a
        // 120 px fill. The width is not clamped, so a score above the maximum gives a fill wider
        // than the view.
        canvas.drawRoundRect(new RectF(0,0,filledWidth,canvas.getHeight()),35,35,paintMbushja);
    }

    public void setScore(float score) {
        currentScore = score;
        invalidate();
    }
}
