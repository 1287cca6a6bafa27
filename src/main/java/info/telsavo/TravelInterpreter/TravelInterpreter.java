/*
 * Lazily creates one shared instance that carries app-wide settings (storage path, images database
 * name, key, typeface, three image sizes, tablet flag) and a DataLoader. Callers fill it through
 * init; until then every getter returns null, zero or false. setImagesDatabase later replaces only
 * the images database value.
 */
package info.telsavo.TravelInterpreter;

import android.graphics.Typeface;

import info.telsavo.TravelInterpreter.classes.DataLoader;

/**
 * Singleton holding app-wide settings and the data loader.
 */
public class TravelInterpreter {
    private static TravelInterpreter instance = null;
    private String path;
    private String dbImages;
    private String key;
    private Typeface font;
    private int previewSize;
    private int flagSize;
    private int picSize;
    private boolean isTablet;
    private DataLoader dataLoader;

    private TravelInterpreter(){
    }

    /**
     * Locking on the class object on every call means two threads arriving first still get the
     * same single instance.
     */
    public static TravelInterpreter getInstance(){
        synchronized (TravelInterpreter.class){
            if (instance == null) {
                instance = new TravelInterpreter();
            }

            return instance;
        }
    }

    public DataLoader getDataLoader(){
        return dataLoader;
    }

    public int getFlagSize() {
        return flagSize;
    }

    public Typeface getFont() {
        return font;
    }

    public String getImagesDatabase() {
        return dbImages;
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public int getPicSize() {
        return picSize;
    }

    public int getPreviewSize() {
        return previewSize;
    }

    /**
     * Overwrites all nine fields together, so a second call replaces every earlier value rather
     * than merging with it.
     */
    public void init(String path,String dbImages,String key,Typeface font,int previewSize,int flagSize,int picSize,boolean isTablet,DataLoader dataLoader){
        this.path = path;
        this.dbImages = dbImages;
        this.key = key;
        this.font = font;
        this.previewSize = previewSize;
        this.flagSize = flagSize;
        this.picSize = picSize;
        this.isTablet = isTablet;
        this.dataLoader = dataLoader;
    }

    public boolean isTablet() {
        return isTablet;
    }

    /**
     * Changes only the images database name and leaves every other value from init as it was.
     */
    public void setImagesDatabase(String dbImages) {
        this.dbImages = dbImages;
    }
}
