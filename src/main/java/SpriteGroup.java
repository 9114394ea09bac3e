import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteGroup
{
	public Image image; //This specific sprite images
	public GemSprite[] sprites;
	public int count;
	public int index;
	public int rowOffset;
	
	public SpriteGroup(Image image, int size, int width, int height)
	{
		count = 0;
		this.image	= image;
		// The extra slot is scratch space for removeSprite.
		sprites 	= new GemSprite[++size];
		//Initialise the sprites array just once.
		while(size != 0)
		{
			--size;
			sprites[size] = new GemSprite(this.image, width, height);
		}
	}
	
	//Spawn a new sprite at the top of the grid
	public final void spawn(int gemType, int x, int y)
	{
		sprites[count].setFrame(0);
		// Stored one above the frame index, because zero marks an empty cell in gemsMap.
		sprites[count].gemType = gemType + 1;
		sprites[count].setPosition(x, y);
		// Stepping gemType frames on from frame 0 selects this gem's frame.
		for(; gemType != 0; --gemType)
		{
			sprites[count].nextFrame();
		}
		count++;
	}
	
	public final void removeSprite(int index)
	{
		//Shift the following items down and move the removed one to the end,
		//if its not the last item and the array is not just 1 item
		if(index != (count - 1) && count != 1)	
		{
			sprites[sprites.length - 1] 	= sprites[index];
			while(index < (count - 1))
			{
				sprites[index] 	= sprites[index + 1];
				index 			= index + 1;
			}
			sprites[index] = sprites[sprites.length - 1];
		}
		count--;
	}
	
	public final void paint(Graphics g)
	{
		for(index = 0; index < count; index++)
		{
			sprites[index].paint(g);
		}
	}
	
	//Advances every sprite to its next frame
	public final void advance()
	{
		for(index = count; index != 0; )
		{
			--index;
			sprites[index].nextFrame();
		}
	}
	
	public final void settle(int[][] gemsMap, int gridLeft, int gemSize, PointList movingGems, int gridHeight)
	{
		for(index = 0; index < count; index++)
		{
			//If this sprite y is on the grid and infact was moved onto the grid
			if((sprites[index].getY() % gemSize) == 0)
			{
				// The row just below the sprite: with gemSize 16 and Y 32, row is 3.
				int row = ((sprites[index].getY() / gemSize) + 1);
				int column = ((sprites[index].getX() - gridLeft) / gemSize);
				
				//If (this is the bottom row)
				if(row == gridHeight)
				{
					gemsMap[column][row - 1] = sprites[index].gemType;
					movingGems.add(column, row - 1);
					removeSprite(index);
					// The next sprite has shifted into this slot, so the same index is checked
					// again.
					index--;
					continue;
				}
				
				//Else if (there is a block at this location)
				else if(gemsMap[column][row] != 0)
				{
					//Set this location in the map to the sprites value (gem type).
					//Remove the sprite from the array (and backup the increment position)
					//When removing the sprite from the array, just move it to the end and update the counter
					gemsMap[column][row - 1] = sprites[index].gemType;
					movingGems.add(column, row - 1);
					removeSprite(index);
					index--;
					continue;
				}
				
				//Otherwise this is in a valid place to move, from one valid position to the next.
				//E.g. from one position to the next, or from offscreen to the top of the grid.
				//If its offscreen, the first position will be at the top of the grid.
				//Therefore if the position below it is valid we move to it. 
				//Valid in this case means its not taken and not offscreen.
			}
			sprites[index].move(0, 1);
		}
	}
	
	public final void slide(int xSpeed, int gridLeft, int gridRight, int[][] gemsMap, int gemSize)
	{
		//Ensure sprites are all ready able to move without trying to move them
		for(index = 0; index < count; index++)
		{
			// If any sprite would leave the grid, none moves.
			if(sprites[index].getX() + xSpeed < gridLeft || 
					(sprites[index].getX() + sprites[index].getWidth() + xSpeed) > gridRight)
				return;
		}
		
		//Move all of the sprites in the direction
		int until, increment;
		rowOffset = 1;
		
		//Check where the start and end is based upon if the direction is backwards or forwards
		if(xSpeed < 0)
		{
			index = -1;
			until = count - 1;
			increment = 1;
		}
		else
		{
			index = count;
			until = 0;
			increment = -1;
		}
		
		//Determine if this sprite is parrallel to a row, or not.
		//If not move by +1 so when checking positions its a whole block.
		if(sprites[0].getY() % gemSize == 0)
			rowOffset = 0; 
			
		while(index != until)
		{
			index = index + increment;
			
			// Skip if the target cell is filled, or if the neighbour just visited stayed put one
			// gem away.
			if(gemsMap[((sprites[index].getX() - gridLeft + xSpeed) / gemSize)][sprites[index].getY() / gemSize + rowOffset] != 0 ||
					((index - increment > -1) & ((index - increment) < count)) && sprites[index - increment].getX() + (gemSize * increment) == sprites[index].getX())
			{
				continue;
			}
			sprites[index].move(xSpeed, 0);
		}
	}
	
	//Rotates the gem in sequential order
	//Takes a copy of the top-most position and populates 
	//the positions after that with the next gem
	public final void rotate()
	{
		// A single gem has nothing to rotate.
		if(count != 1)
		{
			int topX = sprites[0].getX(), topY = sprites[0].getY();
			
			//Move all of the sprites in the array
			for(index = 1; index != count; index++)
			{
				sprites[index - 1].setPosition(sprites[index].getX(), sprites[index].getY());
			}
			
			//Set the last item to the first items position
			sprites[count - 1].setPosition(topX, topY);
			
			//Rearrange sprites, putting the last item at position 0
			GemSprite last = sprites[count - 1];
			// After both steps each slot keeps its position while the gem types move one place
			// along.
			for(index = count - 1; index != 0; )
			{
				--index;
				sprites[index + 1] = sprites[index];
			}
			sprites[0] = last;
		}
	}
}
