package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest
{
	private HttpServer server;
	private ActivityController<Lobby> lobby;

	@Before
	public void startServer() throws Exception
	{
		server = Remote.startServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("FantasyWarfarePrefsFile", Context.MODE_PRIVATE)
			.edit().putString("OnlineName", "Ann").commit();
	}

	@After
	public void stopServer()
	{
		if (lobby != null)
			lobby.pause().stop().destroy();
		server.stop(0);
	}

	private static Intent startedBy(Activity activity) throws InterruptedException
	{
		Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String waitForAction(String gameId, String player) throws Exception
	{
		return Remote.post("GameAction", "action", "WaitingForAction", "gameId", gameId, "playerName", player);
	}

	private static String state(Game game)
	{
		return ((TextView) game.findViewById(R.id.txtState)).getText().toString();
	}

	@Test
	public void createdGameIsPlayedAgainstTheOtherDevice() throws Exception
	{
		Intent intent = new Intent().putExtra("GameType", Game.GameType.Online.getValue()).putExtra("Joining", false);
		PlayerConfig config = Robolectric.buildActivity(PlayerConfig.class, intent).setup().get();
		assertEquals("Ann", ((EditText) config.findViewById(R.id.txtPlayerName1)).getText().toString());
		assertFalse(config.findViewById(R.id.txtPlayerName1).isEnabled());
		config.findViewById(R.id.btnStart).performClick();
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		String waitingText = config.getString(R.string.waiting_player);
		Screen.waitFor(() -> waitingText.equals(shadowOf(waiting).getMessage().toString()));

		JSONArray games = new JSONArray(Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "true", "playerName", "Bob")).getJSONArray(1);
		String gameId = games.getJSONArray(0).getString(0);
		assertEquals("Success", Remote.post("Lobby", "action", "Join", "gameId", gameId, "playerName", "Bob"));
		Bundle extras = startedBy(config).getExtras();
		assertEquals("Bob", extras.getString("PlayerName2"));
		assertEquals(gameId, extras.getString("GameId"));

		Game game = Screen.startGame(extras);
		Board board = Screen.board(game);
		assertEquals(game.getString(R.string.player_setup, "Ann"), state(game));
		game.findViewById(R.id.btnSelect).performClick();
		JSONArray setup = new JSONArray(new JSONArray(waitForAction(gameId, "Bob")).getString(1));
		assertEquals(40, setup.length());
		assertEquals(board.GetPiece(9, 9).getType().toString(), setup.getString(0));

		Remote.post("GameAction", "action", "SetArmySetup", "gameId", gameId, "playerName", "Bob", "setup", LocalGameTest.reachFormation().replace(",", "\",\"").replaceAll("^|$", "\"").replaceAll("^(.*)$", "[$1]"));
		Screen.waitFor(() -> !board.SetupInProgress());
		assertEquals(Piece.PieceType.Orb, board.GetPiece(3, 0).getType());
		assertEquals(game.getString(R.string.player_turn, "Ann"), state(game));

		int col = 0;
		while (!board.IsMouvementValid(board.GetPiece(6, col), new Square(5, col)))
			col++;
		Screen.play(board, 6, col, 5, col);
		assertEquals("[\"MoveUnit\",\"[6," + col + ",5," + col + "]\"]", waitForAction(gameId, "Bob"));
		assertEquals(game.getString(R.string.player_turn, "Bob"), state(game));

		Remote.post("GameAction", "action", "MoveUnit", "gameId", gameId, "playerName", "Bob", "move", "[3,1,4,1]");
		Screen.waitFor(() -> board.GetPiece(4, 1) != null);
		assertEquals(Piece.PieceType.Troll, board.GetPiece(4, 1).getType());
		assertEquals(game.getString(R.string.player_turn, "Ann"), state(game));

		Screen.play(board, 5, col, 6, col);
		waitForAction(gameId, "Bob");
		Remote.post("GameAction", "action", "Surrender", "gameId", gameId, "playerName", "Bob");
		Screen.waitFor(() -> !board.GameInProgress());
		AlertDialog end = Screen.dialog();
		assertEquals(game.getString(R.string.winner_title, "Ann"), shadowOf(end).getTitle().toString());
		assertEquals(game.getString(R.string.winner_surrender, "Bob", "Ann"), ((TextView) end.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void openGameIsJoinedFromTheLobby() throws Exception
	{
		String gameId = Remote.post("Lobby", "action", "Create", "playerName", "Bob", "playerColor", "Black");
		lobby = Robolectric.buildActivity(Lobby.class).setup();
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		ListView games = (ListView) lobby.get().findViewById(R.id.lstGame);
		Screen.waitFor(() -> games.getAdapter().getCount() == 1);
		games.performItemClick(null, 0, 0);

		PlayerConfig config = Robolectric.buildActivity(PlayerConfig.class, shadowOf(lobby.get()).getNextStartedActivity()).setup().get();
		assertEquals("Bob", ((EditText) config.findViewById(R.id.txtPlayerName1)).getText().toString());
		assertEquals("Ann", ((EditText) config.findViewById(R.id.txtPlayerName2)).getText().toString());
		assertFalse(config.findViewById(R.id.btnPlayerColor1).isEnabled());
		config.findViewById(R.id.btnStart).performClick();
		Bundle extras = startedBy(config).getExtras();
		assertTrue(extras.getBoolean("Joining"));
		assertEquals(Player.PlayerColor.Black.getValue(), extras.getInt("PlayerColor1"));

		Game game = Screen.startGame(extras);
		assertEquals(game.getString(R.string.player_setup, "Bob"), state(game));
		assertNotNull(game);
	}
}
