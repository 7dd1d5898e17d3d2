package com.sun.wbem.solarisprovider.serialport;

 /**
 * This class is simply used for tokenizing a string
 */

class TokenString {

    /**
     * the string currently being tokenized
     */
    private static String personal_copy = null; 
    
    /**
     * index where the next token starts, -1 once the string is used up
     */
    private static int start_index = 0; 

    
    /**
     * This is almost like strtok(3C).
     * If the input is not null, it is a new string
     * from which the tokens are generated; otherwise tokenizing
     * continues on the string given before.
     *
     * @param P_input  is the string we want to tokenize
     * @param P_tok is the actual separator, like ","
     * @returns String the next token, or null when there are no more
     */

    static String getToken(String P_input, String P_tok) {
        // State is static, so all callers share one tokenizer position; interleaving two strings
        // or two threads corrupts both.
        String toReturn;
        if (P_input != null) {
            /*
             * reinitialise all the pointers for reuse.
             */
            personal_copy = P_input;
            start_index = 0;
        }
        
        // After the last token, one extra call returns null and resets the index to 0; a further
        // call with null input would then dereference the cleared string.
        if (start_index == -1) {
            start_index = 0;
            return null;
        }
        
        /*
         * search for the first occurance of tok string
         */
        
        int index = personal_copy.indexOf(P_tok, start_index);
        
        // No separator left: the tail is the final token, even if empty, as for "a," which yields
        // "a" then "".
        if (index == -1) {
            int str_len;
            str_len = personal_copy.length();
            toReturn = new String(personal_copy.substring(start_index,
                        str_len));
            personal_copy = null;
            start_index = -1;
            return toReturn;
        } 
        
        toReturn = new String(personal_copy.substring(start_index, index));
        // Advancing by one assumes a single-character separator; a longer separator leaves its
        // remaining characters at the front of the next token.
        start_index = index + 1;
        return toReturn;
    }
    
    
    /**
     * Gives the part of the string that has not been tokenized yet,
     * or null if nothing remains.
     */
    static String getWhatRemains() {
        int str_len;
        
        // Returns null once the last token has been taken.
        if (start_index == -1) {
            return null;
        }
        str_len = personal_copy.length();
        return personal_copy.substring(start_index, str_len);
    }
}
