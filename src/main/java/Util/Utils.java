/*
 * Small static helpers for showing scores and handling letter answers.
 */
package Util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utils {

    public static String getNumberFormat(int score){
        // Groups thousands with commas, so 1234567 becomes "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(score);
    }
    public static List<Character> shuffleAnswer(char inArray[]){
        List<Character> out = new ArrayList<>();
        for(int i=0 ;i<inArray.length;i++){
            out.add(inArray[i]);
        }
        // Uses a random source, so the order differs between calls; the input array is left
        // unchanged.
        Collections.shuffle(out);
        return out;
    }

    public static String removeBlankspace(String input){
        // Upper-cases and strips only plain spaces, so "a b" becomes "AB", while tabs remain.
        return input.toUpperCase().replace(" ","");
    }
}
