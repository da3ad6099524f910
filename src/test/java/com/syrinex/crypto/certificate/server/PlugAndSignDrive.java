package com.syrinex.crypto.certificate.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * The PlugAndSign drive stand-in (stubs/plugandsign) as the drive "/" of this machine: the code
 * runs the serial reader "/:/PlugAndSign/jre/bin/jpicpl16.exe /" and detection looks for
 * /PlugAndSign/jre/bin/appmgmts.dll, so the folder "/:/PlugAndSign" holds the drive and
 * /PlugAndSign links to it. install() adds what is missing; uninstall() removes only that.
 */
public final class PlugAndSignDrive {

    public static final File DRIVE = new File("/:/PlugAndSign");
    public static final Path LINK = Paths.get("/PlugAndSign");

    private static boolean madeDrive;
    private static boolean madeLink;

    private PlugAndSignDrive() {
    }

    /** Returns false when the drive can't be set up here (root folder not writable). */
    public static boolean install() throws IOException {
        File reader = new File(DRIVE, "jre/bin/jpicpl16.exe");
        if (!reader.exists()) {
            if (!new File("/").canWrite()) {
                return false;
            }
            madeDrive = !DRIVE.getParentFile().exists();
            FileUtils.copyFile(new File("stubs/plugandsign/jre/bin/jpicpl16.exe"), reader);
            reader.setExecutable(true);
        }
        if (!Files.exists(LINK, LinkOption.NOFOLLOW_LINKS)) {
            if (!new File("/").canWrite()) {
                return false;
            }
            Files.createSymbolicLink(LINK, DRIVE.toPath());
            madeLink = true;
        }
        return true;
    }

    public static void uninstall() throws IOException {
        if (madeLink) {
            Files.delete(LINK);
            madeLink = false;
        }
        if (madeDrive) {
            FileUtils.deleteDirectory(DRIVE.getParentFile());
            madeDrive = false;
        }
    }
}
