/*
 * Base type that gives a sheet id and an image path to the classes extending it.
 */
package app.data;

public class ImageRef {
    public int sheetId;
    public String imagePath;
}
