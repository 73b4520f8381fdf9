package room;

import pub.Util;

///////////////////////////////////////////////////////////////////////////////////////////
//     Class PlayerData
//     store player (observer) list report data

public final class PlayerData
{
	//name and password bytes
	public byte[] nameBytes = null;
	public byte[] passwordBytes = null;
	private String name = null;
	private String password = null;
	//user rank
	public int rank = 0;
	//score
	public int score = 0;
	//level
	public int level = 0;
	//user statistics
	public int wins = 0;
	public int losses = 0;
	public int draws = 0;
	//points and coins
	public int points = 0;
	public int coins = 0;

	//state flag, 0x0B shows the mobile image
	public byte stateFlag = 0;
	//status flag, 0x42 hides the player, cleared on reset
	byte statusFlag = 0;

	//table slot, -1 when none
	public short slot = -1;
	//seat index, -1 when none
	public byte index = -1;

	//dirty flag
	boolean dirty = false;
	//shows the hand image, cleared on reset
	boolean needsReset = false;
	//new item, highlighted
	public boolean isNew = false;

	//construct observer
	public PlayerData(){
		nameBytes = Util.allocBytes(20);
		passwordBytes = Util.allocBytes(20);
	}

	//get player name
	public final String getName(){
		if(name == null)
			name = Util.decodeString(nameBytes);
		return name;
	}

	//get player password
	public final String getPassword(){
		if(password == null)
			password = Util.decodeString(passwordBytes);
		return password;
	}

	//get total games, wins, losses and draws
	public final int getTotal(){
		return wins + losses + draws;
	}

	//get percent of win
	public final int getWinRate(){
		int total = getTotal();
		if(total == 0)
			return 100;
		return wins * 100 / total;
	}

	//reset player, clear slot, index, statusFlag and needsReset
	public final void reset(){
		slot = -1;
		index = -1;
		statusFlag = 0;
		needsReset = false;
	}
}
