/*
 * Runs the viewer's main window. main keeps one Display per process. The constructor builds a
 * windowed frame and, where the screen supports it, an undecorated fullscreen frame; swap moves
 * the same content pane between the two. The window appears only in socketCreated, which first
 * checks the SocketPipe: when sink() reports true, it passes the start file on and exits. init
 * then gates messageReceived and later main calls. A file goes from load to a Task on glry that
 * builds a list, then to taskCompleted, loadImage and ImageManager, which calls imageLoaded; busy,
 * loaded, files, fileIndex and prev are shared along this path.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;

public class Display extends SubComponent
 implements Constants, ActionListener, ComponentListener,
            CursorPane.Listener, ImageManager.Listener, KeyListener,
            MouseListener, MouseMotionListener, MouseWheelListener,
            SocketPipe.Listener, Task.Listener<List<File>>, WindowFocusListener {

  /**
   * The single viewer in this process. Once it is set, main only forwards its argument to it, and
   * only after socketCreated has set init.
   */
  static Display instance = null;

  /**
   * Shared settings and file filter. It is static so that main, openDialog and runSettings can use
   * it before a Display exists, or without one.
   */
  static Gallery glry;
  /**
   * When true, SocketPipe gets port 0 instead of glry.port and menu shortcuts that have a modifier
   * use Meta. The Exit, Hide and Settings items are left out, toggleMenu does nothing, and Meta is
   * tracked as a modifier.
   */
  static boolean MAC = false;
  /**
   * cinv draws the cursor. ctrn paints the whole button strip at 25% opacity, and chlt repaints
   * the button under the cursor at 75%.
   */
  static Composite cinv = new InvertedSilhouette();
  static Composite ctrn = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f);
  static Composite chlt = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);

  /**
   * Loaded from class resources in the constructor and preloaded through ImageManager.load in
   * socketCreated. setBusy switches the cursor between mouse and mbusy.
   */
  final Image mouse;
  final Image mbusy;
  final Image menuA;
  final Image menuB;
  final Image menuC;

/*
 busy = loading in progress; busy cursor shown, idle timer stopped
 fullscreen = hide menu; modified movement/esc; autoscroll; input on main win
 usePrev = use last loaded image from current gallery as very first load
 init = socketCreated() completed and other methods are safe to use
 loaded = valid info in files; careful with null entries in files
 pressed = button1/2 pressed and not released
 *Dn = modifier key is held down
 visMenu = menu currently displayed on screen
 esc = ESCAPE has been pressed; process next key pressed
*/
  boolean busy = false;
  /**
   * While esc is set, a HIDE menu action only clears it instead of toggling the menu. keyPressed
   * sets it on the first Escape with the menu hidden, and toggleFullscreen clears it.
   */
  boolean esc = false;
  boolean fullscreen = false;
  boolean usePrev = false;
  boolean init = false;
  boolean loaded = false;
  boolean pressed = false;
  boolean shiftDn = false;
  boolean ctrlDn = false;
  boolean metaDn = false;
  boolean altDn = false;
  boolean visMenu = true;

  /**
   * idle fires once after a second without mouse motion and hides the cursor. move ticks every 32
   * ms while an arrow key scrolls.
   */
  Timer idle;
  Timer move;

  CursorPane w;
  ImageManager im;

  /**
   * The current image list, with fileIndex pointing at the shown entry. Until the first list
   * arrives, it holds only the start file, which may be null.
   */
  List<File> files;
  File prev;
  MenuData context;

  int fileIndex;

  /**
   * Signed scroll step in pixels per move tick: the sign gives the direction, and the magnitude
   * grows by one each tick.
   */
  double moveX = 0.0;
  double moveY = 0.0;

  String title;

  JFrame win;
  JFrame full = null;
  JMenuBar menu;

  GraphicsDevice screen;
  SocketPipe pipe;
  /**
   * The pending list-building task. taskCompleted drops results from any other task, so replacing
   * or nulling this field discards a stale load.
   */
  Task<List<File>> loader = null;

  /**
   * Overlay strip of three 25-pixel buttons, shown on mouse press. alt switches to a second set
   * numbered 3 to 5. The button under the cursor at release picks the action.
   */
  class MenuData extends SubComponent implements ActionListener {

    final int btns = 25;
    boolean alt = false;
    Timer t;

    public MenuData () {

      super();

      // The width of 76 holds three 25-pixel buttons plus the one-pixel edge of the highlight
      // clip.
      this.setSize(76, 26);
      // Repeats every second. actionPerformed hides the overlay once the cursor is off every
      // button.
      t = new Timer(1000, this);
    }

    public void actionPerformed (ActionEvent ae) {

      if (this.getButton() < 0) {
        t.stop();
        w.setOverlay(null);
      }
    }

    /**
     * Maps the cursor, taken relative to this overlay, to a button index. x is divided by 25, and
     * only columns 0 to 2 on the first 25 rows count. For x = 60 and y = 10 the result is column
     * 2, or 5 when alt is set. x = 75 gives column 3 and so returns -1.
     */
    public int getButton () {

      if (this.getOwner() == null) {
        return -1;
      }

      Point p = w.getCursorPosition(this);

      if (p.x >= 0 && p.y >= 0) {
        p.x /= btns;

        if (p.x <= 2 && p.y < btns) {
          if (alt) {
            p.x += 3;
          }
          return p.x;
        }
      }
      return -1;
    }

    /**
     * start picks the button to center under p. The point moves left by 25 times (start plus a
     * half) and up by 13; for start 1 the left shift is 38, which puts the middle button under the
     * cursor. Values above 3 fold modulo 3, so 4 becomes 1. A negative start leaves p as given.
     */
    public void setPosition (Point p, int start) {

      if (start >= 0) {
        if (start > 3) {
          start %= 3;
        }
        p.translate(-(int)Math.round(btns * (start + 0.5)), -(int)Math.round(btns * 0.5));
      }
      super.setPosition(p);
    }

    /**
     * Draws the whole strip faintly, then draws the hovered column again more strongly. Each paint
     * with the cursor on a button restarts the hide timer, so the overlay stays up while it is
     * hovered.
     */
    public void paint (Graphics g) {

      Graphics2D gx = (Graphics2D)g;
      Image icon;
      int click = this.getButton();

      if (alt) {
        icon = menuC;
      } else {
        // menuA is used while the shown scale is below a reference, otherwise menuB. The reference
        // is last.scale when show.is(1.0) holds, and 1.0 otherwise.
        icon = (im.show.scale < (im.show.is(1.0) ? im.last.scale : 1.0)) ? menuA : menuB;
      }

      gx.setComposite(ctrn);
      gx.drawImage(icon, 0, 0, null);

      if (click >= 0) {
        if (t.isRunning()) {
          t.restart();
        } else {
          t.start();
        }
        gx.setComposite(chlt);
        // The clip covers one 26-pixel square at column click % 3, so buttons 3 to 5 light the
        // same columns as 0 to 2.
        gx.setClip(btns * (click % 3), 0, btns + 1, btns + 1);
        gx.drawImage(icon, 0, 0, null);
      }
    }
  }

  public static void main (String[] args) {

    // A later call in the same process reuses the existing viewer instead of building a second
    // one.
    if (instance != null) {
      if (instance.init && args.length > 0) {
        instance.show(new File(args[0]).getAbsoluteFile());
      }
      return;
    }

    try {
      // A failure to set the look and feel is ignored, and the default look is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }

    glry = new Gallery();
    if (args.length > 0) {
      File f = new File(args[0]).getAbsoluteFile();

      // Only an argument the gallery filter accepts opens directly. Otherwise the start file comes
      // from a dialog here when the saved state is fullscreen, or later from socketCreated.
      if (glry.accept(f)) {
        instance = new Display(f);
        return;
      }
    }
    // windowState is 0 for normal and 1 for maximized, plus 2 when fullscreen, as the constructor,
    // reset and toggleFullscreen read it.
    if (glry.windowState > 1) {
      instance = new Display(openDialog(null, false));
    } else {
      instance = new Display(null);
    }
  }

  /**
   * Stops running tasks before saving state, then ends the process.
   */
  public static void quit () {

    Task.stopAll();

    if (glry != null) {
      glry.saveState();
    }
    System.exit(0);
  }

  private Display (File show) {

    super();

    WindowAdapter wa;
    prev = show;

    // A one-entry list keeps files.get(fileIndex) valid at index 0 before the first real list
    // arrives.
    files = Collections.singletonList(show);

    screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                .getDefaultScreenDevice();

    // The window is not shown here. SocketPipe reports back through socketCreated, which shows the
    // window and starts the first load.
    pipe = new SocketPipe(MAC ? 0 : glry.port);
    w = new CursorPane();
    im = new ImageManager(w);
    im.setErrorPane(this);
    im.keepOld = true;

    updateSettings(im, glry);

    context = new MenuData();
    idle = new Timer(1000, this);
    move = new Timer(32, this);

    // Closing either frame exits the whole program.
    wa = new WindowAdapter() {

      public void windowClosing (WindowEvent we) {

        quit();
      }
    };

    Toolkit tk = w.getToolkit();

    mouse = tk.createImage(getClass().getResource("mouse.gif"));
    mbusy = tk.createImage(getClass().getResource("busy.gif"));
    menuA = tk.createImage(getClass().getResource("menu_a.gif"));
    menuB = tk.createImage(getClass().getResource("menu_b.gif"));
    menuC = tk.createImage(getClass().getResource("menu_c.gif"));

    w.setCursor(mouse, 11, 11, 5, 5);
    w.setCursorComposite(cinv);

    Dimension size = tk.getScreenSize();

    // The fullscreen frame exists only when the device supports it. Otherwise full stays null, so
    // toggleFullscreen does nothing and the FULL item is disabled.
    if (screen.isFullScreenSupported()) {
      full = new JFrame(NAME);
      full.setSize(size);
      full.setResizable(false);
      full.setUndecorated(true);
      full.setBackground(glry.fbg);
      full.addKeyListener(this);
      full.addWindowListener(wa);
      full.addWindowFocusListener(this);
    }

    // The windowed frame starts at three quarters of the screen and centered, for example 1440 by
    // 810 on a 1920 by 1080 screen.
    size.width = (int)(size.width * 0.75);
    size.height = (int)(size.height * 0.75);

    win = new JFrame(NAME);
    win.setSize(size);
    win.setLocationRelativeTo(null);
    // An odd windowState (1 or 3) means maximized.
    if (glry.windowState % 2 > 0) {
      win.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
    win.setBackground(glry.bg);
    // buildMenu may hide the bar right away through glry.hideMenu, so it runs before the listeners
    // are added.
    win.setJMenuBar(this.buildMenu());
    win.setContentPane(w);
    win.addComponentListener(this);
    win.addKeyListener(this);
    win.addWindowListener(wa);
    win.addWindowFocusListener(this);
    // Listeners on the pane move with it when swap hands it between frames, so mouse input follows
    // into fullscreen. Key and focus listeners are added to each frame separately.
    w.addComponentListener(this);
    w.addMouseWheelListener(this);
    w.addMouseMotionListener(this);
    w.addMouseListener(this);
    w.addListener(this);
    pipe.addListener(this);
  }

  public void actionPerformed (ActionEvent ae) {

    String cmd;

    // After a second of inactivity, the cursor is hidden until the next mouse motion calls
    // resetTimer.
    if (ae.getSource() == idle) {
      idle.stop();
      w.setCursorVisible(false);
      return;
    }
    if (ae.getSource() == move) {
      if (moveX == 0.0 && moveY == 0.0) {
        move.stop();
        return;
      }

      // Each tick adds one pixel in the current direction, so a step of 1 becomes 2, 3 and so on.
      // After ten ticks, about a third of a second, the pane moves 11 pixels per tick. An axis at
      // zero stays still because signum(0) is 0.
      moveX += Math.signum(moveX);
      moveY += Math.signum(moveY);

      w.nudge((int)moveX, (int)moveY);
      return;
    }

    cmd = ae.getActionCommand();

    // These == tests hold because buildItem is given the same constant strings.
    if (cmd == OPEN) {
      show(openDialog(this, true));
    } else if (cmd == NEXT) {
      loadNext(true);
    } else if (cmd == PREV) {
      loadNext(false);
    } else if (cmd == RAND) {
      loadRandom();
    } else if (cmd == LAST) {
      load(prev);
    } else if (cmd == EXIT) {
      quit();
    } else if (cmd == ZINT) {
      im.zoom(1);
    } else if (cmd == ZOUT) {
      im.zoom(-1);
    } else if (cmd == ZTOG) {
      im.toggleScale();
    } else if (cmd == ZFUL) {
      im.scaleImage(1.0, true);
    } else if (cmd == ZFIT) {
      im.scaleImage(0.0, true);
    } else if (cmd == FULL) {
      this.toggleFullscreen();
    } else if (cmd == SETT) {
      runSettings(this);
    } else if (esc) {
      esc = false;
    } else {
      this.toggleMenu();
    }
  }

  JMenuBar buildMenu () {

    JMenu m;

    // Kept in menu so that toggleMenu, which can run below, and toggleFullscreen can read its
    // enabled state.
    menu = new JMenuBar();

    m = new JMenu(FILE);
    m.setMnemonic(KeyEvent.VK_F);

    // With ctrl set on Mac, buildItem turns a nonzero mask into Meta.
    m.add(this.buildItem(OPEN, KeyEvent.VK_O, KeyEvent.CTRL_MASK, MAC));
    m.addSeparator();
    m.add(this.buildItem(NEXT, KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK, MAC));
    m.add(this.buildItem(PREV, KeyEvent.VK_LEFT, KeyEvent.ALT_MASK, MAC));
    // Random and Last pass false, so they keep Ctrl even on Mac.
    m.add(this.buildItem(RAND, KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK, false));
    m.add(this.buildItem(LAST, KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK, false));
    if (!MAC) {
      m.addSeparator();
      m.add(this.buildItem(EXIT, KeyEvent.VK_F4, KeyEvent.ALT_MASK, false));
    }

    menu.add(m);

    m = new JMenu(VIEW);
    m.setMnemonic(KeyEvent.VK_V);
    m.add(this.buildItem(ZINT, KeyEvent.VK_PAGE_UP, 0, false));
    m.add(this.buildItem(ZOUT, KeyEvent.VK_PAGE_DOWN, 0, false));
    m.add(this.buildItem(ZTOG, KeyEvent.VK_SPACE, 0, false));
    m.add(this.buildItem(ZFUL, KeyEvent.VK_HOME, 0, false));
    m.add(this.buildItem(ZFIT, KeyEvent.VK_END, 0, false));
    m.addSeparator();
    m.add(this.buildItem(FULL, KeyEvent.VK_F11, 0, false));
    // Without a fullscreen frame, the item just added is disabled.
    if (full == null) {
      m.getItem(m.getItemCount() - 1).setEnabled(false);
    }
    if (!MAC) {
      m.add(this.buildItem(HIDE, KeyEvent.VK_ESCAPE, 0, false));
      m.add(this.buildItem(SETT, KeyEvent.VK_ENTER, KeyEvent.ALT_MASK, false));
    }

    menu.add(m);

    // menu is already assigned here, so toggleMenu sees a freshly enabled bar and hides it.
    if (glry.hideMenu) {
      this.toggleMenu();
    }
    return menu;
  }

  /**
   * A key of 0 gives no accelerator. A zero mask stays zero even with ctrl set, so plain keys are
   * never turned into Meta.
   */
  JMenuItem buildItem (String cmd, int key, int mask, boolean ctrl) {

    JMenuItem mi = new JMenuItem(cmd);

    if (key != 0) {
      if (ctrl && mask != 0) {
        mask = KeyEvent.META_MASK;
      }
      mi.setAccelerator(KeyStroke.getKeyStroke(key, mask));
    }
    mi.addActionListener(this);
    return mi;
  }

  /**
   * Refreshes the modifier flags from each event's extended mask. AltGr counts as Alt, and Meta
   * counts only on Mac. A change of Shift flips the overlay's button set and repaints it, so
   * pressing or releasing Shift while the overlay is up swaps between the two sets.
   */
  void checkModifiers (InputEvent ie) {

    ctrlDn = (ie.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0;
    metaDn = MAC && (ie.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0;
    altDn = (ie.getModifiersEx() & (KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0;

    boolean newDn = (ie.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;

    if (newDn != shiftDn) {
      shiftDn = newDn;
      context.alt = !context.alt;
      context.repaint();
    }
  }

  public void componentResized (ComponentEvent ce) {

    // Only resizes of the pane in a visible window count; resize events from win itself are
    // skipped.
    if (ce.getComponent() == win || !win.isVisible()) {
      return;
    }

    // Saves 1 when the window is maximized, otherwise 0.
    glry.setState((win.getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0 ? 1 : 0);

    w.repaint();
  }

  public void componentMoved (ComponentEvent ce) {
  }

  public void componentShown (ComponentEvent ce) {
  }

  public void componentHidden (ComponentEvent ce) {
  }

  /**
   * Loading ends here whether or not it failed, so the busy cursor is cleared and loaded is set
   * either way.
   */
  public void imageLoaded (ImageManager im, boolean bErr) {

    setBusy(false);
    loaded = true;
  }

  public void imageUpdate (ImageManager im, double scale) {

    setTitle(scale);
  }

  /**
   * An axis takes the unit direction only when it is idle or reversing. With moveX = -3 and x = 1,
   * -3 / 1 <= 0, so moveX becomes 1. With moveX = 5 and x = 1, the speed is kept, so key repeat
   * does not reset the acceleration. The first press nudges at once and starts the timer.
   */
  void keyMove (int x, int y) {

    if (x != 0 && moveX / x <= 0.0) {
      moveX = x;
    }

    if (y != 0 && moveY / y <= 0.0) {
      moveY = y;
    }

    if (!move.isRunning()) {
      w.nudge((int)moveX, (int)moveY);
      move.start();
    }
  }

  /**
   * Stops an axis only when it was moving in the released key's direction, so releasing Left while
   * Right is held keeps scrolling right. The move timer stops itself once both axes are zero.
   */
  public void keyReleased (KeyEvent ke) {

    this.checkModifiers(ke);

    switch (ke.getKeyCode()) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_KP_UP:
        if (moveY < 0.0) {
          moveY = 0.0;
        }
        break;
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_DOWN:
        if (moveY > 0.0) {
          moveY = 0.0;
        }
        break;
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_KP_LEFT:
        if (moveX < 0.0) {
          moveX = 0.0;
        }
        break;
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_KP_RIGHT:
        if (moveX > 0.0) {
          moveX = 0.0;
        }
        break;
    }
  }

  public void keyPressed (KeyEvent ke) {

    this.checkModifiers(ke);

    switch (ke.getKeyCode()) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_KP_UP:
        // Up with any modifier zooms in instead of scrolling.
        if (ctrlDn || altDn || metaDn) {
          im.zoom(1);
          return;
        }
        keyMove(0, -1);
        return;
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_DOWN:
        if (ctrlDn || altDn || metaDn) {
          im.zoom(-1);
          return;
        }
        keyMove(0, 1);
        return;
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_KP_LEFT:
        // On Mac the menu's Next and Previous items use Meta, so Alt is handled here and Meta is
        // left to the menu. Elsewhere these keys are handled here only while the menu is hidden,
        // so no key acts twice.
        if (altDn) {
          if (MAC || !visMenu) {
            loadNext(false);
          }
          return;
        }
        if (metaDn) {
          if (!MAC) {
            loadNext(false);
          }
          return;
        }
        if (ctrlDn) {
          if (!visMenu) {
            load(prev);
          }
          return;
        }
        keyMove(-1, 0);
        return;
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_KP_RIGHT:
        if (altDn) {
          if (MAC || !visMenu) {
            loadNext(true);
          }
          return;
        }
        if (metaDn) {
          if (!MAC) {
            loadNext(true);
          }
          return;
        }
        if (ctrlDn) {
          if (!visMenu) {
            loadRandom();
          }
          return;
        }
        keyMove(1, 0);
        return;
      case KeyEvent.VK_PAGE_UP:
        // Unmodified zoom, toggle and F11 keys are menu accelerators. They are handled here only
        // when the menu is hidden or a modifier is held.
        if (!visMenu || ctrlDn || altDn || metaDn) {
          im.zoom(1);
        }
        return;
      case KeyEvent.VK_PAGE_DOWN:
        if (!visMenu || ctrlDn || altDn || metaDn) {
          im.zoom(-1);
        }
        return;
      case KeyEvent.VK_SPACE:
        if (!visMenu || ctrlDn || altDn || metaDn) {
          im.toggleScale();
        }
        return;
      case KeyEvent.VK_HOME:
        if (!visMenu || ctrlDn || altDn || metaDn) {
          im.scaleImage(1.0, true);
        }
        return;
      case KeyEvent.VK_END:
        if (!visMenu || ctrlDn || altDn || metaDn) {
          im.scaleImage(0.0, true);
        }
        return;
      case KeyEvent.VK_ENTER:
        if (altDn) {
          if (MAC || !visMenu) {
            runSettings(this);
          }
        } else if (metaDn) {
          runSettings(this);
        } else if (ctrlDn) {
          loadRandom();
        } else {
          loadNext(true);
        }
        return;
      case KeyEvent.VK_BACK_SPACE:
        if (ctrlDn) {
          load(prev);
        } else {
          loadNext(false);
        }
        return;
      case KeyEvent.VK_F11:
        if (!visMenu || ctrlDn || altDn || metaDn) {
          this.toggleFullscreen();
        }
        return;
      case KeyEvent.VK_ESCAPE:
        // The first Escape with the menu hidden sets esc and falls through to the toggle at the
        // end. A second Escape, or one with the menu shown, only clears esc.
        if (!visMenu && !esc) {
          esc = true;
          break;
        }
        esc = false;
        return;
      case KeyEvent.VK_O:
        // Opens only with Ctrl or Meta held and only where the Open accelerator will not fire:
        // either the menu is hidden, or it is Ctrl on Mac, where the item uses Meta.
        if ((!ctrlDn && !metaDn) || ((!MAC || !ctrlDn) && visMenu)) {
          break;
        }
        show(openDialog(this, true));
        return;
      default:
        break;
    }

    // Any other key without modifiers leaves fullscreen, or, outside fullscreen, shows or hides
    // the menu.
    if (!ctrlDn && !altDn && !metaDn && !shiftDn) {
      if (fullscreen) {
        this.toggleFullscreen();
      } else {
        this.toggleMenu();
      }
    }
  }

  public void keyTyped (KeyEvent ke) {
  }

  boolean load (File f) {

    return load(f, false);
  }

  /**
   * Cancels any pending list build first. An invalid file, or the one already shown in a loaded
   * list, just clears busy and returns false. A file already in the list is shown directly.
   * Otherwise busy is set, the file becomes glry.seed, and a Task builds a new list that arrives
   * in taskCompleted. reset relies on the false return to fall back to the old seed.
   */
  boolean load (File f, boolean restore) {

    int ix;

    if (loader != null) {
      loader.cancel(true);
      loader = null;
    }

    if (!Gallery.isValid(f) || (loaded && f.equals(files.get(fileIndex)))) {
      return setBusy(false);
    }
    if (loaded) {
      ix = files.indexOf(f);
      if (ix >= 0) {
        loadImage(ix, true);
        return true;
      }
    }
    if (Gallery.isEmpty(f)) {
      return false;
    }
    setBusy(true);

    // restore makes taskCompleted keep the current image when it is in the new list.
    usePrev = restore;
    glry.seed = f;
    loader = Task.call(glry, this);
    return true;
  }

  /**
   * Wraps ix: with 5 files, 5 becomes 0 and -1 becomes 4. Returns false only when an ordinary file
   * failed to load, which tells the loops in loadNext and loadRandom to drop it; a null entry or a
   * gallery returns true. On success, save records the file being left as prev.
   */
  boolean loadImage (int ix, boolean save) {

    if (ix >= files.size()) {
      ix = 0;
    } else if (ix < 0) {
      ix = files.size() - 1;
    }

    File f = files.get(ix);

    // setBusy returns its argument, so busy now shows whether setFile started a load.
    if (!setBusy(im.setFile(f, this))) {
      if (f == null || Gallery.isGallery(f)) {
        return true;
      }
      this.setTitle(NAME);
    } else {
      if (save) {
        prev = files.get(fileIndex);
      }
      fileIndex = ix;
      this.setTitle(f.getName());
    }
    return busy;
  }

  void loadNext (boolean fwd) {

    int ix = fileIndex + (fwd ? 1 : -1);

    // loadImage returns false only for an ordinary file that failed to load. That file is dropped
    // and the next one tried. Going forward, removal shifts the next file into ix, so ix only
    // needs wrapping. fileIndex follows the current file down when an earlier one is dropped.
    while (!loadImage(ix, true)) {
      // Repeats loadImage's wrap so that ix names the entry that was tried: with 4 files, 4
      // becomes 0 and -1 becomes 3.
      ix = Math.floorMod(ix, files.size());
      files.remove(ix);
      if (ix < fileIndex) {
        --fileIndex;
      }

      // An emptied list gets one null entry, which loadImage accepts, so the loop ends. loaded
      // goes false, so the next load builds a fresh list.
      if (files.isEmpty()) {
        files.add(null);
        loaded = false;
      }
      if (fwd) {
        if (ix >= files.size()) {
          ix = 0;
        }
      } else if (--ix < 0) {
        ix = files.size() - 1;
      }
    }
  }

  /**
   * Picks uniformly among entries other than the current one and prev. It draws from a range
   * shortened by the excluded count, then steps over the excluded indices in ascending order. With
   * 5 files, fileIndex 1 and prev at 3, test runs 0 to 2 and maps to 0, 2 or 4.
   */
  void loadRandom () {

    int diff = files.indexOf(prev);
    int test = (int)((files.size() - (diff == fileIndex ? 1 : 2)) * Math.random());

    if (diff < fileIndex && test >= diff) {
      ++test;
    }
    if (test >= fileIndex) {
      ++test;
    }
    if (diff > fileIndex && test >= diff) {
      ++test;
    }

    while (!loadImage(test, true)) {
      files.remove(test);
      if (test < fileIndex) {
        --fileIndex;
      }

      if (files.isEmpty()) {
        files.add(null);
        loaded = false;
      }
      // After a failure, the retry draws from the whole list with no exclusions.
      test = (int)(files.size() * Math.random());
    }
  }

  /**
   * Handles text from the pipe: a nonempty string is opened as a file, and an empty one only
   * brings the window forward. Nothing happens until socketCreated has finished.
   */
  public void messageReceived (String s) {

    if (!init) {
      return;
    }
    if (s.length() > 0) {
      show(new File(s));
    } else {
      show(null);
    }
  }

  /**
   * When the pane drops from another mode to plain MOVE, the mode is cleared to 0.
   */
  public void modeChanged (CursorPane pane, int oldMode) {

    if (oldMode <= 0 || w.getMode() != CursorPane.MOVE) {
      return;
    }
    w.setMode(0);
  }

  public void mouseClicked (MouseEvent me) {
  }

  public void mouseExited (MouseEvent me) {
  }

  /**
   * Keeps the cursor visible during a drag and repaints the overlay so its highlight follows the
   * cursor.
   */
  public void mouseDragged (MouseEvent me) {

    if (idle.isRunning()) {
      idle.stop();
    }
    if (context.getOwner() != null) {
      context.repaint();
    }
  }

  /**
   * Entering the pane while it is not captured cancels any press and keyboard scroll and removes
   * the overlay, since the release may have happened outside.
   */
  public void mouseEntered (MouseEvent me) {

    if (w.isCaptured()) {
      return;
    }

    this.checkModifiers(me);

    pressed = false;
    moveY = moveX = 0.0;
    context.alt = shiftDn;

    w.setOverlay(null);

    if (fullscreen && glry.autoScroll && w.inFocusedWindow()) {
      w.setMode(CursorPane.SCRB);
    }
  }

  public void mouseMoved (MouseEvent me) {

    this.resetTimer();
  }

  public void mousePressed (MouseEvent me) {

    this.checkModifiers(me);

    int which = me.getButton();
    int set;

    // Ctrl-click acts as the right button, and Alt-click as the middle one.
    if (which == MouseEvent.BUTTON1) {
      if (ctrlDn) {
        which = MouseEvent.BUTTON3;
      } else if (altDn) {
        which = MouseEvent.BUTTON2;
      }
    }

    // A second button pressed while one is held switches the overlay to the other button set. If
    // the new button is not the middle one and the cursor is on a button, the overlay only
    // repaints. Otherwise it is re-centered on another button.
    if (pressed) {
      context.alt = !context.alt;
      if (which != MouseEvent.BUTTON2 && context.getButton() >= 0) {
        context.repaint();
        return;
      }
      if ((me.getModifiersEx() & KeyEvent.BUTTON2_DOWN_MASK) != 0) {
        which = MouseEvent.BUTTON2;
      } else if (which == MouseEvent.BUTTON1) {
        which = MouseEvent.BUTTON3;
      } else {
        which = MouseEvent.BUTTON1;
      }
    } else if (fullscreen && glry.autoScroll) {
      w.setMode(CursorPane.LOCK);
    } else if (which == MouseEvent.BUTTON2) {
      w.setMode(CursorPane.SCRB | CursorPane.LOCK);
    } else {
      w.setMode(CursorPane.MOVE | CursorPane.LOCK);
    }
    // The overlay opens with the pressed button's own action under the cursor: left centers Next
    // (2), right centers Previous (0), and the others center the scale toggle (1). A press and
    // release in place therefore acts at once.
    switch (which) {
      case MouseEvent.BUTTON1:
        set = 2;
        break;
      case MouseEvent.BUTTON3:
        set = 0;
        break;
      default:
        set = 1;
        break;
    }
    if (idle.isRunning()) {
      idle.stop();
    }
    context.setPosition(w.getCursorPosition(null), set);
    w.setOverlay(context);
    w.setCursorVisible(true);

    pressed = true;
    context.repaint();
  }

  public void mouseReleased (MouseEvent me) {

    this.checkModifiers(me);

    // Waits until every button is up, so a chord acts only once, on the last release.
    if ((me.getModifiersEx() & (KeyEvent.BUTTON1_DOWN_MASK |
                                KeyEvent.BUTTON2_DOWN_MASK |
                                KeyEvent.BUTTON3_DOWN_MASK)) != 0) {
      return;
    }

    int click = context.getButton();

    pressed = false;
    w.setOverlay(null);

    if (fullscreen && glry.autoScroll && w.inFocusedWindow()) {
      w.setMode(CursorPane.SCRB);
    } else {
      w.setMode(0);
    }
    context.alt = shiftDn;

    // Button actions are 0 previous, 1 toggle scale and 2 next; in the alt set, 3 is the last
    // viewed file, 4 fullscreen and 5 random.
    switch (click) {
      case 0:
        loadNext(false);
        break;
      case 1:
        im.toggleScale();
        break;
      case 2:
        loadNext(true);
        break;
      case 3:
      case 5:
        if (click == 3) {
          load(prev);
        } else {
          loadRandom();
        }
        break;
      case 4:
        this.toggleFullscreen();
        break;
      default:
        break;
    }
    resetTimer();
    context.repaint();
  }

  public void mouseWheelMoved (MouseWheelEvent mwe) {

    if (!pressed) {
      resetTimer();
    }
    // Negative wheel rotation zooms in: a rotation of -1 gives zoom(1).
    im.zoom(-mwe.getWheelRotation());
  }

  /**
   * Starts at glry.root, or, with retry, at the shown image's file, and returns null when
   * cancelled. With a parent, fullscreen is left and input state is cleared first.
   */
  static File openDialog (Display parent, boolean retry) {

    File f = glry.root;
    JFrame win = null;

    if (parent != null) {
      win = parent.prepareForDialog();

      if (retry && parent.im.getFile() != null) {
        f = parent.im.getFile();
      }
    }

    JFileChooser jfc = new JFileChooser(f);

    jfc.setFileFilter(glry);

    if (jfc.showOpenDialog(win) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return jfc.getSelectedFile();
  }

  /**
   * Draws the error-pane text set up in the constructor: UNLD, centered, in a color from the
   * inverted brightness of the background. The baseline at (height + ascent) / 2 centers the
   * ascent box vertically.
   */
  public void paint (Graphics graphics) {

    Graphics2D g2 = (Graphics2D)graphics;
    FontMetrics fm = g2.getFontMetrics();
    g2.setColor(new Color(InvertedSilhouette.inverted(InvertedSilhouette.brightness(g2.getBackground()
                                                                                       .getRGB()))));
    g2.drawString(UNLD,
                  (this.getWidth() - fm.stringWidth(UNLD)) / 2,
                  (this.getHeight() + fm.getAscent()) / 2);
  }

  /**
   * Press and modifier flags are cleared because their release events may go to the dialog instead
   * of these listeners, which would leave the flags stuck.
   */
  private JFrame prepareForDialog () {

    if (fullscreen) {
      this.toggleFullscreen();
    }

    context.alt = pressed = shiftDn = metaDn = altDn = ctrlDn = false;
    moveY = moveX = 0.0;

    w.setOverlay(null);

    w.setMode(0);
    w.setCursorVisible(false);

    return win;
  }

  /**
   * Applies changed settings to the frames, then matches the fullscreen and maximized state. It
   * rebuilds the list with loaded = false, so load does not short-cut on the current file. restore
   * keeps the current image if it is still listed. If the new gallery starts nothing, the old seed
   * is reloaded.
   */
  void reset (Settings config) {

    this.updateSettings(im, glry);
    win.setBackground(glry.bg);
    if (full != null) {
      full.setBackground(glry.fbg);
    }

    if (glry.windowState > 1 != fullscreen) {
      this.toggleFullscreen();
    }
    if (!fullscreen) {
      if (glry.windowState < 1) {
        win.setExtendedState(JFrame.NORMAL);
      } else {
        win.setExtendedState(JFrame.MAXIMIZED_BOTH);
      }
    }

    loaded = false;
    if (!load(config.newGallery, true)) {
      load(glry.seed, true);
    }
  }

  /**
   * Shows the cursor and starts or restarts the hide delay. While busy, the timer is stopped
   * instead, so the busy cursor stays visible.
   */
  void resetTimer () {

    if (idle.isRunning()) {
      if (busy) {
        idle.stop();
      } else {
        idle.restart();
      }
    } else if (!busy) {
      idle.start();
    }
    w.setCursorVisible(true);
  }

  /**
   * d may be null; then no window is prepared and no reset is done. config.changed is read right
   * after setVisible returns.
   */
  static void runSettings (Display d) {

    JFrame win = (d == null) ? null : d.prepareForDialog();
    Settings config = new Settings(win, glry, MAC);

    config.setVisible(true);
    if (d != null && config.changed) {
      d.reset(config);
    }
  }

  /**
   * Acts only on a change, and returns the new state so callers can pass a load result through it.
   * Going busy stops the hide timer and shows the busy cursor; going idle restarts the timer and
   * restores the normal cursor.
   */
  boolean setBusy (boolean busy) {

    if (busy == this.busy) {
      return busy;
    }
    if (busy) {
      if (idle.isRunning()) {
        idle.stop();
      }
      w.setCursor(mbusy, null);
      w.setCursorVisible(true);
    } else {
      if (!idle.isRunning()) {
        idle.start();
      }
      w.setCursor(mouse, null);
    }
    this.busy = busy;
    return busy;
  }

  void setTitle (String s) {

    title = s;
    win.setTitle(title);
    if (full != null) {
      full.setTitle(title);
    }
  }

  /**
   * Appends the rounded percentage to the base title, on the windowed frame only: a scale of 0.456
   * shows "name (46%)".
   */
  void setTitle (double scale) {

    win.setTitle(title + " (" + (int)Math.round(scale * 100.0) + "%)");
  }

  /**
   * A different file clears the pane, so taskCompleted finds no content and reapplies the saved
   * window and scale state. The iconified bit is cleared and the window is raised.
   */
  void show (File f) {

    if (f != null && !f.equals(im.getFile())) {
      w.setContent(null);
    }
    if (fullscreen) {
      full.setExtendedState(JFrame.NORMAL);
    } else {
      win.setExtendedState(win.getExtendedState() &~ JFrame.ICONIFIED);
      win.toFront();
    }
    if (f != null) {
      load(f);
    }
  }

  /**
   * When sink() reports true, this process sends its start file, or a single space when there is
   * none, through the pipe and exits. Otherwise the window appears and the images are preloaded. A
   * file is asked for if none is set and the saved state is not fullscreen, since main already
   * asked in that case. The first load starts, and init is set last.
   */
  public void socketCreated () {

    if (init) {
      return;
    }
    if (pipe.sink()) {
      if (prev == null) {
        pipe.send(" ");
      } else {
        pipe.send(prev.getAbsolutePath());
      }
      pipe.close();
      System.exit(0);
    }
    win.setVisible(true);
    ImageManager.load(mouse, mbusy, menuA, menuB, menuC);
    if (glry.windowState < 2 && prev == null) {
      prev = openDialog(this, false);
    }
    w.start();
    load(prev);
    init = true;
  }

  /**
   * a is hidden before the content moves, so only one frame shows the pane at a time.
   */
  void swap (JFrame a, JFrame b) {

    a.setVisible(false);

    Container o = a.getContentPane();

    a.setContentPane(b.getContentPane());
    b.setContentPane(o);

    b.setVisible(true);
  }

  public void taskCompleted (Task<List<File>> task) {

    if (task != loader) {
      return;
    }

    List<File> list = loader.result();

    loader = null;

    // No content means a first load or one started through show, so the fit scale and saved window
    // state apply.
    if (w.getContent() == null) {
      im.useScaled = glry.fitScale;
      if (glry.windowState > 1 != fullscreen) {
        this.toggleFullscreen();
      }
      if (!fullscreen) {
        if (glry.windowState < 1) {
          win.setExtendedState(JFrame.NORMAL);
        } else {
          win.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
      }
    }
    if (list != null && !list.isEmpty()) {
      // Remembers the image shown from the old list before the list is replaced.
      File f = files.get(fileIndex);
      files = list;
      loaded = false;
      // On the restore path, that image stays on screen without being saved as prev.
      if (usePrev && files.contains(f)) {
        loadImage(files.indexOf(f), false);
        return;
      }
      prev = f;
    } else if (setBusy(load(openDialog(this, false)))) {
      return;
    }
    int ix;
    // The start is random, or the seed's position in the list; a seed not in the list (-1) starts
    // at 0.
    if (glry.random) {
      ix = (int)(files.size() * Math.random());
    } else {
      ix = files.indexOf(glry.seed);
    }
    loadImage(ix < 0 ? 0 : ix, false);
  }

  /**
   * Entering fullscreen adds 2 to windowState and leaving it subtracts 2, which keeps the
   * maximized bit. Exclusive fullscreen is released before the content returns to win, and menu
   * visibility counts only outside fullscreen.
   */
  void toggleFullscreen () {

    if (full == null) {
      return;
    }

    fullscreen = !fullscreen;

    if (fullscreen) {
      swap(win, full);
      visMenu = false;

      if (glry.windowState < 2) {
        glry.setState(glry.windowState + 2);
      }
    } else {
      screen.setFullScreenWindow(null);
      swap(full, win);
      visMenu = menu.isEnabled();

      if (glry.windowState > 1) {
        glry.setState(glry.windowState - 2);
      }
    }
    esc = false;
  }

  /**
   * Hiding also disables the bar. visMenu tracks whether the menu is on screen, so it stays false
   * in fullscreen even when the bar is enabled.
   */
  void toggleMenu () {

    if (MAC) {
      return;
    }
    if (menu.isEnabled()) {
      menu.setVisible(false);
      menu.setEnabled(false);
      visMenu = false;
    } else {
      menu.setEnabled(true);
      menu.setVisible(true);
      visMenu = !fullscreen;
    }
  }

  static void updateSettings (ImageManager im, Gallery glry) {

    if (glry == null) {
      return;
    }
    im.setBorder(!glry.hideBorder);
    im.setScaleThreshold(glry.maxPixels);
  }

  /**
   * The full frame takes exclusive fullscreen only while it is focused, and windowLostFocus drops
   * it. Every focus gain resets the pane and its scale values.
   */
  public void windowGainedFocus (WindowEvent wev) {

    if (wev.getWindow() == full) {
      screen.setFullScreenWindow(full);

      if (glry.autoScroll) {
        w.setMode(CursorPane.SCRB);
      }
    }
    w.reset();
    im.setScaleVars(false);
  }

  public void windowLostFocus (WindowEvent wev) {

    if (wev.getWindow() == full) {
      screen.setFullScreenWindow(null);
      w.setMode(0);
    }
  }
}
