// Replacement for XXPermissions: the answer to a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param all whether every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param never whether Android will not ask for one of them again
     */
    void onDenied(List<String> permissions, boolean never);
}
