/*
 * Collects the player names and colors for a new game, then launches the Game activity with them.
 * The game type comes in as an intent extra and decides how the screen is set up. Local games (hot
 * seat or against the computer) start as soon as Start is pressed and the names pass validation.
 * In online play, a background thread either creates a game on the server and then polls for an
 * opponent, or sends a join request. Each thread reports back through a Runnable posted with
 * runOnUiThread, which reads the fields _gameId, _joinResult or _playerName2 that the thread just
 * wrote. Cancelling the dialog or destroying the activity clears bWaiting and interrupts the
 * thread.
 */
package com.elrotec.fwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotec.fwf.Game.GameType;
import com.elrotec.fwf.Player.PlayerColor;

public class PlayerConfig extends Activity implements OnClickListener
{
	/**
	 * Decoded in onCreate from the "GameType" extra, used as an index into GameType.values().
	 */
	private Game.GameType _gameType;
	/**
	 * Read from the extras only in online mode, so it stays false for local games.
	 */
	private boolean _bJoining = false;
	/**
	 * For a joiner this is the id passed in the extras. For a host it is cleared before creation
	 * and then overwritten by the server's reply: "Failure", an id, or left empty when the call
	 * throws.
	 */
	private String _gameId = "";
	/**
	 * Empty before a join attempt. "Success" starts the game, and any other non-empty value is
	 * shown to the user as the error text.
	 */
	private String _joinResult = "";
	/**
	 * Reused in turn for the create, join and polling threads. Background code checks the
	 * interrupt flag of whichever thread this field holds at that moment.
	 */
	private Thread _waitingThread = null;
	/**
	 * Volatile because the UI thread clears it (cancel, destroy) while the polling thread reads it
	 * as its loop condition.
	 */
	private volatile boolean bWaiting = false;
	/**
	 * Written by the polling thread and read by returnWaitingRes on the UI thread.
	 */
	private String _playerName2 = null;
	
	private EditText txtPlayerName1;
    private EditText txtPlayerName2;
	private ImageButton btnPlayerColor1;
	private ImageButton btnPlayerColor2;
	/**
	 * Starts White and flips on every color-button click, so an odd number of clicks means player
	 * 1 is Black.
	 */
	private Player.PlayerColor PlayerColor1;
	private Button btnStart;
	/**
	 * Kept in fields so the result runnables and listeners can dismiss the dialogs later.
	 */
	private ProgressDialog waitingPlayerDialog = null;
	private AlertDialog errorDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// Must run before setContentView, because Android rejects window features requested after
    	// content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	setContentView(R.layout.player_config);
        
    	//Reads intent extra to know if playing HotSeat, IA or Online
        Bundle b = getIntent().getExtras();
    	// Expects the launching intent to carry extras, with GameType given as the enum's ordinal
    	// position.
    	_gameType = Game.GameType.values()[b.getInt("GameType")];
    	TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
    	if (_gameType == GameType.IA)
    		txtTitle.setText(getResources().getString(R.string.btnIA));
    	else if (_gameType == GameType.HotSeat)
    		txtTitle.setText(getResources().getString(R.string.btnHotSeat));
    	else if (_gameType == GameType.Online)
    		txtTitle.setText(getResources().getString(R.string.btnOnline));
    	this.btnStart = (Button)findViewById(R.id.btnStart);
    	this.btnStart.setOnClickListener(this);
    	this.txtPlayerName1 = (EditText)findViewById(R.id.txtPlayerName1);
    	this.txtPlayerName2 = (EditText)findViewById(R.id.txtPlayerName2);
    	this.btnPlayerColor1 = (ImageButton)findViewById(R.id.btnPlayerColor1);
    	this.btnPlayerColor1.setOnClickListener(this);
    	this.btnPlayerColor2 = (ImageButton)findViewById(R.id.btnPlayerColor2);
    	this.btnPlayerColor2.setOnClickListener(this);
    	
    	//prevents carriage return in edittext
    	txtPlayerName1.setOnKeyListener(new OnKeyListener() {
			// Consumes ENTER on key-down so names stay on one line. Every other key and action
			// returns false and is handled normally.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            if (keyCode == KeyEvent.KEYCODE_ENTER)
		            {
		            	return true;
		            }
		            else
		            	return false;
		        }
				else
					return false;
			}
		});
    	txtPlayerName2.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            if (keyCode == KeyEvent.KEYCODE_ENTER)
		            {
		            	return true;
		            }
		            else
		            	return false;
		        }
				else
					return false;
			}
		});
    	
    	// Set before the online-join branch below, which may toggle it once through onClick.
    	this.PlayerColor1 = PlayerColor.White;
    	
    	//Configure activity for IA, HotSeat or Online
    	SharedPreferences nameSettings = getSharedPreferences("FantasyWarfarePrefsFile", 0);
    	if (_gameType == GameType.IA)
    	{
    		// Against the computer, the second name is fixed and its field locked.
    		txtPlayerName1.setText(nameSettings.getString("PlayerName1", "Player1"));
    		txtPlayerName2.setText("AlIce");
    		txtPlayerName2.setEnabled(false);
    	}
    	else if (_gameType == GameType.Online)
    	{
    		// Online mode is either hosting (create and wait) or joining an existing game whose
    		// details arrive in the extras.
    		_bJoining = b.getBoolean("Joining");
    		if (!_bJoining)
    		{
    			txtPlayerName1.setText(nameSettings.getString("OnlineName", "Player1"));
    			txtPlayerName2.setText("");
    		}
    		else
    		{
    			_gameId = b.getString("GameId");
    			txtPlayerName1.setText(b.getString("PlayerName1"));
    			txtPlayerName2.setText(nameSettings.getString("OnlineName", "Player2"));
    			// Reuses the color click handler. If the host picked "Black", one toggle swaps the
    			// button backgrounds and sets PlayerColor1 to Black, and then both buttons are
    			// locked.
    			if (b.getString("PlayerColor1").equals("Black"))
    				onClick(btnPlayerColor1);
    			btnPlayerColor1.setEnabled(false);
    			btnPlayerColor2.setEnabled(false);
    		}
    		// Both names are read-only online. For a host, the opponent field stays empty until
    		// polling fills it.
    		txtPlayerName1.setEnabled(false);
    		txtPlayerName2.setEnabled(false);
    	}
    	else
    	{
    		// Any other type, such as hot seat, restores both remembered local names.
    		txtPlayerName1.setText(nameSettings.getString("PlayerName1", "Player1"));
    		txtPlayerName2.setText(nameSettings.getString("PlayerName2", "Player2"));
    	}
    }
    
    @Override
    public void onClick(View v) 
    {
    	// Checks run in order: player 1's name is empty, or a joiner's own name is empty, gives
    	// error_no_name. Otherwise an empty second name outside online mode gives
    	// error_no_player2. Otherwise equal names give error_same_name. Example: an online host
    	// "Ann" with an empty opponent field skips the first two checks and compares "Ann" with
    	// "", so no error is raised.
    	if (v==btnStart)
    	{
    		String errorMsg = null;
    		if (txtPlayerName1.getText().toString().length() == 0
    			|| (_gameType == GameType.Online && _bJoining && txtPlayerName2.getText().toString().length() == 0))
    		{
    			errorMsg = getResources().getString(R.string.error_no_name);
    		}
    		else
    		{
    			if (_gameType != GameType.Online
    				&& txtPlayerName2.getText().toString().length() == 0)
    			{
    				errorMsg = getResources().getString(R.string.error_no_player2);
    			}
    			else
    			{
    				//Names must be different
    				if (txtPlayerName1.getText().toString().equals(txtPlayerName2.getText().toString()))
    				{
    					errorMsg = getResources().getString(R.string.error_same_name);
    				}
    			}
    		}
    		
    		if (errorMsg != null)
    		{
    			// Non-cancelable, so only OK closes it.
    			errorDialog = new AlertDialog.Builder (this)
    				.setCancelable(false)
    				.setMessage(errorMsg)
    				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int id) 
    					{
    						errorDialog.dismiss();
    					}
    				}).create();
    			errorDialog.show();
    		}
    		else
    		{
    			//stores names for next starts
	    		//we use a shared preferences storage to remember names of players
		    	SharedPreferences settings = getSharedPreferences("FantasyWarfarePrefsFile", 0);
		        SharedPreferences.Editor editor = settings.edit();
		        // Online mode stores only the local player's own name under "OnlineName": field 1
		        // for a host, field 2 for a joiner. Local games store "PlayerName1", and
		        // "PlayerName2" only when the opponent is not the computer, so the fixed computer
		        // name is never saved.
		        if (_gameType == GameType.Online)
		        {
		        	if (!_bJoining)
		        		editor.putString("OnlineName", txtPlayerName1.getText().toString());
		        	else
		        		editor.putString("OnlineName", txtPlayerName2.getText().toString());
		        }
		        else
		        {
		        	editor.putString("PlayerName1", txtPlayerName1.getText().toString());
		        	if (_gameType != GameType.IA)
		        		editor.putString("PlayerName2", txtPlayerName2.getText().toString());
		        }
		        // commit writes synchronously, so the names are saved before the game starts.
		        editor.commit();
	    		
	    		//starts the new game
		    	if (_gameType == GameType.Online)
		    	{
		    		if (!_bJoining)
		    		{
		    			// Cancelable while creating or waiting. The cancel handler interrupts the
		    			// current thread, asks the server to cancel with whatever _gameId holds
		    			// (it can still be empty if creation has not returned), and clears
		    			// bWaiting so any polling loop stops.
		    			waitingPlayerDialog = ProgressDialog.show(this, "", getResources().getString(R.string.creating_game), true, true, new DialogInterface.OnCancelListener()
		    		    {
		    		       @Override
		    		       public void onCancel(DialogInterface dialog) 
		    		       {
		    		            if (_waitingThread!= null)
		    		            	_waitingThread.interrupt();
		    		            
		    		            //Cancelling game creation over the server
		    		            ServerAdapter.getInstance().CancelGameCreation(_gameId);
		    		            
		    		            bWaiting = false;
		    		            waitingPlayerDialog.dismiss();
		    		       }
		    		    });
		    			
		    			//Creating the game in a sub thread
		    			_gameId = "";
			    		// Because _gameId was just cleared, a creation call that throws leaves it
			    		// empty, and returnCreateRes then reports a connection error.
			    		waitingForPlayer = new Runnable() {
			    			public void run() {
			    				CreateGame();
			    			}
			    	    };
			    	    _waitingThread = new Thread(null, waitingForPlayer, "WaitingForPlayerBackground");
			    	    _waitingThread.start();
		    		}
		    		else
		    		{
		    			// Not cancelable, so the join runs until the server answers or the call
		    			// throws.
		    			waitingPlayerDialog = ProgressDialog.show(this, "", getResources().getString(R.string.joining_game), true, false);
		    			
		    			//Joining the game in a sub thread
		    			_joinResult = "";
			    		// _joinResult was just reset, so a throwing join leaves it empty and
			    		// returnJoinRes substitutes a generic failure text.
			    		waitingForPlayer = new Runnable() {
			    			public void run() {
			    				JoinGame();
			    			}
			    	    };
			    	    _waitingThread = new Thread(null, waitingForPlayer, "WaitingForPlayerBackground");
			    	    _waitingThread.start();
		    		}
		    	}
		    	else
		    	{
		    		// Local games need no server, so they start at once.
		    		StartNewGame();
		    	}
    		}
    	}
    	else if (v==btnPlayerColor1 || v==btnPlayerColor2)
    	{
    		//exchanges the colors of the "buttons"
    		Drawable tmpBack = btnPlayerColor1.getBackground();
    		// Either button swaps both backgrounds, so the two players always show opposite
    		// colors.
    		btnPlayerColor1.setBackgroundDrawable(btnPlayerColor2.getBackground());
    		btnPlayerColor2.setBackgroundDrawable(tmpBack);
    		
    		//Computes player colors
    		if (this.PlayerColor1 == PlayerColor.White)
    			this.PlayerColor1 = PlayerColor.Black;
    		else
    			this.PlayerColor1 = PlayerColor.White;
    	}
    }
    
    /**
     * Passes the game type, id, both names, player 1's color and the joining flag to Game. It then
     * shows a toast for the mode and finishes, so this screen is not left behind Game.
     */
    private void StartNewGame()
    {
    	Intent intent = new Intent(PlayerConfig.this, Game.class);
		Bundle b = new Bundle();
		b.putInt("GameType", _gameType.getValue());
		b.putString("GameId", _gameId);
		b.putString("PlayerName1", txtPlayerName1.getText().toString());
		b.putString("PlayerName2", txtPlayerName2.getText().toString());
		b.putInt("PlayerColor1", PlayerColor1.getValue());
		b.putBoolean("Joining", _bJoining);
		intent.putExtras(b);
		startActivity(intent);
		//Informs user
		if (_gameType == GameType.HotSeat)
			Toast.makeText(this, getResources().getString(R.string.starting_hotseat), Toast.LENGTH_SHORT).show();
		else if (_gameType == GameType.IA)
			Toast.makeText(this, getResources().getString(R.string.starting_ia), Toast.LENGTH_SHORT).show();
		else if (_gameType == GameType.Online)
			Toast.makeText(this, getResources().getString(R.string.starting_online), Toast.LENGTH_SHORT).show();
		//Finishes the player config window
    	finish();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Stops the polling loop at its next check and interrupts any running background thread.
    	bWaiting = false;
    	
    	if (_waitingThread != null)
    		_waitingThread.interrupt();
    }
    
    /**
     * Runs on the background thread. When the thread has been interrupted by a cancel, it sends a
     * second cancel with the real id, because the earlier one may have carried an empty id.
     */
    private void CreateGame()
    {
    	try
    	{
    		//Creates new game
    		_gameId = ServerAdapter.getInstance().CreateNewGame(txtPlayerName1.getText().toString(),
    				PlayerColor1.toString());
    		
    		//Stores game id in field "_gameId" and sends the result to the UI thread; a game created
    		//after the user cancelled is cancelled in turn
    		if (!_waitingThread.isInterrupted())
    			runOnUiThread(returnCreateRes);
    		else
    			ServerAdapter.getInstance().CancelGameCreation(_gameId);
    	}
    	catch (Exception e)
    	{
    		// On failure _gameId is still the empty string set before the thread started.
    		if (!_waitingThread.isInterrupted())
    			runOnUiThread(returnCreateRes);
    	}
    }
    
    /**
     * Runs on the background thread with the game id taken from the extras and the joiner's name
     * from field 2.
     */
    private void JoinGame()
    {
    	try
    	{
    		//Joins the game
    		_joinResult = ServerAdapter.getInstance().JoinGame(_gameId,
    				this.txtPlayerName2.getText().toString());
    		
    		//Stores the result in field "_joinResult" and sends it to the UI thread
    		if (!_waitingThread.isInterrupted())
    			runOnUiThread(returnJoinRes);
    	}
    	catch (Exception e)
    	{
    		// An exception leaves _joinResult empty unless an earlier assignment succeeded.
    		if (!_waitingThread.isInterrupted())
    			runOnUiThread(returnJoinRes);
    	}
    }
    
    /**
     * Runs on the UI thread after creation. "Failure" means the name is already used, and empty
     * means no connection. Any other value is the game id: the dialog stays open with a new
     * message and polling begins.
     */
    private Runnable returnCreateRes = new Runnable() 
    {
    	public void run() 
    	{
    		if (_gameId.equals("Failure"))
    		{
    			waitingPlayerDialog.dismiss();
	    		
    			errorDialog = new AlertDialog.Builder (PlayerConfig.this)
					.setCancelable(false)
					.setMessage(getResources().getString(R.string.error_name_used))
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							errorDialog.dismiss();
						}
					}).create();
    			errorDialog.show();
    		}
    		else if (_gameId.length() == 0)
    		{
    			waitingPlayerDialog.dismiss();
    			
    			errorDialog = new AlertDialog.Builder (PlayerConfig.this)
					.setCancelable(false)
					.setMessage(getResources().getString(R.string.error_no_connect))
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							errorDialog.dismiss();
						}
					}).create();
    			errorDialog.show();
    		}
    		else
    		{
	    		//Sets waitingPlayerDialog text
	    		waitingPlayerDialog.setMessage(getResources().getString(R.string.waiting_player));
	    		
	    		//Waits for the second player in a sub thread
	    		bWaiting = true;
	    		waitingForPlayer = new Runnable() {
	    			public void run() {
	    				WaitForPlayer();
	    			}
	    	    };
	    	    _waitingThread = new Thread(null, waitingForPlayer, "WaitingForPlayerBackground");
	    	    _waitingThread.start();
    		}
    	}
    };
    
    /**
     * Runs on the UI thread after a join. Only the exact text "Success" starts the game.
     */
    private Runnable returnJoinRes = new Runnable() 
    {
    	public void run() 
    	{
    		if (_joinResult.equals("Success"))
    		{
    			//go to new game
    			waitingPlayerDialog.dismiss();
    			
    			//Starts the game
    			StartNewGame();
    		}
    		else
    		{
    			if (_joinResult.length() == 0)
    				_joinResult = getResources().getString(R.string.error_join_fail);
    			
    			waitingPlayerDialog.dismiss();
    			
				errorDialog = new AlertDialog.Builder (PlayerConfig.this)
					.setCancelable(false)
					.setMessage(_joinResult)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							errorDialog.dismiss();
						}
					}).create();
				errorDialog.show();
    		}
    	}
    };
    
    /**
     * Holds the most recent background Runnable; it is replaced each time a new thread is started.
     */
    private Runnable waitingForPlayer;
    /**
     * Copies the opponent's name into field 2 before StartNewGame reads it into the extras.
     */
    private Runnable returnWaitingRes = new Runnable() 
    {
    	public void run() 
    	{
    		txtPlayerName2.setText(_playerName2);
    		
			//go to new game
    		waitingPlayerDialog.dismiss();
    		
    		//Starts the game
    		StartNewGame();
    	}
    };
    
    /**
     * Asks the server repeatedly, with no delay between calls in this loop, until a name comes
     * back or bWaiting is cleared elsewhere. Any exception ends the loop without posting a result,
     * so the dialog stays until the user cancels it.
     */
    private void WaitForPlayer()
    {
    	try
    	{
    		//Polls the server until a second player joins
    		while (bWaiting)
    		{
	    		_playerName2 = ServerAdapter.getInstance().WaitForPlayer(_gameId);
		    	// An empty name means nobody has joined yet and the loop asks again. A non-empty
		    	// name clears bWaiting, so this pass is the last one.
		    	if (_playerName2.length() > 0)
		    	{
		    		bWaiting = false;
		    		
		    		//sends the order to stop waiting dialog and go to next activity
		    		if (!_waitingThread.isInterrupted())
		    			runOnUiThread(returnWaitingRes);
		    	}
    		}
    	}
    	catch (Exception e)
    	{
    	}
    }
}
