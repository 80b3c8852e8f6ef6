package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public class GameCanvas extends Canvas implements Runnable {

		   public static GameCanvas instance;
		   public static GameMIDlet midlet;
		    private boolean running = true;
		    public static int screenWidth = 320;
		    public static int screenHeight = 240;
		    public static final Font font = Font.getFont(0, 0, 8);
		    public static final int lineHeight = font.getHeight() + 2;
		    public static final int cjkCharWidth = font.stringWidth("田");
		    public static int frameRate = 10;
		    public static int frameDelay = 1000 / frameRate;
		    public int state2;
		    public int counter = 101;
		    public static int lastKey = 0;
		    public static int cameraX = 0;
		    public static int cameraY = 0;
		    public static boolean autoBattle;
		    boolean[] archiveFlags = new boolean[3];
		    String[] archiveNames = new String[3];
		    public boolean dialogOpen = false;
		    private boolean loading = false;
		    private int frameCount = 0;
		    public int colorA = 0xffffff;
		    public int colorB = 0;
		    public int flashTimer2;
		    private int cursorX = 40;
		    private int cursorY = 0;
		    private int listTop = screenHeight - cursorY;
		    private int scrollPos;
		    private int lastIndex;
		    private int itemCount;
		    private int totalHeight;
		    private int overflow;
		    private int[] progressBounds = {18, 41, 140, 98};
		    private int[][] menuPositions = {{28, 49}, {28, 77}, {28, 105}};
		    private int textScrollX;
		    private int[] dialogBounds = {60, 45, screenWidth - 120, 90};
		    private int charsPerTick = 3;
		    private int[] panelBounds = {20, 80, screenWidth - 40, screenHeight - 160};
		    private int creditScroll;
		    private boolean listMode;
		    private String[] menuLabels = {"购买金钱经验", "购买终极装备",
		            "开启战斗免疫", "购买秒杀道具"};
		    private int menuIndex;
		    Dialog dialog;
		    int menuAction;
		    boolean confirmOpen;
		    
		    public boolean inventoryDone;
		    public boolean hasTarget;
		    public boolean hintsEnabled;
		    public boolean bombDone;
		    public boolean fastText;
		    
		    private int pendingArg;
		    private boolean archiveConfirming;
		    private boolean dirty;
		    private boolean fading;
		    private int selectedSlot;
		    private Vector creditLines = new Vector();
		    private char[] colorCodes;
		    private int charCursor;
		    private int boxX;
		    private int boxY;
		    private int boxWidth;
		    private int boxHeight;
		    private char[][] gridChars;
		    private int revealCount;
		    private boolean hasBackImage;
		    private int screenMode;
		    private int keyDelay;
		    public static int[] classUnlocked = new int[3];
		    public static skillbase[] heroes = new skillbase[3];
		    Inventory inventory;
		    Image joystickImage;
		    SpriteAnimator spriteSet;
		    SpriteAnimator backdrop;
		    Image background;
		    private int drawFlags;
		    private int transitionPending;
		    private int previousScreen;
		    public static ScriptedEntity[] heroStats;
		    public static Equipment[] equipSets;
		    private Image backImage;
		    Vector dialogLines;
		    private int archiveReturnMode;
		    
		  private void drawFlashBackground(Graphics g) {
		        g.setClip(0, 0, screenWidth,screenHeight);
		        frameCount++;
		        if (frameCount % 2 == 0) {
		        	 g.setColor(colorA);
		             g.fillRect(0, 0, screenWidth,screenHeight);
		        }else{
		        	 g.setColor(colorB);
		             g.fillRect(0, 0, screenWidth,screenHeight);
		        }
		        flashTimer2--;
		        if (flashTimer2 <= 0) {
		        	flashTimer2 = 0;
		            
		        }
		        
		    }
		    private void drawPausedScreen(Graphics g) {
		        clearScreen(0, g);
		        g.setColor(0xFFFFFF);
		        g.drawString("暂停中。。", (screenWidth) / 2, (screenHeight) / 2, 33);
		        g.drawString("返回", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		 
		    private void checkBackKey() {
		        if (isKeyJustPressed(0x80000)) {
		        	state2 = previousScreen;
		        	if(autoBattle){
		        		startMusic();
					}
		        }
		    }
		    
		    private void drawMusicPrompt(Graphics g) {
		        clearScreen(0, g);
		        g.setColor(0xFFFFFF);
		        g.drawString("是否开启音乐", (screenWidth) / 2, (screenHeight) / 2, 33);
		        g.drawString("是", 2, (screenHeight) - 2, 36);
		        g.drawString("否", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		    
		  
		   
		  
		    private void initStoryList() {
		        if (spriteSet == null) {
		        	spriteSet = new SpriteAnimator("KJ00");
		        }
		        overflow = 0;
		        scrollPos = 0;
		        itemCount = 0;
		        
		        totalHeight = (storyLines.length - 1) * lineHeight + cursorX;
		        int avg = totalHeight / spriteSet.sprite.animations[spriteSet.sequence].frameIndices.length;
		        lastIndex = avg < 1 ? avg + 1 : avg;
		    }

		    private void drawSkipScreen(Graphics g) {
		        backdrop.sprite.frames[0].draw(g, screenWidth / 2, screenHeight / 2, 0);
		        if (!spriteSet.isLastFrame()) {
		        	spriteSet.draw(g, screenWidth / 2, screenHeight / 2, 0);
		        	spriteSet.advanceFrame();
		        }
		        backdrop.sprite.frames[1].draw(g, screenWidth / 2, screenHeight / 2, 0);
		        g.setClip(0, screenHeight - cursorX - cursorY, screenWidth, cursorX);
		        g.setColor(0xffffff);
		        for (int i = 0; i < storyLines.length; ++i) {
		            g.drawString(storyLines[i], screenWidth >> 1, listTop + i * lineHeight - scrollPos, 17);
		        }
		        g.setClip(0, 0, screenWidth, screenHeight);
		        
		        if(scrollPos >= totalHeight){
		        	overflow = scrollPos - totalHeight;
		        	g.setColor(0xffffff);
		        	g.fillRect(screenWidth / 2 - overflow * 20, 0, overflow * 40, screenHeight);
		        	  for (int i = 0; i < 4; i++)
		        	  {
		        		  drawRegionClipped(g, joystickImage,0, 0, joystickImage.getWidth(), joystickImage.getHeight(),2, screenWidth / 2 + overflow * 20, i*80, 0);
		        		  drawImageClipped(g, joystickImage,0, 0, joystickImage.getWidth(), joystickImage.getHeight(), 0, screenWidth / 2 - overflow * 20 - 14, i*80,
		                         0);
		        	  }
		        }
		        g.setColor(0xffffff);
		        g.drawString("跳过", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }

		   

		    private void drawSaveSlots(Graphics g) {
		        g.setColor(0x123011);
		        g.fillRoundRect(0, 0, screenWidth,screenHeight, 5, 5);
		        g.setColor(0x00764B);
		        g.fillRoundRect(1, 1, screenWidth-2,screenHeight-2, 5, 5);
		        g.setColor(0x065D37);
		        g.fillRoundRect(2, 2, screenWidth-4,screenHeight-4, 5, 5);
		        
		        int panelX = 72;
		        int panelY = 16;
		        g.drawImage(background, panelX, panelY, 0);
		        
		        g.setColor(0xFFFFFF);
		        g.drawString("读取进度", screenWidth / 2 - font.stringWidth("读取进度") / 2, panelY + 10, 0);

		        drawPanel(g, panelX, panelY, progressBounds);

		        for (int i = 0; i < menuPositions.length; ++i) {
		            drawButton(g, panelX + menuPositions[i][0], panelY + menuPositions[i][1], 120, 24, i == selectedSlot);
		            g.setColor(0xffffff);
		            if (archiveFlags[i]) {
		                g.setClip(panelX + menuPositions[i][0] + 2, panelY + menuPositions[i][1] + 4, 116, 24);
		                if (selectedSlot == i) {
		                    g.drawString(archiveNames[i], panelX + menuPositions[i][0] + 2 - textScrollX, panelY + menuPositions[i][1] + 4, 0);
		                } else {
		                    g.drawString(archiveNames[i], panelX + menuPositions[i][0] + 2, panelY + menuPositions[i][1] + 4, 0);
		                }
		                g.setClip(0, 0, screenWidth,screenHeight);
		            } else {
		                g.drawString("无存档", panelX + menuPositions[i][0] + (120 - font.stringWidth("无存档")) / 2, panelY + menuPositions[i][1] + 4, 0);
		            }
		        }

		        g.setColor(0xffffff);
		        g.drawString("确定", 5, screenHeight - lineHeight, 0);
		        g.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight, 0);
		    }

		   
		    private void drawStoryText(Graphics g) {
		    	if(archiveReturnMode==0){
		    	drawRoundPanel(g,boxX,boxY,boxWidth, boxHeight);
		    	 
		    	g.setColor(0xFFFFFF);
		    	charCursor = 0;
		    	 for (int i = 0; i < dialogLines.size(); i++) {
		    		 String line = (String)dialogLines.elementAt(i);
		             int startX = boxX + 8;
		            
		             for (int j = 0; j < line.length(); j++) {
		                 char ch = line.charAt(j);

		                 if ((ColorCodes.indexOfColorCode(colorCodes[charCursor])) != -1){
		                	 g.setColor(ColorCodes.colors[(ColorCodes.indexOfColorCode(colorCodes[charCursor]))]);
		                 }
		                 
		                 g.drawChar(ch, startX, boxY + 6 + (i * font.getHeight()), 0);
		                 startX += g.getFont().charWidth(ch);
		                 charCursor++;
		             }
		         }
		    	}else{
		    		drawRoundPanelRect( g,  dialogBounds);
		    		g.setColor(0xffffff);
			    	charCursor = 0;
			    	 for (int i = 0; i < dialogLines.size(); i++) {
			    		 String line = (String)dialogLines.elementAt(i);
			             int startX = boxX + 8; 
			             for (int j = 0; j < line.length(); j++) {
			                 char ch = line.charAt(j);
			                
			                 if ((ColorCodes.indexOfColorCode(colorCodes[charCursor])) != -1){
			                	 g.setColor(ColorCodes.colors[(ColorCodes.indexOfColorCode(colorCodes[charCursor]))]);
			                 }
			                 
			                 g.drawChar(ch, startX,dialogBounds[1]+10 + (i * font.getHeight()), 0);
			                 startX += g.getFont().charWidth(ch);
			                 charCursor++;
			             }
			         }
			    	 g.setColor(0xffffff);
			    	 g.drawString("确定", dialogBounds[0]+5, dialogBounds[1]+dialogBounds[3]-lineHeight-2, 0);
			    	 g.drawString("取消", (dialogBounds[0]+dialogBounds[2])-font.stringWidth("取消")-5, dialogBounds[1]+dialogBounds[3]-lineHeight-2, 0);
		    	}
		    }
		  
		    public void drawRoundPanel(Graphics g,int x, int y, int w, int h)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(x, y, w,h, 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(x+1, y+1, w-2,h-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(x+3, y+3, w-6,h-6, 12, 12);
		    }

		    private void drawRoundPanelRect(Graphics g,int[] rect)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(rect[0], rect[1], rect[2],rect[3], 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(rect[0]+1, rect[1]+1, rect[2]-2,rect[3]-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(rect[0]+3, rect[1]+3, rect[2]-6,rect[3]-6, 12, 12);
		    }
		    
		    private void drawRoundPanelAt(Graphics g,int x, int y, int[] rect)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(x+rect[0], y+rect[1], rect[2],rect[3], 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(x+rect[0]+1, y+rect[1]+1, rect[2]-2,rect[3]-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(x+rect[0]+3, y+rect[1]+3, rect[2]-6,rect[3]-6, 12, 12);
		    }
		    private void drawIntro(Graphics g) {
		    	paintWorld(g);
		    	if(hasBackImage){
		    		g.setClip(0,0,screenWidth,screenHeight);
		    	g.drawImage(backImage, 0, 0, 0);
		    	}else{
		    	drawBackdrop(g,0,0,320,240,0);
		    	}
		    	if(screenMode != 1){
			    	int start;
			    	start = 0;
			    	// Vertical text revealed column by column from right to left; the first unrevealed char is partly clipped.
			    	loop: for (int i = 0; i < gridChars.length; i++) {
			    	        for (int j = 0; j < gridChars[i].length; j++) {
			    	        	start++;
			    	        	if((start*charsPerTick)<= revealCount){
			    	        		g.setClip(200 - 30 * i-1, 20+20*j-1, 21, 21);
			    	    	        g.setColor(0x000000);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i-1, 20+20*j, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i+1, 20+20*j, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j-1, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j+1, 0);
			    	    	        g.setColor(0xFFFFFF);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j, 0);
			    	        	}else{
			    	        		g.setClip(200 - 30 * i-1, 20+20*j-1, 21, (20 -20/(1+(revealCount%3)))+1);
			    	        		g.setColor(0x000000);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i-1, 20+20*j, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i+1, 20+20*j, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j-1, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j+1, 0);
				    	            g.setColor(0xFFFFFF);
				        	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j, 0);
				        	        break loop;
			    	        	}
			    	        }
			    	    }
		    	}else{
		    		drawCredits(g);
		    	}
		    	g.setClip(0, 0, screenWidth,screenHeight);
		    	g.setColor(0xffffff);
		        g.drawString("跳过", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		    
		    
		
		    
		    private void drawCredits(Graphics g) {
		        g.setClip(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
		        for (int i = 0; i < creditLines.size(); ++i) {
		        	String line = (String)creditLines.elementAt(i);
		        	g.setColor(0x000000);
		        	g.drawString(line, panelBounds[0] - 1, panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        	g.drawString(line, panelBounds[0] + 1, panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        	g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight - 1, 0);
		        	g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight + 1, 0);
		        	g.setColor(0xFFFFFF);
		            g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        }
		        creditScroll += 2;
		        if (creditScroll > panelBounds[3] + creditLines.size() * lineHeight) {
		            listMode = true;
		        }
		    }
		    private void drawRevivePrompt(Graphics g) {
		    	drawOutlinedText(g, 0xFFFFFF, 0x000000, "是否复活？", screenWidth / 2, screenHeight / 2 - 10, 17);
		        g.drawString("是", 0, screenHeight - lineHeight, 0);
		        g.drawString("否", screenWidth - cjkCharWidth, screenHeight - lineHeight, 0);
		    }
		    private void drawMenu(Graphics g) {
		        g.setColor(0x065D37);
		        g.fillRect(0, 0, screenWidth,screenHeight);
		        int itemWidth = ((font.stringWidth(menuLabels[0])+20));
		        int itemHeight = ((lineHeight+6));
		        int startX = (screenWidth - itemWidth) / 2;
		        int startY = (screenHeight - (((itemHeight+6) * menuLabels.length)
		                )) / 2 - lineHeight;
		        for (int i = 0; i < menuLabels.length; i++) {
		        	 
		        	 if (menuIndex == i) {
		                g.setColor(0x29A02F);
		            } else {
		                g.setColor(0x0E4A1B);
		            }
		            g.fillRect(startX, startY + (i * (itemHeight + 6)), itemWidth,itemHeight);
		            if (menuIndex == i) {
		                g.setColor(0x3AC5B7);
		            } else {
		                g.setColor(0x1D7066);
		            }
		            g.fillRect(startX + 1, startY + (i * (itemHeight + 6)) + 1,
		        		itemWidth - 2, itemHeight- 2);
		             g.setColor(0xFEF473);
		            g.drawString(menuLabels[i], startX + 10, startY
		                + (i * (itemHeight + 6)) + 3, 0);
		        }

		        
		        
		        g.drawString("确定", 0, screenHeight - lineHeight, 0);
		        g.drawString("返回", screenWidth - cjkCharWidth * 2, screenHeight - lineHeight, 0);
		    }

		   
		    
		    private void handleMenuInput2() {
		    	if (isKeyJustPressed(0x800)) 
		         {
		            menuIndex--;
		            if (menuIndex < 0) {
		            	menuIndex = menuLabels.length - 1;
		            }
		         }
		         if (isKeyJustPressed(0x1000)) 
		         {
		            menuIndex++;		
		            if (menuIndex > menuLabels.length - 1) {
		            	menuIndex = 0;
		            }
		         }
		         if (isKeyJustPressed(0x80000)) 
		         {
		            state2 = 1511;
		         }
		         if (isKeyJustPressed(0x8000)||isKeyJustPressed(0x40000)) {
		        	 switch(menuIndex){
		        	 case 0:
		        		 menuAction =1;
		        		 break;
		        	 case 1:
		        		 if(inventoryDone){
		        			showText("获取终极装备只有一次机会",0,0,0, true);
		        			return; 
		        		 }
		        		 	menuAction =2;
		        		 break;
		        	 case 2:
		        		 if(hasTarget){
		        			 showText("此功能已开启",0,0,0, true);
		        				return; 
		        		 }
		        		 menuAction =3;
		        		 break;
		        	 case 3:
		        		 menuAction =4;
			        	 break;
		        	 }
		        	 counter = state2;
		        	 state2 = 1;
		        	 confirmOpen = true;
		        	 dialog = new Dialog(midlet, GameMIDlet.display, instance, 1,GameConstants.slots[menuAction-1] ,GameConstants.tips[menuAction-1] , 1, 0);
		        	 dialog.init();
		        	 GameMIDlet.display.setCurrent(dialog);
		         }

		    }
		    public void openDialog(int input){
		    	if(input == 1){
		    		menuAction = 5;
		    	}else if(input == 2){
		    		menuAction = 6;
		    	}

		        counter = state2;
		   	 state2 = 1;
		   	 confirmOpen = true;
		   	 dialog = new Dialog(midlet, GameMIDlet.display, instance, 1,GameConstants.slots[menuAction-1] ,GameConstants.tips[menuAction-1] , 1, 0);
		   	 dialog.init();
		   	 GameMIDlet.display.setCurrent(dialog);
		    }
		    

		    private void requestTransition(int newState) {
		    	transitionPending = 1;
		        pendingArg = newState;
		        state2 = 1;
		        
		    }
		    
		    private void handleDialogResult() {
				switch (Dialog.result) {
				case -1:
					return;
				case 0:
				case 1:
				case 3:
				case 4:
					switch(menuAction){
        	 			case 5:
        	 				bombDone = false;
        	 				exitToTitle();
        	 				return;
        	 			case 6:
        	 				fastText = false;
        	 				exitToTitle();
        	 				return;
					}
		        	break;
				case 2:
				case 5:
					switch(menuAction){
		        	 			case 1:
		        	 				skillbase.instanceCount += 20000;
		        	 				for (int i = 0; i < heroes.length; i++) {
		        	 					if(classUnlocked[i] == 0){
        									continue;
        								}
		        	 					heroes[i].addTicks(10000);
		        	 				}
		        	 				saveSettings();
		        	 				showText("两万金钱，一万经验功能已经到手",0,0,0, true);
		        	 				break;
		        	 			case 2:
		        	 				
		        	 				inventoryDone = true;
		        		        inventory.addItem(equipSets[4]);
		        		        inventory.addItem(equipSets[8]);
		        		        inventory.addItem(equipSets[8]);
		        		        
		        		        inventory.addItem(equipSets[13]);
		        		        inventory.addItem(equipSets[13]);
		        		        inventory.addItem(equipSets[13]);
		        		        inventory.addItem(equipSets[18]);
		        		        inventory.addItem(equipSets[18]);
		        		        inventory.addItem(equipSets[18]);
		        		        inventory.addItem(equipSets[23]);
		        		        inventory.addItem(equipSets[23]);
		        		        inventory.addItem(equipSets[23]);
		        		        inventory.addItem(equipSets[28]);
		        		        inventory.addItem(equipSets[28]);
		        		        inventory.addItem(equipSets[28]);
		        	 				saveSettings();
		        	 				saveToThirdSlot();
		        	 				showText("获得终极装备，请查看背包",0,0,0, true);
		        	 		        
		        	 				break;
		        	 			case 3:
		        	 				hasTarget = true;
		        	 				hintsEnabled = true;
		        	 				saveSettings();
		        	 				showText("战斗免疫模式已经开启，*键开启/关闭",0,0,0, true);
		        	 				break;
		        	 			case 4:
		        	 				for (int i = 0; i < 3; i++) {
		        	 	    			inventory.addItem(heroStats[9]);
		        	 	    		}
		        	 	    		saveToThirdSlot();
		        	 				showText("获得惊雷符*3",0,0,0, true);
		        	 				break;
		        	 			case 5:
		        	 				bombDone = true;
		        	 				saveSettings();
		        	 				break;
		        	 			case 6:
		        	 				fastText = true;
		        	 				saveSettings();
		        	 				break;
		            	 }
					break;
				default:
					break;
				}
				
				state2 = counter;
			  	 confirmOpen = false;
			  	 menuAction = 0;
			  	 dialog = null;
	        }
}
