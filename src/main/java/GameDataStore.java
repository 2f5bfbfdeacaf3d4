import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//loads initialization data from resources
//handles loading and storage of player groups using RMS
public final class GameDataStore{

	//note: these are defaults
	//loaded from resources only if there is a problem
	//with RMS, or there is no member data in the memory
	private static String [] strings;
	/**
	 * Even rows hold a group name at [0], and the next odd row holds that group's member names, so
	 * 40 rows give 20 groups of up to 80 names.
	 */
	public static String [][] groups;
	
	//store resource inputstream as a static variable
	//so that it can be used multiple times for init
	private static DataInputStream resourceReader;
	
	//load initial menu and config data from resource
	private static void loadResources(){
		
		try{
			if(resourceReader==null){
				
				// The first call only reads the 47 menu strings. A second call reads the groups
				// and closes the stream, so the strings must already be loaded for the groups to
				// be read.
				resourceReader=new DataInputStream("".getClass().getResourceAsStream("/bottle.dat"));
			
				
				//menu strings
				strings=new String[47];
				for(int x=0;x<strings.length;x++)
				{
					strings[x]=resourceReader.readUTF();
					}
					
				} else {
			
				//groups
				byte groupCount=resourceReader.readByte();
				// Player and group counts are single bytes, so a file listing more than 20 groups
				// or more than 80 names per group overflows these arrays.
				groups=new String[40][80]; //default maxes
			
				for(int x=0;x<groupCount;x++){
					//order: read
					//
					//number of groups: groups loaded (byte)
					//
					//per group:
					//group name: string (UTF)
					//number of names: names loaded (byte)
					//names: strings (UTF)
				
					groups[x*2][0]=resourceReader.readUTF();
				
					byte nameCount=resourceReader.readByte();
				
					for(int y=0;y<nameCount;y++){
						groups[x*2+1][y]=resourceReader.readUTF();
						}
					 }
				
				resourceReader.close();
				}//else
		} catch(Exception e){System.out.println("loadRes err: "+e);
							 e.printStackTrace();
							 } 
		}//loadRes()

	//release the resource reader when no longer needed
	private static void closeResources(){try{resourceReader.close();}catch(Exception f){}}
	
	//load group data from rms
	public static void loadGroups()
	{
		
		RecordStore gStore = null;
				
		try{
			//open
			gStore=RecordStore.openRecordStore("bg3grps", false);
			
			//check the data length
			int totalRecords=gStore.getNumRecords();
			
			byte[] data;
			//check if there is any stored data
			if(totalRecords>0)
			{
				//alloc the default max space for each group
				groups=new String[40][80];
				//fill the member list with data for each group
				int maxMembers=groups[0].length;
				//set the descriptions - the records are indexed starting at #1
				for(int x=1;x<=totalRecords;x++){
					
					//read the data
					data=gStore.getRecord(x);
					ByteArrayInputStream bais=new ByteArrayInputStream(data);
					DataInputStream dis=new DataInputStream(bais);
					// Record x fills rows (x-1)*2 and (x-1)*2+1, so record 3 fills rows 4 and 5;
					// more than 20 records overflows.
					int index=(x-1)*2;
					groups[index][0]=dis.readUTF();
					//also store the member names
					for(int y=0;y<maxMembers;y++)
					{
						// false means another name follows and true ends the list, which is how
						// saveGroups writes it. At most 80 names are read.
						if(!dis.readBoolean())
						{
				
							groups[index+1][y]=dis.readUTF();
							} else { break; }
						}
					dis.close();
					BottleCanvas.sortNames(groups[index+1]);
					
					//cleanup after each record read to help prevent out of memory
					System.gc();
					}
					
			} else {throw new Exception("no records");}
		
			} catch(Exception e){
					System.out.println("loadgroups err: "+e);
					System.out.println("using defaults...");
					loadResources();
					String[][] gs;
					gs=new String[40][80];
					
					// Only the odd rows are sorted, since those hold member names.
					for(int x=0;x<groups.length;x++){
						System.arraycopy(groups[x],0,gs[x],0,groups[x].length);
						if((x%2)==1)BottleCanvas.sortNames(gs[x]);
						}
					 
					groups=gs;
					gs=null;} 
			finally{
					try{if(gStore!=null){gStore.closeRecordStore();}}catch(Exception e){}
			}
		
		// Runs on both paths; a second close of the same stream is harmless because its exception
		// is ignored.
		closeResources();
		} 
		
	public static void loadSettings(BottleGame3 game)
	{
		RecordStore confDB = null;
		try{
			// If the store does not exist, this throws and bottleType keeps its current value.
			confDB=RecordStore.openRecordStore("BG3settings", false);
			
			//check if settings were stored
			int tot=confDB.getNumRecords();
			
			if(tot>0){
				//settings data
				game.bottleType=confDB.getRecord(1)[0];
				} else {game.bottleType=0;}
				
			} catch(Exception e){System.out.println("CONFIG Load ERR");}
			finally{
					try{if(confDB!=null){confDB.closeRecordStore();}}catch(Exception e){}
			}
	
		}
	
	//write config settings to RMS
	public static void saveSettings(BottleGame3 game){
		try{
			RecordStore confDB;
			confDB=RecordStore.openRecordStore("BG3settings", true);
			
			//setup data buffer 
			byte value[] = new byte[1];
			
			value[0]=(byte)game.bottleType;
		
		
			//add records
			if(confDB.getNumRecords()==0){
				confDB.addRecord(value, 0, value.length);
				}
			
			confDB.setRecord(1,value, 0, value.length);
			confDB.closeRecordStore();
			
		} catch(Exception e){System.out.println("CONFIG SAVE ERR");}
		}
					
	public static void saveGroups()
	{
	
		RecordStore gStore = null;
		try{
			
			//erase the old data
			try{RecordStore.deleteRecordStore("bg3grps");
				} catch(Exception f){System.out.println("savegroups: delete failed "+f);}
				
			//open
			gStore=RecordStore.openRecordStore("bg3grps",true);
			
			//write data
			//NOTE: the data is written to the RMS as individual records
			//this is to simplify the process of storing and retrieving data
			int maxMembers=0;
			for(int x=0;x<groups.length;x+=2)
			{
				//skip groups without a name
				if(groups[x][0]==null)
				{
	
					} else {
				
					//write some data to a byte output buffer
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream outStream = new DataOutputStream(baos);
				
					//write the group name
					outStream.writeUTF(groups[x][0]);

					
					//write the player data
					maxMembers=groups[x+1].length;
					
					//write the group member name data
					for(int y=0;y<maxMembers;y++)
					{
						
						// Empty slots are skipped, so names come back packed with no gaps.
						if(groups[x+1][y]!=null)
						{
							//null if someone has been deleted
										
							//write in some kind of boolean and terminator since we can't use null
							//to indicate the end of the strings data
						
							outStream.writeBoolean(false); //there is another string
							outStream.writeUTF(groups[x+1][y]);
							}
						}
					
					outStream.writeBoolean(true); //end of strings data
					
					//store the data to the record store
					outStream.flush();
					gStore.addRecord(baos.toByteArray(),0,baos.size());
					
					//cleanup
					baos.close();
					baos=null;
					outStream=null;
					System.gc();
					}
				}
			 
			} catch(Exception e){
					System.out.println("savegroups err: "+e);}
			finally{
					try{if(gStore!=null){gStore.closeRecordStore();}}catch(Exception e){}
			}
				
		}//save()
	
	public static String getString(int counter){
		// The strings load on first use, and this also opens the reader that loadGroups later uses
		// for the groups.
		if(strings==null){	//as needed
			loadResources();
			}
		
		return strings[counter];
		}//getString()
}//end class
