/*
 * Runs a box-pushing grid game as a state machine: Flow holds a state and sub-state, updateFrame
 * acts on the current pair once per frame while no transition runs, and draw paints that screen,
 * the button images and any fade. Touch hotspots and keys share one bitmask: the hotspot callbacks
 * queue key codes through addPendingFlag and addNextFlag, and updateFrame moves them into
 * framePresses and heldKeys each frame. Flow transitions call onChangeStart, onChange and
 * onChangeEnd, which lay out panels, start GameTimer waits, drive sound and rebuild hotspots
 * through setState. selection, levelLoaded, keepScore, subState and gameState carry a level
 * through loading, play and results.
 */
package com.mellebex.android.boxit2;

import android.content.Context;
import android.os.Build;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller of the game: drives the flow states, the hotspots, the menus and dialogs, the in-game board and the
 * score server requests.
 */
final public class BoxGame extends GameView implements FlowListener, MenuListener, GameData, HotspotListener,
      DialogListener, MessageListener {

   /**
    * drives the application states and their transitions
    */
   Flow flow = new Flow();

   /**
    * provide hotspot-based input handling for the application
    */
   Hotspots buttons;

   /**
    * client for the score server
    */
   private ServerRequest analytics;

   /**
    * scrolling menu
    */
   private TextPager scrollMenu;

   /**
    * a level selector instance
    */
   private GameBoard levelSelector;

   /**
    * a dialog panel instance
    */
   private TextBlock dialogPanel;

   /**
    * the last result returned by the level selector
    */
   private int levelChoice;

   /**
    * add instances of any classes required and perform any useful pre-configuration
    * 
    * @param context
    */
   public BoxGame(Context context) {
      // The parent constructor has to run before any field is used. The helpers below are then
      // created, and each gets this object as its listener, so hotspot touches, menu selections,
      // dialog scrolling and server replies come back into the methods of this class.
      super(context);

      // flow creation
      if (flow != null) {
         flow.setListener(this);
      }

      // hotspot system
      buttons = new Hotspots();
      if (buttons != null) {
         buttons.setListener(this);
      }

      // scroll menu creation
      scrollMenu = new TextPager(GameData.menus, strings);
      // The menu gets GameData.menus and the shared strings here, but its pages are filled later
      // in two loads: menuSubset in state 0 and menuComplement during the state 3 loading steps.
      if (scrollMenu != null) {
         scrollMenu.setCallback(this);
      }

      // level selector
      levelSelector = new GameBoard(this);

      // dialog panel creation
      dialogPanel = new TextBlock(strings, dialogs);
      // setLayout is called twice later, with dialogSubset and the full width in state 0, and with
      // dialogOrder and a narrower width in state 3.
      if (dialogPanel != null) {
         dialogPanel.setListener(this);
      }

      // score server client
      analytics = new ServerRequest();
      // send is polled from updateFrame in state 10, and onCommand fills the request parameters
      // for it.
      if (analytics != null) {
         analytics.setListener(this);
      }

      // GameTimer is shared by every timed wait; it is reset here, and later each state starts it
      // in onChange or updateFrame and polls isDone.
      GameTimer.reset();

      // switch to the starting flow
      flow.change((byte) 0, false);
   }

   // hotspot implementation
   @Override
   public final void onEnter(byte group, byte code) {
      // Touching an in-game arrow or reset acts like pressing its key. onRelease and onLeave queue
      // the matching release, so a held touch keeps the player moving. Menu hotspots only play a
      // sound on touch and act on leave.
      switch (group) {
         // In-game codes 112 to 117 come from the hotspots setState builds for state 1. The
         // numbers queued are Android key codes that keyMask turns into bits: 21 gives 8, 22 gives
         // 4, 19 gives 1, 20 gives 2 and 23 gives 16.
         case 1: // in-game
            switch (code) {
               case 112: // left
                  addPendingFlag(21);
                  break;
               case 113: // right
                  addPendingFlag(22);
                  break;
               case 114: // up
                  addPendingFlag(19);
                  break;
               case 115: // down
                  addPendingFlag(20);
                  break;
               case 117: // reset
                  addPendingFlag(23);
                  break;
            }
            break;
         case 2: // menu
            // Touching a menu area only plays sound 8; the item is acted on in onRelease.
            sound.play((byte) 8);
            break;
      }
   }

   /**
    * group is the menu page the item came from and code the item's id; index is its row, used only
    * to relabel toggles in place. Codes without a case do nothing, except on page 6, where every
    * code moves on to state 1.
    */
   @Override
   public final void onItemSelected(int group, int code, int index) {
      // translate command ID from the menu into some flow change
      switch (group) {
         case 0:
            switch (code) {
               case 28:
                  // The hint dialog is armed on at most three starts from here. hintDialogs is saved
                  // with the state.
                  if (hintDialogs < 3) {
                     hintDialogPending = true;
                     hintDialogs++;
                     saveState();
                  }
                  // A new game begins at level index 0 with retry false, so state 6 zeroes the
                  // total score and the medal counts.
                  startLevel(0, false);
                  break;
               case 29:
                  // State 5 opens the level selector; onChange places it on the page holding
                  // initialSelection, and updateFrame reads its choice each frame.
                  flow.change((byte) 5, true);
                  break;
               case 30:
                  // State 10 sub-state 13 makes updateFrame call analytics.send(1); on true it
                  // shows dialog 8/3, otherwise it falls back to menu page 0.
                  flow.changeTo((byte) 10, (byte) 13, true);
                  break;
               case 31:
                  // Menu state 4 with a sub-state opens that menu page; onChange hands the
                  // sub-state to scrollMenu.setPage.
                  flow.changeTo((byte) 4, (byte) 3, true);
                  break;
               case 32:
                  // State 8 shows a text dialog; onChange lays out panel text 2 for sub-state 0
                  // and text 1 for sub-state 1, and updateFrame returns to menu page 0 once
                  // handleInput reports the panel done.
                  flow.changeTo((byte) 8, (byte) 0, true);
                  break;
               case 33:
                  flow.changeTo((byte) 8, (byte) 1, true);
                  break;
               case 34:
                  flow.changeTo((byte) 4, (byte) 1, true);
                  break;
            }
            break;
         case 1:
            switch (code) {
               case 36:
                  // onChange for state 11 stops all sound and resets the menu and the dialog
                  // panel.
                  flow.change((byte) 11, true);
                  break;
               case 37: // back to menu
                  flow.changeTo((byte) 4, (byte) 0, true);
                  break;
            }
            break;
         // Page 2 is the menu reached from play: updateFrame opens 4/2 on a pause request or on a
         // BACK or MENU press in 7/2.
         case 2:
            switch (code) {
               case 40:
                  // Returning to 7/2 from 4/2 makes onChange continue the level instead of
                  // restarting it, and onChangeEnd resumes the game timer paused on the way in.
                  flow.changeTo((byte) 7, (byte) 2, true);
                  break;
               case 41:
                  // 7/5 is one of the two game over screens; from there a key press leads to score
                  // submission or to the main menu, depending on totalScore.
                  flow.changeTo((byte) 7, (byte) 5, true);
                  break;
               case 47: // sound fx
                  sound.sfxEnabled = !sound.sfxEnabled;
                  // The row at index is rewritten right away from the new flag, so the visible
                  // label follows the toggle; onPageShown writes the same labels when the page
                  // opens.
                  scrollMenu.setItemText(index, labelFor((byte) 47, sound.sfxEnabled, (byte) 49, (byte) 50));
                  break;
               case 48: // music
                  sound.musicEnabled = !sound.musicEnabled;
                  // On this page only the flag changes; music is not started or stopped here,
                  // unlike the same item on page 3.
                  scrollMenu.setItemText(index, labelFor((byte) 48, sound.musicEnabled, (byte) 49, (byte) 50));
                  break;
               case 76:
                  // controlsLeft is read when onChange enters 7/2, so the button side changes the
                  // next time play is entered.
                  controlsLeft = !controlsLeft;
                  scrollMenu.setItemText(index, labelFor((byte) 76, controlsLeft, (byte) 77, (byte) 78));
                  break;
            }
            break;
         // Page 3 opens from the MENU key on page 0 and from name entry; leaving page 2 or page 3
         // makes onChange save the state.
         case 3:
            switch (code) {
               case 44: // back to menu
                  flow.changeTo((byte) 4, (byte) 0, true);
                  break;
               case 46:
                  // 9/0 is name entry; confirming a non-empty name there saves and comes back to
                  // this page.
                  flow.changeTo((byte) 9, (byte) 0, true);
                  break;
               case 47: // sound fx
                  sound.sfxEnabled = !sound.sfxEnabled;
                  scrollMenu.setItemText(index, labelFor((byte) 47, sound.sfxEnabled, (byte) 49, (byte) 50));
                  break;
               case 48: // music
                  sound.musicEnabled = !sound.musicEnabled;
                  scrollMenu.setItemText(index, labelFor((byte) 48, sound.musicEnabled, (byte) 49, (byte) 50));
                  // Music follows the new flag at once: sound 0 starts when enabled and stops when
                  // disabled.
                  if (sound.musicEnabled) {
                     sound.play((byte) 0);
                  } else {
                     sound.stop((byte) 0);
                  }
                  break;
               case 76:
                  controlsLeft = !controlsLeft;
                  scrollMenu.setItemText(index, labelFor((byte) 76, controlsLeft, (byte) 77, (byte) 78));
                  break;
            }
            break;
         // Page 4 is opened from the game over screens when totalScore is above 0.
         case 4:
            switch (code) {
               case 36:
                  // With a stored name the score is sent straight away through 10/12; otherwise
                  // name entry 9/1 comes first, and confirming a name there also leads to 10/12.
                  if (titleText.length() > 0) {
                     flow.changeTo((byte) 10, (byte) 12, true);
                  } else {
                     flow.changeTo((byte) 9, (byte) 1, true);
                  }
                  break;
               case 37: // back to menu
                  flow.changeTo((byte) 4, (byte) 0, true);
                  break;
            }
            break;
         // Page 5 is shown when the send through 10/12 returns false, so code 36 repeats the send
         // and 37 gives up.
         case 5:
            switch (code) {
               case 36:
                  flow.changeTo((byte) 10, (byte) 12, true);
                  break;
               case 37: // back to menu
                  flow.changeTo((byte) 4, (byte) 0, true);
                  break;
            }
            break;
         case 6: // sound question
            // This page is the first menu after loading, since state 0 opens 4/6; both answers set
            // the two sound flags together.
            switch (code) {
               case 36: // enable sound fx and music
                  sound.sfxEnabled = true;
                  sound.musicEnabled = true;
                  break;
               case 37: // disable sound fx and music
                  sound.sfxEnabled = false;
                  sound.musicEnabled = false;
                  break;
            }

            // Every code on page 6, including ones without a case, continues to state 1, the first
            // of the start-up screens.
            flow.change((byte) 1, true);
            break;
         // Page 7 is opened by the exit button during play, through finished set in onRelease.
         case 7:
            switch (code) {
               case 36:
                  // Code 36 restarts the current level with retry true, so state 6 keeps the
                  // totals but subtracts 150 points per level number; 37 goes back to play.
                  startLevel(selection, true);
                  break;
               case 37:
                  flow.changeTo((byte) 7, (byte) 2, true);
                  break;
            }
            break;
      }
   }

   /**
    * Starts the level with index level. retry true keeps the totals and pays a retry charge in
    * state 6, while false resets them. levelLoaded is cleared so that state 6 loads the level again.
    */
   private void startLevel(int level, boolean retry) {
      selection = level;
      keepScore = retry;
      levelLoaded = false;
      flow.change((byte) 6, true);
   }

   /**
    * plays the target sound when a target lies at the given cell
    */
   private void checkTargetReached(int col, int row) {
      // Stops at the first target on the cell, so sound 7 plays at most once per call; an empty
      // targets array plays nothing.
      for (int i = 0; i < targets.length; i++) {
         if (targets[i].matches(col, row)) {
            sound.play((byte) 7);
            break;
         }
      }
   }

   /**
    * Back from a menu page: page 0 goes to page 1, pages 1 and 3 to page 0, and pages 2 and 7,
    * which were opened from play, return to 7/2. Pages without a case ignore back.
    */
   @Override
   public final void onBack(int page) {
      switch (page) {
         case 0:
            flow.changeTo((byte) 4, (byte) 1, true);
            break;
         case 1:
         case 3:
            flow.changeTo((byte) 4, (byte) 0, true);
            break;
         case 2:
         case 7:
            flow.changeTo((byte) 7, (byte) 2, true);
            break;
      }
   }

   /**
    * Ends a touch. In-game arrows and reset queue a release through addNextFlag, which drops every
    * held key, so lifting any button stops movement. The other groups turn the touch into a
    * one-frame key press that the state logic in updateFrame reads.
    */
   @Override
   public final void onRelease(byte group, byte code) {
      switch (group) {
         case 1: // in-game
            switch (code) {
               case 112: // left
                  addNextFlag(21);
                  break;
               case 113: // right
                  addNextFlag(22);
                  break;
               case 114: // up
                  addNextFlag(19);
                  break;
               case 115: // down
                  addNextFlag(20);
                  break;
               case 116: // options
                  // Options queues key 82, MENU with mask 32; in 7/2 updateFrame treats 0x60, BACK
                  // or MENU, as a request for menu page 2.
                  addPendingFlag(82);
                  break;
               case 117: // reset
                  addNextFlag(23);
                  break;
               case 118: // exit
                  // Exit only sets finished; updateFrame in 7/2 clears it and opens menu page 7.
                  finished = true;
                  break;
               default: // simple stop movement
                  // Codes without a case clear all five key fields, including presses already
                  // queued for the next frame.
                  clearFrameFlags();
                  break;
            }
            break;
         case 2: // menu
            switch (code) {
               // Menu arrows and page buttons become key presses; up and previous page share key
               // 19, and down and next page key 20, so the menu sees the same press for both.
               case 112:
                  addPendingFlag(21);
                  break;
               case 113:
                  addPendingFlag(22);
                  break;
               case 114:
               case 121: // previous page
                  addPendingFlag(19);
                  break;
               case 115:
               case 122: // next page
                  addPendingFlag(20);
                  break;
               case 120:
                  // Code 120, the right soft key area from setState, acts as BACK with mask 64.
                  addPendingFlag(4);
                  break;
               case 125:
                  // Codes 125 to 127 are the footer links that setState adds only on page 0; each
                  // opens an external page.
                  openUrl("http://gserv.examplestudio.example/GServ/redirect");
                  break;
               case 126:
                  openUrl("http://www.facebook.com/examplestudio");
                  break;
               case 127:
                  openUrl("http://twitter.com/ExampleStudio");
                  break;
               default: // set focus
                  // Row hotspots carry the menu item index as their code, so focusing that row and
                  // queuing CENTER selects the touched item.
                  if (scrollMenu != null) {
                     scrollMenu.selectedRow = code;
                  }
                  addPendingFlag(23);
                  break;
            }
            break;
         case 3: // dialog
            // In a dialog, 119 and 120 are the left and right soft keys, sent as CENTER and BACK,
            // while 121 and 122 are the scroll arrows.
            switch (code) {
               case 119:
                  addPendingFlag(23);
                  break;
               case 120:
                  addPendingFlag(4);
                  break;
               case 121: // up
                  addPendingFlag(19);
                  break;
               case 122: // down
                  addPendingFlag(20);
                  break;
            }
            break;
         case 4:
            switch (code) {
               // Group 4 is the full-screen area from setState states 3 and 4; a tap anywhere
               // queues CENTER, whose mask also carries bit 31, the bit many waits test for any
               // key.
               case 119:
                  addPendingFlag(23);
                  break;
            }
            break;
         case 5: // level selector
            switch (code) {
               // Code 120 is the close area, sent as BACK; 123 and 124 are the page arrows.
               case 120:
                  addPendingFlag(4);
                  break;
               case 123: // left
                  addPendingFlag(21);
                  break;
               case 124: // right
                  addPendingFlag(22);
                  break;
               default:
                  if (scrollMenu != null) {
                     // Cell hotspots use the cell index as code, so the touched cell is selected
                     // and CENTER confirms it for levelSelector.pollInput.
                     levelSelector.selectedCell = code;
                  }
                  addPendingFlag(23);
                  break;
            }
            break;
         case 6: // name entry
            switch (code) {
               case 120:
                  addPendingFlag(4);
                  break;
               default:
                  // Name entry glyph hotspots carry a key code; history gets the raw code, and
                  // addPendingFlag queues its mask: 128 for letters and space, 256 for DEL and 512
                  // for ENTER.
                  history.setPendingKey(code);
                  addPendingFlag((int) code);
                  break;
            }
            break;
      }
   }

   /**
    * A finger sliding off an in-game button counts as a release, so movement or a held reset stops
    * without the finger being lifted; other groups ignore leaving.
    */
   @Override
   public final void onLeave(byte group, byte code) {
      switch (group) {
         case 1: // in-game
            switch (code) {
               case 112: // left
                  addNextFlag(21);
                  break;
               case 113: // right
                  addNextFlag(22);
                  break;
               case 114: // up
                  addNextFlag(19);
                  break;
               case 115: // down
                  addNextFlag(20);
                  break;
               case 117: // reset
                  addNextFlag(23);
                  break;
            }
            break;
      }
   }

   // overlay for the scrolling menu
   @Override
   public final void onDraw(Painter g) {
      // Overlay over the scroll menu: the up and down arrows when more rows lie beyond the page,
      // then the two soft key labels along the bottom.
      g.setClip(0, 0, viewWidth, viewHeight);
      // check if the list can scroll to the top
      if (scrollMenu.firstRow > 1) {
         // The visible block is centered in the page by adding half the free height to originY.
         // Example: originY 20, pageHeight 400 and totalHeight 300 give top 70. setState repeats
         // this sum for the arrow hotspots, so both must change together.
         int top = scrollMenu.originY + (scrollMenu.pageHeight - scrollMenu.totalHeight >> 1);
         if (scrollMenu.hasTitle) {
            // A title item spans cells[0].align to cells[0].style; each of its lines adds a line
            // height, with rowSpacing between lines. Example: align 0 and style 1 add two line
            // heights and one rowSpacing.
            for (int row = scrollMenu.cells[0].align; row <= scrollMenu.cells[0].style; row++) {
               if (row != scrollMenu.cells[0].align) {
                  top += rowSpacing;
               }
               top += GameFont.lineHeight();
            }
            top = menuRowBigSpacing + top;
         }
         g.drawImage(image(69), viewWidth - textMargin, top, 12);
      }
      // check if the list can scroll to the bottom
      if (scrollMenu.lastRow < scrollMenu.columnCount - 3) {
         // The down arrow uses the same lastRow test that setState uses to enable the down
         // hotspot.
         g.drawImage(image(70), viewWidth - textMargin, viewHeight - (rowSpacing << 1) - GameFont.lineHeight()
               - menuRowSpacing, 36);
      }
      // The left label sits at the left margin and the right label at the right margin, both
      // menuRowSpacing above the bottom edge, over the soft key hotspots 119 and 120.
      g.drawString(scrollMenu.titleText.toString(), textMargin, viewHeight - menuRowSpacing, 33);
      g.drawString(scrollMenu.footerText.toString(), viewWidth - textMargin, viewHeight - menuRowSpacing, 36);
   }

   /**
    * Paints the current flow state and sub-state, then the images of the hotspots setState
    * registered, then the fade. State 0 shows only a fill because its loading runs in updateFrame.
    */
   public final void draw(Painter g) {
      g.setFont(textMetrics);
      switch (flow.getState()) {
         // initial loading
         case 0:
            g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
            break;
         // logo
         case 1:
            g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 0));
            g.drawImage(image(39), viewWidth >> 1, viewHeight >> 1, 18);
            break;
         // State 2 shows dialog layout 0, set up by onChange together with a 5000 ms timer.
         case 2:
            g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
            dialogPanel.draw(g);
            break;
         // loading screen with tips
         case 3:
            g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
            // Image 40 is loaded by onChange on entry to 3/0, before this screen is first drawn.
            g.drawImage(image(40), viewWidth >> 1, viewHeight >> 1, 18);
            // draw the text
            if (flow.getSubState() == 1 && labels != null && tipIndex < labels.length) {
               // onChange sets labels to null when this screen is left, and tipIndex is checked
               // against its length.
               g.drawString(labels[tipIndex], viewWidth >> 1, viewHeight - textMargin, 34);
            }
            break;
         // menus
         case 4:
            g.setClip(0, 0, viewWidth, viewHeight);
            // Menu pages 2 and 7, the ones opened from play, use the in-game background 51; page
            // 6, the first page after loading, uses a plain fill.
            switch (flow.getSubState()) {
               case 2:
               case 7:
                  g.drawImage(image(51), viewWidth >> 1, viewHeight >> 1, 18);
                  break;
               case 6:
                  g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
                  break;
               default:
                  g.drawImage(image(50), viewWidth >> 1, viewHeight >> 1, 18);
                  break;
            }
            // Only page 0 shows image 82; setState places the three footer link hotspots over it
            // from the same right and bottom edges.
            if (flow.getSubState() == 0) {
               g.drawImage(image(82), viewWidth - textMargin, viewHeight - rowSpacing, 36);
            }
            // menu widget
            scrollMenu.draw(g);
            break;
         // level selection
         case 5:
            g.drawImage(image(50), viewWidth >> 1, viewHeight >> 1, 18);
            levelSelector.draw(g);
            break;
         // level loading
         case 6:
            g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
            // Label 0 is also the text the state 3 tip labels are built from.
            g.drawString(loadLabel(0), viewWidth >> 1, viewHeight >> 1, 18);
            break;
         // in-game
         case 7:
            switch (flow.getSubState()) {
               // message dialog
               case 0:
                  // 7/0 shows the dialog that onChange lays out with text 3.
                  g.drawImage(image(51), viewWidth >> 1, viewHeight >> 1, 18);
                  dialogPanel.draw(g);
                  break;
               // level details
               case 1: {
                  // Level details: each row moves position down by a line height plus rowSpacing,
                  // or plus rowBigSpacing before and after the group of limits.
                  g.setClip(0, 0, viewWidth, viewHeight);
                  g.drawImage(image(51), viewWidth >> 1, viewHeight, 34);
                  g.drawImage(image(53), viewWidth >> 1, 0, 10);
                  int position = imageHeight(53) + rowSpacing;
                  // Levels are stored from 0 and shown from 1: selection 4 reads as level 5.
                  g.drawString(loadLabel(6) + " " + Integer.toString(selection + 1), viewWidth >> 1, position, 10);
                  position += GameFont.lineHeight() + rowBigSpacing;
                  g.drawString(loadLabel(7), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(timeLeft), viewWidth - statisticsTextMargin, position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(8), statisticsTextMargin, position, 9);
                  // The medal limits listed here are the same move counts updateFrame compares
                  // with board.getMoves() when the level is solved.
                  g.drawString(Integer.toString(goldMoves), viewWidth - statisticsTextMargin, position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(9), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(silverMoves), viewWidth - statisticsTextMargin, position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(10), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(bronzeMoves), viewWidth - statisticsTextMargin, position, 12);
                  position += GameFont.lineHeight() + rowBigSpacing;
                  g.drawString(loadLabel(11) + " " + totalScore, viewWidth >> 1, position, 10);
                  // The bottom prompt sits one line plus rowSpacing above the lower edge, the same
                  // place used by the other result screens.
                  position = viewHeight - (GameFont.lineHeight() + rowSpacing);
                  g.drawString(loadLabel(13), viewWidth >> 1, position, 10);
                  break;
               }
               // main game
               case 2:
                  drawBoard(g);
                  break;
               // level solved
               case 3: {
                  g.setClip(0, 0, viewWidth, viewHeight);
                  g.drawImage(image(51), viewWidth >> 1, viewHeight, 34);
                  g.drawImage(image(54), viewWidth >> 1, 0, 10);
                  int msgY = imageHeight(54) + rowSpacing;
                  int position = viewHeight - (GameFont.lineHeight() + rowSpacing);
                  // subState 0 is set by onChange only when the moves are within bronzeMoves, and
                  // shows the medal. Any other value shows the score breakdown.
                  if (subState == 0) {
                     // Tiers are tested gold first, so a move count within goldMoves shows gold
                     // even though it is also within the silver and bronze limits. The point
                     // figures 600, 350 and 150 are drawn as text only.
                     if (board.getMoves() <= goldMoves) { // gold achievement
                        g.drawString(loadLabel(14), viewWidth >> 1, msgY, 10);
                        int labelY = msgY + (GameFont.lineHeight() + rowBigSpacing);
                        g.drawString(loadLabel(17), viewWidth >> 1, labelY, 10);
                        clearBuffer(statusText);
                        statusText.append(Integer.toString(600) + " " + loadLabel(12));
                        // Centers the icon and the text together in half of what is left of
                        // viewWidth. Example: width 480, icon 40 and text 120 give iconX 160 and
                        // textX 200.
                        int iconX = viewWidth - (imageWidth(47) + textMetrics.stringWidth(statusText.toString())) >> 1;
                        g.setClip(0, 0, viewWidth, viewHeight);
                        // The icon row sits halfway between the label and the bottom prompt.
                        // Example: labelY 200 and position 760 give 480.
                        int iconY = labelY + position >> 1;
                        g.drawImage(image(47), iconX, iconY, 17);
                        int textX = iconX + imageWidth(47);
                        g.drawString(statusText.toString(), textX, iconY, 17);
                     } else if (board.getMoves() <= silverMoves) { // silver achievement
                        g.drawString(loadLabel(15), viewWidth >> 1, msgY, 10);
                        int labelY = msgY + (GameFont.lineHeight() + rowBigSpacing);
                        g.drawString(loadLabel(18), viewWidth >> 1, labelY, 10);
                        clearBuffer(statusText);
                        statusText.append(Integer.toString(350) + " " + loadLabel(12));
                        int iconX = viewWidth - (imageWidth(48) + textMetrics.stringWidth(statusText.toString())) >> 1;
                        int iconY = labelY + position >> 1;
                        g.setClip(0, 0, viewWidth, viewHeight);
                        g.drawImage(image(48), iconX, iconY, 17);
                        int textX = iconX + imageWidth(48);
                        g.drawString(statusText.toString(), textX, iconY, 17);
                     } else if (board.getMoves() <= bronzeMoves) { // bronze achievement
                        g.drawString(loadLabel(16), viewWidth >> 1, msgY, 10);
                        int labelY = msgY + (GameFont.lineHeight() + rowBigSpacing);
                        g.drawString(loadLabel(19), viewWidth >> 1, labelY, 10);
                        clearBuffer(statusText);
                        statusText.append(Integer.toString(150) + " " + loadLabel(12));
                        int iconX = viewWidth - (imageWidth(49) + textMetrics.stringWidth(statusText.toString())) >> 1;
                        int iconY = labelY + position >> 1;
                        g.setClip(0, 0, viewWidth, viewHeight);
                        g.drawImage(image(49), iconX, iconY, 17);
                        int textX = iconX + imageWidth(49);
                        g.drawString(statusText.toString(), textX, iconY, 17);
                     }
                     // This break leaves case 3, so the medal screen skips the score breakdown
                     // below.
                     g.drawString(loadLabel(13), viewWidth >> 1, position, 10);
                     break;
                  }
                  // The breakdown fields are zeroed in updateFrame 7/3 sub-state 0 just before
                  // levelScore is taken from computeScore.
                  g.drawString(loadLabel(20), viewWidth >> 1, msgY, 10);
                  msgY = msgY + GameFont.lineHeight() + rowBigSpacing;
                  g.drawString(loadLabel(21) + " " + board.getMoves() + "  " + loadLabel(22) + " " + timeLeft,
                        viewWidth >> 1, msgY, 10);
                  msgY += GameFont.lineHeight() + rowBigSpacing;
                  g.drawString(loadLabel(23), statisticsTextMargin, msgY, 9);
                  g.drawString(Integer.toString(medalBonus), viewWidth - statisticsTextMargin, msgY, 12);
                  msgY += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(24), statisticsTextMargin, msgY, 9);
                  g.drawString(Integer.toString(timeBonus), viewWidth - statisticsTextMargin, msgY, 12);
                  msgY += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(25), statisticsTextMargin, msgY, 9);
                  g.drawString(Integer.toString(movesBonus), viewWidth - statisticsTextMargin, msgY, 12);
                  msgY += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(26), statisticsTextMargin, msgY, 9);
                  g.drawString(Integer.toString(levelScore), viewWidth - statisticsTextMargin, msgY, 12);
                  msgY += GameFont.lineHeight() + rowBigSpacing;
                  g.drawString(loadLabel(11) + " " + totalScore, viewWidth >> 1, msgY, 10);
                  position = viewHeight - (GameFont.lineHeight() + rowSpacing);
                  g.drawString(loadLabel(13), viewWidth >> 1, position, 10);
                  break;
               }
               // game over
               case 4:
               case 5: {
                  g.setClip(0, 0, viewWidth, viewHeight);
                  g.drawImage(image(51), viewWidth >> 1, viewHeight, 34);
                  g.drawImage(image(52), viewWidth >> 1, 0, 10);
                  // dialogPanel.draw returns a y position; the medal counts start rowBigSpacing
                  // below it.
                  int position = dialogPanel.draw(g) + rowBigSpacing;
                  g.drawString(loadLabel(8), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(goldCount) + " " + loadLabel(27), viewWidth - statisticsTextMargin,
                        position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(9), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(silverCount) + " " + loadLabel(27), viewWidth - statisticsTextMargin,
                        position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(loadLabel(10), statisticsTextMargin, position, 9);
                  g.drawString(Integer.toString(bronzeCount) + " " + loadLabel(27), viewWidth - statisticsTextMargin,
                        position, 12);
                  position += GameFont.lineHeight() + rowSpacing;
                  g.drawString(strings[11] + " " + totalScore, viewWidth >> 1, position, 10);
                  position = viewHeight - (GameFont.lineHeight() + rowSpacing);
                  g.drawString(loadLabel(13), viewWidth >> 1, position, 10);
                  break;
               }
               // level loading
               case 6:
                  // 7/6 is passed through while the next level loads in updateFrame, so it shows
                  // the same loading label as state 6.
                  g.fillRect(0, 0, viewWidth, viewHeight, paint((byte) 1));
                  g.drawString(loadLabel(0), viewWidth >> 1, viewHeight >> 1, 18);
                  break;
            }
            break;
         case 8:
            g.drawImage(image(50), viewWidth >> 1, viewHeight >> 1, 18);
            // draw the panel
            dialogPanel.draw(g);
            break;
         case 9:
            g.drawImage(image(50), viewWidth >> 1, viewHeight >> 1, 18);
            switch (flow.getSubState()) {
               case 0:
               case 1:
                  // Name entry 9/0 and 9/1 are drawn by history; 9/2 and 9/3 are its error
                  // dialogs.
                  history.draw(g);
                  break;
               case 2:
               case 3:
                  dialogPanel.draw(g);
                  break;
            }
            break;
         // server connection
         case 10:
            g.drawImage(image(50), viewWidth >> 1, viewHeight >> 1, 18);
            // Shown while updateFrame waits on analytics.send in state 10.
            g.drawString(loadLabel(1), viewWidth >> 1, viewHeight >> 1, 18);
            break;
      }
      if (buttons.hotspots != null) {
         // draw buttons
         g.setClip(0, 0, viewWidth, viewHeight);
         // Slots are drawn in array order after the screen, so button images cover it.
         for (int i = 0; i < buttons.hotspots.length; i++) {
            // Slots with code -1 were cleared by setState and are skipped.
            if (buttons.hotspots[i] != null && buttons.hotspots[i].code != -1) {
               // Known codes get a pressed image while hovered and a normal image otherwise.
               switch (buttons.hotspots[i].code) {
                  case 112: // in-game left
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(60), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(59), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 113: // in-game right
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(62), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(61), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 114: // in-game up
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(56), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(55), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 115: // in-game down
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(58), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(57), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 116: // in-game options
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(64), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(63), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 117: // in-game reset
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(66), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(65), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 118: // in-game exit
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(68), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        g.drawImage(image(67), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     }
                     break;
                  case 123: // level left
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(78), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        // The level selector's page arrows are drawn only while enabled or
                        // hovered, so a disabled arrow leaves no image.
                        if (buttons.hotspots[i].enabled) {
                           g.drawImage(image(77), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                        }
                     }
                     break;
                  case 124: // level right
                     if (buttons.hotspots[i].hovered) {
                        g.drawImage(image(80), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                     } else {
                        if (buttons.hotspots[i].enabled) {
                           g.drawImage(image(79), buttons.hotspots[i].left, buttons.hotspots[i].top, 9);
                        }
                     }
                     break;
                  default:
                     // Other hotspots get a highlight rectangle while hovered, except in group 4,
                     // whose single area covers the whole screen.
                     if (buttons.currentGroup != 4 && buttons.hotspots[i].hovered) {
                        g.fillRect(buttons.hotspots[i].left, buttons.hotspots[i].top, buttons.hotspots[i].right
                              - buttons.hotspots[i].left, buttons.hotspots[i].bottom - buttons.hotspots[i].top,
                              paint((byte) 6));
                     }
                     break;
               }
            }
         }
      }
      // draw any transient effects ie. fading
      if (flow.getFade() >= 0) {
         // getFade gives an index into alphaPaints, or a negative value when no fade runs; the
         // fade covers everything drawn above, buttons included.
         g.fillRect(0, 0, viewWidth, viewHeight, alphaPaints[flow.getFade()]);
      }
   }

   /**
    * Draws in this order: the floor outside the map, the map cells, the hint marker, the boxes,
    * board.draw, the marker cells and the counters. Each layer covers the ones before it.
    */
   private void drawBoard(Painter g) {
      g.setClip(0, 0, viewWidth, viewHeight);
      // the floor pattern outside of the map starts left of and above the map
      int startX;
      // The outside floor is laid in whole-tile steps that line up with the map's left edge.
      // Example: offsetX 50 and tileWidth 32 give cols 1, remainder 18, fullCols 2 and startX -14.
      // Tiles then sit at -14, 18 and 50, so one starts exactly on the map edge.
      if (offsetX > 0) {
         int cols = offsetX / tileWidth;
         int fullCols = offsetX % tileWidth > 0 ? cols + 1 : cols;
         startX = offsetX - fullCols * tileWidth;
      } else {
         startX = offsetX;
      }
      int startY;
      if (offsetY > 0) {
         int rows = offsetY / tileHeight;
         int fullRows = offsetY % tileHeight > 0 ? rows + 1 : rows;
         startY = offsetY - fullRows * tileHeight;
      } else {
         startY = offsetY;
      }
      int mapLeft = offsetX;
      int mapTop = offsetY;
      int mapRight = tileWidth * mapColumns + mapLeft;
      int mapBottom = tileHeight * mapRows + mapTop;
      // Fills the view with floor image 34 but skips each tile lying fully inside the map
      // rectangle; tiles that cross the map edge are drawn and then covered by the map cells.
      for (; startY < viewHeight; startY += tileHeight) {
         for (int x = startX; x < viewWidth; x += tileWidth) {
            if (x < mapLeft || startY < mapTop || tileWidth + x > mapRight || tileHeight + startY > mapBottom) {
               g.drawImage(image(34), x, startY, 9);
            }
         }
      }
      int firstCol;
      if (wideMap) {
         // With a scrolled map and a negative offsetX, this is the first column that reaches the
         // screen. Example: offsetX -70 with tileWidth 32 gives column 2, whose left edge is at -6.
         firstCol = Math.abs(offsetX) / tileWidth;
      } else {
         firstCol = 0;
      }
      int firstRow;
      if (tallMap) {
         firstRow = Math.abs(offsetY) / tileHeight;
      } else {
         firstRow = 0;
      }
      // rowIndex is the flat index of the first visible row's leftmost cell and steps by
      // mapColumns per row. Example: 12 columns and firstRow 3 give 36.
      int rowIndex = mapColumns * firstRow;
      // tileY is that row's screen position, negative when the row is partly above the view.
      int tileY = firstRow * tileHeight + offsetY;
      int drawnRows = 0;
      // Two extra rows and columns cover partly visible cells at both edges. The map size stops
      // both loops at the last row and column.
      while (drawnRows < visibleRows + 2 && rowIndex < mapColumns * mapRows) {
         int tileX = offsetX + tileWidth * firstCol;
         int col = firstCol;
         while (col < visibleCols + firstCol + 2 && col < mapColumns) {
            int index = rowIndex + col;
            // Cells 15 and 16 have fixed images. Any other value is first mapped from 35..51 down
            // to 1..17, then drawn as image(value + 2). Example: cell 35 becomes 1 and draws image
            // 3; cell 5 draws image 7.
            if (cells[index] == 15) {
               g.drawImage(image(13), tileX, tileY, 9);
            } else if (cells[index] == 16) {
               g.drawImage(image(3), tileX, tileY, 9);
            } else {
               int tile = cells[index];
               switch (tile) {
                  case 35:
                     tile = 1;
                     break;
                  case 36:
                     tile = 2;
                     break;
                  case 37:
                     tile = 3;
                     break;
                  case 38:
                     tile = 4;
                     break;
                  case 39:
                     tile = 5;
                     break;
                  case 40:
                     tile = 6;
                     break;
                  case 41:
                     tile = 7;
                     break;
                  case 42:
                     tile = 8;
                     break;
                  case 43:
                     tile = 9;
                     break;
                  case 44:
                     tile = 10;
                     break;
                  case 45:
                     tile = 11;
                     break;
                  case 46:
                     tile = 12;
                     break;
                  case 47:
                     tile = 13;
                     break;
                  case 48:
                     tile = 14;
                     break;
                  case 49:
                     tile = 15;
                     break;
                  case 50:
                     tile = 16;
                     break;
                  case 51:
                     tile = 17;
                     break;
                  default:
                     break;
               }
               tile += 3;
               g.drawImage(image(tile - 1), tileX, tileY, 9);
            }
            col++;
            tileX += tileWidth;
         }
         drawnRows++;
         rowIndex += mapColumns;
         tileY += tileHeight;
      }
      // The marker covers the cell it marks; selector.currentValue() gives the image index drawn
      // for it.
      if (selector.column != -1 && selector.row != -1) {
         g.drawImage(image(selector.currentValue()), offsetX + selector.column * tileWidth, offsetY + selector.row
               * tileHeight, 9);
      }
      g.setClip(0, 0, viewWidth, viewHeight);
      // draw the boxes row by row, from the top row downwards
      boolean searching = true;
      // Example: boxes in rows 4, 2 and 4 on a 10-row map. The pass for row 0 draws nothing and
      // finds 2; row 2 draws one box and finds 4; row 4 draws two and leaves nextRow at 10; row 10
      // finds nothing new and stops.
      int currentRow = 0;
      while (searching) {
         // mapRows serves as the "no further row" value. Each pass draws the boxes in
         // currentRow and records the smallest row below it. When none is found, currentRow takes
         // that value, the next pass finds nothing new, and the loop ends.
         int nextRow = mapRows;
         for (int i = 0; i < boxCount; i++) {
            if (boxes[i].row == currentRow) {
               Walker walker = boxes[i];
               int left = offsetX;
               int top = offsetY;
               // The screen position is cell times size, plus the box's sliding offset, plus the
               // map offset; boxOffsetY shifts every box by the same vertical amount.
               walker.screenX = walker.col * walker.width + walker.offsetX + left;
               walker.screenY = walker.row * walker.height + walker.offsetY + top + boxOffsetY;
               // On a map that fits the screen every box is drawn; on a scrolled map only boxes
               // within about one cell of the visible window are.
               if (!tallMap && !wideMap) {
                  if (walker.state == 0) {
                     g.drawImage(image(44), walker.screenX, walker.screenY, 9);
                  } else {
                     g.drawImage(image(45), walker.screenX, walker.screenY, 9);
                  }
               } else {
                  // viewLeft rounds the map offset to whole cells, as drawBoard does for firstCol.
                  // Example: left -70 and width 32 give -70 + 64 = -6.
                  int viewLeft = left + Math.abs(left) / walker.width * walker.width;
                  int viewTop = top + Math.abs(top) / walker.height * walker.height;
                  if (walker.screenX + walker.width * 2 > viewLeft
                        && walker.screenX - walker.width < viewLeft + walker.viewWidth
                        && walker.screenY + walker.height * 2 > viewTop
                        && walker.screenY - walker.height < viewTop + walker.viewHeight) {
                     if (walker.state == 0) {
                        g.drawImage(image(44), walker.screenX, walker.screenY, 9);
                     } else {
                        g.drawImage(image(45), walker.screenX, walker.screenY, 9);
                     }
                  }
               }
            }
            if (boxes[i].row > currentRow && boxes[i].row < nextRow) {
               nextRow = boxes[i].row;
            }
         }
         if (currentRow == nextRow) {
            searching = false;
            continue;
         }
         currentRow = nextRow;
      }
      // board draws after the boxes; the wall markers and counters come last and cover it.
      board.draw(g, this, offsetX, offsetY);
      if (wallIndices != null) {
         g.setClip(0, 0, viewWidth, viewHeight);
         for (int i = 0; i < wallIndices.length; i++) {
            // wallIndices hold flat indexes, row * mapColumns + column. With 10 columns, index 23
            // is column 3 of row 2.
            int x = offsetX + (wallIndices[i] & 255) % mapColumns * tileWidth;
            // & 255 reads each stored value as 0 to 255, so a byte of -1 counts as index 255.
            int y = offsetY + (wallIndices[i] & 255) / mapColumns * tileHeight;
            g.drawImage(image(46), x, y, 9);
         }
      }
      // The counter beside the time icon shows timeLeft, which updateFrame counts down once per
      // second during play.
      g.drawString(Integer.toString(board.getMoves()), movesIconX + imageWidth(43) + ingameIconsMargin, movesIconY
            + (imageHeight(43) >> 1), 17);
      g.drawString(Integer.toString(timeLeft), timeIconX + imageWidth(42) + ingameIconsMargin, timeIconY
            + (imageHeight(42) >> 1), 17);
      g.setClip(0, 0, viewWidth, viewHeight);
      g.drawImage(image(43), movesIconX, movesIconY, 9);
      g.drawImage(image(42), timeIconX, timeIconY, 9);
      // gameState 0 shows label 3 during the start countdown, 2 shows label 4 after time runs out
      // and 3 shows label 5 after solving; play (1) and the delay (-1) show none.
      switch (gameState) {
         case 0: {
            int width = textMetrics.stringWidth(loadLabel(3));
            int height = GameFont.lineHeight();
            int x = viewWidth - width >> 1;
            // The panel is centered horizontally and placed a little above the middle. Example:
            // viewHeight 800, line height 30 and tileHeight 32 give y 369.
            int y = viewHeight - GameFont.lineHeight() - tileHeight >> 1;
            g.drawPanel(x, y, width, height, paint((byte) 3), paint((byte) 4));
            g.drawString(loadLabel(3), x, y, 9);
            break;
         }
         case 2: {
            int width = textMetrics.stringWidth(loadLabel(4));
            int height = GameFont.lineHeight();
            int x = viewWidth - width >> 1;
            int y = viewHeight - GameFont.lineHeight() - tileHeight >> 1;
            g.drawPanel(x, y, width, height, paint((byte) 3), paint((byte) 4));
            g.drawString(loadLabel(4), x, y, 9);
            break;
         }
         case 3: {
            int width = textMetrics.stringWidth(loadLabel(5));
            int height = GameFont.lineHeight();
            int x = viewWidth - width >> 1;
            int y = viewHeight - GameFont.lineHeight() - tileHeight >> 1;
            g.drawPanel(x, y, width, height, paint((byte) 3), paint((byte) 4));
            g.drawString(loadLabel(5), x, y, 9);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Runs once per frame. The first block turns the input queued since the previous frame into
    * this frame's view of it. queuedPresses collects presses from addPendingFlag, and framePresses
    * holds this frame's presses. heldKeys is the set of keys held down, queuedReleases the releases
    * queued by addNextFlag, and frameReleases this frame's releases.
    */
   public final void updateFrame() {
      // migrate flags (will happen always)
      framePresses = queuedPresses;
      heldKeys |= framePresses;
      queuedPresses = 0;
      frameReleases = queuedReleases;
      // Example: UP pressed and released between two frames gives framePresses 0x80000001 for this
      // frame, while heldKeys ends without bit 1. The player takes one step and stops.
      heldKeys &= ~(frameReleases);
      queuedReleases = 0;

      // process any state logic once the flow is not changing
      if (flow.isIdle()) {
         // State logic runs only while flow.isIdle(); a press migrated during a transition is
         // replaced on the next frame, so hasFrameFlag never sees it.
         if (pauseRequested) {
            // A pause request acts only during play, 7/2, where it stops the game timer and opens
            // menu page 2 without a fade. It is cleared in any state, so an old request cannot
            // fire later.
            if (flow.getState() == 7 && flow.getSubState() == 2) {
               GameTimer.pause();
               flow.changeTo((byte) 4, (byte) 2, false);
            }
            pauseRequested = false;
         } else if (resumeRequested) {
            if (musicResumePending) {
               // Music resumes unless the current screen is menu page 2 or 7, the pages opened
               // from play; for those, onChange resumes sound when 7/2 is entered again.
               if (flow.getState() != 4 || flow.getSubState() != 2 && flow.getSubState() != 7) {
                  sound.resume();
               }
               musicResumePending = false;
            }
            resumeRequested = false;
         }

         switch (flow.getState()) {
            case 0: { // initial loading
               // State 0 loads what the first screens need in a single frame, then opens menu page
               // 6.
               loadGame();
               loadString(0);
               loadString(54);
               loadString(36);
               loadString(37);
               loadString(55);
               // build the loading labels, each with a different capital letter
               int dot = loadLabel(0).indexOf('.');
               // One tip label per character before the first '.', or per character when there is
               // none; each copy capitalizes a different character. Example: "load.." gives 4
               // labels, "Load..", "lOad..", "loAd.." and "loaD..". An empty text gives none, and
               // draw then shows no tip.
               labels = new String[dot == -1 ? loadLabel(0).length() : dot];
               for (int i = 0; i < labels.length; i++) {
                  labels[i] = "";
                  char[] chars = loadLabel(0).toCharArray();
                  for (int j = 0; j < chars.length; j++) {
                     if (i == j) {
                        labels[i] += Character.toUpperCase(chars[j]);
                     } else {
                        labels[i] += Character.toLowerCase(chars[j]);
                     }
                  }
               }
               loadImage(0);
               loadImage(1);
               loadImage(2);
               loadImage(39);

               // The font line height is refreshed before any layout below uses
               // GameFont.lineHeight().
               textMetrics.updateLineHeight();

               // dialog setup
               dialogPanel.setLayout(dialogSubset, viewWidth);

               // Only the first part of the menus is loaded now; menuComplement is added in the
               // state 3 loading steps.
               scrollMenu.load(GameData.menuSubset, viewWidth, viewHeight);

               flow.changeTo((byte) 4, (byte) 6, true);
               break;
            }
            case 1:
               // State 1 ends after the 3000 ms started by onChange or at any key press, since
               // keyMask puts bit 31 in every mask. Both paths reset the timer before the next
               // wait begins.
               if (GameTimer.isDone()) {
                  GameTimer.reset();
                  flow.change((byte) 2, true);
               } else if (hasFrameFlag(0x80000000)) {
                  // user has pressed a button
                  GameTimer.reset();
                  flow.change((byte) 2, true);
               }
               break;
            case 2:
               // State 2 uses the 5000 ms started by onChange the same way.
               if (GameTimer.isDone()) {
                  GameTimer.reset();
                  flow.changeTo((byte) 3, (byte) 0, true);
               } else if (hasFrameFlag(0x80000000)) {
                  // user has pressed a button
                  GameTimer.reset();
                  flow.changeTo((byte) 3, (byte) 0, true);
               }
               break;
            case 3:
               // After sub-state 0 the tip advances once per frame and wraps to 0. Example: with 4
               // labels the index runs 0, 1, 2, 3, 0.
               if (flow.getSubState() != 0) {
                  tipIndex++;
                  // check the range
                  if (tipIndex > labels.length - 1) {
                     tipIndex = 0;
                  }
               }
               switch (flow.getSubState()) {
                  case 0:
                     // The 500 ms from onChange 3/0 gives image 40 time to show; the switch to 3/1
                     // has no fade, and onChange then starts a 5000 ms timer.
                     if (GameTimer.isDone()) {
                        GameTimer.reset();
                        // swap to loading mode
                        subState = 0;
                        flow.changeTo((byte) 3, (byte) 1, false);
                     }
                     break;
                  case 1: // loading in stages
                     // Loading is split into steps, one per frame, so the screen keeps redrawing
                     // between them.
                     switch (subState) {
                        case 0:
                           scrollMenu.reset();
                           dialogPanel.reset();
                           subState = 1;
                           break;
                        case 1:
                           // isTitleComplete and then isStatusComplete are polled each frame until
                           // they return true.
                           if (isTitleComplete()) {
                              subState = 2;
                           }
                           break;
                        case 2:
                           if (isStatusComplete()) {
                              subState = 3;
                           }
                           break;
                        case 3:
                           // Named placeholders in labels 61 and 65 are filled: the version text
                           // and the level count 100, while the two extra placeholders become
                           // empty.
                           replaceText((byte) 61, "GAME_VERSION", getAppVersion());
                           replaceText((byte) 61, "ADDITIONAL_TEXT_1", "");
                           replaceText((byte) 61, "ADDITIONAL_TEXT_2", "");
                           replaceText((byte) 65, "NUMBER_OF_LEVELS", Integer.toString(100));

                           scrollMenu.load(GameData.menuComplement, viewWidth, viewHeight);
                           // The level selector is laid out here, before state 5 can first show
                           // it.
                           levelSelector.layout();

                           // dialog setup
                           dialogPanel.setLayout(dialogOrder, viewWidth - (textMargin + imageWidth(69) + (textMargin << 1)));

                           // Example: a width of 480 with 32-pixel cells gives 15 visible columns
                           // and a scrollMarginColumns of 5.
                           visibleCols = viewWidth / tileWidth;
                           visibleRows = viewHeight / tileHeight;
                           // The scroll margins are a third of the visible cells in each
                           // direction.
                           scrollMarginColumns = visibleCols / 3;
                           scrollMarginRows = visibleRows / 3;
                           movesIconX = ingameIconsMargin;
                           movesIconY = ingameIconsMargin;
                           timeIconX = ingameIconsMargin;
                           // The moves icon sits at the top left and the time icon one margin
                           // below it; options is at the top right, reset below options and exit
                           // to the left of options.
                           timeIconY = imageHeight(43) + (ingameIconsMargin << 1);
                           optionsButtonX = viewWidth - imageWidth(63) - ingameIconsMargin;
                           optionsButtonY = ingameIconsMargin;
                           resetButtonX = viewWidth - imageWidth(65) - ingameIconsMargin;
                           resetButtonY = optionsButtonY + imageHeight(63) + ingameIconsMargin;
                           exitButtonX = optionsButtonX - ingameIconsMargin - imageWidth(67);
                           exitButtonY = ingameIconsMargin;
                           subState = 4;
                           break;
                        case 4:
                           // Sub-state 4 waits for the 5000 ms timer from onChange 3/1, so the tip
                           // screen stays up at least that long even when loading finished sooner.
                           if (GameTimer.isDone()) {
                              flow.changeTo((byte) 4, (byte) 0, true);
                           }
                           break;
                     }
                     break;
               }
               break;
            case 4:
               // menus
               if (hasFrameFlag(0x20)) {
                  // MENU, 0x20, on page 0 opens page 3; on other pages the press is dropped and
                  // handleInput is skipped for this frame.
                  if (flow.getSubState() == 0) {
                     flow.changeTo((byte) 4, (byte) 3, true);
                  }
               } else {
                  // update the scroll menu, and handle instructions from it
                  scrollMenu.handleInput(this);
               }
               break;
            case 5:
               // level selection
               levelChoice = levelSelector.pollInput();
               // see if an item was selected:
               if (levelChoice >= 0) {
                  // Choices above 100 are capped at 100; -1 means back to the menu, and other
                  // negative values keep the selector open.
                  startLevel(levelChoice > 100 ? 100 : levelChoice, false);
               } else {
                  // back to menu selected:
                  if (levelChoice == -1) {
                     flow.changeTo((byte) 4, (byte) 0, true);
                  }
               }
               break;
            case 6:
               // load in the level requested from the menu
               if (!levelLoaded) {
                  // levelLoaded marks the selected level as loaded, so a second pass through this state
                  // does not load it again.
                  loadLevel(selection);
                  levelLoaded = true;
               }
               // finished is cleared so an exit pressed during the previous level cannot end the
               // new one.
               finished = false;
               subState = 0;
               // gameState 0 set here is replaced by -1 when onChange enters 7/2.
               gameState = 0;
               // reset the scores
               if (!keepScore) {
                  // keepScore false, a fresh start from startLevel, resets the totals. keepScore true
                  // keeps them and subtracts a retry charge.
                  totalScore = 0;
                  bronzeCount = 0;
                  silverCount = 0;
                  goldCount = 0;
               } else {
                  // a retried level costs 150 points for each level number
                  totalScore -= (int) (9830400L * (selection + 1 << 16) >> 16 >> 16);
                  // Example: selection 2 gives (150 × 65536) × (3 × 65536) shifted right by 32,
                  // which is 450; a total of 300 would then clamp to 0.
                  if (totalScore < 0) {
                     totalScore = 0;
                  }
               }
               // check if a hint must be shown
               if (hintDialogPending) {
                  // The hint dialog 7/0 comes before the level details only when the menu set
                  // hintDialogPending.
                  hintDialogPending = false;
                  subState = 0;
                  flow.changeTo((byte) 7, (byte) 0, true);
               } else {
                  // Without a pending hint the level details 7/1 come first, and a key press there
                  // starts play.
                  flow.changeTo((byte) 7, (byte) 1, true);
               }
               break;
            case 7:
               // in-game mode
               switch (flow.getSubState()) {
                  case 0:
                     // The hint dialog closes only on CENTER, 16, not on other keys.
                     if (hasFrameFlag(0x00000010)) {
                        flow.changeTo((byte) 7, (byte) 1, true);
                     }
                     break;
                  case 1:
                     // level details
                     if (hasFrameFlag(0x80000000)) {
                        flow.changeTo((byte) 7, (byte) 2, true);
                     }
                     break;
                  case 2:
                     // check if back or menu was pressed
                     if (hasFrameFlag(0x60)) {
                        // 0x60 is BACK (64) or MENU (32); the options button queues MENU.
                        flow.changeTo((byte) 4, (byte) 2, true);
                        break;
                     }
                     // check if exit was clicked
                     if (finished) {
                        finished = false;
                        flow.changeTo((byte) 4, (byte) 7, true);
                        break;
                     }
                     // updateBoxStates runs on every frame of 7/2 that gets this far, before the
                     // game state checks, the countdown included.
                     updateBoxStates();

                     // game states
                     switch (gameState) {
                        // gameState runs -1 (the 500 ms delay started by onChange), 0 (a 3 s wait
                        // showing label 3), 1 (play), 2 (time up) and 3 (solved).
                        case -1:
                           // gameState -1 ends after the 500 ms from onChange, and a 3000 ms
                           // countdown starts for gameState 0.
                           if (GameTimer.isDone()) {
                              GameTimer.reset();
                              gameState++;
                              GameTimer.start(3000);
                           }
                           break;
                        case 0:
                           if (GameTimer.isDone()) {
                              GameTimer.reset();
                              // Keys pressed during the countdown are dropped, and startTime and
                              // pauseTime both start from the first moment of play.
                              clearFrameFlags();

                              startTime = pauseTime = System.currentTimeMillis();

                              gameState++;

                              sound.play((byte) 1);
                           }
                           break;
                        case 1:
                           // read the direction from the keys
                           if (hasFrameFlag(16)) {
                              // One action per frame, in priority order: CENTER, then up, down,
                              // left and right. hasFrameFlag catches a tap already released within
                              // the frame, hasFlag a key still held. Key bits map to moveDirection
                              // as up 1 to 8, down 2 to 4, left 8 to 1 and right 4 to 2.
                              actionMode = 1;
                              actionPressed = 1;
                              pendingMove = 1;
                           } else if (hasFrameFlag(1) || hasFlag(1)) {
                              moveDirection = 8;
                              pendingMove = 1;
                           } else if (hasFrameFlag(2) || hasFlag(2)) {
                              moveDirection = 4;
                              pendingMove = 1;
                           } else if (hasFrameFlag(8) || hasFlag(8)) {
                              moveDirection = 1;
                              pendingMove = 1;
                           } else if (hasFrameFlag(4) || hasFlag(4)) {
                              moveDirection = 2;
                              pendingMove = 1;
                           } else {
                              // With no key both actionMode and moveDirection are cleared;
                              // actionPressed keeps its value.
                              actionMode = 0;
                              moveDirection = 0;
                           }

                           // show a hint after ten seconds without one
                           if (hintHidden && selector.column == -1 && selector.row == -1
                                 && System.currentTimeMillis() - startTime > 10000L) {
                              // hintHidden here means no hint marker is showing; it is false
                              // while one is up. Ten seconds after startTime a random free cell is
                              // marked. If that cell is the player's own, suggestMove picks a step
                              // instead, and a -1 from it restarts the wait.
                              byte[] cell = randomFreeCell();
                              byte moveCol = cell[0];
                              byte moveRow = cell[1];
                              if (moveCol == board.getColumn() && moveRow == board.getRow()) {
                                 byte suggestion = suggestMove();
                                 if (suggestion == -1) {
                                    // reset the timer
                                    startTime = System.currentTimeMillis();
                                 } else {
                                    hintsOn = true;
                                    // Suggestions 0 to 3 map to left, right, up and down. Setting
                                    // hintedStep makes the hinted step last a single frame; it is
                                    // cleared near the end of this case.
                                    switch (suggestion) {
                                       case 0:
                                          moveDirection = 1;
                                          pendingMove = 1;
                                          break;
                                       case 1:
                                          moveDirection = 2;
                                          pendingMove = 1;
                                          break;
                                       case 2:
                                          moveDirection = 8;
                                          pendingMove = 1;
                                          break;
                                       case 3:
                                          moveDirection = 4;
                                          pendingMove = 1;
                                          break;
                                    }
                                    hintedStep = true;
                                    selector.show(cell[0], cell[1]);
                                    hintHidden = false;
                                    elapsedTime = System.currentTimeMillis();
                                 }
                              } else {
                                 selector.show(cell[0], cell[1]);
                                 hintHidden = false;
                                 elapsedTime = System.currentTimeMillis();
                              }
                           }

                           // hide the hint after five seconds
                           if (!hintHidden && System.currentTimeMillis() - elapsedTime > 5000L) {
                              // Five seconds after a marker appears its sequence 2 starts;
                              // handleMovement removes the marker when that sequence ends and
                              // restarts startTime for the next ten-second wait.
                              selector.setSequence(2);
                              hintHidden = true;
                           }

                           // count the remaining time down each second
                           if (System.currentTimeMillis() - pauseTime > 1000L) {
                              // The clock restarts from the current time instead of adding 1000,
                              // so each tick lasts at least one second. timeLeft never drops below
                              // 0.
                              pauseTime = System.currentTimeMillis();
                              timeLeft--;
                              if (timeLeft < 0) {
                                 timeLeft = 0;
                              }
                           }

                           // time is up
                           if (timeLeft <= 0) {
                              // Running out of time sets gameState 2 and skips movement for this
                              // frame; sub-state 0 there starts a 4000 ms wait.
                              gameState++;
                              subState = 0;
                              sound.stopAll();
                              sound.play((byte) 5);
                              break;
                           }

                           // check for level solved
                           if (isSolved()) {
                              // Solving stops all sound, adds the level's score to the total and
                              // records a medal level in the progress.
                              sound.stopAll();
                              sound.play((byte) 4);

                              // Progress values are 5 for gold, 4 for silver and 3 otherwise, and
                              // bronzeCount grows only within bronzeMoves. Example: limits 10, 15
                              // and 20 with 18 moves give bronze and progress 3; 25 moves give no
                              // medal but still progress 3.
                              totalScore += computeScore();

                              // check for the gold achievement
                              if (board.getMoves() <= goldMoves) {
                                 goldCount++;
                                 setLevelProgress(selection, (byte) 5, false);
                              } else {
                                 // check for the silver achievement
                                 if (board.getMoves() <= silverMoves) {
                                    silverCount++;
                                    setLevelProgress(selection, (byte) 4, false);
                                 } else {
                                    // check for the bronze achievement
                                    if (board.getMoves() <= bronzeMoves) {
                                       bronzeCount++;
                                    }
                                    setLevelProgress(selection, (byte) 3, false);
                                 }
                              }

                              gameState = 3;
                              subState = 0;

                              // initialSelection tracks the furthest level reached, capped at 99;
                              // levelLoaded is cleared so 7/6 loads the next level, and the 4000
                              // ms wait in gameState 3 leads to 7/3.
                              int nextLevel = selection + 1;
                              if (nextLevel > initialSelection) {
                                 initialSelection = nextLevel;
                              }
                              levelLoaded = false;
                              if (initialSelection > 99) {
                                 initialSelection = 99;
                              }

                              GameTimer.start(4000);
                              break;
                           }
                           // handleMovement reads the moveDirection and actionMode set above;
                           // board.update follows it.
                           handleMovement();

                           board.update(this);

                           // slide the boxes back to their cells
                           for (int i = 0; i < boxCount; i++) {
                              // A moving box's offset shrinks toward 0 by step each frame:
                              // directions 0 and 2 count down from positive values, 1 and 3 up
                              // from negative ones. Example: offsetY 32 with step 8 takes four
                              // frames. At 0 the box is unlocked and stops.
                              final Walker walker = boxes[i];
                              // check if movement has started
                              if (walker.moving) {
                                 switch (walker.direction) {
                                    case 0:
                                       walker.offsetY -= step;

                                       if (walker.offsetY <= 0) {
                                          walker.offsetY = 0;
                                          walker.locked = false;
                                          walker.moving = false;
                                          walker.direction = 0;
                                       }
                                       break;
                                    case 1:
                                       walker.offsetY += step;

                                       if (walker.offsetY >= 0) {
                                          walker.offsetY = 0;
                                          walker.locked = false;
                                          walker.moving = false;
                                          walker.direction = 0;
                                       }
                                       break;
                                    case 2:
                                       walker.offsetX -= step;

                                       if (walker.offsetX <= 0) {
                                          walker.offsetX = 0;
                                          walker.locked = false;
                                          walker.moving = false;
                                          walker.direction = 0;
                                       }
                                       break;
                                    case 3:
                                       walker.offsetX += step;

                                       if (walker.offsetX >= 0) {
                                          walker.offsetX = 0;
                                          walker.locked = false;
                                          walker.moving = false;
                                          walker.direction = 0;
                                       }
                                       break;
                                 }
                              }
                           }
                           // pendingMove lasts a single frame; it is cleared here on each play
                           // frame that reaches this point.
                           pendingMove = 0;

                           // a hinted move lasts a single frame
                           if (hintedStep) {
                              actionMode = 0;
                              moveDirection = 0;
                              hintedStep = false;
                           }
                           break;
                        case 2:
                           // time is up
                           switch (subState) {
                              // Sub-state 0 starts a 4000 ms wait and returns from updateFrame;
                              // sub-state 1 advances to 2, and from 2 the timer is polled until
                              // 7/5 opens.
                              case 0:
                                 GameTimer.start(4000);
                                 subState++;
                                 return;
                              case 1:
                                 subState++;
                                 break;
                              case 2:
                                 break;
                              default:
                                 return;
                           }
                           if (GameTimer.isDone()) {
                              GameTimer.reset();
                              flow.changeTo((byte) 7, (byte) 5, true);
                           }
                           break;
                        case 3:
                           // level solved
                           if (GameTimer.isDone()) {
                              // The 4000 ms started on solving keeps the board on screen before
                              // the results 7/3.
                              GameTimer.reset();
                              flow.changeTo((byte) 7, (byte) 3, true);
                           }
                           break;
                     }
                     break;
                  case 3:
                     // level results
                     switch (subState) {
                        // onChange enters 7/3 with sub-state 0 when a medal was earned and 1
                        // otherwise. Sub-state 0 waits for a key and prepares the breakdown; 1
                        // goes to 2, or to 3 for the last level; 2 and 3 wait for a key and open
                        // the next level 7/6 or game over 7/4.
                        case 0:
                           if (hasFrameFlag(0x80000000)) {
                              movesBonus = 0;
                              medalBonus = 0;
                              timeBonus = 0;
                              levelScore = computeScore();
                              subState++;
                           }
                           break;
                        case 1:
                           // the last level skips the next level step
                           if (selection >= 99) {
                              subState++;
                           }
                           subState++;
                           break;
                        case 2:
                           if (hasFrameFlag(0x80000000)) {
                              sound.stop((byte) 4);
                              flow.changeTo((byte) 7, (byte) 6, true);
                           }
                           break;
                        case 3:
                           if (hasFrameFlag(0x80000000)) {
                              flow.changeTo((byte) 7, (byte) 4, true);
                           }
                           break;
                     }
                     break;
                  case 4:
                  case 5:
                     // game over
                     if (hasFrameFlag(0x80000000)) {
                        // Any key ends game over; a positive total offers submission on page 4,
                        // otherwise the main menu opens.
                        sound.stopAll();
                        if (totalScore > 0) {
                           flow.changeTo((byte) 4, (byte) 4, true);
                        } else {
                           flow.changeTo((byte) 4, (byte) 0, true);
                        }
                     }
                     break;
                  case 6:
                     // use the next level
                     selection++;

                     // selection was advanced just above, and levelLoaded was cleared when the level was
                     // solved, so the next level loads once here.
                     if (!levelLoaded) {
                        loadLevel(selection);
                        levelLoaded = true;
                     }
                     // store the progress information
                     setLevelProgress(selection, (byte) 1, false);
                     // Progress 1 is recorded for the level just loaded, and the state is saved
                     // before the level details appear.
                     saveState();

                     // start the level
                     flow.changeTo((byte) 7, (byte) 1, true);
                     break;
               }
               break;
            case 8:
               // dialog
               if (dialogPanel.handleInput(this)) {
                  // handleInput returns true when the dialog is done; dialog 8/3, the one shown
                  // after request 1, is followed by 8/4, the others by menu page 0.
                  switch (flow.getSubState()) {
                     case 3:
                        flow.changeTo((byte) 8, (byte) 4, true);
                        break;
                     default:
                        flow.changeTo((byte) 4, (byte) 0, true);
                        break;
                  }
               }
               break;
            case 9:
               // name entry
               switch (flow.getSubState()) {
                  case 0:
                  case 1:
                     // history receives this frame's presses (framePresses) and edits titleText.
                     history.processKey(framePresses, titleText);
                     // ENTER, 0x200, confirms: a non-empty name is saved and either returns to
                     // page 3 from 9/0 or goes on to sending from 9/1; an empty name opens the
                     // matching error dialog 9/2 or 9/3.
                     if (hasFrameFlag(0x200)) {
                        if (titleText.length() > 0) {
                           saveState();
                           switch (flow.getSubState()) {
                              case 0:
                                 flow.changeTo((byte) 4, (byte) 3, true);
                                 break;
                              case 1:
                                 flow.changeTo((byte) 10, (byte) 12, true);
                                 break;
                           }
                        } else {
                           switch (flow.getSubState()) {
                              case 0:
                                 flow.changeTo((byte) 9, (byte) 2, true);
                                 break;
                              case 1:
                                 flow.changeTo((byte) 9, (byte) 3, true);
                                 break;
                           }
                        }
                     } else if (hasFrameFlag(0x40)) {
                        // BACK, 0x40, in 9/0 leaves to page 3 only when a name exists; in 9/1 it
                        // shows error 9/3, which leads back into name entry 9/1.
                        switch (flow.getSubState()) {
                           case 0:
                              if (titleText.length() > 0) {
                                 flow.changeTo((byte) 4, (byte) 3, true);
                              } else {
                                 flow.changeTo((byte) 9, (byte) 2, true);
                              }
                              break;
                           case 1:
                              flow.changeTo((byte) 9, (byte) 3, true);
                              break;
                        }
                     }
                     break;
                  case 2:
                  case 3:
                     // error dialog
                     if (dialogPanel.handleInput(this)) {
                        // The error dialog returns to the name entry sub-state it came from.
                        switch (flow.getSubState()) {
                           case 2:
                              flow.changeTo((byte) 9, (byte) 0, true);
                              break;
                           case 3:
                              flow.changeTo((byte) 9, (byte) 1, true);
                              break;
                        }
                     }
                     break;
               }
               break;
            case 10:
               // server requests
               switch (flow.getSubState()) {
                  case 12:
                     // send(0) submits the score; true shows dialog 8/2, where onChange saves the
                     // state, and false opens menu page 5, where the send can be repeated.
                     if (analytics.send((byte) 0)) {
                        flow.changeTo((byte) 8, (byte) 2, true);
                     } else {
                        flow.changeTo((byte) 4, (byte) 5, true);
                     }
                     break;
                  case 13:
                     if (analytics.send((byte) 1)) {
                        flow.changeTo((byte) 8, (byte) 3, true);
                        break;
                     }
                     flow.changeTo((byte) 4, (byte) 0, true);
                     break;
               }
               break;
         }
      }
   }

   // breaks a text into lines that fit the given width
   @Override
   public final long wrapText(StringBuffer[] buffers, String string, int maxWidth) {
      // clear all line buffers
      if (buffers != null) {
         for (int i = 0; i < buffers.length; i++) {
            clearBuffer(buffers[i]);
         }
      }
      // Splits string into lines no wider than maxWidth pixels and writes them into buffers through
      // appendLine. A '|' forces a line break and is never copied. Words end at a space, a '.', a
      // '|' or the last character, and the delimiter stays with its word. lineIndex is the index of the
      // next line to fill and ends as the number of lines written. widestLine is the widest trimmed
      // line, and maxLength the largest value appendLine returned. A null string gives 0 for all
      // three.
      int maxLength;
      int lineIndex;
      long widestLine;
      if (string != null) {
         int index = string.indexOf('|');
         int textWidth = textMetrics.stringWidth(string.trim());
         // Fast path: with no '|' and a trimmed width within maxWidth the whole text is one line.
         // Example: maxWidth 200 and a 150-pixel text give one line and widestLine 150.
         if (index == -1 && textWidth <= maxWidth) {
            // simplified text assignment
            maxLength = appendLine(buffers, 0, string.trim());
            lineIndex = 1;
            widestLine = textWidth;
         } else {
            final StringBuffer line = new StringBuffer(60);
            final StringBuffer word = new StringBuffer(20);
            maxLength = 0;
            lineIndex = 0;
            widestLine = 0L;
            for (int i = 0; i < string.length(); i++) {
               final char token = string.charAt(i);
               // add chars to the word buffer one by one until a delimiter or the end of the string is reached
               if (token != '|') {
                  word.append(token);
               }
               // A delimiter ends the word; a space or '.' is already in word, while '|' was never
               // added, so it cannot reach the output.
               if (token == '|' || token == ' ' || token == '.' || i == string.length() - 1) {
                  // check if the word will push the line too far right
                  if (textMetrics.stringWidth(line.toString())
                        + textMetrics.stringWidth(word.toString().trim()) > maxWidth) {
                     // split words that are wider than a line
                     if (textMetrics.stringWidth(word.toString()) > maxWidth) {
                        // Example with 10-pixel characters, maxWidth 100 and an empty line: a
                        // 25-character word moves 10 characters into the line; the rest, 150
                        // pixels, is still too wide, so the line is stored and emptied; 10 more
                        // move over; the last 5 fit, the loop stops, and the code below stores the
                        // second line with 5 characters left in word.
                        while (word.length() > 0) {
                           char next = word.charAt(0);
                           if (textMetrics.stringWidth(line.toString()) + textMetrics.measureChar(next) > maxWidth) {
                              if (textMetrics.stringWidth(word.toString()) > maxWidth) {
                                 int lineWidth = textMetrics.stringWidth(line.toString().trim());
                                 int nextLine = lineIndex + 1;
                                 int add = appendLine(buffers, lineIndex, line.toString().trim());
                                 if (add > maxLength) {
                                    maxLength = add;
                                 }
                                 if (lineWidth > widestLine) {
                                    widestLine = lineWidth;
                                 }
                                 clearBuffer(line);
                                 lineIndex = nextLine;
                                 continue;
                              }
                              // Stops once the rest of the word fits a line by itself. That
                              // remainder stays in word and opens the next line below.
                              break;
                           }
                           // move the char to the line
                           line.append(next);
                           word.deleteCharAt(0);
                        }
                     }
                     int lineWidth = textMetrics.stringWidth(line.toString().trim());
                     int nextLine = lineIndex + 1;
                     // add current line buffer to the main text array
                     int add = appendLine(buffers, lineIndex, line.toString().trim());
                     if (add > maxLength) {
                        maxLength = add;
                     }
                     if (lineWidth > widestLine) {
                        widestLine = lineWidth;
                     }
                     // After an ordinary word overflows, the finished line is stored and the word
                     // starts the next one. At a '|' or the end of the text the word instead gets
                     // a line of its own, and lineIndex moves past it so nothing later joins it.
                     if (token != '|' && i != string.length() - 1) {
                        // clear the line buffer for the next line
                        clearBuffer(line);
                        // add latest word to next line
                        line.append(word.toString());
                        lineIndex = nextLine;
                     } else {
                        // get the width of the latest word
                        int wordWidth = textMetrics.stringWidth(word.toString().trim());
                        lineIndex = nextLine + 1;
                        // add the word to a dedicated line
                        int wordAdd = appendLine(buffers, nextLine, word.toString().trim());
                        if (wordAdd > maxLength) {
                           maxLength = wordAdd;
                        }
                        if (wordWidth > widestLine) {
                           widestLine = wordWidth;
                        }
                        clearBuffer(line);
                     }
                  } else if (token != '|' && i != string.length() - 1) {
                     // still within the width, so keep adding
                     line.append(word.toString());
                  } else {
                     // The last word fits, or a '|' was reached: the line is stored; after '|' it
                     // is emptied for the following text, while at the end of the text nothing
                     // follows.
                     line.append(word.toString());
                     int lineWidth = textMetrics.stringWidth(line.toString().trim());
                     int nextLine = lineIndex + 1;
                     int add = appendLine(buffers, lineIndex, line.toString().trim());
                     if (add > maxLength) {
                        maxLength = add;
                     }
                     if (lineWidth > widestLine) {
                        widestLine = lineWidth;
                     }
                     if (token == '|') {
                        clearBuffer(line);
                        lineIndex = nextLine;
                     } else {
                        lineIndex = nextLine;
                     }
                  }
                  // clear the word buffer
                  clearBuffer(word);
               }
            }
         }
      } else {
         maxLength = 0;
         lineIndex = 0;
         widestLine = 0L;
      }
      // Packs the result: the widest line width goes in the upper 32 bits, the line count in bits
      // 16 to 31, and maxLength in bits 0 to 15. Example: width 120, 3 lines and maxLength 2 give
      // 0x0000007800030002. Line count and maxLength must stay below 65536 to fit their fields.
      System.gc();
      // widest line in the high word, then the line count and the largest appended value
      return widestLine << 32 | lineIndex << 16 & 0xffff0000L | maxLength & 0xffffL;
   }

   @Override
   public final void onLayout() {
      // Rebuilds the dialog hotspots; setState(3) reads the panel's soft key texts and scroll
      // position, so it has to follow the layout that sets them.
      setState((byte) 3);
   }

   @Override
   public final void onPageShown(byte page) {
      // Called as a menu page opens. Page 0 starts music 0 unless paused, in which case
      // updateFrame resumes sound later through musicResumePending. Pages 2 and 3 relabel their
      // toggles because the flags may have changed on the other page. Each page ends by rebuilding
      // the menu hotspots.
      switch (page) {
         case 0:
            if (paused) {
               musicResumePending = true;
               break;
            }
            sound.play((byte) 0);
            break;
         case 2: {
            // refresh the toggle labels of the menu
            int i = scrollMenu.indexOf((byte) 2, (byte) 47);
            // indexOf gives -1 when the item is not on the page, and such items are skipped.
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 47, sound.sfxEnabled, (byte) 49, (byte) 50));
            }
            i = scrollMenu.indexOf((byte) 2, (byte) 48);
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 48, sound.musicEnabled, (byte) 49, (byte) 50));
            }
            i = scrollMenu.indexOf((byte) 2, (byte) 76);
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 76, controlsLeft, (byte) 77, (byte) 78));
            }
            break;
         }
         case 3: {
            // refresh the toggle labels of the menu
            int i = scrollMenu.indexOf((byte) 3, (byte) 47);
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 47, sound.sfxEnabled, (byte) 49, (byte) 50));
            }
            i = scrollMenu.indexOf((byte) 3, (byte) 48);
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 48, sound.musicEnabled, (byte) 49, (byte) 50));
            }
            i = scrollMenu.indexOf((byte) 3, (byte) 76);
            if (i != -1) {
               scrollMenu.setItemText(i, labelFor((byte) 76, controlsLeft, (byte) 77, (byte) 78));
            }
            break;
         }
      }
      setState((byte) 2);
   }

   /**
    * Fills the parameters of server request task before it is sent: the common fields first, then
    * task 0 adds the stored player id when there is one, the name, score, level index and device
    * text, and task 1 a count of 10.
    */
   @Override
   public final void onCommand(byte task) {
      // data that must be added
      analytics.putParam("mode", task);
      analytics.putParam("ll", "YOUR_LEADERBOARD_ID");
      analytics.putParam("lvl", "total");
      // A PK entry in properties, when present, replaces the default part value.
      if (properties.getProperty("PK") != null) {
         analytics.putParam("part", properties.getProperty("PK"));
      } else {
         analytics.putParam("part", "YOUR_PARTNER_KEY");
      }
      analytics.putParam("u", "YOUR_GAME_ID");
      analytics.putParam("p", "YOUR_PASSWORD");
      analytics.putParam("evt", "Box It! 2");
      analytics.putParam("cid", 0);
      analytics.putParam("v", getAppVersion());

      // data that is conditionally added
      switch (task) {
         case 0:
            // authorText holds the id that onMessage stored from an earlier reply, so later
            // submissions carry the same id.
            if (authorText != null && authorText.length() > 0) {
               analytics.putParam("id", authorText.toString());
            }
            analytics.putParam("ctrl", 0);
            if (titleText != null && titleText.length() > 0) {
               analytics.putParam("n", titleText.toString());
            }
            analytics.putParam("s0", totalScore);
            // s1 carries the 0-based level index, one less than the level number shown.
            analytics.putParam("s1", selection);
            // The device text joins Build.MODEL, the Android release and the view size.
            analytics.putParam("hw", Build.MODEL + " (Android" + Build.VERSION.RELEASE + ") " + viewWidth + "x"
                  + viewHeight);
            break;
         case 1:
            analytics.putParam("count", 10);
            break;
      }
   }

   @Override
   public final void onChange(byte previousState, byte previousSubState, byte nextState, byte nextSubState) {
      // Called for each transition with the old and new pair. The first switch tidies up what is
      // left behind: tip labels dropped after 3/1, state saved after menu pages 2 and 3, sound
      // paused after play. The second prepares the screen that opens.
      switch (previousState) {
         case 3:
            switch (previousSubState) {
               case 1:
                  labels = null;
                  break;
            }
            break;
         case 4:
            switch (previousSubState) {
               case 2:
               case 3:
                  saveState();
                  break;
            }
            break;
         case 7:
            switch (previousSubState) {
               case 2:
                  // Leaving play pauses all sound; returning to 7/2 from menu page 2 or 7 resumes
                  // it.
                  sound.pauseAll();
                  break;
            }
            break;
      }

      switch (nextState) {
         case 1:
            // setState(4) makes the whole screen one tap area, so a touch ends the 3000 ms logo
            // wait early.
            setState((byte) 4);
            GameTimer.start(3000);
            break;
         case 2:
            dialogPanel.layout((byte) 0, 0, 0, viewWidth, viewHeight, 18);
            setState((byte) 4);
            GameTimer.start(5000);
            break;
         case 3:
            switch (nextSubState) {
               case 0:
                  // 3/0 has no hotspots, so touches do nothing while image 40 loads and the 500 ms
                  // runs.
                  setState((byte) 0);
                  loadImage(40);
                  GameTimer.start(500);
                  break;
               case 1:
                  // tipIndex restarts at 0 each time the loading tips begin.
                  tipIndex = 0;
                  GameTimer.start(5000);
                  break;
            }
            break;
         case 4:
            scrollMenu.setPage(nextSubState);
            break;
         case 5:
            // Example: initialSelection 23 and cellCount 20 open page 1, since 23 / 20 is 1.
            sound.stopAll();
            // open the page that holds the highest reached level
            levelSelector.currentPage = initialSelection / levelSelector.cellCount;
            setState((byte) 5);
            levelSelector.showPage(levelSelector.currentPage);
            break;
         case 6:
            sound.stopAll();
            // Level loading has no hotspots, so nothing can be touched while state 6 runs.
            setState((byte) 0);
            break;
         case 7:
            switch (nextSubState) {
               case 0:
                  // 7/0 is the hint dialog; its height leaves room for the prompt line at the
                  // bottom.
                  dialogPanel.layout((byte) 3, textMargin, rowSpacing, viewWidth - (textMargin << 1), viewHeight
                        - (rowSpacing * 3 + GameFont.lineHeight()), 17);
                  break;
               case 1:
                  setState((byte) 4);
                  break;
               case 2:
                  // place the in-game buttons on the chosen side
                  if (controlsLeft) {
                     // controlsLeft picks the layout: left and right buttons on the left edge with
                     // up and down on the right, or the other way round. Up always sits above
                     // down.
                     leftButtonX = ingameIconsMargin;
                     // Example: controlsLeft with margin 8 and image 61 width 64 puts left at 8
                     // and right at 8 + 64 + 8 = 80. Otherwise right sits at viewWidth - 72 and
                     // left one button width and margin further in.
                     rightButtonX = leftButtonX + imageWidth(61) + ingameIconsMargin;
                  } else {
                     rightButtonX = viewWidth - imageWidth(61) - ingameIconsMargin;
                     leftButtonX = rightButtonX - imageWidth(59) - ingameIconsMargin;
                  }
                  leftButtonY = viewHeight - ingameIconsMargin - imageHeight(59);
                  rightButtonY = viewHeight - ingameIconsMargin - imageHeight(61);

                  if (controlsLeft) {
                     upButtonX = viewWidth - imageWidth(55) - ingameIconsMargin;
                     downButtonX = viewWidth - imageWidth(57) - ingameIconsMargin;
                  } else {
                     upButtonX = ingameIconsMargin;
                     downButtonX = ingameIconsMargin;
                  }

                  downButtonY = viewHeight - ingameIconsMargin - imageHeight(57);
                  // Up is stacked one margin above down.
                  upButtonY = downButtonY - ingameIconsMargin - imageHeight(55);

                  // coming back from the pause menu continues the level
                  if (previousState == 4 && (previousSubState == 2 || previousSubState == 7)) {
                     // Coming back from menu page 2 or 7 keeps the level as it was: gameState, the
                     // timers and the marker are left alone, and only the hotspots and sound are
                     // restored.
                     clearFrameFlags();
                     setState((byte) 1);
                     sound.resume();
                     if (sound.getMusicMode() != 1) {
                        sound.play((byte) 1);
                     }
                     break;
                  }
                  // A fresh start clears the input state, hides the marker and sets gameState -1,
                  // so updateFrame waits 500 ms and then counts down 3000 ms before play.
                  levelLoaded = false;
                  pendingMove = 0;
                  actionPressed = 0;
                  actionMode = 0;
                  moveDirection = 0;
                  gameState = -1;
                  subState = 0;
                  hintHidden = true;
                  selector.column = -1;
                  selector.row = -1;

                  setState((byte) 1);

                  // start level delay
                  GameTimer.start(500);
                  break;
               case 3:
                  // Results take a tap anywhere; subState 0 picks the medal screen when the moves
                  // are within bronzeMoves, and 1 the score breakdown.
                  setState((byte) 4);

                  if (board.getMoves() <= bronzeMoves) {
                     subState = 0;
                  } else {
                     subState = 1;
                  }

                  pendingMove = 0;
                  actionPressed = 0;
                  actionMode = 0;
                  moveDirection = 0;
                  gameState = 0;
                  break;
               case 4:
                  // Sound 4, started on solving, is stopped before game over 7/4; both game over
                  // screens lay out their text below image 52.
                  sound.stop((byte) 4);
                  dialogPanel.layout((byte) 6, GameView.textMargin, imageHeight(52), viewWidth
                        - (GameView.textMargin << 1), viewHeight, 10);
                  setState((byte) 4);
                  break;
               case 5:
                  dialogPanel.layout((byte) 5, GameView.textMargin, imageHeight(52), viewWidth
                        - (GameView.textMargin << 1), viewHeight, 10);
                  setState((byte) 4);
                  break;
            }
            break;
         case 8:
            switch (nextSubState) {
               case 0:
                  // Dialog widths leave space at the right for scroll arrow image 69, and the
                  // height leaves room for the soft key line.
                  dialogPanel.layout((byte) 2, textMargin, 0, viewWidth - ((textMargin << 1) + imageWidth(69)),
                        viewHeight - (rowSpacing + GameFont.lineHeight() + rowBigSpacing), 17);
                  break;
               case 1:
                  dialogPanel.layout((byte) 1, textMargin, 0, viewWidth - ((textMargin << 1) + imageWidth(69)),
                        viewHeight - (rowSpacing + GameFont.lineHeight() + rowBigSpacing), 17);
                  break;
               case 2:
                  // 8/2 follows a successful score send, and the state is saved before it shows.
                  saveState();
                  dialogPanel.layout((byte) 7, textMargin, 0, viewWidth - (textMargin << 1), viewHeight
                        - (rowSpacing + GameFont.lineHeight() + rowBigSpacing), 18);
                  break;
               case 3:
                  dialogPanel.layout((byte) 8, imageWidth(70) + (textMargin << 1), 0, viewWidth
                        - (imageWidth(70) + (textMargin << 1) << 1), viewHeight
                        - ((rowSpacing << 1) + GameFont.lineHeight() + rowSpacing), 10);
                  break;
               case 4:
                  dialogPanel.layout((byte) 9, textMargin, 0, viewWidth - (textMargin << 1), viewHeight
                        - ((rowSpacing << 1) + GameFont.lineHeight()), 18);
                  break;
            }
            break;
         case 9:
            switch (nextSubState) {
               case 0:
               case 1:
                  // history starts from the current name, and setState(6) adds one hotspot per key
                  // glyph.
                  history.setText(titleText.toString());
                  setState((byte) 6);
                  break;
               case 2:
               case 3:
                  // show the error dialog
                  dialogPanel.layout((byte) 4, textMargin, 0, viewWidth, viewHeight
                        - (rowSpacing + GameFont.lineHeight() + rowBigSpacing), 18);
                  break;
            }
            break;
         case 10:
            // Server requests and state 11 both stop all sound first.
            sound.stopAll();
            break;
         case 11:
            sound.stopAll();
            scrollMenu.reset();
            dialogPanel.reset();
            break;
      }
   }

   // overlay for the dialog panel
   @Override
   public final void render(Painter g) {
      // Overlay over the dialog panel: scroll arrows when more text lies above or below, then the
      // soft keys.
      g.setClip(0, 0, viewWidth, viewHeight);
      // check if the text can scroll to the top
      if (dialogPanel.firstLine > 0) {
         g.drawImage(image(69), viewWidth - textMargin, menuRowBigSpacing, 12);
      }
      // check if the text can scroll to the bottom
      if (dialogPanel.lastLine < dialogPanel.lineCount - 1) {
         g.drawImage(image(70), viewWidth - textMargin, viewHeight - (rowSpacing << 1) - GameFont.lineHeight()
               - menuRowSpacing, 36);
      }
      // When either soft key index is 13 the panel has no soft keys and label 13 is centered
      // instead; setState case 3 checks the same condition and then uses a full-screen tap area.
      if (dialogPanel.secondaryIndex != 13 && dialogPanel.lastIndex != 13) {
         if (dialogPanel.secondaryText.length() > 0) { // left
            g.drawString(dialogPanel.secondaryText.toString(), textMargin, viewHeight - rowSpacing, 33);
         }
         if (dialogPanel.lastText.length() > 0) { // right
            g.drawString(dialogPanel.lastText.toString(), viewWidth - textMargin, viewHeight - rowSpacing, 36);
         }
      } else { // middle
         g.drawString(loadLabel(13), viewWidth >> 1, viewHeight - rowSpacing, 34);
      }
   }

   @Override
   public final void onChangeEnd(byte previousState, byte previousSubState, byte nextState, byte nextSubState) {
      // Runs once a transition has finished: music 0 starts for the tips, the game timer resumes
      // on returning to play, and sounds 3 and 2 start for the two game over screens.
      switch (nextState) {
         case 3:
            sound.play((byte) 0);
            break;
         case 7:
            switch (nextSubState) {
               case 2:
                  // Undoes the timer pause made in onChangeStart on the way into menu 4/2 or 4/7.
                  if (previousState == 4 && (previousSubState == 2 || previousSubState == 7)) {
                     GameTimer.resume();
                  }
                  break;
               case 4:
                  sound.play((byte) 3);
                  break;
               case 5:
                  sound.play((byte) 2);
                  break;
            }
            break;
      }
   }

   /**
    * Parses a server reply. Group 0 answers a score send: the id is kept in authorText and the
    * place is written into label 72. Group 1 builds a ranking list in label 75 from at most 10
    * pairs.
    */
   @Override
   public final void onMessage(byte group, Vector vector) {
      // parse data
      Enumeration e = vector.elements();
      // clear the list before it is filled
      if (group == 1) {
         setLabel(75, "");
      }
      int i = 0;
      boolean complete = false;
      while (e.hasMoreElements() && !complete) {
         StringPair pair = (StringPair) e.nextElement();
         switch (group) {
            case 0:
               if (pair.key.equals("id")) {
                  clearBuffer(authorText);
                  authorText.append(pair.value);
               }
               if (pair.key.equals("place")) {
                  // add 1 as to give an actual rank position rather than an index
                  int place = -1;
                  try {
                     // A place that fails to parse leaves -1, and label 74 is shown where the
                     // number would go.
                     place = Integer.parseInt(pair.value) + 1;
                  } catch (Exception ee) {
                     ee.printStackTrace();
                  }
                  String buffer = loadLabel(72);
                  // Label 72 keeps its text up to and including ':' and from the first "||" on,
                  // with the rank between. Example: "Place: ?||ok" with place value 4 gives
                  // "Place: 5||ok". Without "||" substring throws, the catch swallows it and the
                  // label keeps its loaded text.
                  try {
                     buffer = buffer.substring(0, buffer.indexOf(':') + 1) + " "
                           + (place != -1 ? new Integer(place).toString() : loadLabel(74))
                           + buffer.substring(buffer.indexOf("||", 0), buffer.length());
                  } catch (Exception ee) {
                  }
                  setLabel(72, buffer);
               }
               break;
            case 1: {
               String buffer = loadLabel(75);
               try {
                  // Entries are separated by '|', which wrapText turns into line breaks. Each one
                  // reads "N. name^value" with the name cut to 6 characters; for example,
                  // "Player1234" with 900 at place 3 adds "|3. Player^900".
                  if (i > 0) {
                     buffer += "|";
                  }
                  buffer += (i + 1) + ". ";
                  // limit the player name length to 6 characters
                  if (pair.key.length() > 6) {
                     buffer += pair.key.substring(0, 6);
                  } else {
                     buffer += pair.key;
                  }
                  buffer += "^" + pair.value;
               } catch (Exception ee) {
               }
               setLabel(75, buffer);
               i++;
               // complete stops the loop after 10 entries; later pairs are ignored.
               complete = (i == 10);
               break;
            }
         }
      }
   }

   @Override
   public final void onChangeStart(byte nextState, byte nextSubState) {
      // Clears all hotspots while the flow changes. For menu 4/2 or 4/7 the game timer is paused,
      // and onChangeEnd resumes it when the menu is left.
      setState((byte) 0);
      switch (nextState) {
         case 4:
            switch (nextSubState) {
               case 2:
               case 7:
                  GameTimer.pause();
                  break;
            }
            break;
      }
   }

   // enables the dialog scroll arrows after the text was scrolled
   @Override
   public final void onScroll(int direction) {
      // Keeps the dialog arrows in step with the scroll position: after bit 1 the down arrow,
      // reservedHeight, is enabled and the up arrow, reservedWidth, disabled at the first line;
      // after bit 2 the reverse happens at the last line. When both bits are set only bit 1 is
      // handled.
      if ((direction & 1) == 1) {
         if (!buttons.isEnabled(dialogPanel.reservedHeight)) {
            buttons.setEnabled(dialogPanel.reservedHeight, true);
         }
         if (dialogPanel.firstLine <= 0) {
            buttons.setEnabled(dialogPanel.reservedWidth, false);
         }
      } else if ((direction & 2) == 2) {
         if (!buttons.isEnabled(dialogPanel.reservedWidth)) {
            buttons.setEnabled(dialogPanel.reservedWidth, true);
         }
         if (dialogPanel.lastLine >= dialogPanel.lineCount - 1) {
            buttons.setEnabled(dialogPanel.reservedHeight, false);
         }
      }
   }

   /**
    * mark a key as pressed for the next frame
    * 
    * @param flag
    */
   final public void addPendingFlag(int flag) {
      // Presses are ORed together, so several keys in one frame all show up. updateFrame empties
      // queuedPresses after copying it into framePresses.
      final int mask = keyMask(flag);
      // OR the flag into the pending presses
      queuedPresses |= mask;
   }

   /**
    * mark all held keys and the given key as released for the next frame
    * 
    * @param flag
    */
   final public void addNextFlag(int flag) {
      // queuedReleases is replaced, not added to, by all held keys plus this one, so lifting any
      // button stops every held direction. Example: heldKeys 0x80000001 with up held and a left
      // release give 0x80000009, and the next frame leaves heldKeys 0.
      final int mask = keyMask(flag);
      queuedReleases = heldKeys;
      queuedReleases |= mask;
   }

   /**
    * clears all frame flags
    */
   private void clearFrameFlags() {
      // The chained assignment zeroes all five fields, so no press, hold or release carries into
      // the next frame.
      framePresses = queuedPresses = heldKeys = queuedReleases = frameReleases = 0;
   }

   /**
    * check if a flag has been sent this frame
    * 
    * @param flag
    * @return if the flag was pressed
    */
   final public boolean hasFrameFlag(int flag) {
      // Every mask from keyMask has bit 31 set, so hasFrameFlag(0x80000000) is true when any key
      // was queued for this frame, even a code keyMask does not map.
      return ((framePresses & flag) != 0);
   }

   /**
    * check if a key is held down
    */
   private boolean hasFlag(int flag) {
      return (heldKeys & flag) != 0;
   }

   /**
    * Maps Android key codes to bits: UP 1, DOWN 2, RIGHT 4, LEFT 8, CENTER 16, MENU 32, BACK 64,
    * letters and SPACE 128, DEL 256, ENTER 512. Bit 31 is added to every result, so an unmapped
    * code yields 0x80000000 alone.
    */
   final static public int keyMask(int key) {
      int mask = 0;
      switch (key) {
         case 4: // BACK
            mask = 64;
            break;
         case 19: // UP
            mask = 1;
            break;
         case 20: // DOWN
            mask = 2;
            break;
         case 21: // LEFT
            mask = 8;
            break;
         case 22: // RIGHT
            mask = 4;
            break;
         case 23: // CENTER
            mask = 16;
            break;
         case 29: // letters
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 62: // SPACE
            mask = 128;
            break;
         case 66: // ENTER
            mask = 512;
            break;
         case 67: // DEL
            mask = 256;
            break;
         case 82: // MENU
            mask = 32;
            break;
         default:
            break;
      }
      // return a mask with the key and the high bit set
      return mask | 0x80000000;
   }

   /**
    * Applies this frame's move while board.active is false. actionMode 1 calls board.move(32) and
    * then pushes the box beside the player's previous cell; otherwise moveDirection walks or
    * pushes one cell. The marker cell counts as blocked for the player and for boxes.
    */
   private void handleMovement() {
      if (!board.active) {
         // advance the hint marker
         if (selector.column != -1 && selector.row != -1 && selector.tick()) {
            // A ticking marker goes from its first sequence to the second; when sequence 2,
            // started after five seconds in updateFrame, ends, the marker is removed and startTime
            // restarts the wait for the next hint.
            if (selector.sequence == 0) {
               selector.switchToSecond();
            } else if (selector.sequence == 2) {
               startTime = System.currentTimeMillis();
               selector.column = -1;
               selector.row = -1;
            }
         }
         // col and row are read before board.move, so they hold the player's cell before this
         // step.
         int col = board.getColumn();
         int row = board.getRow();
         // This branch needs at least one recorded move and a free cell at the marker position.
         if (actionMode == 1 && board.getHistoryCount() > 0 && board.isFree(selector.column, selector.row)) {
            board.move(32);
            // getLastMove 0 to 3 picks the neighbour to check, above, below, left or right of the
            // old cell, and the box found there is pushed with push codes 1, 0, 3 and 2, the
            // reverse of the code a forward step that way gives.
            switch (board.getLastMove()) {
               case 0: {
                  int box = 0;
                  while (true) {
                     if (box >= boxCount) {
                        box = -1;
                        break;
                     }
                     if (boxes[box].isAt(col, row - 1)) {
                        checkTargetReached(col, row);
                        break;
                     }
                     box++;
                  }
                  boxes[box].push(1);
                  break;
               }
               case 1: {
                  int box = 0;
                  while (true) {
                     if (box >= boxCount) {
                        box = -1;
                        break;
                     }
                     if (boxes[box].isAt(col, row + 1)) {
                        checkTargetReached(col, row);
                        break;
                     }
                     box++;
                  }
                  boxes[box].push(0);
                  break;
               }
               case 2: {
                  int box = 0;
                  while (true) {
                     if (box >= boxCount) {
                        box = -1;
                        break;
                     }
                     if (boxes[box].isAt(col - 1, row)) {
                        checkTargetReached(col, row);
                        break;
                     }
                     box++;
                  }
                  boxes[box].push(3);
                  break;
               }
               case 3: {
                  int box = 0;
                  while (true) {
                     if (box >= boxCount) {
                        box = -1;
                        break;
                     }
                     if (boxes[box].isAt(col + 1, row)) {
                        checkTargetReached(col, row);
                        break;
                     }
                     box++;
                  }
                  boxes[box].push(2);
                  break;
               }
               default:
                  break;
            }
         } else {
            int box;
            // left
            if (moveDirection == 1) {
               int playerCol = board.getColumn();
               int playerRow = board.getRow();
               // A step left needs a walkable cell that is not the marker cell. A box there moves
               // only if the cell beyond is also walkable, unmarked and free of other boxes;
               // another box there makes the whole method return, and a blocked cell plays sound
               // 6. Without a box the player just walks.
               if (isWalkable(tileAt(playerCol - 1, playerRow))
                     && (playerCol - 1 != selector.column || playerRow != selector.row)) {
                  box = 0;
                  while (true) {
                     if (box >= boxCount) {
                        box = -1;
                        break;
                     }
                     if (boxes[box].isAt(playerCol - 1, playerRow)) {
                        break;
                     }
                     box++;
                  }
                  if (box != -1) {
                     int boxCol = boxes[box].col;
                     int boxRow = boxes[box].row;
                     if (isWalkable(tileAt(boxCol - 1, boxRow))
                           && (boxCol - 1 != selector.column || boxRow != selector.row)) {
                        for (int other = 0; other < boxCount; other++) {
                           if (boxes[other].isAt(boxCol - 1, boxRow)) {
                              return;
                           }
                        }
                        // board.move gets 2 for a push left and 7 for a plain step; the right, up
                        // and down branches use 3 and 6, 0 and 4, and 1 and 5.
                        boxes[box].push(2);
                        board.move(2);
                        checkTargetReached(boxCol - 1, boxRow);
                     } else {
                        sound.play((byte) 6);
                     }
                  } else {
                     board.move(7);
                  }
               } else {
                  box = -1;
               }
            } else {
               box = -1;
            }
            // right
            if (moveDirection == 2) {
               // box is still -1 from the left branch here, since one direction is set per frame,
               // so the loop below sets it only when a box stands in the way.
               int playerCol = board.getColumn();
               int playerRow = board.getRow();
               if (isWalkable(tileAt(playerCol + 1, playerRow))
                     && (playerCol + 1 != selector.column || playerRow != selector.row)) {
                  for (int other = 0; other < boxCount; other++) {
                     if (boxes[other].isAt(playerCol + 1, playerRow)) {
                        box = other;
                        break;
                     }
                  }
                  if (box != -1) {
                     int boxCol = boxes[box].col;
                     int boxRow = boxes[box].row;
                     if (isWalkable(tileAt(boxCol + 1, boxRow))
                           && (boxCol + 1 != selector.column || boxRow != selector.row)) {
                        for (int other = 0; other < boxCount; other++) {
                           if (boxes[other].isAt(boxCol + 1, boxRow)) {
                              return;
                           }
                        }
                        boxes[box].push(3);
                        board.move(3);
                        boxCol++;
                        checkTargetReached(boxCol, boxRow);
                     } else {
                        sound.play((byte) 6);
                     }
                  } else {
                     board.move(6);
                  }
               }
            }
            // up
            if (moveDirection == 8) {
               int playerCol = board.getColumn();
               int playerRow = board.getRow();
               if (isWalkable(tileAt(playerCol, playerRow - 1))
                     && (playerCol != selector.column || playerRow - 1 != selector.row)) {
                  for (int other = 0; other < boxCount; other++) {
                     if (boxes[other].isAt(playerCol, playerRow - 1)) {
                        box = other;
                        break;
                     }
                  }
                  if (box != -1) {
                     int boxCol = boxes[box].col;
                     int boxRow = boxes[box].row;
                     if (isWalkable(tileAt(boxCol, boxRow - 1))
                           && (boxCol != selector.column || boxRow - 1 != selector.row)) {
                        for (int other = 0; other < boxCount; other++) {
                           if (boxes[other].isAt(boxCol, boxRow - 1)) {
                              return;
                           }
                        }
                        board.move(0);
                        boxes[box].push(0);
                        checkTargetReached(boxCol, boxRow - 1);
                     } else {
                        sound.play((byte) 6);
                     }
                  } else {
                     board.move(4);
                  }
               }
            }
            // down
            if (moveDirection == 4) {
               int playerCol = board.getColumn();
               int playerRow = board.getRow();
               if (isWalkable(tileAt(playerCol, playerRow + 1))
                     && (playerCol != selector.column || playerRow + 1 != selector.row)) {
                  for (int other = 0; other < boxCount; other++) {
                     if (boxes[other].isAt(playerCol, playerRow + 1)) {
                        box = other;
                        break;
                     }
                  }
                  if (box != -1) {
                     int boxCol = boxes[box].col;
                     int boxRow = boxes[box].row;
                     if (isWalkable(tileAt(boxCol, boxRow + 1))
                           && (boxCol != selector.column || boxRow + 1 != selector.row)) {
                        for (int other = 0; other < boxCount; other++) {
                           if (boxes[other].isAt(boxCol, boxRow + 1)) {
                              return;
                           }
                        }
                        board.move(1);
                        boxes[box].push(1);
                        checkTargetReached(boxCol, boxRow + 1);
                        return;
                     }
                     sound.play((byte) 6);
                     return;
                  }
                  board.move(5);
                  return;
               }
            }
         }
      }
   }

   /**
    * rebuilds the hotspots for the given screen
    * 
    * @param state
    */
   private void setState(byte state) {
      // Rebuilds all hotspots for a screen. Every slot is first cleared (code -1, disabled,
      // unhovered), then the screen's areas are added. State 0 adds none, which onChangeStart uses to
      // block touches during flow changes.
      Hotspots spots = buttons;
      if (spots.hotspots != null) {
         for (int i = 0; i < spots.hotspots.length; i++) {
            if (spots.hotspots[i] != null) {
               spots.hotspots[i].code = -1;
               spots.hotspots[i].enabled = false;
               spots.hotspots[i].hovered = false;
            }
         }
      }
      switch (state) {
         // in-game
         case 1:
            // Each in-game button's area is the size of its image at the position computed in
            // state 3 or on entry to 7/2; options is added last.
            buttons.addHotspot((byte) 1, (byte) 112, leftButtonX, leftButtonY, leftButtonX + imageWidth(59),
                  leftButtonY + imageHeight(59), true); // left
            buttons.addHotspot((byte) 1, (byte) 113, rightButtonX, rightButtonY, rightButtonX + imageWidth(61),
                  rightButtonY + imageHeight(61), true); // right
            buttons.addHotspot((byte) 1, (byte) 114, upButtonX, upButtonY, upButtonX + imageWidth(55), upButtonY
                  + imageHeight(55), true); // up
            buttons.addHotspot((byte) 1, (byte) 115, downButtonX, downButtonY, downButtonX + imageWidth(57),
                  downButtonY + imageHeight(57), true); // down
            buttons.addHotspot((byte) 1, (byte) 117, resetButtonX, resetButtonY, resetButtonX + imageWidth(65), resetButtonY
                  + imageHeight(65), true); // reset
            buttons.addHotspot((byte) 1, (byte) 118, exitButtonX, exitButtonY, exitButtonX + imageWidth(67), exitButtonY
                  + imageHeight(67), true); // exit
            buttons.addHotspot((byte) 1, (byte) 116, optionsButtonX, optionsButtonY, optionsButtonX + imageWidth(63), optionsButtonY
                  + imageHeight(63), true); // options
            break;
         case 2: // menu
            if (scrollMenu != null) {
               // scrollMenu.rowSpacing and columnSpacing hold the hotspot ids of the up and down
               // arrows, so they are set to -1 until the new ids are known.
               scrollMenu.rowSpacing = -1;
               scrollMenu.columnSpacing = -1;
               // set the up arrow starting position
               int top = scrollMenu.originY + (scrollMenu.pageHeight - scrollMenu.totalHeight >> 1);
               // This top computation must match onDraw, which draws the up arrow from the same
               // sum.
               if (scrollMenu.hasTitle) {
                  for (int line = scrollMenu.cells[0].align; line <= scrollMenu.cells[0].style; line++) {
                     if (line != scrollMenu.cells[0].align) {
                        top += rowSpacing;
                     }
                     top += GameFont.lineHeight();
                  }
                  top += menuRowBigSpacing;
               }
               // set the left offset for the starting x coordinate
               int left = scrollMenu.originX + (scrollMenu.pageWidth - scrollMenu.maxLineWidth >> 1);
               // top row
               scrollMenu.rowSpacing = buttons.addHotspot((byte) 2, (byte) 121, viewWidth - imageWidth(69)
                     - (textMargin << 1), top - menuRowSpacing, viewWidth, imageWidth(69) + top + menuRowSpacing,
                     false);
               // The up arrow is added disabled and enabled only when rows lie above; onDraw uses
               // the same firstRow test.
               if (scrollMenu.firstRow > 1) {
                  buttons.setEnabled(scrollMenu.rowSpacing, true);
               }
               // Each line of each visible item gets its own area with the item index as code, so
               // a two-line item has two areas selecting the same item. top advances by a line
               // height per line, rowSpacing between lines and menuRowSpacing between items.
               for (int item = scrollMenu.firstRow; item <= scrollMenu.lastRow; item++) {
                  for (int line = scrollMenu.cells[item].align; line <= scrollMenu.cells[item].style; line++) {
                     if (line != scrollMenu.cells[item].align) {
                        top += rowSpacing;
                     }
                     // Rows span the widest line plus a margin on each side. Example: originX 20,
                     // pageWidth 440, maxLineWidth 200 and textMargin 10 give left 140 and an area
                     // from 130 to 350.
                     buttons.addHotspot((byte) 2, (byte) item, left - textMargin, top - (menuRowSpacing >> 1),
                           scrollMenu.maxLineWidth + left + textMargin, GameFont.lineHeight() + top
                                 + (menuRowSpacing >> 1), true);
                     top = GameFont.lineHeight() + top;
                  }
                  top += menuRowSpacing;
               }
               // bottom row
               scrollMenu.columnSpacing = buttons.addHotspot((byte) 2, (byte) 122, viewWidth - imageWidth(70)
                     - (textMargin << 1), top - imageWidth(70) - (menuRowSpacing << 1), viewWidth, top, false);
               // check the scroll position state
               if (scrollMenu.lastRow < scrollMenu.columnCount - 3) {
                  buttons.setEnabled(scrollMenu.columnSpacing, true);
               }
               // soft key labels
               if (scrollMenu.titleText.length() > 0) {
                  // Soft key areas reach from the bottom edge up by two menuRowSpacing and a line;
                  // the left one is as wide as its label plus two margins.
                  int labelTop = viewHeight - (menuRowSpacing << 1) - GameFont.lineHeight();
                  buttons.addHotspot((byte) 2, (byte) 119, 0, labelTop, scrollMenu.titleWidth + 0
                        + (textMargin << 1), viewHeight, true);
               }
               if (scrollMenu.footerText.length() > 0) {
                  int labelLeft = viewWidth - scrollMenu.footerWidth - (textMargin << 1);
                  int labelTop = viewHeight - (menuRowSpacing << 1) - GameFont.lineHeight();
                  buttons.addHotspot((byte) 2, (byte) 120, labelLeft, labelTop, viewWidth, viewHeight, true);
               }
               // the first menu has footer links
               if (scrollMenu.pageIndex == 0) {
                  // footerX and footerY are image 82's top-left corner, given its right edge at
                  // viewWidth - textMargin and its bottom at viewHeight - rowSpacing; the three
                  // link areas are offsets from it.
                  int footerX = viewWidth - textMargin - imageWidth(82);
                  int footerY = viewHeight - rowSpacing - imageHeight(82);
                  buttons.addHotspot((byte) 2, (byte) 125, footerLeft[0] + footerX, footerTop[0] + footerY,
                        footerRight[0] + footerX, footerBottom[0] + footerY, true);
                  buttons.addHotspot((byte) 2, (byte) 126, footerLeft[1] + footerX, footerTop[1] + footerY,
                        footerRight[1] + footerX, footerBottom[1] + footerY, true);
                  buttons.addHotspot((byte) 2, (byte) 127, footerLeft[2] + footerX, footerTop[2] + footerY,
                        footerRight[2] + footerX, footerBottom[2] + footerY, true);
               }
            }
            break;
         case 3: { // dialog
            // reservedWidth and reservedHeight hold the up and down arrow ids that onScroll uses,
            // and stay -1 when the dialog has no arrows.
            dialogPanel.reservedWidth = -1;
            dialogPanel.reservedHeight = -1;
            if (dialogPanel.secondaryIndex != 13 && dialogPanel.lastIndex != 13) {
               int upLeft = viewWidth - imageWidth(69) - (textMargin << 1);
               int upTop = menuRowBigSpacing;
               // top row
               dialogPanel.reservedWidth = buttons.addHotspot((byte) 3, (byte) 121, upLeft, upTop - menuRowSpacing,
                     viewWidth, upTop + imageHeight(69) + menuRowSpacing, false);
               int downLeft = viewWidth - imageWidth(70) - (textMargin << 1);
               int downBottom = viewHeight - (rowSpacing << 1) - GameFont.lineHeight() - menuRowSpacing;
               // bottom row
               dialogPanel.reservedHeight = buttons.addHotspot((byte) 3, (byte) 122, downLeft, downBottom
                     - imageHeight(70) - menuRowSpacing, viewWidth, downBottom + menuRowSpacing, false);
               // check the scroll position state
               if (dialogPanel.lastLine < dialogPanel.lineCount - 1) {
                  // The down arrow starts enabled only when lines lie below; the up arrow starts
                  // disabled, and onScroll enables it after a scroll with bit 2.
                  buttons.setEnabled(dialogPanel.reservedHeight, true);
               }
               // soft key labels
               if (dialogPanel.secondaryText.length() > 0) {
                  int labelTop = viewHeight - GameFont.lineHeight() - (rowSpacing << 1);
                  buttons.addHotspot((byte) 3, (byte) 119, 0, labelTop, dialogPanel.secondaryWidth + 0
                        + (textMargin << 1), viewHeight, true);
               }
               if (dialogPanel.lastText.length() > 0) {
                  int labelLeft = viewWidth - dialogPanel.lastWidth - (textMargin << 1);
                  int labelTop = viewHeight - GameFont.lineHeight() - (rowSpacing << 1);
                  buttons.addHotspot((byte) 3, (byte) 120, labelLeft, labelTop, viewWidth, viewHeight, true);
               }
               break;
            }
            // a dialog without soft keys closes on any touch
            buttons.addHotspot((byte) 4, (byte) 119, 0, 0, viewWidth, viewHeight, true);
            break;
         }
         case 4: // full screen
            // One area over the whole screen with code 119; onRelease turns it into CENTER.
            buttons.addHotspot((byte) 4, (byte) 119, 0, 0, viewWidth, viewHeight, true);
            break;
         case 5: // level selector
            if (levelSelector != null) {
               for (int i = 0; i < levelSelector.cellCount; i++) {
                  // Cell areas carry the cell index as code, and the returned id is kept in
                  // cells[i].index; they are added disabled.
                  levelSelector.cells[i].index = buttons.addHotspot((byte) 5, (byte) i, levelSelector.cells[i].left,
                        levelSelector.cells[i].top, levelSelector.cells[i].left + levelSelector.cells[i].width,
                        levelSelector.cells[i].top + levelSelector.cells[i].height, false);
               }
               // left
               int leftX = textMargin;
               // The page arrows are centered vertically, one margin in from each side, and added
               // disabled.
               int leftY = viewHeight - imageHeight(77) >> 1;
               levelSelector.prevButtonId = buttons.addHotspot((byte) 5, (byte) 123, leftX, leftY, imageWidth(77)
                     + leftX, imageHeight(77) + leftY, false);
               // right
               int rightX = viewWidth - textMargin - imageWidth(79);
               int rightY = viewHeight - imageHeight(79) >> 1;
               levelSelector.nextButtonId = buttons.addHotspot((byte) 5, (byte) 124, rightX, rightY, imageWidth(79)
                     + rightX, imageHeight(79) + rightY, false);
               // close
               int closeX = viewWidth - levelSelector.labelWidth - (textMargin << 1);
               // The close area sits at the bottom right, as wide as its label plus two margins.
               int closeY = viewHeight - (rowSpacing << 1) - GameFont.lineHeight();
               buttons.addHotspot((byte) 5, (byte) 120, closeX, closeY, viewWidth, viewHeight, true);
            }
            break;
         case 6: // name entry
            if (history != null) {
               for (int i = 0; i < history.glyphs.length; i++) {
                  // Each key's hotspot code is its key code, which onRelease queues as a key press.
                  buttons.addHotspot((byte) 6, (byte) history.glyphs[i].key, history.left + history.glyphs[i].left,
                        history.top + history.glyphs[i].top, history.left + history.glyphs[i].right, history.top
                              + history.glyphs[i].bottom, true);
               }
            }
            break;
         default:
            break;
      }
   }
}
