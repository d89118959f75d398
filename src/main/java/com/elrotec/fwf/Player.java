package com.elrotec.fwf;

/**
 * A player on this device. IAPlayer and OnlinePlayer override IsHuman and IsOnline.
 */
public class Player
{
	private PlayerColor _color;
	private String _name;

	/**
	 * Each value equals the ordinal: Game decodes it with values()[...], and it indexes the
	 * drawables and pieces_colors (0 is white, 1 is black).
	 */
	public enum PlayerColor
	{
		White(0),
		Black(1);

		private final int value;

		PlayerColor(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public Player(PlayerColor color, String name)
	{
		_color = color;
		_name = name;
	}

	public PlayerColor getColor()
	{
		return _color;
	}

	public String getName()
	{
		return _name;
	}

	public boolean IsHuman()
	{
		return true;
	}

	public boolean IsOnline()
	{
		return false;
	}
}
