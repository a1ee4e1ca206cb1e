// Stand-in for the AMap search SDK's GeocodeResult: only named by the listener; the code makes no forward geocoding.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
