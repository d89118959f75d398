/*
 * Plays online games with this app as one device and Remote.post as the other, against a game
 * server started per test with the saved online name set. createdGame runs from PlayerConfig
 * creating a game, through the other device finding and joining it, to both setups being exchanged
 * through GameAction. It keeps gameId and game for waitForAction and state. The tests then cover
 * moves both ways, surrender, the turn countdown, a lost server, server refusals, and joining an
 * open game from the lobby.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// Only the test that opens a lobby sets this controller, so only then is it torn down.
		if (lobby != null)
			lobby.pause().stop().destroy();
		server.stop(0);
	}

	private static Intent startedBy(Activity activity) throws InterruptedException
	{
		// peekNextStartedActivity waits without consuming the intent. getNextStartedActivity then
		// takes it, so a later call sees only newer starts.
		Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private Game game;

	/** What the other device, Bob, is sent next. */
	private String waitForAction() throws Exception
	{
		// Returns the next action the app sent, as a JSON array of the action name and its
		// argument.
		return Remote.post("GameAction", "action", "WaitingForAction", "gameId", gameId, "playerName", "Bob");
	}

	private String state()
	{
		return ((TextView) game.findViewById(R.id.txtState)).getText().toString();
	}


	private String gameId;

	/** Ann creates a game, Bob joins it from the other device, and both setups are exchanged. */
	private Board createdGame() throws Exception
	{
		Intent intent = new Intent().putExtra("GameType", Game.GameType.Online.getValue()).putExtra("Joining", false);
		PlayerConfig config = Robolectric.buildActivity(PlayerConfig.class, intent).setup().get();
		assertEquals("Ann", ((EditText) config.findViewById(R.id.txtPlayerName1)).getText().toString());
		// For an online game the first name comes from the saved online name and cannot be edited.
		assertFalse(config.findViewById(R.id.txtPlayerName1).isEnabled());
		config.findViewById(R.id.btnStart).performClick();
		// Start shows a progress dialog whose message becomes waiting_player once the game is
		// created.
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		String waitingText = config.getString(R.string.waiting_player);
		Screen.waitFor(() -> waitingText.equals(shadowOf(waiting).getMessage().toString()));

		// GetLobbyInfo answers a JSON array whose element 1 lists the games, each an array with
		// its id first. The other device leaves the lobby before joining, and the join answers
		// "Success".
		JSONArray games = new JSONArray(Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "true", "playerName", "Bob")).getJSONArray(1);
		gameId = games.getJSONArray(0).getString(0);
		Remote.post("Lobby", "action", "LeaveLobby", "playerName", "Bob");
		assertEquals("Success", Remote.post("Lobby", "action", "Join", "gameId", gameId, "playerName", "Bob"));
		Bundle extras = startedBy(config).getExtras();
		assertEquals("Bob", extras.getString("PlayerName2"));
		assertEquals(gameId, extras.getString("GameId"));

		game = Screen.startGame(extras);
		Board board = Screen.board(game);
		assertEquals(game.getString(R.string.player_setup, "Ann"), state());
		// Selecting sends the setup. Its argument is itself a JSON string of 40 type names, the
		// first being the piece at (9,9).
		game.findViewById(R.id.btnSelect).performClick();
		JSONArray setup = new JSONArray(new JSONArray(waitForAction()).getString(1));
		assertEquals(40, setup.length());
		assertEquals(board.GetPiece(9, 9).getType().toString(), setup.getString(0));

		// Turns "A,B" into ["A","B"]: each comma becomes "," and the whole is wrapped in [" and
		// "].
		Remote.post("GameAction", "action", "SetArmySetup", "gameId", gameId, "playerName", "Bob", "setup",
			"[\"" + LocalGameTest.reachFormation().replace(",", "\",\"") + "\"]");
		Screen.waitFor(() -> !board.SetupInProgress());
		// Black's entry 30, the orb, stands at (3,0).
		assertEquals(Piece.PieceType.Orb, board.GetPiece(3, 0).getType());
		assertEquals(game.getString(R.string.player_turn, "Ann"), state());
		return board;
	}

	/** Ann's move of a piece of her front row one square forward, as the other device sees it. */
	private String moveForward(Board board) throws Exception
	{
		int col = Screen.movableColumn(board);
		Screen.play(board, 6, col, 5, col);
		// Built in the [fromRow,fromCol,toRow,toCol] form the other device receives.
		return "[6," + col + ",5," + col + "]";
	}

	@Test
	public void createdGameIsPlayedAgainstTheOtherDevice() throws Exception
	{
		Board board = createdGame();
		String move = moveForward(board);
		// The other device receives MoveUnit with that move, and surrender is not offered during
		// its turn.
		assertEquals("[\"MoveUnit\",\"" + move + "\"]", waitForAction());
		assertEquals(game.getString(R.string.player_turn, "Bob"), state());
		assertFalse(Screen.surrenderOffered(game));

		// The black troll's step from (3,1) to (4,1) reaches the board through the app's polling,
		// and the turn returns.
		Remote.post("GameAction", "action", "MoveUnit", "gameId", gameId, "playerName", "Bob", "move", "[3,1,4,1]");
		Screen.waitFor(() -> board.GetPiece(4, 1) != null);
		assertEquals(Piece.PieceType.Troll, board.GetPiece(4, 1).getType());
		assertEquals(game.getString(R.string.player_turn, "Ann"), state());

		moveForward(board);
		// Takes the second move off the queue, so the next thing the other device does is
		// surrender.
		waitForAction();
		Remote.post("GameAction", "action", "Surrender", "gameId", gameId, "playerName", "Bob");
		Screen.waitFor(() -> !board.GameInProgress());
		AlertDialog end = Screen.dialog();
		assertEquals(game.getString(R.string.winner_title, "Ann"), shadowOf(end).getTitle().toString());
		assertEquals(game.getString(R.string.winner_surrender, "Bob", "Ann"), Screen.message(end));
	}

	@Test
	public void countdownAndLostServerEndTheGame() throws Exception
	{
		Board board = createdGame();
		// The player to move never plays, so the countdown runs out. The game ends with
		// winner_timout, and the app sends a bare Surrender action.
		for (int i = 0; i < StateBar.PLAYTIME * 21; i++) // 50 ms each
			Screen.idle();
		assertFalse(board.GameInProgress());
		assertEquals(game.getString(R.string.winner_timout, "Ann", "Bob"), Screen.message(Screen.dialog()));
		assertEquals("[\"Surrender\"]", waitForAction());

		// A second game in the same test replaces game and gameId. Pointing fwf.server at port 1
		// after setup makes the next move's send fail, which ends the game with error_disconnect.
		Board second = createdGame();
		System.setProperty("fwf.server", "http://127.0.0.1:1/FantasyWarfareServer/");
		moveForward(second);
		Screen.waitFor(() -> !second.GameInProgress());
		assertEquals(game.getString(R.string.error_disconnect), Screen.message(Screen.dialog()));
	}

	@Test
	public void serverRefusalsAreShown() throws Exception
	{
		// A game already created under the saved name makes the server refuse the new one, which
		// is shown as error_name_used.
		Remote.post("Lobby", "action", "Create", "playerName", "Ann", "playerColor", "White");
		Intent create = new Intent().putExtra("GameType", Game.GameType.Online.getValue()).putExtra("Joining", false);
		PlayerConfig config = Robolectric.buildActivity(PlayerConfig.class, create).setup().get();
		config.findViewById(R.id.btnStart).performClick();
		Screen.waitFor(() -> config.getString(R.string.error_name_used).equals(Screen.message(Screen.dialog())));

		// Joining with a game id the server never issued shows that the game is no longer open.
		Intent join = new Intent().putExtra("GameType", Game.GameType.Online.getValue()).putExtra("Joining", true)
			.putExtra("GameId", "404").putExtra("PlayerName1", "Bob").putExtra("PlayerColor1", "White");
		PlayerConfig joining = Robolectric.buildActivity(PlayerConfig.class, join).setup().get();
		joining.findViewById(R.id.btnStart).performClick();
		Screen.waitFor(() -> "This game is no longer open.".equals(Screen.message(Screen.dialog())));

		// Under a new name the created game shows up in the lobby info. Cancelling the waiting
		// dialog and running posted work removes it from the server.
		RuntimeEnvironment.getApplication().getSharedPreferences("FantasyWarfarePrefsFile", Context.MODE_PRIVATE)
			.edit().putString("OnlineName", "Cid").commit();
		PlayerConfig cancelled = Robolectric.buildActivity(PlayerConfig.class, create).setup().get();
		cancelled.findViewById(R.id.btnStart).performClick();
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		String waitingText = config.getString(R.string.waiting_player);
		Screen.waitFor(() -> waitingText.equals(shadowOf(waiting).getMessage().toString()));
		assertTrue(Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "true", "playerName", "Bob").contains("Cid"));
		waiting.cancel();
		Screen.idle();
		assertFalse(Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "false", "playerName", "Bob").contains("Cid"));
	}

	@Test
	public void openGameIsJoinedFromTheLobby() throws Exception
	{
		// The other device opens a game as Black, the lobby prompt is confirmed with the saved
		// name, and clicking the first list item starts PlayerConfig.
		String gameId = Remote.post("Lobby", "action", "Create", "playerName", "Bob", "playerColor", "Black");
		lobby = Robolectric.buildActivity(Lobby.class).setup();
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		ListView games = (ListView) lobby.get().findViewById(R.id.lstGame);
		Screen.waitFor(() -> games.getAdapter().getCount() == 1);
		games.performItemClick(null, 0, 0);

		// Started with the lobby's intent, PlayerConfig shows the creator first and the local
		// player second, with the creator's colour fixed. Start joins, and the Game extras carry
		// Joining true and PlayerColor1 Black.
		PlayerConfig config = Robolectric.buildActivity(PlayerConfig.class, shadowOf(lobby.get()).getNextStartedActivity()).setup().get();
		assertEquals("Bob", ((EditText) config.findViewById(R.id.txtPlayerName1)).getText().toString());
		assertEquals("Ann", ((EditText) config.findViewById(R.id.txtPlayerName2)).getText().toString());
		assertFalse(config.findViewById(R.id.btnPlayerColor1).isEnabled());
		config.findViewById(R.id.btnStart).performClick();
		Bundle extras = startedBy(config).getExtras();
		assertTrue(extras.getBoolean("Joining"));
		assertEquals(Player.PlayerColor.Black.getValue(), extras.getInt("PlayerColor1"));

		game = Screen.startGame(extras);
		// As in createdGame, the setup state names PlayerName1, here the creator.
		assertEquals(game.getString(R.string.player_setup, "Bob"), state());
	}
}
