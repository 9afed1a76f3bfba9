/*
 * Names the ways the player can run; STREAM is the only one.
 */
package com.mivorio.dev794332.app980307;

public enum PlayerMode {
    STREAM
}
