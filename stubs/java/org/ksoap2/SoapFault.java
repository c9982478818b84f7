/*
 * Stand-in for ksoap2's SoapFault (org.ksoap2), a SOAP client library that no registry reachable here
 * serves: the fault a SOAP reply carried instead of a result.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        // ksoap2's message is the faultstring alone; this one puts the code in front of it.
        super(faultcode + ": " + faultstring);
    }
}
