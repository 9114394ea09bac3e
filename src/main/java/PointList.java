public final class PointList
{
	public int count;
	public Point[] points;
	
	public PointList()
	{
		// Slot 64 is scratch space for removeAt's swap, so at most 64 points fit; the loop leaves
		// count at zero.
		points = new Point[65];
		count = 64;
		
		//Initialise the points array just once.
		while(count != 0)
		{
			--count;
			points[count] = new Point();
		}
	}
	
	public final void add(int x, int y)
	{
		this.points[count].x = x;
		this.points[count].y = y;
		count++;
	}
	
	public final void removeAt(int index)
	{
		//Swap with item at the end, if its not the last item or list isnt just 1 item
		if(index != (count - 1) || count != 1)
		{
			points[64] = points[index];
			points[index] = points[count - 1];
			points[count - 1] = points[64];
		}
		count--;
	}
}
