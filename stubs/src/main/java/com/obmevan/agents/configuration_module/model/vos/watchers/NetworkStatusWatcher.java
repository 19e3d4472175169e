/*
 * Stand-in for the capture agent's network watcher: the real figures of this machine's network interfaces
 * (the real host is not available here). It contacts no outside address.
 */
package com.obmevan.agents.configuration_module.model.vos.watchers;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStatusWatcher {

    private final List<Runnable> _listeners = new CopyOnWriteArrayList<>();
    private volatile boolean _internet;
    private volatile String _globalIP;
    private volatile String _networkType;
    private volatile String _localIP;
    private volatile String _subnet;
    private volatile String _gateway;
    private volatile String _mac;

    public NetworkStatusWatcher() {
        read();
    }

    public void onUpdate(Runnable listener) {
        _listeners.add(listener);
    }

    /** Reads the interfaces again and tells the listeners. */
    public synchronized void networkCheck() {
        read();
        for (Runnable listener : _listeners) {
            listener.run();
        }
    }

    /** Takes the first interface that is up, not loopback, with an IPv4 address. */
    private synchronized void read() {
        _internet = false;
        _globalIP = _networkType = _localIP = _subnet = _gateway = _mac = null;
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                    InetAddress ip = address.getAddress();
                    if (!(ip instanceof Inet4Address)) {
                        continue;
                    }
                    if (_localIP == null) {
                        _internet = true;
                        _localIP = ip.getHostAddress();
                        _subnet = mask(address.getNetworkPrefixLength());
                        _networkType = nic.getName().startsWith("wl") ? "wireless" : nic.isVirtual() ? "virtual" : "wired";
                        _mac = mac(nic.getHardwareAddress());
                        _gateway = gateway(nic.getName());
                    }
                    if (_globalIP == null && !ip.isSiteLocalAddress() && !ip.isLinkLocalAddress()) {
                        _globalIP = ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            _internet = false;
        }
    }

    private static String mask(int prefix) {
        long bits = prefix == 0 ? 0 : 0xFFFFFFFFL << (32 - prefix);
        return ((bits >> 24) & 255) + "." + ((bits >> 16) & 255) + "." + ((bits >> 8) & 255) + "." + (bits & 255);
    }

    private static String mac(byte[] address) {
        if (address == null || address.length == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte b : address) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** The default gateway of this interface from the kernel's routing table (Linux), or null. */
    private static String gateway(String nic) {
        File routes = new File("/proc/net/route");
        try {
            for (String line : Files.readAllLines(routes.toPath(), StandardCharsets.US_ASCII)) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[0].equals(nic) && f[1].equals("00000000")) {
                    long g = Long.parseLong(f[2], 16);
                    return (g & 255) + "." + ((g >> 8) & 255) + "." + ((g >> 16) & 255) + "." + ((g >> 24) & 255);
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    public boolean hasInternet() {
        return _internet;
    }

    public String getGlobalIP() {
        return _globalIP;
    }

    public String getNetworkType() {
        return _networkType;
    }

    public String getLocalIP() {
        return _localIP;
    }

    public String getSubnet() {
        return _subnet;
    }

    public String getGateway() {
        return _gateway;
    }

    public String getMACAddress() {
        return _mac;
    }
}
