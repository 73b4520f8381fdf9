package game;

import room.PlayerData;

public final class GameRecord {

    public byte[] sendBuffer = new byte[20];
    public byte[] recvBuffer = new byte[20];
    public int sendLength = 0;
    public int recvLength;
    public String playerName;
    public String opponentName;
    public PlayerData roomInfo;

    public GameRecord() {
        this.encodeSendLength();
        this.recvLength = 0;
        this.encodeRecvLength();
    }

    public final void encodeSendLength() {
        Integer.toString(this.sendLength);
    }

    public final void encodeRecvLength() {
        Integer.toString(this.recvLength);
    }
}
