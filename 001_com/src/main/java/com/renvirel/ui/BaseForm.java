/*
 * Abstract titled form that makes every chat screen expose its contact, redraw its history and
 * accept the outcome of a send.
 */
package com.renvirel.ui;

import com.renvirel.core.RosterItem;

import javax.microedition.lcdui.Form;

public abstract class BaseForm extends Form  {
    public BaseForm(String title) {	super(title); }
    public abstract RosterItem getContact();
    public abstract void refreshHistory();
    public abstract void submit(boolean sent);
}
