/*
 * Container widget that keeps its children in an array, starting at 20 slots and growing by 10,
 * and tracks one focused child by index. Keys go first to the focused child. A select key (-5 or
 * selectKey) enters the panel so its children take focus, and a back key (backKey or -8) leaves it
 * and gives focus back to the parent. Entering and leaving switch childFocused and shown on this
 * panel and its container together. Direction keys move focus only along the axes enabled by flags
 * bits 0x10000 (left/right) and 0x20000 (up/down). Painting runs in two passes over the children,
 * and repaint requests are forwarded to the container.
 */
package pub;

import javax.microedition.lcdui.Graphics;

/**
 * 图形面板. 一个复合Widget,用于将其他Widget组合起来. Panel只要向其中加入具体的widget即可正常使用.
 */
public class Panel extends Widget
{  
    /** 是否正在接受子Widget的焦点. 当本容器的子容器接受焦点时，指针指向本Widget，而非当前获取焦点的Widget. */
    protected boolean childFocused;
    
    /** 是否显示. */
    protected boolean shown=true;
    
    /** 本容器的子Widget是否已经取得焦点控制. */
    protected boolean subFocus=false;

    /** 当前获取焦点的子件索引. */
    protected int focusIndex;

    /** 子Widget列表. */
    protected Widget[] children;

    /** 子列表长度. */
    protected int childCount;

    /** 本容器上一个取得焦点的孩子. */
    protected int lastFocusIndex;

    /** 活动标志. 不活动的容器在获得焦点时自动进入. */
    public boolean active;
    
    /** 标识容器正在繁忙. 繁忙的容器不接受退出键. */
    protected boolean busy;
    
    /** 容器是否接受事件. */
    private boolean interactive;

    /** 退出不活动的容器时,决定让父容器移到下一个焦点还是恢复上次的焦点. */
    private boolean restartFocus=true;
    
    /**
     * 构造方法.
     */
    public Panel()
    {
        initBounds();
    }

    /**
     * 构造方法.
     * @param rect 容器所占用的位置.
     */
    public Panel(Rect rect)
    {
        super(rect);
        initBounds();
    }
    
    /**
     * 初使化各个属性. */
    private final void initBounds()
    {
        // 容器没有焦点孩子
        focusIndex = -1;

        // 允许加入20个孩子.
        this.children = new Widget[20];
        this.childCount = 0;

        // 容器的焦点孩子位置为空,容器尚未得到焦点
        this.childFocused = false;        
        this.active = true;
        
        this.shown=true;
        this.restartFocus=true;
        // selectKey and backKey start at 0, so until they are set only -5 and -8 act as select and
        // back.
        this.selectKey=0;
        this.backKey=0;
        this.interactive=true;
        // Enables left/right focus movement in onKey; up/down also needs bit 0x20000.
        this.flags|=0x10000;
    }
    
    /**
     * 设置处理者.
     * @param handler 动作监听者.
     */
    public final void setHandler(EventHandler handler)
    {
        // Children whose needsRepaint is true keep their own handler; the rest, including nested
        // panels, get this one.
        this.handler = handler;
        // 设置所有子对象的处理者
        for (int index = 0; index < this.childCount; index++)
        {
            // 部分外面的界面不使用系统默认块
            if (!children[index].needsRepaint)
            {
                children[index].setHandler(handler);
            }
        }
    }        

    /**
     * 是否已经获取焦点.
     * @return 是否已经获取焦点了.
     */
    public final boolean isFocused()
    {
        // Focused means being the container's focused child while active; a panel with no
        // container never counts as focused.
        if ((null != container) && (this==container.getFocused()) && (this.active))
        {
            return true;
        }
        return false;
    }    

    /**
     * 处理型通知. 当有event时,需要调整子界面指针.
     * @param show 是否显示.
     */
    protected final void notifyHandler(boolean show)
    {
        // Showing an inactive panel enters it at once by simulating the select key; hiding clears
        // the focused child and leaves the entered state.
        if (show)
        {
            // 如果本容器不活动,那么它将进入子容器
            if (!this.active)
            {
                handleKey(-5);
            }
        }
        else
        {
            // 清除焦点
            clearFocus();
            this.subFocus=false;
            this.childFocused=false;
        }

        super.notifyHandler(show);        
        this.shown=show;
    }

    /**
     * 消息传递. 消息首先传递给子对象,然后再由自己使用.
     * @param key 动作.
     */
    public final boolean handleKey(int key)
    {
        // A non-interactive or disabled panel swallows every key, so nothing reaches its children.
        if(!this.interactive||!this.enabled)return true;
        // 状态改变
    	if(key==-5||key==this.selectKey)
    	{
	        // Enters only when this panel is its container's focused child and not yet entered.
	        // Focus goes to the last focused child if it is still in range and shown, else to the
	        // first shown child; with no shown child none gets focus.
	        if ((null != this.container)&&(this==container.getFocused())&&(!this.childFocused)&&(!this.subFocus))
	        {
	            this.childFocused = true;
	            this.shown=false;
	            // 通知包容器只有父容器能接受子对象的焦点而本容器并没有,并不改变状态.
	            container.shown=false;
	            container.childFocused=false;
	            // 开始状态控制权
	            this.notifyHandler(false);
	            if(this.lastFocusIndex>=this.childCount||!this.children[this.lastFocusIndex].isShown())
	            {
	            	for(int i=0;i<this.childCount;i++)
	            	{
	            		if(this.children[i].isShown())
	            		{
	            			this.setFocusIndex(i);
	            			break;
	            		}
	            	}
	            }
	            else
	            	this.setFocusIndex(lastFocusIndex);
	            
	            this.subFocus=true;
	            // 更新外观样式
	            pushBounds();  
	            return true;
	        }
	        // Otherwise the select key is normalised to -5 before being passed down, so nested
	        // panels see one code.
	        key=-5; 
    	}
    	else if(key==backKey||key==-8)
    	{    		
            // A busy panel ignores back completely.
            if(this.busy)return true;
            if ((null != this.container) && (this==this.container.getFocused())
                    && (this.childFocused)&&(this.subFocus))
            {                
            	// Leaving records the current child so the next entry resumes there. An inactive
            	// panel then makes its container move to the next sibling, or refocuses its own
            	// last child when restartFocus is off; an active one re-runs notifyHandler(true).
            	if(this.focusIndex!=-1)lastFocusIndex = focusIndex;
	            // 我对容器的一个子对象进行应答.			
	            this.childFocused = false;   
	            this.shown=true;
	            // 通知包容器当前容器已经重新获得了子对象的焦点
	            this.container.childFocused=true;
	            this.container.shown=true;
	     		//丢去自己的焦点,使得包容器能够接受自己的焦点
	            this.clearFocus();
	            this.subFocus=false;
	            // 恢复控制权
	            if(!this.active)
	            {
	            	if(this.restartFocus)
	            		container.focusNext();
	            	else
	            		this.setFocusIndex(lastFocusIndex);
	            }else
	            	notifyHandler(true);
	            // 更新外观样式
	            pushBounds();
	            return true;
            }
            // 确认按钮对于顶级容器来说是按退出键
            key=-8;
    	}
        

        // 通知当前附件
        if ((this.focusIndex >= 0)
                 && (children[this.focusIndex].handleKey(key)))
        {
            return true;
        }
        else if (this.childFocused)
        {
            // The focused child gets the key first; only when it declines and this panel is
            // entered does onKey run, and the key then counts as handled.
            onKey(key);
            return true;
        }
        return false;      
    }    

    /**
     * 实际的方向键编号解析.
     * @param key 按键代码.
     */
    protected void onKey(int key)
	{
		// Example: with only bit 0x10000 set, left moves focus back and right moves it forward,
		// while up and down only reach the handler. Every key is then passed to handler.onValue,
		// whether or not focus moved.
		if ((key == keyUp) && ((this.flags & 0x20000) > 0)
                || (key == keyLeft) && ((this.flags & 0x10000) > 0))
        {
            focusPrevious();
        }
        else if ((key == keyDown) && ((this.flags & 0x20000) > 0)
                || (key == keyRight) && ((this.flags & 0x10000) > 0))
        {
            focusNext();
        }
				
		if(null != handler)
		{
			handler.onValue(this,key);
		}				
	}

    // *************************************一般的子Widget管理********************************************

    /**
     * 将子对象加入到容器尾部.
     * @param widget 子对象.
     */
    public final synchronized void add(Widget widget)
    {
       insert(widget, childCount);
    }
    
    /**
     * 移去子对象. 总是从最后一个子对象搜索以提高效率.
     * @param widget 子对象.
     */
    public final synchronized void remove(Widget widget)
    {
        // Widgets owned by another container are ignored; the search runs from the end.
        if (widget.container != this)
        {
            return;
        }
        for (int index = childCount - 1; index >= 0; index--)
        {
            if (children[index] == widget)
            {
                removeAt(index);
                return;
            }
        }
    }
    
    /**
     * 移去所有子对象. 
     */
    public final void clearChildren()
    {        
        // Removing from the end means no remaining child has to shift.
        for (int index=childCount - 1; index >= 0; index--)
        {
            removeAt(index);            
        }
    }

    /**
     * 将子对象插入到容器中指定位置.
     * @param widget 要插入的子对象.
     * @param index 插入位置.
     */
    public final synchronized void insert(Widget widget,int index)
    {
        // A widget belongs to one container at a time, so it is first detached from its old one;
        // the index is then clamped into 0..childCount.
        if (null != widget.container)
        {
            widget.container.remove(widget);
        }
        if (index > childCount)
        {
            index = childCount;
        }
        else if (index < 0)
        {
            index = 0;
        }
        Widget[] oldChildren = this.children;

        // 如果空间不够了,分配空间
        if (this.childCount == this.children.length)
        {
            // When full, the array grows by 10 and the prefix is copied; the next step shifts the
            // tail by one, either into the new array or within the old one. Example: 20 children
            // and insert at 5 give 30 slots, with 0..4 copied and 5..19 moved to 6..20.
            this.children = new Widget[this.childCount + 10];
            // 首先复制到插入位置
            if (index > 0)
            {
                System.arraycopy(oldChildren, 0, this.children, 0, index);
            }
        }

        // 复制到插入孩子
        if (index < this.childCount)
        {
            System.arraycopy(
                oldChildren,
                index,
                this.children,
                index + 1,
                this.childCount - index);
            // 将插入件后的孩子
            if ((this.focusIndex >= 0) && (this.focusIndex >= index))
            {
                // Focus stays on the same widget, which has moved one slot to the right.
                this.focusIndex++;
            }
        }
        this.children[index] = widget;
        this.children[index].container = this;
        this.childCount++;        
        // A new child inherits this panel's handler when one is set.
        if (null != this.handler)
        {
            this.children[index].setHandler(this.handler);
        }        
        pushBounds();
    }

    /**
     * 移去指定位置的孩子.
     * @param index 要移去的位置.
     * @exception IndexOutOfBoundsException 索引越界异常.
     */
    public final synchronized void removeAt(int index)
        throws IndexOutOfBoundsException
    {
        // Children after the index shift left and the freed last slot is nulled. Focus on the
        // removed child drops to -1, and focus after it moves down by one; an out-of-range index
        // throws.
        if ((index >= 0) && (index < this.childCount))
        {
            this.children[index].container = null;
            // 移去指定位置的孩子后前移
            if (index < (this.childCount-1))
            {
                System.arraycopy(
                    this.children,
                    index + 1,
                    this.children,
                    index,
                    this.childCount - index - 1);
            }
            if (this.focusIndex == index)
            {
                this.children[index].repaintNow();
                this.focusIndex = -1;
            }
            else if (this.focusIndex > index)
            {
                this.focusIndex--;
            }
            this.childCount--;
            this.children[this.childCount] = null;            
            pushBounds();
            return;
        }
        throw new IndexOutOfBoundsException();
    }    

    // *********************************焦点子件管理*************************************

    /**
     * 重置上次获取焦点的孩子. 这个方法被调用之后,还可以再用get或set使获取焦点.
     */
    public final void clearFocus()
    {
        // The old focused child is told it lost focus and is repainted before the index is reset;
        // an out-of-range index is simply reset.
        if ((focusIndex >= 0) && (focusIndex < childCount))
        {
            children[focusIndex].notifyHandler(false);            
            children[focusIndex].repaintNow();
        }
        this.focusIndex = -1;
    }

    /**
     * 使焦点移到下一个焦点.
     */
    public final void focusNext()
    {
        if (0 == this.childCount)
        {
            return;
        }
        // With no focus, focusIndex + 1 is 0, so focus starts at the first child.
        this.focusForward(this.focusIndex + 1);
    }

    /**
     * 使焦点移到上一个焦点.
     */
    public final void focusPrevious()
    {
        if (0 == this.childCount)
        {
            return;
        }

        if (this.focusIndex >= 0)
        {
            this.focusBackward(this.focusIndex - 1);
        }
        else
        {
            this.focusForward(0);
        }
    }

    /**
     * 使焦点移到控件链表头.
     */
    public final void focusFirst()
    {
        focusForward(0);
    }

    /**
     * 获取到下一个焦点.
     * @param index 起始位置.
     */
    protected final void focusForward(int index)
    {
        // The search wraps around; example: with 4 children and focus at 3 it restarts at 0. If no
        // child is shown after a full turn, focus is left unchanged.
        int start = index%this.childCount;
        int candidate = start;
        while(!children[candidate].isShown()) 
        {
            candidate = (candidate + 1) % this.childCount;
            // 转了一圈都没有可显示的孩子
            if (candidate == start)
            {
                return;
            }
        }
        setFocusIndex(candidate);
    }

    /**
     * 回前一个焦点.
     * @param index 起始位置.
     */
    protected final void focusBackward(int index)
    {
        // Adding childCount first keeps the index non-negative, so moving back from child 0 lands
        // on the last child.
        int start = (index + this.childCount) % this.childCount;
        int candidate = start;
        while(!children[candidate].isShown()) {
            candidate = (candidate + this.childCount - 1) % this.childCount;
            // 转了一圈都没有可显示的孩子
            if (candidate == start)
            {
                return;
            }
        }
        
        setFocusIndex(candidate);
    }

    /**
     * 获得焦点.
     * @return 取得焦点的件. 没有则返回null.
     */
    public final synchronized Widget getFocused()
    {
        if (this.focusIndex < 0)
        {
            return null;
        }
        return this.children[this.focusIndex];
    }

    /**
     * 设置焦点.
     * @param widget 要设置焦点的孩子.
     */
    public final synchronized void focusChild(Widget widget)
    {
    	// Ancestors are made to focus this panel first, recursively up the chain, and then the
    	// widget is found by identity. If it is not a child, focus in this panel stays as it was.
    	if(null != container&&container.getFocused()!=this)container.focusChild(this);    	
    	int index=childCount - 1;
        for (;index>=0;index--) {
            if (widget == this.children[index]) {
                // 找到目标子件,设置焦点后返回
                setFocusIndex(index);
                return;
            }
        }        
    }

    /**
     * 指定焦点下标.
     * @param index 新的索引值.
     * @exception IndexOutOfBoundsException 下标越界异常.
     */
    public final synchronized void setFocusIndex(int index) throws IndexOutOfBoundsException
    {
        // Reselecting the current index does nothing. Otherwise the old child is notified and
        // repainted before the new one is notified and refreshed; an out-of-range index throws.
        if ((index >= 0) && (index < this.childCount)) {
            if (index != this.focusIndex) {            	
                //新旧焦点间调用UI的消息机制通知要恢复和要获得控制权的消息
                if (this.focusIndex >= 0) {
                	this.children[this.focusIndex].notifyHandler(false);
                	this.children[this.focusIndex].repaintNow();
                }
                this.focusIndex = index;

                this.children[index].notifyHandler(true);                
                this.children[index].refresh();
            }
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    // *************************************界面控制**************************************

    /**
     * 重绘区域.
     * @param x 横坐标.
     * @param y 纵坐标.
     * @param width 宽.
     * @param height 高.
     */
    public void repaintRegion(int x, int y, int width, int height)
    {
        // Requests travel up the container chain to a panel that overrides this, such as
        // GameCanvas, which hands them to its Canvas; a disabled panel or one without a container
        // drops them.
        if ((null != container) && (enabled))
        {
            container.repaintRegion(x, y, width, height);
        }
    }

    /**
     * 绘制事件处理.
     * @param graphics 画刷参数.
     */
    public void paint(Graphics graphics)
    {
        if (!enabled)
        {
            return;
        }
        paintChildren(graphics);
    }

    /**
     * 绘制所有属于本容器的控件.
     * @param graphics 画刷.
     */
    protected final void paintChildren(Graphics graphics)
    {
        // All children paint before any overlay, so overlays sit above every child. Any Throwable
        // stops the rest of both passes and is only printed.
        try
        {
            //先绘制背景和大块的界面控件
        	for (int index = 0; index < this.childCount; index++)
            {
        		this.children[index].paint(graphics);
            }
            //再在上层绘制一些项目块件等
            for (int index = 0; index < this.childCount; index++)
            {
            	this.children[index].paintOverlay(graphics);
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
    
    /**
     * 设置容器是否可以接受任何事件.
     * @param interactive 是否接受.
     */
    public final void setInteractive(boolean interactive)
    {
    	this.interactive=interactive;
    	Widget control =this.getFocused();
    	// Walks down through nested panels' focused children to the deepest focused widget and
    	// notifies it with the new state; with no focus, nothing is notified.
    	while(control instanceof Panel)
    	{
    		control=((Panel)control).getFocused();
    	}
    	if(control!=null)control.notifyHandler(interactive);
    }
}
