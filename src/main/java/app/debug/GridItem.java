/*
 * Immutable holder for the text that one quick-action grid cell shows.
 */
package app.debug;

public final class GridItem {

    public final CharSequence text;

    public GridItem(String text) {
        this.text = text;
    }
}
