/*
 * Lays out, pages and draws a grid of level buttons for 100 levels, and reads the player's input
 * on it. layout() must run first: it sizes the grid from the view and icon dimensions, creates the
 * cells and works out the page count. showPage() then gives the cells their level numbers,
 * progress and enabled state and sets the prev/next page buttons. draw() paints the page, and
 * pollInput() turns frame flags into a chosen level, a back request or a page change.
 */
package com.mellebex.android.boxit2;

// This class manages the grid of level buttons, including prev/next page options
public final class GameBoard
{
    // Constructor
    // The BoxGame screen instance that owns this
    public GameBoard(BoxGame o)
    {
        screen = o;
    }
    
    
    // METHODS //////////////////////////////////////////////////////////////////////
    
    // Calculate grid layout
    public final void layout()
    {
        // Icon size comes from image 75. The left and right margins leave room for the page link
        // icons (images 77 and 79), and the top and bottom margins for one text line plus two row
        // spacings each.
        int width, height, cellWidth, cellHeight, grid_width, grid_height, leftMargin, rightMargin, topMargin, bottomMargin;
        
        width = screen.imageWidth(75);
        height = screen.imageHeight(75);
        
        // calculate page link icons space
        leftMargin = GameView.textMargin + screen.imageWidth(77);
        rightMargin = screen.viewWidth - (GameView.textMargin + screen.imageWidth(79));
        
        // allow space for additional text at top and bottom margins
        topMargin = (GameView.rowSpacing << 1) + GameFont.lineHeight();
        bottomMargin = screen.viewHeight - ((GameView.rowSpacing << 1) + GameFont.lineHeight());
        
        // calculate grid row and column settings
        grid_width = rightMargin - leftMargin;
        grid_height = bottomMargin - topMargin;
        // Integer division fits whole icons only, and cellWidth/cellHeight then share out the
        // leftover space. Example: a 300-pixel grid width with 64-pixel icons gives 4 columns and
        // cellWidth 75, so each icon sits (75-64)>>1 = 5 pixels inside its cell.
        columns = grid_width/width;
        rows = grid_height/height;
        cellCount = columns*rows;
        
        // calculate cell spacing for grid
        cellWidth = grid_width/columns;
        cellHeight = grid_height/rows;
    
        // Cells are stored row-major, so cell (r, c) is at index columns*r + c; draw() and
        // showPage() rely on this order.
        cells = new LevelButton[cellCount];
        
        // initialize cells
        for(int r = 0; r < rows; ++r)
        {
            for(int c = 0; c < columns; ++c)
            {
                // center each icon within its cell
                cells[columns*r + c] = new LevelButton(leftMargin + c*cellWidth + ((cellWidth - width)>>1),
                                                       topMargin + r*cellHeight + ((cellHeight - height)>>1),
                                                       width,
                                                       height);
                
                cells[columns*r + c].setLevel( 0, (byte) 0, true);                
            }
        }
        
        currentPage = 0;
        
        // how many pages?
        pageStep = (100 + cellCount - 1)/cellCount;
        
        // get the width of the back button
        labelWidth = (short) ((screen.wrapText( null, screen.loadLabel(44), screen.viewWidth) >> 32) & 0xFFFF);
        
        selectedCell = -1;
    }
    
    // setup page of levels
    public final void showPage(int i)
    {
        // Page i covers levels i*cellCount through i*cellCount+cellCount-1; for example, page 2
        // with 12 cells covers levels 24-35.
        int levelNumber = i*cellCount;
        LevelButton selectedChild;    
        
        for(int n = 0; n < cellCount; ++n)
        {
            selectedChild = cells[n];
            // The progress byte is read only when the level number indexes levelProgress, and is 0
            // otherwise. The last argument is false for numbers of 100 and above, which fill out
            // the final page.
            selectedChild.setLevel( levelNumber, levelNumber >= 0 && levelNumber <= screen.levelProgress.length-1? screen.levelProgress[levelNumber] : (byte) 0, levelNumber < 100);
            
            if(screen.buttons != null)
            {        
                // A cell's button is enabled only while its level number is at most
                // initialSelection.
                screen.buttons.setEnabled(selectedChild.index, levelNumber <= screen.initialSelection);
            }
                    
            levelNumber++;
        }
        
        // Prev is disabled on page 0 and next on page pageStep-1, which matches the range checks
        // in pollInput().
        if(currentPage == 0)
            screen.buttons.setEnabled(prevButtonId, false);
        else
            screen.buttons.setEnabled(prevButtonId, true);

        if(currentPage == pageStep-1)
            screen.buttons.setEnabled(nextButtonId, false);
        else
            screen.buttons.setEnabled(nextButtonId, true);
    }
    
    // Render the view using the given Painter
    public final void draw(Painter g)
    {
        LevelButton child;
        String title;
        
        g.setClip(0, 0, screen.viewWidth, screen.viewHeight);
        
        // draw grid
        for(int r = 0; r < rows; ++r)
        {
            for(int c = 0; c < columns; ++c)
            {
                child = cells[columns*r + c];
                
                // Only selected cells are drawn. Their icon is picked by state 0-5, and any other
                // state draws the label with no icon.
                if(child.selected)
                {
                    final int left, top, width, height; 
                    
                    left = child.left;
                    top = child.top;
                    width = child.width;
                    height = child.height;
                    
                    g.setClip(0, 0, screen.viewWidth, screen.viewHeight);

                    // draw the cell icon
                    switch(child.state)
                    {
                        case 0:
                            
                        	g.drawImage( screen.image(76), left, top, 1 ); 
                            break;

                        case 1:
                            
                        	g.drawImage( screen.image(75), left, top, 1 ); 
                            break;

                        case 2:
                            
                        	g.drawImage( screen.image(71), left, top, 1 ); 
                            break;

                        case 3:
                            
                        	g.drawImage( screen.image(72), left, top, 1 ); 
                            break;

                        case 4:
                         
                        	g.drawImage( screen.image(73), left, top, 1 ); 
                            break;

                        case 5:
                          
                        	g.drawImage( screen.image(74), left, top, 1 );
                            break;

                    }
                    
                    // draw label text
                    title = child.label.toString();
                    
                    g.drawString( title, left + (width>>1), top + (height>>2), 10);                    
                }
            }
        }
        
        // draw header text
        g.drawString( screen.loadLabel(67) + " " + Integer.toString(currentPage+1) + " " + screen.loadLabel(68) + " " + Integer.toString(pageStep), screen.viewWidth >> 1, GameView.rowSpacing, 10);
        
        // draw back button
        g.drawString( screen.loadLabel(44), screen.viewWidth - GameView.textMargin, screen.viewHeight - GameView.rowSpacing, 36);
    }
    
    
    // Check frame flags for input changes
    public final int pollInput()
    {
        if(screen.hasFrameFlag(16))
        {
            // Select returns the absolute level index; for example, page 2 with 12 cells and
            // selectedCell 3 gives 27. It is checked before back and paging, so it wins when
            // several flags are set.
            return cellCount*currentPage + selectedCell;
        }
        
        if(screen.hasFrameFlag(64))
        {
            // go back to main menu
            return -1;
        }
        
        // Page up (flag 8) takes precedence over page down (flag 4). Each one moves only within
        // 0..pageStep-1 and refills the cells through showPage().
        if(screen.hasFrameFlag(8))
        {
            // page up
            if(currentPage > 0)
            {
                --currentPage;
                showPage(currentPage);
            }
        }
        else if(screen.hasFrameFlag(4))
        {
            // page down
            if(currentPage < pageStep-1)
            {                
                ++currentPage;    
                showPage(currentPage);
            }            
        }
        
        // -100 means there is nothing to act on this frame, which keeps it apart from -1 (back)
        // and from level indices.
        return -100;
    }
    
    
    // DATA MEMBERS /////////////////////////////////////////////////////////////////
    
    private BoxGame screen;    

    private int rows, columns;    
    
    int cellCount;
    LevelButton cells[];
    
    int nextButtonId;
    int prevButtonId;
    int selectedCell;
  
    int currentPage;

    private int pageStep;        
    
    int labelWidth;
}
