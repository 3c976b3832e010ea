/*
 * With one constant, every PlayerType value the code meets is STREAM.
 */
package com.dralerio.lagudangdutreggae;

/**
 * How the audio screens play a track: streamed by the app's own AudioService.
 */
public enum PlayerType {
    STREAM
}
