/*
 * Clickable custom view that draws a coloured frame, a bottom progress strip, an optional
 * left-hand icon and centred text; each setter stores its value, and all but setValue call
 * invalidate so onDraw repaints.
 */
package com.garlelix.busserialarm.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garlelix.busserialarm.R;

/**
 * 扫描按键：显示文字、扫描进度(0~100)和连接状态图标
 */
public class BluetoothProgressView extends View {

    private String text = "";
    private int color = Color.BLUE;
    private int textColor = Color.BLACK;
    private int value = 0;
    private Bitmap chooseBitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BluetoothProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    /**
     * Without invalidate, a new percentage shows only at the next redraw, such as one caused by
     * another setter.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * true 显示已连接图标，false 显示未连接图标
     */
    public void setChooseBitmap(boolean connected) {
        chooseBitmap = BitmapFactory.decodeResource(getResources(), connected ? R.drawable.bluetooth : R.drawable.disconnect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // 边框和底部的进度条
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The 4 px stroke is centred on a rectangle inset by 2 px, so the frame stays fully inside
        // the view.
        canvas.drawRect(2, 2, w - 2, h - 2, paint);
        paint.setStyle(Paint.Style.FILL);
        // The strip covers the bottom eighth and value percent of the width; w = 400 and value =
        // 25 end it at x = 100.
        canvas.drawRect(0, h - h / 8, w * value / 100f, h, paint);

        if (chooseBitmap != null) {
            // The icon is scaled into a square of side h/2 with its top-left corner at (h/4, h/4).
            canvas.drawBitmap(chooseBitmap, null, new Rect(h / 4, h / 4, h * 3 / 4, h * 3 / 4), paint);
        }

        paint.setColor(textColor);
        paint.setTextSize(h / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is half a text size below the centre, minus 4 px; h = 120 gives size 40 and
        // baseline (120 + 40) / 2 - 4 = 76.
        canvas.drawText(text, w / 2f, (h + paint.getTextSize()) / 2 - 4, paint);
    }
}
