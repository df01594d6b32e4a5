/*
 * Builds and controls the text overlay shown while a gamepad is being paired. The constructor adds
 * four white serif TextViews to the given RelativeLayout, and later calls only change their text
 * or visibility. The title showing the profile name sits at the bottom centre and the main prompt
 * at the top centre. The left and right thumb hints sit at the top-left and top-right and stay
 * hidden until leftThumb or rightThumb shows one of them. Every size and offset is a dimension
 * resource multiplied by the scale passed in.
 */
package com.gallero.gamepad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallero.util.XuResUtil;

public class XuPairPrompt {

	private final String TAG = "XuPairPrompt";
	private Context mContext;
	private TextView mTxvTitle, mTxvPrompt, mTxvRthumbPrompt, mTxvLthumbPrompt, mTxvScript;
	private RelativeLayout mRelativeLayout;
	private float mScale;
	private boolean mScript = false;
	/**
	 * All fields are stored before init runs, because init reads mContext, mRelativeLayout and
	 * mScale; name becomes the title text.
	 */
	public XuPairPrompt(Context context, RelativeLayout relativeLayout, float scale, String name, boolean isScript) {
		mContext = context;
		mRelativeLayout = relativeLayout;
		mScale = scale;
		mScript = isScript;
		init(name);
	}

	/**
	 * Each view gets its own new LayoutParams. Only the title is anchored to the parent's bottom,
	 * so its bottomMargin lifts it up, while the other three offset down from the top with
	 * topMargin.
	 */
	private void init(String profileName) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.bottomMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_prompt_title_y"));
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mTxvTitle = new TextView(mContext);
		// Focus is switched off on every view so the overlay never takes focus, in touch mode or
		// not.
		mTxvTitle.setFocusable(false);
		mTxvTitle.setFocusableInTouchMode(false);		
		mTxvTitle.setGravity(Gravity.CENTER);	
		mTxvTitle.setTextColor(Color.WHITE);
		// The size is set in raw pixels because getSize already returns a scaled pixel value; a
		// unit such as COMPLEX_UNIT_SP would scale it a second time.
		mTxvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_text_size")));	
		mTxvTitle.setTypeface(Typeface.SERIF);
		mTxvTitle.setText(profileName);
		mRelativeLayout.addView(mTxvTitle, param);

		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);	
		param.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_prompt_y"));
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);	
		mTxvPrompt = new TextView(mContext);
		mTxvPrompt.setFocusable(false);
		mTxvPrompt.setFocusableInTouchMode(false);
		mTxvPrompt.setGravity(Gravity.CENTER);
		mTxvPrompt.setTextColor(Color.WHITE);
		mTxvPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_text_size")));
		mTxvPrompt.setTypeface(Typeface.SERIF);
		mTxvPrompt.setText(XuResUtil.getStringID(mContext, "xu_pair_prompt"));		
		mRelativeLayout.addView(mTxvPrompt, param);
		
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);	
		param.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_lthumb_prompt_x"));
		param.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_lthumb_prompt_y"));
		mTxvLthumbPrompt = new TextView(mContext);
		mTxvLthumbPrompt.setFocusable(false);
		mTxvLthumbPrompt.setFocusableInTouchMode(false);
		mTxvLthumbPrompt.setVisibility(View.INVISIBLE);
		mTxvLthumbPrompt.setGravity(Gravity.CENTER);
		mTxvLthumbPrompt.setTextColor(Color.WHITE);
		mTxvLthumbPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_text_size")));	
		mTxvLthumbPrompt.setTypeface(Typeface.SERIF);
		mTxvLthumbPrompt.setText(XuResUtil.getStringID(mContext, "xu_pair_lthumb_prompt"));
		mRelativeLayout.addView(mTxvLthumbPrompt, param);
		
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);	
		// With ALIGN_PARENT_RIGHT, rightMargin is the gap from the right edge, mirroring the left
		// hint's leftMargin.
		param.rightMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_rthumb_prompt_x"));
		param.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_rthumb_prompt_y"));
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mTxvRthumbPrompt = new TextView(mContext);
		mTxvRthumbPrompt.setFocusable(false);
		mTxvRthumbPrompt.setFocusableInTouchMode(false);
		mTxvRthumbPrompt.setVisibility(View.INVISIBLE);
		mTxvRthumbPrompt.setGravity(Gravity.CENTER);
		mTxvRthumbPrompt.setTextColor(Color.WHITE);
		mTxvRthumbPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_text_size")));	
		mTxvRthumbPrompt.setTypeface(Typeface.SERIF);
		mTxvRthumbPrompt.setText(XuResUtil.getStringID(mContext, "xu_pair_rthumb_prompt"));
		mRelativeLayout.addView(mTxvRthumbPrompt, param);		
	}
	
	/**
	 * Swaps the prompt for the type-selection string and hides the title; nothing in this class
	 * makes the title visible again.
	 */
	public void setSelectTitle() {
		mTxvPrompt.setText(XuResUtil.getStringID(mContext, "xu_pair_prompt_type"));
		mTxvTitle.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reads the dimension in pixels, multiplies it by mScale and truncates, so 20.0 px at scale
	 * 1.5 gives 30, and 13.0 px at 1.5 gives 19 (19.5 cut down).
	 */
	private int getSize(int dimenId) {
		return (int) (mScale * mContext.getResources().getDimension(dimenId));
	}	
	
	/**
	 * Uses the xu_pair_script string as a String.format pattern with name as its only argument,
	 * replacing the current prompt text.
	 */
	public void setPromptText(String name) {
		String s = mContext.getString(XuResUtil.getStringID(mContext, "xu_pair_script"));
		s = String.format(s, name);
		mTxvPrompt.setText(s);
	}
	
	/**
	 * The right hint is hidden first so that at most one thumb hint is visible; rightThumb does
	 * the mirror image.
	 */
	public void leftThumb() {
		mTxvRthumbPrompt.setVisibility(View.INVISIBLE);
		mTxvLthumbPrompt.setVisibility(View.VISIBLE);
	}
	
	public void rightThumb() {
		mTxvLthumbPrompt.setVisibility(View.INVISIBLE);
		mTxvRthumbPrompt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides both thumb hints; the title and prompt keep their current state.
	 */
	public void clear() {
		mTxvLthumbPrompt.setVisibility(View.INVISIBLE);
		mTxvRthumbPrompt.setVisibility(View.INVISIBLE);
	}
	
}
