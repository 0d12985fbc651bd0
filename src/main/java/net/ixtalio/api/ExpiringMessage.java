/*
 * Holds a message that expires once the clock passes the last reset plus the duration; at exactly
 * that millisecond it is still live.
 */
package net.ixtalio.api;

public class ExpiringMessage {

	public ExpiringMessage(String msg,long duration)
	{
		this.message=msg;
		this.durationMillis=duration;
		reset();
	}
	
	public void reset()
	{
		this.expiresAt=System.currentTimeMillis()+durationMillis;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public boolean isExpired()
	{
		if(System.currentTimeMillis()>expiresAt)
		{
			return true;
		} else {
			return false;
		}
	}
	
	private String message="";
	private long expiresAt=0;
	private long durationMillis=0;
}
