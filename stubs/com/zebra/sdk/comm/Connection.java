// Stand-in for the Zebra printer SDK's Connection (com.zebra.sdk.comm), which is not served here.
package com.zebra.sdk.comm;

import java.io.IOException;

public interface Connection {

    void open() throws IOException;

    boolean isConnected();

    void write(byte[] data) throws IOException;

    void close();
}
