package org.jboss.netty.util;

/**
 * Retrieves the version information of the Netty libraries.
 */
public final class Version {

    /**
     * Printed by main below.
     */
    public static final String ID = "3.2.7.Final-0b5abec";

    public static void main(String[] args) {
        System.out.println(ID);
    }

    /**
     * No instances; only the constant and main are used.
     */
    private Version() {
    }
}
