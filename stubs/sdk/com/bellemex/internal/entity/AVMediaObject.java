/*
 * Stand-in for the Bellemex ad SDK: a media item that an ad plays. The stand-in serves no ad, so it
 * carries nothing.
 */
package com.bellemex.internal.entity;

public final class AVMediaObject {
}
