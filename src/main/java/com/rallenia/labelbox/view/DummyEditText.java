/*
 * An EditText that passes its input on to another view set with setBinder. Text changes go to that
 * view through TextUpdateListener, so the bound view must implement it or the cast throws
 * ClassCastException. Key events are still handled by the EditText itself. With no binder, its
 * result is returned. With a binder, the bound view's handler runs afterwards and its result is
 * the one returned.
 */
package com.rallenia.labelbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class DummyEditText extends EditText {
	private static final String TAG = "DummyEditText";
	
	public interface TextUpdateListener {
    	public void onTextChanged(CharSequence s, int start, int before, int count);
    }
	
	private View view;

	public DummyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBinder(View view) {
		this.view = view;
	}
	
	@Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The null check also covers text changes fired while the EditText is being constructed,
        // before any binder can be set.
        if(view != null) {
            ((TextUpdateListener)view).onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.d(TAG, "in onKeyMultiple");
		
		if(view == null) {
			return super.onKeyMultiple(keyCode, repeatCount, event);
		} else {
			// The EditText still processes the keys so it keeps its own text state. Its return
			// value is dropped in favour of the bound view's.
			super.onKeyMultiple(keyCode, repeatCount, event);
			return view.onKeyMultiple(keyCode, repeatCount, event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "in onKeyDown");
		
		if(view == null) {
			return super.onKeyDown(keyCode, event);
		} else {
			super.onKeyDown(keyCode, event);
			return view.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "in onKeyUp");
		
		if(view == null) {
			return super.onKeyUp(keyCode, event);
		} else {
			super.onKeyUp(keyCode, event);
			return view.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * Pre-IME keys reach this method before the input method can consume them, so the bound view
	 * gets to see them too.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		Log.d(TAG, "in onKeyPreIme");
		
		if(view == null) {
			return super.onKeyPreIme(keyCode, event);
		} else {
			super.onKeyPreIme(keyCode, event);
			return view.onKeyPreIme(keyCode, event);
		}
	}
}
