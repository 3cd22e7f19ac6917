/*
 * Loads a level from a bundled binary map resource into a grid that stores four bytes per cell,
 * then draws it. loadLevel must run first: it sizes the grid, records item and marker cells from
 * byte 2 of each cell, counts cells whose byte 0 is 14 into the world's targetCount, and sets
 * LevelScreen.guardsAlive. drawTiles paints byte 0 of each visible cell and saves the scroll
 * position that drawItems reuses to paint byte 1, so drawItems must follow drawTiles. drawMinimap
 * renders the whole map at 6 pixels per cell, with markers and a blinking hero dot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap {
    /**
     * Pixel size of one map cell, which is also the cell size in the tile sheet.
     */
    byte tileWidth = 16;       byte tileHeight = 16;
    /**
     * gridColumns is mapWidth times four, because each cell takes four consecutive bytes in a grid
     * row.
     */
    int mapHeight;         int gridColumns;
    Image tileImage;         int[][] grid;
    /**
     * Each items row holds type, column and row; the offsets center a map that is smaller than the
     * screen.
     */
    Image mapImage;         int offsetX;         int offsetY;     int[][] items;
         /**
          * Each markers row holds the column and row of a marker cell.
          */
         int[][] markers;
    int itemCount = 0, markerCount = 0;
    GameCanvas game;
    /**
     * viewX and viewY are copied from the world scroll in drawTiles and then reused by drawItems;
     * blinkFrame cycles from 0 to 3 in drawMinimap.
     */
    int mapWidth, viewX, viewY;    byte blinkFrame = 0;
    public LevelMap(GameCanvas parent)     {
        game = parent;
    }
    public void loadLevel(int arg)     {
        // Each table holds ten entries; an eleventh marker or item throws, the catch below prints
        // the error, and the remaining grid cells stay zero.
        items = new int[10][3];             markers = new int[10][2];
        tileImage = game.loadImage("tile");
        DataInputStream stream = null;
        try            {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/data/1-"+arg+".map"));
            byte[] info = new byte[8];             
            // Only two of the eight header bytes are used: index 0 is the width in cells and index
            // 2 is the height.
            stream.read(info, 0, 8);
            mapWidth = info[0];  //map width
            gridColumns = mapWidth * 4;
            mapHeight = info[2];  //map height
            mapImage = null;
            mapImage = Image.createImage(mapWidth*16, mapHeight*16);
            offsetX = mapImage.getWidth() < game.screenWidth ? (game.screenWidth-mapImage.getWidth())/2:0;
            // Vertical centering keeps a 20-pixel band at the top: with screenHeight 208 and a
            // 10-row map (160 px), offsetY is 20+(188-160)/2 = 34.
            offsetY = mapImage.getHeight() < game.screenHeight ? 20+(game.screenHeight-20-mapImage.getHeight())/2:0;
            grid = null;
            grid = new int[mapHeight][gridColumns];
            markerCount = 0;
            game.world.targetCount = 0;
            itemCount = 0;
            for(int y=0; y<mapHeight; y++)                 {
                for(int x=0; x<gridColumns; x++)                     {
                    grid[y][x] = stream.readUnsignedByte();
                    // Byte 2 of each cell (x%4 == 2) holds the object code, and x/4 turns the byte
                    // index back into the cell column.
                    if(x%4 == 2)                         {
                        if(grid[y][x] == 5)                             {         // store marker positions
                            markers[markerCount][0] = x/4;                                       markers[markerCount][1] = y;
                            markerCount++;
                        }
                        else if(grid[y][x] > 0 && grid[y][x] <5)                             {  //store item positions
                            // Codes 1 to 4 become item types 0 to 3.
                            items[itemCount][0] = grid[y][x]-1; //tile type
                            items[itemCount][1] = x/4;   //column
                            items[itemCount][2] = y;   //row
                            itemCount++;
                            LevelScreen.guardsAlive = itemCount;
                        }
                    }
                    // A byte 0 of 14 counts toward the world's targetCount, which was reset to
                    // zero above.
                    if(x%4 == 0 && grid[y][x] == 14)
                        game.world.targetCount++;                     }
            }
        }
        catch(Exception e) { System.out.println("error "+e);}
        finally { try { stream.close(); } catch(Exception e) {} }
    }
    void drawTiles(Graphics g)    {
        viewX = game.world.scrollX;
        viewY = game.world.scrollY;

        // Draws at most 15 columns by 20 rows, starting at the scroll position and stopping at the
        // map edge.
        for(int y=viewY; y-viewY<20 && y<mapHeight;y++)         {
            for(int x=viewX; x-viewX<15 && x<mapWidth; x++)             {
                g.setClip(x*tileWidth, y*tileHeight, tileWidth, tileHeight);
                // The sheet is six tiles wide, so moving it left by (v-1)%6 tiles and up by
                // (v-1)/6 tiles under the one-cell clip shows tile v; for v=8 that is sheet column
                // 1, row 1.
                g.drawImage(tileImage,x*tileWidth-tileWidth*((grid[y][x<<2]-1)%6),y*tileHeight-tileHeight*((grid[y][x<<2]-1)/6),Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores a full 176x208 clip so later drawing isn't confined to the last cell.
        g.setClip(0,0,176,208);
     }
     void drawItems(Graphics g)    {         //draw the second layer of each cell
        for(int y=viewY; y-viewY<20 && y-viewY<mapHeight && y<mapHeight;y++)         {
            for(int x=viewX; x-viewX<15 &&x-viewX < mapWidth && x<mapWidth; x++)             {
                // Byte 1 is the overlay layer: zero means empty, and values above 120 are skipped.
                if(grid[y][(x<<2)+1] > 0 && grid[y][(x<<2)+1] <=120)                 {
                    g.setClip(x*tileWidth, y*tileHeight, tileWidth, tileHeight);
                    g.drawImage(tileImage,x*tileWidth-tileWidth*((grid[y][(x<<2)+1]-1)%6),y*tileHeight-tileHeight*((grid[y][(x<<2)+1]-1)/6),Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0,0,176,208);
    }
    void drawMinimap(Graphics g)    {
        // blinkFrame runs 1, 2, 3, 0, so the hero dot appears on every other call.
        blinkFrame = ++blinkFrame > 3 ? 0:blinkFrame;         int dotWidth = 2;         int dotHeight = 2;
        int scale = 6;
        // Centers the map at 6 pixels per cell: with screenWidth 176 and 20 columns, xoff =
        // (176-120)/2 = 28.
        int xoff = (game.screenWidth-scale*(gridColumns>>2))>>1;         int yoff = (game.screenHeight-scale*mapHeight)>>1;
        g.setColor(UiConstants.COLOR_BLACK);         //fill the box
        // The box reaches one cell past the map on the top and left, and two pixels past its far
        // edges.
        g.fillRect(xoff-scale, yoff-scale, (gridColumns/4)*scale+scale+2, mapHeight*scale+scale+2);         //fill bg box
        g.setColor(UiConstants.COLOR_WHITE);         g.drawRect(xoff-scale, yoff-scale, (gridColumns/4)*scale+scale+2, mapHeight*scale+scale+2);   //border
        // Each marker, like each classified cell below, is a 4x4 square made of four 2x2 dots in
        // graded shades, drawn before the cells so cell dots can cover it.
        for(int i=0; i< markerCount; i++)             {           //markers
            g.setColor(206,154,156);             g.fillRect(markers[i][0]*scale+xoff, markers[i][1]*scale+yoff, dotWidth, dotHeight);
            g.setColor(250,0,0);             g.fillRect(markers[i][0]*scale+xoff+2, markers[i][1]*scale+yoff, dotWidth, dotHeight);
            g.fillRect(markers[i][0]*scale+xoff, markers[i][1]*scale+yoff+2, dotWidth, dotHeight);
            g.setColor(206,0,0);             g.fillRect(markers[i][0]*scale+xoff+2, markers[i][1]*scale+yoff+2, dotWidth, dotHeight);
        }
        for(int y=0; y< mapHeight; y++)             {
            for(int x=0; x<gridColumns; x++)                 {
                if(x%4<1)                     {
                    // This test runs first, so code 6 lands here and the blue branch only receives
                    // codes 7 to 12.
                    if(grid[y][x] == 4 || grid[y][x] == 5 || grid[y][x] == 6)                     {
                        g.setColor(206,124,156);                         g.fillRect((x/4)*scale+xoff, y*scale+yoff, dotWidth, dotHeight);
                        g.setColor(0xCCEF0F);                         g.fillRect((x/4)*scale+xoff+2, y*scale+yoff, dotWidth, dotHeight);
                        g.fillRect((x/4)*scale+xoff, y*scale+yoff+2, dotWidth, dotHeight);
                        g.setColor(0xCFFEF0);
                        g.fillRect((x/4)*scale+xoff+2, y*scale+yoff+2, dotWidth, dotHeight);                     }
                    else if(grid[y][x] > 5 && grid[y][x] <=12)                     {
                        g.setColor(49,201,255);                         g.fillRect((x/4)*scale+xoff, y*scale+yoff, dotWidth, dotHeight);
                        g.setColor(49,101,255);                         g.fillRect((x/4)*scale+xoff+2, y*scale+yoff, dotWidth, dotHeight);
                        g.fillRect((x/4)*scale+xoff, y*scale+yoff+2, dotWidth, dotHeight);
                        g.setColor(49,0,255);                         g.fillRect((x/4)*scale+xoff+2, y*scale+yoff+2, dotWidth, dotHeight);                     }
                    else if(grid[y][x] > 12)                     {
                        g.setColor(156,154,206);                         g.fillRect((x/4)*scale+xoff, y*scale+yoff, dotWidth, dotHeight);
                        g.setColor(49,48,99);                         g.fillRect((x/4)*scale+xoff+2, y*scale+yoff, dotWidth, dotHeight);
                        g.fillRect((x/4)*scale+xoff, y*scale+yoff+2, dotWidth, dotHeight);                         g.setColor(49,48,49);
                        g.fillRect((x/4)*scale+xoff+2, y*scale+yoff+2, dotWidth, dotHeight);                     }
                    // The hero position comes from the world's heroCol and heroRow, in cell units.
                    if(blinkFrame % 2 == 0)                     {         //blink the hero marker
                        g.setColor(0xffff);
                        g.fillRect(game.world.heroCol * scale + xoff, game.world.heroRow * scale + yoff, dotWidth, dotHeight);
                        g.setColor(206,207,255);
                        g.fillRect(game.world.heroCol * scale + xoff+2, game.world.heroRow * scale + yoff, dotWidth, dotHeight);
                        g.fillRect(game.world.heroCol * scale + xoff, game.world.heroRow * scale + yoff+2, dotWidth, dotHeight);
                        g.fillRect(game.world.heroCol * scale + xoff+2, game.world.heroRow * scale + yoff+2, dotWidth, dotHeight);                     }
                 }
             }         }                 }
 }
