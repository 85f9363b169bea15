/*
 * Runs IsDirectoryOrFileExist inside InstallerHost on a path and checks the printed output for the
 * result it sets. The output is captured by swapping System.out.
 */
package com.pelvirio.bpms.install;

import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.stubs.installer.InstallerHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IsDirectoryOrFileExistTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsNamedVariableToExistOrNone() throws Exception {
        // An existing file and an existing directory both count as EXIST, and only an absent path
        // gives NONE.
        assertTrue(run(tmp.newFile("a.txt")).contains("RESULT=EXIST"));
        assertTrue(run(tmp.getRoot()).contains("RESULT=EXIST"));
        assertTrue(run(new File(tmp.getRoot(), "missing")).contains("RESULT=NONE"));
    }

    private static String run(final File path) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // EXIST_CHECK_RESULT_VARIABLE_NAME names the variable that receives the answer, which
            // is why the output shows RESULT.
            InstallerHost.main(new String[] {"install", IsDirectoryOrFileExist.class.getName(),
                "EXIST_CHECK_PATH=" + path, "EXIST_CHECK_RESULT_VARIABLE_NAME=RESULT"});
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
