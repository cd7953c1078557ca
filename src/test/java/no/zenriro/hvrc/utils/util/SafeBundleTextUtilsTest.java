package no.zenriro.hvrc.utils.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.utils.UtilsI18N;

class SafeBundleTextUtilsTest {

    @Test
    void missingKeyOrBundleAnswersWithTheKey() {
        SafeBundle bundle = SafeBundle.createBundleFromPackage(SafeBundle.class.getPackage());
        assertTrue(bundle.exists());
        assertEquals("Hello", bundle.get("Greeting"));
        assertEquals("No_such_key", bundle.get("No_such_key"));
        assertFalse(bundle.contains("No_such_key"));

        SafeBundle missing = new SafeBundle("no/zenriro/hvrc/no/such/bundle");
        assertFalse(missing.exists());
        assertNull(missing.getBundle());
        assertFalse(missing.contains("Greeting"));
        assertEquals("Greeting", missing.getString("Greeting"));

        assertEquals("Surely_missing_key", UtilsI18N.get("Surely_missing_key"));
    }

    @Test
    void nameAndPasswordRules() {
        assertTrue(TextUtils.checkLegalFileName(TextUtils.replaceSpaces("big box 2")));
        assertFalse(TextUtils.checkLegalFileName("big box"));
        assertFalse(TextUtils.checkLegalFileName("r\u00f8r"));
        assertFalse(TextUtils.checkLegalFileName("a/b"));
        assertFalse(TextUtils.checkLegalFileName(""));
        assertTrue(TextUtils.checkPasswordQuality("abcDEF123"));
        assertFalse(TextUtils.checkPasswordQuality("abc_123"));
        assertFalse(TextUtils.checkPasswordQuality(""));

        assertEquals("Box", TextUtils.getUniqueName(Set.of("Sphere"), "Box"));
        assertEquals("Box1", TextUtils.getUniqueName(Set.of("Box"), "Box"));
        assertEquals("Box2", TextUtils.getUniqueName(Set.of("Box", "Box1"), "Box1"));
    }

    @Test
    void encodingAndTextContent(@TempDir File dir) throws Exception {
        // htmlEncode output is safe both in HTML and as a replaceFirst replacement
        String name = "A&B <$1 \\ \"x\">";
        String html = "<title>projectName</title>".replaceFirst("projectName", TextUtils.htmlEncode(name));
        assertFalse(html.substring(7, html.length() - 8).matches(".*[<>\"$\\\\].*"), html);
        assertEquals("", TextUtils.htmlEncode(null));

        String charset = TextUtils.getDefaultCharset();
        try {
            TextUtils.setDefaultCharset("UTF-8");
            File f = new File(dir, "t.txt");
            Files.write(f.toPath(), "line \u00f8\nline 2\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("line \u00f8\nline 2\n", TextUtils.getTextContentFromURL(f.toURI().toURL().openConnection()));

            TextUtils.setDefaultCharset("US-ASCII");
            assertEquals("se degrd", TextUtils.filterUnsupportedCharacters("\u00c5se \u00d8degr\u00e5d\u0007"));
        } finally {
            TextUtils.setDefaultCharset(charset);
        }
    }
}
