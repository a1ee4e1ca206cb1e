// Stand-in for the AMap SDK's TextOptions: the text and position of a map label (styling is accepted, not used).
package com.amap.api.maps.model;

public class TextOptions {
    private String text;
    private LatLng position;

    public TextOptions text(String text) { this.text = text; return this; }
    public TextOptions position(LatLng position) { this.position = position; return this; }
    public TextOptions rotate(float rotate) { return this; }
    public TextOptions fontSize(int size) { return this; }
    public TextOptions fontColor(int color) { return this; }
    public TextOptions backgroundColor(int color) { return this; }
    public String getText() { return text; }
    public LatLng getPosition() { return position; }
}
