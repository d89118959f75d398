/*
 * Relays an online opponent's actions from the game server to the local board. GetArmySetup and
 * GetNextMove each start a background thread that blocks on ServerAdapter.WaitForAction for this
 * game id and parses the reply as a JSON array. The thread stores the reply's payload in _setup or
 * _move, then posts arg1 codes to messageHandler. The handler's handleMessage applies the stored
 * payload to _board or _armySetup on the handler's own thread. A move arrives as three timed
 * messages in a fixed order: select piece, select destination, confirm.
 */
package com.elrotec.fwf;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;

public class OnlinePlayer extends Player
{
  /**
   * Set by each public call before the worker thread starts, and read later by messageHandler, so
   * handled messages act on the board from the latest call.
   */
  private Board _board;      
  private ArmySetup _armySetup;
  private JSONArray _setup;
  private String _gameId;
  /**
   * Written by the worker thread before it posts the matching message, then read in handleMessage.
   */
  private Move _move;
  private Runnable onlinePlayer;

  /**
   * Codes carried in Message.arg1 rather than Message.what; handleMessage compares only arg1.
   */
  public static final int MSG_ONLINE_DISCONNECTED = -1;
  public static final int MSG_ONLINE_PLAYER_SURRENDER = 0;
  public static final int MSG_ONLINE_PLAYER_SETUP = 1;
  public static final int MSG_ONLINE_PLAYER_SELECT_PIECE = 2;
  public static final int MSG_ONLINE_PLAYER_SELECT_DESTINATION = 3;
  public static final int MSG_ONLINE_PLAYER_CONFIRM_DESTINATION = 4;  

  public class Move
  {
    public Piece piece;
    public Square destination;
    
    public Move(Piece p, Square d)
    {
      piece = p;
      destination = d;
    }
  }
  
  public OnlinePlayer(PlayerColor color, String name, String gameId)
  {
    super(color, name);
    _gameId = gameId;
  }
    
  @Override
  public boolean IsHuman()
  {
    return true;    
  }  
  
  @Override
  public boolean IsOnline()
  {
    return true;    
  }
  
  /**
   * Returns at once; the opponent's setup, surrender or a disconnection is delivered later through
   * messageHandler.
   */
  public void GetArmySetup(Board board, ArmySetup armySetup)
  {
    _board = board;
    _armySetup = armySetup;
    onlinePlayer = new Runnable() 
    {
      public void run() 
      {
        try
        {
          // Blocks this worker thread until the server reports the opponent's next action; element
          // 0 of the array names the action.
          JSONArray jArray = new JSONArray(ServerAdapter.getInstance().WaitForAction(_gameId));

          // If setup has ended in the meantime, the reply is dropped and no message is posted.
          if (_board.SetupInProgress())
          {     
            if (jArray.getString(0).equals("Surrender"))
            {                    
              Message setupMsg = new Message();
              setupMsg.arg1 = MSG_ONLINE_PLAYER_SURRENDER;
              messageHandler.sendMessage(setupMsg);
            }
            else if (jArray.getString(0).equals("SetupArmy"))
            {
              // Element 1 is itself a JSON string, parsed here into the layout later passed to
              // SetSpecificArmy.
              _setup = new JSONArray(jArray.getString(1));
            
              Message setupMsg = new Message();
              setupMsg.arg1 = MSG_ONLINE_PLAYER_SETUP;
              messageHandler.sendMessage(setupMsg);
            }
            else
            {
              // Any other action name during setup is reported as a lost connection.
              Message setupMsg = new Message();
              setupMsg.arg1 = MSG_ONLINE_DISCONNECTED;
              messageHandler.sendMessage(setupMsg);
            }            
          }
        }
        catch (Exception e)
        {     
          // Server errors, malformed JSON or a missing element all end here and are reported as a
          // disconnection.
          Message setupMsg = new Message();
          setupMsg.arg1 = MSG_ONLINE_DISCONNECTED;
          messageHandler.sendMessage(setupMsg);          
        }          
      }
    };
    
    Thread thread = new Thread(null, this.onlinePlayer, "OnlinePlayerBackground");
    thread.start();        
  }
  
  public void GetNextMove(Board board)
  {
    // Same pattern as GetArmySetup, but it accepts a move or surrender only while the game is in
    // progress.
    _board = board;
    onlinePlayer = new Runnable() 
    {
      public void run() 
      {
        try
        {
          JSONArray jArray = new JSONArray(ServerAdapter.getInstance().WaitForAction(_gameId));

          if (_board.GameInProgress())
          {     
            if (jArray.getString(0).equals("Surrender"))
            {                    
              Message setupMsg = new Message();
              setupMsg.arg1 = MSG_ONLINE_PLAYER_SURRENDER;
              messageHandler.sendMessage(setupMsg);
            }
            else if (jArray.getString(0).equals("MoveUnit"))
            {      
              Message selectPieceMsg = new Message();

              // For the reply ["MoveUnit","[3,4,2,4]"], the piece comes from GetPiece(3, 4) and
              // the destination is Square(2, 4).
              JSONArray move = new JSONArray(jArray.getString(1));
              Piece piece = _board.GetPiece(move.getInt(0), move.getInt(1));
              Square destination = new Square(move.getInt(2), move.getInt(3));

              // Stored before any message is sent, so the handler can read it when SELECT_PIECE
              // arrives.
              _move = new Move(piece, destination);
              
              selectPieceMsg.arg1 = MSG_ONLINE_PLAYER_SELECT_PIECE;      
              messageHandler.sendMessage(selectPieceMsg);
              
              // The pauses space the three steps about a quarter and half a second apart; only
              // this worker thread sleeps, not the handler's thread.
              try { Thread.sleep(250); } catch (InterruptedException e) { }
              
              Message selectDestinationMsg = new Message();
              
              selectDestinationMsg.arg1 = MSG_ONLINE_PLAYER_SELECT_DESTINATION;      
              messageHandler.sendMessage(selectDestinationMsg);
              
              try { Thread.sleep(500); } catch (InterruptedException e) { }
              
              Message movePieceMsg = new Message();
              
              movePieceMsg.arg1 = MSG_ONLINE_PLAYER_CONFIRM_DESTINATION;      
              messageHandler.sendMessage(movePieceMsg);
            }
            else
            {
              Message setupMsg = new Message();
              setupMsg.arg1 = MSG_ONLINE_DISCONNECTED;
              messageHandler.sendMessage(setupMsg);
            }            
          }
        }
        catch (Exception e)
        {
          Message setupMsg = new Message();
          setupMsg.arg1 = MSG_ONLINE_DISCONNECTED;
          messageHandler.sendMessage(setupMsg);          
        }
      }
    };

    Thread thread = new Thread(null, this.onlinePlayer, "OnlinePlayerBackground");
    thread.start();        
  }  
    
  /**
   * Built without a Looper argument, so it binds to the Looper of the thread that constructs this
   * OnlinePlayer, and handleMessage runs there rather than on the worker thread.
   */
  private Handler messageHandler = new Handler() 
  {
    public void handleMessage(Message msg) 
    {
      if (msg.arg1 == MSG_ONLINE_DISCONNECTED)
      {
        _board.DisconnectedFromServer();
      }
      else if (msg.arg1 == MSG_ONLINE_PLAYER_SURRENDER)
      {   
        // Surrender is passed to the board as a selection of a null piece.
        _board.SelectOpponentPiece(null);
      }
      else if (msg.arg1 == MSG_ONLINE_PLAYER_SETUP) 
      {        
        _armySetup.SetSpecificArmy(_setup);        
      }
      else if (msg.arg1 == MSG_ONLINE_PLAYER_SELECT_PIECE)
      {
        _board.SelectOpponentPiece(_move.piece);        
      }
      else if (msg.arg1 == MSG_ONLINE_PLAYER_SELECT_DESTINATION)
      {
        _board.SelectOpponentDestination(_move.destination);        
      }
      else if (msg.arg1 == MSG_ONLINE_PLAYER_CONFIRM_DESTINATION)
      {
        _board.MoveOpponentPiece(_move.destination);        
      }      
    }
  };  
}
