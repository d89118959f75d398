/*
 * Shows a status text and a countdown; a Handler ticks once a second from PLAYTIME and calls the
 * board's Timeout at zero. ResetCounter starts or restarts the countdown, and StopCounter halts
 * it.
 */
package com.elrotec.fwf;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StateBar extends LinearLayout {

	private Context _context;
	private TextView txtState;
	private TextView txtCounter;
	private Board _board;
	
	public static final int PLAYTIME = 30;
	
	public StateBar(Context context, Board board) {
		super(context);
		_context = context;
		_board = board;
        LayoutInflater.from(_context).inflate(R.layout.state_bar, this, true);
        txtState = (TextView) findViewById(R.id.txtState);
        txtCounter = (TextView) findViewById(R.id.txtCounter);
	}


	/**
	 * Asks each child to lay out again after this bar's own layout pass.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	    final int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        final View view = getChildAt(i);
	        view.requestLayout();
	    }
	}
	
	public void SetState(String state) {
		txtState.setText(state);
	}
	
	// The Game Timer ----------------
	private Handler timerHandler = new Handler();
	int _counter = PLAYTIME;
	/**
	 * From 6 down, even values show red and odd ones white, so 6, 4, 2 and 0 flash. The task
	 * reposts itself until zero.
	 */
	private Runnable UpdateTimeTask = new Runnable() {
	     public void run() {
	    	_counter--; 
	    	txtCounter.setText(String.valueOf(_counter));
	    	if (_counter <= 6 && _counter % 2 == 0){
	    		txtCounter.setTextColor(Color.rgb(230, 30, 30));
	    	} else {
	    		txtCounter.setTextColor(Color.WHITE);
	    	}
	        if (_counter == 0){
	        	_board.Timeout();
	            StopCounter();
	        } else {
	        	timerHandler.postDelayed(this, 1000);
	        }
	    }
	    
	};	
	
	public void StopCounter() {
        timerHandler.removeCallbacks(UpdateTimeTask);		
	}
	
	public void ResetCounter() {
		_counter = PLAYTIME;
		// Removing any pending tick first keeps a single chain of ticks running, so repeated
		// resets do not speed up the countdown.
		timerHandler.removeCallbacks(UpdateTimeTask);
        timerHandler.postDelayed(UpdateTimeTask, 1000);
    	txtCounter.setText(String.valueOf(_counter));
    	txtCounter.setTextColor(Color.WHITE);
	}
}
