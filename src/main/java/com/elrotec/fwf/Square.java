/*
 * Represents one board cell by row and column and draws it as a highlight, a 2-pixel outline plus
 * a fainter fill, coloured by the kind passed to Draw.
 */
package com.elrotec.fwf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Square {
	private int _row;
	private int _col;
	public Square(int row, int col){
		_row = row;
		_col = col;
	}
	public int getCol() {
		return _col;
	}
	
	public int getRow() {
		return _row;
	}

	public enum SquareType {
		selection,
		action,
		navigation,
		lastAction
	}
	
	/**
	 * With square width and height both 10, row 0 col 1 gives left 11, top 11, right 20, bottom
	 * 20.
	 */
	public void Draw(Canvas canvas, SquareType state) {
		// Board rows are offset by one square height
		Rect r = new Rect(
				Math.round((_col * Board.SQUARE_WIDTH + 1f)), 
				Math.round((_row * Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT + 1f)), 
				Math.round((_col * Board.SQUARE_WIDTH + Board.SQUARE_WIDTH)), 
				Math.round(_row * Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT));

		Paint p = new Paint();
		switch (state) {
		case selection:
			p.setARGB(150, 71, 89, 255);	
			break;
		case action:
			p.setARGB(150, 255, 40, 40);	
			break;
		case navigation: 
			p.setARGB(150, 0, 130, 20);	
			break;
		case lastAction:
			p.setARGB(150, 255, 200, 55);	
			break;
		default:
			p.setARGB(0, 0, 0, 0);	
			break;
		}
		
		p.setStrokeWidth(2.0f);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawRect(r, p);
		
		// Same colour as the outline but at alpha 50 instead of 150, so the fill is fainter.
		switch (state) {
		case selection:
			p.setARGB(50, 71, 89, 255);	
			break;
		case action:
			p.setARGB(50, 255, 40, 40);	
			break;
		case navigation: 
			p.setARGB(50, 0, 130, 20);	
			break;
		case lastAction:
			p.setARGB(50, 255, 200, 55);	
			break;
		default:
			p.setARGB(0, 0, 0, 0);	
			break;
		}
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(r, p);
	}

	
	
}
