/*
 * Adds no members, so all of its behavior comes from ChatMidlet.
 */
package com.renvirel.ui;

public class TipicME extends ChatMidlet {
}
