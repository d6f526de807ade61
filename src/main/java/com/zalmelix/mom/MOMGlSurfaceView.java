/*
 * Forwards touch input from this surface to native code through MOMLib.touch, together with a
 * running serial number. A down or up event reports the single pointer that changed, while a move
 * reports every pointer under one shared serial. The serial restarts when the first finger goes
 * down. A down event that leaves three or more pointers on screen opens the debug input.
 */
package com.zalmelix.mom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * 터치리스너를 override하여 입력 이벤트를 발생시킨다.
 */
public class MOMGlSurfaceView extends SurfaceView {
	private int mTouchSerial = 0;
    public MOMGlSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	float x,y;
    	int action,i=0;
    	int cnt = e.getPointerCount();
    	
    	action=e.getAction() & MotionEvent.ACTION_MASK;
    	
    	switch(action) {
    	case MotionEvent.ACTION_UP:
    		// Without a break, ACTION_UP falls through into the pointer-up handling with index 0.
    		i=0;
    	case MotionEvent.ACTION_POINTER_UP:
    		if(action==MotionEvent.ACTION_POINTER_UP) {
    			i=getIndex(e);
    			if(i<0)return true;
    		}
    		mTouchSerial++;
    		x = e.getX(i);
    		y = e.getY(i);
    		// Pointer-up events are also reported as ACTION_UP, so native code sees a single up
    		// code.
    		MOMLib.touch(MotionEvent.ACTION_UP, mTouchSerial, e.getPointerId(i), cnt, x, y);

    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    	case MotionEvent.ACTION_DOWN:
			if(action==MotionEvent.ACTION_POINTER_DOWN) {
				i=getIndex(e);
				if(i<0)return true;			
			} else i=0;
			// A down event with only one pointer starts a new gesture, so its serial becomes 1.
			if(1 == cnt) 
				mTouchSerial = 0;
			mTouchSerial++;
			x = e.getX(i);
			y = e.getY(i);
			MOMLib.touch(MotionEvent.ACTION_DOWN, mTouchSerial, e.getPointerId(i), cnt, x, y);
			// A down event that leaves three or more pointers on screen opens the debug input.
			if(cnt>2) {
				MOMActivity.mSelf.showDebugInput();
			}
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// One increment per move event, shared by all pointers reported in it.
    		mTouchSerial++;
    		for(i=0;i<cnt ; ++i) {
    			x = e.getX(i);
        		y = e.getY(i);
        		MOMLib.touch(action, mTouchSerial, e.getPointerId(i), cnt, x, y);
        	}
    		break;
    	default:
    		break;
    	}
    	return true;
    }

	private int getIndex(MotionEvent e) {
		// For example, action 0x0105 gives pointer index 1.
		return (e.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}
	

	
	
	class MyInputConnection extends BaseInputConnection {

		public MyInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
			// Asks for fullscreen mode once, when the connection is created. commitText below only
			// delegates to the base class.
			reportFullscreenMode(true);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			return super.commitText(text, newCursorPosition);
		}

	}
}
