/*
 * Game screen that builds the two players from the launching intent's extras, hands them to a
 * Board view, and shows the battle, turn-handoff, end-of-game and piece-summary dialogs by id.
 * Each dialog's OK handler calls removeDialog, so the next showDialog for that id rebuilds it in
 * onCreateDialog with current board data instead of reusing a cached dialog. The attack and
 * next-turn dialogs move play forward by calling the Board's EndTurn or NextTurn when dismissed.
 * The Back key and the Quit menu item both go through Exit's confirmation. Exit may then save an
 * edited army setup, send a surrender for online games, or stop the Board's counter and close.
 */
package com.elrotec.fwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotec.fwf.Player.PlayerColor;

public class Game extends Activity
{
	/**
	 * Dialog ids are passed to showDialog and resolved in onCreateDialog. PREVIOUS_ATTACK reuses
	 * the battle report layout without ending the turn, and each FINISH id announces a different
	 * way the game ended.
	 */
	public static final int DIALOG_ATTACK = 1;
	public static final int DIALOG_NEXT_TURN = 2;
	public static final int DIALOG_PREVIOUS_ATTACK = 3;
	public static final int DIALOG_FINISH_ORB = 4;
	public static final int DIALOG_FINISH_NOMOVE = 5;
	public static final int DIALOG_FINISH_SURRENDER = 6;
	public static final int DIALOG_FINISH_TIMEOUT = 7;
	public static final int DIALOG_FINISH_DISCONNECTED = 8;
	public static final int DIALOG_PIECES_SUMMARY = 9;

	/**
	 * Board view that holds the game state and fills the whole screen; every dialog reads its data
	 * from it.
	 */
	private Board _board;
	private GameType _gameType;
	/**
	 * Assigned only for online games; otherwise it stays null and is still passed to Board.
	 */
	private String _gameId;
	
	@Override
	protected Dialog onCreateDialog(int id)
    {
        AlertDialog alert;
		LayoutInflater inflater;
		View layout;
		
        switch(id) 
        {
        	case DIALOG_ATTACK:
        	case DIALOG_PREVIOUS_ATTACK:
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate
				(
					R.layout.battle_report, (ViewGroup) findViewById(R.id.battle_report)
				);

				String[] pieceNames = getResources().getStringArray(R.array.pieces_names);
				String[] pieceColors = getResources().getStringArray(R.array.pieces_colors);
				// Both combatants and the outcome come from the Board's latest battle report.
				Board.BattleReport br = _board.GetBattleReport();
				
				// Piece type values are offset by one when indexing the name array and the image
				// table below, so type value 0 selects entry 1. Colour values index directly.
				String msg = String.format(getResources().getString(R.string.attack_desc),
					pieceColors[br.GetAttacker().getColor().getValue()],
					pieceNames[br.GetAttacker().getType().getValue() + 1],
					pieceColors[br.GetDefender().getColor().getValue()],
					pieceNames[br.GetDefender().getType().getValue() + 1]);
				TextView attack_msg = (TextView)layout.findViewById(R.id.attack_msg);
				attack_msg.setText(msg);

				LinearLayout attackerBackground = (LinearLayout)layout.findViewById(R.id.attackerBackground);
				LinearLayout defenderBackground = (LinearLayout)layout.findViewById(R.id.defenderBackground);
				TextView attack_result = (TextView)layout.findViewById(R.id.attack_result);
				// Result 1 means the attacker won, -1 the defender won, and 0 is a draw. The
				// winner's panel gets a green tint and the loser's a red one, and a draw tints
				// both red. Any other value leaves the attack description text in attack_result.
				if (br.GetResult() == 1)
				{
					msg = String.format(getResources().getString(R.string.attack_winner),
						pieceColors[br.GetAttacker().getColor().getValue()],
						pieceNames[br.GetAttacker().getType().getValue() + 1]);
					attackerBackground.setBackgroundColor(Color.argb(70, 50, 150, 0));
					defenderBackground.setBackgroundColor(Color.argb(70, 230, 30, 30));
				}
				else if (br.GetResult() == -1)
				{
					msg = String.format(getResources().getString(R.string.attack_winner),
						pieceColors[br.GetDefender().getColor().getValue()],
						pieceNames[br.GetDefender().getType().getValue() + 1]);
					attackerBackground.setBackgroundColor(Color.argb(100, 230, 30, 30));
					defenderBackground.setBackgroundColor(Color.argb(70, 50, 150, 0));
				}
				else if (br.GetResult() == 0)
				{
					msg = getResources().getString(R.string.attack_draw);
					attackerBackground.setBackgroundColor(Color.argb(70, 230, 30, 30));
					defenderBackground.setBackgroundColor(Color.argb(70, 230, 30, 30));
				}
				attack_result.setText(msg);
				
				// Rows are chosen by colour value, with row 0 for white and row 1 for black.
				// Columns are type value plus one, so column 0 is the orb and type value 0 lands
				// on column 1, the trap.
				int [][]drawableID =
					{
						{
							R.drawable.orb_white,
							R.drawable.trap_white,
							R.drawable.dragon_slayer_white,
							R.drawable.wolf_white,
							R.drawable.hunter_white,
							R.drawable.goblin_white,
							R.drawable.orc_white,
							R.drawable.giant_scorpion_white,
							R.drawable.troll_white,
							R.drawable.knight_white,
							R.drawable.fire_elemental_white,
							R.drawable.dragon_white
						},
						{
							R.drawable.orb_black,
							R.drawable.trap_black,
							R.drawable.dragon_slayer_black,
							R.drawable.wolf_black,
							R.drawable.hunter_black,
							R.drawable.goblin_black,
							R.drawable.orc_black,
							R.drawable.giant_scorpion_black,
							R.drawable.troll_black,
							R.drawable.knight_black,
							R.drawable.fire_elemental_black,
							R.drawable.dragon_black
						}
					};
				
				LinearLayout attacker = (LinearLayout)layout.findViewById(R.id.attacker);
				attacker.setBackgroundResource(drawableID
					[br.GetAttacker().getColor().getValue()][br.GetAttacker().getType().getValue() + 1]);
				LinearLayout defender = (LinearLayout)layout.findViewById(R.id.defender);
				defender.setBackgroundResource(drawableID
					[br.GetDefender().getColor().getValue()][br.GetDefender().getType().getValue() + 1]);
        		
        		// Both ids use the same report view; only DIALOG_ATTACK ends the turn when
        		// dismissed, while the replayed report just closes.
        		if (id == DIALOG_ATTACK)
        		{
                    alert = new AlertDialog.Builder(this)
                		.setView(layout)
                		.setTitle(getResources().getString(R.string.attack_title))
                		.setCancelable(false)
                		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                			{
                				public void onClick(DialogInterface dialog, int id)
                				{
                					// Removing rather than dismissing makes the next DIALOG_ATTACK
                					// rebuild from the new battle report instead of showing this
                					// one again.
                					removeDialog(DIALOG_ATTACK);
                					_board.EndTurn();
                				}
                			}
                		)
                		.create();
        		}
        		else
        		{
                    alert = new AlertDialog.Builder(this)
            		.setView(layout)
            		.setTitle(getResources().getString(R.string.attack_title))
            		.setCancelable(false)
            		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
						{
            				public void onClick(DialogInterface dialog, int id)
            				{
            					removeDialog(DIALOG_PREVIOUS_ATTACK);
            				}
            			}
            		)
            		.create();
        		}
        		break;
        	case DIALOG_NEXT_TURN:
    			// Shown between turns so one device can be handed to the other player; the prompt
    			// text names the OK button.
    			alert = new AlertDialog.Builder(this) 
        			.setCancelable(false) 
        			.setMessage
    				(
						String.format(getResources().getString(R.string.pass_device), getResources().getString(R.string.ok))
    				)
        			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
        				{ 
        					public void onClick(DialogInterface dialog, int id) 
        					{ 
        						removeDialog(DIALOG_NEXT_TURN);
        						// The next turn begins only after OK is pressed.
        						_board.NextTurn();
        					} 
        				}
        			)
        			.create();

        		break;
        	case DIALOG_FINISH_ORB:
        		// Closes any battle report still open from a previous attack before announcing the
        		// end. A failure here is ignored so the end dialog still appears.
        		try 
        		{
					removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
				} 
        		catch (Exception ex)
				{
				}
	    		// In an orb win the current player is the winner, while in every other finish case
	    		// below the opponent is.
	    		alert = new AlertDialog.Builder(this)
		    		.setTitle(String.format(getResources().getString(R.string.winner_title), _board.GetCurrentPlayer().getName()))
        			.setMessage(
    					String.format
    					(
							getResources().getString(R.string.winner_orb),
							_board.GetOpponent().getName(),
							_board.GetCurrentPlayer().getName()
    					))
		    		.setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						removeDialog(Game.DIALOG_FINISH_ORB);
    					}
    				})
    			.create();
        		break;
        	case DIALOG_FINISH_NOMOVE:
        		try 
        		{
					removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
				} 
        		catch (Exception ex)
				{
				}
	    		// The current player had no move, so the opponent is named winner; the message
	    		// takes the loser's name first, then the winner's.
	    		alert = new AlertDialog.Builder(this)
		    		.setTitle(String.format(getResources().getString(R.string.winner_title), _board.GetOpponent().getName()))
        			.setMessage(
    					String.format
    					(
							getResources().getString(R.string.winner_no_move),
							_board.GetCurrentPlayer().getName(),
							_board.GetOpponent().getName()
    					))
		    		.setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						removeDialog(Game.DIALOG_FINISH_NOMOVE);
    					}
    				})
    			.create();
	    		break;
        	case DIALOG_FINISH_SURRENDER:
        		try 
        		{
					removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
				} 
        		catch (Exception ex)
				{
				}
	        		// The current player gave up, as triggered from the surrender menu item, so
	        		// the opponent is named winner with the same name order as the no-move case.
	        		alert = new AlertDialog.Builder(this)
	    			.setTitle(String.format(getResources().getString(R.string.winner_title), _board.GetOpponent().getName()))
	    			.setMessage(
    				String.format
    				(
						getResources().getString(R.string.winner_surrender),
						_board.GetCurrentPlayer().getName(),
						_board.GetOpponent().getName()
    					))
			    	.setCancelable(false)
			    	.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						removeDialog(Game.DIALOG_FINISH_SURRENDER);
    					}
    				})
			    	.create();
	    		break;
        	case DIALOG_FINISH_TIMEOUT:
        		try 
        		{
					removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
				} 
        		catch (Exception ex)
				{
				}
	    		// A timeout also goes to the opponent, with the same name order as the no-move
	    		// case.
	    		alert = new AlertDialog.Builder(this)
		    		.setTitle(String.format(getResources().getString(R.string.winner_title), _board.GetOpponent().getName()))
        			.setMessage(
    					String.format
    					(
							getResources().getString(R.string.winner_timout),
							_board.GetCurrentPlayer().getName(),
							_board.GetOpponent().getName()
    					))
		    		.setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						removeDialog(Game.DIALOG_FINISH_TIMEOUT);
    					}
    				})
    			.create();
        		break;        		
        	case DIALOG_FINISH_DISCONNECTED:
        		try 
        		{
					removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
				} 
        		catch (Exception ex)
				{
				}
	    		// A disconnection names no winner, and its title is a fixed string rather than a
	    		// resource.
	    		alert = new AlertDialog.Builder(this)
		    		.setTitle("Error")
        			.setMessage(
    					getResources().getString(R.string.error_disconnect))
		    		.setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						removeDialog(Game.DIALOG_FINISH_DISCONNECTED);
    					}
    				})
    			.create();
        		break; 
        	case DIALOG_PIECES_SUMMARY:
				// The summary content comes entirely from the pieces_summary layout; nothing from
				// the board is filled in here.
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate
				(
					R.layout.pieces_summary, (ViewGroup) findViewById(R.id.pieces_summary)
				);
        		
                alert = new AlertDialog.Builder(this)
            		.setView(layout)        			
            		.setTitle(getResources().getString(R.string.units_summary))
            		.setCancelable(false)
            		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
						{
            				public void onClick(DialogInterface dialog, int id)
            				{
            					removeDialog(DIALOG_PIECES_SUMMARY);
            				}
            			}
            		)
            		.create();
        		break;
        	default:
    			// Unknown ids yield no dialog.
    			alert = null;
        }
        return alert; 
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before the content view is set, which happens at the
		// end of this method.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The extras must carry "GameType"; the other keys read below depend on the mode.
		Bundle b = getIntent().getExtras();

		// The int is used as an index into values(), which works because each GameType value
		// equals its position; for example, 3 gives Setup.
		_gameType = GameType.values()[b.getInt("GameType")];
		Player []players = new Player[2];
		// Setup mode edits a single army, so only the first player is created and players[1] stays
		// null.
		if (_gameType == GameType.Setup)
		{
			players[0] = new Player(PlayerColor.White, "");

		}
		else
		{
			// The second player always takes the colour the first player did not choose.
			PlayerColor playerColor1 = PlayerColor.values()[b.getInt("PlayerColor1")];
			PlayerColor playerColor2 = PlayerColor.Black;
			if (playerColor1 == PlayerColor.Black)
			{
				playerColor2 = PlayerColor.White;
			}
			if (_gameType == GameType.IA)
			{
				players[0] = new Player(playerColor1, b.getString("PlayerName1"));
				players[1] = new IAPlayer(playerColor2, b.getString("PlayerName2"));
			}
			else if (_gameType == GameType.Online)
			{
				_gameId = b.getString("GameId");
				// The remote side becomes an OnlinePlayer bound to the game id: the first slot
				// when joining, the second otherwise.
				if (b.getBoolean("Joining"))
				{
					players[0] = new OnlinePlayer(playerColor1, b.getString("PlayerName1"), _gameId);
					players[1] = new Player(playerColor2, b.getString("PlayerName2"));
				}
				else
				{
					players[0] = new Player(playerColor1, b.getString("PlayerName1"));
					players[1] = new OnlinePlayer(playerColor2, b.getString("PlayerName2"), _gameId);
				}
			}
			else
			{
				players[0] = new Player(playerColor1, b.getString("PlayerName1"));
				players[1] = new Player(playerColor2, b.getString("PlayerName2"));
			}
		}
		// Board receives this activity, the mode, both players and the game id, which is null
		// unless the game is online.
		_board = new Board(Game.this, _gameType, players, _gameId);
		setContentView(_board);
	}

    public GameType GetGameType()
    {
    	return _gameType;
    }
    
	/**
	 * Asks for confirmation, then either handles unsaved setup changes or leaves the game.
	 */
	public void Exit()
	{
		new AlertDialog.Builder(Game.this) 
			.setMessage(getResources().getString(R.string.confirm_quit))
			.setCancelable(false) 
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
			{ 
					public void onClick(DialogInterface dialog, int id) 
					{
						// In setup mode with an edited formation, a second prompt asks whether to
						// save. Yes saves and keeps the screen open; No drops the changes and
						// closes it.
						if (_gameType == GameType.Setup && _board.GetArmySetup().FormationModified())
						{
							new AlertDialog.Builder(Game.this) 
								.setMessage(getResources().getString(R.string.setup_modified))
								.setCancelable(false) 
								.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
								{ 
										public void onClick(DialogInterface dialog, int id) 
										{
											dialog.cancel();
											_board.GetArmySetup().SaveArmySetup();
										}
								})
								.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
								{ 
										public void onClick(DialogInterface dialog, int id) 
										{
											dialog.cancel();
											// Clearing the flag before finishing means the
											// discarded edits are no longer reported as modified.
											_board.GetArmySetup().SetModified(false);
											Game.this.finish();
										}
								})
								.show();
						}
						else
						{						
							// Quitting an online game that is still running sends a surrender for
							// this game id before closing.
							if ((_gameType == GameType.Online) && _board.GameInProgress())
							{
								ServerAdapter.getInstance().SendSurrender(_gameId);
							}
							// The counter is stopped before finish, and onDestroy stops it again,
							// so StopCounter runs twice on this path.
							_board.StopCounter();
							Game.this.finish();
						}
					} 
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
			{ 
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					} 
			})
			.show();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// This also stops the counter when the activity is destroyed without going through Exit.
		_board.StopCounter();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean enabled;
		// The first game_menu item is hidden in setup mode. Otherwise it is enabled only while the
		// game runs, setup is over and the current player is a local human, so it is unavailable
		// on the computer's or the remote player's turn.
		if (_gameType == GameType.Setup)
		{
			menu.getItem(0).setVisible(false);
		}
		else
		{
			enabled = _board.GameInProgress() && (!_board.SetupInProgress())
				&& _board.GetCurrentPlayer().IsHuman() && (!_board.GetCurrentPlayer().IsOnline());
			menu.getItem(0).setEnabled(enabled);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.mnuSurrender:
				new AlertDialog.Builder(Game.this) 
					.setMessage(getResources().getString(R.string.confirm_surrender))
					.setCancelable(false) 
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
					{ 
							public void onClick(DialogInterface dialog, int id) 
							{
								// Online games send the surrender to the server first; then all
								// pieces are revealed and the surrender result dialog is shown.
								if (_gameType == GameType.Online)
								{
									ServerAdapter.getInstance().SendSurrender(_gameId);
								}
								_board.ShowAllPieces();
								showDialog(DIALOG_FINISH_SURRENDER);
							} 
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
					{ 
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
							} 
					})
					.show();
				break;
			case R.id.mnuPiecesSummary:
				showDialog(DIALOG_PIECES_SUMMARY);
			    break;
			case R.id.mnuQuit:
				this.Exit();
				break;		
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
	    // Back is consumed and routed through Exit, so it asks for confirmation instead of closing
	    // the screen directly.
	    if ((keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	this.Exit();
	    	result = true;
	    } 
	    else
	    {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}

	/**
	 * Mode of play. Its int value travels in the "GameType" extra and must equal the constant's
	 * position, because Game.onCreate indexes values() with it.
	 */
	public enum GameType
    {
    	HotSeat(0),
    	IA(1),
    	Online(2),
    	Setup(3);

    	private final int value;

    	GameType(int value)
    	{
    		this.value = value;
    	}

    	public int getValue()
    	{
    		return value;
    	}
    }
}
