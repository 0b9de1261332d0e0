/*
 * Concrete MIDlet with no members of its own; all behaviour comes from LociMidlet.
 */
package com.renvirel.ui;

public class TipicME extends LociMidlet {

}
