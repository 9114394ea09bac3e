/*
 * Stores a high-score table and a saved game-state string in the "Gems" record store, and seeds
 * both the first time the store is opened. Record 1 holds five entries, each a three-character
 * name followed by the score's digits and '/'. loadScores splits that record into alternating name
 * and score strings. addScore inserts a new pair in descending order and writes the table back.
 * Record 2 holds the state bytes.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GemRecords
{
	public RecordStore store;
	
	public GemRecords() throws RecordStoreException
	{
		store = RecordStore.openRecordStore("Gems", true);
			
		// An empty store gets the scores record and then the state record, so they receive record
		// IDs 1 and 2, which every other method relies on.
		if(store.getNumRecords() == 0)
			initRecords();
	}
	
	public final void close()
	{
		try
		{
			store.closeRecordStore();
		}
		catch(Exception e)
		{}
	}
	
	private void initRecords()
	{
		try
		{
			store.addRecord("jkl1001/mno1000/abc80/def50/ghi1/"
				.getBytes(), 0, 33);
			store.addRecord("1/0/3/1/".getBytes(), 0, 8);
		}
		catch(RecordStoreNotOpenException rnoe)
		{
			rnoe.printStackTrace();
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
		}
	}
	
	public final String[] loadScores()
	{
		String[] parts = new String[10];
		String scores;
		int availableIndex = 0;
		
		try
		{
			byte[] buffer = this.store.getRecord(1);
			scores = new String(buffer);
		}
		catch(Exception e)
		{
			return null;
		}

		// Each pass takes exactly three characters as a name, then reads digits up to '/', so
		// names fill slots 0,2,4,6,8 and scores fill 1,3,5,7,9.
		int i = 0;
		while(scores.length() > i)
		{
			parts[availableIndex++] = scores.substring(i, i + 3);
			i += 3;
			parts[availableIndex] = "";
			char currentChar = scores.charAt(i);
			while(currentChar != '/')
			{
				parts[availableIndex] = parts[availableIndex] + currentChar;
				i++;
				currentChar = scores.charAt(i);
			}
			availableIndex++;
			i++;
		}
		
		return parts;
	}
	
	public final int addScore(int score, String name)
	{
		String scoreString = Integer.toString(score);
		String[] scores = loadScores();
		
		//New index to place the scores.
		int n;
		// This walks score slots 9,7,5,3,1 and stops at the first score that is not below the new
		// one; n++ then gives the name slot after it. With scores 1001,1000,80,50,1 and a new
		// score of 60, it stops at slot 5 (80), so n becomes 6. With no break, n ends at -1 and
		// becomes 0.
		for(n = scores.length - 1; n > 0; n -= 2)
		{
			if(Integer.parseInt(scores[n]) >= score)
				break;
		}
		n++;
			
		if(n == 8)
		{
			scores[8] = name;
			scores[9] = scoreString;
		}
		else
		{
			int i;
			// Each pair from slot 6 down to n moves one pair lower, which drops the old last
			// entry. The loop leaves i at n-2, so adding 2 lands on n.
			for(i = 6; i >= n; i -= 2)
			{
				scores[i + 2] = scores[i];
				scores[i + 3] = scores[i + 1];
			}
			i += 2;
			scores[i] = name;
			scores[i + 1] = scoreString;
		}
		
		StringBuffer tempBuffer = new StringBuffer();
		for(int i = 0; i != 10; i++)
		{
			tempBuffer.append(scores[i]);
			if((i & 1) == 1)
			{
				tempBuffer.append('/');
			}
		}
		
		byte[] buffer = tempBuffer.toString().getBytes();
		try
		{
			store.setRecord(1, buffer, 0, buffer.length);
		}
		catch(Exception e)
		{}
		return n;
	}
	
	public final boolean qualifies(int score)
	{
		String[] scores = loadScores();
		// Slot 9 holds the lowest kept score, and a tie does not qualify.
		if(score > Integer.parseInt(scores[9]))
			return true;
		return false;
	}
	
	public final void saveState(byte[] buffer)
	{
		try
		{
			store.setRecord(2, buffer, 0, buffer.length);
		}
		catch(Exception e)
		{}
	}
	
	public final String loadState()
	{
		String state;
		
		try
		{
			state = new String(this.store.getRecord(2));
		}
		catch(Exception e)
		{
			// This falls back to the same initial state string that initRecords writes.
			state = "1/0/3/1/";
		}
		return state;
	}
}
