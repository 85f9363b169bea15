/*
 * Runs FilterJVMList inside InstallerHost in install mode with one filter variable and two -vm
 * paths, capturing standard output. The assertions then match the printed list count and VM list.
 * Only the first path contains "jre", so an include filter keeps just that path and an except
 * filter keeps just the other.
 */
package com.pelvirio.bpms.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.stubs.installer.InstallerHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FilterJVMListTest
{
    private static final String JRE = "/opt/jre8/bin/java";
    private static final String JDK = "/opt/jdk17/bin/java";

    @Test
    public void keepsVmsByFilterAndExceptFilter() throws Exception {
        String out = run("JVM_EXE_FILTER=jre");
        assertTrue(out.contains("JVM_LIST_COUNT=1"));
        assertTrue(out.contains("Java VM list: [" + JRE + "]"));
        out = run("JVM_EXE_EXCEPT_FILTER=jre");
        assertTrue(out.contains("JVM_LIST_COUNT=1"));
        assertTrue(out.contains("Java VM list: [" + JDK + "]"));
        // both filters empty: the list is left as found and no variable is set
        assertEquals("", run("JVM_EXE_FILTER="));
    }

    /**
     * System.out is swapped for a buffer while the step runs and is restored in finally, even when
     * the step throws.
     */
    private static String run(final String variable) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            InstallerHost.main(new String[] {"install", FilterJVMList.class.getName(), variable, "-vm", JRE, "-vm", JDK});
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
