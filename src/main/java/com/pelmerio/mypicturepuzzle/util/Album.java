package com.pelmerio.mypicturepuzzle.util;

/**
 * A folder of the device's pictures, with the number of pictures in it.
 */
public class Album {
    public final String name;
    private int count = 0;

    public Album(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
