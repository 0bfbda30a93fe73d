/*
 * Mutable width and height pair with public fields; setSize overwrites both at once.
 */
package net.midanex.sdk.camera;

public class Resolution {

    public int width;
    public int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Resolution(){
    }

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
