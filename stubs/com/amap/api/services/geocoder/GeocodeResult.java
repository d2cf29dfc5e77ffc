package com.amap.api.services.geocoder;

/** Stand-in for AMap's GeocodeResult (AMap search SDK): forward geocoding, which the app never asks for. */
public class GeocodeResult {
}
