package za.co.selvevo.connect.ghana.gui.util.cropimage;

/**
 * Hears an ImageViewTouchBase replace its bitmap; the view keeps one but tells it nothing yet.
 */
interface ImageChangeListener {
}
