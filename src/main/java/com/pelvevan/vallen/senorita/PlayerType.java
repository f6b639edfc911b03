package com.pelvevan.vallen.senorita;

/**
 * Kind of player the audio service uses.
 */
public enum PlayerType
{
    STREAM
}
