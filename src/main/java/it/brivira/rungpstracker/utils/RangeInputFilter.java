package it.brivira.rungpstracker.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Classe utilizzata per filtrare l'input di un EditText
 */

public class RangeInputFilter implements InputFilter {

    private final int minValue;
    private final int maxValue;

    public RangeInputFilter(int minValue, int maxValue){
        this.minValue = minValue;
        this.maxValue = maxValue;
    }


    /**
     * Returning null accepts the edit and "" rejects it. The whole resulting text must parse and
     * fall in range, so an empty result or a lone "-" is refused. For example, with a range of
     * 10..99, typing 5 into an empty field gives 5 and is rejected.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        try{
            // rimuove dall'input attuale dell'EditText la parte che viene sostituita
            String modifiedInput = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

            // crea il nuovo input inserendo il nuovo carattere
            int inputNumber = Integer.parseInt(modifiedInput.substring(0, dstart) + source.toString() + modifiedInput.substring(dstart, modifiedInput.length()));

            // controlla che sia nell'intervallo
            if(isInRange(this.minValue, this.maxValue, inputNumber)){
                return null;
            }
        } catch (NumberFormatException ignored){}

        return "";

    }

    private boolean isInRange(int min, int max, int c) {
        // The bounds may be given in either order; both ends are inclusive.
        return max > min ? c >= min && c <= max : c >= max && c <= min;
    }

}
