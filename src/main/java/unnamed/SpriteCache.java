/*
 * Reference-counts loaded sprites and images in fixed 128-entry parallel arrays keyed by name.
 * slotFor maps a sprite name to a slot, claiming a free one on first use. acquireSprite counts a
 * user and loads the data from a resource when the slot is empty. releaseSprite frees the slot
 * when its count drops to zero, along with every image that loadImages attached to it. Images are
 * shared by path with their own counts, so two sprites using one file load it once and keep it
 * until both release it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteCache {
    public static String[] cacheKeys = new String[128];
    public static String currentKey;
    public static AnimationSet[] spriteData = new AnimationSet[128];
    public static Image[][] imageSets = new Image[128][];
    public static String[][] imagePaths = new String[128][];
    public static int[] spriteRefs = new int[128];
    public static Image[] cachedImages = new Image[128];
    public static String[] imageKeys = new String[128];
    public static int[] imageRefs = new int[128];

    /**
     * Names without ".bsprite" become "/name.bin", and the result is kept in currentKey. Failures
     * are printed and swallowed, so callers see no exception.
     */
    public static void loadSprite(String spriteName) {
        currentKey = spriteName;
        if (currentKey.indexOf(".bsprite") == -1) {
            currentKey = new StringBuffer().append("/").append(currentKey).append(".bin").toString();
        }
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = "".getClass().getResourceAsStream(currentKey);
            dis = new DataInputStream(is);
            spriteData[slotFor(spriteName)] = new AnimationSet(spriteName);
            spriteData[slotFor(spriteName)].load(dis, false);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initSprite error!!!");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                is = null;
                dis = null;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Each file name gets a leading "/". The paths are stored beside the images so releaseSprite
     * can release each one under the same key.
     */
    public static Image[] loadImages(String spriteName, String[] filenames) {
        imageSets[slotFor(spriteName)] = new Image[filenames.length];
        imagePaths[slotFor(spriteName)] = new String[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            imagePaths[slotFor(spriteName)][i] = new StringBuffer().append("/").append(filenames[i]).toString();
            imageSets[slotFor(spriteName)][i] = loadImage(new StringBuffer().append("/").append(filenames[i]).toString());
        }
        return imageSets[slotFor(spriteName)];
    }

    /**
     * A hit raises the shared count through findCached. A miss loads the image and caches it with
     * count 1.
     */
    private static Image loadImage(String path) {
        if (isCached(path)) {
            return findCached(path);
        }
        Image img = Utils.loadImage(path);
        cacheImage(img, path);
        return img;
    }

    /**
     * When all 128 image slots are taken the image is not cached, though loadImage still returns
     * it.
     */
    private static void cacheImage(Image img, String path) {
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] == null) {
                imageKeys[i] = path;
                cachedImages[i] = img;
                imageRefs[i] = 1;
                break;
            }
        }
    }

    private static Image findCached(String path) {
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] != null && imageKeys[i].equals(path)) {
                imageRefs[i]++;
                return cachedImages[i];
            }
        }
        return null;
    }

    /**
     * Drops one reference and frees the slot for reuse only when the count reaches zero.
     */
    private static void releaseImage(String path) {
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] != null && imageKeys[i].equals(path)) {
                imageRefs[i]--;
                if (imageRefs[i] == 0) {
                    cachedImages[i] = null;
                    imageKeys[i] = null;
                }
                break;
            }
        }
    }

    private static boolean isCached(String path) {
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] != null && imageKeys[i].equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the existing slot for key, or else claims the first free one. Returns -1 when all
     * 128 are taken and none matches.
     */
    private static int slotFor(String key) {
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] != null && cacheKeys[i].equals(key)) {
                return i;
            }
        }
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == null) {
                cacheKeys[i] = key;
                return i;
            }
        }
        return -1;
    }

    /**
     * The count rises before the check. System.gc runs before loading, so memory is freed first.
     */
    public static AnimationSet acquireSprite(String spriteName) {
        spriteRefs[slotFor(spriteName)]++;
        if (spriteData[slotFor(spriteName)] == null) {
            System.gc();
            loadSprite(spriteName);
        }
        return spriteData[slotFor(spriteName)];
    }

    /**
     * At zero the slot's images are released, so loadImages must have filled imageSets for this
     * name. Clearing cacheKeys lets slotFor give the slot to another name.
     */
    public static void releaseSprite(String spriteName) {
        spriteRefs[slotFor(spriteName)]--;
        if (spriteRefs[slotFor(spriteName)] == 0) {
            for (int i = 0; i < imageSets[slotFor(spriteName)].length; i++) {
                releaseImage(imagePaths[slotFor(spriteName)][i]);
            }
            spriteData[slotFor(spriteName)] = null;
            imageSets[slotFor(spriteName)] = null;
            cacheKeys[slotFor(spriteName)] = null;
        }
    }

    /**
     * Drops every image and sprite together with its count. cacheKeys keep their names, so a later
     * acquireSprite maps to the same slot and reloads the data.
     */
    public static void clearAll() {
        for (int i = 0; i < imageKeys.length; i++) {
            imageRefs[i] = 0;
            cachedImages[i] = null;
            imageKeys[i] = null;
        }
        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = null;
            imageSets[i] = null;
            spriteRefs[i] = 0;
        }
        System.gc();
    }
}
