/*
 * Drives the Lobby activity against a game server started for each test on a local port, while
 * Remote.post acts as other clients over HTTP. enter saves an online name, opens the lobby and
 * confirms the name prompt. The tests then check the game list, the player list, chat, the polling
 * threads across leaving and re-entering, and the errors that return to the prompt. leave tears
 * the activity down before stopping the server.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Set;
import java.util.stream.Collectors;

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
public class LobbyTest
{
	private HttpServer server;
	/**
	 * Set only by enter; stays null in tests that never open the lobby.
	 */
	private ActivityController<Lobby> controller;

	@Before
	public void startServer() throws Exception
	{
		server = Remote.startServer();
	}

	@After
	public void leave()
	{
		// Only a lobby opened through enter is paused, stopped and destroyed.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
	}

	/** Opens the lobby and answers the name prompt, prefilled with the saved online name. */
	private Lobby enter(String name)
	{
		// The prompt is prefilled from the OnlineName key of this preferences file, which the next
		// assertion checks.
		RuntimeEnvironment.getApplication().getSharedPreferences("FantasyWarfarePrefsFile", Context.MODE_PRIVATE)
			.edit().putString("OnlineName", name).commit();
		controller = Robolectric.buildActivity(Lobby.class).setup();
		AlertDialog prompt = Screen.dialog();
		assertEquals(name, nameField(prompt).getText().toString());
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		return controller.get();
	}

	/** The name field of the prompt. */
	private static EditText nameField(AlertDialog prompt)
	{
		return (EditText) shadowOf(prompt).getView();
	}

	@Test
	public void lobbyShowsGamesPlayersAndChat() throws Exception
	{
		// Before the lobby opens, one client enters the lobby, a game is created and joined so it
		// is full, and an open game is created with Black. The list then holds the open game first
		// and the full game second.
		Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "true", "playerName", "Zed");
		String full = Remote.post("Lobby", "action", "Create", "playerName", "Xia", "playerColor", "White");
		Remote.post("Lobby", "action", "Join", "gameId", full, "playerName", "Wu");
		String gameId = Remote.post("Lobby", "action", "Create", "playerName", "Yan", "playerColor", "Black");

		Lobby lobby = enter("Ann");
		ListView games = (ListView) lobby.findViewById(R.id.lstGame);
		TextView players = (TextView) lobby.findViewById(R.id.lstPlayer);
		Screen.waitFor(() -> games.getAdapter().getCount() == 2);
		GameItem game = (GameItem) games.getItemAtPosition(0);
		assertEquals(gameId, game.GetGameId());
		assertEquals("Black", game.GetPlayerColor1());
		assertEquals("Wu", ((GameItem) games.getItemAtPosition(1)).GetPlayerName2());
		// Item text colour follows the order: white for the open game and grey (150,150,150) for
		// the full one.
		int[] colors = {Color.WHITE, Color.rgb(150, 150, 150)};
		for (int i = 0; i < 2; i++)
			assertEquals(colors[i], ((TextView) games.getAdapter().getView(i, null, games).findViewById(R.id.txtGameName)).getCurrentTextColor());
		assertEquals(View.GONE, lobby.findViewById(R.id.txtEmpty).getVisibility());
		// Lists the client that entered through GetLobbyInfo and the local player, each followed
		// by a newline. Creators and joiners of games are not listed.
		assertEquals("Zed\nAnn\n", players.getText().toString());

		EditText message = (EditText) lobby.findViewById(R.id.txtMsg);
		message.setText("hello");
		// Sending clears the field at once. The chat view fills only when the server's reply comes
		// back, and the server keeps the line, so another client's GetLobbyInfo contains it.
		lobby.findViewById(R.id.btnSendMsg).performClick();
		assertEquals("", message.getText().toString());
		TextView chat = (TextView) lobby.findViewById(R.id.txtChat);
		Screen.waitFor(() -> chat.getText().toString().equals("Ann: hello\n"));
		assertTrue(Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "false", "playerName", "Zed").contains("Ann: hello"));
		// Two replies reach the lobby before the UI thread runs: each is still shown once.
		Remote.post("Lobby", "action", "SendChatMessage", "playerName", "Zed", "message", "hi Ann");
		Thread.sleep(500);
		Remote.post("Lobby", "action", "SendChatMessage", "playerName", "Zed", "message", "bye");
		Thread.sleep(500);
		Screen.waitFor(() -> chat.getText().toString().equals("Ann: hello\nZed: hi Ann\nZed: bye\n"));
	}

	@Test
	public void aLobbyLeftAndReenteredPollsOnOneThread() throws Exception
	{
		enter("Ann");
		Screen.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Takes the polling threads of the first visit before leaving, so they can be watched
		// after the server stops.
		Set<Thread> polling = threads("LobbyInfoBackground");
		controller.pause().stop();
		// Re-enters only after no thread named SendInfoBackground is still running.
		Screen.waitFor(() -> threads("SendInfoBackground").isEmpty());
		controller.restart().start().resume();
		Screen.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The poll that was in flight on leaving fails and must end, the new one polls on.
		server.stop(0);
		Screen.waitFor(() -> polling.stream().noneMatch(Thread::isAlive));
		// Exactly one poller must remain after the old ones end.
		assertEquals(1, threads("LobbyInfoBackground").size());
	}

	/** The app's threads of that name that still run. */
	private static Set<Thread> threads(String name)
	{
		// Thread.getAllStackTraces gives every live thread of the JVM. The filter keeps exact name
		// matches that are alive.
		return Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getName().equals(name) && t.isAlive()).collect(Collectors.toSet());
	}

	@Test
	public void nameInUseAndNoServerReturnToThePrompt() throws Exception
	{
		// Zed is already in the lobby, so entering with the same name gives error_name_used.
		// Confirming it brings back the prompt with the name still filled in.
		Remote.post("Lobby", "action", "GetLobbyInfo", "enterLobby", "true", "playerName", "Zed");
		Lobby lobby = enter("Zed");
		Screen.waitFor(() -> lobby.getString(R.string.error_name_used).equals(Screen.message(Screen.dialog())));
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Zed", nameField(Screen.dialog()).getText().toString());

		// Points the client at port 1 of the local host, where the next try is expected to fail
		// with error_no_connect.
		System.setProperty("fwf.server", "http://127.0.0.1:1/FantasyWarfareServer/");
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		Screen.waitFor(() -> lobby.getString(R.string.error_no_connect).equals(Screen.message(Screen.dialog())));
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		// Cancelling the prompt after the error makes the lobby finish.
		Screen.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(lobby.isFinishing());
	}

}
