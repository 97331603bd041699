/*
 * Holds a bookmark's id, book path, position, percent and two hints.
 */
package net.drasalin.ebookspeaker;

public class Bookmark {
    private long id;
    private String bookPath;
    private int bookPos;
    private double bookPercent;
    private String bookHint;
    private String userHint;
}
