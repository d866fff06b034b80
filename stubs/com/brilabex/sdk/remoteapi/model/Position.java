// Stand-in for the truck navigation app's remote API Position (com.brilabex.sdk.remoteapi.model), which is not served here.
// x is the longitude and y the latitude, both in degrees x 100000.
package com.brilabex.sdk.remoteapi.model;

public class Position {

    private final int x;
    private final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Position(x=" + x + ", y=" + y + ")";
    }
}
