/*
 * Reports whether touch exploration is on by calling
 * AccessibilityManager.isTouchExplorationEnabled through reflection, with the Method looked up
 * once at class load.
 */
package com.solnelio.android.inputmethod;

import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;

public class AccessibilityManagerCompat {
    
private static final Method AccessibilityManager_isTouchExplorationEnabled =
      CompatUtil.getMethod(AccessibilityManager.class, "isTouchExplorationEnabled");
    
private AccessibilityManagerCompat() {
    // This utility class is not publicly instantiable
  }

public static boolean isTouchExplorationEnabled(AccessibilityManager mAccessibilityManager){
    // A null Method from the lookup yields false without calling invoke; otherwise the invoke
    // result is unboxed as Boolean.
    return (AccessibilityManager_isTouchExplorationEnabled != null) ?
            (Boolean) CompatUtil.invoke(AccessibilityManager_isTouchExplorationEnabled,
                    mAccessibilityManager) : false;
}
}
