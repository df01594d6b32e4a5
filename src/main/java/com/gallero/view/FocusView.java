/*
 * Animates an image view from its last recorded position and size to a new rectangle. Each move
 * call cancels any running animation. It then slides the view from the stored left and top to the
 * target, and on every frame swaps in layout params sized between the stored and target sizes. The
 * stored position and size become the target only when the animation ends, so the next move starts
 * from there. setInvisible makes the next move, and only that one, finish with zero duration.
 */
package com.gallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FocusView extends ImageView {
    
    private final String TAG = "FocusView";
    private final int ANIM_LEN = 150;
    
    private float mCurLeft;
    private float mCurTop;
    private float mCurWidth;
    private float mCurHeight;
    private AnimationSet mAnimationSet;
    /**
     * One-shot flag: set by setInvisible and cleared by the next move, which then runs with zero
     * duration.
     */
    private boolean isInvisible = false;
    
    public FocusView(Context context) {
        super(context);
        init();
    }
    
    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public FocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public void setInvisible() {
        isInvisible = true;
    }
    
    private void init() {
        // Runs in the constructor before any layout, when the view's size is still 0, so the first
        // move grows the view from 0 by 0 to its target size.
        mCurHeight = getHeight();
        mCurWidth = getWidth();
    }
    
    public void move(final float x, final float y, final float w, final float h) {
        if (mAnimationSet != null) {
            mAnimationSet.reset();
            mAnimationSet.cancel();
        }
        
        clearAnimation();
        mAnimationSet = new AnimationSet(true);
        
        // Starts from the last completed target, not from where an interrupted animation left the
        // view, because mCurLeft and mCurTop change only in onAnimationEnd.
        TranslateAnimation translateA = new TranslateAnimation(Animation.ABSOLUTE, mCurLeft,
                Animation.ABSOLUTE, x, Animation.ABSOLUTE, mCurTop,
                Animation.ABSOLUTE, y) {
            // Example: going from width 100 to w = 200, at interpolatedTime 0.5 the width is 100 +
            // 100 * 0.5 = 150.
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grow or shrink the view towards the target size while translating
                setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (mCurWidth + (w - mCurWidth) * interpolatedTime),
                        (int) (mCurHeight + (h - mCurHeight) * interpolatedTime)));
                super.applyTransformation(interpolatedTime, t);
            }            
        };
        
        mAnimationSet.addAnimation(translateA);
        
        // A hidden view is made transparent first so it is not seen mid-way; onAnimationEnd
        // restores alpha and shows it.
        if (getVisibility() == View.INVISIBLE) {
            setAlpha(0);
        }
        
        if (isInvisible) {
            isInvisible =false;
            mAnimationSet.setDuration(0);
        } else {
            mAnimationSet.setDuration(ANIM_LEN);
        }
        // Keeps the view at the translated target after the animation ends instead of snapping
        // back.
        mAnimationSet.setFillAfter(true);
        
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the exact target size and records the target as the start point for the
                // next move.
                setLayoutParams(new FrameLayout.LayoutParams((int) w, (int) h));
                mCurHeight = h;
                mCurWidth = w;
                mCurLeft = x;
                mCurTop = y;
                setAlpha(255);
                setVisibility(View.VISIBLE);
            }
        });
        
        this.startAnimation(mAnimationSet);
    }
}
