import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//loads resources, runs the main game thread
public class BottleGame3 extends MIDlet implements Runnable{
	
	/**
	 * Static, so a later startApp after a pause reuses this canvas and skips the loading thread.
	 */
	public static BottleCanvas gameScreen = null;
	public static Display display = null;
	
	private static int barProgress = 0;
	
	public static int bottles = 2;		//number of available bottle animations
	public static int bottleType = 0;	//current bottle animation #
	public static int players=0;		//current number of players
	public static int lastPlayers=-1;	//previous number of players (used for config menu)
	public static int group;			//current group number
	
	//bottle animation images
	public static int BOTTLEIMAGES = 16;
	public static Image[] images=new Image[BOTTLEIMAGES];
	
	public static Image playfield;		//background image
	
	public static Image[] icons = new Image[6];	//menu icons
	public static Image[] iconfig = new Image[3];//config menu icons
	public static Image tile;			//background tile image
	public static Image psLogo;			//logo image
	
	 public void startApp(){
		//start game
		if(display==null){
			display=Display.getDisplay(this);
			}
			
		if(gameScreen==null){
			gameScreen=new BottleCanvas(this);
			
			display.setCurrent(gameScreen);
			
			//new canvas layer, wait before getting real screen width and height
		
			try{
				Thread.sleep(20);
				}
			catch(Exception e){
				System.out.println("Interrupted");
				}
			
			//some phones do not call sizeChanged, process it manually if needed
			if(gameScreen.layoutDirty==false){
				 gameScreen.sizeChanged(gameScreen.getWidth(), gameScreen.getHeight());
				 }
			
			//create background image
			gameScreen.backImage = Image.createImage(gameScreen.width, gameScreen.height);
			// The back buffer must exist before the loading thread starts, because run() draws
			// into backGraphics straight away.
			gameScreen.backGraphics = gameScreen.backImage.getGraphics();

			// Set before the thread starts, so the canvas shows the loading state from its first
			// paint.
			BottleCanvas.state=1; //loading state
			
			(new Thread(this)).start();//start main game thread, inits resources
			 
			} else { display.setCurrent(gameScreen); }
		
	}//startApp()
	
	 public void pauseApp(){}
	
	 //make sure that the loading thread knows to stop
	 public void destroyApp(boolean unconditional){gameScreen.running=false;}
	
	
	public void run(){
		//called by main game thread for init code
		//leave running graphics to the game canvas thread
		
		Graphics g = gameScreen.backGraphics;
		cls(g, 0x60709);
		drawCentered(g, loadImage("/gamelogo.png"));
		
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		
		//load settings
		GameDataStore.loadSettings(this);
		
		//make sure we don't have a bad bottle number
		if(bottleType>(bottles-1)) bottleType=0;
		
		//get bottle images in background thread
		loadBottle(g);
		
		//do a little cleanup
		Runtime.getRuntime().gc();
		
		//load menu icons
		for(int x=0;x<icons.length;x++){
			icons[x]=loadImage("/i"+x+".png");
			drawBar(g);
			gameScreen.repaint();
			gameScreen.serviceRepaints();
			}
		
		//do a little cleanup
		Runtime.getRuntime().gc();
		drawBar(g);
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		
		//load player groups
		Runtime.getRuntime().gc();
		GameDataStore.loadGroups();
		
		Runtime.getRuntime().gc();
		
		//load config icons
		for(int x=0;x<bottles;x++){
			// iconfig holds 3 images, so bottles must stay at 3 or less.
			iconfig[x]=loadImage("/c"+x+".png");
			drawBar(g);
			gameScreen.repaint();
			gameScreen.serviceRepaints();
			}
		
		//do a little cleanup
		Runtime.getRuntime().gc();
		
		//load background tile
		tile = loadImage("/t.png");
		drawBar(g);
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		
		//load logo
		psLogo=loadImage("/phonesoft.png");
		
		drawBar(g);
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		
		//free some heap before starting menu
		Runtime.getRuntime().gc();
		
		//clear screen to white to finish
		cls(g,0xFFFFFF);
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		
		//init menu ui
		gameScreen.initUi();
		
		}
	
	 public static void loadBottle(Graphics g){
		//use this to load bottle images in background thread and draw progress bar
		//call with g=null from GameScreen instance when in main game thread
		int x;
		
		// There is one prefix per bottle type, giving files "/v0.png" to "/v15.png" for type 0;
		// bottleType must stay below 3.
		String[] types={"v","s","w"};
		
		for(x=0;x<BOTTLEIMAGES;x++){
			images[x]=loadImage("/"+types[bottleType]+x+".png");
			
			//only want to draw when called from init thread
			if(g!=null){
				drawBar(g);
				gameScreen.repaint();
				gameScreen.serviceRepaints();
				}
			}
		}
	
	 /**
	  * Each call grows the bar by a fixed step, so 29 calls fill it; with width 240 the step is
	  * 220/29 = 7. barProgress is never reset.
	  */
	 public static void drawBar(Graphics g){
		//draw loading progress bar to background Image
			barProgress+=((gameScreen.width-20)/29);
			
			g.setColor(0xFFFF00);
			
			g.fillRect(10,gameScreen.height-20,barProgress,4);
		 }
	
	 /**
	  * Spins without sleeping, so the calling thread keeps the CPU busy; a zero or negative time
	  * returns at once.
	  */
	 public static void pause(long time){
		//pause for given number of milliseconds using a busy loop
		if(time>0){
			long curTime=System.currentTimeMillis();
			long timeout=time;
			
			//hijack the system
			while(System.currentTimeMillis()-curTime<timeout){}
			}
		}
	
	 /**
	  * Returns null when the resource cannot be read, so callers must cope with a null image.
	  */
	 public static Image loadImage(String filename){
		//load image from resource inside jar
		
		Image temp=null;
		
		try{
			temp=Image.createImage(filename);
			} catch(IOException f){System.out.println("loadimage err: "+filename);}
		
		return temp;
		}
	
	 /**
	  * With width 240 and an image 100 wide, x = 120 - 50 = 70.
	  */
	 public static void drawCentered(Graphics g, Image temp){
		//draw centered in background Image
		g.drawImage(	 temp,
				gameScreen.width/2-(temp.getWidth()/2),
					gameScreen.height/2-(temp.getHeight()/2),
						Graphics.TOP | Graphics.LEFT);
		}
	
	 public static void cls(Graphics g, int color){
		//clear the given graphics by filling a rectangle with the given color
		g.setColor(color);
		g.fillRect(0,0,gameScreen.width,gameScreen.height);
	}
	
}//class
