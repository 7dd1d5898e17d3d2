/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

/**
 * The FROM clause of a query: one class, no join. The providers only cast to it.
 */
public class NonJoinExp {

    /**
     * Holds no class name in this stub, unlike the real FROM clause, which keeps the class
     * queried.
     */
    NonJoinExp() {
    }
}
