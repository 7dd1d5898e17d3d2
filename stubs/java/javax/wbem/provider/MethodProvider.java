/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

/**
 * A provider of the methods of a class.
 */
public interface MethodProvider extends Provider {

    /**
     * Runs a method.
     * @param op the instance or class the method runs on
     * @param methodName the method name
     * @param inParams the in-parameters, a Vector of CIMValue
     * @param outParams where the method adds its out-parameters, CIMValue each
     * @return the return value
     * @exception CIMException when the method fails or does not exist
     */
    CIMValue invokeMethod(CIMObjectPath op, String methodName, Vector inParams,
                          Vector outParams) throws CIMException;
}
