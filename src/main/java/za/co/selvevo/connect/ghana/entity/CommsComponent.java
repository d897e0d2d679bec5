package za.co.selvevo.connect.ghana.entity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.R;

/**
 * A message of a news screen (a "comms" element): its icon, title and text; the whole item is
 * tapped (R.id.newsitem).
 */
public final class CommsComponent extends TemplateComponent {

    private CommsComponent(final Template.TemplateElement element) {
        super(element);
    }

    public static TemplateComponent create(final Template.TemplateElement element) {
        return new CommsComponent(element);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ImageCache iconHandler) {
        final View view = inflater.inflate(R.layout.template_news_comms, null);
        ((TextView) view.findViewById(R.id.title)).setText(get("title"));
        ((TextView) view.findViewById(R.id.text)).setText(get("text"));
        showIcon(view, iconHandler);
        tag(view);
        return view;
    }
}
