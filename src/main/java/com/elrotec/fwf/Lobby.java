/*
 * Runs the online lobby screen, with a game-list tab, a chat tab and a player list. onResume asks
 * for a name the first time. GetLobbyInfo then starts one thread that joins the lobby and keeps
 * polling ServerAdapter. Each reply goes through ReturnLobbyInfo to the UI thread, where
 * returnLobbyRes or returnLobbyError handles it. The volatile bRunning flag is shared by the UI
 * and that thread: GetLobbyInfo sets it, while LeaveLobby, the progress-dialog cancel listener and
 * returnLobbyError clear it. Choosing an open game, or New Game, opens PlayerConfig with a Bundle.
 */
package com.elrotec.fwf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class Lobby extends TabActivity implements View.OnClickListener {
	/**
	 * Reassigned to each received game list in returnLobbyRes; the adapter keeps using the list
	 * created in onCreate.
	 */
	private ArrayList<GameItem> m_gameList = null;   
	private GameListAdapter m_gameListAdapter = null;
	private ListView lstGame;
	private TextView txtEmpty;
	private TextView lstPlayer;
	private EditText txtMsg;
	private TextView txtChat;
	private Button btnNewGame;
	private Button btnSendMsg;
	private AdView adView;
	private AlertDialog.Builder nameDialog;
	private Thread serverThread = null;
	private Runnable sendInfo;
	/**
	 * Volatile because the poll thread reads it in its loop while UI callbacks set and clear it.
	 * True means a session is running, which makes repeated GetLobbyInfo calls do nothing.
	 */
	private volatile boolean bRunning = false;
	private Runnable getLobbyInfo;
	/**
	 * Latest reply, set only on the UI thread: index 0 is the type string, 1 the game list, 2 the
	 * player names and 3 the chat text.
	 */
	private ArrayList<Object> m_lobbyInfo = null;
	/**
	 * Null until the name dialog is confirmed; onResume uses it to choose between asking for a
	 * name and rejoining directly.
	 */
	private String _playerName = null;
	private ProgressDialog enteringLobbyDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    						 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.lobby);
		
		// Need to add in our ad, waaah!
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.LobbyAdLayout);
		layout.addView(adView);

		// Load an ad into your container, using a new AdRequest.
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		
		btnNewGame = (Button) findViewById(R.id.btnNewGame);
        btnNewGame.setOnClickListener(this);
        
		lstGame = (ListView) findViewById(R.id.lstGame);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		lstPlayer = (TextView) findViewById(R.id.lstPlayer);
		m_gameList = new ArrayList<GameItem>();
		
        this.m_gameListAdapter = new GameListAdapter(this, R.layout.game_item, m_gameList);
        lstGame.setAdapter(this.m_gameListAdapter);
        
        // Need to attach listener onItemClick in ListView
        lstGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				GameItem item = (GameItem)lstGame.getItemAtPosition(position);

				// Only games whose second player name is empty can be joined; taps on full games
				// do nothing. The host's game id, name and colour go to PlayerConfig with Joining
				// true.
				if (item.GetPlayerName2().length() <= 0) {
					Intent intent = new Intent(Lobby.this, PlayerConfig.class);
					 
			        Bundle b = new Bundle();
			        b.putInt("GameType", Game.GameType.Online.getValue());
			        b.putBoolean("Joining", true);
			        b.putString("GameId", item.GetGameId());
			        b.putString("PlayerName1", item.GetPlayerName1());
			        b.putString("PlayerColor1", item.GetPlayerColor1());
			    
			        //Add the bundle to the intent.
			        intent.putExtras(b);
			        
			        startActivity(intent);
				}
			}
		});
        
        txtMsg = (EditText) findViewById(R.id.txtMsg);
        txtChat = (TextView) findViewById(R.id.txtChat);
        btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnClickListener(this);
        
        m_lobbyInfo = new ArrayList<Object>();
        
        // Setup our tabs
        TabHost tabs = getTabHost();
        setDefaultTab(0);
        tabs.addTab(tabs.newTabSpec("gameList")
  			  .setIndicator("Game List", null)
  			  .setContent(R.id.tabGameList));
        
        tabs.addTab(tabs.newTabSpec("chat")
 			  .setIndicator("Chat", null)
 			  .setContent(R.id.tabChat));
	}
	
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		
		super.onDestroy();
	}

	public void onClick(View v) {
		// Leaves the lobby first, which stops polling and tells the server, before PlayerConfig
		// opens with Joining false.
		if (v == btnNewGame) {
			LeaveLobby();
			Intent intent = new Intent(this, PlayerConfig.class);
			 
	        Bundle b = new Bundle();
	        b.putInt("GameType", Game.GameType.Online.getValue());
	        b.putBoolean("Joining", false);
	    
	        //Add the bundle to the intent.
	        intent.putExtras(b);
	        
	        startActivity(intent);
		} else if (v == btnSendMsg) {
			// Copied into a final local so the thread sends the text as typed, even though the
			// field is cleared right after the thread starts; empty text sends nothing.
			final String message = txtMsg.getText().toString();
			
			if (message.length() > 0) {
		        sendInfo = new Runnable() {
		        	public void run() {
		        		ServerAdapter.getInstance().SendChatMessage(message);
		        	}
		        };
		       
		        Thread thread = new Thread(null, sendInfo, "SendInfoBackground");
		        thread.start();
				txtMsg.setText("");
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen starts from an empty list with the placeholder shown until a
		// reply arrives. onStop has already left the lobby, so this rejoins.
		m_gameListAdapter.clear();
		m_gameListAdapter.notifyDataSetChanged();
		lstGame.setVisibility(View.GONE);
		txtEmpty.setVisibility(View.VISIBLE);
		
		if (_playerName == null) {
			ShowPlayerNameDialog();
		} else {
			GetLobbyInfo();
		}
	}
	
	private void ShowPlayerNameDialog() {
		// Names are limited to one line of at most 10 characters and prefilled with the last saved
		// name.
		final EditText txtPlayerName = new EditText(this);
		txtPlayerName.setLines(1);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(10);
		txtPlayerName.setFilters(filterArray);
		
		// Restore preferences
		SharedPreferences settings = getSharedPreferences("FantasyWarfarePrefsFile", 0);
		txtPlayerName.setText(settings.getString("OnlineName", ""));
    	 
	    // Not cancelable, so Back can't dismiss it. The only exits are OK, which saves the name
	    // and joins, and Cancel, which closes the activity.
	    nameDialog = new AlertDialog.Builder(this)
                   	.setTitle("Enter your name")
                   	.setView(txtPlayerName)
                   	.setCancelable(false)
                   	.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int whichButton) {
	    	        		_playerName = txtPlayerName.getText().toString();
	    	        		
	    	        		// We need to save the player's name as he just selected it successfully
	    	        		// Save user preferences. We need an Editor object to
	    	                // make changes. All objects are from android.context.Context
	    	                SharedPreferences settings = getSharedPreferences("FantasyWarfarePrefsFile", 0);
	    	                SharedPreferences.Editor editor = settings.edit();
	    	                editor.putString("OnlineName", _playerName);
	    	                editor.commit();
	    	                GetLobbyInfo();
	    	        }})
	        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int whichButton) {
	    	        		finish();
	    	    }});
	    
	    nameDialog.show();
	}
	
	@Override
	protected void onStop() {
       // When our activity goes into the background - leave the lobby
       super.onStop();
       LeaveLobby();
	}
	
	private void LeaveLobby() {
	   // Acts only while a session runs, so a second call, such as from onStop after New Game,
	   // does not notify the server twice.
	   if (bRunning) {
		   bRunning = false;
	       
	       // Need to close the thread
	       if (serverThread != null)
	    	   serverThread.interrupt();
	       
	       // Tell the server we are leaving
	       sendInfo = new Runnable() {
	       		public void run() {
	       			ServerAdapter.getInstance().LeaveLobby();
	       		}
	       };
		       
	       Thread thread = new Thread(null, sendInfo, "SendInfoBackground");
	       thread.start();
		}
	}
	
	private void GetLobbyInfo() {
	    if (!bRunning) {
	    	txtChat.setText("");
	    	bRunning = true;
	    	 
	    	// The progress dialog is built once and reshown later. Its cancel listener interrupts
	    	// polling, clears bRunning and returns to the name prompt.
	    	if (enteringLobbyDialog == null) {
	    		 enteringLobbyDialog = ProgressDialog.show(this, "", getResources().getString(R.string.joining_lobby), true, true,					
						 new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						// User has canceled the connect. We need to kill our thread now.
						if (serverThread != null)
		        			serverThread.interrupt();
		        		
						bRunning = false;
						enteringLobbyDialog.dismiss();
						ShowPlayerNameDialog();
					}
				});  
	    	} else {
	    		enteringLobbyDialog.show();
	    	}
	    	
 	        getLobbyInfo = new Runnable() {
		        	public void run() {
		        		try {
		        			// Need to send our first message to the lobby
	    		        	// The first request passes true with the name to join. Later polls
	    		        	// pass false.
	    		        	ArrayList<Object> lobbyInfo = ServerAdapter.getInstance().GetLobbyInfo(true, _playerName);
		        			
	    		        	// If the thread was interrupted we stop here
		        			if (Thread.currentThread().isInterrupted())
		        				return;
		        			
	    		        	// A first reply with fewer than four elements is an error.
	    		        	// returnLobbyError shows the name-used message for a one-element reply
	    		        	// and the no-connect message otherwise. An exception passes an empty
	    		        	// list, which therefore shows no-connect.
	    		        	if (lobbyInfo.size() < 4) {
	    		        		ReturnLobbyInfo(lobbyInfo, returnLobbyError);
	    		        		return;
	    		        	}
	    		        	
		        			ReturnLobbyInfo(lobbyInfo, returnLobbyRes);
		        		} catch (Exception e) {
		        			Log.e("GetLobbyInfo", e.toString());
		        			ReturnLobbyInfo(new ArrayList<Object>(), returnLobbyError);
		        			return;
		        		}
		        		
		        		// Polling runs until bRunning is cleared or the thread is interrupted.
		        		// Null or empty replies are skipped and exceptions are only logged, so one
		        		// failed poll doesn't end the session.
		        		while (bRunning && !Thread.currentThread().isInterrupted()){
		        			// If the lobby is not closed we continue to update
			        		try {
			        			// Send an empty messages to get our info.
			        			ArrayList<Object> lobbyInfo = ServerAdapter.getInstance().GetLobbyInfo(false, _playerName);
			        			
			        			// If the thread was interrupted we stop here
			        			if (Thread.currentThread().isInterrupted())
			        				return;
			        			
			        			if (lobbyInfo == null || lobbyInfo.size() == 0)
			        				continue;
					       
			        			ReturnLobbyInfo(lobbyInfo, returnLobbyRes);
			        		} catch (Exception e) {
			        			Log.e("GetLobbyInfo", e.toString());
			        		}
		        		}
		        }
	        };

	        serverThread = new Thread(null, getLobbyInfo, "LobbyInfoBackground");
	        serverThread.start();
	    }
	}
	
	/**
	 * Hands one reply to the UI thread, where it becomes m_lobbyInfo just before the result runs, so
	 * a later reply can't overwrite it first.
	 */
	private void ReturnLobbyInfo(final ArrayList<Object> lobbyInfo, final Runnable result) {
		// runOnUiThread posts the Runnable, or runs it at once when already on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				m_lobbyInfo = lobbyInfo;
				result.run();
			}
		});
	}
	
	private Runnable returnLobbyError = new Runnable() {
		public void run() {
			enteringLobbyDialog.dismiss();
			// With bRunning cleared, the next confirmed name can start a fresh join through
			// GetLobbyInfo.
			bRunning = false;
			
			AlertDialog alert = new AlertDialog.Builder(Lobby.this).setCancelable(false)
		    .setMessage((m_lobbyInfo.size() == 1) ? getResources().getString(R.string.error_name_used) : getResources().getString(R.string.error_no_connect))
		    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	    	        ShowPlayerNameDialog();
	    }}).create();
			
			alert.show();
		}
	};
	
	private Runnable returnLobbyRes = new Runnable() {
		public void run() {
			enteringLobbyDialog.dismiss();
			// The type selects what is updated: LobbyInfo updates all three views, GameListInfo
			// only the games, PlayerListInfo only the players, and ChatMessage only appends chat.
			// A reply must carry data at each index its type reads.
			String typeInfo = (String)m_lobbyInfo.get(0);
			
			if (typeInfo.equals("LobbyInfo") || typeInfo.equals("GameListInfo")) {
				m_gameList = (ArrayList<GameItem>)m_lobbyInfo.get(1);

        		if (m_gameList.size() == 0) {
					lstGame.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				} else {
					lstGame.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.GONE);
				}

		        m_gameListAdapter.notifyDataSetChanged();
		        // The adapter is cleared and refilled with each game, because it was built on the
		        // list from onCreate and reassigning m_gameList does not change what it shows.
		        m_gameListAdapter.clear();
		        
		        for (int i = 0; i < m_gameList.size(); i++)
		        	m_gameListAdapter.add(m_gameList.get(i));
		        
		        m_gameListAdapter.notifyDataSetChanged();
			}
			
			if (typeInfo.equals("LobbyInfo") || typeInfo.equals("PlayerListInfo")) {
				ArrayList<String> playerList = (ArrayList<String>)m_lobbyInfo.get(2);
				// Rebuilt from scratch each time, one name per line; two names give two lines,
				// each ending in a newline.
				lstPlayer.setText("");
				
				for (int i = 0; i < playerList.size(); i++) {
					lstPlayer.setText(lstPlayer.getText() + playerList.get(i) + "\n");
				}
			}
			
			// Chat text is appended, not replaced; GetLobbyInfo clears it only when a new session
			// starts.
			if (typeInfo.equals("LobbyInfo") || typeInfo.equals("ChatMessage"))
				txtChat.setText(txtChat.getText() + (String)m_lobbyInfo.get(3));
		}
	};
	
	/**
	 * Shows each GameItem with its name and an icon; items is the list passed to the ArrayAdapter
	 * constructor.
	 */
	private class GameListAdapter extends ArrayAdapter<GameItem> {
		private ArrayList<GameItem> items;
		private LayoutInflater vi;
		
		public GameListAdapter(Context context, int textViewResourceId, ArrayList<GameItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        
        	// Get the inflater used for the list items
        	vi = (LayoutInflater)Lobby.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list offers one and inflates game_item only
			// otherwise.
			View v = convertView;
			if (v == null)
	            v = vi.inflate(R.layout.game_item, null);

            GameItem g = items.get(position);
            if (g != null) {
                TextView txtGameName = (TextView) v.findViewById(R.id.txtGameName);
                
                if (txtGameName != null) {
                	txtGameName.setText(g.GetGameName());
                	
                	// A non-empty second player name marks a full game, shown with grey text and
                	// hidden_black. A game still open to join gets white text and hidden_white.
                	if (g.GetPlayerName2().length() > 0)
                		txtGameName.setTextColor(Color.argb(255, 150, 150, 150));
                	else
                		txtGameName.setTextColor(Color.argb(255, 255, 255, 255));
                }
                
                ImageView imgGame = (ImageView) v.findViewById(R.id.imgGame);
                
                if (imgGame != null) {
                	if (g.GetPlayerName2().length() > 0)
                		imgGame.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hidden_black));
                	else
                		imgGame.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hidden_white));
                }
            }
            
            return v;
		}
	}
}
