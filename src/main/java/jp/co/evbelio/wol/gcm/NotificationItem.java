package jp.co.evbelio.wol.gcm;

public class NotificationItem
{
	private int mHour; 
	private int mMinute; 
	private int mWeekly; 
	private String mMessage;
	
	public NotificationItem(int hour, int minute, int weekly, String msg)
	{
		mHour = hour;
		mMinute = minute;
		mWeekly = weekly;
		mMessage = msg;
	}
	
	public int getHour()
	{
		return mHour;
	}
	
	public int getMinute()
	{
		return mMinute;
	}
	
	public int getWeekly()
	{
		return mWeekly;
	}
	
	public String getMessage()
	{
		return mMessage;
	}
	
	/**
	 * Sets one bit per day, from sun = 0x1 up to sat = 0x40. For example, "mon" then "fri" gives
	 * 0x22. Bits are never cleared, and an unrecognised string leaves the mask unchanged.
	 */
	public void setWeekly(String week)
	{
		if(week.equals("sun")){
			mWeekly |= 0x1;
		}
		else if(week.equals("mon")){
			mWeekly |= 0x2;
		}
		else if(week.equals("tue")){
			mWeekly |= 0x4;
		}
		else if(week.equals("wed")){
			mWeekly |= 0x8;
		}
		else if(week.equals("thu")){
			mWeekly |= 0x10;
		}
		else if(week.equals("fri")){
			mWeekly |= 0x20;
		}
		else if(week.equals("sat")){
			mWeekly |= 0x40;
		}
	}
}
