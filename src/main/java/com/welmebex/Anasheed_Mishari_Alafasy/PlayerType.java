package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * How an episode is played: STREAM plays the remote file as it arrives; DOWNLOAD fetches it into
 * the cache first and plays the local copy. The names are the values of the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
