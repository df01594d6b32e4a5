/*
 * Startup screen that shows a server-chosen image for a few seconds before opening
 * EmulatorActivity. onCreate sizes a progress icon from the screen metrics. Without a network it
 * goes straight to the emulator. With one, it requests the ad description as JSON, downloads the
 * image it names, and starts a one-second ticker. Every failure sets mWaitTime to 0, so the ticker
 * leaves at its next tick. Once an image has arrived, the ticker instead steps the progress icon
 * and leaves after the ad's own time.
 */
package ralvelia.androidemu.gba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

import ralvelia.androidemu.gba.GoldenSun.R;

public class ADActivity extends Activity 
{
	private final String TAG = "ADActivity";
	private Context mContext;
	private ImageView mADImage;
	private ImageView mLoading;
	
	private CountDownTimer mTimer;
	
	/**
	 * 屏幕相关
	 */
	private float mDensity; // 密度
	private int mDPI; // 每英寸的像素点
	private int mWidth; // 宽度(像素)
	private int mHeight; // 高度(像素)
	/**
	 * Filled by getScreenAttribute.
	 */
	private int mSBarH; // 通知栏高度（单位：像素）
	
	/**
	 * Static, so shared by every instance; held while network callbacks and timer ticks update the
	 * tick count, wait time, ad ID and bitmap.
	 */
	public static final Object lock = new Object();
	
	private int mTimeCount = 0;
	/**
	 * Ticks to wait when no image has arrived; any failure drops it to 0.
	 */
	private int mWaitTime = 4;		//默认4秒
	private final float ICONW = 150.0f;
    private final float ICONH = 150.0f;
    private final float RIGHTW = 20.0f;
    private final float BOTTOMW = 20.0f;
    
    /**
	 * 网络相关
	 */
    private RequestQueue mRequestQueue;
    private ImageLoader imageLoader;
    
    /**
     * ID reported by the server; a value of 0 or less means no ad.
     */
    private int newADID = 0;			
	/**
	 * Highest ID stored in preferences, read and written by getLastADID and saveLastADID.
	 */
	private int lastADID = 0;
	private String mADURL = "";
	private Bitmap mADBitmap = null;
	/**
	 * Ticks the image stays up, from the server's "time" field.
	 */
	private int mADTime = 1;
	public final String SERVER_ADDRESS = "http://www.gameserver.example/";
	public final String AD_STARTUP_PHP = SERVER_ADDRESS + "api/client/game_startup_ad.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adlayout);
		mContext = this;
		mADImage = (ImageView) findViewById(R.id.ad_image);
		mLoading = (ImageView) findViewById(R.id.loading);
		
		getScreenAttribute();
		
		//首先比较长边比例
		float mViewW = mWidth;
		float mViewH = mHeight;
		float mBpW = 1280.0f;
		float mBpH = 720.0f;
		float scaleX = mViewW / mBpW;
		float scaleY = mViewH / mBpH;
		float scaleR;		//缩放比例
		if(scaleX < scaleY)
		{
			scaleR = scaleX;
		}
		else
		{
			scaleR = scaleY;
		}
		
		float mIconOffsetX = RIGHTW * scaleR;						//图标偏移X
		float mIconOffsetY = BOTTOMW * scaleR;						//图标偏移Y
		float scaleIconW = ICONW * scaleR;
		float scaleIconH = ICONH * scaleR;
		RelativeLayout.LayoutParams mRLLP = new RelativeLayout.LayoutParams((int)scaleIconW, (int)scaleIconH);
		mRLLP.setMargins(0, 0, (int)mIconOffsetX, (int)mIconOffsetY);
		mRLLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRLLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mLoading.setLayoutParams(mRLLP);
		
		boolean isConnectNet = isConnectInternet();
		
		// The timer starts only on this path; offline, the screen hands over at once and never
		// waits.
		if(isConnectNet)
		{
			initVolley(mContext);
			getADFromServer();
			initTimer();
		}
		else
		{
		    Intent in = new Intent(mContext, EmulatorActivity.class);
			startActivity(in);
			finish();
		}
	}
	
	private void getADFromServer()
    {
        getADByVolley(new VolleyResponseListener()
        {
            @Override
            public void requestStarted()
            {   
            }
            
            @Override
            public void requestEndedWithError(VolleyError error)
            {
                synchronized (lock) 
                {
                    mWaitTime = 0;
                }
            }

            @Override
            public void requestCompleted(JSONObject response)
            {
                // Stays -1001 when "ret" is missing. Any ret other than 0 leaves mWaitTime at 4,
                // so the screen leaves after four ticks.
                int ret = -1001;
                try
                {
                    ret = response.getInt("ret");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                switch (ret) {
                case 0:
                    try
                    {
                        synchronized (lock) 
                        {
                            newADID = response.getInt("id");
                        }
                        mADTime = response.getInt("time");
                        mADURL = response.getString("pop_img_url");
                        
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        synchronized (lock) 
                        {
                            // A missing id, time or image URL ends the wait at the next tick.
                            mWaitTime = 0;
                        }
                        break;
                    }
                    
                    // An ID of 0 or less means there is no ad, so the wait also ends at the next
                    // tick.
                    if(newADID > 0)			//ID > 0表示有广告数据
                    {
                    	if (mContext != null) 
                    	{
                    		processADByID();
						}
                    }
                    else
                    {
                    	 synchronized (lock) 
                         {
                             mWaitTime = 0;
                         }
                    }
                    
                default:
                    break;
                }
            }           
        });
    }
	
	/**
	 * The image is downloaded whenever the URL is not blank; only an ID above the stored one is
	 * saved first. With a blank URL nothing is fetched, and the screen leaves once mWaitTime, 4 by
	 * default, has passed.
	 */
	private void processADByID()
    {
        getLastADID();
        if (newADID > lastADID) 			//下载新的广告图片
        {  
            lastADID = newADID;
            saveLastADID();
            if (mADURL != null && !mADURL.trim().equals("")) 
            {
                downloadAD(mADURL);
            }
        }
        else						//下载广告图片
        {
            if (mADURL != null && !mADURL.trim().equals("")) 
            {
                downloadAD(mADURL);
            }
        }
    }
	
	/**
	 * Volley scales the image to at most 1280 by 720. If imageLoader was never set up, nothing is
	 * fetched and the default wait applies.
	 */
	private void downloadAD(String url) 
    {
        if(imageLoader != null)
        {
            imageLoader.get(url, new ImageLoader.ImageListener()
            {
                
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    synchronized (lock) 
                    {
                        mWaitTime = 0;
                    }
                }
                
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                {
                    Bitmap mBitmap = response.getBitmap();
                    // Responses that carry no bitmap yet are skipped; only a real image ends the
                    // waiting phase.
                    if(mBitmap != null)
                    {
                        if (mADBitmap != null && mADBitmap != mBitmap) 
                        {
                            if (!mADBitmap.isRecycled()) 
                            {
                                mADBitmap.recycle();
                            }
                        }
                        synchronized (lock) 
                        {
                            // Resetting the count makes the ad's time run from the image's
                            // arrival. Example: it arrives at tick 3 with mADTime 5, and the
                            // screen leaves five ticks later.
                            mTimeCount = 0;
                            mADBitmap = mBitmap;
                        }
                        
                        // After onDestroy, mContext is null, so a late image does not touch the
                        // views.
                        if (mContext != null) 
                        {
                        	mADImage.setImageBitmap(mADBitmap);
                        	mLoading.setImageResource(R.drawable.p10);
                        }
                    }
                }
            }, 1280, 720);
        }
    }
	
	private void getLastADID()
    {   
        if (mContext != null) 
        {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("adinfo", Context.MODE_PRIVATE);
            try
            {
                // A value stored under another type throws ClassCastException and is treated as 0.
                lastADID = sharedPreferences.getInt("lastADID", 0);
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
                lastADID = 0;
            }
        }
    }
	
	private void saveLastADID()
    {   
        if (mContext != null) 
        {
	        SharedPreferences mUserSP = mContext.getSharedPreferences("adinfo", Context.MODE_PRIVATE);
	        SharedPreferences.Editor mEditor = mUserSP.edit();
	        mEditor.putInt("lastADID", lastADID);
	        // commit writes the preference before returning.
	        mEditor.commit();
        }
    }
	
	private void initVariable() 
	{
		mTimeCount = 0;
		mWaitTime = 4;
		mADTime = 1;
		mADBitmap = null;
	}
	
	private void initTimer()
	{
		initVariable();
		
		// Ticks once a second for up to 60 seconds. onFinish is empty, so if neither exit below
		// fires within 60 ticks, the screen stays open.
		mTimer = new CountDownTimer(60*1000, 1000) 
		{
			public void onTick(long millisUntilFinished) 
			{
				synchronized (lock) 
				{
					Log.w(TAG, "mTimeCount = " + mTimeCount);
					mTimeCount++;
					if (mADBitmap != null) 		//有广告
					{
						// An mADTime of 0 or less exits here on the first tick, before the
						// division below runs.
						if (mTimeCount >= mADTime) 
						{
							mContext.startActivity(new Intent(mContext, EmulatorActivity.class));
							mTimer.cancel();
							ADActivity.this.finish();
						}

						else
						{
							// Integer division picks the progress frame. Example: mADTime 5 at
							// tick 2 gives 20 / 5 = 4, so p40. With mADTime 20 at tick 1 it gives
							// 0, and the icon is unchanged.
							switch (mTimeCount * 10 / mADTime)
							{
							case 1:
								mLoading.setImageResource(R.drawable.p10);
								break;
							case 2:
								mLoading.setImageResource(R.drawable.p20);
								break;
							case 3:
								mLoading.setImageResource(R.drawable.p30);
								break;
							case 4:
								mLoading.setImageResource(R.drawable.p40);
								break;
							case 5:
								mLoading.setImageResource(R.drawable.p50);
								break;
							case 6:
								mLoading.setImageResource(R.drawable.p60);
								break;
							case 7:
								mLoading.setImageResource(R.drawable.p70);
								break;
							case 8:
								mLoading.setImageResource(R.drawable.p80);
								break;
							case 9:
								mLoading.setImageResource(R.drawable.p90);
								break;
							default:
								break;
							}
						}
					}
				}
				// With mWaitTime 0 this exits on the first tick, since mTimeCount is then 1.
				if (mTimeCount >= mWaitTime && mADBitmap == null) 							//无广告图
				{
					mContext.startActivity(new Intent(mContext, EmulatorActivity.class));
					mTimer.cancel();
					ADActivity.this.finish();
				}
			}

			public void onFinish() 
			{
			}
		};
		mTimer.start();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{   
		super.onDestroy();
		
		// A screen destroyed before its timer ends stops the timer, whose ticks use mContext.
		if (mTimer != null)
			mTimer.cancel();
		// Network callbacks check mContext, so clearing it stops them from updating views after
		// the screen is gone.
		mContext = null;
		if (mADBitmap != null && !mADBitmap.isRecycled()) 
		{
			mADBitmap.recycle();
			mADBitmap = null;
		}
		Log.w(TAG, "ADActivity Quit...");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key-down is reported as handled, so default handling such as Back closing the
		// screen does not run.
		return true;
	}

	private static boolean isKeyFilter(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * True if any network reports CONNECTED; a missing service or network list counts as offline.
	 */
	public boolean isConnectInternet() 
	{
		boolean isConnected = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) 
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) 
			{
				for (int i = 0; i < info.length; i++) 
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						isConnected = true;
						break;
					}
				}
			}
		}
		return isConnected;
	}
	
	private void initVolley(Context context) 
    {
        mRequestQueue = Volley.newRequestQueue(context);
        // LruCache counts each entry as 1 by default, so at most two bitmaps stay in memory.
        final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(2);
        ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache()
        {
            @Override
            public void putBitmap(String key, Bitmap value)
            {
                lruCache.put(key, value);
            }
            
            @Override
            public Bitmap getBitmap(String key) 
            {
                return lruCache.get(key);
            }
        };
        
        imageLoader = new ImageLoader(mRequestQueue, imageCache);
    }

	private void volleyGetJsonObjectRequest(String JSONDataUrl, final VolleyResponseListener listener)
	{
		// Called before the request is queued. If the queue is null, the request is never sent and
		// neither callback fires.
		listener.requestStarted();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, JSONDataUrl, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				listener.requestCompleted(response);
				Log.w(TAG, "response = " + response.toString());
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				listener.requestEndedWithError(error);
			}
		                                                             
		});

		if (mRequestQueue != null) 
		{
		    // Caching is off, so each launch asks the server afresh.
		    jsonObjectRequest.setShouldCache(false);
			mRequestQueue.add(jsonObjectRequest);
		}
	}
	
	public void getADByVolley(final VolleyResponseListener listener)
    {
        // Example: channel "my store" gives AD_STARTUP_PHP + "?id=my%20store"; an unknown channel
        // gives "?id=".
        String JSONDataUrl = AD_STARTUP_PHP;
        String mParams = "?id=" + getUmengChannel(mContext);
        JSONDataUrl += mParams;
        JSONDataUrl = JSONDataUrl.trim().replace(" ", "%20");
        Log.w(TAG, "JSONDataUrl = " + JSONDataUrl);
        volleyGetJsonObjectRequest(JSONDataUrl, listener);
    }
	
	public static String getUmengChannel(Context context)
    {
        String mUmengChannel = "";
        try
        {
             ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
             if (info != null) 
             {
                // A missing meta-data bundle throws NullPointerException, which is caught; it and
                // a missing key both end up as "".
                mUmengChannel = info.metaData.getString("UMENG_CHANNEL");
             }
        } catch(PackageManager.NameNotFoundException | NullPointerException e)
        {
        }
        if (mUmengChannel == null)
        {
            mUmengChannel = "";
        }
        return mUmengChannel;
    }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getScreenAttribute() 
	{
		DisplayMetrics metric = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metric);

		mDensity = metric.density; // 密度
		mDPI = metric.densityDpi; // 屏幕密度DPI
		mWidth = metric.widthPixels; // 宽度(像素)
		mHeight = metric.heightPixels; // 高度(像素)

		/***
		 * metric.density 120 -.75 160 -1 240 -1.5 320 -2
		 * metric.densityDpi metric.heightPixels
		 */
		try {
			// Reads the platform's status bar height through reflection on its internal dimension
			// table.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			mSBarH = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.w(TAG, "get status bar height fail");
			// Fallback of 25 density-independent pixels, e.g. 480 dpi gives 480 * 25 / 160 = 75
			// pixels.
			mSBarH = mDPI * 25 / 160;
			e1.printStackTrace();
		}
	}
	
	
}
