/*
 * Callbacks that the game page triggers through the JavaScript bridge.
 */
package com.velvevex.lidlapp.utilities;

public interface BridgeJSListener
{
    void showScore(String score);
    void setGameTerminated();
}
