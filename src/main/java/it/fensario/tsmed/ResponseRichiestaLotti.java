/*
 * Reads the XML reply to a lot request into plain public string fields. A reply starting with the
 * server-failure marker is stripped to its XML, marked with result code "9999" and reduced to its
 * SOAP faultstring. Any other reply is read tag by tag for the result code and four lot fields.
 * Exceptions are logged and swallowed, so fields not reached keep their initial values.
 */
package it.fensario.tsmed;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ResponseRichiestaLotti {
    public String ContentText;
    private static final String TAG = "Response Ricetta Ogg";


    public String xml;
    public String CodRegione = "";
    public String CodRagLotto = "";
    public String IdentificativoLotto = "";
    public String CodLotto = "";
    /**
     * Set only on the failure-marker path; for a normal reply it stays "" and the result code goes
     * to CodEsito instead.
     */
    public String codEsitoInterrogazione = "";
    public String CodEsito = "";

             /*
<ElencoLottiResult soapenv:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
         <ElencoReturn xsi:type="ns4:ElencoType" xmlns:ns4="http://regioneEmiliaRomagna">
         <ns3:CodEsito>4</ns3:CodEsito>
         </ElencoReturn></ElencoLottiResult></ns2:ElencoLotti>
         */

    public ResponseRichiestaLotti(){


    }

    public ResponseRichiestaLotti(String xml)
    {
        Log.i(TAG, "ResponseRichiestaLotti " + xml);
        this.xml=xml;
        XMLParser parser = new XMLParser();
        Document doc;
        Log.i(TAG, "-> onPostExecute()" + "xml->"+xml);
        try {
            // se ricevo un errore di risposta
            if(xml.startsWith("Fallito.Risposta server non valida")) {
                // Drops the 34-character marker from both the field and the local parameter.
                this.xml=xml= xml.substring(34);
                doc = parser.getDomElement(this.xml); // getting DOM element
                codEsitoInterrogazione = "9999";
                Log.i(TAG, "-> ResponseRichiestaLotti()  avvio->" + this.xml);
                NodeList nl = doc.getElementsByTagName("faultstring");
                ContentText = nl.item(0).getTextContent();
                Log.i(TAG, "-> ResponseRichiestaLotti()  ContentText():->" + ContentText);
            }
            else{
                this.xml = xml;
                doc = parser.getDomElement(xml); // getting DOM element
                // These are read in order. The result code may carry the ns2 or the ns3 prefix;
                // the first missing tag throws, and every later field stays "".
                NodeList esito = doc.getElementsByTagName("ns2:CodEsito");
                // Example: a reply with only <ns3:CodEsito>4</ns3:CodEsito> has no ns2 match, so
                // the ns3 list is used and CodEsito becomes "4". The next lookup then finds no
                // ns2:CodRegione and throws, so the four lot fields stay "".
                CodEsito = (esito.getLength() > 0 ? esito : doc.getElementsByTagName("ns3:CodEsito")).item(0).getTextContent();
                CodRegione = doc.getElementsByTagName("ns2:CodRegione").item(0).getTextContent();
                CodRagLotto = doc.getElementsByTagName("ns2:CodRagLotto").item(0).getTextContent();
                IdentificativoLotto = doc.getElementsByTagName("ns2:IdentificativoLotto").item(0).getTextContent();
                CodLotto = doc.getElementsByTagName("ns2:CodLotto").item(0).getTextContent();
            }
        }
        catch(Exception e)
        {
            // Only the message is logged; the object is returned partly filled.
            Log.i(TAG, "ResponseRichiestaLotti Excp "+ e.getMessage() );
        }
    }



}
