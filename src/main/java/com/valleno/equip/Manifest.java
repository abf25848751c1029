/*
 * Exposes one permission-name string constant through a nested permission class.
 */
package com.valleno.equip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalsaria.droidguard.main.permission.C2D_MESSAGE";
    }
}
