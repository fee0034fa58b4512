/* Stand-in for the Bukkit server API: a written book's metadata. */
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean hasTitle();

    String getTitle();

    /** False when the title is longer than 32 characters. */
    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    void setAuthor(String author);

    boolean hasGeneration();

    Generation getGeneration();

    void setGeneration(Generation generation);

    boolean hasPages();

    String getPage(int page);

    List<String> getPages();

    void setPages(List<String> pages);

    void addPage(String... pages);

    int getPageCount();

    @Override
    BookMeta clone();

    enum Generation { ORIGINAL }
}
