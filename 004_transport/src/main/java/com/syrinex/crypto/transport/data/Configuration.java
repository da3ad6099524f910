/*
 * Holds the transport protocol as a string that starts empty rather than null, plus a logger that
 * subclasses can use.
 */
package com.syrinex.crypto.transport.data;

import com.pelravex.utils.ResourceUtils;

import java.util.logging.Logger;

public class Configuration {
    private String protocol;
    
    protected Logger logger = ResourceUtils.getLogger();
    
    public Configuration() {
        protocol = "";
    }

    public String getProtocol() {
        return protocol;
    }
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
}
