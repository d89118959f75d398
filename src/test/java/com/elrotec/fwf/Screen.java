package com.elrotec.fwf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Drives the game screens as a player would: starts them, draws and taps the board, answers dialogs. */
final class Screen
{
	/** A 500 x 650 canvas less the 50 px banner gives 50 px squares. */
	static final int SIZE = 50;

	private Screen()
	{
	}

	static Game startGame(Bundle extras)
	{
		// A running choreographer lets one idle() run frame after frame, moving the clock, and the online
		// countdown, on by seconds. Paused, frames come as idle() moves the clock on by 50 ms.
		ShadowChoreographer.setPaused(true);
		Intent intent = new Intent().putExtras(extras);
		Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
		draw(board(game));
		return game;
	}

	static Board board(Game game)
	{
		return (Board) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void draw(Board board)
	{
		board.draw(new Canvas(Bitmap.createBitmap(10 * SIZE, 13 * SIZE, Bitmap.Config.ARGB_8888)));
	}

	static void tap(Board board, int row, int col)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
			col * SIZE + SIZE / 2f, (row + 1) * SIZE + SIZE / 2f, 0);
		board.onTouchEvent(down);
		down.recycle();
	}

	/** Moves or attacks as a player does: the piece, then the destination twice. */
	static void play(Board board, int fromRow, int fromCol, int toRow, int toCol)
	{
		tap(board, fromRow, fromCol);
		tap(board, toRow, toCol);
		tap(board, toRow, toCol);
	}

	static AlertDialog dialog()
	{
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's message, or null for a dialog that shows none. */
	static String message(AlertDialog dialog)
	{
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A column whose front-row white piece can step forward to row 5. */
	static int movableColumn(Board board)
	{
		int col = 0;
		while (board.GetPiece(6, col) == null || !board.IsMouvementValid(board.GetPiece(6, col), new Square(5, col)))
			col++;
		return col;
	}

	/** Whether the game menu, as it opens now, offers Surrender. */
	static boolean surrenderOffered(Game game)
	{
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.mnuSurrender).isEnabled();
	}

	static void press(int button)
	{
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the app's background threads answer, running what they hand to the UI thread, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
