/*
 * Collects alcohol records in memory, in insertion order, for the instance that
 * GlobalVariable.InitBMS creates and shares.
 */
package com.pelledor.lib.alcoholf2;

import java.util.ArrayList;
import java.util.List;

public class ClassTempSave {
    public List<ClassSaveAlcohol> listOfAlcohol;
    private GlobalVariable globalVariable;

    public  ClassTempSave(GlobalVariable globalVariable) {
        listOfAlcohol = new ArrayList<>();
        this.globalVariable = globalVariable;
    }

    public int AddAlcoholData(ClassSaveAlcohol clsSA) {
        listOfAlcohol.add(clsSA);
        // Always reports 0; the list accepts duplicates and null entries.
        return 0;
    }
}
