/*
 * Draws an image view's content clipped to a rounded rectangle of radius 12 over a dark backdrop,
 * and takes ownership of the bitmaps it is given. The rectangle follows the view bounds from each
 * layout. onDraw, setImageBitmap and recycle all hold one lock, so these three never interleave.
 * After recycle, the view recycles every incoming bitmap instead of showing it, until unlock is
 * called.
 */
package com.gallero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
    
    private final String TAG = "RoundImageView";
    
    private Paint mMaskPaint;
    private Paint mZonePaint;
    private RectF  mRectF;
    private float RADIUS = 12; 
    
    private boolean mRecycle = false;
    private final Object mLock = new Object();
    
    private boolean isFadein = false;
    
    private Bitmap mBitmap;
    
    public RoundImageView(Context context) {
        super(context);
        init();
    }
    
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Before the first layout the rectangle is empty, so nothing is drawn.
        mRectF.set(0, 0, getWidth(), getHeight());
    }

    private void init() 
    {   
        mRectF = new RectF();
        
        //边缘部分
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        // SRC_IN keeps the image's pixels only where the layer beneath already holds the rounded
        // rectangle, which cuts off the corners.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        //中间图片
        mZonePaint = new Paint();
        mZonePaint.setAntiAlias(true);
        mZonePaint.setColor(0xff1a1a1a);
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {   
        synchronized (mLock) {
            canvas.saveLayer(mRectF, mZonePaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawRoundRect(mRectF, RADIUS, RADIUS, mZonePaint);
            // The image is drawn into its own layer. When restored, that layer is composited
            // through mMaskPaint's SRC_IN mode onto the rounded rectangle drawn just before.
            canvas.saveLayer(mRectF, mMaskPaint, Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) 
    {   
        synchronized (mLock) {
            if (mRecycle)
            {
                // In the recycled state the caller's bitmap is recycled rather than shown, since
                // the view owns every bitmap passed in.
                bm.recycle();
            }
            else 
            {
                super.setImageBitmap(bm);
                // The old bitmap is recycled only after the new one is set, and never when it is
                // the one just set, so the view never holds a recycled one.
                if (mBitmap != null && mBitmap != bm && !mBitmap.isRecycled()) 
                {
                    mBitmap.recycle();
                    
                }
                mBitmap = bm;
            }
        }
    }
    
    public void fadeIn() {
        isFadein = true;
    }
    
    public void unlock() {
        synchronized (mLock) {
            mRecycle = false;
        }
    }
    
    public void recycle() 
    {   
        synchronized (mLock) {
            if (mBitmap != null && !mBitmap.isRecycled()) 
            {
                mBitmap.recycle();
                mBitmap = null;
            }
            // Stays set until unlock, so later setImageBitmap calls recycle their bitmaps.
            mRecycle = true;
        }
    }
}
