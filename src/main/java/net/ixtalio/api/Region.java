/*
 * Rectangle that tests whether a point lies within its shifted bounds, edges inclusive;
 * Region(0,0,10,10) with offset (5,0) accepts x from 5 to 15.
 */
package net.ixtalio.api;

public class Region {

	public Region(int left,int top,int right,int bottom)
	{
		this.left=left;
		this.right=right;
		this.top=top;
		this.bottom=bottom;
		this.width=right-left;
		this.height=bottom-top;
	}
	
	public boolean contains(int x,int y,int dx,int dy)
	{
		if(x<left+dx) return false;
		if(x>right+dx) return false;
		if(y<top+dy) return false;
		if(y>bottom+dy) return false;
		return true;
	}
	
	public int left=0;
	public int right=0;
	public int top=0;
	public int bottom=0;
	public int width=0;
	public int height=0;
	
	
}
