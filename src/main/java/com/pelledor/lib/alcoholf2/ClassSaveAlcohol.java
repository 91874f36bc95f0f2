/*
 * Holds one alcohol record as text, starting as an empty string rather than null.
 */
package com.pelledor.lib.alcoholf2;

public class ClassSaveAlcohol {
    public String data;

    public ClassSaveAlcohol(){
        data="";
    }

}
