/*
 * Holds three int values, layout, text and button, each set once by the constructor.
 */
package com.norvinex.norvinex.data;

public class AFButton extends AFObject {
    public int layout;
    public int text;
    public int button;

    public AFButton(int layout, int text, int button) {
       this.layout = layout;
       this.text = text;
       this.button = button;
    }
}
