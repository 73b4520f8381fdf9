package room;

import pub.Util;

///////////////////////////////////////////////////////////////////////////////////////////
//     Class PlayerData
//     store player (observer) list report data

public final class PlayerData
{
	//name and nickname bytes
	public byte[] nameBytes = null;
	public byte[] nickNameBytes = null;
	private String name = null;
	private String nickName = null;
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
	//disconnect rate and coins
	public int disconnectRate = 0;
	public int coins = 0;

	//client type, 0x0B is a mobile and shows the mobile image
	public byte clientType = 0;
	//status flag, 0x42 hides the player, cleared on reset
	byte statusFlag = 0;

	//table slot, -1 when none
	public short slot = -1;
	//seat index, -1 when none
	public byte index = -1;

	//a password is set on the table
	boolean passwordSet = false;
	//shows the hand image, cleared on reset
	boolean ready = false;
	//the local player, highlighted
	public boolean isSelf = false;

	//construct observer
	public PlayerData(){
		nameBytes = Util.allocBytes(20);
		nickNameBytes = Util.allocBytes(20);
	}

	//get player name
	public final String getName(){
		// Decoded once and cached. Nothing here clears the cache, so later writes to nameBytes do
		// not change the returned name.
		if(name == null)
			name = Util.decodeString(nameBytes);
		return name;
	}

	//get player nickname
	public final String getNickName(){
		// Cached the same way as the name.
		if(nickName == null)
			nickName = Util.decodeString(nickNameBytes);
		return nickName;
	}

	//get total games, wins, losses and draws
	public final int getTotal(){
		return wins + losses + draws;
	}

	//get percent of win
	public final int getWinRate(){
		// With no games the rate is 100. Integer division truncates, so 2 wins in 3 games gives
		// 66.
		int total = getTotal();
		if(total == 0)
			return 100;
		return wins * 100 / total;
	}

	//reset player, clear slot, index, statusFlag and ready
	public final void reset(){
		slot = -1;
		index = -1;
		statusFlag = 0;
		ready = false;
	}
}
