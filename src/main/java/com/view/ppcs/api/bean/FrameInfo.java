package com.view.ppcs.api.bean;

/**
 * One video frame as the device reports it: its size in bytes, its time in ms, and the length of
 * the played file in ms (0 when live).
 */
public class FrameInfo {

    private int size;
    private int time;
    private int allTime;

    public FrameInfo(int size, int time, int allTime) {
        this.size = size;
        this.time = time;
        this.allTime = allTime;
    }

    public int getSize() {
        return size;
    }

    public int getTime() {
        return time;
    }

    public int getAllTime() {
        return allTime;
    }
}
