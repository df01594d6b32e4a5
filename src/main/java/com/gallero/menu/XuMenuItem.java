/*
 * Builds one menu entry view for XuMenu. It inflates the gamepad_item layout and adds to its
 * HandleItemMain container a RoundImageView background and a centred white label, both sized w by
 * h at the container's origin. The constructor does all the building, so getView returns the
 * finished view right after construction.
 */
package com.gallero.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallero.util.XuResUtil;
import com.gallero.view.RoundImageView;

public class XuMenuItem {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private RelativeLayout mRelativeLayout;
	private View mView;
	private float mScale;
	
	public XuMenuItem(Context context, float scale, int id, int w, int h) {
		mContext = context;
		mScale = scale;
		mLayoutInflater = LayoutInflater.from(mContext);
		
		init(id, w, h);
	}
	
	private void init(int id, int w, int h) {
		// Inflated without a parent, so the caller supplies layout params when adding the view.
		mView = mLayoutInflater.inflate(XuResUtil.getLayoutID(mContext, "gamepad_item"), null);
		mRelativeLayout = (RelativeLayout)mView.findViewById(XuResUtil.getID(mContext, "HandleItemMain"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		RoundImageView rImv = new RoundImageView(mContext);
		rImv.setImageResource(XuResUtil.getDrawableID(mContext, "xu_menu_item_bg")); 
		rImv.setFocusable(false);
		mRelativeLayout.addView(rImv, lp);
		TextView txv = new TextView(mContext);
		txv.setGravity(Gravity.CENTER);
		txv.setTextColor(Color.WHITE);
		txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_text_size")));
		txv.setTypeface(Typeface.SERIF);
		// id is a string resource ID, resolved by setText(int).
		txv.setText(id);
		txv.setFocusable(false);
		// The label reuses the background's params, so it covers the same area and its gravity
		// centres the text over the image.
		mRelativeLayout.addView(txv, lp);
	}
	
	public View getView() {
		return mView;
	}
	
	// compute the size
	private int getSize(int id) {
		// Same scaling as XuMenu: dimension pixels times mScale, truncated.
		return (int) (mScale * mContext.getResources().getDimension(id));
	}
}
