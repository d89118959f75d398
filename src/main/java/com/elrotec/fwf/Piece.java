/*
 * Represents one game piece as an Android View that holds its board row and column, type, owner
 * color, and whether it has been discovered or has moved. Board code reads these through getters
 * and updates the position with MoveTo. The two flags can only be switched from false to true.
 * Draw paints the piece image, plus an optional rank image on top, into the square for its current
 * cell.
 */
package com.elrotec.fwf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class Piece extends View
{
  private int _row;
  private int _col;
  private PieceType _type;
  private Player.PlayerColor _color;
  private boolean _discovered;
  private boolean _hasMoved;
  
  public enum PieceType
  {
    Orb(-1),
    Trap(0),
    DragonSlayer(1),
    Wolf(2),
    Hunter(3),
    Goblin(4),
    Orc(5),
    GiantScorpion(6),
    Troll(7),
    Knight(8),
    FireElemental(9),
    Dragon(10);
    
    /**
     * Numeric value of each type: -1 for Orb, 0 for Trap, and 1 to 10 for the rest in declaration
     * order.
     */
    private final int value;
    
    PieceType(int value)
    {
      this.value = value;
    }
    
    public int getValue()
    {
      return this.value;
    }
  }

  public Piece(Context context, int row, int col, PieceType type, Player.PlayerColor color)
  {
    super(context);

    _row = row;
    _col = col;
    _type = type;
    _color = color;
    _discovered = false;
    _hasMoved = false;
  }
  
  public int getCol()
  {
    return _col;
  }
  
  public int getRow()
  {
    return _row;    
  } 
  
  public PieceType getType()
  {
    return _type;
  }
  
  public Player.PlayerColor getColor()
  {
    return _color;
  }
  
  public boolean IsDiscovered()
  {
    return _discovered;
  }
  
  public void SetDiscovered()
  {
    _discovered = true;
  }
  
  public boolean HasMoved()
  {
    return _hasMoved;
  }
  
  public void SetMoved()
  {
    _hasMoved = true;
  }
  
  /**
   * Changes only the coordinates; SetMoved must be called separately to record that the piece has
   * moved.
   */
  public void MoveTo(int row, int col)
  {
    _row = row;
    _col = col;    
  }
  
  public void Draw(Canvas c, Bitmap img, Bitmap rank)
  {    
    // Rows are shifted down by one square height and the top and left edges are inset by one
    // pixel; with 40-pixel squares, row 0 column 2 gives left 81, top 41, right 120, bottom 80.
    Rect dest = new Rect(Math.round(_col * Board.SQUARE_WIDTH + 1), 
                         Math.round(_row * Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT + 1),
                         Math.round(_col * Board.SQUARE_WIDTH + Board.SQUARE_WIDTH),
                         Math.round(_row * Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT + Board.SQUARE_HEIGHT));    
        
    c.drawBitmap(img, null, dest, null);
    
    // The rank overlay uses the same rectangle and is drawn after the piece, so it sits on top.
    if (rank != null)
    {
      c.drawBitmap(rank, null, dest, null);
    }       
  }  
}
