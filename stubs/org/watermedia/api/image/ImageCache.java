package org.watermedia.api.image;

/** Stand-in of WaterMedia's ImageCache: holds the renderer of a loaded picture. */
public class ImageCache {
    private final ImageRenderer renderer;

    public ImageCache(ImageRenderer renderer) {
        this.renderer = renderer;
    }

    public ImageRenderer getRenderer() {
        return renderer;
    }
}
