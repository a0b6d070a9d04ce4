import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveSlots {
	
	public static boolean isSlotEmpty(int slot)
	{
		try
		{
			// Opening with create=true means asking about an unused slot makes an empty store
			// rather than failing; any failure is rethrown unchecked.
			RecordStore RS=RecordStore.openRecordStore(slotNames[slot],true);
			int records=RS.getNumRecords();
			RS.closeRecordStore();
			if(records==0)
				return(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
		return(false);
	}
	/**
	 * Index 4 holds only the music flag, not a battle; every other index stores the full
	 * battle layout.
	 */
	public static final String slotNames[] = {"/auto","/slot1","/slot2","/continue","/music"};
	public static void saveSlot(int slot,boolean saveCards)
	{
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bo );
			
			// The write order here is the record format that loadSlot reads back, so both must
			// change together.
			if(slot!=4)
			{
				dos.writeInt(GameView.level);
				dos.writeInt(BattleScreen.instance.playerUnits.length);
				dos.writeInt(BattleScreen.instance.enemyUnits.length);
				for(int t=0;t<GameData.heroStates.length;t++)
				{
					for(int q=0;q<GameData.heroStates[0].length;q++)
					{
						dos.writeInt(GameData.heroStates[t][q]);
					}
				}
				// Only rows for existing enemies are written; loadSlot zeroes the remaining rows,
				// so enemyStates must have at least as many rows as there are enemy units.
				for(int t=0;t<BattleScreen.instance.enemyUnits.length;t++)
				{
					for(int q=0;q<GameData.enemyStates[0].length;q++)
					{
						dos.writeInt(GameData.enemyStates[t][q]);
					}
				}
				// A unit counts as alive if any slot has a nonzero first value; a dead unit is
				// stored as a single 0 with no index or slots.
				for(int t=0;t<BattleScreen.instance.playerUnits.length;t++)
				{
					boolean alive=false;
					for(int j=0;j<BattleScreen.instance.playerUnits[t].effects.length;j++)
					{
						if(BattleScreen.instance.playerUnits[t].effects[j][0]!=0)
							alive=true;
					}
					if(alive)
					{
						// Tag 101 marks a player unit and 102 an enemy unit; loadSlot reads 24 and
						// 16 values after the index, so slots times slot width must match those
						// counts.
						dos.writeInt(101);
						dos.writeInt(BattleScreen.instance.playerUnits[t].unitIndex);
						for(int j=0;j<BattleScreen.instance.playerUnits[t].effects.length;j++)
						{
							for(int q=0;q<BattleScreen.instance.playerUnits[t].effects[0].length;q++)
							{
								dos.writeInt(BattleScreen.instance.playerUnits[t].effects[j][q]);
							}
						}
					}
					else
					{
						dos.writeInt(0);
					}
				}
				for(int t=0;t<BattleScreen.instance.enemyUnits.length;t++)
				{
					boolean alive=false;
					for(int j=0;j<BattleScreen.instance.enemyUnits[t].effects.length;j++)
					{
						if(BattleScreen.instance.enemyUnits[t].effects[j][0]!=0)
							alive=true;
					}
					if(alive)
					{
						dos.writeInt(102);
						dos.writeInt(BattleScreen.instance.enemyUnits[t].unitIndex);
						for(int j=0;j<BattleScreen.instance.enemyUnits[t].effects.length;j++)
						{
							for(int q=0;q<BattleScreen.instance.enemyUnits[t].effects[0].length;q++)
							{
								dos.writeInt(BattleScreen.instance.enemyUnits[t].effects[j][q]);
							}
						}
					}
					else
					{
						dos.writeInt(0);
					}
				}
				// Tag 3 ends the unit list; loadSlot stops reading units only when it sees it.
				dos.writeInt(3);
				dos.writeInt(GameData.counters[0]);
				dos.writeInt(GameData.counters[1]);
				dos.writeInt(GameData.counters[2]);
				dos.writeInt(saveCards?1:0);
			}
			else
			{
				dos.writeInt(GameData.musicEnabled?1:0);
			}
			System.gc();
			byte[] b= bo.toByteArray();
			RecordStore RS=RecordStore.openRecordStore(slotNames[slot],true);
			// Each store keeps exactly one record, id 1, which is added once and replaced after
			// that.
			if(RS.getNumRecords()==0)
				RS.addRecord(b, 0, b.length);
			else
				RS.setRecord(1, b, 0, b.length);
			 
			RS.closeRecordStore();
			System.gc();
		}
		catch(Exception e)
		{
			// Errors are only printed, so a failed save leaves the previous record in place
			// without telling the caller.
			e.printStackTrace();			
		}
	}
	
	
	public static void loadSlot(int slot)
	{
		try
		{
			RecordStore RS=RecordStore.openRecordStore(slotNames[slot],true);
			// An empty slot returns without touching game state.
			if(RS.getNumRecords()==0)
			{
				RS.closeRecordStore();
				return;
			}
			else
			{
				byte[] b=RS.getRecord(1);
				ByteArrayInputStream bi = new ByteArrayInputStream( b );
				DataInputStream dis = new DataInputStream( bi );
				if(slot!=4)
				{
					int x;
					GameView.level=dis.readInt();
					// The player count is skipped; the loop below stops on tag 3 instead.
					dis.readInt(); //numplayers unused
					int numEnemies=dis.readInt();
					// This clear is repeated in the loop that follows, which zeroes every row
					// before reading.
					for(int t=0;t<GameData.enemyStates.length;t++)
					{
						for(int q=0;q<GameData.enemyStates[0].length;q++)
						{
							GameData.enemyStates[t][q]=0;
						}
					}
					for(int t=0;t<GameData.heroStates.length;t++)
					{
						for(int q=0;q<GameData.heroStates[0].length;q++)
						{
							GameData.heroStates[t][q]=dis.readInt();
						}
					}
					for(int t=0;t<GameData.enemyStates.length;t++)
					{
						for(int q=0;q<GameData.enemyStates[0].length;q++)
						{
							GameData.enemyStates[t][q]=0;
							// Rows beyond the saved enemy count stay zero, matching the rows
							// saveSlot wrote.
							if(t<numEnemies)
								GameData.enemyStates[t][q]=dis.readInt();
						}
					}
					
					// Loaded units are queued in savedEffects as a flat Integer list: tag, index,
					// then slot values.
					if(GameView.savedEffects.size()>0)
					GameView.savedEffects.removeAllElements();
					// Dead-unit zeros fall through every branch and are skipped, so the loop runs
					// until tag 3; a record without it ends in an EOF exception that is only
					// printed.
					while(true)
					{
						x=dis.readInt(); //unit or counters
						int numBuffs=0;Integer in=new Integer(x);
						if(in.intValue()==101)numBuffs=24;else if(in.intValue()==102)numBuffs=16;
						else if(in.intValue()==3)
						{
							GameData.counters[0]=dis.readInt();
							GameData.counters[1]=dis.readInt();
							GameData.counters[2]=dis.readInt();
							// The last field is the saveCards flag, read into GameData.active.
							GameData.active=dis.readInt()==0?false:true;
							break;
						}
						if(in.intValue()==101 || in.intValue()==102)
						{
							GameView.savedEffects.addElement(in);
							in=new Integer(dis.readInt());
							GameView.savedEffects.addElement(in);
							for(int t=0;t<numBuffs;t++)
							{
								in=new Integer(dis.readInt());
								GameView.savedEffects.addElement(in);
							}
						}
					}
				}
				else
				{
					int v=dis.readInt();
					if(v==0)
						GameData.musicEnabled=false;
					else
						GameData.musicEnabled=true;
				}
				RS.closeRecordStore();
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
