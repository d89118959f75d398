/*
 * Holds one listed game: its id, its name, both player names and the first player's colour as
 * text. All fields are set once in the constructor and only read afterwards.
 */
package com.elrotec.fwf;

public class GameItem 
{
    private String _gameID;
    private String _gameName;
    private String _playerName1;
    private String _playerName2;
    private String _playerColor1;
    
    public GameItem(String gameID, String gameName, String playerName1, String playerName2, String playerColor1)
    {
    	_gameID = gameID;
    	_gameName = gameName;
    	_playerName1 = playerName1;
    	_playerName2 = playerName2;
    	_playerColor1 = playerColor1;
    }

    public String GetGameId()
    {
    	return _gameID;
    }
    
    public String GetGameName()
    {
        return _gameName;
    }
    
    public String GetPlayerName1()
    {
    	return _playerName1;
    }
    
    public String GetPlayerName2()
    {
    	return _playerName2;
    }

    public String GetPlayerColor1()
    {
    	return _playerColor1;
    }
}
