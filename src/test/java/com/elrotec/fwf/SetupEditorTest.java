package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupEditorTest
{
	private Game game;
	private Board board;

	private void openEditor()
	{
		Bundle extras = new Bundle();
		extras.putInt("GameType", Game.GameType.Setup.getValue());
		game = Screen.startGame(extras);
		board = Screen.board(game);
	}

	private String stored(String name)
	{
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getSetup(name);
		String setup = c.getCount() == 0 ? null : c.getString(1);
		c.close();
		return setup;
	}

	private Button save()
	{
		return (Button) game.findViewById(R.id.btnSelect);
	}

	private void swap(int row1, int col1, int row2, int col2)
	{
		Screen.tap(board, row1, col1);
		Screen.tap(board, row2, col2);
		Screen.tap(board, row2, col2);
	}

	/** Swaps the first two squares of the front row that hold different types. */
	private String swapTwoPieces()
	{
		int col = 1;
		while (board.GetPiece(6, col).getType() == board.GetPiece(6, 0).getType())
			col++;
		Piece.PieceType first = board.GetPiece(6, 0).getType();
		Piece.PieceType other = board.GetPiece(6, col).getType();
		swap(6, 0, 6, col);
		assertEquals(other, board.GetPiece(6, 0).getType());
		assertEquals(first, board.GetPiece(6, col).getType());
		return board.GetCurrentStringFormation();
	}

	@Test
	public void swappedFormationIsSavedUnderANewName()
	{
		openEditor();
		assertFalse(save().isEnabled());
		String formation = swapTwoPieces();
		assertTrue(save().isEnabled());

		save().performClick();
		AlertDialog ask = Screen.dialog();
		EditText name = (EditText) ask.findViewById(R.id.txtSetupName);
		assertEquals(((TextView) game.findViewById(R.id.txtSelection)).getText().toString(), name.getText().toString());
		name.setText("My Wall");
		Screen.press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(formation, stored("My Wall"));
		assertEquals("My Wall", ((TextView) game.findViewById(R.id.txtSelection)).getText().toString());
		assertEquals(formation, board.GetCurrentStringFormation());
		assertFalse(save().isEnabled());
	}

	@Test
	public void existingNameIsOverwrittenAfterConfirmation()
	{
		openEditor();
		String shown = ((TextView) game.findViewById(R.id.txtSelection)).getText().toString();
		String before = stored(shown);
		String formation = swapTwoPieces();

		save().performClick();
		Screen.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(game.getString(R.string.overwrite_setup), Screen.message(Screen.dialog()));
		assertEquals(before, stored(shown));
		Screen.press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(formation, stored(shown));
		assertFalse(save().isEnabled());
	}

	@Test
	public void unsavedChangeIsAskedAboutBeforeMovingOn()
	{
		openEditor();
		TextView selection = (TextView) game.findViewById(R.id.txtSelection);
		String first = selection.getText().toString();
		swapTwoPieces();
		game.findViewById(R.id.btnNext).performClick();
		assertEquals(game.getString(R.string.setup_modified), Screen.message(Screen.dialog()));
		Screen.press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(save().isEnabled());
		assertEquals(stored(selection.getText().toString()), board.GetCurrentStringFormation());

		game.findViewById(R.id.btnPrevious).performClick();
		assertEquals(first, selection.getText().toString());
		game.findViewById(R.id.btnPrevious).performClick();
		game.findViewById(R.id.btnNext).performClick();
		assertEquals(first, selection.getText().toString());

		// The editor only swaps: a piece is not moved to an empty square.
		String stored = board.GetCurrentStringFormation();
		int col = Screen.movableColumn(board);
		Screen.tap(board, 6, col);
		Screen.tap(board, 5, col);
		Screen.tap(board, 5, col);
		assertEquals(stored, board.GetCurrentStringFormation());
		assertFalse(save().isEnabled());
	}
}
