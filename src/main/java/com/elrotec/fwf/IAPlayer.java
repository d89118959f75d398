/*
 * Picks and plays a move for a computer-controlled player. FindNextMove stores the board and
 * starts a background thread. That thread asks GetPossibleMoves for the one-step destinations of
 * each own movable piece, scores every pair with ScoreMove and keeps the best in _bestMove. It
 * then sends three messages, 250 ms and then 500 ms apart. The handler turns those messages, in
 * order, into selecting the piece, selecting the destination and moving the piece on the board.
 * _bestMove is shared by both threads and is read only when each message is handled.
 */
package com.elrotec.fwf;

import android.os.Handler;
import android.os.Message;

import com.elrotec.fwf.Piece.PieceType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class IAPlayer extends Player {
	/**
	 * Codes are carried in Message.arg1, not Message.what; the handler compares arg1 with them and
	 * ignores any other value.
	 */
	public static final int MSG_IA_PLAYER_SELECT_PIECE = 1;
	public static final int MSG_IA_PLAYER_SELECT_DESTINATION = 2;
	public static final int MSG_IA_PLAYER_CONFIRM_DESTINATION = 3;
	
	private Board _board;
	private Runnable findNextMove;
	/**
	 * Calls must not overlap: the handler reads this field only when each message arrives, so a
	 * new search replaces the move for any messages still queued.
	 */
	Move _bestMove;
	
	/**
	 * Created with no Looper argument, so handleMessage runs on the thread that constructs this
	 * player, not on the search thread; the board calls happen there.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == MSG_IA_PLAYER_SELECT_PIECE)
				_board.SelectOpponentPiece(_bestMove.piece);
			else
				if (msg.arg1 == MSG_IA_PLAYER_SELECT_DESTINATION)
					_board.SelectOpponentDestination(_bestMove.destination);
				else
					if (msg.arg1 == MSG_IA_PLAYER_CONFIRM_DESTINATION)
						_board.MoveOpponentPiece(_bestMove.destination);
		}
	};
	
	public IAPlayer(PlayerColor color, String name) {
		super(color, name);
	}

	@Override
	public boolean IsHuman() {
		return false;
	}

	@Override
	public boolean IsOnline() {
		return false;
	}
	
	/*
	 * The AI to play the game
	 */
	public void FindNextMove(Board board) {
		_board = board;
		
        findNextMove = new Runnable() {
            public void run() {
            	// Any move scoring above -100 replaces the empty starting Move.
            	int bestScore = -100;
            	_bestMove = new Move(null, null);
            	Hashtable<Piece, ArrayList<Square>> possibleMoves = GetPossibleMoves();
            	
            	for (Piece p : possibleMoves.keySet()) {
            		for (Square s : possibleMoves.get(p)) {
            			int score = ScoreMove(p, s);
            			
            			// On a tie the later move wins with a one-in-three chance. With three
            			// moves all scoring 2, the first is kept with chance 4/9, the second 2/9
            			// and the third 1/3. Hashtable iteration order is not fixed, so which move
            			// comes first isn't predictable either.
            			if ((score > bestScore) || ((score == bestScore) && (new Random().nextInt(3) == 0))) {
            				bestScore = score;
            				_bestMove = new Move(p, s);
            			}
            		}
            	}
            	
            	Message selectPieceMsg = new Message();
        		selectPieceMsg.arg1 = MSG_IA_PLAYER_SELECT_PIECE;
        		messageHandler.sendMessage(selectPieceMsg);
            	
            	// An interrupt only cuts this pause short; the remaining messages are still sent.
            	try {
            		Thread.sleep(250);
            	}
            	catch (InterruptedException e) { }
            	
            	Message selectDestinationMsg = new Message();
        		selectDestinationMsg.arg1 = MSG_IA_PLAYER_SELECT_DESTINATION;
        		messageHandler.sendMessage(selectDestinationMsg);
        		
        		try {
            		Thread.sleep(500);
            	}
            	catch (InterruptedException e) { }
        		
        		Message movePieceMsg = new Message();
        		movePieceMsg.arg1 = MSG_IA_PLAYER_CONFIRM_DESTINATION;
        		messageHandler.sendMessage(movePieceMsg);
            }
        };

        // FindNextMove returns at once, and the move reaches the board later through
        // messageHandler.
        Thread thread = new Thread(null, findNextMove, "IAPlayerBackground");
        thread.start();
	}
	
	/*
	 * Score a move in comparison with other possible moves. The highest score will be chosen
	 */
	private int ScoreMove(Piece p, Square s) {
		int result = 0;
		// GetValidDestination yields only empty or enemy-held squares, so a non-null piece here
		// means a capture.
		Piece opponent = _board.GetPiece(s.getRow(), s.getCol());
		
		if (opponent == null) {
			// Forward means a rising row for Black and a falling row for White. A sideways step
			// onto an empty square matches neither branch and scores 0; a backward step scores -1.
			if ((this.getColor() == PlayerColor.Black) && (s.getRow() > p.getRow()) ||
				(this.getColor() == PlayerColor.White) && (s.getRow() < p.getRow())) {
				// Moving forward onto an empty square
				if (p.HasMoved())
					result = 3;
				else
					result = 2;
			} else if ((this.getColor() == PlayerColor.Black) && (s.getRow() < p.getRow()) ||
			    	   (this.getColor() == PlayerColor.White) && (s.getRow() > p.getRow())) {
				result = -1;
			}
		} else if (opponent.getType() == PieceType.Orb) {
			result = 1000;
		} else if (opponent.IsDiscovered() == false) {
			// Our hunter attacks a hidden piece that has never moved
			if ((opponent.HasMoved() == false) && (p.getType() == PieceType.Hunter)) {
				// Hidden targets are judged only by whether they have moved. An unmoved one scores
				// 3 for a Hunter and 1 for anything else. A moved one scores 2, or 1 when the
				// attacker is a Hunter or DragonSlayer.
				result = 3;
			} else if (opponent.HasMoved()) {
				// Attack a hidden piece that has moved with anything but the hunter or dragon slayer
				if ((p.getType() != PieceType.Hunter) & (p.getType() != PieceType.DragonSlayer))
					result = 2;
				else
					result = 1;
			} else
				result = 1;
		} else if ((opponent.getType() == PieceType.Dragon) && (p.getType() == PieceType.DragonSlayer) ) {
			result = 1000;
		} else if (opponent.getType() == PieceType.DragonSlayer) {
			// From here the target is discovered. Taking a DragonSlayer scores 500, and a
			// DragonSlayer attacking anything but a Dragon scores -20.
			result = 500;
		} else if (p.getType() == PieceType.DragonSlayer) {
			result = -20;
		} else if (opponent.getType() == PieceType.Trap) {
			if (p.getType() == PieceType.Hunter)
				result = 200;
			else
				result = -20;
		} else {
			// Remaining cases compare values. For example, attacker 6 against defender 4 gives 2
			// and a result of (10-2)*10 = 80. The smallest positive margin scores highest, at 90
			// for a margin of 1.
			int score = p.getType().getValue() - opponent.getType().getValue();
			
			// Finding a kill is possible
			if (score > 0) {
				result = ((10 - score) * 10);
			} else if (score == 0) {
				// Equal values score 2 only for types valued from Goblin through Knight inclusive,
				// otherwise 0.
				if ((p.getType().getValue() >= PieceType.Goblin.getValue()) && p.getType().getValue() <= PieceType.Knight.getValue())
					result = 2;
			} else {
				// A negative margin scores minus the attacker's own value; for example, a value-3
				// piece gets -3.
				result = p.getType().getValue() * -1;
			}
		}
		
		return result;
	}
	
	/*
	 * Get the list of all legal moves
	 */
	private Hashtable<Piece, ArrayList<Square>> GetPossibleMoves() {
		Hashtable<Piece, ArrayList<Square>> possibleMoves = new Hashtable<Piece, ArrayList<Square>>();
		
		// Orb and Trap pieces are never offered as movers. Each other own piece tries one square
		// left, right, up and down, and a piece with no valid square gets no key, so no list in
		// the map is empty.
		for (Piece p : _board.GetPieces()) {
			if (p.getColor() == this.getColor() && 
				(p.getType() != PieceType.Orb) && 
				(p.getType() != PieceType.Trap)) {
				ArrayList<Square> moves = new ArrayList<Square>();
				Square dest;
				int rowDest;
				int colDest;
				
				// Check left square
				rowDest = p.getRow();
				colDest = p.getCol() - 1;
				dest = GetValidDestination(p, rowDest, colDest);
				
				if (dest != null)
					moves.add(dest);
				
				// Check right square
				rowDest = p.getRow();
				colDest = p.getCol() + 1;
				dest = GetValidDestination(p, rowDest, colDest);
				
				if (dest != null)
					moves.add(dest);
				
				// Check top square
				rowDest = p.getRow() - 1;
				colDest = p.getCol();
				dest = GetValidDestination(p, rowDest, colDest);
					
				if (dest != null)
					moves.add(dest);
					
				// Check bottom square
				rowDest = p.getRow() + 1;
				colDest = p.getCol();
				dest = GetValidDestination(p, rowDest, colDest);
				
				if (dest != null)
					moves.add(dest);
				
				if (!moves.isEmpty())
					possibleMoves.put(p, moves);
			}
		}

		return possibleMoves;
	}
	
	/*
	 * Verify the destination square is empty or has an enemy piece otheriwse return null
	 */
	private Square GetValidDestination(Piece p, int rowDest, int colDest) {
		// Off-board squares, own-colour squares and the blocked middle cells give null; for
		// example, (4,2) and (5,7) are rejected while (4,4) is allowed.
		Square square = null;
		
		// Exclude the squares in the middle rows that are not travellable
		if ((rowDest >= 0) && (rowDest < Board.BOARD_ROWS) && (colDest >= 0) && (colDest < Board.BOARD_COLS) 
			&& ((rowDest != 4 && rowDest != 5) || (colDest != 2 && colDest != 3 && colDest != 6 && colDest != 7))) {
			Piece destPiece = _board.GetPiece(rowDest, colDest); 
			
			if ((destPiece == null) || (destPiece.getColor() != p.getColor()))
				square = new Square(rowDest, colDest);
		}
		
		return square;
	}
	
	/**
	 * Pairs a piece with its target square; FindNextMove starts from a Move with both fields null.
	 */
	public class Move {
		public Piece piece;
		public Square destination;
		
		public Move(Piece p, Square d) {
			this.piece = p;
			this.destination = d;
		}
	}
}
