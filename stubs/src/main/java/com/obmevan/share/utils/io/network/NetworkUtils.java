/* Stand-in for the maker's network helper (com.obmevan.share is not available here). */
package com.obmevan.share.utils.io.network;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkUtils {

    /** True when a server socket can bind the port (on all interfaces). */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException inUse) {
            return false;
        }
    }
}
