/*
 * Builds a read-out panel with a title and four label/value rows, taken from the node's label1–4,
 * value1–4 and colour1–4 attributes. Labels and values are always set, while the title is set only
 * when present. Each value's text colour comes from its matching colourN attribute.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

public final class ReadOutPanel extends BasePanel {
	@Override
	public final View createView(final Activity host, final ViewGroup root, final XmlTag node) {
		final ViewGroup v = (ViewGroup) LayoutInflater.from(host).inflate(R.layout.overview_panel_read_out, root, false);
        
		applyCommonAttributes(host, node, v);
        
		TextView title = (TextView) v.findViewById(R.id.title);
		String text = node.getAttribute("title");
		if (text != null) {
			title.setText(text);
		}
		
		final String colour1Str = node.getAttribute("colour1");
        final String colour2Str = node.getAttribute("colour2");
        final String colour3Str = node.getAttribute("colour3");
        final String colour4Str = node.getAttribute("colour4");
		
        ((TextView) v.findViewById(R.id.label1)).setText(node.getAttribute("label1"));
        ((TextView) v.findViewById(R.id.label2)).setText(node.getAttribute("label2"));
        ((TextView) v.findViewById(R.id.label3)).setText(node.getAttribute("label3"));
        ((TextView) v.findViewById(R.id.label4)).setText(node.getAttribute("label4"));
        
        final TextView value1 = (TextView) v.findViewById(R.id.value1);
        value1.setText(node.getAttribute("value1"));
        // An empty or missing colourN keeps the layout's text colour. A non-empty value that
        // Color.parseColor cannot read throws IllegalArgumentException out of createView, and the
        // same rule applies to values 2–4 below.
        if (!TextUtils.isEmpty(colour1Str)) {
            value1.setTextColor(Color.parseColor(colour1Str));
        }
        
        final TextView value2 = (TextView) v.findViewById(R.id.value2);
        value2.setText(node.getAttribute("value2"));
        if (!TextUtils.isEmpty(colour2Str)) {
            value2.setTextColor(Color.parseColor(colour2Str));
        }
        
        final TextView value3 = (TextView) v.findViewById(R.id.value3);
        value3.setText(node.getAttribute("value3"));
        if (!TextUtils.isEmpty(colour3Str)) {
            value3.setTextColor(Color.parseColor(colour3Str));
        }
        
        final TextView value4 = (TextView) v.findViewById(R.id.value4);
        value4.setText(node.getAttribute("value4"));
        if (!TextUtils.isEmpty(colour4Str)) {
            value4.setTextColor(Color.parseColor(colour4Str));
        }
        
		return v;
	}
}
