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
 * /PlugAndSign links to it (as the README sets it up). install() adds what is missing;
 * uninstall() removes exactly that, and nothing that was there before.
 */
public final class PlugAndSignDrive {

    public static final File DRIVE = new File("/:/PlugAndSign");
    public static final Path LINK = Paths.get("/PlugAndSign");

    /** The first file or folder of the reader's path that install() created, or null. */
    private static File madeReader;
    private static boolean madeLink;

    private PlugAndSignDrive() {
    }

    /**
     * Returns false, adding nothing, when the drive can't be set up here: a folder to write in is
     * not writable, or /PlugAndSign is something other than the link to the drive.
     */
    public static boolean install() throws IOException {
        if (Files.exists(LINK, LinkOption.NOFOLLOW_LINKS)
                        && !(Files.isSymbolicLink(LINK) && Files.readSymbolicLink(LINK).equals(DRIVE.toPath()))) {
            return false;
        }
        File reader = new File(DRIVE, "jre/bin/jpicpl16.exe");
        boolean linkMissing = !Files.exists(LINK, LinkOption.NOFOLLOW_LINKS);
        File top = reader;
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if ((!reader.exists() && !top.getParentFile().canWrite()) || (linkMissing && !new File("/").canWrite())) {
            return false;
        }
        try {
            if (!reader.exists()) {
                madeReader = top;
                FileUtils.copyFile(new File("stubs/plugandsign/jre/bin/jpicpl16.exe"), reader);
                reader.setExecutable(true);
            }
            if (linkMissing) {
                Files.createSymbolicLink(LINK, DRIVE.toPath());
                madeLink = true;
            }
        } catch (IOException ex) {
            uninstall();
            throw ex;
        }
        return true;
    }

    public static void uninstall() throws IOException {
        if (madeLink) {
            Files.deleteIfExists(LINK);
            madeLink = false;
        }
        if (madeReader != null) {
            if (madeReader.exists()) {
                FileUtils.forceDelete(madeReader);
            }
            madeReader = null;
        }
    }
}
