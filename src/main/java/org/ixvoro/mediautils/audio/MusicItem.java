/*
 * Holds one audio entry's name, path, album, artist, size, duration and MIME type. The constructor
 * also stores a pinyin key that PinyinUtils.toPinyin derives from the name. compareTo compares
 * these keys, so sorting a list of items orders it by that key.
 */
package org.ixvoro.mediautils.audio;

import org.ixvoro.slideshow.util.PinyinUtils;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything other than a MusicItem
 * throws ClassCastException.
 */
public class MusicItem implements Comparable {

    private String title;
    private String path;
    private String pinyin;
    private String album;
    private String artist;
    private double size;
    private int duration;
    private String mimeType;


    public String getMimeType() {
        return mimeType;
    }

    public MusicItem(String name, String path, String album, String artist, double size, int duration,String mimeType) {
        this.title = name;
        this.path = path;
        this.album = album;
        this.artist = artist;
        this.size = size;
        this.duration = duration;
        this.mimeType = mimeType;
        // Computed once here; with no setter for the name, the key stays matched to it.
        this.pinyin = PinyinUtils.toPinyin(name);
    }

    public String getName() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public double getSize() {
        return size;
    }

    public int getDuration() {
        return duration;
    }

    public String getPinyin() {
        return pinyin;
    }

    public int comparePinyin(MusicItem m) {
        // Plain String.compareTo, so the order is lexicographic and case-sensitive on the derived
        // keys.
        return pinyin.compareTo(m.getPinyin());
    }

    @Override
    public String toString() {
        return "Music{" +
                "name='" + title + '\'' +
                ", path='" + path + '\'' +
                ", album='" + album + '\'' +
                ", artist='" + artist + '\'' +
                ", size=" + size +
                ", duration=" + duration +
                ", pinyin='" + pinyin + '\'' +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        return comparePinyin((MusicItem) o);
    }
}
