/*
 * Builds a paragraph panel: it applies the common node attributes, sets the heading only when the
 * node has one (otherwise the layout's default stays), and always sets the body from the text
 * attribute.
 */
package app.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

public final class ParagraphPanel extends BasePanel {
	@Override
	public final View createView(final Activity host, final ViewGroup root, final XmlTag node) {
		final ViewGroup v = (ViewGroup) LayoutInflater.from(host).inflate(R.layout.overview_panel_paragraph, root, false);
        
		applyCommonAttributes(host, node, v);
        
		TextView heading = (TextView) v.findViewById(R.id.heading);
		String text = node.getAttribute("heading");
		if (text != null) {
			heading.setText(text);
		}
        
		TextView body = (TextView) v.findViewById(R.id.text);
		text = node.getAttribute("text");
		body.setText(text);
        
		return v;
	}
}
