package za.co.selvevo.connect.ghana.gui.templates;

import android.app.Activity;

/**
 * The in-call screen that IncomingCall answers into (extras template, command, number,
 * callnumber). A first version with only what IncomingCall uses, the class, which the calls part
 * completes.
 */
public class TemplateCallViewActivity extends Activity {
}
