/*
 * Exercises the MIME content service that CryptoService hands out. Each test builds a content from
 * temporary files or hand-made body parts, then saves it to a stream, reads it back, writes its
 * parts to a folder or joins it with another content. Results are checked through a helper that
 * writes one part's data to a byte stream. The TemporaryFolder rule gives every test a fresh
 * folder, so file names never clash between tests.
 */
package com.syrinex.crypto.signature.content;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MIME content service of CryptoService: contents built from files and body parts, saved, read
 * back, written to a folder and joined; a missing file and a malformed multipart fail.
 */
public class MIMEContentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set anew for each test, because JUnit creates a new test object for every test method.
     */
    private final MIMEContentService service = CryptoService.getMIMEContentService();

    /**
     * Creates the named file in this test's folder and writes the text as UTF-8; newFile throws if
     * that name already exists there.
     */
    private File file(String name, String text) throws IOException {
        File f = tmp.newFile(name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    /**
     * Writes the data of the part at the given zero-based index into memory and decodes it as
     * UTF-8, so a part can be compared with the text it was built from; for content built from
     * a.txt and b.txt, index 1 gives "second".
     */
    private static String text(MIMEContent content, int index, MIMEContentService service)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.saveMIMEContentData(content, index, out);
        return out.toString("UTF-8");
    }

    @Test
    public void filesAreSavedReadBackAndWrittenToAFolder() throws Exception {
        MIMEContent content = service.buildMIMEContent(
                new File[] { file("a.txt", "first"), file("b.txt", "second") });
        // Content built from several files is expected to be multipart with subtype mixed.
        assertEquals("mixed", content.getSubType());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        service.saveMIMEContent(content, saved);
        MIMEContent read = service.readMIMEContent(new ByteArrayInputStream(saved.toByteArray()));
        // The boundary survives the save and read round trip, so the read content carries the same
        // boundary as the built one.
        assertEquals(content.getBoundary(), read.getBoundary());
        assertEquals(2, read.getBodyParts().length);
        assertEquals("second", text(read, 1, service));

        // Each part goes to a file in the folder named after the part's file name, and the
        // returned array keeps part order.
        File[] written = service.saveMIMEContentData(read, tmp.newFolder("out"));
        assertEquals("a.txt", written[0].getName());
        assertEquals("first", FileUtils.readFileToString(written[0], "UTF-8"));
    }

    @Test
    public void aSinglePartHasNoBoundaryAndJoinsWithAMultipart() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText("alone");
        MIMEContent single = service.buildMIMEContent(part);
        // Content built from a single body part is not multipart, so it has no boundary.
        assertNull(single.getBoundary());

        MIMEContent multi = service.buildMIMEContent(
                new File[] { file("c.txt", "x"), file("d.txt", "y") });
        MIMEContent joined = service.joinMIMEContents(new MIMEContent[] { single, multi });
        // Joining gives one part per joined content: the single part stays as it is and the whole
        // multipart becomes the second part.
        assertEquals(2, joined.getBodyParts().length);
        assertEquals("alone", text(joined, 0, service));
        // the multipart stands as one part that keeps its own boundary
        assertTrue(joined.getBodyParts()[1].getContentType().indexOf(multi.getBoundary()) > 0);
    }

    @Test
    public void aMissingFileAndAMalformedMultipartFail() throws Exception {
        try {
            // A file that does not exist fails with FileNotFoundException at build time, before
            // any content is returned.
            service.buildMIMEContent(new File(tmp.getRoot(), "none.txt"));
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        // a multipart whose boundary never appears in its body
        byte[] malformed = "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\nno parts here\r\n"
                .getBytes("UTF-8");
        // The header names boundary b1 but the body never contains --b1, so reading finds no parts
        // and must raise BadFormatException.
        try {
            service.readMIMEContent(new ByteArrayInputStream(malformed));
            fail();
        } catch (BadFormatException expected) {
        }
    }

    @Test
    public void anUnquotedBoundaryIsRead() throws Exception {
        // Two parts, each with an empty header block, closed by the --b1-- delimiter; the boundary
        // parameter has no quotes, unlike the malformed case.
        byte[] multipart = ("Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\n\r\none\r\n"
                + "--b1\r\n\r\ntwo\r\n--b1--\r\n").getBytes("UTF-8");
        MIMEContent read = service.readMIMEContent(new ByteArrayInputStream(multipart));
        assertEquals("b1", read.getBoundary());
        assertEquals("two", text(read, 1, service));
    }

    @Test
    public void savingPartsBuiltFromFilesClosesTheFiles() throws Exception {
        File a = file("e.txt", "data");
        MIMEContent content = service.buildMIMEContent(new File[] { a, file("f.txt", "more") });
        // Reading part 0 opens e.txt; both this step and the folder save must release the file
        // before the descriptors are counted.
        text(content, 0, service);
        service.saveMIMEContentData(content, tmp.newFolder("files"));
        int open = 0;
        // On Linux every entry of /proc/self/fd is a symbolic link to a file this process has
        // open; counting links that resolve to e.txt shows whether any stream on it was left open.
        // toRealPath is needed because the temporary folder path may itself pass through links.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link, such as the one
                // listFiles used for the directory; that entry throws and is skipped.
                open += Files.readSymbolicLink(fd.toPath()).equals(a.toPath().toRealPath()) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        assertEquals(0, open);
    }

    @Test(expected = IOException.class)
    public void aPartNameOutsideTheFolderIsRefused() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText("x");
        // The relative name would place the file one level above the target folder; saving must
        // refuse it with an IOException instead of writing there.
        part.setFileName("../escape.txt");
        service.saveMIMEContentData(service.buildMIMEContent(new MimeBodyPart[] { part }),
                tmp.newFolder("safe"));
    }
}
