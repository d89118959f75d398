/*
 * Checks movement, battle rules and the AI's end-of-game replies through the real Game activity
 * rather than through the board alone. startedGame takes a game past both setups with the Select
 * button, and place then rearranges pieces so each test builds its position before calling
 * IsMouvementValid or playing a move through Screen. Each battle case starts a fresh game, so
 * placements never carry over from one case to the next.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.elrotec.fwf.Piece.PieceType;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest
{
	/** A game past both setups, Ann (white) to move. */
	private static Board startedGame(Game.GameType type)
	{
		Game game = Screen.startGame(LocalGameTest.players(type));
		Board board = Screen.board(game);
		// Loops until SetupInProgress is false, and each round selects the shown formation. Only a
		// hot-seat game needs its dialog confirmed between setups, and Screen.idle lets posted
		// work run before the next check.
		while (board.SetupInProgress())
		{
			game.findViewById(R.id.btnSelect).performClick();
			if (type == Game.GameType.HotSeat)
				Screen.press(AlertDialog.BUTTON_POSITIVE);
			Screen.idle();
		}
		return board;
	}

	/** Moves the first piece of that type and colour to the square, as a test arrangement. */
	private static Piece place(Board board, PieceType type, Player.PlayerColor color, int row, int col)
	{
		// Only pieces outside rows 4 and 5 are taken, so a piece an earlier call already put in
		// those rows is not picked again. If no piece matches, the AssertionError carries the
		// type.
		for (Piece p : board.GetPieces())
			if (p.getType() == type && p.getColor() == color && (p.getRow() < 4 || p.getRow() > 5))
			{
				p.MoveTo(row, col);
				return p;
			}
		throw new AssertionError(type);
	}

	@Test
	public void movesFollowEachPiecesRule()
	{
		Board board = startedGame(Game.GameType.HotSeat);
		Player.PlayerColor white = Player.PlayerColor.White;
		// The goblin at (5,0) may step one square forward to (4,0) or sideways to (5,1). It may
		// not go two squares to (3,0) or diagonally to (4,1).
		Piece goblin = place(board, PieceType.Goblin, white, 5, 0);
		assertTrue(board.IsMouvementValid(goblin, new Square(4, 0)));
		assertTrue(board.IsMouvementValid(goblin, new Square(5, 1)));
		assertFalse(board.IsMouvementValid(goblin, new Square(3, 0)));
		assertFalse(board.IsMouvementValid(goblin, new Square(4, 1)));
		// Orbs and traps are refused any move, and the troll placed at (5,1) may not step to
		// (5,2).
		assertFalse(board.IsMouvementValid(place(board, PieceType.Orb, white, 5, 4), new Square(4, 4)));
		assertFalse(board.IsMouvementValid(place(board, PieceType.Trap, white, 5, 5), new Square(4, 5)));
		assertFalse(board.IsMouvementValid(place(board, PieceType.Troll, white, 5, 1), new Square(5, 2)));

		Piece wolf = place(board, PieceType.Wolf, white, 5, 9);
		// The wolf is refused a diagonal to (4,8), (5,6) along its row, and (2,9) while black
		// pieces stand at (3,9) and (2,9).
		assertFalse(board.IsMouvementValid(wolf, new Square(4, 8)));
		assertFalse(board.IsMouvementValid(wolf, new Square(5, 6)));
		assertFalse(board.IsMouvementValid(wolf, new Square(2, 9)));
		// Clears column 9 above the wolf by moving those two black pieces onto free middle
		// squares. (1,9) becomes reachable, while (0,9) is still refused.
		board.GetPiece(3, 9).MoveTo(4, 4);
		board.GetPiece(2, 9).MoveTo(4, 5);
		assertTrue(board.IsMouvementValid(wolf, new Square(1, 9)));
		assertFalse(board.IsMouvementValid(wolf, new Square(0, 9)));
		// The move goes onto the now-empty (2,9) square, and it still leaves the wolf discovered.
		Screen.play(board, 5, 9, 2, 9);
		assertEquals(wolf, board.GetPiece(2, 9));
		assertTrue(wolf.IsDiscovered());
	}

	@Test
	public void battlesFollowRanksTrapsAndTheDragonSlayer()
	{
		// Attacker, defender, and who stays: 1 the attacker, -1 the defender, 0 neither.
		Object[][] cases = {
			{PieceType.Hunter, PieceType.Trap, 1}, {PieceType.Dragon, PieceType.Trap, -1},
			{PieceType.DragonSlayer, PieceType.Dragon, 1}, {PieceType.Dragon, PieceType.DragonSlayer, 1},
			{PieceType.DragonSlayer, PieceType.Wolf, -1}, {PieceType.Orc, PieceType.Orc, 0}};
		// Each case puts a white attacker at (5,0) and a black defender at (4,0). Afterwards (5,0)
		// is always empty, and (4,0) holds the winner or null. Example: DragonSlayer against Wolf
		// has result -1, so the defender is expected there.
		for (Object[] c : cases)
		{
			Board board = startedGame(Game.GameType.HotSeat);
			Piece attacker = place(board, (PieceType) c[0], Player.PlayerColor.White, 5, 0);
			Piece defender = place(board, (PieceType) c[1], Player.PlayerColor.Black, 4, 0);
			Screen.play(board, 5, 0, 4, 0);
			int result = (Integer) c[2];
			assertEquals(result == 1 ? attacker : result == -1 ? defender : null, board.GetPiece(4, 0));
			assertNull(board.GetPiece(5, 0));
			// The report names a piece from pieces_names at its type value + 1. Example: Hunter
			// against Trap expects "White " + names[Hunter value + 1] + " wins.".
			String[] names = board.getResources().getStringArray(R.array.pieces_names);
			String report = ((TextView) Screen.dialog().findViewById(R.id.attack_result)).getText().toString();
			assertEquals(result == 0 ? "Both pieces fall." : result == 1
				? "White " + names[attacker.getType().getValue() + 1] + " wins."
				: "Black " + names[defender.getType().getValue() + 1] + " wins.", report);
		}
	}

	/**
	 * Plays a white goblin from (5,4) to (4,4), waits until the game is no longer in progress, and
	 * returns the closing dialog's message.
	 */
	private static String aiAnswers(Board board) throws InterruptedException
	{
		place(board, PieceType.Goblin, Player.PlayerColor.White, 5, 4);
		Screen.play(board, 5, 4, 4, 4);
		Screen.waitFor(() -> !board.GameInProgress());
		return Screen.message(Screen.dialog());
	}

	@Test
	public void theAiTakesAnOrbInReachAndLosesWithNoMove() throws InterruptedException
	{
		// With a black knight next to the white orb at (4,1), the AI's reply takes the orb.
		// winner_orb takes the orb's owner first, then the winner, as in the hot-seat orb capture.
		Board board = startedGame(Game.GameType.IA);
		place(board, PieceType.Orb, Player.PlayerColor.White, 4, 1);
		place(board, PieceType.Knight, Player.PlayerColor.Black, 4, 0);
		assertEquals(board.getResources().getString(R.string.winner_orb, "Ann", "Bob"), aiAnswers(board));

		Board stuck = startedGame(Game.GameType.IA);
		// Removes every black piece except orbs and traps, which cannot move, so the AI has no
		// move. Removing through the iterator lets the loop go on over the same collection.
		for (Iterator<Piece> i = stuck.GetPieces().iterator(); i.hasNext(); )
		{
			Piece p = i.next();
			if (p.getColor() == Player.PlayerColor.Black && p.getType() != PieceType.Orb && p.getType() != PieceType.Trap)
				i.remove();
		}
		// winner_no_move names the AI player first and the human second.
		assertEquals(stuck.getResources().getString(R.string.winner_no_move, "Bob", "Ann"), aiAnswers(stuck));
	}
}
