/* Stand-in for the Bukkit server API: a written book's metadata. */
package org.bukkit.inventory.meta;

public interface BookMeta extends ItemMeta {
    String getTitle();

    /** False when the title is longer than 32 characters. */
    boolean setTitle(String title);

    void setAuthor(String author);

    void setGeneration(Generation generation);

    int getPageCount();

    @Override
    BookMeta clone();

    enum Generation { ORIGINAL }
}
