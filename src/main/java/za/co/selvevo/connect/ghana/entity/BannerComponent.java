package za.co.selvevo.connect.ghana.entity;

import android.view.LayoutInflater;
import android.view.View;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.R;

/**
 * A banner of a news screen (a "banner" element): its picture (iconid) under an overlay that is
 * tapped (R.id.item_overlay).
 */
public final class BannerComponent extends TemplateComponent {

    private BannerComponent(final Template.TemplateElement element) {
        super(element);
    }

    public static TemplateComponent create(final Template.TemplateElement element) {
        return new BannerComponent(element);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ImageCache iconHandler) {
        final View view = inflater.inflate(R.layout.template_news_banner, null);
        showIcon(view, iconHandler);
        tag(view.findViewById(R.id.item_overlay));
        return view;
    }
}
