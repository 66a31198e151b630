/*
 * Holds this package's C2D_MESSAGE permission name as a constant for code to reference.
 */
package in.calsatro.enmeds.enmeds;

public final class Manifest
{

    public Manifest()
    {
    }

    public static final class permission
    {

        public static final String C2D_MESSAGE = "in.calsatro.enmeds.enmeds.permission.C2D_MESSAGE";

    }

}
