/*
 * Checks that IniConfigReader instances keep their own contents and look keys up only in the named
 * section, that ParameterFile matches a whole key name, and that GatewayException formats code 52
 * as code, space and text.
 */
package app.gateway;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String write(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void eachReaderReadsItsOwnFileWithinTheSection() throws Exception {
        IniConfigReader a = new IniConfigReader(write("a.ini", "[gateway]\naddress=host-a\n[listeners]\ncount=1\nmode1=2\n"));
        IniConfigReader b = new IniConfigReader(write("b.ini", "[gateway]\naddress=host-b\n"));
        assertEquals("host-a", a.getString("gateway", "address"));
        assertEquals("host-b", b.getString("gateway", "address"));
        // count exists only in the listeners section, so looking it up under gateway gives an
        // empty string.
        assertEquals("", a.getString("gateway", "count"));
        assertEquals(2, a.getInt("listeners", "mode1"));
    }

    @Test
    public void parameterFileMatchesTheWholeName() throws Exception {
        // proxyuser ends with "user" and comes first, so a suffix match would return the wrong
        // value.
        ParameterFile file = new ParameterFile(write("p.txt", "proxyuser=bob\nuser=alice\n\n"));
        assertEquals("alice", file.getString("user"));
    }

    @Test
    public void pkcs11CodesHaveTheirTexts() {
        assertEquals("52 PKCS11 Media - Media Ejected", new GatewayErrors.GatewayException("", 52).formatError());
    }
}
