/*
 * SeekBar turned upright. The measure and size callbacks swap width and height so the base class
 * lays the bar out along the view's height. onDraw rotates the canvas to match, and onTouchEvent
 * maps the vertical touch position to progress itself.
 */
package com.garlelix.busserialarm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的 SeekBar：旋转绘制，按竖直方向拖动，松手时通知 OnSeekBarStopListener
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnSeekBarStopListener {
        void onStopMove();
    }

    private OnSeekBarStopListener stopListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarStopListener(OnSeekBarStopListener listener) {
        stopListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h as the width makes the base class size its track to the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After a -90 degree rotation the drawing would land above the view; shifting by -height
        // brings it back into bounds.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            // With max 1000 and height 500, a touch at y = 125 sets 1000 - 250 = 750.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // 顶端为最大值，底端为 0
                setProgresEx(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stopListener != null) {
                    stopListener.onStopMove();
                }
                break;
        }
        // Every event is consumed, so the base class's horizontal drag handling never runs.
        return true;
    }

    /**
     * 设置进度，并按旋转后的尺寸重新摆放滑块
     */
    public void setProgresEx(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
