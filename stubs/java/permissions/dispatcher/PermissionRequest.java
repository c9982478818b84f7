/*
 * Stand-in for PermissionsDispatcher's runtime (permissions.dispatcher), which no registry reachable here
 * serves: the request a rationale screen goes on with or drops.
 */
package permissions.dispatcher;

public interface PermissionRequest {

    void proceed();

    void cancel();
}
