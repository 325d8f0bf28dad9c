/*
 * Serializable value object holding a text, an int length and an int colour, with a fixed
 * serialVersionUID for its serialized form.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class FlashNetworkMessage implements Serializable{
    private static final long serialVersionUID = -9019899232784430697L;
    int length;
    String text;
    int colour;
    
    FlashNetworkMessage(String text, int length, int colour){
        this.colour = colour;
        this.text = text;
        this.length = length;
    }
}
