/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound,
 * which no registry serves: prints the tune the phone would play.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;

    private int gain;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        System.out.println("sound: tune of " + data.length + " bytes at gain " + gain);
    }

    public void stop() {
    }

    public void release() {
        data = null;
    }
}
