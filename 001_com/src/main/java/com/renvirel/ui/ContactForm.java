/*
 * Presents a form for adding a roster contact, or for editing one when a RosterItem is passed in.
 * Both constructors call initCommands first, then add their own commands and fields. The add form
 * offers server preset commands, and the edit form pre-fills the fields and offers Delete. On Ok,
 * buildContact turns the fields into a RosterItem, which is sent as a roster set and, when needed,
 * a subscribe request. Delete sends an unsubscribe and a roster remove for the built JID, and Ok,
 * Delete and Back all return to the roster screen.
 */
package com.renvirel.ui;

import com.renvirel.core.RosterItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ContactForm extends Form
  implements CommandListener
{

  private Command okCommand;
  private Command aimCommand;
  private Command icqCommand;
  private Command deleteCommand;
  private Command backCommand;
  private Command msnCommand;
  private TextField nickField;
  private String serverName;
  private TextField serverField;
  private TextField usernameField;
  private Command yahooCommand;

  public ContactForm(RosterItem item)
  {
    super("Edit Contact");
    // initCommands has to run before addCommand(deleteCommand), because it is what creates
    // deleteCommand; before that the field is still null.
    initCommands();
    usernameField = new TextField("Username", item.getUsername(), 256, TextField.ANY);
    serverField = new TextField("Server", item.getDomain(), 256, TextField.ANY);
    nickField = new TextField("Nick", item.getAlias(), 256, TextField.ANY);
    addCommand(deleteCommand);
    // The subscription is appended as a plain string item, so it is shown but cannot be edited;
    // only the three text fields feed buildContact.
    append(new StringBuffer().append("Subscription: ").append(item.getSubscription())
        .toString());
    append(usernameField);
    append(serverField);
    append(nickField);
  }

  public ContactForm()
  {
    super("Add Contact");
    initCommands();
    addCommand(icqCommand);
    addCommand(aimCommand);
    addCommand(msnCommand);
    addCommand(yahooCommand);
    usernameField = new TextField("Username", "", 256, TextField.ANY);
    serverField = new TextField("Server", "", 256, TextField.ANY);
    nickField = new TextField("Nick", "", 256, TextField.ANY);
    append(usernameField);
    append(serverField);
    append(nickField);
  }

  public void commandAction(Command c, Displayable s)
  {
    ChatMidlet instance = ChatMidlet.instance;
    // Exceptions from sending are only printed, and the setCurrent after a failed send is skipped,
    // so the form stays on screen.
    try
    {
      if (c == okCommand)
      {
        RosterItem current = buildContact();
        instance.connection.send(instance.stanzaFactory.createRosterSet(current));
        // A subscribe is sent only when the roster screen does not already record a "to" or "both"
        // subscription for this JID, so saving an existing contact again does not ask again.
        if (!instance.rosterScreen.isSubscribed(current.getFullJid()))
          instance.connection.send(instance.stanzaFactory.createSubscribe(current
              .getFullJid()));
        instance.display.setCurrent(instance.rosterScreen);
      }
      else if (c == backCommand)
      {
        instance.display.setCurrent(instance.rosterScreen);
      }
      else if (c == deleteCommand)
      {
        // The JID is rebuilt from the current field values, so if the user edited username or
        // server, the unsubscribe and remove go to the edited JID and not to the item the form was
        // opened with.
        String jid = buildContact().getJid();
        instance.connection.send(instance.stanzaFactory.createUnsubscribe(jid));
        instance.connection.send(instance.stanzaFactory.createRosterRemove(jid));
        instance.display.setCurrent(instance.rosterScreen);
      }
      else if (c == icqCommand)
      {
        // The preset commands only overwrite the server field; nothing is sent until Ok is chosen.
        serverField.setString("icq.im-server.example");
      }
      else if (c == aimCommand)
      {
        serverField.setString("aim.im-server.example");
      }
      else if (c == msnCommand)
      {
        serverField.setString("msn.im-server.example");
      }
      else if (c == yahooCommand)
      {
        serverField.setString("yim.im-server.example");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  public RosterItem buildContact()
  {
    serverName = serverField.getString();
    // A server shorter than four characters, empty included, is replaced by the default domain;
    // for example username "bob" with server "abc" yields "bob@" followed by that default.
    if (serverName == null || serverName.length() < 4)
    {
      serverName = "im-server.example";
    }
    String jid = serverName;
    // With an empty username the JID is the server name alone, for example "host.tld" gives the
    // JID "host.tld".
    if (usernameField.getString().length() != 0)
    {
      jid = new StringBuffer().append(usernameField.getString()).append('@')
          .append(serverName).toString();
    }
    RosterItem recipient = new RosterItem(jid);
    // An empty nick leaves the alias as the new RosterItem set it.
    if (!nickField.getString().equals(""))
    {
      recipient.setAlias(nickField.getString());
    }
    return recipient;
  }

  private void initCommands()
  {
    // Ok and Back are attached on every form; the preset and Delete commands are only created
    // here, and each constructor decides which of them to add.
    addCommand(okCommand = new Command("Ok", Command.OK, 1));
    addCommand(backCommand = new Command("Back", Command.BACK, 5));
    icqCommand = new Command("ICQ type", Command.ITEM, 5);
    aimCommand = new Command("AIM type", Command.ITEM, 5);
    msnCommand = new Command("MSN type", Command.ITEM, 5);
    yahooCommand = new Command("Yahoo type", Command.ITEM, 5);
    deleteCommand = new Command("Delete", Command.ITEM, 10);
    setCommandListener(this);
  }

}
