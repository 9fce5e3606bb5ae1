/*
 * Lays out and draws pages of wrapped text taken from a table of string indices, with one table
 * row per page. Each row lists body entries, where entry 0 is an optional centred heading,
 * followed by a title index and a footer index; -1 marks an absent string. Calls go in order:
 * setCallback(), then load() to size the per-column line buffers across the given pages, then
 * setPage() to wrap one page into those buffers and fit it to the page height, then draw() and
 * handleInput(); reset() drops the buffers. The MenuListener does the text wrapping and receives
 * page-shown, draw, select and back events.
 */
package com.mellebex.android.boxit2;

public final class TextPager
{
    public TextPager(byte table[][], String content[] )
    {        
        this.rowTable = table;
        this.stringTable = content;
        this.callback = null;
        
        columnCount = 0;
        
        // The last two entries of a row are its title and footer, so only the other entries need a
        // TextLines cell, and the longest row sets the count.
        for( int i = 0; i < table.length; ++i )
        {
            // count columns in the list, do NOT include title and footer
            if( table[i].length-2 > columnCount )
                columnCount = table[i].length-2;
        }
     
        cells = new TextLines[columnCount];

        for(int i = 0; i < columnCount; ++i)
        {
            cells[i] = new TextLines();
        }
    }
    
        
    public final void reset()
    {
        if( cells != null )
        {
            for( int column = 0; column < cells.length; ++column )
            {
                cells[column].lineIndex = 0;
                cells[column].charIndex = 0;
                
                if( cells[column].lines != null )
                {
                    for( int row = 0; row < cells[column].lines.length; ++row )
                    {           
                        cells[column].lines[row] = null;
                    }
                    
                    // With the buffers set to null, setItemText() skips every column until load()
                    // allocates them again.
                    cells[column].lines = null;
                }
            }        
        }
        
        //clean up
        System.gc();
    }

    
    public final void setPage( byte index )
    {
        final int count;
        int column, width ;
        byte value;
        
        count = rowTable[index].length;
       
        pageIndex = index;
        
        // From here on, columnCount counts every entry of the row, title and footer included.
        columnCount = count;
        
        // measure columns
        width = 0;
        
        // for each column in this row
        for( column = 0; column < count; ++column )
        {
            // check the string value
            value = rowTable[index][column];
            
            // set the footer, if not disabled
            if( column == count-1 )
            {
                // The footer buffer is cleared even when the footer is disabled, so no earlier
                // page's footer stays behind; the title below is handled the same way.
                footerText.delete(0, footerText.length());
                
                if( value != -1 && stringTable[value] != null )
                {
                    footerText.append( stringTable[ value ] );
                    
                    // get the width of the string, single line
                    footerWidth = (short) ((callback.wrapText( null, stringTable[value], pageWidth) >> 32) & 0xFFFF);
                }
            }
            // set the title, if not disabled
            else if( column == count-2 )
            {
                titleText.delete(0, titleText.length());
                
                if( value != -1 && stringTable[value] != null )
                {
                    titleText.append( stringTable[ value ] );
                    
                    // get the width of the string, single line
                    titleWidth = (short) ((callback.wrapText( null, stringTable[value], pageWidth) >> 32) & 0xFFFF);
                }
            }
            else
            {
                // the first column is a centered heading when present
                if(column == 0)
                {
                    // Entry 0 is laid out as a centred heading only when it holds a string index;
                    // otherwise the body starts at entry 1.
                    hasTitle = value != -1;
                }
                                
                // measure the row if this is a column heading
                if( column > 0 || hasTitle )
                {
                    if( callback != null && stringTable[value] != null )
                    {
                        // Only entries from 1 onward feed width, so the heading never moves where
                        // the body lines are placed.
                        setItemText( column, stringTable[ value  ]);
                        
                        // get the maximum line width of a column heading
                        if( column != 0 )
                        {
                            if( cells[column].lineIndex > width )
                                width = cells[column].lineIndex;
                        }
                    }
                }
            }
        }
        
        // firstRow..lastRow is the inclusive range of body entries to draw. count-3 is the last
        // entry before the title; for example, a row of 6 entries has body 0-3, title 4 and footer
        // 5, so lastRow starts at 3.
        firstRow = 1;
        selectedRow = firstRow;
        lastRow = (byte)(count - 3);
        
        maxLineWidth = width;
        
        totalHeight = 0;
        
        boolean draw = true;
        
        int column2;
        
        // Entries are fitted to pageHeight from the top. align is an entry's first drawn line,
        // style is its last, and totalHeight adds up the space used.
        for( column = !hasTitle ? 1:0; column < count-2; ++column )
        {            
            // first line to draw
            cells[column].align = 0;
            
            // last line to draw
            cells[column].style = (byte)(cells[column].charIndex-1);
            
            for( column2 = 0; column2 < cells[column].charIndex; ++column2 )
            {
                // The first line of an entry costs lineHeight, and each later line costs
                // lineHeight plus menuRowSpacing.
                int rowHeight = (column2 == 0) ? 
                    GameFont.lineHeight() :
                    GameFont.lineHeight() + GameView.menuRowSpacing;                
               
                                
                // add the TOTAL height of each line
                if( totalHeight + rowHeight > pageHeight )
                {
                   // will not draw this line
                   draw = false;
                   
                   // A line that would overflow makes the line before it the entry's last and ends
                   // this entry.
                   cells[column].style = (byte) (column2 - 1);
                   
                   break;
                }
                else
                {
                    totalHeight += rowHeight;
                }
            }

            // The heading is followed by menuRowBigSpacing and a body entry by menuRowSpacing; a
            // gap that no longer fits also stops the fitting.
            int rowOffset = (column == 0) ? GameView.menuRowBigSpacing : GameView.menuRowSpacing;
            
            // check space for this row
            if( totalHeight + rowOffset > pageHeight )
            {
                draw = false;
            }
            else
            {
                // add the height of the offset
                totalHeight += rowOffset;
            }
            
            if( !draw )
            {
                // The entry that did not fully fit is left out. Example: with pageHeight 100,
                // lineHeight 20, menuRowSpacing 4 and menuRowBigSpacing 8, a one-line heading uses
                // 28, a two-line entry 48 (76 in total), and a one-line entry 24 (100). The next
                // entry's first line would reach 120, so lastRow becomes 2 and totalHeight stays
                // 100.
                lastRow = (byte)(column - 1);                
                break;
            }
        }
        
        if( 1 >= firstRow && lastRow > 0 )
            selectedRow = 1;
                
        if( callback != null )
            callback.onPageShown(pageIndex);
    }
    
    
    /**
     * Returns the position of the first entry in the page's row that equals the given string
     * index, or -1 if none does.
     */
    public final int indexOf( byte page, byte string )
    {
        for( int i = 0; i < rowTable[page].length; ++i )
        {                    
            if( string == rowTable[page][i] )
            {
                return i;                        
            }
        }
        
        return -1;
    }
    
    
    // wrap the text into the column's lines and record its size
    public final void setItemText(int myIndex, String data)
    {
        // Does nothing before load() or after reset(). Bits 16-31 of the packed wrapText result
        // become the column's line count, and bits 32-47 become the width that setPage() compares
        // across columns.
        if( cells != null && myIndex < cells.length && cells[myIndex].lines != null )
        {
            final long result = callback.wrapText( cells[myIndex].lines, data, pageWidth ); 
            cells[myIndex].charIndex = (short) ((result >> 16) & 0xFFFF);
            cells[myIndex].lineIndex = (short) ((result >> 32) & 0xFFFF);
        }
    }
    
        
    public final void setCallback(MenuListener c)
    {
        callback = c;
    }
 
   
    public final void draw(Painter g)
    {
        int rowX, rowY;
        
        rowX =
                originX + (pageWidth>>1);
        
        // Centres the block of totalHeight vertically within the page.
        rowY =
                originY + ((pageHeight - totalHeight ) >> 1);
        
        if( hasTitle )
        {
            for( int n = cells[0].align; n <= cells[0].style; ++n )
            {
                if( n != cells[0].align )
                {
                    rowY += GameView.rowSpacing;
                }

                g.drawString( cells[0].lines[n].toString(), rowX, rowY, 10);                                

                rowY += GameFont.lineHeight();
            }
            
            rowY +=  GameView.menuRowBigSpacing;
            
        }
        
        // All body lines share one left edge, placed so that the widest body entry (maxLineWidth)
        // is centred.
        rowX =
                originX + ((pageWidth - maxLineWidth)>>1);

        for( int r = firstRow; r <= lastRow; ++r )
        {
            for( int n = cells[r].align; n <= cells[r].style; ++n )
            {
                if( n != cells[r].align )
                {
                    rowY += GameView.rowSpacing;
                }

                if(cells[r].lines.length > 0 )
                {
                    g.drawString( cells[r].lines[n].toString(), rowX, rowY, 9);                                
                                                        
                    rowY += GameFont.lineHeight();
                }
            }

            rowY += GameView.menuRowSpacing;            
            
        }
        
        // The listener draws last, over the text.
        if( callback != null )
            callback.onDraw( g );
    }
    
    
    public final void handleInput(BoxGame s)
    {
        if(s.hasFrameFlag(16) )
        {
            // Select (flag 16) reports the page, the string index of the selected entry and its
            // position; back (flag 64) is checked only when select is not set.
            if( callback != null )
                callback.onItemSelected(pageIndex, rowTable[pageIndex][selectedRow],selectedRow);
        }
        else if( s.hasFrameFlag(64))
        {
            if( callback != null )
                callback.onBack( pageIndex );
        }
    }
    
    
    // initialize the text pager
    public final void load(byte index[], int pageWidth, int pageHeight)
    {
        int row, column, maxTitle, maxFooter;
        byte value;

        originX = 0;
        originY = 0;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        
        maxTitle = 0;
        maxFooter = 0;
        
        // measure columns, display if they contain title data
        for(row = 0; row< index.length; ++row)
        {
            // For every listed page, the largest wrap results are kept per column, so one set of
            // buffers fits any of those pages; titles and footers only track their longest string
            // length.
            for( column = 0; column < rowTable[index[row]].length; ++column )
            {
                value = rowTable[index[row]][column];
                
                if( value != -1 && stringTable[value] != null)
                {
                    if( column == rowTable[index[row]].length-1 )
                    {
                        if( stringTable[value].length() > maxFooter )
                            maxFooter = stringTable[value].length();
                    }
                    else if( column == rowTable[index[row]].length-2 )
                    {
                        if( stringTable[value].length() > maxTitle )
                            maxTitle = stringTable[value].length();
                    }
                    else if( callback != null  )
                    {
                        long result;
                                                
                        if(callback != null )
                            result = callback.wrapText( null, stringTable[value], pageWidth);
                        else
                            result = 0;
                        
                        // Bits 16-31 give the number of line buffers for the column, and bits 0-15
                        // give each buffer's capacity.
                        short charIndex = (short) ((result >> 16) & 0xFFFF);
                        short lineIndex = (short) (result & 0xFFFF);
                        
                        // keep a record of the largest line width for this column
                        if( lineIndex > cells[column].lineIndex )
                            cells[column].lineIndex = lineIndex;

                        // keep a record of the largest character count for this column
                        if( charIndex > cells[column].charIndex )
                            cells[column].charIndex = charIndex;                            
                    }
                }
            }
        }
   
        for(int i = 0; i < cells.length; ++i)
        {
            // Each column's line array is replaced here, so load() also undoes reset().
            cells[i].lines = new StringBuffer[ cells[i].charIndex ];
            
            for(int n = 0; n < cells[i].lines.length; ++n)
            {
                cells[i].lines[n] = new StringBuffer(cells[i].lineIndex);
            }
        }
        
        // The title and footer buffers are sized to the longest title and footer found across the
        // listed pages.
        titleText = new StringBuffer(maxTitle);
        footerText = new StringBuffer(maxFooter);
    }

    
    // set of text for each column in a row
    public TextLines cells[];
    
    // string indexes
    private byte rowTable[][];
    
    // all strings
    private String stringTable[];
    
    private MenuListener callback;
    
    public StringBuffer footerText;
    public StringBuffer titleText;
    public short titleWidth;
    public short footerWidth;
    
    // drawing origin
    public int originX, originY;
    
    // page dimensions
    public int pageWidth, pageHeight;
    
    // height taken by the visible lines
    public int totalHeight;

    public int columnSpacing;
    public int rowSpacing;
    
    public int columnCount;
    public byte firstRow;
    public byte lastRow;
    /**
     * Holds the widest body line found by setPage(), which draw() uses to place the body's left
     * edge.
     */
    public int maxLineWidth;
    /**
     * True when entry 0 of the current page is drawn as a heading.
     */
    public boolean hasTitle;
    /**
     * setPage() sets this to 1, and handleInput() reports it on select.
     */
    public byte selectedRow;
    public byte pageIndex;
}
