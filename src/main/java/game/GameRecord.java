/*
 * Holds per-game record data: fixed 20-byte name and nickname buffers, score, received length,
 * player and watched names, and room data. Construction leaves both score and received length at
 * zero.
 */
package game;

import room.PlayerData;

public final class GameRecord {

    public byte[] nameBytes = new byte[20];
    public byte[] nickNameBytes = new byte[20];
    public int score = 0;
    public int recvLength;
    public String playerName;
    public String watchedName;
    public PlayerData roomInfo;

    public GameRecord() {
        this.encodeScore();
        this.recvLength = 0;
        this.encodeRecvLength();
    }

    public final void encodeScore() {
        Integer.toString(this.score);
    }

    public final void encodeRecvLength() {
        Integer.toString(this.recvLength);
    }
}
