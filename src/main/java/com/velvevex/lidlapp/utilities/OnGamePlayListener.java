/*
 * Tells the host that a game ended and its score submission finished.
 */
package com.velvevex.lidlapp.utilities;

public interface OnGamePlayListener
{
    void onGameCompleted();
}
