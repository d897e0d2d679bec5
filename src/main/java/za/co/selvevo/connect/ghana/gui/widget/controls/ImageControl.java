/*
 * Builds a form control that shows an image, or a frame animation, from the comma-separated image
 * names in a template element's "value" attribute. create checks for the "IMAGE" type and turns
 * every failure into null, while imagesAvailable and preloadImages check or fill the application's
 * icon cache for the same name list before a view is made. createView loads one frame per name
 * into an ImageDrawable timed by the frame rate and loop count, then after layout sets the view's
 * height from the image's aspect ratio. releaseView stops a running animation, and the
 * data-binding hooks do nothing.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Locale;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.ImageDrawable;
import za.co.selvevo.connect.ghana.gui.widget.ImageSourceHelper;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class ImageControl extends FormControl {
    private static final String TAG = ImageControl.class.getSimpleName();
	private final int layoutId;
	/**
	 * Image names in frame order; never null after construction, and a list split from an empty
	 * attribute holds one empty name.
	 */
	public final String[] values;
	private boolean selectable = true;

	private final int frameRate;
	private final int loopCount;
	
	private ImageControl(String[] values, String frameRate, String loopCount, boolean selectable, Template.TemplateElement element) {
		super(element, false, selectable);
		this.selectable = selectable;
		this.layoutId = R.layout.control_image;
		this.values = values != null ? values : new String[0];
		// Only plain digit strings are parsed: "12" gives 12, while null, "-5" or "12fps" fall
		// back to 30. "0" is kept here and clamped later in createView; a digit string too large
		// for an int makes parseInt throw, which create turns into null.
		this.frameRate = frameRate != null && frameRate.matches("\\d+") ? Integer.parseInt(frameRate) : 30;
        this.loopCount = loopCount != null && loopCount.matches("\\d+") ? Integer.parseInt(loopCount) : 0;
	}
	
	/**
	 * Returns null when the element is null, its type is not "IMAGE", or any step throws, so
	 * callers must check for null.
	 */
	public static ImageControl create(Template.TemplateElement element) {
		try {
			if (element != null) {
				String type = element.getAttribute("type");
				String[] values = element.getAttribute("value").split(",");
				String frameRate = element.getAttribute("framerate");
				String loop = element.getAttribute("loop");
				boolean selectable = "true".equals(element.getAttribute("selectable")); //Default is false unless specified otherwise.
				if ("IMAGE".equals(type)) {
					return new ImageControl(values, frameRate, loop, selectable, element);
				} else {
					throw new Exception("Invalid IMAGE control type [" + type + "]");
				}
			}
		} catch (Throwable ignored) {}
		return null;
	}

	/**
	 * Returns true only for an "IMAGE" element whose every name is non-empty and found; any other
	 * type, a null element or an exception gives false.
	 */
	public static boolean imagesAvailable(Context context, Template.TemplateElement element) {
		boolean available = false;
		try {
			if (element != null) {
				String type = element.getAttribute("type");
				String[] values = element.getAttribute("value").split(",");
				FNBZone app = (FNBZone) context.getApplicationContext();
				ImageCache loader = app.getIconHandler();
				if ("IMAGE".equals(type)) {
					if (values == null) {
						throw new Exception("Missing ImageItem image list");
					}
					// Every image must be in memory or among the server's icons on the device
					for (String imageName : values) {
						boolean found;
						if (!StringUtils.isEmpty(imageName)) {
							// Names are lowercased with a fixed locale so the cache key does not
							// depend on the device language.
							String name = imageName.toLowerCase(Locale.UK);
							// Lookup order is the memory cache, then the icon kept on the device.
							// The first hit wins.
							found = loader.map.containsKey(name) || loader.create(name, null) != null;
						} else {
							found = false;
						}
						if (!found) {
							return false;
						}
					}
					available = true;
				} else {
					throw new Exception("Invalid IMAGE control type [" + type + "]");
				}
			}
		} catch (Throwable ignored) {}
		return available;
	}

	/**
	 * Loads the listed images into the memory cache on the caller's thread, blocking until done.
	 */
	public static void preloadImages(Context context, Template.TemplateElement element) {
		try {
			if (element != null) {
				String type = element.getAttribute("type");
				String[] values = element.getAttribute("value").split(",");
				FNBZone app = (FNBZone) context.getApplicationContext();
				ImageCache loader = app.getIconHandler();
				if ("IMAGE".equals(type)) {
					if (values == null) {
						throw new Exception("Missing ImageItem image list");
					}
					// Unlike imagesAvailable, empty names are not skipped, and an exception on one
					// name ends the loop for the rest because the catch sits outside it.
					for (String imageName : values) {
						loader.getBitmap(imageName.toLowerCase(Locale.UK), context);
					}
				} else {
					throw new Exception("Invalid IMAGE control type [" + type + "]");
				}
			}
		} catch (Throwable ignored) {}
	}
	
	@Override
	public final View createView(Activity activity, ViewGroup viewGroup, LayoutInflater inflater) {
		View view = inflater.inflate(layoutId, viewGroup, false);
		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		// Milliseconds per frame, using integer division: 30 fps gives 33 ms, 0 is clamped to 1
		// fps and gives 1000 ms, and above 1000 fps the interval becomes 0.
		int interval = 1000/Math.max(1, frameRate);
		ImageCache bitmapLoader = ((FNBZone) activity.getApplication()).getIconHandler();
		ImageDrawable animDrawable = new ImageDrawable(imageView, bitmapLoader, loopCount, interval);
		// Each name is set on the helper through the view reference, and the drawable it then
		// returns becomes the next frame, so the order of values is the frame order.
		for (String imageId : values) {
			ImageSourceHelper.setImageName(animDrawable.imageViewRef, imageId);
			animDrawable.appendFrame(ImageSourceHelper.getDrawable(animDrawable.imageViewRef));
		}
		imageView.setImageDrawable(animDrawable);
		// Posted so the sizing runs later on the UI thread instead of now, while the freshly
		// inflated view is unmeasured and its width would be 0.
		imageView.post(new Runnable() {
			@Override
			public void run() {
                BitmapDrawable defaultDrawable = ImageSourceHelper.getNamedDrawable("default");
                // The first frame whose intrinsic size differs from the "default" drawable decides
                // the height; if every frame matches, the height is left alone. Each frame must be
                // a BitmapDrawable for the cast.
                for (int i = 0; i < animDrawable.getNumberOfFrames(); i++) {
                    BitmapDrawable currFrame = (BitmapDrawable) animDrawable.getFrame(i);
                    if (currFrame.getIntrinsicHeight() != defaultDrawable.getIntrinsicHeight() || currFrame.getIntrinsicWidth() != defaultDrawable.getIntrinsicWidth()) {
                        ImageView v = animDrawable.imageViewRef.get();
                        if (v == null || v.getVisibility() != View.VISIBLE) { return; }
                        int width = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
                        // Keeps the frame's aspect ratio across the content width: 300 px of
                        // content and a 200 by 100 frame give 300 * 100 / 200 = 150 px.
                        int height = width * currFrame.getIntrinsicHeight() / currFrame.getIntrinsicWidth();
                        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (imgParams.height != height) {
                            imgParams.height = height;
                            v.setLayoutParams(imgParams);
                        }
                        return;
                    }
                }

			}
		});
		return view;
	}

    @Override
    public final boolean hasPendingWork() {
        return false;
    }

	@Override
	public final void resetLayoutParams(View view) {
		// Clears padding and margins; the view's layout params must be margin params or the cast
		// throws.
		view.setPadding(0, 0, 0, 0);
		ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		mParams.setMargins(0, 0, 0, 0);
		view.setLayoutParams(mParams);
	}

    @Override
    public final boolean isSelectable() {
        return selectable;
    }

    /**
     * No bound record or value changes what this control shows, so this hook and the ones down to
     * setValue are empty.
     */
    @Override
    public final void onItemBound(DataRecord item, View view) {
    }

    @Override
    public final void onItemUnbound(DataRecord item, View view) {
    }

    @Override
    public final void onItemRecycled(DataRecord item, View view) {
    }

    @Override
    public final void bindValuePair(DataRecord valueRecord, DataRecord changeRecord, View view) {
    }

    @Override
    public final void onParentAttached(View view, FormControl controlParent) {
    }

	@Override
	public final void releaseView(View view) {
		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof ImageDrawable) {
                    ImageDrawable imageDrawable = (ImageDrawable)drawable;
                    // Only a running animation is unscheduled, which cancels the drawable's
                    // pending callback so a released view stops advancing frames.
                    if (imageDrawable.isAnimating()) {
                        imageDrawable.unscheduleSelf(imageDrawable);
                    }
                }
            }
		}
	}

	@Override
	public final void setValue(View view, String value) {
	}


}
