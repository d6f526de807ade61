package com.tapjoy;

/** Stand-in for Tapjoy's purchase or reward request; no placement here makes one. */
public interface TJActionRequest {
}
