/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.query.SelectExp;

/**
 * A provider that delivers indications for the filters clients subscribe.
 */
public interface EventProvider extends Provider {

    /**
     * Checks that an owner may subscribe a filter.
     * @param filter the subscription's query
     * @param eventType the indication class
     * @param classPath the class whose events are asked for
     * @param owner the subscriber
     * @exception CIMException when the subscription is refused
     */
    void authorizeFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
                         String owner) throws CIMException;

    /**
     * Tells whether the object manager must poll for the events.
     * @param filter the subscription's query
     * @param eventType the indication class
     * @param classPath the class whose events are asked for
     * @return true when the object manager must poll
     * @exception CIMException when the filter is refused
     */
    boolean mustPoll(SelectExp filter, String eventType, CIMObjectPath classPath)
        throws CIMException;

    /**
     * A filter for the events is subscribed.
     * @param filter the subscription's query
     * @param eventType the indication class
     * @param classPath the class whose events are asked for
     * @param firstActivation true for the first filter on this event type
     * @exception CIMException when the filter is refused
     */
    void activateFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
                        boolean firstActivation) throws CIMException;

    /**
     * A filter for the events is unsubscribed.
     * @param filter the subscription's query
     * @param eventType the indication class
     * @param classPath the class whose events are asked for
     * @param lastActivation true for the last filter on this event type
     * @exception CIMException when the filter cannot be removed
     */
    void deActivateFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
                          boolean lastActivation) throws CIMException;
}
