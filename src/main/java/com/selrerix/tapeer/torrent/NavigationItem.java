/*
 * Immutable pair of a drawer group id and its title, both set once in the constructor and only
 * read through getters.
 */
package com.selrerix.tapeer.torrent;

/**
 * A group row of the navigation drawer. The id picks its look and action: 100 the filters group,
 * 101 and 102 the screen entries, 105 Exit.
 */
public class NavigationItem {
    private final int id;
    private final String title;

    public NavigationItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
