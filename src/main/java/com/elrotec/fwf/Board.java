/*
 * Runs the playing surface of a two-army board game as an Android layout: it holds the pieces,
 * draws them with per-player visibility, turns touches and opponent choices into moves and
 * attacks, and steps through the setup and play phases. Touches and the SelectOpponent and
 * MoveOpponent callbacks all go through HandleAction. HandleAction selects a piece, then marks a
 * target square, then executes when that same square is chosen again. Each executed move or
 * confirmed army reaches EndTurn, which either pauses for a hot-seat handover dialog or calls
 * NextTurn. NextTurn swaps currentPlayer and starts the next setup step, battle report or move
 * request. The pieces list, the selection squares and the phase flags are shared mutable state
 * that onDraw reads each time it draws.
 */
package com.elrotec.fwf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Vector;

import org.json.JSONArray;

/**
 * A LinearLayout that draws itself and hosts, stacked at the bottom, the army setup grid while a
 * player arranges pieces, plus either a state bar in online games or a banner ad otherwise. The
 * Context passed in must be the Game activity, because it is cast to both Game and Activity
 * throughout.
 */
public class Board extends LinearLayout 
{
    /**
     * Grid size; onDraw splits the height into BOARD_ROWS + 2 bands, so one capture-count strip
     * sits above the grid and one below it.
     */
    public static final int BOARD_ROWS       = 10;
    public static final int BOARD_COLS       = 10;
    /**
     * Pixel size of one square, recomputed from the canvas on each onDraw. These fields are
     * static, so every Board shares the last values. onTouchEvent uses them to map touches, so
     * before the first draw (height 0) every touch is ignored, because any Y is at least 0.
     */
    public static float SQUARE_WIDTH  = 0;
    public static float SQUARE_HEIGHT = 0;
    
    Context _context;
	
	/**
	 * Only indices 0 and 1 are ever used; currentPlayer picks the actor and the other index is the
	 * opponent.
	 */
	private Player[]				players;
	private Game.GameType			gameType;
	private String					gameId;
	
	/**
	 * Piece artwork indexed as [color value][type value + 1]: slots 0 to 11 hold the twelve kinds
	 * in InitImages order, and the last slot holds the face-down back. Static, and rebuilt by
	 * every new Board.
	 */
	public static Bitmap[][]		piecesImages = null;
    /**
     * Rank badges indexed as [color value][type value - 1], ten per colour, used only for type
     * values above 0.
     */
    public static Bitmap[][]        rankImages   = null;
	private static Bitmap			_bmpBoard;
    /**
     * One Square per cell, used to draw highlights and as the identity compared against
     * actionSquare; piece positions live in pieces, not here.
     */
    private Square[][]				board;
    
    /**
     * Every live piece of both colours. A piece's location is its own row and column, and GetPiece
     * finds the occupant of a square by scanning this list, so a square with no entry is empty.
     */
    private Vector<Piece>			pieces;
    /**
     * selectedPiece is the piece chosen first. actionSquare is the target marked after a valid
     * second tap, and it executes when tapped again. lastActionSquare is the previous turn's
     * target, kept only for highlighting.
     */
    private Piece					selectedPiece  = null;
    private Square					actionSquare   = null;
    private Square					lastActionSquare = null;      
    /**
     * Index into players of whoever is acting; only NextTurn changes it.
     */
    private int						currentPlayer = 0;
    /**
     * Set by each attack and consumed by NextTurn, which shows it as the previous-attack dialog
     * and then clears it.
     */
    private BattleReport			_battleReport = null;
    /**
     * Count of lost pieces as [color value][type value + 1], in the same column order as
     * piecesImages and the nbPiece totals in onDraw.
     */
    private int[][]					capturedPieces = null;
    
    /**
     * _hideAllPieces is set between hot-seat turns so the next player cannot see the previous
     * army; _showAllPieces reveals both armies once the game is over.
     */
    private boolean					_hideAllPieces = false;
    private boolean					_showAllPieces = false;
    /**
     * Both flags start true; StopCounter clears both, and NextTurn clears _setupInProgress once
     * both armies are placed. onTouchEvent ignores input unless the game is running and setup is
     * over, except in the Setup editor.
     */
    private boolean					_gameInProgress = true;
    private boolean					_setupInProgress = true;
    private ArmySetup				_armySetup = null;
    private StateBar				_stateBar = null;
    /**
     * _showRanks draws rank badges on face-up pieces, and _showDiscovered shows enemy pieces face
     * up once they are revealed in battle. Both are read from shared preferences in the
     * constructor.
     */
    private boolean					_showRanks = true;
    private boolean					_showDiscovered = false;
    
    /**
     * Builds the grid, images and default armies first, then adds the bottom views, reads
     * preferences and starts the first setup step for player 0. If player 0 is not human, a random
     * army is confirmed right here, so NextTurn can run before the constructor returns and hand
     * setup to player 1. Online, a remote player 0's army is requested from the server instead.
     */
    public Board(Context context, Game.GameType type, Player[] play, final String id) 
    {
        super(context);
        
        _context = context;
        gameType = type;
        gameId = id;
        players = play;
        
        // Init
        Init();
        InitImages();
        InitPieces();
        
        // Initialize the layout
        setOrientation(VERTICAL);
        setWeightSum(1);
        
        // Army setup
        _armySetup = new ArmySetup(_context, this, gameType == Game.GameType.Setup);
        // A remote player's setup comes from the server, so the local setup grid is added only
        // when player 0 is local.
        if (!players[currentPlayer].IsOnline())
        	addView(_armySetup);
        
        // Align the content to the bottom
        setGravity(Gravity.BOTTOM);
        
        // Status bar / advertisment
        if (gameType == Game.GameType.Online)
        {
        	// Online games get a state bar with a turn counter (see Timeout) instead of the
        	// advertisement; the counter starts with player 0's setup.
        	_stateBar = new StateBar(_context, this);
            addView(_stateBar);
            _stateBar.ResetCounter();
        }
        else
        {
			// Offline games fill the bottom band with a banner ad; onDraw reserves the height of
			// this banner size in every mode, so the online state bar gets the same space.
			final AdView adView = new AdView((Activity)_context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			addView(adView);
			AdRequest request = new AdRequest();
            adView.loadAd(request);
        }
		
		// Get preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
        _showRanks = settings.getBoolean("ShowRanks", true);
        _showDiscovered = settings.getBoolean("ShowDiscovered", false);
        
        // Online games never reveal discovered enemy pieces, whatever the preference says.
        if (gameType == Game.GameType.Online)
        	_showDiscovered = false;
        
        // For a first AI opponent, generate a random army
        if (!players[currentPlayer].IsHuman())
        {
        	// An AI player 0 gets a random army and confirms it at once, which runs EndTurn.
        	_armySetup.SetRandomArmy();
        	ConfirmArmy();
        }
        else if (gameType != Game.GameType.Setup)
        {
	        // The Setup editor shows no prompt; other modes tell player 0 to place their army, in
	        // the state bar online or in a toast offline.
	        if (gameType == Game.GameType.Online)
	        	_stateBar.SetState(String.format(getResources().getString(R.string.player_setup), players[currentPlayer].getName()));
	        else
	        	Toast.makeText(_context, String.format(getResources().getString(R.string.player_setup), players[currentPlayer].getName()), Toast.LENGTH_SHORT).show();
        }
        
        // Online game ?
        if (gameType == Game.GameType.Online && players[currentPlayer].IsOnline())
        {
    		((OnlinePlayer)players[currentPlayer]).GetArmySetup(this, _armySetup);
    	}
    }
    
    /**
     * Lays the canvas out as twelve equal bands above a reserved banner strip: capture counts in
     * the first and last band, the 10×10 grid in between. For example, an 800 px canvas with 100
     * px reserved gives SQUARE_HEIGHT = 700 / 12 ≈ 58.3, so grid row 0 starts at y ≈ 58.3. The
     * child views are also positioned here on every draw: the setup grid covers bands 5 and 6
     * (grid rows 4-5), and the state bar covers the reserved strip.
     */
    @Override
    protected void onDraw(final Canvas c)
    {
    	// Set board size
    	final int statusBarHeight = (int)(getResources().getDisplayMetrics().density * AdSize.BANNER.getHeight() + 0.5f);
    	// Width is split evenly into ten columns. Height uses the canvas minus the banner strip,
    	// which is the banner's dp height times the screen density, rounded to whole pixels.
    	SQUARE_WIDTH = c.getWidth() / (float)Board.BOARD_COLS;
    	SQUARE_HEIGHT = (c.getHeight() - statusBarHeight) / (float)(Board.BOARD_ROWS + 2);
        
        // Create the destination rectangle
        final Rect dest = new Rect(0, 0, c.getWidth(), c.getHeight() - statusBarHeight);
        
        // Draw the board
        c.drawBitmap(_bmpBoard, null, dest, null);
        
        // otherPlayer is the opponent of currentPlayer, and idx is the viewpoint whose pieces are
        // drawn face up in AI and online games. idx moves to the other player when, in an AI game,
        // that other player is human, or, online, when the current player is remote.
        int otherPlayer = 0;
        if (currentPlayer == 0)
        	otherPlayer = 1;
        int idx = currentPlayer;
        
        if (gameType == Game.GameType.IA && players[otherPlayer].IsHuman())
        	idx = otherPlayer;
        else if (gameType == Game.GameType.Online && players[currentPlayer].IsOnline())
        	idx = otherPlayer;
        
        // Draw the pieces
        for (final Piece piece : pieces)
        {
            // rank stays null for hidden pieces, when ranks are turned off, and for type values of
            // 0 or below, which have no badge.
            Bitmap img = null, rank = null;
            // Select the current image
            if (gameType == Game.GameType.HotSeat)
            {
	            // Hot seat: the mover's own pieces are face up unless the handover mask is on;
	            // with the preference set, discovered pieces stay visible even under the mask.
	            // Enemy pieces are face down unless the game is over or, with the preference set,
	            // the piece has been discovered.
	            if (piece.getColor() == players[currentPlayer].getColor())
	            {
	                if (_hideAllPieces && !(_showDiscovered && piece.IsDiscovered()))
	                	img = piecesImages[players[currentPlayer].getColor().getValue()][piecesImages[players[currentPlayer].getColor().getValue()].length - 1]; // Hidden
	                else
	                {
	                    img = piecesImages[players[currentPlayer].getColor().getValue()][piece.getType().getValue() + 1];
	                    if (_showRanks && piece.getType().getValue() > 0)
	                    	rank = rankImages[players[currentPlayer].getColor().getValue()][piece.getType().getValue() - 1];
	                }
	            }
	            else
	            {
	                if (!_showAllPieces && !(_showDiscovered && piece.IsDiscovered()))
	                	img = piecesImages[players[otherPlayer].getColor().getValue()][piecesImages[players[otherPlayer].getColor().getValue()].length - 1]; // Hidden
	                else
	                {
	                    img = piecesImages[players[otherPlayer].getColor().getValue()][piece.getType().getValue() + 1];
	                    if (_showRanks && piece.getType().getValue() > 0)
	                    	rank = rankImages[players[otherPlayer].getColor().getValue()][piece.getType().getValue() - 1];
	                }
	            }
            }
            else // Multiplayer games (AI, online)
            {
            	// AI and online games: the viewpoint's own pieces are always drawn face up.
            	if (piece.getColor() == players[idx].getColor())
	    		{
	    			img = piecesImages[players[idx].getColor().getValue()][piece.getType().getValue() + 1];
	    			if (_showRanks && piece.getType().getValue() > 0)
                    	rank = rankImages[players[idx].getColor().getValue()][piece.getType().getValue() - 1];
	    		}
	            else
	            {
            		// Enemy art is taken from whichever of the two players is not idx, using the
            		// same hide and reveal rule as hot seat.
            		if (currentPlayer == idx)
            		{
            			if (!_showAllPieces && !(_showDiscovered && piece.IsDiscovered()))
		                	img = piecesImages[players[otherPlayer].getColor().getValue()][piecesImages[players[otherPlayer].getColor().getValue()].length - 1]; // Hidden
		                else
		                {
		                    img = piecesImages[players[otherPlayer].getColor().getValue()][piece.getType().getValue() + 1];
		                    if (_showRanks && piece.getType().getValue() > 0)
		                    	rank = rankImages[players[otherPlayer].getColor().getValue()][piece.getType().getValue() - 1];
		                }
            		}
            		else
            		{
            			if (!_showAllPieces && !(_showDiscovered && piece.IsDiscovered()))
            				img = piecesImages[players[currentPlayer].getColor().getValue()][piecesImages[players[currentPlayer].getColor().getValue()].length - 1]; // Hidden
            			else {
            				img = piecesImages[players[currentPlayer].getColor().getValue()][piece.getType().getValue() + 1];
            				if (_showRanks && piece.getType().getValue() > 0)
                            	rank = rankImages[players[currentPlayer].getColor().getValue()][piece.getType().getValue() - 1];
            			}
            		}
	            }
            }
            
            // Draw the piece
            piece.Draw(c, img, rank);
        }
        // Draw the last action square
        if (lastActionSquare != null)
            lastActionSquare.Draw(c, Square.SquareType.lastAction);
        // Draw the action square
        if (actionSquare != null)
            actionSquare.Draw(c, Square.SquareType.action);
        // Draw the selection square
        if (selectedPiece != null)
        {
            // The selection highlight is looked up from the piece's current square, so it follows
            // the piece after an editor swap.
            board[selectedPiece.getRow()][selectedPiece.getCol()].Draw(c, Square.SquareType.selection);
        }
        
        // Capture zone
        final Paint paint = new Paint();
        // Count text scales with the drawable height at 1/60 of it, for example about 11.7 px for
        // 700 px.
        paint.setTextSize((c.getHeight() - statusBarHeight) / 60.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        // Starting count of each kind, in capture-column order; these match the default formation
        // in InitPieces, 40 pieces in all.
        int[] nbPiece = new int[]{1, 6, 1, 8, 5, 4, 4, 4, 3, 2, 1, 1};
        for (int i = 0; i < 12; i++)
        {
            // Each of the twelve columns is centred in one twelfth of the width. Row 0 of
            // capturedPieces is printed near the bottom of the top strip, and row 1 near the
            // bottom of the bottom strip, each raised by a twentieth of a square.
            c.drawText(capturedPieces[0][i] + " / " + nbPiece[i], Math.round(c.getWidth()/12.0f * i) + Math.round(c.getWidth()/12.0f / 2), SQUARE_HEIGHT-SQUARE_HEIGHT/20, paint);
            c.drawText(capturedPieces[1][i] + " / " + nbPiece[i], Math.round(c.getWidth()/12.0f * i) + Math.round(c.getWidth()/12.0f / 2), (c.getHeight()-statusBarHeight)-SQUARE_HEIGHT/20, paint);
        }
        
        // Army setup
        if (_armySetup != null)
        	_armySetup.layout(0, Math.round(SQUARE_HEIGHT*5)+1, c.getWidth(), Math.round(SQUARE_HEIGHT*7));
        
        // State bar
        if (_stateBar != null)
        	_stateBar.layout(0, (c.getHeight()-statusBarHeight), c.getWidth(), c.getHeight());
        
        // Requests another draw straight away, so the board keeps repainting while it is shown.
        invalidate();
    }
    
    /**
     * Creates one Square per (row, col) and sets up the capture table. setWillNotDraw(false) is
     * required because a LinearLayout skips onDraw by default.
     */
    private void Init()
    {
        // Enable drawing for this layout
        setWillNotDraw(false);
        
        // Initialize the board
        board = new Square[Board.BOARD_ROWS][Board.BOARD_COLS];
        for (int x = 0; x < Board.BOARD_ROWS; x++)
        {
            for (int y = 0; y < Board.BOARD_COLS; y++)
            {
                board[x][y] = new Square(x, y);
            }
        }
        
        // Initialize the captured pieces table
        capturedPieces = new int[2][12];
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 12; j++)
                capturedPieces[i][j] = 0;
    }
    
    /**
     * Decodes all artwork from resources on every construction. Index 12, the last slot of each
     * colour row, is the hidden back, which onDraw reaches through length - 1.
     */
    private void InitImages()
    {
    	_bmpBoard = BitmapFactory.decodeResource(getResources(), R.drawable.board);
    	
        piecesImages = new Bitmap[2][13];
        piecesImages[Player.PlayerColor.Black.getValue()][0] = BitmapFactory.decodeResource(getResources(), R.drawable.orb_black);
        piecesImages[Player.PlayerColor.Black.getValue()][1] = BitmapFactory.decodeResource(getResources(), R.drawable.trap_black);
        piecesImages[Player.PlayerColor.Black.getValue()][2] = BitmapFactory.decodeResource(getResources(), R.drawable.dragon_slayer_black);
        piecesImages[Player.PlayerColor.Black.getValue()][3] = BitmapFactory.decodeResource(getResources(), R.drawable.wolf_black);
        piecesImages[Player.PlayerColor.Black.getValue()][4] = BitmapFactory.decodeResource(getResources(), R.drawable.hunter_black);
        piecesImages[Player.PlayerColor.Black.getValue()][5] = BitmapFactory.decodeResource(getResources(), R.drawable.goblin_black);
        piecesImages[Player.PlayerColor.Black.getValue()][6] = BitmapFactory.decodeResource(getResources(), R.drawable.orc_black);
        piecesImages[Player.PlayerColor.Black.getValue()][7] = BitmapFactory.decodeResource(getResources(), R.drawable.giant_scorpion_black);
        piecesImages[Player.PlayerColor.Black.getValue()][8] = BitmapFactory.decodeResource(getResources(), R.drawable.troll_black);
        piecesImages[Player.PlayerColor.Black.getValue()][9] = BitmapFactory.decodeResource(getResources(), R.drawable.knight_black);
        piecesImages[Player.PlayerColor.Black.getValue()][10] = BitmapFactory.decodeResource(getResources(), R.drawable.fire_elemental_black);
        piecesImages[Player.PlayerColor.Black.getValue()][11] = BitmapFactory.decodeResource(getResources(), R.drawable.dragon_black);
        piecesImages[Player.PlayerColor.Black.getValue()][12] = BitmapFactory.decodeResource(getResources(), R.drawable.hidden_black);
        
        piecesImages[Player.PlayerColor.White.getValue()][0] = BitmapFactory.decodeResource(getResources(), R.drawable.orb_white);
        piecesImages[Player.PlayerColor.White.getValue()][1] = BitmapFactory.decodeResource(getResources(), R.drawable.trap_white);
        piecesImages[Player.PlayerColor.White.getValue()][2] = BitmapFactory.decodeResource(getResources(), R.drawable.dragon_slayer_white);
        piecesImages[Player.PlayerColor.White.getValue()][3] = BitmapFactory.decodeResource(getResources(), R.drawable.wolf_white);
        piecesImages[Player.PlayerColor.White.getValue()][4] = BitmapFactory.decodeResource(getResources(), R.drawable.hunter_white);
        piecesImages[Player.PlayerColor.White.getValue()][5] = BitmapFactory.decodeResource(getResources(), R.drawable.goblin_white);
        piecesImages[Player.PlayerColor.White.getValue()][6] = BitmapFactory.decodeResource(getResources(), R.drawable.orc_white);
        piecesImages[Player.PlayerColor.White.getValue()][7] = BitmapFactory.decodeResource(getResources(), R.drawable.giant_scorpion_white);
        piecesImages[Player.PlayerColor.White.getValue()][8] = BitmapFactory.decodeResource(getResources(), R.drawable.troll_white);
        piecesImages[Player.PlayerColor.White.getValue()][9] = BitmapFactory.decodeResource(getResources(), R.drawable.knight_white);
        piecesImages[Player.PlayerColor.White.getValue()][10] = BitmapFactory.decodeResource(getResources(), R.drawable.fire_elemental_white);
        piecesImages[Player.PlayerColor.White.getValue()][11] = BitmapFactory.decodeResource(getResources(), R.drawable.dragon_white);
        piecesImages[Player.PlayerColor.White.getValue()][12] = BitmapFactory.decodeResource(getResources(), R.drawable.hidden_white);
        
        rankImages = new Bitmap[2][10];
        rankImages[Player.PlayerColor.Black.getValue()][0] = BitmapFactory.decodeResource(getResources(), R.drawable.black_0);
        rankImages[Player.PlayerColor.Black.getValue()][1] = BitmapFactory.decodeResource(getResources(), R.drawable.black_1);
        rankImages[Player.PlayerColor.Black.getValue()][2] = BitmapFactory.decodeResource(getResources(), R.drawable.black_2);
        rankImages[Player.PlayerColor.Black.getValue()][3] = BitmapFactory.decodeResource(getResources(), R.drawable.black_3);
        rankImages[Player.PlayerColor.Black.getValue()][4] = BitmapFactory.decodeResource(getResources(), R.drawable.black_4);
        rankImages[Player.PlayerColor.Black.getValue()][5] = BitmapFactory.decodeResource(getResources(), R.drawable.black_5);
        rankImages[Player.PlayerColor.Black.getValue()][6] = BitmapFactory.decodeResource(getResources(), R.drawable.black_6);
        rankImages[Player.PlayerColor.Black.getValue()][7] = BitmapFactory.decodeResource(getResources(), R.drawable.black_7);
        rankImages[Player.PlayerColor.Black.getValue()][8] = BitmapFactory.decodeResource(getResources(), R.drawable.black_8);
        rankImages[Player.PlayerColor.Black.getValue()][9] = BitmapFactory.decodeResource(getResources(), R.drawable.black_9);
        rankImages[Player.PlayerColor.White.getValue()][0] = BitmapFactory.decodeResource(getResources(), R.drawable.white_0);
        rankImages[Player.PlayerColor.White.getValue()][1] = BitmapFactory.decodeResource(getResources(), R.drawable.white_1);
        rankImages[Player.PlayerColor.White.getValue()][2] = BitmapFactory.decodeResource(getResources(), R.drawable.white_2);
        rankImages[Player.PlayerColor.White.getValue()][3] = BitmapFactory.decodeResource(getResources(), R.drawable.white_3);
        rankImages[Player.PlayerColor.White.getValue()][4] = BitmapFactory.decodeResource(getResources(), R.drawable.white_4);
        rankImages[Player.PlayerColor.White.getValue()][5] = BitmapFactory.decodeResource(getResources(), R.drawable.white_5);
        rankImages[Player.PlayerColor.White.getValue()][6] = BitmapFactory.decodeResource(getResources(), R.drawable.white_6);
        rankImages[Player.PlayerColor.White.getValue()][7] = BitmapFactory.decodeResource(getResources(), R.drawable.white_7);
        rankImages[Player.PlayerColor.White.getValue()][8] = BitmapFactory.decodeResource(getResources(), R.drawable.white_8);
        rankImages[Player.PlayerColor.White.getValue()][9] = BitmapFactory.decodeResource(getResources(), R.drawable.white_9);
    }
    
    /**
     * Places both armies from one fixed list of 40 types, four rows of ten each. Black fills rows
     * 0-3 and White fills rows 6-9, each left to right and top to bottom, so the Orb sits at (0,0)
     * for Black and (6,0) for White. Rows 4-5 stay empty. In the Setup editor only the White army
     * is created, giving a single army to arrange.
     */
    private void InitPieces()
    {
        // Board
        pieces = new Vector<Piece>();
        
        // Default formation
        final Piece.PieceType[] typeTab = {Piece.PieceType.Orb,
				                                 Piece.PieceType.Trap, Piece.PieceType.Trap, Piece.PieceType.Trap, Piece.PieceType.Trap,
				                                 Piece.PieceType.Trap, Piece.PieceType.Trap, Piece.PieceType.DragonSlayer, Piece.PieceType.Wolf, Piece.PieceType.Wolf,
				                                 Piece.PieceType.Wolf, Piece.PieceType.Wolf, Piece.PieceType.Wolf, Piece.PieceType.Wolf, Piece.PieceType.Wolf,
				                                 Piece.PieceType.Wolf, Piece.PieceType.Hunter, Piece.PieceType.Hunter, Piece.PieceType.Hunter, Piece.PieceType.Hunter,
				                                 Piece.PieceType.Hunter, Piece.PieceType.Goblin, Piece.PieceType.Goblin, Piece.PieceType.Goblin, Piece.PieceType.Goblin,
				                                 Piece.PieceType.Orc, Piece.PieceType.Orc, Piece.PieceType.Orc, Piece.PieceType.Orc, Piece.PieceType.GiantScorpion,
				                                 Piece.PieceType.GiantScorpion, Piece.PieceType.GiantScorpion, Piece.PieceType.GiantScorpion, Piece.PieceType.Troll, Piece.PieceType.Troll,
				                                 Piece.PieceType.Troll, Piece.PieceType.Knight, Piece.PieceType.Knight,
				                                 Piece.PieceType.FireElemental, Piece.PieceType.Dragon};
        // typeCounter walks typeTab once per army and is reset before White; 40 entries cover
        // exactly four rows of ten.
        int typeCounter = 0;
        
        // Black army
        if (gameType != Game.GameType.Setup)
        {
	        for (int x=0; x<4; x++)
	        {
	            for (int y=0; y<Board.BOARD_COLS; y++)
	            {
	            	pieces.add(new Piece(getContext(), x, y, typeTab[typeCounter], Player.PlayerColor.Black));
	                typeCounter++;
	            }
	        }
        }
        
        // White army
        typeCounter = 0;
        for (int x=6; x<Board.BOARD_ROWS; x++)
        {
            for (int y=0; y<Board.BOARD_COLS; y++)
            {
            	pieces.add(new Piece(getContext(), x, y, typeTab[typeCounter], Player.PlayerColor.White));
                typeCounter++;
            }
        }
    }
    
    /**
     * Replaces the current player's pieces with the formation in typeTab, which needs at least 40
     * entries. Black reads typeTab forward into rows 0-3 starting at (0,0). White starts at (9,9)
     * and fills right to left, then row by row upward to (6,0), the same order that
     * GetCurrentStringFormation reads back.
     */
    public void SetupArmy(final Piece.PieceType[] typeTab)
    {
        // Remove current army formation
        for (int i = 0; i < pieces.size(); i++)
        {
            // Removing an element shifts the later ones down, so i steps back to re-check the
            // element now at position i.
            if (pieces.elementAt(i).getColor() == players[currentPlayer].getColor())
            {
                pieces.remove(i);
                i--;
            }
        }
        
        int typeCounter = 0;
        
        // Black army
        if (players[currentPlayer].getColor() == Player.PlayerColor.Black)
        {
	        for (int x = 0; x < 4; x++)
	        {
	            for (int y = 0; y < Board.BOARD_COLS; y++)
	            {
	            	pieces.add(new Piece(getContext(), x, y, typeTab[typeCounter], Player.PlayerColor.Black));
	                typeCounter++;
	            }
	        }
        }
        // White army
        else if (players[currentPlayer].getColor() == Player.PlayerColor.White)
        {
	        for (int x = 9; x >= 6; x--)
	        {
	            for (int y = 9; y >= 0; y--)
	            {
	            	pieces.add(new Piece(getContext(), x, y, typeTab[typeCounter], Player.PlayerColor.White));
	                typeCounter++;
	            }
	        }
        }
    }
    
    /**
     * Ends the current setup step. Online, only a local player's formation is sent, as the setup
     * grid's army JSON, before EndTurn hands over to the next player.
     */
    public void ConfirmArmy()
    {
    	if (gameType == Game.GameType.Online && !players[currentPlayer].IsOnline()) // Send the army formation
			ServerAdapter.getInstance().SendArmySetup(gameId, _armySetup.GetCurrentJSONArmy());
    	EndTurn();
    }
    
    /**
     * Serializes the White rows as comma-separated type names, scanning from (9,9) back to (6,0)
     * like SetupArmy's White fill. Every square in rows 6-9 must hold a piece, because GetPiece
     * returns null for an empty one.
     */
    public String GetCurrentStringFormation()
    {
    	String s = "";
    	
    	for (int x=9; x>=6; x--)
        {
            for (int y=9; y>=0; y--)
            {
            	s += GetPiece(x, y).getType().toString() + ",";
            }
        }
    	
    	// Drops the trailing comma; after 40 names s is not empty.
    	return s.substring(0, s.length()-1);
    }
    
    /**
     * Returns the live list itself, so callers see, and can change, the board's pieces.
     */
    public Vector<Piece> GetPieces()
    {
    	return pieces;
    }
    
    /**
     * Linear scan that returns the first piece on that square, or null when the square is empty.
     */
    public Piece GetPiece(final int row, final int col)
    {
    	for (final Piece p : pieces)
        {
            if (p.getRow() == row && p.getCol() == col)
                return p;
        }
        
        return null;
    }
    
    public ArmySetup GetArmySetup()
    {
    	return _armySetup;
    }
    
    /**
     * Ends both phases, so onTouchEvent ignores all further input, and stops the online counter if
     * one exists.
     */
    public void StopCounter()
    {
    	if (_stateBar != null)
    		_stateBar.StopCounter();
    	_gameInProgress = false;
    	_setupInProgress = false;
    }
    
    /**
     * End-of-game reveal: input is frozen and onDraw turns every enemy piece face up.
     */
    public void ShowAllPieces()
    {
    	StopCounter();
    	_showAllPieces = true;
    }
    
    public boolean GameInProgress()
    {
    	return _gameInProgress;
    }
    
    public boolean SetupInProgress()
    {
    	return _setupInProgress;
    }
    
    public BattleReport GetBattleReport()
    {
    	return _battleReport;
    }
    
    /**
     * Called when the turn counter runs out. A local player surrenders to the server and the game
     * ends; expiry during a remote player's turn does nothing here.
     */
    public void Timeout()
    {
    	if (!players[currentPlayer].IsOnline())
    	{
	    	// Counter reached the end of the timer, surrender
	    	ServerAdapter.getInstance().SendSurrender(gameId);
	    	ShowAllPieces();
	    	((Game)_context).showDialog(Game.DIALOG_FINISH_TIMEOUT);
    	}
    }
    
    /**
     * Checks geometry only. Orbs and Traps never move, and no destination may be in the lake (rows
     * 4-5, columns 2-3 and 6-7). Wolves move any distance in a straight line over empty, non-lake
     * squares, and every other piece moves exactly one orthogonal step. Whether an enemy occupies
     * the destination is left to the caller.
     */
    boolean IsMouvementValid(final Piece piece, final Square destination)
    {
        // Piece cannot move in any case
        if (piece.getType() == Piece.PieceType.Orb || piece.getType() == Piece.PieceType.Trap)
            return false;
        
        int rowFrom = piece.getRow();
        int colFrom = piece.getCol();
        final int rowDest = destination.getRow();
        final int colDest = destination.getCol();
        
        // Small lake
        if ((rowDest == 4 || rowDest == 5) && (colDest == 2 || colDest == 3 || colDest == 6 || colDest == 7))
            return false;
        
        // Wolf mouvement
        if (piece.getType() == Piece.PieceType.Wolf)
        {
            // Diagonal mouvement
        	if (Math.abs(rowFrom - rowDest) > 0 && Math.abs(colFrom - colDest) > 0)
        		return false;
        	else
        	{
        		// Steps once toward the destination before the loop, so the start square is never
        		// tested as an obstacle. The destination itself is never tested either, which lets
        		// a Wolf end on an enemy. Example: from (6,1) to (2,1) the loop checks (5,1),
        		// (4,1) and (3,1).
        		if (rowFrom < rowDest)
        			rowFrom++;
        		else if (rowFrom > rowDest)
        			rowFrom--;
        		else if (colFrom < colDest)
        			colFrom++;
        		else if (colFrom > colDest)
        			colFrom--;
        		while (rowFrom != rowDest || colFrom != colDest)
        		{
        			if (((rowFrom == 4 || rowFrom == 5) && (colFrom == 2 || colFrom == 3 || colFrom == 6 || colFrom == 7)) || GetPiece(rowFrom, colFrom) != null) // Encounter a lake or a piece on its path
        				return false;
        			else
        			{
        				if (rowFrom < rowDest)
	            			rowFrom++;
	            		else if (rowFrom > rowDest)
	            			rowFrom--;
	            		else if (colFrom < colDest)
	            			colFrom++;
	            		else if (colFrom > colDest)
	            			colFrom--;
        			}
        		}
        	}
        }
        else
        {
            // Check for simple one square only movement
            final int distance = Math.abs(rowFrom - rowDest) + Math.abs(colFrom - colDest);
            // A Manhattan distance of 1 allows one step up, down, left or right; a diagonal step
            // gives 2 and is rejected.
            if (distance != 1)
                return false;
        }
        
        return true;
    }
    
    /**
     * Returns 2 when the Orb is taken (the game is won), 1 when the attacker wins, 0 when both
     * pieces fall and -1 when the defender wins. A Trap beats every attacker except a Hunter, and
     * a DragonSlayer attacking a Dragon wins. All other pairs compare getValue: equal values give
     * 0, and otherwise the higher value wins.
     */
    private int ResolveBattle(final Piece attaquant, final Piece defenseur)
    {
        int battleResult = 1;
        final Piece.PieceType attackerType = attaquant.getType();
        final Piece.PieceType defenderType = defenseur.getType();
        
        // Orb, attacker wins
        if (defenderType == Piece.PieceType.Orb)
            battleResult = 2;
        
        // Traps
        else if (defenderType == Piece.PieceType.Trap)
        {
            if (attackerType == Piece.PieceType.Hunter)
                battleResult = 1;
            else
                battleResult = -1;
        }
        // Dragons
        else if (attackerType == Piece.PieceType.DragonSlayer && defenderType == Piece.PieceType.Dragon)
        {
            battleResult = 1;
        }
        // Standard battle
        else
        {
            if (attackerType.getValue() == defenderType.getValue())
            	battleResult = 0;
            else if (attackerType.getValue() > defenderType.getValue())
            	battleResult = 1;
            else
            	battleResult = -1;
        }
        
        return battleResult;
    }
    
    /**
     * In hot seat, both armies are masked and the handover dialog is shown instead of swapping
     * players here; other modes swap at once through NextTurn.
     */
    public void EndTurn()
    {
    	if (gameType == Game.GameType.HotSeat)
        {
			_hideAllPieces = true;
	    	((Game)_context).showDialog(Game.DIALOG_NEXT_TURN);
        }
        else
        	NextTurn();
    }
    
    /**
     * Swaps the acting player, then takes one of three paths. It finishes setup when play returns
     * to player 0, starts player 1's setup otherwise, or, during play, shows the last battle and
     * asks an AI or remote player for its move. The setup order is therefore player 0, then player
     * 1, then play begins with player 0.
     */
    public void NextTurn()
    {
    	// Player, change
        if (currentPlayer == 0)
            currentPlayer = 1;
        else
            currentPlayer = 0;
        
        // Keep the last action square
        lastActionSquare = actionSquare;
        
        // Reset all selections and actions
        selectedPiece = null;
        // Clearing the hide flag lifts the hot-seat mask set in EndTurn.
        actionSquare = null;
        _hideAllPieces = false;
        
        // Setup in progress ?
        if (_setupInProgress)
        {
        	// Game starting, setup finished
            if (currentPlayer == 0)
            {
            	// Remove the army setup grid
            	removeView(_armySetup);
            	// Set to null after removal so onDraw stops positioning it; any later use of
            	// _armySetup, such as ConfirmArmy's online send, needs it non-null.
            	_armySetup = null;
            	
            	// Stop the setup
            	_setupInProgress = false;
            	
            	// Online game
            	if (gameType == Game.GameType.Online)
            	{
            		// Play begins with player 0: online, the state bar names them and the counter
            		// restarts, and a remote player 0's first move is requested from the server
            		// with the progress spinner shown.
            		_stateBar.SetState(String.format(getResources().getString(R.string.player_turn), players[currentPlayer].getName()));
        			_stateBar.ResetCounter();
            		if (players[currentPlayer].IsOnline())
            		{
            			((Activity)_context).setProgressBarIndeterminateVisibility(true);
		    			((OnlinePlayer)players[currentPlayer]).GetNextMove(this);
            		}
            	}
            	
            	// Display message
            	Toast.makeText(_context, String.format(getResources().getString(R.string.game_starting)), Toast.LENGTH_SHORT).show();
            }
            // Setup continuing
            else
            {
            	// Online game
            	if (gameType == Game.GameType.Online)
            	{
            		// Online, the grid is added for a local player 1, or removed while a remote
            		// player 1's army is fetched.
            		_stateBar.ResetCounter();
            		if (!players[currentPlayer].IsOnline())
            			addView(_armySetup);
            		else
            		{
            			removeView(_armySetup);
	            		((Activity)_context).setProgressBarIndeterminateVisibility(true);
	            		((OnlinePlayer)players[currentPlayer]).GetArmySetup(this, _armySetup);
            		}
            	}
            	
            	// Reset the setup grid
            	_armySetup.Reset();
            	
            	// Automatic player setup
            	if (!players[currentPlayer].IsHuman())
            	{
            		// A non-human player 1 gets a random army and confirms it at once; outside hot
            		// seat this calls NextTurn again and finishes setup.
            		_armySetup.SetRandomArmy();
                	ConfirmArmy();
            	}
            	// Human player setup
            	else if (gameType == Game.GameType.Online)
            		_stateBar.SetState(String.format(getResources().getString(R.string.player_setup), players[currentPlayer].getName()));
    	        else
    	        	Toast.makeText(_context, String.format(getResources().getString(R.string.player_setup), players[currentPlayer].getName()), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
        	// Online game, remove the previous battle report dialog
        	if (gameType == Game.GameType.Online)
        	{
	        	// The cached report dialog is discarded so the next DIALOG_PREVIOUS_ATTACK is built
	        	// for the new battle. Any error is ignored.
	        	try
	        	{
	        		((Game)_context).removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
	        	}
	        	catch (Exception e) {}
        	}
        	
        	// The report of the attack just made is shown to the player now acting when that
        	// player is human, or in any online game, then cleared so it appears only once.
        	if (_battleReport != null)
			{
        		if (players[currentPlayer].IsHuman() || gameType == Game.GameType.Online)
        			((Game)_context).showDialog(Game.DIALOG_PREVIOUS_ATTACK);
    			
    			_battleReport = null;
			}
        	
        	// Not a human player, find a move
        	if (!players[currentPlayer].IsHuman())
	        {
		    	((Activity)_context).setProgressBarIndeterminateVisibility(true);
		        ((IAPlayer)players[currentPlayer]).FindNextMove(this);
	        }
        	else
        	{
        		// Not an AI game, announce the next turn
        		if (gameType != Game.GameType.IA)
	        	{
		        	// A remote opponent's move is requested from the server, with the progress
		        	// spinner on while waiting.
		        	if (players[currentPlayer].IsOnline())
		        	{
		        		// Online game, wait for next move
		    			((Activity)_context).setProgressBarIndeterminateVisibility(true);
		    			((OnlinePlayer)players[currentPlayer]).GetNextMove(this);
		        	}
		    		
		        	if (gameType == Game.GameType.Online)
		        	{
        				_stateBar.SetState(String.format(getResources().getString(R.string.player_turn), players[currentPlayer].getName()));
            			_stateBar.ResetCounter();
	        		}
		        	else
		        		Toast.makeText(_context, String.format(getResources().getString(R.string.player_turn), players[currentPlayer].getName()), Toast.LENGTH_SHORT).show();
	        	}
        	}
        }
    }
    
    /**
     * Ends the game when the connection is lost: hides the spinner, reveals every piece and blocks
     * input.
     */
    public void DisconnectedFromServer()
    {
    	((Activity)_context).setProgressBarIndeterminateVisibility(false);
    	ShowAllPieces();
		((Game)_context).showDialog(Game.DIALOG_FINISH_DISCONNECTED);
    }
    
    /**
     * Entry point for an opponent's chosen piece. Null means it has no move, which ends the game
     * and counts as a surrender online. Otherwise the piece is selected exactly as a touch on its
     * square would select it.
     */
    public void SelectOpponentPiece(final Piece p)
    {
    	if (p == null)
    	{
    		((Activity)_context).setProgressBarIndeterminateVisibility(false);
    		// No opponent move, the game is over
    		ShowAllPieces();
    		if (gameType == Game.GameType.Online)
    			((Game)_context).showDialog(Game.DIALOG_FINISH_SURRENDER);
    		else
    			((Game)_context).showDialog(Game.DIALOG_FINISH_NOMOVE);
    	}
    	else // Game move
    		HandleAction(p.getRow(), p.getCol());
    }

	/**
	 * Feeds the opponent's target as a second tap, which marks actionSquare if the move is valid;
	 * a further tap on the same square, through MoveOpponentPiece, executes it. Null is ignored.
	 */
	public void SelectOpponentDestination(final Square dest)
	{
		if (dest != null)
			HandleAction(dest.getRow(), dest.getCol());
	}
	
	/**
	 * Executes the opponent's move by tapping the already marked square again; the progress
	 * spinner is hidden even when dest is null.
	 */
	public void MoveOpponentPiece(final Square dest)
	{
		((Activity)_context).setProgressBarIndeterminateVisibility(false);
		if (dest != null)
			HandleAction(dest.getRow(), dest.getCol());
	}
    
    public Player GetCurrentPlayer()
    {
    	return players[currentPlayer];
    }
    
    /**
     * The player who is not at currentPlayer.
     */
    public Player GetOpponent()
    {
    	return ((currentPlayer == 0) ? players[1] : players[0]);
    }
    
    /**
     * Clears the selection and both highlights; the Setup editor calls this when the selected
     * piece is tapped again.
     */
    public void ResetActionSquares()
    {
    	selectedPiece = null;
        actionSquare = null;
        lastActionSquare = null;
    }
    
    /**
     * Converts a touch into a grid cell and passes ACTION_DOWN events to HandleAction. Every event
     * is consumed by returning true, even ignored ones. Input is dropped after the game ends,
     * during setup outside the editor, on the AI's turn in AI games, and on the remote player's
     * turn online.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev)
    {
    	final int action = ev.getAction();

		final int X = (int)ev.getX();
		final int Y = (int)ev.getY();
		
		// Ignore touches when the local player may not act
		if (!GameInProgress() || (SetupInProgress() && gameType != Game.GameType.Setup) || ((gameType == Game.GameType.IA && !players[currentPlayer].IsHuman())) || (gameType == Game.GameType.Online && players[currentPlayer].IsOnline()))
			return true;
		
		// Touch outside the board
		if (Y >= SQUARE_HEIGHT*12 || Y <= SQUARE_HEIGHT || Y >= SQUARE_HEIGHT*11 || X <= 0 || X >= SQUARE_WIDTH*10)
			return true;
		
		// Subtracts the top capture strip, then divides by the rounded square size. With
		// SQUARE_HEIGHT 58.3 (rounded to 58) and SQUARE_WIDTH 48, a touch at (100, 200) gives row
		// (200 - 58) / 58 = 2 and col 100 / 48 = 2.
		final int row = (Y - Math.round(SQUARE_HEIGHT)) / Math.round(SQUARE_HEIGHT);
		final int col = X / Math.round(SQUARE_WIDTH);
		
		// Rounding the square size down can push a touch near the bottom or right edge past index
		// 9, for example Y = 641 gives (641 - 58) / 58 = 10, so such touches are dropped.
		if (row >= Board.BOARD_ROWS || col >= Board.BOARD_COLS)
			return true;
		
		// Only the initial press acts; moves and releases change nothing but still trigger a
		// redraw.
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			HandleAction(row, col);
			break;

		default:
			break;
		}
		
		invalidate();
    	return true;
    }
    
    /**
     * Two-tap state machine over selectedPiece and actionSquare. The first tap on an own piece
     * selects it, a tap on a valid square marks it as actionSquare, and tapping that marked square
     * again executes the move or attack. Tapping another own piece switches the selection. In the
     * Setup editor the same taps swap two pieces instead. Touches and opponent callbacks share
     * this path, so remote and AI moves pass through the same steps.
     */
    private void HandleAction(final int row, final int col)
    {
		final Piece targetPiece = GetPiece(row, col);
        final Square targetSquare = board[row][col];
        
        // First select (or reselect) a piece
        if (selectedPiece == null)
        {
            // With nothing selected, only the acting player's own pieces can be picked, and other
            // taps are ignored; old highlights are cleared so only the new selection shows.
            if (targetPiece != null && targetPiece.getColor() == players[currentPlayer].getColor())
            {
                selectedPiece = targetPiece;
                actionSquare = null;
                lastActionSquare = null;
            }
        }
        // Already having a selected piece
        else
        {
            // Attack a piece
            if (targetPiece != null)
            {
				// Army setup in progress, permute the piece or reset the selection
            	if (gameType == Game.GameType.Setup)
            	{
					// Editor: tapping the selected piece again deselects it. Tapping another piece
					// marks it, and tapping that mark again swaps the two positions and flags the
					// setup as modified. The selection stays on the moved piece afterwards.
					if (targetPiece == selectedPiece)
						ResetActionSquares();
					else if (actionSquare == targetSquare) // Permute the piece
					{
	                	// The target is moved first, while selectedPiece still reports its old
	                	// square; then selectedPiece takes the target's square.
	                	targetPiece.MoveTo(selectedPiece.getRow(), selectedPiece.getCol());
	                	selectedPiece.MoveTo(row, col);
	                	_armySetup.SetModified(true);
					}
					else
						actionSquare = targetSquare;
            	}
            	// Allow selection or attack ?
            	else if (targetPiece.getColor() == players[currentPlayer].getColor()) // Allow changing selection from another piece
            	{
	            	selectedPiece = targetPiece;
	                actionSquare = null;
	                lastActionSquare = null;
            	}
            	// Attack
            	else if (actionSquare == targetSquare)
	            {
	            	// Execute attack, is a battle occuring ?
                	final int battleResult = ResolveBattle(selectedPiece, targetPiece);
                	// The report keeps references to both pieces even though one or both are
                	// removed below.
                	_battleReport = new BattleReport(selectedPiece, targetPiece, battleResult);
                	
                	// Store the movement to send it in online games
                	final JSONArray move = new JSONArray();
                	// The origin is captured before any MoveTo, giving [fromRow, fromCol, toRow,
                	// toCol]; only a local mover's attack is sent.
                	if (gameType == Game.GameType.Online && !players[currentPlayer].IsOnline())
                	{
	                	move.put(selectedPiece.getRow());
	                	move.put(selectedPiece.getCol());
	                	move.put(row);
	                	move.put(col);
                	}
                	
                	// Reveal all pieces in case of victory
                	if (battleResult == 2)
                	{
                		// Taking the Orb ends the game at once: the move is still sent online, but
                		// no capture is counted, nothing is removed and the turn does not pass.
                		ShowAllPieces();
                		
                		// Send move
	                	if (gameType == Game.GameType.Online && !players[currentPlayer].IsOnline())
	                    	ServerAdapter.getInstance().SendMove(gameId, move);
	                	
                		((Game)_context).showDialog(Game.DIALOG_FINISH_ORB); // End of the game
                	}
                	else
                	{
	                    // Attacker wins battle
	                    if (battleResult == 1)
	                    {
	                    	// The capture column is type value + 1, so the loser's count lines up
	                    	// with its image slot; the winner then moves onto the square and
	                    	// becomes discovered.
	                    	capturedPieces[targetPiece.getColor().getValue()][targetPiece.getType().getValue() + 1]++;
	                        pieces.remove(targetPiece);
	                        selectedPiece.MoveTo(row, col);
	                        selectedPiece.SetDiscovered();
	                        selectedPiece.SetMoved();
	                    }
	                    // Even
	                    else if (battleResult == 0)
	                    {
	                    	// Draw: both pieces are counted and removed.
	                    	capturedPieces[selectedPiece.getColor().getValue()][selectedPiece.getType().getValue() + 1]++;
	                    	capturedPieces[targetPiece.getColor().getValue()][targetPiece.getType().getValue() + 1]++;
	                        pieces.remove(selectedPiece);
	                        pieces.remove(targetPiece);
	                    }
	                    // Defender wins the battle
	                    else
	                    {
	                    	// The defender stays in place but is now discovered, so
	                    	// _showDiscovered can reveal it.
	                    	capturedPieces[selectedPiece.getColor().getValue()][selectedPiece.getType().getValue() + 1]++;
	                        pieces.remove(selectedPiece);
	                        targetPiece.SetDiscovered();
	                    }
	
	                    // Release the selected piece
	                    selectedPiece = null;
	                    
	                    // Send move
	                	if (gameType == Game.GameType.Online && !players[currentPlayer].IsOnline())
	                		ServerAdapter.getInstance().SendMove(gameId, move);
	                    
	                    // Local game
	                    if (players[currentPlayer].IsHuman() && gameType != Game.GameType.Online)
	                    {
	                    	// A human in a local game sees the attack dialog instead of the turn
	                    	// ending here; the cached previous-attack dialog is discarded first so
	                    	// it is rebuilt. AI and online moves end the turn immediately.
	                    	try
		        			{
		        				((Game)_context).removeDialog(Game.DIALOG_PREVIOUS_ATTACK);
		        			}
		        			catch (Exception e) {}
	                    	((Game)_context).showDialog(Game.DIALOG_ATTACK);
	                    }
	                    else
		                	EndTurn();
                	}
	            }
	            else // Set action piece
	            {
	                // A valid attack target is only marked here; the attack happens on the next
	                // tap on it.
	                if (IsMouvementValid(selectedPiece, targetSquare))
	                    actionSquare = targetSquare;
	            }
            }
            else if (gameType != Game.GameType.Setup) // The editor only swaps pieces
            {
                // Move the selected Piece
                if (actionSquare == targetSquare)
                {
                	// A Wolf that travels more than one square reveals itself, since only a Wolf
                	// can. This is checked before MoveTo, while the piece still holds its origin.
                	if (selectedPiece.getType() == Piece.PieceType.Wolf &&
                    		(Math.abs(selectedPiece.getRow() - row) > 1 || Math.abs(selectedPiece.getCol() - col) > 1))
                        selectedPiece.SetDiscovered();
                	
                	// Online, the origin is written into the JSON before MoveTo changes it.
                	if (gameType == Game.GameType.Online && !players[currentPlayer].IsOnline()) // Send the move
		            {
		                final JSONArray move = new JSONArray();
		                move.put(selectedPiece.getRow());
		                move.put(selectedPiece.getCol());
		                move.put(row);
		                move.put(col);
		                selectedPiece.MoveTo(row, col);
		                ServerAdapter.getInstance().SendMove(gameId, move);
		            }
                	else
                		selectedPiece.MoveTo(row, col);
                    
                    // Every executed move marks the piece as moved, and the selection is cleared
                    // before EndTurn so the next player starts fresh.
                    selectedPiece.SetMoved();
                    selectedPiece = null;
                    EndTurn();
                }
                else if (IsMouvementValid(selectedPiece, targetSquare))
                    actionSquare = targetSquare;
            }
        }
    }
    
    /**
     * Snapshot of one attack for the previous-attack dialog: the two pieces and the ResolveBattle
     * code (2, 1, 0 or -1). As a non-static inner class, each report also holds a reference to its
     * Board.
     */
    public class BattleReport
    {
    	private Piece _attacker = null;
    	private Piece _defender = null;
    	private int _result = 0;
    	
    	public BattleReport(final Piece attacker, final Piece defender, final int result)
    	{
    		_attacker = attacker;
    		_defender = defender;
    		_result = result;
    	}
    	
    	public Piece GetAttacker()
    	{
    		return _attacker;
    	}
    	
    	public Piece GetDefender()
    	{
    		return _defender;
    	}
    	
    	public int GetResult()
    	{
    		return _result;
    	}
    }
}
