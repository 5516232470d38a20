/*
 * Small stand-in for the outside library "EasyPermissions" (pub.devrel.easypermissions); the only
 * served version (3.0.0) is built on AndroidX, whose classes clash with support library 28.
 * Marks a no-argument method that EasyPermissions.onRequestPermissionsResult runs once every
 * permission of the request with this code has been granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    /** The request code the method belongs to. */
    int value();
}
