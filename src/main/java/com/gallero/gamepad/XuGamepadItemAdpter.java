/*
 * List adapter for a set of gamepads. It creates one XuGamepadItemView per position the first time
 * that position is shown and caches it, so later getView calls reuse the same view. effectGamePad
 * highlights one cached item by index and clears the others, and setData replaces the list and
 * empties the cache.
 */
package com.gallero.gamepad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class XuGamepadItemAdpter extends BaseAdapter{
	private final String TAG = "XuGamepadItemAdpter";
    private Context mContext;
    private float mScale;
    private ArrayList<XuGamepadItemView> mHandleItems;
    private ArrayList<XuGamepad> mArrayList;

    public XuGamepadItemAdpter(Context context, float mS) {
        mContext = context;
        mScale = mS;
        mHandleItems = new ArrayList<XuGamepadItemView>();
    }

    public void setData(ArrayList<XuGamepad> list){
        if(mHandleItems != null)
            mHandleItems.clear();
        mArrayList = list;
    }

    public int getCount() {
        return mArrayList.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the gamepad at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void effectGamePad(int ID){
        // An ID of -1 clears the effect on every cached item; an index beyond the cache changes
        // nothing.
        if(ID == -1){
            for(int i=0;i<mHandleItems.size();i++){
                mHandleItems.get(i).effect(false);
            }
        }else{
            if(mHandleItems.size()> ID){
                mHandleItems.get(ID).effect(true);
                for(int i=0;i<mHandleItems.size();i++){
                    if(i != ID){
                        mHandleItems.get(i).effect(false);
                    }
                }
                
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The new item is appended, so it sits at index position only when positions are first
        // requested in ascending order without gaps; convertView is not used.
        if(mHandleItems.size()<=position){
            XuGamepadItemView item = new XuGamepadItemView(mContext, mScale,position);
            item.setName(mArrayList.get(position).getName());
            item.pair(mArrayList.get(position).isPaired());
            mHandleItems.add(item);
        }

        return mHandleItems.get(position).getView();
    }
}
