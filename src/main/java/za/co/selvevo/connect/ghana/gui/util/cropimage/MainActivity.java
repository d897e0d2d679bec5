/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.app.Activity;

public class MainActivity extends Activity {
}
