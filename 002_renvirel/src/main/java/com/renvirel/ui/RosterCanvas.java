/*
 * Holds the roster as a Vector of RosterItem and draws it, fed by applyRoster for roster pushes,
 * handlePresence (through mergeContact) for presence, and handleMessage for chat traffic. Each
 * paint rebuilds visibleRows, the list of contact indexes in display order, and getSelectedRow and
 * getSelectedContact read it through selectedIndex, so what counts as selected depends on the
 * latest paint. Key presses move the selection or the toolbar highlight, open a chat popup, or
 * pass a Command to commandAction, which switches to other screens through LociMidlet.instance.
 * paint, clearContacts, handlePresence, removeContact, applyRoster and repaintSafely are
 * synchronized on the canvas, so contact list changes made through them do not interleave with a
 * paint.
 */
package com.renvirel.ui;

import app.AppContext;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.MessageStanza;
import com.renvirel.core.stanza.PresenceStanza;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen roster list. Rows start below a 24 px header bar, and the rows on screen are rebuilt
 * from contacts on every paint. While toolbarTicks is above zero, a six-button toolbar is drawn
 * over the list and the fire key runs toolbar commands.
 */
public class RosterCanvas extends FullCanvas
  implements CommandListener, Runnable
{
  private int unusedCounter=0;
  
  /**
   * Maps avatar hash strings to loaded Images; loadAvatar only ever adds entries.
   */
  private Hashtable avatarCache;
  
  public Image awayIcon;
  
  /**
   * Master contact list; the indexes stored in visibleRows point into it, so removing an element
   * shifts later indexes until the next paint rebuilds the rows.
   */
  private Vector contacts;
  
  public Image buttonIcon;
  public Image buttonPressedIcon;
  /**
   * Current popup Form
   */
  public ChatScreen activePopup;
  private Command consoleCommand;
  private Command aboutCommand;
  /** Index of selected row in list */
  private int selectedIndex;
  /**
   * Index of the highlighted toolbar button
   */
  private int toolbarIndex;
  /** Vertical scroll offset in pixels */
  private int scrollY;
  /**
   * Icon displayed next to DND contact
   */
  public Image dndIcon;

  private Command quitCommand;
  private Command updateCommand;
  private Command logoutCommand;

  /**
   * Six toolbar icons; slot 3 also serves as the icon for service rows in drawContactRow, and
   * drawToolbar shows slot 5 first, in reverse order.
   */
  public Image[] toolbarIcons;
  /**
   * Number of unread messages
   */
  public int unreadCount;
  /** Last contact in the list with unread messages */
  public RosterItem unreadContact;

  private Command registerCommand;

  public Image newMessageIcon;

  public Image aimIcon;

  public Image icqIcon;

  public Image msnIcon;

  public Image yahooIcon;

  public Image logoIcon;

  public boolean rosterRequested;

  private Command statusCommand;

  /**
   * Set to 23 px; drawContactRow draws the status line only at exactly this height, and the header
   * and unread bar are sized from it.
   */
  private int rowHeight;

  private Command toggleOfflineCommand;

  /**
   * Thread running run(); showToolbar starts a new one when the countdown has finished or none was
   * ever started.
   */
  private Thread toolbarThread;

  /**
   * Set by key handling and counted down by run() on the toolbar thread; any value above zero
   * means the toolbar is drawn and FIRE goes to the toolbar.
   */
  int toolbarTicks;

  private Command addContactCommand;

  /**
   * When true, paint also lists active services and inactive contacts that are not services.
   */
  private boolean showOffline;

  /**
   * Integer contact indexes in the order the rows appear, cleared and refilled on every paint;
   * selectedIndex is a position in this list, not in contacts.
   */
  private Vector visibleRows;

  /**
   * Icon displayed next to XA contact
   */
  public Image xaIcon;

  public RosterCanvas(String title)
  {
    showOffline = false;

    this.contacts = new Vector();
    visibleRows = new Vector();
    avatarCache = new Hashtable();
    showOffline = false;

    // Menu labels come from the application bundle, so a missing "menu" or "buddylist" child makes
    // the constructor fail.
    XmlElement menu = AppContext.getInstance().getBundle()
        .getChild("menu");

    String labelAbout = menu.getChild("about").getText();
    String labelLogout = menu.getChild("logout").getText();

    XmlElement buddyList = AppContext.getInstance().getBundle()
        .getChild("buddylist");

    String labelAdd = buddyList.getChild("add").getText();
    String labelRegister = buddyList.getChild("register").getText();
    buddyList.getChild("sw").getText();
    String labelStatus = buddyList.getChild("status").getText();

    buddyList.getChild("avatar").getText();

    // Starting at -24 makes paint's first yPos equal 24, so the first row sits just below the
    // header bar.
    scrollY = -24;
    selectedIndex = 0;
    // 6 lies outside the toolbar range 0..5, so no button is highlighted at first; a left press
    // takes it to 5, while a right press leaves it at 6, and firing at 6 computes case -1, so
    // nothing runs.
    toolbarIndex = 6;
    rowHeight = 23;
    toolbarTicks = 0;
    rosterRequested = false;
    unreadCount = 0;
    unreadContact = null;
    activePopup = null;

    addContactCommand = new Command(labelAdd, Command.SCREEN, 4);

    updateCommand = new Command("Update", Command.SCREEN, 8);

    consoleCommand = new Command("View console", Command.SCREEN, 7);

    logoutCommand = new Command(labelLogout, Command.SCREEN, 10);
    quitCommand = new Command("Quit", Command.EXIT, 10);

    statusCommand = new Command(labelStatus, Command.ITEM, 1);

    registerCommand = new Command(labelRegister, Command.ITEM, 8);


    aboutCommand = new Command(labelAbout, Command.ITEM, 10);

    // One failed image load skips the rest of this block, so the images after it stay null.
    try
    {
      logoIcon = Image.createImage("/icons/tipicim_logo.png");
      xaIcon = Image.createImage("/icons/onlineXA.png");
      dndIcon = Image.createImage("/icons/onlineDND.png");
      awayIcon = Image.createImage("/icons/onlineAW.png");

      icqIcon = Image.createImage("/icons/icq_logo.png");
      msnIcon = Image.createImage("/icons/msn_logo.png");
      aimIcon = Image.createImage("/icons/aim_logo.png");
      yahooIcon = Image.createImage("/icons/yahoo_logo.png");

      newMessageIcon = Image.createImage("/icons/posta_new.png");

      buttonIcon = Image.createImage("/icons/pulsante.png");
      buttonPressedIcon = Image.createImage("/icons/pulsante2.png");
      toolbarIcons = new Image[6];
      toolbarIcons[0] = Image.createImage("/icons/switch.png");

      toolbarIcons[1] = Image.createImage("/icons/headline.png");

      toolbarIcons[2] = Image.createImage("/icons/addContact.png");
      toolbarIcons[3] = Image.createImage("/icons/transport.png");

      toolbarIcons[4] = Image.createImage("/icons/about.png");
      toolbarIcons[5] = Image.createImage("/icons/logout.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      LociMidlet.instance.logMessage(e.toString());
    }
  }

  /**
   * Because this override drops everything, none of the Commands built in the constructor are
   * attached to the screen; they serve only as tokens that keyPressed hands to commandAction.
   */
  public void addCommand(Command addCommand)
  {
    // commands are ignored, the canvas draws its own toolbar
  }

  /**
   * Updates the contact matching other's full JID in place, or appends other if none matches. An
   * unknown contact that is not active is dropped. The group chat flag is only ever turned on here,
   * never cleared.
   */
  public void mergeContact(RosterItem other)
  {
    // get other item groups and resources
    int i;
    // i is declared outside the loop so the check after it can tell whether break fired: i equal
    // to contacts.size() means no contact matched.
    for (i = 0; i < contacts.size(); i++)
    {
      RosterItem local = (RosterItem) contacts.elementAt(i);
      // Matching is on the full JID of the incoming item, so the local entry keeps its own alias
      // and subscription while presence fields are copied over.
      if (local.matches(other.getFullJid()))
      {
        Vector resources = other.getResources();
        // synchronize sampled resources
        local.updateResources(other.getActive(), resources);
        // synch only active status
        local.setShow(other.getShow());
        // synchronize avatar data
        local.setData(other.getData());
        // synchronize status text
        local.setStatusText(other.getStatusText());
        // synchronize group chat
        if (!local.isGroupChat())
        {
          local.setGroupChat(other.isGroupChat());
        }
        break;
      }
    }
    // not found: add it if active
    if (i == contacts.size())
    {
      if (other.getActive())
      {
        contacts.addElement(other);
      }
    }
  }

  /**
   * Submit or dismiss current popup screen (without changing popup reference to
   * null)
   */
  public void dismissPopup()
  {
    if (activePopup != null)
    {
      activePopup.onSent(true);
    }
  }

  public void commandAction(Command c, Displayable s)
  {
    // Any exception from a branch is printed and written to the midlet log, and the canvas stays
    // current.
    LociMidlet instance = LociMidlet.instance;

    try
    {
      if (c == toggleOfflineCommand)
      {
        showOffline = !showOffline;
        // The roster is asked for once, the first time offline entries are shown; rosterRequested stays
        // true afterwards.
        if (showOffline && !rosterRequested)
        {
          instance.connection.send(instance.stanzaFactory.buildRosterGetIq());
          rosterRequested = true;
        }
        repaint();
      }
      else if (c == statusCommand)
      {
        instance.showScreen(new SettingsForm());
      }
      else if (c == addContactCommand)
      {
        ContactForm contactForm = new ContactForm();
        instance.display.setCurrent(contactForm);
      }
      else if (c == consoleCommand)
      {
        // The console is told to return to this canvas before it is shown.
        instance.console.returnTo = this;
        instance.showScreen(instance.console);
      }
      else if (c == logoutCommand)
      {
        // disconnect runs on its own thread, so commandAction returns at once.
        new Thread()
        {
          public void run()
          {
            LociMidlet.instance.disconnect();
          }
        }.start();
      }
      else if (c == registerCommand)
      {
        RegisterTransportForm registerForm = new RegisterTransportForm();
        // The registration form and the splash screen are both given this canvas as the screen to
        // go back to.
        registerForm.returnScreen = this;
        instance.showScreen(registerForm);
      }
      else if (c == aboutCommand)
      {
        SplashCanvas about = new SplashCanvas();
        about.showVersionInfo = true;
        about.nextScreen = this;
        instance.showScreen(about);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      instance.logMessage(e.toString());
    }
  }

  /**
   * Network logo for a service type index
   */
  private Image iconByIndex(int index)
  {
    Image icon = null;
    // Index 0 and any index outside 1..4 give the default logo.
    switch (index)
    {
      case 0:
        icon = logoIcon;
        break;
      case 1:
        icon = icqIcon;
        break;
      case 2:
        icon = yahooIcon;
        break;
      case 3:
        icon = msnIcon;
        break;
      case 4:
        icon = aimIcon;
        break;
      default:
        icon = logoIcon;
        break;
    }
    return icon;
  }

  /**
   * Clear current list of contacts to display
   */
  public synchronized void clearContacts()
  {
    // The popup reference is dropped along with the contacts, so the next open builds a fresh
    // popup.
    activePopup = null;
    this.contacts.removeAllElements();
  }

  /**
   * Load and cache avatar into an Image object
   */
  public Image loadAvatar(String hash)
  {
    System.out.println("AVATAR: " + hash);
    Image avatar = null;
    // A cache hit is returned directly; on a miss the image is loaded from the resource
    // /avatar/<hash>.png.
    Object obj = avatarCache.get(hash);
    if (obj == null)
    {
      try
      {
        avatar = Image.createImage("/avatar/" + hash + ".png");
        if (avatar != null)
        {
          avatarCache.put(hash, avatar);
        }
      }
      catch (Exception ex)
      {
        // A failed load is logged and null is returned without caching anything, so a later call
        // with the same hash tries the load again.
        LociMidlet.instance.logMessage("avatar not available");
      }
    }
    else
    {
      avatar = (Image) obj;
    }
    return avatar;
  }

  public int getSelectedRow()
  {
    // 1000 is returned whenever selectedIndex has no entry in visibleRows, for example before the
    // first paint or with an empty list.
    int id = 1000;
    try
    {
      id = ((Integer) visibleRows.elementAt(selectedIndex)).intValue();
    }
    catch (Exception ex)
    {
    }
    return id;
  }

  /**
   * Null when no listed row is selected, as with an empty list.
   */
  public RosterItem getSelectedContact()
  {
    int selection = getSelectedRow();
    // Any row value at or past the contact count, including the 1000 from getSelectedRow, is read
    // as no selection.
    if (selection >= contacts.size())
    {
      return null;
    }
    return (RosterItem) contacts.elementAt(selection);
  }

  public int indexOfContact(String fullJid)
  {
    int i = 0;
    int rv = -1;
    // Linear search that stops at the first contact whose matches() accepts the full JID; -1 when
    // none does.
    while ((i < contacts.size()) && (rv == -1))
    {
      RosterItem r = (RosterItem) contacts.elementAt(i);
      if (r.matches(fullJid))
      {
        rv = i;
      }
      i++;
    }
    return rv;
  }

  public boolean isSubscribed(String jid)
  {
    int i = 0;
    boolean rv = false;
    while ((i < contacts.size()) && (rv == false))
    {
      RosterItem r = (RosterItem) contacts.elementAt(i);
      String subscription = r.getSubscription();
      if (r.matches(jid))
      {
        // Only the first matching contact decides: "both" or "to" gives true, while any other
        // value or a null subscription gives false, and so does no match at all.
        rv =
            ((subscription != null)
                && (subscription.equals("both") || subscription.equals("to")));
        break;
      }
      i++;
    }
    return rv;
  }

  protected void keyPressed(int keyCode)
  {
    // left soft key
    if (keyCode == -6)
    {
      // The left soft key opens the contact chosen by updateUnread, the last one in the list with
      // unread messages; services and the no-unread case do nothing.
      RosterItem unread = unreadContact;
      if (unread == null || unread.isService())
      {
        return;
      }
      // If the open popup already belongs to this contact, its history is refreshed and it is
      // shown again rather than replaced.
      if (activePopup != null
          && unread.getFullJid().equals(activePopup.getContact().getFullJid()))
      {
        activePopup.refreshHistory();
      }
      else if (unread.isGroupChat())
      {
        activePopup = new ChatForm(unread);
      }
      else
      {
        activePopup = new MessageForm(this, unread);
      }
      LociMidlet.instance.showScreen(activePopup);
    }
    else
    {
      // joystick pressed
      if (keyCode == -1)
      {
        // Moving the selection clears toolbarTicks, which hides the toolbar and ends the countdown
        // loop in run() at its next check.
        toolbarTicks = 0;
        if (selectedIndex > 0)
        {
          selectedIndex--;
          // Scrolls up in whole rows until the selected row is below the 24 px header; with
          // rowHeight 23, selectedIndex 2 and scrollY 46, the offsets go 0, 23, 46, so scrollY
          // ends at 0 and the row top is at y 46.
          while (selectedIndex * rowHeight - scrollY < 24)
          {
            scrollY -= rowHeight;
          }
          repaint();
          return;
        }
      }
      else if (keyCode == -2)
      {
        // visibleRows comes from the last paint, so the lower limit is the number of rows listed
        // then.
        int max = visibleRows.size() - 1;
        toolbarTicks = 0;
        if (selectedIndex < max)
        {
          selectedIndex++;
          // Scrolls down in whole rows until the selected row's bottom fits on screen; with height
          // 200, scrollY -24 and selectedIndex 8, the bottom edge is 231, then 208, then 185, so
          // scrollY ends at 22.
          while ((selectedIndex + 1) * rowHeight - scrollY > getHeight())
          {
            scrollY += rowHeight;
          }
          repaint();
          return;
        }
      }
      else if (keyCode == -4)
      {
        // Toolbar index 0 is the rightmost button, so decreasing the index moves the highlight to
        // the right; both directions restart the toolbar countdown.
        if (toolbarIndex > 0)
        {
          toolbarIndex--;
        }
        showToolbar();
      }

      else if (keyCode == -3)
      {
        if (toolbarIndex < 5)
        {
          toolbarIndex++;
        }
        showToolbar();
      }

      else if (keyCode == this.getKeyCode(Canvas.FIRE)
          || keyCode == -7)
      {
        // With the toolbar shown, 6 - toolbarIndex - 1 gives the same icon slot drawToolbar
        // highlights, so the action matches the icon: toolbarIndex 5 runs slot 0 and toolbarIndex
        // 0 runs slot 5.
        if (toolbarTicks > 0)
        {
          // run selected indexed menu command [0..5]
          switch (6 - toolbarIndex - 1)
          {
            case 0:
              commandAction(toggleOfflineCommand, this);
              break;
            case 1:
              commandAction(statusCommand, this);
              break;
            case 2:
              commandAction(addContactCommand, this);
              break;
            case 3:
              commandAction(registerCommand, this);
              break;
            case 4:
              commandAction(aboutCommand, this);
              break;
            case 5:
              commandAction(logoutCommand, this);
              break;
          }
        }
        else
        {
          // With no toolbar shown, FIRE or the right soft key opens the selected contact by the
          // same rules as the unread key; services and no selection do nothing.
          RosterItem sel = getSelectedContact();
          if (sel == null || sel.isService())
          {
            return;
          }
          if (activePopup != null
              && sel.getFullJid().equals(activePopup.getContact().getFullJid()))
          {
            activePopup.refreshHistory();
          }
          else if (sel.isGroupChat())
          {
            activePopup = new ChatForm(sel);
          }
          else
          {
            activePopup = new MessageForm(this, sel);
          }
          LociMidlet.instance.showScreen(activePopup);
        }
      }
    }
  }


  public void handleMessage(MessageStanza msg, boolean toSelf)
  {
    String jid;
    // The alert sound plays for every message, invites included, before any checks.
    AlertType.ERROR.playSound(LociMidlet.instance.display);
    // For messages we sent, the contact is the recipient in "to"; otherwise it is the sender in
    // "from".
    if (toSelf)
    {
      jid = msg.getAttribute("to");
    }
    else
    {
      jid = msg.getAttribute("from");
    }
    XmlElement xElement = msg.getChild("x");
    if (xElement != null
        && "jabber:x:conference".equals(xElement.getNamespace()))
    {
      // Handle conference invite here
      // get group address
      String room = xElement.getAttribute("jid");
      ConfirmForm confirmForm = new ConfirmForm();
      // room address with own nick as resource
      confirmForm.address = room + "/" + LociMidlet.instance.getAccount().getUsername();
      confirmForm.returnTo = this;
      confirmForm.setInvite();
      confirmForm.setText(msg.getBody());
      LociMidlet.instance.showScreen(confirmForm);
    }
    else
    {
      // dispatch to contact
      if (RosterItem.isServerJid(jid))
      {
        // Messages from a server JID are dropped without being stored.
        return;
      }

      RosterItem current = findContact(jid);
      if (current == null)
      {
        // A sender not yet in the list is added with its resource marked active, so the third
        // paint pass lists it.
        current = new RosterItem(jid);
        current.updateResource(true, RosterItem.getResource(jid));
        this.contacts.addElement(current);
      }
      current.addMessage(msg.getBody(), jid, toSelf);
      repaint();

      // The history is refreshed only when this contact's popup is the screen currently showing.
      if (activePopup != null
          && current.getFullJid().equals(activePopup.getContact().getFullJid())
          && LociMidlet.instance.display.getCurrent() == activePopup)
      {
        activePopup.refreshHistory();
      }
    }
  }

  /**
   * Rows are listed in four passes: group chats (active or not), active services (only with
   * showOffline), other active contacts, then inactive non-services (only with showOffline).
   * Inactive services are never listed. The header, unread bar and toolbar are drawn after the
   * rows, on top of them.
   */
  public synchronized void paint(Graphics g)
  {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());

    // yPos starts at the negative scroll offset and grows by one rowHeight for every listed row,
    // whether or not it is drawn.
    int yPos = -scrollY;
    // Rows above 24 (under the header) or at or below the bottom are skipped when drawing but
    // still added here, so a row's position in visibleRows never depends on scrolling.
    visibleRows.removeAllElements();

    // Group chats first
    for (int i = 0; i < getContactCount(); i++)
    {
      RosterItem item = (RosterItem) contacts.elementAt(i);

      if (item.isGroupChat())
      {
        visibleRows.addElement(new Integer(i));
        if (!(yPos < 24 || yPos >= getHeight()))
        {
          // getSelectedRow reads visibleRows while it is being refilled: until the selected
          // position has been added it yields 1000, so only the row just added at that position is
          // highlighted.
          if (i == getSelectedRow())
          {
            drawContactRow(yPos, item, g, true);
          }
          else
          {
            drawContactRow(yPos, item, g, false);
          }
        }
        yPos += rowHeight;
      }
    }

    // Available services, only when offline entries are shown
    if (showOffline)
    {
      for (int i = 0; i < getContactCount(); i++)
      {
        RosterItem item = (RosterItem) contacts.elementAt(i);
        if (item.isService() && item.getActive())
        {
          visibleRows.addElement(new Integer(i));
          if (!(yPos < 24 || yPos >= getHeight()))
          {
            if (i == getSelectedRow())
            {
              drawContactRow(yPos, item, g, true);
            }
            else
            {
              drawContactRow(yPos, item, g, false);
            }
          }
          yPos += rowHeight;
        }
      }
    }

    // Available contacts that aren't group chats
    for (int i = 0; i < getContactCount(); i++)
    {
      RosterItem item = (RosterItem) contacts.elementAt(i);
      // Group chats are excluded here because the first pass already listed them, and services are
      // excluded because only the second pass lists them.
      if (!item.getActive() || (item.isService()) || (item.isGroupChat()))
      {
        continue;
      }
      visibleRows.addElement(new Integer(i));
      if (!(yPos < 24 || yPos >= getHeight()))
      {
        if (i == getSelectedRow())
        {
          drawContactRow(yPos, item, g, true);
        }
        else
        {
          drawContactRow(yPos, item, g, false);
        }
      }
      yPos += rowHeight;
    }

    if (showOffline)
    { // Offline contacts
      for (int i = 0; i < getContactCount(); i++)
      {
        RosterItem item = (RosterItem) contacts.elementAt(i);
        // Services are skipped here, so an inactive service has no pass that lists it.
        if (item.getActive() || (item.isService()))
        {
          continue;
        }
        visibleRows.addElement(new Integer(i));
        if (!(yPos < 24 || yPos >= getHeight()))
        {
          if (i == getSelectedRow())
          {
            drawContactRow(yPos, item, g, true);
          }
          else
          {
            drawContactRow(yPos, item, g, false);
          }
        }
        yPos += rowHeight;
      }
    }
    // The header shows the account avatar when its data is set, or the logo otherwise.
    RosterItem currentAccount = LociMidlet.instance.getAccount();
    Image myImage = logoIcon;
    if (currentAccount.getData() != null)
    {
      myImage = (Image) currentAccount.getData();
    }

    g.setColor(0, 0, 0);
    g.drawRect(0, 0, getWidth() - 1, rowHeight);
    g.setColor(0x84, 0xae, 0xec);
    g.fillRect(0, 0, getWidth() - 1, rowHeight);

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    g.drawRect(1, 1, 19, 19);
    g.drawImage(myImage, 2, 2, Graphics.TOP | Graphics.LEFT);
    // The username is drawn in black one pixel lower right, then in white over it, which gives a
    // shadow.
    g.drawString(currentAccount.getUsername(), logoIcon.getWidth() + 6, 3, Graphics.LEFT
        | Graphics.TOP);
    g.setColor(255, 255, 255); // user name
    g.drawString(currentAccount.getUsername(), logoIcon.getWidth() + 5, 2, Graphics.LEFT
        | Graphics.TOP);

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
    String fromStatus = "";

    // Status text takes precedence over the show value, as it does for contact rows.
    if (currentAccount.getStatusText() != null)
    {
      fromStatus = currentAccount.getStatusText();
    }
    else
    {
      fromStatus = currentAccount.getShow();
    }
    g.drawString(fromStatus, logoIcon.getWidth() + 6, 1 + rowHeight / 2, Graphics.LEFT
        | Graphics.TOP);

    String st = currentAccount.getShow();

    if ("xa".equals(st))
    {
      g.drawImage(xaIcon, logoIcon.getWidth(),
          4 + logoIcon.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }
    else if ("dnd".equals(st))
    {

      g.drawImage(dndIcon, logoIcon.getWidth(),
          4 + logoIcon.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }
    else if ("away".equals(st))
    {

      g.drawImage(awayIcon, logoIcon.getWidth(),
          4 + logoIcon.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Paint unread message bar
    drawUnreadBar(g, getWidth(), getHeight() - rowHeight / 2);
    // The toolbar is painted last, so it covers the rows and the header.
    if (toolbarTicks > 0)
    {
      drawToolbar(g);
    }
  }

  public void drawIconButton(Graphics graphics, Image icon, int x, int y, boolean pressed)
  {
    if (pressed)
    {
      graphics.drawImage(buttonPressedIcon, x, y, Graphics.TOP | Graphics.RIGHT);
    }
    else
    {
      graphics.drawImage(buttonIcon, x, y, Graphics.TOP | Graphics.RIGHT);
    }
    int iconRadius = 12;
    // The button image is anchored at its top right corner (x, y), and the icon is centred 12 px
    // left of and 12 px below that point.
    graphics.drawImage(icon, x - iconRadius, y + iconRadius, Graphics.VCENTER
        | Graphics.HCENTER);
  }

  public void drawContactRow(int yPos, RosterItem item, Graphics g, boolean selected)
  {
    // draw selection
    if (selected)
    {
      g.setColor(0, 0, 0);
      // The selection frame and fill are drawn first, so the text and icons appear on top of them.
      g.drawRect(1, yPos + 1, getWidth() - 2, rowHeight - 2);
      g.setColor(0xa4, 0xce, 0xff);
      g.fillRect(0, yPos, getWidth() - 1, rowHeight - 1);
    }

    int MY_AVATAR_HEIGHT = 24;
    // The second line of status text is drawn only at the 23 px row height; any other height shows
    // just the name line.
    if (rowHeight == 23)
    {
      // Status line
      g.setColor(0x80, 0x80, 0x80);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));

      String statusLine = "";
      // Inactive contacts get an empty status line.
      if (item.getActive())
      {
        if (item.getStatusText() != null)
        {
          statusLine = item.getStatusText();
        }
        else
        {
          statusLine = item.getShow();
        }
      }
      int statusX = MY_AVATAR_HEIGHT;
      // Services get a "Transport - " prefix and their resources appended, and their unread
      // messages are not shown.
      if (item.isService())
      {
        statusX = MY_AVATAR_HEIGHT;
        statusLine = "Transport - " + statusLine;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (item.getResources() != null)
        {
          statusLine += "/" + item.getResources();
        }
      }
      else
      {
        int unread = item.getUnread();
        // The new message icon moves the status text right by its width plus 3 px.
        if (unread != 0)
        {
          g.drawImage(newMessageIcon, MY_AVATAR_HEIGHT, yPos - 3 + rowHeight / 2,
              Graphics.LEFT | Graphics.TOP);
          statusX += newMessageIcon.getWidth() + 3;
        }
      }
      g.drawString(statusLine, statusX, yPos + 1 + rowHeight / 2, Graphics.LEFT
          | Graphics.TOP);
    }

    // draw presence icons status included
    if (item.getActive())
    {
      // The avatar is used for contacts that have one, services get toolbar slot 3, and anything
      // else gets the logo for its service type; icons are drawn only for active items.
      Image toDraw = iconByIndex(item.getServiceType());
      if (!item.isService() && item.getData() != null)
      {
        // paint avatar if any
        toDraw = (Image) item.getData();
      }
      else if (item.isService())
      {
        toDraw = toolbarIcons[3];
      }

      g.setColor(0, 0, 0);
      g.drawRect(1, yPos + 1, 19, 19);
      g.drawImage(toDraw, 2, yPos + 2, Graphics.TOP | Graphics.LEFT);
      String status = item.getShow();

      if ("xa".equals(status))
      {

        g.drawImage(xaIcon, MY_AVATAR_HEIGHT - 6, yPos + 4 + logoIcon.getHeight(),
            Graphics.BOTTOM | Graphics.RIGHT);
      }
      else if ("dnd".equals(status))
      {

        g.drawImage(dndIcon, MY_AVATAR_HEIGHT - 6, yPos + 4 + logoIcon.getHeight(),
            Graphics.BOTTOM | Graphics.RIGHT);
      }
      else if ("away".equals(status))
      {

        g.drawImage(awayIcon, MY_AVATAR_HEIGHT - 6, yPos + 4 + logoIcon.getHeight(),
            Graphics.BOTTOM | Graphics.RIGHT);
      }

    }

    String alias = "";
    // Service rows are labelled with their domain and other rows with their alias.
    if (item.isService())
    {
      alias = item.getDomain();
    }
    else
    {
      alias = item.getAlias();
    }
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString(alias, MY_AVATAR_HEIGHT - 1, yPos + 1, Graphics.LEFT | Graphics.TOP);

  }

  public void drawToolbar(Graphics g)
  {
    int index;
    // draw each icon based on slots
    for (index = 0; index < 3; index++)
    {
      // Two rows of three buttons at y 24 and 48, right aligned, with index 0 at the right edge;
      // each button 24 px to the left has the next index, and index i shows toolbarIcons[5 - i],
      // so toolbarIndex 4 highlights the middle of the second row, showing slot 1.
      if (index == toolbarIndex)
      {
        drawIconButton(g, toolbarIcons[6 - index - 1], getWidth() - index * 24, 24,
            true);
      }
      else
      {
        drawIconButton(g, toolbarIcons[6 - index - 1], getWidth() - index * 24, 24,
            false);
      }
    }
    for (index = 0; index < 3; index++)
    {
      if (index + 3 == toolbarIndex)
      {
        drawIconButton(g, toolbarIcons[6 - (index + 3) - 1], getWidth() - index
            * 24, 48, true);
      }
      else
      {
        drawIconButton(g, toolbarIcons[6 - (index + 3) - 1], getWidth() - index
            * 24, 48, false);
      }
    }
  }

  public void drawUnreadBar(Graphics g, int maxWidth, int y)
  {
    // The unread totals are recounted from the contacts on every paint, which also keeps
    // unreadContact current for the left soft key.
    updateUnread();
    if (unreadCount > 0)
    {
      // Bar background
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
      g.setColor(255, 255, 255);
      g.fillRect(0, y, maxWidth, rowHeight / 2);
      g.setColor(0, 0, 0);
      g.drawRect(0, y, maxWidth - 1, rowHeight / 2 - 1);
      g.drawImage(newMessageIcon, 3, y, Graphics.TOP | Graphics.LEFT);
      g.drawString("Click: " + unreadCount + " message(s)", newMessageIcon.getWidth() + 6,
          y + rowHeight / 2 - 3, Graphics.BASELINE | Graphics.LEFT);
    }
  }

  public void requestRepaint()
  {
    repaint();
  }

  /**
   * Counts toolbarTicks down in 300 ms steps (10 ticks is about 3 s), then repaints so the toolbar
   * disappears.
   */
  public void run()
  {
    try
    {
      // The loop also ends early when a list move sets toolbarTicks to 0, and the final repaint
      // then hides the toolbar.
      while (toolbarTicks > 0)
      {
        Thread.sleep(300);
        toolbarTicks--;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // This repaint runs on the toolbar thread after the countdown ends.
    repaint();
  }

  public RosterItem findContact(String from)
  {
    RosterItem item = null;
    // Returns the first contact whose matches() accepts the address, or null when none does.
    for (int i = 0; i < contacts.size(); i++)
    {
      RosterItem aux = (RosterItem) contacts.elementAt(i);
      if (aux.matches(from))
      {
        item = aux;
        break;
      }
    }
    return item;
  }

  /**
   * Handle input presence notification: add or update the contact in the
   * roster
   */
  public synchronized void handlePresence(PresenceStanza presence)
  {
    String jid = presence.getAttribute("from");
    String type = presence.getAttribute("type");
    // Presence types other than available and unavailable (subscription requests, errors and
    // others) are ignored; a missing type counts as available.
    if (type != null && !type.equals("available") && !type.equals("unavailable"))
    {
      // manage only simple presence ignore the rest
      return;
    }
    // default if no available type
    boolean available = true;
    if (type != null && type.equals("unavailable"))
    {
      available = false;
    }

    // This item only carries status, show and avatar into mergeContact, which copies them to the
    // existing entry or adds it.
    RosterItem current = new RosterItem(jid, available);

    // get status message
    XmlElement status = presence.getChild("status");
    if (status != null)
    {
      current.setStatusText(status.getText());
    }
    // get show message
    XmlElement show = presence.getChild("show");
    if (show != null)
    {
      current.setShow(show.getText());
    }

    XmlElement xElem = presence.getChildByNamespace("jabber:x:avatar");
    // An avatar is set only when the jabber:x:avatar element has a hash child; loadAvatar may
    // return null, which clears the data in mergeContact.
    if (xElem != null && xElem.getChild("hash") != null)
    {
      // we have avatar namespace
      String hash = xElem.getChild("hash").getText();
      // if we have a hash get or load hashed image
      Image avatar = loadAvatar(hash);
      current.setData(avatar);
    }
    // check for items already present
    this.mergeContact(current);
  }

  /**
   * Drops the contact at index, as indexOfContact gives it; -1 drops nothing
   */
  public synchronized void removeContact(int index)
  {
    if (index != -1)
    {
      contacts.removeElementAt(index);
    }
  }

  public int getContactCount()
  {
    return contacts.size();
  }

  /**
   * Show the toolbar for 10 ticks of 300 ms
   */
  public void showToolbar()
  {
    // A new countdown thread is started only when none has run yet or the last one has finished;
    // otherwise the running loop picks up the reset to 10.
    if (toolbarTicks == 0 || toolbarThread == null)
    {
      toolbarTicks = 10;
      toolbarThread = new Thread(this);
      toolbarThread.start();
    }
    else
    {
      // thread already running, reset the counter
      toolbarTicks = 10;
    }
    repaint();
  }

  /**
   * Multithread repaint
   */
  public synchronized void repaintSafely()
  {
    repaint();
  }

  public synchronized boolean applyRoster(Vector roster)
  {
    boolean sendUpdate = false;
    // Null or empty input returns true; otherwise the result is true only if an item was added or
    // removed.
    if (roster == null || roster.size() < 1)
    {
      return true;
    }
    if (this.contacts == null)
    {
      this.contacts = new Vector();
    }
    for (int i = 0; i < roster.size(); i++)
    {
      RosterItem jd = (RosterItem) roster.elementAt(i);
      // Service items are written to the midlet log with their subscription.
      if (jd.isService())
      {
        LociMidlet.instance.logMessage(jd.getJid() + " " + jd.getSubscription());
      }
      // Items are matched by full JID; an unknown item is added unless its subscription is
      // "remove", and a known one is removed on "remove" or updated in place otherwise.
      int rosterIndex = indexOfContact(jd.getFullJid());
      if (rosterIndex == -1)
      {
        // the removal of a contact not in the list changes nothing
        if (!"remove".equals(jd.getSubscription()))
        {
          this.contacts.addElement(jd);
          sendUpdate = true;
        }
      }
      else
      {
        // we already have the item so let's check if we are
        // interested in the subscription type
        String sub = jd.getSubscription();
        if ("remove".equals(sub))
        {
          this.contacts.removeElementAt(rosterIndex);
          sendUpdate = true;
        }
        else
        {
          RosterItem it = (RosterItem) this.contacts.elementAt(rosterIndex);
          // Services keep their existing alias; only the subscription is updated for them.
          if (!it.isService())
          {
            it.setAlias(jd.getAlias());
          }
          // an item that names no subscription has none
          it.setSubscription(sub == null ? "none" : sub);
        }
      }
    }
    return sendUpdate;
  }

  /**
   * Update unread message bar
   */
  public void updateUnread()
  {
    // The totals are rebuilt from zero on every call; services are not counted, and unreadContact
    // ends as the last contact in list order that has unread messages.
    unreadCount = 0;
    unreadContact = null;
    for (int i = 0; i < contacts.size(); i++)
    {
      RosterItem it = (RosterItem) contacts.elementAt(i);
      if (it.getUnread() > 0 && !it.isService())
      {
        unreadCount += it.getUnread();
        unreadContact = it;
      }
    }
  }

}
