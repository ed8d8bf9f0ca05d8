package se.zenratix.app.model;

/**
 * An image's URL together with its width and height.
 */
public class Image {
    public String url;
    public int width;
    public int height;
}
