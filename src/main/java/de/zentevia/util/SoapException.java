/*
 * Wraps a SoapFault as an IOException, with the fault's faultString as its message.
 */
package de.zentevia.util;

import java.io.IOException;

import unnamed.SoapFault;

public class SoapException extends IOException 
{
    public SoapFault fault;

    public SoapException(SoapFault fault) 
    {
        super(fault.faultString);
        this.fault = fault;
    }
}
