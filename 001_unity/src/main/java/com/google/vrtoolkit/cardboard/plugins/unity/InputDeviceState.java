/*
 * Tracks one input device's joystick axes and turns each joystick motion event into a decoded pair
 * of X/Y values. The constructor records the codes of the device's joystick-class axes.
 * onJoystickMotion reads those axes and scales axis codes 0 and 1 (MotionEvent.AXIS_X and AXIS_Y)
 * into packed integers. It then calls unpackData, which splits out two 8-bit values and an
 * expected checksum. getCheckSum recomputes a checksum from the 8-bit values, and a mismatch
 * replaces both results with -128.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

public class InputDeviceState {
    private final InputDevice mDevice;
    /**
     * Axis codes of the joystick-class motion ranges, in the order getMotionRanges returned them;
     * the per-axis arrays below share this length.
     */
    private final int[] mAxes;
    private final float[] mAxisValues;
    private final SparseIntArray mKeys;
    /**
     * Result array returned by onJoystickMotion, indexed by axis code 0 or 1 rather than by
     * position in mAxes.
     */
    private final int[] mValues;
    private final int[] mPackedValues;
    
    public InputDeviceState(InputDevice device){
        mDevice = device;
        int count = 0;
        // Counts first so the arrays can be sized exactly; the second loop fills mAxes in the same
        // order.
        for (MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            	count++;
            }
        }
        mAxes = new int[count];
        mAxisValues = new float[count];
        mValues = new int[count];
        mPackedValues = new int[count];
        
        
        int i = 0;
        for (MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                mAxes[i++] = range.getAxis();
            }
        }
        
        mKeys = new SparseIntArray();
        
    }
	public InputDevice getDevice() {
	    return mDevice;
	}
	
	public int getAxisCount() {
	    return mAxes.length;
	}
	
	public int getAxis(int axisIndex) {
	    return mAxes[axisIndex];
	}
	
	public float getAxisValue(int axisIndex) {
	    return mAxisValues[axisIndex];
	}
	
	public int getKeyCount() {
	    return mKeys.size();
	}
	
	public int getKeyCode(int keyIndex) {
	    return mKeys.keyAt(keyIndex);
	}
	
	public boolean isKeyPressed(int keyIndex) {
	    return mKeys.valueAt(keyIndex) != 0;
	}
	
	public int[] onJoystickMotion(MotionEvent event) {
		
		try
		{
	    for (int i = 0; i < mAxes.length; i++) {
	        int axis = mAxes[i];
	        float value = event.getAxisValue(axis);
	        mAxisValues[i] = value;
	        int scaledValue = 0;
	        int packedValue = 0;
	        if (value > 0.5) {
	        	// Values beyond 0.5 are shifted back by 0.5 before scaling, e.g. 0.75 gives
	        	// scaledValue 128 and packedValue 1024.
	        	scaledValue = (int)((value - 0.5) * 256 * 2);
	        	packedValue = (int)((value - 0.5) * 4096);
			}else if (value < -0.5) {
				scaledValue = (int)((value + 0.5) * 256 * 2);
				packedValue = (int)((value + 0.5) * 4096);
			}else if (value != 0.5) {
				scaledValue =  (int)(value * 256 * 2);
				packedValue = (int)(value * 4096);
			}
	        // Only axis codes 0 and 1 are kept, at the index equal to the code; any exception from
	        // here on, such as an index past a short array, ends in the catch below and yields
	        // -128, -128.
	        if(axis <= 1)
	        {
	        	mValues[axis] = scaledValue;
	        	mPackedValues[axis] = packedValue;
	        }
	    }
	    
	    // Must run before getCheckSum, which reads the AdcX and AdcY set here. Both packed values
	    // 0 give 128, 128 and expected sum 0, but their checksum is 7, so a centred stick reports
	    // -128, -128.
	    unpackData(mPackedValues[0], mPackedValues[1]);
	    int sum = getCheckSum();
	    if(sum != expectedSum)
	    {
	    	mValues[0] = -128;
	    	mValues[1] = -128;
	    }
	    else
	    {
	    	// The scaled value's sign makes the 8-bit value signed, e.g. AdcX 200 with a negative
	    	// scaled X gives -56, so results span -256 to 255.
	    	mValues[0] = ( mValues[0] < 0 ? AdcX - 256 : AdcX );
	    	mValues[1] = ( mValues[1] < 0 ? AdcY - 256 : AdcY );
	    }
		}catch(Exception e)
		{
			e.printStackTrace();
			mValues[0] = -128;
	    	mValues[1] = -128;
	    	
		}
	    
	    // The same array is returned and overwritten on every call, so callers must read it before
	    // the next event.
	    return mValues;
	}
	
	// Computes the checksum over the bit patterns of the decoded X and Y values.
	private int getCheckSum() {
	    String bitsX = Integer.toBinaryString(AdcX);
	    String bitsY = Integer.toBinaryString(AdcY);
	    int lengthX = bitsX.length(), lengthY = bitsY.length();
	    // Left-pads to 8 digits so string index 0 is always bit 7; AdcX and AdcY never exceed 255,
	    // so no string is longer.
	    if(lengthX < 8)
	    {
	    	for(int i=0; i< 8-lengthX; ++i) bitsX = '0'+bitsX;
	    }
	    if(lengthY < 8)
	    {
	    	for(int i=0; i< 8-lengthY; ++i) bitsY = '0'+bitsY;
	    }
	
	    int zeroBitsX = 0, oneBitsY = 0, differingPairs = 0;
	    if(bitsX.substring(1,2).equals("0")) zeroBitsX++;
	    if(bitsX.substring(3,4).equals("0")) zeroBitsX++;
	    if(bitsX.substring(5,6).equals("0")) zeroBitsX++;
	    if(bitsX.substring(7,8).equals("0")) zeroBitsX++;

	    if(bitsY.substring(0,1).equals("1")) oneBitsY++;
	    if(bitsY.substring(2,3).equals("1")) oneBitsY++;
	    if(bitsY.substring(4,5).equals("1")) oneBitsY++;
	    if(bitsY.substring(6,7).equals("1")) oneBitsY++;

	    if(bitsX.charAt(0) != bitsY.charAt(1)) differingPairs++;
	    if(bitsX.charAt(2) != bitsY.charAt(3)) differingPairs++;
	    if(bitsX.charAt(4) != bitsY.charAt(5)) differingPairs++;
	    if(bitsX.charAt(6) != bitsY.charAt(7)) differingPairs++;
	    
	    // Each count is at most 4 and differing pairs weigh 2, so the sum is 0 to 16 and 16 wraps
	    // to 0. For AdcX = AdcY = 128 the counts are 4, 1 and 1, giving 4 + 1 + 2 = 7.
	    int sum = zeroBitsX + oneBitsY +differingPairs*2;
	    
	    return (sum>=16?sum-16:sum);
	    
	}



	/**
	 * Scratch results of unpackData, meaningful only between that call and the checksum test in
	 * onJoystickMotion.
	 */
	private int AdcX, AdcY, expectedSum;
	// Unpacks the 8-bit values and the expected checksum bits from the raw axis data.
	private void unpackData(int dataX, int dataY) {

		// Both axes at rest decode to the midpoint 128 with expected sum 0.
		if(dataX == 0 && dataY == 0)
		{
			AdcX = 128;
			AdcY = 128;
			expectedSum = 0;
		}
		else
		{   
			// AdcX bits 0-1 come from dataX bits 9-10, bits 2-5 from bits 0-3, and bits 6-7 from
			// bits 7-8; the masks keep the result in 0..255 even for negative input.
			AdcX = ((dataX >> 9) & 0x0003);
			AdcX |= ((dataX << 2) & 0x003c);
			AdcX |= ((dataX >> 1) & 0x00c0);

			// Expected-sum bits 3-5 come from dataX bits 4-6 and bits 0-2 from dataY bits 4-6,
			// giving 0..63.
			expectedSum = ((dataX >> 1) & 0x0038);

			AdcY = ((dataY >> 9) & 0x0003);
			AdcY |= ((dataY << 2) & 0x003c);
			AdcY |= ((dataY >> 1) & 0x00c0);

			expectedSum |= ((dataY >> 4) & 0x0007);
		}
	}
}
