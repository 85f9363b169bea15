/*
 * Checks whether the path in $EXIST_CHECK_PATH$ exists and stores "EXIST" or "NONE" in the
 * installer variable whose name comes from $EXIST_CHECK_RESULT_VARIABLE_NAME$. Install and
 * uninstall run the same check through their own proxies, and both delegate to isExistCheck. If
 * either the path or the variable name is empty or unset, nothing is written and the target
 * variable keeps its earlier value.
 */
package com.pelvirio.bpms.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class IsDirectoryOrFileExist extends CustomCodeAction
{
    private static final String RESULT_EXIST = "EXIST";
    private static final String RESULT_NONE = "NONE";
    
    public String getInstallStatusMessage() {
        return "Checking exist...";
    }
    
    public void install(final InstallerProxy ip) throws InstallException {
        final String path = ip.substitute("$EXIST_CHECK_PATH$");
        final String resultVariableName = ip.substitute("$EXIST_CHECK_RESULT_VARIABLE_NAME$");
        if (path == null || path.equals("")) {
            return;
        }
        if (resultVariableName == null || resultVariableName.equals("")) {
            return;
        }
        // The target is named indirectly: if the name variable resolves to STATE_DIR, then
        // STATE_DIR receives EXIST or NONE.
        ip.setVariable(resultVariableName, this.isExistCheck(path));
    }
    
    public void uninstall(final UninstallerProxy up) throws InstallException {
        final String path = up.substitute("$EXIST_CHECK_PATH$");
        final String resultVariableName = up.substitute("$EXIST_CHECK_RESULT_VARIABLE_NAME$");
        if (path == null || path.equals("")) {
            return;
        }
        if (resultVariableName == null || resultVariableName.equals("")) {
            return;
        }
        up.setVariable(resultVariableName, this.isExistCheck(path));
    }
    
    public String getUninstallStatusMessage() {
        return "Checking exist...";
    }
    
    /**
     * File.exists is true for both files and directories, so the result does not tell them apart.
     * A relative path is resolved against the process's working directory.
     */
    private String isExistCheck(final String path) {
        System.out.println("IsDirectoryOrFileExistPath:" + path);
        final boolean isExist = new File(path).exists();
        if (isExist) {
            System.out.println("IsDirectoryOrFileExist:EXIST");
            return RESULT_EXIST;
        }
        System.out.println("IsDirectoryOrFileExist:NONE");
        return RESULT_NONE;
    }
}
