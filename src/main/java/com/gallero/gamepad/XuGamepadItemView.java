/*
 * Builds one row of the gamepad pairing list in code. A layout is inflated, then a background
 * button, a handle image, a hidden indicator dot, name and state labels and a numbered player
 * badge are added to its inner RelativeLayout. Each child is sized and placed from dimension
 * resources multiplied by one scale factor, and the row position picks the badge look and label.
 * After construction the caller takes the root from getView, then drives it through setName, pair,
 * which swaps colours, state text and handle image, and effect, which shows or hides the dot.
 */
package com.gallero.gamepad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallero.util.XuResUtil;

public class XuGamepadItemView {
	private final String TAG = "XuGamepadItemView";
	/**
	 * Zero-based row index; it chooses the alternating badge image and colour and gives the
	 * 1-based badge label.
	 */
	private int mPos = 0;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Multiplier applied to every dimension and text size read from resources, so the row follows
	 * the scale chosen by the caller.
	 */
	private float mScale = 0.0f;

	private View mView;
	private RelativeLayout mRelativeLayout;
	private Button mBtn;
	private ImageView mImvHandle;
	private ImageView mImvPoint;
	private TextView mTxvName;
	private TextView mTxvState;
	private ImageView mImvPlayer;
	private TextView mTxvPlayer;

	/**
	 * Every field that init reads (context, scale, inflater, position) is assigned before init
	 * runs.
	 */
	public XuGamepadItemView(Context context, float scale, int pos) {
		mContext = context;
		mScale = scale;
		mLayoutInflater = LayoutInflater.from(mContext);
		mPos = pos;
		init();
	}

	private void init() {
		int w, h;
		RelativeLayout.LayoutParams lp, lpHandle, lpPoint, lpName, lpState, lpPlayer, lpPlayerText;

		// Inflated with no parent, so the root gets its layout params only when the caller
		// attaches it; all children go into the RelativeLayout found inside it.
		mView = mLayoutInflater.inflate(XuResUtil.getLayoutID(mContext, "gamepad_item"), null);
		mRelativeLayout = (RelativeLayout) mView.findViewById(XuResUtil.getID(mContext, "HandleItemMain"));

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_w"));
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_h"));
		lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_x"));
		lp.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_y"));
		// The button serves only as a background: it takes neither focus nor clicks, leaving
		// selection and clicks to the list.
		mBtn = new Button(mContext);
		mBtn.setBackgroundResource(XuResUtil.getDrawableID(mContext, "xu_pair_handle_selector"));
		mBtn.setFocusable(false);
		mBtn.setClickable(false);
		mRelativeLayout.addView(mBtn, lp);

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_handle_w"));
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_handle_h"));
		lpHandle = new RelativeLayout.LayoutParams(w, h);
		lpHandle.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_handle_x"));
		lpHandle.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_handle_y"));
		mImvHandle = new ImageView(mContext);
		mImvHandle.setScaleType(ScaleType.FIT_XY);
		mImvHandle.setFocusable(false);
		mRelativeLayout.addView(mImvHandle, lpHandle);

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_point_w"));
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_point_h"));
		lpPoint = new RelativeLayout.LayoutParams(w, h);
		lpPoint.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_point_x"));
		lpPoint.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_point_y"));
		mImvPoint = new ImageView(mContext);
		mImvPoint.setImageResource(XuResUtil.getDrawableID(mContext, "xu_pair_green_point"));
		mImvPoint.setScaleType(ScaleType.FIT_XY);
		mImvPoint.setFocusable(false);
		mRelativeLayout.addView(mImvPoint, lpPoint);
		// The dot starts hidden and only effect(true) shows it; INVISIBLE keeps its space in the
		// layout.
		mImvPoint.setVisibility(View.INVISIBLE);

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_name_w"));
		// Both labels use the row height, so their vertically centred text sits on the row's
		// middle line.
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_h"));
		lpName = new RelativeLayout.LayoutParams(w, h);
		lpName.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_name_x"));
		lpName.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_name_y"));
		mTxvName = new TextView(mContext);
		mTxvName.setTextColor(Color.WHITE);
		mTxvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTxvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getNormalTextSize());
		mTxvName.setTypeface(Typeface.SERIF);
		mRelativeLayout.addView(mTxvName, lpName);

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_state_w"));
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_h"));
		lpState = new RelativeLayout.LayoutParams(w, h);
		lpState.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_state_x"));
		lpState.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_text_state_y"));
		mTxvState = new TextView(mContext);
		mTxvState.setTextColor(Color.WHITE);
		mTxvState.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTxvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, getNormalTextSize());
		mTxvState.setTypeface(Typeface.SERIF);
		mRelativeLayout.addView(mTxvState, lpState);

		w = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_w"));
		h = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_h"));
		lpPlayer = new RelativeLayout.LayoutParams(w, h);
		lpPlayer.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_x"));
		lpPlayer.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_y"));
		mImvPlayer = new ImageView(mContext);
		// Even positions get the first badge image and odd ones the second: position 0 gets
		// player_01, position 1 player_02, position 2 player_01 again.
		if (mPos % 2 == 0) {
			mImvPlayer.setImageResource(XuResUtil.getDrawableID(mContext, "xu_pair_item_player_01"));
		} else {
			mImvPlayer.setImageResource(XuResUtil.getDrawableID(mContext, "xu_pair_item_player_02"));
		}
		mImvPlayer.setScaleType(ScaleType.FIT_XY);
		mImvPlayer.setFocusable(false);
		mRelativeLayout.addView(mImvPlayer, lpPlayer);

		// The badge text wraps its content and is placed only by margins, so its size follows the
		// scaled player text size.
		lpPlayerText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpPlayerText.leftMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_text_x"));
		lpPlayerText.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_pair_item_player_text_y"));
		mTxvPlayer = new TextView(mContext);
		if (mPos % 2 == 0) {
			mTxvPlayer.setTextColor(Color.WHITE);
		} else {
			mTxvPlayer.setTextColor(Color.RED);
		}
		mTxvPlayer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTxvPlayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPlayerTextSize());
		mTxvPlayer.setTypeface(Typeface.SERIF);
		// The label is 1-based: position 0 shows 1P, position 3 shows 4P.
		mTxvPlayer.setText(String.valueOf(mPos + 1) + "P");
		mRelativeLayout.addView(mTxvPlayer, lpPlayerText);

	}

	public View getView() {
		return mView;
	}

	public void effect(boolean pressed) {
		if (pressed) {
			mImvPoint.setVisibility(View.VISIBLE);
		} else {
			mImvPoint.setVisibility(View.INVISIBLE);
		}
	}

	public void setName(String name) {
		mTxvName.setText(name);
	}

	/**
	 * Paired rows use the orange colour resource for both labels and the pair string; unpaired
	 * rows use black and the unpair string. The handle image switches between its e and n
	 * drawables.
	 */
	public void pair(boolean paired) {
		if (paired) {
			mTxvName.setTextColor(mContext.getResources().getColor(XuResUtil.getColorID(mContext, "xu_color_orange")));
			mTxvState.setTextColor(mContext.getResources().getColor(XuResUtil.getColorID(mContext, "xu_color_orange")));
			mTxvState.setText(XuResUtil.getStringID(mContext, "xu_gamepad_pair"));
			mImvHandle.setImageResource(XuResUtil.getDrawableID(mContext, "xu_pair_small_handle_e"));
		} else {
			mTxvName.setTextColor(Color.BLACK);
			mTxvState.setTextColor(Color.BLACK);
			mTxvState.setText(XuResUtil.getStringID(mContext, "xu_gamepad_unpair"));
			mImvHandle.setImageResource(XuResUtil.getDrawableID(mContext, "xu_pair_small_handle_n"));
		}
	}

	/**
	 * Text sizes are scaled like the other sizes but kept as float pixels, without truncation.
	 */
	private float getNormalTextSize() {
		return mScale * mContext.getResources().getDimension(XuResUtil.getDimID(mContext, "xu_text_normal_font"));
	}

	private float getPlayerTextSize() {
		return mScale
				* mContext.getResources().getDimension(XuResUtil.getDimID(mContext, "xu_pair_item_player_text_size"));
	}

	/**
	 * Truncates toward zero after scaling: with scale 0.6667 a 100 px dimension gives 66.67,
	 * stored as 66.
	 */
	private int getSize(int id) {
		return (int) (mScale * mContext.getResources().getDimension(id));
	}

}
