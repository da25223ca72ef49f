/*
 * Robolectric tests of helpers the screens share: the tax-code check character, XML lookup by
 * prefixed tag name, PIN encryption with the app's certificates, and HandleXML's parsing of the
 * archive-URL document with its failure flags.
 */
package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stubserver.HostSetup;
import stubserver.StubServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void codiceFiscaleCheckCharacter() {
        assertTrue(ValidatoreCodiceFiscale.CFvalido("RSSMRA85T10A562S"));
        assertTrue(ValidatoreCodiceFiscale.CFvalido("rssmra85t10a562s"));
        // The same code with its last letter changed from S to T fails, while the lowercase line
        // shows that case is ignored.
        assertFalse(ValidatoreCodiceFiscale.CFvalido("RSSMRA85T10A562T"));
    }

    @Test
    public void xmlParserMatchesQualifiedNames() {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement("<ns2:r xmlns:ns2=\"urn:x\"><ns2:d><ns2:nre>1234</ns2:nre></ns2:d></ns2:r>");
        Element e = (Element) doc.getElementsByTagName("ns2:d").item(0);
        // Tags are matched by their full prefixed name, such as ns2:nre. A missing tag gives an
        // empty string, and text that isn't XML gives no document.
        assertEquals("1234", parser.getValue(e, "ns2:nre"));
        assertEquals("", parser.getValue(e, "ns2:lotto"));
        assertNull(parser.getDomElement("Fallito.Risposta server non valida"));
    }

    @Test
    public void pinEncryptedWithTheAssetCertificateIsReadByTheService() throws Exception {
        HostSetup.prepare();
        String pin = RSAEncryptor.getEncryptedTextFromCertificateFile("1234567890", RuntimeEnvironment.getApplication());
        // The encrypted text must be a single line, and the stub service's decrypt recovers the
        // original, with the default certificate and with the named one.
        assertFalse(pin.contains("\n"));
        assertEquals("1234567890", StubServer.decrypt(pin));
        String cf = RSAEncryptor.getEncryptedTextFromCertificateFile("RSSMRA70A01H501S", RuntimeEnvironment.getApplication(), "PIEMONTE_PROD_PUBKEY_2020.cer");
        assertEquals("RSSMRA70A01H501S", StubServer.decrypt(cf));
    }

    @Test
    public void handleXmlKeepsTheElementTextAndTellsAFailure() throws Exception {
        HandleXML ok = new HandleXML(null), bad = new HandleXML(null);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<archivi><urlfarmaci>https://f.example/farmaci.txt</urlfarmaci><urlesami></urlesami></archivi>"));
        ok.parseXMLAndStoreIt(parser);
        assertEquals("https://f.example/farmaci.txt", ok.getUrlFarmaci());
        assertEquals("", ok.geturlEsami());
        // After a good parse both flags stay false, whereas a malformed document (urlfarmaci
        // closed by </archivi>) sets parsingFailed.
        assertFalse(ok.parsingComplete || ok.parsingFailed);
        parser.setInput(new StringReader("<archivi><urlfarmaci>https://f.example/farmaci.txt</archivi>"));
        bad.parseXMLAndStoreIt(parser);
        assertTrue(bad.parsingFailed && !bad.parsingComplete);
        // A file URI that doesn't exist must end with parsingFailed set.
        HandleXML missing = new HandleXML(new File("target/absent.xml").toURI().toString());
        missing.fetchXML();
        Ui.waitFor(() -> !missing.parsingComplete);
        assertTrue(missing.parsingFailed);
    }
}
