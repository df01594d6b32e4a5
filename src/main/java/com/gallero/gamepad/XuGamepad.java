/*
 * Holds the identity and button and axis mapping of one gamepad that may span several InputDevice
 * instances. The device-list constructors gather the name, device ids, sources, product ids and
 * descriptor, and mark in pXuMotionMap each of ten axes that any device reports. equals, equalsM
 * and equalsV compare a stored pad against another pad or a fresh device list, and some checks run
 * only on newer SDK levels. Once isPair is set, getTranslateKeyCode and getTranslateMotion use
 * pXuKeyMap and pXuM2KMap to turn raw codes into standard gamepad button keycodes, indexed by
 * XuKeyType ordinal.
 */
package com.gallero.gamepad;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gallero.util.XuDebug;

import java.util.Vector;

/**
 * Constant handle device and all parameters
 */
public class XuGamepad {
	/**
	 * Log tag passed to every XuDebug.debug call in this class except one in getTranslateMotion.
	 */
	private final String TAG = "XuGamePad";
	private int mSerial = 0;
	private boolean isPair = false;

	/**
	 * One entry per device from getSources, in device order; null until setMoreInfo or setSource
	 * runs.
	 */
	private Vector<Integer> mSources;
	/**
	 * Filled only when SDK_INT is above JELLY_BEAN_MR2; on older systems it stays empty rather
	 * than null.
	 */
	private Vector<Integer> mProductIDs;
	/**
	 * Descriptor of the first device only, set when SDK_INT is above ICE_CREAM_SANDWICH_MR1;
	 * otherwise it stays null unless setDescriptor is called.
	 */
	private String mDescriptor = null;
	private String mName;
	/**
	 * Null for the no-argument, pair-flag and name constructors, and hasDevID returns false in
	 * that case.
	 */
	private Vector<Integer> mIDs;
	/**
	 * Built lazily by initKeycode: 12 standard button keycodes indexed by XuKeyType ordinal,
	 * parallel to pXuKeyMap.
	 */
	private int[] mKeyCode;
        private boolean isUsed = false;
        /**
         * Guards only isUsed, so setUsed and isUsed can be called from different threads.
         */
        private final Object mUsedLock = new Object();
	
	// Map of Key
	public int[] pXuKeyMap = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, 
		-1, -1, -1};  // xuKeyType to keycode
	/**
	 * Slots are parallel to pXuKeyMap, and -1 means unmapped; getTranslateMotion matches a slot
	 * only when this array holds the motion value and pXuKeyMap holds its negation.
	 */
	public int[] pXuM2KMap = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, 
	    -1, -1, -1};   // XuM2Key to motion id
	/**
	 * -1 means the axis is absent and 1 means present; slot order must match the motionIDs array
	 * in hasAllMotion.
	 */
	public int[] pXuMotionMap = new int[] { 
		-1, -1, -1, -1, -1, 			// BRAKE, GAS, X, Y, Z
		-1, -1, -1, -1, -1 };	    // RZ, HAT_X, HAT_Y, DISTANCE, GENERIC_1

	/**
	 * Only the pair flag is set; ids, sources, product ids and name stay null.
	 */
	public XuGamepad(boolean isPair) {
		this.isPair = isPair;
	}

	public XuGamepad() {
	}

	/**
	 * XuGamepad constructor
	 * 
	 * @param devs
	 */
	public XuGamepad(Vector<InputDevice> devs) {
		// devs must be non-empty, because the name comes from the first device.
		mIDs = new Vector<Integer>();
		mName = devs.get(0).getName();
		// setMotion only ever sets slots to 1, so looping over all devices leaves the union of
		// their axes in pXuMotionMap.
		for(InputDevice dev: devs){
			mIDs.add(dev.getId());
			setMotion(dev);
		}
		
		setMoreInfo(devs);
	}

	/**
	 * This constructor use for change button
	 * @param pad
	 * @param devs
	 */
	public XuGamepad(XuGamepad pad, Vector<InputDevice> devs) {
	    // Rebuilds a pad for a new device list but keeps the pair flag and the button mappings of
	    // pad.
	    mIDs = new Vector<Integer>();
	    mName = devs.get(0).getName();
	    for(InputDevice dev: devs){
	        mIDs.add(dev.getId());
	        setMotion(dev);
	    }
	    setMoreInfo(devs);
	    this.isPair = pad.isPaired();
	 // Copy key maps
       for (int i = 0; i < pad.pXuKeyMap.length; i++) {
            // Copies element by element into this pad's own arrays, so later edits to either pad's
            // maps do not affect the other.
            this.pXuKeyMap[i] = pad.pXuKeyMap[i];
        }

        for (int i = 0; i < pad.pXuM2KMap.length; i++) {
            this.pXuM2KMap[i] = pad.pXuM2KMap[i];
        }
	}

    /**
     * Name only; every collection stays null, so hasDevID returns false.
     */
    public XuGamepad(String name) {
       mName = name; 
    }
	
	/**
	 * The lint suppression covers the API-level calls below, each of which is gated by an SDK_INT
	 * check.
	 */
	@SuppressLint("NewApi")
	private void setMoreInfo(Vector<InputDevice> devs){
		 mProductIDs = new Vector<Integer>();
	     mSources = new Vector<Integer>();
		
		for(InputDevice dev: devs){
			// get sources and products
			mSources.add(dev.getSources());
			setMotion(dev);
			// getProductId needs API 19, which is the first level above JELLY_BEAN_MR2.
			if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
				mProductIDs.add(dev.getProductId());
		}
		
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
			mDescriptor = devs.get(0).getDescriptor();
	}
	
    /**
     * Linear scan of the stored device ids; the comparison unboxes each Integer, so values are
     * compared, not references.
     */
    public boolean hasDevID(int id){
        if (mIDs == null || mIDs.size() == 0)
            return false;
        
        for(Integer i : mIDs){
            if(i == id)
                return true;
        }
        return false;
    }
	
    public void setUsed(boolean bool){
        synchronized (mUsedLock) {
            isUsed = bool;
        }
    }
    public boolean isUsed(){
        synchronized (mUsedLock) {
            return isUsed;
        }
    }
	
	/**
	 * For each of the ten axes, a non-null MotionRange sets its slot to 1; slots are never reset
	 * to -1, so repeated calls on several devices accumulate.
	 */
	public void setMotion(InputDevice dev){
		MotionRange mr;
		mr = dev.getMotionRange(MotionEvent.AXIS_BRAKE);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_BRAKE.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_GAS);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_GAS.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_X);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_X.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_Y);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_Y.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_Z);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_Z.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_RZ);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_RZ.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_HAT_X);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_HAT_X.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_HAT_Y);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_HAT_Y.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_DISTANCE);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_DISTANCE.ordinal()] = 1;	
		}
		
		mr = dev.getMotionRange(MotionEvent.AXIS_GENERIC_1);
		if(mr != null){
			pXuMotionMap[XuMotionType.AXIS_GENERIC_1.ordinal()] = 1;	
		}
	}
	
	public void setName(String name){
		mName = name;
	}
	
	public void setSerial(int serial){
		mSerial = serial;
	}
	
	public String getName(){
		return mName;
	}
	
	public int getSerial(){
		return mSerial;
	}
	
	public Vector<Integer> getIDs(){
		return mIDs;
	}
	
	public String getDescriptor(){
		return mDescriptor;
	}
	
	public void setDescriptor(String des){
		mDescriptor = des;
	}
	
	public Vector<Integer> getSources(){
		return mSources;
	}
	
	public void setSource(Vector<Integer> sources){
		mSources = sources;
	}
	
	public Vector<Integer> getProductIDs(){
		return mProductIDs;
	}
	
	public void setProductID(Vector<Integer> pIDs){
		mProductIDs = pIDs;
	}
	
        public boolean isPaired(){
            return isPair;
        }
        
	/**
	 * Checks name, then descriptor, then product ids, then sources, then all ten axis slots, and
	 * returns false at the first mismatch. The product-id and source checks are skipped when
	 * either side is null. Otherwise the sizes must match and each of this pad's ids must appear
	 * in the other's list, so for example {1,1,2} against {1,2,2} passes.
	 */
	public boolean equals(XuGamepad pad){
		boolean isSame = true;
		if(!mName.equals(pad.getName()))
			return false;
		
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
			if(!mDescriptor.equals(pad.getDescriptor()))
				return false;
		}
		
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ){
		    if ( mProductIDs != null && pad.getProductIDs() != null) {
		        if (mProductIDs.size() != pad.getProductIDs().size())
		            return false;
		        for (Integer id : mProductIDs) {
		            // Reset for each id; it becomes true if any id in the other list has the same
		            // value.
		            isSame = false;
		            for (Integer id2 : pad.getProductIDs()) {
		                if (id.intValue() == id2.intValue())
		                    isSame = true;
		            }
		            if (!isSame)
		                return false;
		        }
		    }
		}
		if (mSources != null && pad.getSources() != null) {
		    if (mSources.size() != pad.getSources().size())
		        return false;
		    for (Integer id : mSources) {
		        isSame = false;
		        for (Integer id2 : pad.getSources()) {
		            if (id.intValue() == id2.intValue())
		                isSame = true;
		        }
		        if (!isSame)
		            return false;
		    }
		}	
		
		// Check motion
		for(int i=0;i<pXuMotionMap.length;i++){
			if(pXuMotionMap[i] != pad.pXuMotionMap[i])
				return false;
		}
		
		return true;
        }
    
    /**
     * Runs the same checks as equals in a different order (name, axes, sources, descriptor,
     * product ids) and stops each inner scan at the first match. The numbered debug lines show how
     * far the comparison got before it returned.
     */
    public boolean equalsM(XuGamepad pad){
        boolean isSame = true;

        if(!mName.equals(pad.getName())){
            return false;
        }
        XuDebug.debug(TAG, "1");
        // Check motion
        for(int i=0;i<pXuMotionMap.length;i++){
            if(pXuMotionMap[i] != pad.pXuMotionMap[i]){
                return false;
            }
        }
        XuDebug.debug(TAG, "2");
        if (mSources != null && pad.getSources() != null) {
            if (mSources.size() != pad.getSources().size()){
                return false;
            }
            
            XuDebug.debug(TAG, "3..");
            for (Integer id : mSources) {
                isSame = false;
                for (Integer id2 : pad.getSources()) {
                  XuDebug.debug(TAG, "1: "+id2+" 2: "+id);
                    if (id.intValue() == id2.intValue()){
                        XuDebug.debug(TAG, "3.5");
                        isSame = true;
                        break;
                    }
                }
                if (!isSame){
                    return false;
                }
            }
        }
        
        XuDebug.debug(TAG, "4");  
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
            if(!mDescriptor.equals(pad.getDescriptor())){
                return false;
            }
        }
   
        XuDebug.debug(TAG, "5");  
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ){
            if (mProductIDs != null && pad.getProductIDs() != null) {
                if (mProductIDs.size() != pad.getProductIDs().size()){
                    return false;
                }
                XuDebug.debug(TAG, "6");  
                for (Integer id : mProductIDs) {
                    isSame = false;
                    for (Integer id2 : pad.getProductIDs()) {
                        if (id.intValue() == id2.intValue()){
                            isSame = true;
                            break;
                        }
                    }
                    if (!isSame){
                        return false;
                    }
                }
            }
        }
        
        XuDebug.debug(TAG, "7");  
        return true;
    }

	/**
	 * equalsV this gamepad with list Vector.
	 */
	public boolean equalsV(Vector<InputDevice> devs){
		// Matches this stored pad against live devices. It checks name, mapped keys, sources,
		// axes, descriptor and product ids, and ends with a key-presence check that depends on the
		// API level.
		if(!mName.equals(devs.get(0).getName()))
			return false;
		
		
		// Check key map
		int count = 0;
		// Only positive keycodes are counted, so unmapped -1 slots and negative motion-linked
		// slots are excluded. For example, two positive slots give a keys array of length 2.
		for(int i=0;i<pXuKeyMap.length;i++){
			if(pXuKeyMap[i] > 0) count++;
		}
		int [] keys = new int[count];
		count = 0;
		for(int i=0;i<pXuKeyMap.length;i++){
			if(pXuKeyMap[i] > 0){
				keys[count] = pXuKeyMap[i];
				count++;
			}
		}
		
		// A pad with no positive key mapping never matches any device list.
		if(count  == 0){
		    XuDebug.debug(TAG, "2");
		    return false;
		}
		// Check sources id
		if (mSources != null) {
		    // The device count must equal the stored source count, and each stored source must
		    // equal some device's getSources value.
		    if (mSources.size() != devs.size()){
		        return false;
		    }
			for (Integer id : mSources) {
			    boolean isSame = false;
			    for (InputDevice dev : devs) {
			        if (id == dev.getSources()) {
			            isSame = true;
			            break;
			        }
			    }
			    if (!isSame){
			        return false;
			    }
			}
        }
      
		
		// Check all motion
		if(hasAllMotion(devs) == false){
		    XuDebug.debug(TAG, "motion diferent");
			return false;
	    }
		
		// Check description
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			if(!devs.get(0).getDescriptor().equals(mDescriptor)){
			    XuDebug.debug(TAG, "descriptor diferent");
				return false;
			}
		
		/// From API 19
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ){
		        // Check Product id 
		        if (mProductIDs != null) {
		            if (mProductIDs.size() != devs.size())
		                return false;
		            for (Integer id : mProductIDs) {
		                boolean isSame = false;
		                for (InputDevice dev : devs) {
		                    if (id == dev.getProductId()) {
		                        isSame = true;
		                    }
		                }
		                if (isSame == false) {
		                    return false;
		                }
		            }
		        }
		    
		        // Check all keys 
		        boolean tmpKeyCodes[] = new boolean[count];
		        for(int i=0;i<tmpKeyCodes.length;i++)
		            tmpKeyCodes[i] = false;
		        for (InputDevice dev : devs){
		            boolean ret[] = dev.hasKeys(keys);
		            for(int i=0;i<tmpKeyCodes.length;i++)
		                tmpKeyCodes[i] = tmpKeyCodes[i] || ret[i];
		        }
		        for(int i=0;i<tmpKeyCodes.length;i++)
		            if(tmpKeyCodes[i] != true){
		                XuDebug.debug(TAG, "Key map diferent");
		                return false;
		            }
		}else{
		    // On older systems this static query covers the keys of all attached input devices,
		    // not only devs.
		    boolean tmpKeyCodes[] = KeyCharacterMap.deviceHasKeys(keys);
		    for(int i=0;i<tmpKeyCodes.length;i++){
		        if( tmpKeyCodes[i] != true){
		            XuDebug.debug(TAG, "Total Key map diferent ");
		            return false;
		        }
		    }
		}
		
		return true;
	}
	
	/**
	 * Check all motion
	 * @param devs
	 * @return true if the devices have every motion of this gamepad.
	 */
	private boolean hasAllMotion(Vector<InputDevice> devs){
		// The axis constants are in the same order as the pXuMotionMap slots, so index i names the
		// same axis in both arrays.
		int motionIDs[] = new int[]{
				MotionEvent.AXIS_BRAKE,
				MotionEvent.AXIS_GAS ,MotionEvent.AXIS_X,
				MotionEvent.AXIS_Y,MotionEvent.AXIS_Z,
				MotionEvent.AXIS_RZ,MotionEvent.AXIS_HAT_X,
				MotionEvent.AXIS_HAT_Y,
				MotionEvent.AXIS_DISTANCE,
				MotionEvent.AXIS_GENERIC_1};
		
		// Each axis slot marked present must be reported by at least one device in devs; slots
		// still at -1 are ignored.
		for(int i=0;i<pXuMotionMap.length;i++){
			// Check motion
			if(pXuMotionMap[i] != -1){
				// Check motion exist
				boolean isGood = false;
				for(InputDevice  dev : devs){
					MotionRange mr;
					mr = dev.getMotionRange(motionIDs[i]);
					if(mr != null){
						isGood = true;
						break;
					}
				}
				if(isGood == false)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the table once; later calls leave it unchanged.
	 */
	private void initKeycode(){
		if(mKeyCode == null){
			mKeyCode = new int[12];
			mKeyCode[XuKeyType.A.ordinal()] = KeyEvent.KEYCODE_BUTTON_A;
			mKeyCode[XuKeyType.B.ordinal()] = KeyEvent.KEYCODE_BUTTON_B;
			mKeyCode[XuKeyType.X.ordinal()] = KeyEvent.KEYCODE_BUTTON_X;
			mKeyCode[XuKeyType.Y.ordinal()] = KeyEvent.KEYCODE_BUTTON_Y;
			mKeyCode[XuKeyType.SELECT.ordinal()] = KeyEvent.KEYCODE_BUTTON_SELECT;
			mKeyCode[XuKeyType.START.ordinal()] = KeyEvent.KEYCODE_BUTTON_START;
			mKeyCode[XuKeyType.L1.ordinal()] = KeyEvent.KEYCODE_BUTTON_L1;
			mKeyCode[XuKeyType.L2.ordinal()] = KeyEvent.KEYCODE_BUTTON_L2;
			mKeyCode[XuKeyType.R1.ordinal()] = KeyEvent.KEYCODE_BUTTON_R1;
			mKeyCode[XuKeyType.R2.ordinal()] = KeyEvent.KEYCODE_BUTTON_R2;
			mKeyCode[XuKeyType.LTHUMB.ordinal()] = KeyEvent.KEYCODE_BUTTON_THUMBL;
			mKeyCode[XuKeyType.RTHUMB.ordinal()] = KeyEvent.KEYCODE_BUTTON_THUMBR;
		}
	}
	
	/**
	 * Only use when input is key.
	 * Translate a mapped keyCode of gamepad buttons to the standard gamepad keyCode
	 * @param keyCode
	 * @return KeyCode
	 */
	public int getTranslateKeyCode(int keyCode){
		// When the pad is not paired, the incoming keyCode is returned unchanged.
		if(isPair){
			if(mKeyCode == null)
				initKeycode();
			
			// The first slot whose mapped code equals keyCode supplies the standard keycode at the
			// same index. For example, a match in the XuKeyType.B slot yields KEYCODE_BUTTON_B.
			// With no match, keyCode is returned unchanged.
			for(int i=0;i<pXuKeyMap.length;i++){
				if(pXuKeyMap[i] == keyCode){
					keyCode = mKeyCode[i];
					break;
				}
			}
		}
		
		// Unsupport
		return keyCode;
	}
	
	/**
	 * Only use when input is motion.
	 * Translate XuM2KeyType to KeyCode
	 * @param XuM2Key
	 * @return KeyCode
	 */
	public int getTranslateMotion(int XuM2Key){
		// Returns -1 when the pad is not paired or when no slot matches.
		if(isPair){
			if(mKeyCode == null)
				initKeycode();
			
			for(int i=0;i<pXuM2KMap.length;i++){
			    // Both arrays must agree on slot i. For example, an XuM2Key of 3 needs
			    // pXuM2KMap[i] == 3 and pXuKeyMap[i] == -3, and the result is the standard keycode
			    // for that slot.
			    if( pXuM2KMap[i] == XuM2Key && pXuKeyMap[i] == -XuM2Key){
			       
				    XuDebug.debug("mmm", "index: "+i+" "+pXuM2KMap[i]+" "+pXuKeyMap[i]);
                    XuDebug.debug(TAG, "code: "+mKeyCode[i]);
					return mKeyCode[i];
				    }
			}
		}
		
		// Unsupport
		return -1;
	}
	
	/**
	 * For debug
	 */
	public String toString() {
		// "-1" is printed when the sources or product ids are null or empty.
		String Source= "";
		if(mSources == null || mSources.size() == 0)
			Source = "-1";
		else
			for(Integer id : mSources)
				Source += " "+id;
		
		String PID = "";
		if(mProductIDs == null || mProductIDs.size() == 0)
			PID = "-1";
		else
			for(Integer id : mProductIDs)
				PID += " "+id;
		
		String info = "Name: "+mName+" Serial: "+mSerial
				+"\n Source: "+Source+" Product id: "+PID+" Descriptor: "+mDescriptor+"\n";
		info += "Keymap:\n";
		for (int i = 0; i < this.pXuKeyMap.length; i++) {
			// This indexes XuKeyType.values() by slot, so it relies on XuKeyType having at least
			// as many constants as pXuKeyMap has slots; the M2Key loop below relies on XuM2KeyType
			// in the same way.
			info += XuKeyType.values()[i].toString()+":"+this.pXuKeyMap[i]+"\n";
		}
		
		Source="";
		for (int i = 0; i < this.pXuM2KMap.length; i++) {
		    Source += XuM2KeyType.values()[i].toString()+":"+this.pXuM2KMap[i]+"\n";
		}
		info += "\nM2Key:\n"+Source;
		
		return info;
	}
}
