/*
 * Exercises offline play: PlayerConfig's name checks and the extras it passes on, a hot-seat game
 * from saved formations to an orb capture, an AI reply, and surrender from the menu.
 * reachFormation builds a 40-piece setup string that a test stores under Reach through DBAdapter.
 * chooseFormation presses Next until that name shows and then selects it, and players builds the
 * extras the Game activity starts with. BoardRulesTest and OnlineGameTest reuse all three.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrotec.fwf.Piece.PieceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalGameTest
{
	private static String message()
	{
		return Screen.message(Screen.dialog());
	}

	private static PlayerConfig config(Game.GameType type)
	{
		// GameType is passed as its int value, the same form the PlayerConfig extras carry on to
		// Game.
		Intent intent = new Intent().putExtra("GameType", type.getValue());
		return Robolectric.buildActivity(PlayerConfig.class, intent).setup().get();
	}

	@Test
	public void playerConfigChecksTheNamesThenStartsTheGame()
	{
		PlayerConfig config = config(Game.GameType.HotSeat);
		EditText name1 = (EditText) config.findViewById(R.id.txtPlayerName1);
		EditText name2 = (EditText) config.findViewById(R.id.txtPlayerName2);
		Button start = (Button) config.findViewById(R.id.btnStart);
		assertEquals(config.getString(R.string.btnHotSeat), ((TextView) config.findViewById(R.id.txtTitle)).getText().toString());

		// Each invalid pair shows its error, which is confirmed, and no activity is started.
		String[][] cases = {{"", "Bob", "error_no_name"}, {"Ann", "", "error_no_player2"}, {"Ann", "Ann", "error_same_name"}};
		int[] errors = {R.string.error_no_name, R.string.error_no_player2, R.string.error_same_name};
		for (int i = 0; i < cases.length; i++)
		{
			name1.setText(cases[i][0]);
			name2.setText(cases[i][1]);
			start.performClick();
			assertEquals(config.getString(errors[i]), message());
			Screen.press(AlertDialog.BUTTON_POSITIVE);
			assertNull(shadowOf(config).getNextStartedActivity());
		}

		name1.setText("Ann");
		name2.setText("Bob");
		// Clicking the second player's colour button makes the first player black, as the
		// PlayerColor1 extra shows.
		config.findViewById(R.id.btnPlayerColor2).performClick();
		start.performClick();
		Bundle extras = shadowOf(config).getNextStartedActivity().getExtras();
		assertEquals(Game.GameType.HotSeat.getValue(), extras.getInt("GameType"));
		assertEquals("Ann", extras.getString("PlayerName1"));
		assertEquals("Bob", extras.getString("PlayerName2"));
		assertEquals(Player.PlayerColor.Black.getValue(), extras.getInt("PlayerColor1"));
		assertTrue(config.isFinishing());

		// A second PlayerConfig, now for an AI game, refills the first name from the last entry.
		// It puts the AI's name in the second field and disables that field.
		PlayerConfig again = config(Game.GameType.IA);
		assertEquals("Ann", ((EditText) again.findViewById(R.id.txtPlayerName1)).getText().toString());
		assertEquals("AlIce", ((EditText) again.findViewById(R.id.txtPlayerName2)).getText().toString());
		assertFalse(again.findViewById(R.id.txtPlayerName2).isEnabled());
	}

	/** A full army in which column 0 and 9 hold the wolf and the orb, and columns 1 and 8 the dragon and a troll. */
	static String reachFormation()
	{
		// rest receives each type counts[value + 1] times. The twelve counts total 40, so one full
		// army.
		List<PieceType> rest = new ArrayList<PieceType>();
		int[] counts = {1, 6, 1, 8, 5, 4, 4, 4, 3, 2, 1, 1};
		for (PieceType type : PieceType.values())
			for (int i = 0; i < counts[type.getValue() + 1]; i++)
				rest.add(type);
		PieceType[] army = new PieceType[40];
		// Entries 30 to 39 form the front row. Traced through these tests, for white entry 30
		// lands on (6,9) and 38 on (6,1); for black entry 30 lands on (3,0), 31 on (3,1) and 39 on
		// (3,9).
		army[30] = PieceType.Orb;
		army[31] = PieceType.Troll;
		army[38] = PieceType.Dragon;
		army[39] = PieceType.Wolf;
		// List.remove(Object) drops one occurrence, so the placed types leave rest and the army
		// stays at 40.
		for (int i = 30; i < 40; i++)
			if (army[i] != null)
				rest.remove(army[i]);
		for (int i = 0; i < 40; i++)
			if (army[i] == null)
				army[i] = rest.remove(0);
		// Arrays.toString gives "[Orb, Troll]"-style text. Dropping the brackets and spaces leaves
		// "Orb,Troll".
		String s = Arrays.toString(army);
		return s.substring(1, s.length() - 1).replace(" ", "");
	}

	static void chooseFormation(Game game, String name)
	{
		TextView selection = (TextView) game.findViewById(R.id.txtSelection);
		while (!selection.getText().toString().equals(name))
			game.findViewById(R.id.btnNext).performClick();
		game.findViewById(R.id.btnSelect).performClick();
	}

	static Bundle players(Game.GameType type)
	{
		Bundle extras = new Bundle();
		extras.putInt("GameType", type.getValue());
		extras.putString("PlayerName1", "Ann");
		extras.putString("PlayerName2", "Bob");
		extras.putInt("PlayerColor1", Player.PlayerColor.White.getValue());
		return extras;
	}

	@Test
	public void hotSeatGameFromSetupToOrbCapture()
	{
		// Stores the formation so the game's formation list offers it by name.
		new DBAdapter(RuntimeEnvironment.getApplication()).open().insertSetup("Reach", reachFormation());
		Game game = Screen.startGame(players(Game.GameType.HotSeat));
		Board board = Screen.board(game);

		// The first choice shows pass_device, which must be confirmed. The second choice is
		// confirmed too, which ends setup with the white first player to move.
		chooseFormation(game, "Reach");
		assertEquals(game.getString(R.string.pass_device, game.getString(R.string.ok)), message());
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		chooseFormation(game, "Reach");
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(board.SetupInProgress());
		assertEquals("Ann", board.GetCurrentPlayer().getName());

		// A move needs its destination tapped twice, and no piece enters a lake.
		Screen.tap(board, 6, 1);
		Screen.tap(board, 5, 1);
		assertEquals(PieceType.Dragon, board.GetPiece(6, 1).getType());
		Screen.tap(board, 5, 1);
		assertEquals(PieceType.Dragon, board.GetPiece(5, 1).getType());
		// In hot seat each move is followed by a dialog that is confirmed before the next player
		// plays.
		Screen.press(AlertDialog.BUTTON_POSITIVE);

		// Brings the black troll from (3,1) to (4,1), in front of the dragon.
		Screen.play(board, 3, 1, 4, 1);
		Screen.press(AlertDialog.BUTTON_POSITIVE);

		// The dragon attacks the troll; the report shows, then again to the next player.
		Screen.play(board, 5, 1, 4, 1);
		AlertDialog report = Screen.dialog();
		assertEquals("White Dragon attacks Black Troll.", ((TextView) report.findViewById(R.id.attack_msg)).getText().toString());
		assertEquals("White Dragon wins.", ((TextView) report.findViewById(R.id.attack_result)).getText().toString());
		assertEquals(PieceType.Dragon, board.GetPiece(4, 1).getType());
		// One press closes the report and the next confirms the handover. The report is then shown
		// again for the player who lost the piece.
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("White Dragon attacks Black Troll.", ((TextView) Screen.dialog().findViewById(R.id.attack_msg)).getText().toString());
		Screen.press(AlertDialog.BUTTON_POSITIVE);

		// Bob's wolf runs down column 9 onto Ann's orb.
		Screen.play(board, 3, 9, 6, 9);
		assertFalse(board.GameInProgress());
		assertEquals(game.getString(R.string.winner_title, "Bob"), shadowOf(Screen.dialog()).getTitle().toString());
		assertEquals(game.getString(R.string.winner_orb, "Ann", "Bob"), message());
	}

	@Test
	public void theAiAnswersAMove() throws InterruptedException
	{
		Game game = Screen.startGame(players(Game.GameType.IA));
		Board board = Screen.board(game);
		// In an AI game one Select and an idle are enough to end setup.
		game.findViewById(R.id.btnSelect).performClick();
		Screen.idle();
		assertFalse(board.SetupInProgress());

		// Takes a column whose front-row piece can step forward and plays that step.
		int col = Screen.movableColumn(board);
		Screen.play(board, 6, col, 5, col);
		assertNull(board.GetPiece(6, col));
		assertFalse(board.GetCurrentPlayer().IsHuman());
		// Surrender is not offered while it is the AI's turn.
		assertFalse(Screen.surrenderOffered(game));
		// Polls at most 100 times, 50 ms apart, about 5 s in all, running posted work each time
		// until a human is to move again.
		for (int i = 0; i < 100 && !board.GetCurrentPlayer().IsHuman(); i++)
		{
			Thread.sleep(50);
			Screen.idle();
		}
		assertTrue(board.GetCurrentPlayer().IsHuman());
		// Exactly one piece now stands in row 4, so the AI advanced one piece there.
		int blackOnRow4 = 0;
		for (int c = 0; c < 10; c++)
			if (board.GetPiece(4, c) != null)
				blackOnRow4++;
		assertEquals(1, blackOnRow4);
	}

	@Test
	public void surrenderFromTheMenuEndsTheGame()
	{
		Game game = Screen.startGame(players(Game.GameType.HotSeat));
		// Surrender is offered only after both setups are done.
		assertFalse(Screen.surrenderOffered(game));
		for (int i = 0; i < 2; i++)
		{
			game.findViewById(R.id.btnSelect).performClick();
			Screen.press(AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(Screen.surrenderOffered(game));

		// The menu item asks for confirmation first. winner_surrender names the surrendering
		// current player, then the opponent.
		shadowOf(game).clickMenuItem(R.id.mnuSurrender);
		assertEquals(game.getString(R.string.confirm_surrender), message());
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Screen.board(game).GameInProgress());
		assertEquals(game.getString(R.string.winner_surrender, "Ann", "Bob"), message());
	}
}
