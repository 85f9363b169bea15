/*
 * Narrows the installer's list of Java VMs with plain substring tests, using the filter and
 * except-filter strings read from installer variables, then writes the narrowed list back and
 * publishes its size in $JVM_LIST_COUNT$. When both strings are empty or unset, the method returns
 * before reading the VM list, so the list and the count variable stay as they were. Each VM entry
 * is cast to String and logged with whether it was dropped or kept.
 */
package com.pelvirio.bpms.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Vector;

public class FilterJVMList extends CustomCodeAction
{
    public String getInstallStatusMessage() {
        return "Filtering Java VM...";
    }
    
    // Keeps only the VMs containing the filter and not containing the except filter
    public void install(final InstallerProxy ip) throws InstallException {
        final String filter = ip.substitute("$JVM_EXE_FILTER$");
        final String exceptFilter = ip.substitute("$JVM_EXE_EXCEPT_FILTER$");
        if ((filter == null || filter.equals("")) && (exceptFilter == null || exceptFilter.equals(""))) {
            return;
        }
        // A null filter counts as empty, so the branches below only need to compare against "".
        final String actualFilter = (filter != null) ? filter : "";
        final String actualExceptFilter = (exceptFilter != null) ? exceptFilter : "";
        final InstallerResources ir = (InstallerResources)ip.getService(InstallerResources.class);
        final Vector vmList = ir.getJavaVMList();
        final Vector newVmList = new Vector();
        for (final Object vm : vmList) {
            System.out.println("FilterJVMList:" + (String)vm);
            // An empty filter gets its own branch because indexOf("") is 0 for any string, so
            // testing an empty except filter would drop every VM. For example, with filter "1.8"
            // and except filter "32", "/jdk1.8/bin/java" is kept, while "/jdk1.8-32/bin/java" and
            // "/jdk1.7/bin/java" are dropped.
            if (actualFilter.equals("")) {
                if (((String)vm).indexOf(actualExceptFilter) >= 0) {
                    System.out.println("FilterJVMList delete exceptFilter:" + (String)vm);
                    continue;
                }
            }
            else if (actualExceptFilter.equals("")) {
                if (((String)vm).indexOf(actualFilter) < 0) {
                    System.out.println("FilterJVMList delete filter:" + (String)vm);
                    continue;
                }
            }
            else if (((String)vm).indexOf(actualFilter) < 0 || ((String)vm).indexOf(actualExceptFilter) >= 0) {
                System.out.println("FilterJVMList delete filter and exceptFilter:" + (String)vm);
                continue;
            }
            System.out.println("FilterJVMList add:" + (String)vm);
            newVmList.add(vm);
        }
        ir.setJavaVMList(newVmList);
        System.out.println("FilterJVMList count:" + newVmList.size());
        // The count is written even when it is zero, but only on runs where at least one filter is
        // non-empty.
        ip.setVariable("$JVM_LIST_COUNT$", new Integer(newVmList.size()));
    }
    
    public void uninstall(final UninstallerProxy up) throws InstallException {
    }
    
    public String getUninstallStatusMessage() {
        return null;
    }
}
