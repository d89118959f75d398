/*
 * Shows one army formation at a time on the Board and lets the user cycle through, select or save
 * formations. Named formations are read from the database through DBAdapter into a hashtable, and
 * _currentArmy is the position of a name in that table's key order, with -1 meaning a temporary
 * army parsed from JSON is shown instead. Each display change hands the chosen piece list to the
 * board. In edit mode the select button becomes a save button that stays disabled until
 * SetModified(true) is called, and moving to another army with unsaved changes asks the user
 * first.
 */
package com.elrotec.fwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ArmySetup extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Army received through SetSpecificArmy; it is shown only while _currentArmy is -1.
	 */
	Piece.PieceType[] _tempArmy = null;
	/**
	 * Maps formation name to piece list and is rebuilt from the database by LoadArmies; its key
	 * order depends on hashing, not on insertion order.
	 */
	Hashtable<String, Piece.PieceType[]> _armyList = null;
	
	private boolean _modified = false;

	private Context _context;
	
	private Board _board;
	
	private boolean _editSetup;

	// Previous army button
	private Button btnPrevious;

	// Next army button
	private Button btnNext;
	
	// Army selection text
	private TextView txtSelection;
	
	// Army selection button
	private Button btnSelect;
	
	// Current displayed army
	private int _currentArmy;
	
	// Database Adapter
	private DBAdapter _dbAdapter;

	/**
	 * The database adapter stays open for the life of this view. Buttons are looked up before
	 * SetModified runs because it changes btnSelect, and LoadArmies must run before DisplayArmy,
	 * which indexes the loaded table.
	 */
	public ArmySetup(Context context, Board board, boolean editSetup) {        
		super(context);
		
		_context = context;
		_board = board;
		_editSetup = editSetup;

		_dbAdapter = new DBAdapter(_context);
		_dbAdapter.open();
		
		// Inflate the layout and add it
		LayoutInflater.from(_context).inflate(R.layout.army_setup, this, true);

		// Keep references to the layout components
		btnPrevious = (Button)findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(this);
		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		txtSelection = (TextView)findViewById(R.id.txtSelection);
		btnSelect = (Button)findViewById(R.id.btnSelect);
		if(editSetup) {
			btnSelect.setText(getResources().getString(R.string.btnSave));
			SetModified(false);
		}
		btnSelect.setOnClickListener(this);
		
		// Set default displayed army
		_currentArmy = 0;
		
		// Load the armies from the database
		LoadArmies();
		
		// Display the army
		DisplayArmy(true);
    }

    /**
     * After the normal layout pass, asks every child view to lay itself out again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                    int bottom) {
            super.onLayout(changed, left, top, right, bottom);
       
            int count = this.getChildCount();
            for (int i = 0; i < count; i++) {
                    View view = this.getChildAt(i);
                    view.requestLayout();
            }
    }
	
	/**
	 * Previous and Next wrap around the list: with three armies, Previous from 0 gives 2 and Next
	 * from 2 gives 0. In edit mode, unsaved changes trigger a confirmation before moving.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnPrevious || v == btnNext) {
			if(_editSetup && _modified) {
				new AlertDialog.Builder(_context)
				.setMessage(getResources().getString(R.string.setup_modified))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Choosing yes saves instead of moving, so the display stays on the
						// current army.
						SaveArmySetup();
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						SetModified(false);
						// With the flag cleared, running the handler again with the same button
						// takes the navigation branch.
						ArmySetup.this.onClick(v);
					}
				}).show();
			} else {
				// Update displayed type selection
				if(v == btnPrevious) {
					_currentArmy--;
					if(_currentArmy < 0) {
						_currentArmy = _armyList.size()-1;
					}
				} else if(v == btnNext) {
					_currentArmy++;
					if(_currentArmy > _armyList.size()-1) {
						_currentArmy = 0;
					}
				}
				DisplayArmy(true);
				_board.ResetActionSquares();
			}
		} else if (v == btnSelect) {
			if(_editSetup) {
				SaveArmySetup();
			} else {
				// Confirm the current army
				ValidateArmy();
			}
		} 
	}
	
	public void Reset() {
		// Back to the first army, forget any temporary army
    	_currentArmy = 0;
		_tempArmy = null;
    	DisplayArmy(true);
	}
	
	public void ValidateArmy() {
		// Confirm the current army
		_board.ConfirmArmy();
	}
	
	/**
	 * Places the pieces but shows "???" instead of the name. The list must not be empty, since
	 * nextInt(0) throws IllegalArgumentException.
	 */
	public void SetRandomArmy() {

		// Select random army to display
		Random r = new Random();
		_currentArmy = r.nextInt(_armyList.size());
		DisplayArmy(false);
	}
	
	/**
	 * Converts a JSON array of piece type names into the temporary army, shows it and confirms it
	 * to the board straight away.
	 */
	public void SetSpecificArmy(JSONArray setup) {
		
		try {
			_tempArmy = new Piece.PieceType[setup.length()];
			for(int i = 0; i < setup.length(); i++) {
				_tempArmy[i] = Piece.PieceType.valueOf(setup.getString(i));
			}
		} catch(JSONException e) {}
		
		// Remove current army selection
		_currentArmy = -1;
		
		// Display temporary army
		DisplayArmy(false);

		// Validate the army selection
		ValidateArmy();
	}
	
	/**
	 * Each row gives the name in column 0 and a comma-separated list in column 1; valueOf needs an
	 * exact, case-sensitive PieceType name, so "Wolf,Orc" becomes {Wolf, Orc}.
	 */
	private void LoadArmies() {
		
		_armyList = new Hashtable<String, Piece.PieceType[]>();

		Cursor cursor = _dbAdapter.getAllSetup();
		if (cursor.moveToFirst()) {
			do {
				String[] typeList = cursor.getString(1).split(",");
				Piece.PieceType[] typeTab = new Piece.PieceType[typeList.length];
				for(int i = 0; i < typeList.length; i++) {
					typeTab[i] = Piece.PieceType.valueOf(typeList[i]);
				}
				_armyList.put(cursor.getString(0), typeTab);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * With displayText false the name is hidden behind "???" while the pieces are still placed.
	 */
	private void DisplayArmy(boolean displayText) {
		
		// Army to display?
		if(_currentArmy == -1) {
			txtSelection.setText("-");
			_board.SetupArmy(_tempArmy);
		} else {
			// The position only stays meaningful while the table is not rebuilt, since a reload
			// can reorder the keys.
			String armyName = (String)_armyList.keySet().toArray()[_currentArmy];
			
			// Update displayed army name selection
			if(displayText) {
				txtSelection.setText(armyName);
			} else {
				txtSelection.setText("???");
			}
			
			// Display the army board
			_board.SetupArmy(_armyList.get(armyName));
		}
	}
	
	/**
	 * Produces the piece names as strings, the form SetSpecificArmy parses back; the piece list is
	 * taken by position from the table's values, using _currentArmy as the index.
	 */
	public JSONArray GetCurrentJSONArmy() {
		Piece.PieceType[] pieceTab = (Piece.PieceType[]) _armyList.values().toArray()[_currentArmy];
		JSONArray array = new JSONArray();
		for(int i = 0; i < pieceTab.length; i++) {
			array.put(pieceTab[i].toString());
		}
		return array;
	}
	
	/**
	 * True enables the save button with white text, false disables it in grey; the board's action
	 * squares are reset either way.
	 */
	public void SetModified(boolean modified) {
		_modified = modified;
		if(_modified) {
			btnSelect.setEnabled(true);
			btnSelect.setTextColor(Color.WHITE);
		} else {
			btnSelect.setEnabled(false);
			btnSelect.setTextColor(Color.GRAY);
		}
		_board.ResetActionSquares();
	}

	public boolean FormationModified() {
		return _modified;
	}

	/**
	 * Asks for a name prefilled with the current army's. An existing name needs a second
	 * confirmation and then overwrites that row with the board's current formation, while a new
	 * name inserts a row. Both paths clear the modified flag and reload from the database.
	 */
	public void SaveArmySetup() {

		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.save_setup, (ViewGroup)findViewById(R.id.save_setup));
		TextView lblFormationName = (TextView)layout.findViewById(R.id.lblFormationName);
		lblFormationName.setText(getResources().getString(R.string.formation_name));
		final EditText txtSetupName = (EditText)layout.findViewById(R.id.txtSetupName);
		txtSetupName.setText((String)_armyList.keySet().toArray()[_currentArmy]);
		
		new AlertDialog.Builder(_context)
		.setView(layout)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				if(_armyList.keySet().contains(txtSetupName.getText().toString())) {
					new AlertDialog.Builder(_context)
					.setMessage(getResources().getString(R.string.overwrite_setup))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_dbAdapter.updateSetup(txtSetupName.getText().toString(), _board.GetCurrentStringFormation());
							SetModified(false);
							LoadArmies();
							// The overwrite path keeps _currentArmy as it was.
							DisplayArmy(true);
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
				} else {
					String setupName = txtSetupName.getText().toString();
					_dbAdapter.insertSetup(setupName, _board.GetCurrentStringFormation());
					SetModified(false);
					LoadArmies();
					// The hashtable has no insertion order, so look up the new setup's position
					int newIndex = new ArrayList<String>(_armyList.keySet()).indexOf(setupName);
					// If the name is not found after reloading, the last position is shown
					// instead.
					_currentArmy = newIndex >= 0 ? newIndex : _armyList.size()-1;
					DisplayArmy(true);
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}
}
