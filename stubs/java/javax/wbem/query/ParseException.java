/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

/**
 * A WQL text that does not follow the grammar the parser reads.
 */
public class ParseException extends Exception {

    /**
     * @param message what is wrong and where
     */
    public ParseException(String message) {
        super(message);
    }
}
