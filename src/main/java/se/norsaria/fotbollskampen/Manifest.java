/*
 * Holds the package's custom GCM C2D_MESSAGE permission name as a constant.
 */
package se.norsaria.fotbollskampen;

@SuppressWarnings("all")
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "se.norsaria.fotbollskampen.gcm.permission.C2D_MESSAGE";
    }
}
