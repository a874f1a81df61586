/*
 * Stand-in for the bank utility socket factory: https with the JVM's default SSL settings (trust
 * from javax.net.ssl.trustStore), handed on to commons-httpclient's own factory.
 */
package com.brinofen.bank.util;

import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class MyProtocolSocketFactory extends SSLProtocolSocketFactory {
}
