package com.pelravex.utils.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

/**
 * Acceso a las etiquetas meta de un documento HTML: las firmas HTML - S/MIME viajan en metas
 * identificados por su atributo name, con el contenido codificado en Base64.
 * El texto del documento se lee una vez con el juego de caracteres por defecto y no cambia.
 */
public class ParseHTML {

    private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private String html;

    /**
     * Lee el documento completo del stream, que no se cierra.
     */
    public ParseHTML(InputStream htmlStream) throws IOException {
        html = new String(IOUtils.toByteArray(htmlStream));
    }

    /**
     * Busca el meta con el nombre dado y escribe su contenido decodificado de Base64.
     *
     * @return false si no hay tal meta o su contenido no es Base64.
     */
    public boolean searchMetaContentBase64(String name, OutputStream out) throws IOException {
        Matcher meta = findMeta(name);
        String content = meta == null ? null : getAttribute(meta.group(), "content");
        if (content == null) {
            return false;
        }
        byte[] data;
        try {
            data = Base64.decode(content);
        } catch (RuntimeException ex) {
            return false;
        }
        out.write(data);
        return true;
    }

    /**
     * @return El documento sin el meta del nombre dado.
     */
    public String extractmetasearchMeta(String name) {
        return extractmetasearchMeta(Collections.singleton(name));
    }

    /**
     * @return El documento sin los metas cuyos nombres están en la colección.
     */
    public String extractmetasearchMeta(Collection names) {
        StringBuffer result = new StringBuffer();
        Matcher meta = META.matcher(html);
        int last = 0;
        while (meta.find()) {
            if (names.contains(getAttribute(meta.group(), "name"))) {
                result.append(html.substring(last, meta.start()));
                last = meta.end();
            }
        }
        result.append(html.substring(last));
        return result.toString();
    }

    /**
     * @return El documento con un meta nuevo (name, content) justo detrás del meta searchName.
     * @throws IllegalArgumentException Si el documento no tiene el meta searchName.
     */
    public String addmetasearchMeta(String searchName, String name, String content) {
        Matcher meta = findMeta(searchName);
        if (meta == null) {
            throw new IllegalArgumentException("El documento no tiene el meta " + searchName);
        }
        return html.substring(0, meta.end()) + "<meta name=\"" + name + "\" content=\"" + content + "\">"
                + html.substring(meta.end());
    }

    private Matcher findMeta(String name) {
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            if (name.equals(getAttribute(meta.group(), "name"))) {
                return meta;
            }
        }
        return null;
    }

    private static String getAttribute(String tag, String attribute) {
        Matcher value = Pattern.compile("\\s" + attribute + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!value.find()) {
            return null;
        }
        return value.group(1) != null ? value.group(1) : value.group(2) != null ? value.group(2) : value.group(3);
    }
}
