/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

/**
 * Marks a provider that checks the caller's rights itself.
 */
public interface Authorizable {
}
