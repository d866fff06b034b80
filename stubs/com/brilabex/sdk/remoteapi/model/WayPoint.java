// Stand-in for the truck navigation app's remote API WayPoint (com.brilabex.sdk.remoteapi.model), which is not served here.
// x is the longitude and y the latitude, both in degrees x 100000; getX/getY let a run read them.
package com.brilabex.sdk.remoteapi.model;

public class WayPoint {

    private int x;
    private int y;

    public WayPoint() {
    }

    public void SetLocation(int x, int y) {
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
        return "WayPoint(x=" + x + ", y=" + y + ")";
    }
}
