package com.pelravex.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Relative paths resolve against the install folder: the system property crypto.home, else the
 * setting install.dir, which is empty here, so the working directory (not the file system root).
 */
public class ResourceUtilsTest {

    @Test
    public void relativePathsResolveAgainstTheInstallFolder() {
        String home = System.getProperty("crypto.home");
        try {
            System.clearProperty("crypto.home");
            assertEquals(new File(System.getProperty("user.dir"), "jre/bin").getAbsolutePath(),
                            ResourceUtils.getAbsolutePath("jre/bin"));
            System.setProperty("crypto.home", "/opt/pas");
            assertEquals(new File("/opt/pas", "xsl").getAbsolutePath(),
                            ResourceUtils.getAbsolutePathProperty("xsl.param.base_path"));
            assertEquals("/etc/x.ks", ResourceUtils.getAbsolutePath("/etc/x.ks"));
        } finally {
            if (home == null) {
                System.clearProperty("crypto.home");
            } else {
                System.setProperty("crypto.home", home);
            }
        }
    }
}
