/*
 * Sends lobby and game actions to a game server as form-encoded HTTP POSTs and returns the reply
 * text. Every public method builds an "action" parameter plus its arguments and hands them to
 * HttpRequest. HttpRequest targets the "Lobby" or "GameAction" script, reads the body into one
 * string with line breaks removed, and returns an empty string on a server error or any exception.
 * The player name given to GetLobbyInfo, CreateNewGame or JoinGame is kept in a static field and
 * sent by the later chat, leave and game-action calls, so one of those three must run first. Only
 * GetLobbyInfo parses its reply, turning a JSON array into a list.
 */
package com.elrotec.fwf;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class ServerAdapter 
{	
	/**
	 * In seconds; HttpRequest multiplies by 1000 for the millisecond parameters, giving 3 s to
	 * connect and 40 s to wait for data.
	 */
	public static final int CONNECTION_TIMEOUT = 3;		
	public static final int SOCKET_TIMEOUT = 40;		
	
	/**
	 * Shared by all calls. It stays empty until GetLobbyInfo, CreateNewGame or JoinGame sets it,
	 * and each of those overwrites it.
	 */
	private static String _localPlayerName = "";
	private static ServerAdapter _instance = null;
	
	private ServerAdapter()
	{	
	}
	
	/**
	 * Creates the single instance on the first call; the constructor is private, so this is the
	 * only way to get one.
	 */
	public static ServerAdapter getInstance()
	{
		if(_instance == null)
			_instance = new ServerAdapter();
			
		return _instance;
	}
	
	/**
	 * Returns an empty list when the reply is empty, and a one-element list holding the raw reply
	 * when it does not parse as the expected JSON array. Otherwise it returns four entries: the
	 * chat string, a list of GameItem, a list of player names, and the string at index 3.
	 */
	public ArrayList<Object> GetLobbyInfo(boolean enterLobby, String playerName)
	{
		_localPlayerName = playerName;
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();		
		
		param.add(new BasicNameValuePair("action", "GetLobbyInfo"));
		param.add(new BasicNameValuePair("enterLobby", enterLobby ? "true":"false"));
		param.add(new BasicNameValuePair("playerName", playerName));
	
		String result = HttpRequest("Lobby", param);
		
		ArrayList<Object> lobbyinfo = new ArrayList<Object>();
		
		if(result.length() != 0)
		{
			try
			{
				JSONArray jArray = new JSONArray(result);					
				
				// Chat messages
				lobbyinfo.add(jArray.getString(0));			
				
				// Game definitions
				ArrayList<GameItem> gameList = new ArrayList<GameItem>();				
				JSONArray gameData = jArray.getJSONArray(1);
				
				for(int i = 0; i < gameData.length(); i++)
				{
					JSONArray data = gameData.getJSONArray(i);					
					GameItem g = new GameItem(data.getString(0), data.getString(1), data.getString(2), data.getString(3), data.getString(4));					
					
					// Games whose fourth field is empty go to the front and the rest go to the
					// end, so the empty-field ones come out in reverse arrival order: A (field
					// set), B (empty), C (empty) builds [A], then [B, A], then [C, B, A].
					if(data.getString(3).length() > 0)
						gameList.add(g);
					else
						gameList.add(0, g);						
				}

				lobbyinfo.add(gameList);					
				
				// Players
				ArrayList<String> playerList = new ArrayList<String>();
				JSONArray playersData = jArray.getJSONArray(2);
				
				for(int j = 0; j < playersData.length(); j++)
					playerList.add(playersData.getString(j));
				
				lobbyinfo.add(playerList);					
				
				lobbyinfo.add(jArray.getString(3));
			}
			catch(JSONException e)
			{
				// Drops anything already added, so the caller can recognise a parse failure as a
				// list of size one holding the reply.
				lobbyinfo.clear();
				lobbyinfo.add(result);	
			}
		}		
		
		return lobbyinfo;
	}

	public String SendChatMessage(String message)
	{	
		List<NameValuePair> param = new ArrayList<NameValuePair>();		
		
		param.add(new BasicNameValuePair("action", "SendChatMessage"));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
		param.add(new BasicNameValuePair("message", message));
	
		String result = HttpRequest("Lobby", param);
		
		return result;
	}
	
	public String LeaveLobby()
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		
		
		param.add(new BasicNameValuePair("action", "LeaveLobby"));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
	
		String result = HttpRequest("Lobby", param);
		
		return result;
	}	
	
	public String CreateNewGame(String playerName, String playerColor)
	{
		_localPlayerName = playerName;
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "Create"));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
		param.add(new BasicNameValuePair("playerColor", playerColor));
	
		String result = HttpRequest("Lobby", param);
		
		return result;
	}
	
	public void CancelGameCreation(String gameId)
	{
		// An empty id sends no request at all.
		if(gameId.length() == 0)
			return;
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "Cancel"));
		param.add(new BasicNameValuePair("gameId", gameId));
	
		HttpRequest("Lobby", param);
	}	
	
	public String WaitForPlayer(String gameId)
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "WaitingForPlayer"));
		param.add(new BasicNameValuePair("gameId", gameId));
	
		String result = HttpRequest("Lobby", param);
		
		return result;
	}
	
	public String JoinGame(String gameId, String playerName)
	{
		_localPlayerName = playerName;
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "Join"));
		param.add(new BasicNameValuePair("gameId", gameId));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
	
		String result = HttpRequest("Lobby", param);
		
		return result;
	}	
	
	public String WaitForAction(String gameId)
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "WaitingForAction"));
		param.add(new BasicNameValuePair("gameId", gameId));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
	
		String result = HttpRequest("GameAction", param);
		
		return result;
	}

	public void SendArmySetup(String gameId, JSONArray setup)
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "SetArmySetup"));
		param.add(new BasicNameValuePair("gameId", gameId));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
		param.add(new BasicNameValuePair("setup", setup.toString()));
	
		HttpRequest("GameAction", param);
	}
	
	public void SendMove(String gameId, JSONArray move)
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "MoveUnit"));
		param.add(new BasicNameValuePair("gameId", gameId));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
		param.add(new BasicNameValuePair("move", move.toString()));
	
		HttpRequest("GameAction", param);
	}
	
	public void SendSurrender(String gameId)
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();		

		param.add(new BasicNameValuePair("action", "Surrender"));
		param.add(new BasicNameValuePair("gameId", gameId));
		param.add(new BasicNameValuePair("playerName", _localPlayerName));
	
		HttpRequest("GameAction", param);
	}
	
	private String HttpRequest(String scriptName, List<NameValuePair> param)
	{		
		// The server base comes from the fwf.server system property, with a built-in default. The
		// script name is appended directly, so the base must end with a slash.
		String url = System.getProperty("fwf.server", "http://game-server.example/FantasyWarfareServer/") + scriptName;
		String result = "";
		
    	try
    	{        
    		HttpParams httpParameters = new BasicHttpParams();
    		
    		// Set the timeout in milliseconds until a connection is established.
    		int timeoutConnection = CONNECTION_TIMEOUT * 1000;
    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		
    		// Set the default socket timeout (SO_TIMEOUT) in milliseconds
    		// which is the timeout for waiting for data.
    		int timeoutSocket = SOCKET_TIMEOUT * 1000;
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);    		
    		
	    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	
	    	HttpPost httppost = new HttpPost(url);
	    	
	    	httppost.setEntity(new UrlEncodedFormEntity(param));
	    	
	    	HttpResponse response = httpclient.execute(httppost);
	    	
	    	// Server errors yield an empty result
	    	if(response.getStatusLine().getStatusCode() >= 500)
	    		return "";
	    	
	    	HttpEntity entity = response.getEntity();	    	
	    	InputStream is = entity.getContent();
	    	
	    	// The body is decoded as ISO-8859-1 and read line by line.
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	    	StringBuilder sb = new StringBuilder();
	    	
	    	String line = null;	    	
	    	while((line = reader.readLine()) != null)
	    	    sb.append(line + "\n");
	    	    
	    	is.close();
	    	
	    	result = sb.toString();	    	
	    	
	    	// Each line had a newline appended above, and all newlines are stripped here, so the
	    	// result is the body with every line break removed; a body of "a\nb" comes back as
	    	// "ab".
	    	result = result.replaceAll("\n", "");
    	}
        catch(Exception e)
        {
        	// Any failure yields an empty result
        }
	    
		// Still empty if anything threw before the assignment.
		return result;
	}
}
