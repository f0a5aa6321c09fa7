/*
 * Plain data holder for one treasure, filled by the constructor with id, title, image, discovery
 * flag and index.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android;

public class Treasure {

    int id;
    String title;
    String featuredImage;
    /**
     * Boxed Boolean, so this can also be null.
     */
    Boolean isDiscovered;
    int index;

    public Treasure (int id, String title, String featuredImage, Boolean isDiscovered, int index) {
        this.id = id;
        this.title = title;
        this.featuredImage = featuredImage;
        this.isDiscovered = isDiscovered;
        this.index = index;
    }
}
