/*
 * Client side of the game server protocol, built on SocketConnection. Incoming bytes collect in a
 * growable header buffer and are cut into packets framed by a type int and a body-length int. Each
 * packet either goes to the built-in handlers and the listener, or, when it matches the reply
 * sendRequest is waiting for, is copied into the response buffer. Packets whose type has bit 31
 * set use a 12-byte header, all others an 8-byte one. sendRequest blocks by sleeping until
 * pollData's parsing sets replyReceived; the two share awaitingReply, expectedReply and the
 * response buffer.
 */
package pub;

/**
 * 游戏客户端. 用于单独处理服务器信息
 */
public final class GameClient extends SocketConnection
{
    /** 接收到的数据长度. */
    private int received;

    /** 最近的错误. */
    private int errorCode = 0;
    
    /**
     * Text of the last error or quit notice, built in reportError and handleQuit and passed to the
     * listener together with errorCode.
     */
    private String errorMessage;

    /** 是否已经发送了一个命令. */
    private boolean awaitingReply = false;

    /** 是否收到了回应. */
    private volatile boolean replyReceived = false;

    /** 期待收到的回应号. */
    private int expectedReply = 0;

    /** 数据缓冲区. */
    private byte[] headerBytes;

    /**
     * Holds the unparsed receive stream, whose backing array is headerBytes; handlePacket and the
     * error handlers read the packet at its start.
     */
    private ByteBuffer header;

    /**
     * Backing array of response, overwritten with a copy of each matched reply packet.
     */
    private byte[] responseBytes;

    /** 命令回应缓冲区. */
    public ByteBuffer response;
    
    /**
     * Server-controlled flag set by packet 0x22d and forced true when a match ends; read through
     * isExitAllowed.
     */
    private boolean exitAllowed=true;
        
    /**
     * 打开连接.
     */
    public final boolean open(String address)
    {
        // Buffers are created only on the first open, at 2048 bytes each; later opens reuse them
        // along with any bytes still pending.
        if ((null == header) && (!allocateBuffers(2048)))
        {
            return false;
        }
        return super.open(address);
    }

    /**
     * 为接收缓冲区和命令回应缓冲区分配空间.
     * @param size 缓冲区大小.
     */
    public final boolean allocateBuffers(int size)
    {
        // 分配接收缓冲区和命令回应缓冲区
        header = new ByteBuffer(size);
        response = new ByteBuffer(size);
        if ((null == header) || (null == response))
        {
            return false;
        }
        // The raw arrays are cached for byte-level receiving and copying, and they must be
        // refreshed whenever a buffer is replaced.
        headerBytes = header.getData();
        responseBytes = response.getData();

        // 清除接收数据记录
        received = 0;
        // Resetting received and awaitingReply discards any partial packet and any pending wait
        // state.
        awaitingReply = false;

        return true;
    }

    /**
     * 检查连接并处理数据包.
     */
    protected final boolean pollData()
    {
        int bytesRead = 0;
    			    			
    	// 处理收到的数据
    	if(received>=8&&parsePackets())
    	{
    		// When a whole packet is already buffered it is handled without reading the socket, so
    		// one call processes at most one packet; true means bytes are still pending.
    		if (received > 0)
    		{
    			return true;
    		}
    		return false;
    	} 
        if (null == input)
    	{
    		// IO尚未创建, 失败
    		return false;
    	}

        // 读取数据
        bytesRead = this.receive(headerBytes, received, headerBytes.length - received);
        // A read result of -1 marks end of stream. The listener hears onClosed only when receiving
        // was on and the connection was not already stopped; both flags are then set, so later
        // calls return false without notifying again.
        if (-1 == bytesRead)
        {
            if (this.receiving&&!stopped)
            {
                if(listener!=null)
                	listener.onClosed();
            }
            receiving = false;
            this.stopped=true;
            return false;
        }
        // New bytes are appended after the pending ones, and at most one complete packet is then
        // parsed.
        received += bytesRead;

        // 处理收到的数据
        parsePackets();
        if (received > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 解析收到的数据, 并处理完整的数据包. 不完整的数据会保留在内部缓冲区. 同步命令回应也在这里处理.
     */
    private final boolean parsePackets()
    {
        int packetType = 0;
        int headerLength = 0;
        int packetLength = 0;    	
       
    	// 是否收到数据包头
    	if (received < 8)
    	{
    		return false;
    	}

        // 解析数据包头
        packetType = this.header.readInt(0);
        // Bit 31 of the type selects a 12-byte header; the length field at offset 4 counts only
        // the body. Example: type 0x80000202 with length 20 gives a 32-byte packet.
        if ((packetType & 0x80000000) != 0)
        {
            headerLength = 12;
        }else{
        	headerLength=8;
        }
        packetLength = this.header.readInt(4)+headerLength;
        // An incomplete packet stays buffered. If its declared size exceeds the buffer, a buffer
        // of exactly that size is made and the received bytes are copied into it, so the rest can
        // be read in behind them.
        if (received < packetLength)
        {
            // 没有收到完整的数据包
            if(packetLength > headerBytes.length)
            {
            	// 重新分配空间
            	ByteBuffer oldHeader=header;
            	header = new ByteBuffer(packetLength);
            	if(header==null)
            	{
            		header=oldHeader;
            		return false;
            	}
            	headerBytes=header.getData();
            	// 拷贝数据
            	System.arraycopy(oldHeader.getData(), 0, headerBytes, 0, received);
            }
            return false;
        }
        // 是否由于发送了一个命令而等待响应
        if (awaitingReply && (expectedReply != 0) && (packetType == expectedReply))
        {
            // 将得到的数据作为命令响应
            if (packetLength > responseBytes.length)
            {
                //分配空间
                ByteBuffer oldResponse=response;
                response = new ByteBuffer(packetLength);
                if(response==null)
                {
                	response=oldResponse;
                	return false;
                }
                responseBytes = response.getData();
            }
            // A matched reply is copied whole, header included, after the response buffer is grown
            // to fit; it skips handlePacket entirely. Readers such as joinRoom take fields at
            // their packet offsets.
            System.arraycopy(headerBytes, 0, responseBytes, 0, packetLength);
            // replyReceived is volatile so the wait loop in sendRequest sees this write; onReply
            // then drops awaitingReply, so a later packet of the same type goes to handlePacket
            // instead of overwriting the reply.
            replyReceived = true;
            //执行处理程序
            onReply();
        }
        else
        {
            // 正常处理从服务器收到的数据
            handlePacket();
        }

        // 调整缓冲区
        received -= packetLength;
        // The consumed packet is removed by moving any following bytes to the front, so the buffer
        // always starts on a packet boundary.
        if (received > 0)
        {
            System.arraycopy(headerBytes, packetLength, headerBytes, 0, received);
        }
        return true;
    }
    
    /**
     * 向服务器发送一个命令. 发送后可以阻塞的等待或不等待一个指定编号的服务器回应.
     * 
     * @param request 要发送的命令.
     * @param expected 等待的回应编号. 为-1时不等待; 为0时等待命令编号最高位置1的回应.
     * @return 是否发送成功.
     */
    public final boolean sendRequest(ByteBuffer request, int expected)
    {
        int packetType = 0;
        int length = 0;
        int waitReply = 0;
        int waitTicks = 0;

        // 获取请求的任务包长度
        packetType = request.readInt(0);
        // The total length comes from the request's own header, using the same framing rule
        // parsePackets applies to incoming data.
        if ((packetType & 0x80000000) != 0)
        {
            length = 12;
        }else{
        	length=8;
        }
        length = request.readInt(4) + length;
        if (expected != -1)
        {
            waitReply = 1;
        }

        if (waitReply != 0)
        {
            // 如果expected为0,那么自动期待回应编号最高位置1的数据包
            if (0 == expected)
            {
                // With expected 0 the awaited type is the request type with bit 31 set; for
                // example request 512 (0x200) waits for 0x80000200.
                expected = packetType & (~0) | 0x80000000;
            }
            // The wait state is armed before sending, so a reply parsed right after the send is
            // still matched.
            awaitingReply = true;
            expectedReply = expected;
            replyReceived = false;
        }

        // 发送请求
        if (!this.send(request.getData(), 0, length))
        {
            return false;
        }

        // 是否等待回应
        if (waitReply == 0)
        {
            return true;
        }
        // 同步等待回应
        while (!replyReceived)
        {
            try{
            	// Polls every 100 ms and gives up once the count passes 120000 ms, which is at
            	// 1201 ticks.
            	Thread.sleep(100);
            	waitTicks++;
            }catch(Exception e){;}
            if (waitTicks * 100 > 120000)
            {
                break;
            }
        }
        // The wait state is cleared on both success and timeout, so a late reply is then treated
        // as an ordinary packet.
        awaitingReply = false;
        replyReceived = false;
        expectedReply = 0;
        if (waitTicks * 100 > 120000)
        {
            // A timeout returns false even though the request was sent.
            return false;
        }
        return true;
    }

    /**
     * 加入指定房间.
     * 
     * @param session 要加入的房间的参数.
     * @return 服务器回应. 失败返回null.
     */
    public final ByteBuffer joinRoom(Session session)
    {
    	int joined = 0;

        // Seats above 7 are rejected before any connection is made.
        if (session.seat > 7)
        {
            return null;
        }
        if (false == this.connect(session.address, false))
        {
            return null;
        }
        // 发送命令到服务器
        ByteBuffer message = new ByteBuffer(116);
        // Builds a 116-byte request: type 512, body length 108 (116 minus the 8-byte header),
        // fixed-width fields of 20, 40 and 40 bytes, then table and seat values and a trailing int
        // 7 at offset 112.
        message.writeInt(0, 512);
        message.writeInt(4, 108);
        message.writeBytes(8, session.playerName, 20);
        message.writeBytes(28, session.roomName, 40);
        message.writeBytes(68, session.passwordBytes, 40);
        message.writeInt(108, session.table);
        message.writeShort(110, (short) session.seat);
        message.writeInt(112, 7);
        
        // 发送请求
        if (!this.sendRequest(message, 0))
        {
            return null;
        }

        // Without a response buffer the result defaults to 2, which counts as failure; only a low
        // byte of 1 at offset 8 of the reply means the room was joined.
        int result=2;
        
        // 处理响应
        if(response!=null)result=response.readInt(8);
        switch (result & 0xff)
        {
            case 1:
                joined = 1;
                break;
            default:
                break;
        }
        
        // Receiving is enabled whether or not the join succeeded. The returned buffer is the
        // shared response field, so the next matched reply overwrites its contents.
        enableReceive();
    	if(joined!=0)
    		return response;
    	else
    		return null;    	    
    }

	/**
	 * 处理服务端数据.
	 */
    public final boolean handlePacket()
    {
        // Types 0x22d, 0x160, 0x80000219 and 0xffffffff are consumed here. Type 0x80000202 runs
        // handleQuit and then still reaches the listener, as does every other type.
        int packetType = header.readInt(0);
        switch (packetType)
        { 	
	        // 设置标志
			case 0x22d:
				// A nonzero int at offset 8 allows exit.
				exitAllowed=header.readInt(8)!=0;
				return true;
			case 0x160:
				return true;
			case 0x80000219:
			    return handleMatchEnd();
			// 命令响应代码,断掉连接
			case 0x80000202:
			{
				handleQuit();
				break;
			}
            // 出错或断线
            case 0xffffffff:
                reportError();
                return true;
        } 
        try
        {
        	// Other types depend on the listener: with none, or when it throws, the packet counts
        	// as unhandled.
        	if(listener!=null)
        		return listener.onPacket(packetType, header);
        	else
        		return false;
        }catch(Exception e){return false;}
    }

    /**
     * 收到命令回应后不再等待, 以免后到的同号数据包覆盖回应.
     */
    private final void onReply()
    {
        awaitingReply = false;
    }

    /**
     * 回应处理完毕, 清除回应缓冲区.
     */
    public final void clearResponse()
    {
        response.clear();
    }

    /**
     * 清除收到回应的标记.
     */
    public final void clearReceived()
    {
        replyReceived = false;
    }

    /**
     * 发送保活数据包.
     */
    public final boolean sendPing()
    {
        ByteBuffer ping = new ByteBuffer(16);
        ping.writeInt(0, 0x110);
        ping.writeInt(4, 8);
        // Type 0x110 with body length 8; the low 32 bits of the current time go at offset 12, and
        // bytes 8 to 11 are not written.
        ping.writeInt(12, (int) System.currentTimeMillis());
        return this.send(ping.getData(), 0, 16);
    }

    /**
     * 返回服务器设置的标志.
     * @return 标志值.
     */
    public final boolean isExitAllowed()
    {
        return this.exitAllowed;
    }

    /**
     * 向服务器发送退出命令.
     */
    public final void sendQuit()
    {
        // Skipped while no output stream exists; the 8-byte quit message, type 513 with an empty
        // body, is sent without waiting for a reply.
        if (null == output)
        {
            return;
        }
        ByteBuffer message = new ByteBuffer(8);
        message.writeInt(0, 513);
        message.writeInt(4, 0);
        this.send(message.getData(), 0, 8);
    }
    
     /**
     * 处理出错或断线的数据包.
     */
    private final boolean reportError()
    {
        int reason = 0;
        String playerName=null;
        // Reason code at offset 8, player name of up to 20 bytes at offset 12. Reasons map to
        // errorCode as 1 to 1, 2 to 2, 4 to 3, 8 to 4, 0x00FFFFFF to 11 and anything else to 0.
        reason = this.header.readInt(8);
        playerName = this.header.readStringMax(12, 20);
        switch (reason)
        {
            //强行退出
            case 0x00000001:
            {
                errorCode=1;
            	errorMessage =new StringBuffer().append("[").append(playerName).append(
                        "]").append("已强行退出游戏,游戏结束.").toString();
                break;
            }
        	//有人同名进入
	        case 0x00000002:
	        {
            	errorCode=2;
	            errorMessage="有人用您的名字进了游戏室,请保护好您的密码.\n"
	                			+"您的连接已经被服务器断开.";
	            break;
	        }
            //由于游戏双方的客户方和服务器连接断开
            case 0x00000004:
            {
            	errorCode=3;
            	byte nameBytes[]=new byte[20];
            	this.header.readBytes(12,nameBytes,20);
            	// When Util.isOwnAccount accepts the name bytes, the message omits the name;
            	// otherwise the name is read again with readString.
            	if(Util.isOwnAccount(nameBytes))
            	{
                    errorMessage=
                    "您的游戏室已经与服务器失去联系,游戏无法继续进行.";
                    break;
            	}
                errorMessage = 
                new StringBuffer().append("[").append(this.header.readString(12)).append("]的游戏室已经与服务器失去联系,游戏无法继续进行.")
                			   .toString();
	            break;
            }
            //与游戏服务器失去联系
            case 0x00000008:
            {
            	errorCode=4;
                errorMessage=new StringBuffer().append("[").append(playerName).append("]").append(
                "与游戏服务器失去联系,可能已经断线,游戏结束.").toString();
                break;
            }
            // 与服务器失去联系
            case 0x00FFFFFF:
            {
            	errorCode=11;
        	    errorMessage="与服务器失去联系,可能连接被服务器中断.";
        	    break;
            }
            //其他常量
            default :
            {
            	errorCode=0;
                errorMessage=new StringBuffer().append("出现未知错误,游戏结束.\n").append("错误号=").append(reason).toString();
                break;
            }
        }
        // Without a listener the error is only recorded in errorCode and errorMessage.
        if(listener!=null)
        	listener.onMessage(errorCode, errorMessage);
        return true;
    }
    
    /**
     * 正常退出.
     */
    private final boolean handleQuit()
    {
        String playerName=this.header.readStringMax(12, 20);
        errorMessage= new StringBuffer().append("[").append(playerName).append(
                "]").append("已经退出该游戏,游戏结束.").toString();
        // The connection is closed before the listener is told, with code 5.
        this.close();
        errorCode=5;
    	if(listener!=null)
    		listener.onMessage(errorCode, errorMessage);
        return true;
    }
  
    /**
     * 赛局结束. 显示消息.
     */
    private final boolean handleMatchEnd()
    {
    	exitAllowed=true;
    	int numOfBytes=header.readInt(4);
    	String gameMessage=null;    
        
        // A body longer than 4 bytes carries a message decoded from offset 16; otherwise a fixed
        // notice is used. Either way the listener gets code 10.
        if (numOfBytes > 4)
        {
            gameMessage = Util.decodeStringAt(header.getData(), 16);
        }
        else
        {
            gameMessage ="本局比赛结束,请退出游戏!";
        } 
        if(listener!=null)
        	listener.onMessage(10, gameMessage);    
    	return true;
    }
}
