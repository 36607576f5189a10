/*
 * Holds one scheduled notification: an hour, a minute, a weekday bit mask and a message, with
 * setWeekly adding days to the mask by name.
 */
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
	 * Adds a day by OR-ing in the matching BladeNotificationService flag, so calls accumulate and
	 * repeating a day changes nothing. Any string other than the seven lowercase three-letter
	 * names leaves the mask unchanged, and a null week throws NullPointerException.
	 */
	public void setWeekly(String week)
	{
		if(week.equals("sun")){
			mWeekly |= BladeNotificationService.WEEKLY_SUNDAY;
		}
		else if(week.equals("mon")){
			mWeekly |= BladeNotificationService.WEEKLY_MONDAY;
		}
		else if(week.equals("tue")){
			mWeekly |= BladeNotificationService.WEEKLY_TUESDAY;
		}
		else if(week.equals("wed")){
			mWeekly |= BladeNotificationService.WEEKLY_WEDNESDAY;
		}
		else if(week.equals("thu")){
			mWeekly |= BladeNotificationService.WEEKLY_THURSDAY;
		}
		else if(week.equals("fri")){
			mWeekly |= BladeNotificationService.WEEKLY_FRIDAY;
		}
		else if(week.equals("sat")){
			mWeekly |= BladeNotificationService.WEEKLY_SATURDAY;
		}
	}
}
