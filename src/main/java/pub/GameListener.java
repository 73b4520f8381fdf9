package pub;

/**
 * 游戏变化处理. 游戏服务器发来的通知都由此接口传递.
 */
public interface GameListener
{
    /**
     * 通知游戏结束. 游戏结束,正常退出,赛局结束都是通过此函数通知.
     * @param result 通知编号.
     * @param message 通知消息.
     */
    void onMessage(int result,String message);
        
    /**
     * 游戏报时通知.
     * @param tick 总共已经走过的时间.
     */
    void onTick(long tick);
    
    /**
     * 收到数据包回调函数. 
     * @param packetType 数据包类型.
     * @param data 数据包数据.
     * @return 是否已经处理.
     */
    boolean onPacket(int packetType,ByteBuffer data);    

    /**
     * 退出回调函数. 连接意外断开时通过此函数通知.
     */
    void onClosed();     
}
