package com.amap.api.services.poisearch;

/** Stand-in for AMap's PoiItemDetail (AMap search SDK): a place's details, which the app never asks for. */
public class PoiItemDetail {
}
