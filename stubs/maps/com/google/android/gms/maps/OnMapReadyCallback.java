// Plain stand-in for the Google Maps Android SDK interface of this name: that SDK is not served
// here and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
