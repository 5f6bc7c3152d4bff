/*
 * Names the package's custom permission for receiving cloud-to-device push messages.
 */
package com.ixvano.cb.game.triace.heaveninferno;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.ixvano.cb.game.triace.heaveninferno.permission.C2D_MESSAGE";
    }
}
