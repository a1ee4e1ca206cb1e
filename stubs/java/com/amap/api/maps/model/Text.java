// Stand-in for the AMap SDK's Text: a label held by its AMap.
package com.amap.api.maps.model;

public class Text {
    private final String text;
    private final LatLng position;

    public Text(TextOptions o) {
        text = o.getText();
        position = o.getPosition();
    }

    public String getText() { return text; }
    public LatLng getPosition() { return position; }
}
