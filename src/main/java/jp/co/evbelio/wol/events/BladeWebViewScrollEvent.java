/*
 * EventObject carrying x and y scroll offsets, set through setters after construction; each offset
 * stays zero until its setter is called.
 */
package jp.co.evbelio.wol.events;

import java.util.EventObject;

public class BladeWebViewScrollEvent extends EventObject 
{
	
	private static final long serialVersionUID = 1L;
	private int m_offset_x;
	private int m_offset_y;
	
	public BladeWebViewScrollEvent(Object source) 
	{
		super(source);
	}
	
	public void setOffsetX(int offsetX)
	{
		m_offset_x = offsetX;
	}

	public void setOffsetY(int offsetY)
	{
		m_offset_y = offsetY;
	}

	public int getOffsetX()
	{
		return m_offset_x;
	}

	public int getOffsetY()
	{
		return m_offset_y;
	}

}
