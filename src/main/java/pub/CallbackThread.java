package pub;

/**
 * 回调线程. 在新线程中调用监听器.
 */
public final class CallbackThread extends Thread
{
    /** 监听器. */
    ValueListener listener;
    
    int code;
    
    Object argument;
    
    /**
     * 创建回调线程.
     * @param listener 监听器.
     * @param code 回调编号.
     * @param argument 执行参数.
     */
    public CallbackThread(ValueListener listener,int code,Object argument)
    {
        this.listener=listener;
        this.code=code;
        this.argument=argument;
    }

    /**
     * 线程执行入口.
     */
    public final void run()
    {
        // A null listener makes the thread end at once; otherwise code and argument reach onEvent
        // exactly as given to the constructor.
        if (listener != null)
        {
            listener.onEvent(code, argument);
        }       
    }
}
