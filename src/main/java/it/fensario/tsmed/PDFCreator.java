/*
 * Renders two single-page PDF documents with Android's PdfDocument. One is a prescription reminder
 * for the patient, with Code 39 barcodes of the prescription number and tax code; the other is a
 * sick-leave attestation for the employer. Each builder opens a page and draws text and box
 * outlines at absolute coordinates, moving a running baseline variable down the page. It then
 * finishes the page, writes it to a file in the given directory and returns that file's path.
 * Shared helpers draw rectangles, turn a string into a barcode bitmap through ZXing, and map a
 * three-digit region code to a region name from a static table filled once at class load.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class PDFCreator  {
    private static final String TAG="PDFCreator:";
    /**
     * Opaque white and opaque black as ARGB ints, used both for barcode pixels and for the drawing
     * paint.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Region code to region name, filled once in the static block below and afterwards only read
     * through GetRegionefromCode.
     */
    private static final Map<String,String> map;

    static
    {
        // Keys are three-digit strings, so a lookup must match exactly, e.g. "120" and not "12".
        map = new HashMap<String,String>();
        map.put("010","Piemonte");
        map.put("020","Val D'Aosta");
        map.put("030","Lombardia");
        map.put("041","Provincia Autonoma di Bolzano");
        map.put("042","Provincia Autonoma di Trento");
        map.put("050","Veneto");
        map.put("060","Friuli Venezia Giulia");
        map.put("070","Liguria");
        map.put("080","Emilia Romagna");
        map.put("090","Toscana");
        map.put("100","Umbria");
        map.put("110","Marche");
        map.put("120","Lazio");
        map.put("130","Abruzzo");
        map.put("140","Molise");
        map.put("150","Campania");
        map.put("160","Puglia");
        map.put("170","Basilicata");
        map.put("180","Calabria");
        map.put("190","Sicilia");
        map.put("200","Sardegna");
    }
    /**
     * Builds the prescription reminder. The code requires that ricetta.getNRE() has at least 15
     * characters and that irp.oscuramDati, irp.nonEsente and irp.PrescrizioneItemsList are
     * non-null. Each item also needs a non-null tip:descrProdPrest and tip:nonSost and a
     * tip:quantita that parses as an int. Otherwise an unchecked exception escapes before any file
     * is written.
     */
    public static String CreaRicettaPDFfromApi( String PathPDFDirectory, String CF, ResponseInvioRicetta ricetta, InvioRichiestaPrescrizione irp, Context context  ) {
        Log.i(TAG,"Pdf Directory created:" + QuickstartPreferences.GetDirectoryPrescrizioniPdf(context) );
        // Page height in points. The width is fixed at 595, so A4 gives 595x842 and A5 keeps the
        // same width with half the height, 421.
        int altezzaFoglioOutRect = 421;
        PdfDocument document = new PdfDocument();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String formatoFoglio= sharedPref.getString("formato_promemoria", "A5");
        switch(formatoFoglio) {
            case "A5":
                altezzaFoglioOutRect =421;
                Log.i(TAG,"Pdf formato created:" + formatoFoglio );
                break;
            case "A4":
                altezzaFoglioOutRect =842;
                break;
            // Any unrecognised preference value falls back to the A5 height.
            default:
                altezzaFoglioOutRect =421;



        }
        Log.i(TAG,"Pdf formato create:" + formatoFoglio);
        // Splits the prescription number into its first 5 and next 10 characters, each drawn as
        // its own barcode; characters after index 15 appear in no barcode.
        String NRE_p1 = ricetta.getNRE().substring(0, 5);
        String NRE_p2 = ricetta.getNRE().substring(5, 15);
        // Page number 1 of a one-page document; all drawing below goes to this page's canvas and
        // must happen before finishPage.
        PageInfo pageInfo = new PageInfo.Builder(595, altezzaFoglioOutRect, 1).create();
        PdfDocument.Page myPage = document.startPage(pageInfo);
        Canvas canvas = myPage.getCanvas();
        // Black paint for labels and lines; its size rises to 9 below and stays there. The blue
        // paint marks filled-in values, and myPaintpict keeps the default colour for item and name
        // text.
        Paint myPaint = new Paint();
        myPaint.setColor(BLACK);
        myPaint.setTextSize(7);
        Paint blued = new Paint();
        blued.setColor(Color.BLUE);
        blued.setTextSize(8);
        Paint myPaintpict = new Paint();
        myPaintpict.setTextSize(8);

        // Baselines grow downward from the top edge: the header sits at 12 and the region line at
        // 42.
        int currBaseline=12;
        canvas.drawText("SERVIZIO SANITARIO NAZIONALE                        RICETTA ELETTRONICA - PROMEMORIA PER L'ASSISTITO",34, currBaseline, myPaint );
        currBaseline+=30;
        myPaint.setTextSize(9);

        // An unknown code yields null from the map, which string concatenation prints as "null".
        canvas.drawText("REGIONE " +  GetRegionefromCode(irp.codRegione),34, currBaseline, myPaint );

        // Moves up to 27 so the 28-high box spans 27..55 around the region text at 42. The second
        // call with width 150 adds a divider at x=164 between the region and the barcodes.
        currBaseline-=15;
        DrawRiquadro(14, currBaseline, 550, 28, myPaint, canvas);
        DrawRiquadro(14, currBaseline, 150, 28, myPaint, canvas);

        Log.i(TAG,"Pdf Directory currBaseline1" + currBaseline );
        // Barcodes start at y=29 and are 18 high, ending at 47, so their captions at 47+8=55 sit
        // on the box's bottom edge.
        currBaseline+=2;
        PutBarCode39( NRE_p1,canvas,myPaint,  184,  currBaseline, 140,18 );
        PutBarCode39(NRE_p2,canvas,myPaint,  334,  currBaseline , 250,18 );
        currBaseline+=40;
        Log.i(TAG,"Pdf Directory irp.cognNome " + irp.cognNome);
        Log.i(TAG,"Pdf Directory irp.oscuramDati " + irp.oscuramDati);
        // A flag value of "1" replaces the patient's name with the legal notice; any other value
        // prints irp.cognNome.
        if(irp.oscuramDati.equals("1")){
            canvas.drawText("COGNOME E NOME/ INIZIALI DELL'ASSISTITO: ",34, currBaseline, myPaint );
            canvas.drawText("DATI DELL’ASSISTITO OSCURATI AI SENSI DELL’ART. 87 DEL DL 30 giugno 2003, n. 196",244, currBaseline, myPaintpict );

        } else {  canvas.drawText("COGNOME E NOME/ INIZIALI DELL'ASSISTITO: ",34, currBaseline, myPaint );
            canvas.drawText(irp.cognNome ,244, currBaseline, myPaintpict );
        }
        currBaseline+=18;
        Log.i(TAG,"Pdf Directory currBaseline 2 CFPaziente " + currBaseline );
        // The barcode's top is placed 12 above the current baseline (87 gives 75), so it runs 24
        // points down to 99 and its caption lands at 107.
        PutBarCode39( CF, canvas, myPaint, 284, currBaseline-12,230,24 );
        currBaseline+=30;
        Log.i(TAG,"Pdf Directory currBaseline 2 INDIRIZZO " + currBaseline );
        // The same flag hides the address values but still prints the four labels and the
        // separator line.
        if(irp.oscuramDati.equals("1")){
            canvas.drawText("INDIRIZZO: " ,34, currBaseline, myPaint );
            canvas.drawText("CAP: ",299,currBaseline, myPaint );
            canvas.drawText("CITTA: ",379,currBaseline, myPaint );
            canvas.drawText("PROV: ",514,currBaseline, myPaint );
            currBaseline+=3;
            canvas.drawLine(14, currBaseline,550,currBaseline, myPaint );
        } else {
            canvas.drawText("INDIRIZZO: " + irp.indirizzo,34, currBaseline, myPaint );
            canvas.drawText("CAP: " + irp.CAP,304,currBaseline, myPaint );
            canvas.drawText("CITTA: " + irp.Citta,379,currBaseline, myPaint );
            canvas.drawText("PROV: " +  irp.provincia,514,currBaseline, myPaint );
            currBaseline+=3;
            canvas.drawLine(14, currBaseline,550,currBaseline, myPaint );
        }
        // "1" in nonEsente prints the fixed text; any other value shows the exemption code in
        // blue.
        String esenzioneVisibile="";
        if (irp.nonEsente.equals("1")) esenzioneVisibile="Non esente";
        else esenzioneVisibile=irp.codEsenzione;
        currBaseline+=12;
        canvas.drawText("ESENZIONE: ",34,currBaseline, myPaint );
        canvas.drawText(esenzioneVisibile,104,currBaseline, blued );
        canvas.drawText("SIGLA PROVINCIA: "+ irp.provAssistito,159,currBaseline, myPaint );
        canvas.drawText("CODICE ASL: "+ irp.AslAssistito,264,currBaseline, myPaint );
        canvas.drawText("DISPOSIZIONI REGIONALI: ",359,currBaseline, myPaint );
        currBaseline+=15;
        canvas.drawText("TIPOLOGIA PRESCRIZIONE(S,H): S",34,currBaseline,myPaint);
        canvas.drawText("ALTRO:     PRIORITA PRESCRIZIONE(U,B,D,P): " + irp.priorita,234,currBaseline,myPaint);
        myPaint.setColor(BLACK);
        currBaseline+=15;
        // Header row of the item table: three boxes from the same origin give dividers at x=464
        // and x=514 for the description, quantity and note columns.
        DrawRiquadro(14, currBaseline,550,20,myPaint,canvas);
        DrawRiquadro(14, currBaseline,500,20,myPaint,canvas);
        DrawRiquadro(14, currBaseline,450,20,myPaint,canvas);
        currBaseline+=15;


        canvas.drawText("Prescrizione ",234,currBaseline,myPaint );
        canvas.drawText("QTA ",484,currBaseline,myPaint);
        canvas.drawText("NOTA ",534,currBaseline,myPaint);
        // In this flow the first item row's baseline, called B below, ends up at 207.
        currBaseline+=30;
        // Sum of every item's quantity, printed later as the package count.
        int TotConf=0;
        // Each item uses 30 points, 10 at the start plus 20 at the end. For item k the text lines
        // sit inside the row box from B+30k-15 to B+30k+15. For B=207 and k=0 the box spans
        // 192..222, the group line falls at 201, the product line at 211 and the non-substitutable
        // line at 218.
        for(int index =0; index < irp.PrescrizioneItemsList.size(); index++) {

            // from here currBaseline is the row baseline plus 10
            currBaseline += 10;

           Log.i(TAG,"-> Add farm.->()CodiceAIC " );

            String mDescrProd=irp.PrescrizioneItemsList.get(index).get("tip:descrProdPrest");
            String mDescrGruppo=irp.PrescrizioneItemsList.get(index).get("tip:descrGruppoEquival");
            String mDescrProdPrint=mDescrProd;

            // Descriptions longer than 63 characters are cut to 63 and suffixed with "...", so at
            // most 66 characters reach the page.
            if (mDescrProd.length()>63) {
                mDescrProdPrint=mDescrProd.substring(0, 63) + "...";
            }
            canvas.drawText(irp.PrescrizioneItemsList.get(index).get("tip:codGruppoEquival") + " - " + mDescrGruppo ,34, currBaseline-16, myPaintpict );
            // parseInt throws NumberFormatException on a null or non-numeric quantity, which
            // aborts the whole document.
            TotConf+=Integer.parseInt(irp.PrescrizioneItemsList.get(index).get("tip:quantita"));
            canvas.drawText(irp.PrescrizioneItemsList.get(index).get("tip:quantita"),494, currBaseline-10, myPaintpict );
            String mNota=irp.PrescrizioneItemsList.get(index).get("tip:notaProd");

            // A missing or empty note shows "---", drawn 2 points lower than a real note.
            if (mNota == null ||  mNota.isEmpty())   canvas.drawText("---",539, currBaseline-8, myPaintpict );
            else
            {

                canvas.drawText(irp.PrescrizioneItemsList.get(index).get("tip:notaProd"),539,currBaseline-10,myPaintpict);
            }
            canvas.drawText(irp.PrescrizioneItemsList.get(index).get("tip:codProdPrest") + " - " + mDescrProdPrint,34, currBaseline-6, myPaintpict );

            String NonSost=  irp.PrescrizioneItemsList.get(index).get("tip:nonSost");
            // equals on a null tip:nonSost throws, so every item must carry that key.
            if (NonSost.equals("1")) {
                canvas.drawText("NON SOSTITUIBILE - " + irp.PrescrizioneItemsList.get(index).get("tip:codMotivazione") +  " ", 34, currBaseline+1, myPaintpict);
            }


            currBaseline+=20;

        }
        // back to the first item row
        currBaseline -= 30 * irp.PrescrizioneItemsList.size();
        // Always runs five times, so the diagnosis block starts 150 points below B whatever the
        // item count (207 + 150 = 357 here). Row boxes are drawn only for rows that hold an item.
        for (int i=0; i<5;i++) {
            if (i<irp.PrescrizioneItemsList.size()) {
                // Each row box is centred on its baseline, reaching 15 above and 15 below.
                DrawRiquadro(14, currBaseline - 15, 550, 30, myPaint, canvas);
                DrawRiquadro(14, currBaseline - 15, 500, 30, myPaint, canvas);
                DrawRiquadro(14, currBaseline - 15, 450, 30, myPaint, canvas);
            }
            currBaseline+=30;

        }
        // With B=207 this line is at 357, the footer lines follow at 367, 377 and 387, and the
        // closing rule at 397. With up to five items this fits inside the 421-point A5 height.
        canvas.drawText("QUESITO DIAGNOSTICO: ",34,currBaseline,myPaint);
        canvas.drawText(irp.descrizioneDiagnosi,154,currBaseline,blued);

        currBaseline+=10;
        canvas.drawText("N.CONFEZIONI: " + TotConf,34,currBaseline,myPaint);
        canvas.drawText("TIPO RICETTA: assist. SSN",129,currBaseline,myPaint);
        canvas.drawText("DATA: " + irp.dataCompilazione,259,currBaseline,myPaint);

        canvas.drawText("CODICE FISCALE DEL MEDICO: " + irp.getCfMedico1(),354,currBaseline,myPaint);
        currBaseline+=10;
        canvas.drawText("CODICE AUTENTICAZIONE: ",34,currBaseline,myPaint);
        canvas.drawText(ricetta.getcodAutenticazione(),154,currBaseline,blued);
        canvas.drawText("COGNOME E NOME DEL MEDICO: " + ricetta.CognomeMedico + " " + ricetta.NomeMedico,324,currBaseline,myPaint);
        currBaseline+=10;
        canvas.drawText("Rilasciato ai sensi dell'art. 11 comma 16 del DL 31 mag 2010,n. 78 e dell'art. 1,comma 4 del DM 2 nov 2011.",34,currBaseline,myPaint);
        myPaint.setColor(BLACK);
        currBaseline+=10;
        canvas.drawLine(34, currBaseline,629,currBaseline, myPaint );
        document.finishPage(myPage);
        // The name combines the tax code and the full prescription number, so generating the same
        // prescription again targets the same file.
        String fileName = "RIC_" + CF + "_" + ricetta.getNRE() + ".pdf";

        File file = new File(PathPDFDirectory+"/", fileName);
        try {
            // createNewFile returns false when the file already exists; the stream below then
            // truncates and overwrites it.
            file.createNewFile();
            //write the document content
            try (OutputStream fout = new FileOutputStream(file)) {
                document.writeTo(fout);
            }

        } catch (IOException e) {
            // IOExceptions are only printed, and the method still returns the path below.
            e.printStackTrace();
        } finally {
            //close the document
            document.close();
        }

        // Path of the target file, which may be absent or incomplete if writing failed.
        return file.getPath();
    }

    /**
     * Builds the employer's copy of a sick-leave attestation on a fixed 595x842 page. The format
     * preference is read and logged but does not change the page size. Doctor data come from
     * shared preferences with built-in defaults, and worker data from certificato.
     */
    public static String CreaCertificatoPDFfromApi( String PathPDFDirectory, String CF, InvioRichiestaMalattia certificato, Context context  ) {
        Log.i(TAG,"Pdf Directory created:" + QuickstartPreferences.GetDirectoryPrescrizioniPdf(context) );
        PdfDocument document = new PdfDocument();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String formatoFoglio= sharedPref.getString("formato_promemoria", "A5");
        Log.i(TAG,"Pdf formato create:" + formatoFoglio);


        PageInfo pageInfo = new PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page myPage = document.startPage(pageInfo);
        Canvas canvas = myPage.getCanvas();
        Paint myPaint = new Paint();

        myPaint.setColor(BLACK);
        myPaint.setTextSize(9);
        Paint blued = new Paint();
        blued.setColor(Color.BLUE);
        blued.setTextSize(9);

        blued.setTextSize(10);
        Paint bluebig = new Paint();
        bluebig.setColor(Color.BLUE);
        bluebig.setTextSize(14);

        // Title baseline at 64. The caption on the right is split over two lines, 8 points above
        // and 3 points below it.
        int currBaseline=64;
        canvas.drawText("Attestato di malattia telematico",34, currBaseline, bluebig);
        canvas.drawText("Copia cartacea per il",444, currBaseline-8, myPaint );
        canvas.drawText("   datore di lavoro",444, currBaseline+3, myPaint );
        // The title box spans 47..72, with a divider at x=414.
        currBaseline-=17;
        DrawRiquadro(14, currBaseline , 550, 25, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 400, 25, myPaint, canvas);
        // Most rows below repeat one step pattern. Text goes at baseline b, then the code moves up
        // 12 to draw a 15-high box from b-12 to b+3, then adds 27. That puts the next baseline at
        // b+15, so adjacent boxes touch. Example: b=84 gives a box of 72..87, flush with the title
        // box, and the next baseline at 99.
        currBaseline+=37;
        canvas.drawText("Protocollo (*) ", 34, currBaseline, myPaint);
        canvas.drawText(certificato.Protocollo,134,currBaseline,myPaint);
        canvas.drawText("Data rilascio",384,currBaseline,myPaint );
        canvas.drawText(certificato.dataRilascio,484,currBaseline,myPaint );
        currBaseline-=12;
        // Boxes sharing an origin with growing widths draw the column dividers, here at x=124, 364
        // and 464 between the label, protocol, date label and date.
        DrawRiquadro(14, currBaseline , 110, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 350, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 450, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("Numero  del certificato (Numero di protocollo univoco del certificato) ", 34, currBaseline, myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 150, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("DATI DEL MEDICO  ",34,currBaseline,blued);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        // Doctor fields are read from preferences, not from certificato; the defaults apply when a
        // key was never saved.
        String CognomeNome = sharedPref.getString("CognomeNome", "PROVAX00X00X000Y");
        String ASL = sharedPref.getString("CodiceASL", "204");
        String CodReg = sharedPref.getString("CodRegione_list", "130");
        canvas.drawText("Cognome e nome  ",34,currBaseline,myPaint);
        canvas.drawText(CognomeNome,134,currBaseline,myPaint);
        canvas.drawText("Cod Reg.  ",374,currBaseline,myPaint);
        canvas.drawText(CodReg,434,currBaseline,myPaint);
        canvas.drawText("ASL  ",474,currBaseline,myPaint);
        canvas.drawText(ASL,504,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 110, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 345, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 405, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 450, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 480, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("DATI PROGNOSI",34,currBaseline,blued);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 345, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("Il lavoratore dichiara di essere ammalato dal  ",34,currBaseline,myPaint);
        canvas.drawText(certificato.dataInizio,264,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 240, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 345, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("Viene assegnata prognosi clinica a tutto il",34,currBaseline,myPaint);
        canvas.drawText(certificato.dataFine,264,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 240, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 345, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("Trattasi di:  ",34,currBaseline,myPaint);
        canvas.drawText("Inizio  ",134,currBaseline,myPaint);
        canvas.drawText("Continuazione  ",194,currBaseline,myPaint);
        canvas.drawText("Ricaduta  ",294,currBaseline,myPaint);
        // Puts a blue X just left of the matching label. Any value other than "I", "C" or "R"
        // marks nothing, and a null value makes the string switch throw NullPointerException.
        switch (certificato.tipoCertificato) {

            case "I":
                canvas.drawText("X",114,currBaseline,blued);
                break;
            case "C":
                canvas.drawText("X",174,currBaseline,blued);
                break;
            case "R":
                canvas.drawText("X",274,currBaseline,blued);
                break;
        }
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 95, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 345, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("DATI DEL LAVORATORE  ",34,currBaseline,blued);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("ANAGRAFICI  ",34,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("Cognome  ",34,currBaseline,myPaint);
        canvas.drawText(certificato.ana_Cognome,84,currBaseline,myPaint);
        canvas.drawText("Nome  ",234,currBaseline,myPaint);
        canvas.drawText(certificato.ana_Nome,264,currBaseline,myPaint);
        canvas.drawText("CF  ",404,currBaseline,myPaint);
        canvas.drawText(certificato.CFAssistito,424,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello");
        Log.i(TAG,"hello " + currBaseline );
        currBaseline+=27;
        canvas.drawText("Nato/a il  ",34,currBaseline,myPaint);
        canvas.drawText(certificato.ana_DataNascita,84,currBaseline,myPaint);
        canvas.drawText("a(Comune o Stato estero)  ",174,currBaseline,myPaint);
        canvas.drawText(certificato.ana_LuogoNascita,304,currBaseline,myPaint);
        canvas.drawText("Provincia  ",464,currBaseline,myPaint);
        canvas.drawText(certificato.provincia,514,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello " + currBaseline );
        currBaseline+=27;
        canvas.drawText("RESIDENZA O DOMICILIO ATTUALE  ",34,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("In via/piazza  ",34,currBaseline,myPaint);
        canvas.drawText(certificato.res_indirizzo,134,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello2 " + currBaseline );
        currBaseline+=27;
        canvas.drawText("Comune  ",34,currBaseline,myPaint);
        canvas.drawText(certificato.res_comune,134,currBaseline,myPaint);
        canvas.drawText("CAP  ",334,currBaseline,myPaint);
        canvas.drawText(certificato.res_cap,364,currBaseline,myPaint);
        canvas.drawText("Provincia  ",434,currBaseline,myPaint);
        canvas.drawText(certificato.res_provincia,484,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        currBaseline+=27;
        canvas.drawText("REPERIBILITA DURANTE LA MALATTIA (da indicare solo se diversi dalla residenza)  ",34,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello3 " + currBaseline );

        currBaseline+=27;
        canvas.drawText("Nominativo indicato presso l'abitazione (se diverso dal proprio)",34,currBaseline,myPaint);
        canvas.drawText(certificato.rep_cognome,414,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        DrawRiquadro(14, currBaseline , 320, 15, myPaint, canvas);
        Log.i(TAG,"hello4 " + currBaseline );
        currBaseline+=27;
        canvas.drawText("In via/piazza",34,currBaseline,myPaint);
        canvas.drawText(certificato.rep_indirizzo,114,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello5 " + currBaseline );
        currBaseline+=27;
        canvas.drawText("Comune",34,currBaseline,myPaint);
        canvas.drawText(certificato.rep_comune,114,currBaseline,myPaint);
        canvas.drawText("CAP",334,currBaseline,myPaint);
        canvas.drawText(certificato.rep_cap,359,currBaseline,myPaint);
        canvas.drawText("Provincia",434,currBaseline,myPaint);
        canvas.drawText(certificato.rep_provincia,484,currBaseline,myPaint);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        Log.i(TAG,"hello6 " + currBaseline );
        currBaseline+=27;
        canvas.drawText("(Rilasciato ai sensi del DPCM 26 marzo 2008     e del Dlgs n. 150/2009):  ",84,currBaseline,blued);
        currBaseline-=12;
        DrawRiquadro(14, currBaseline , 550, 15, myPaint, canvas);
        document.finishPage(myPage);

        // Named by tax code and protocol, and written like the prescription file: an existing file
        // is overwritten, errors are only printed, and the path is returned in every case.
        String fileName = "CERTM_" + CF + "_" + certificato.Protocollo + ".pdf";

        File file = new File(PathPDFDirectory+"/", fileName);
        try {
            file.createNewFile();
            //write the document content
            try (OutputStream fout = new FileOutputStream(file)) {
                document.writeTo(fout);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //close the document
            document.close();
        }



        return file.getPath();
    }
    /**
     * Draws a Code 39 barcode with its top-left corner at (x, y), sized from width and heigth. The
     * encoded text goes 8 points below the bottom edge, starting at x + width/2 because the
     * paint's alignment is left unchanged.
     */
    public  static void PutBarCode39( String DatoNre, Canvas canvas, Paint myPaint,
                                      float x, float y,int width, int heigth ){
        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap(DatoNre, BarcodeFormat.CODE_39,  width, heigth );
            canvas.drawBitmap(bitmap,x, y, myPaint );

            int xtext=width/2;
            canvas.drawText(DatoNre,x+xtext, y+heigth+8,myPaint );

        } catch (WriterException e) {
            e.printStackTrace();
        }



    }

    /**
     * Outlines a rectangle with four lines; the last two ints are a width and a height added to
     * the start point. For example, (14, 27, 550, 28) spans x 14..564 and y 27..55. Calls that
     * share an origin but differ in width draw extra right edges, which act as column dividers.
     */
    static void DrawRiquadro ( float x_start, float y_start, int x_end, int y_end, Paint mypaint, Canvas canvas){
        canvas.drawLine(x_start, y_start,x_start+x_end,y_start, mypaint );
        canvas.drawLine(x_start, y_start,x_start,y_start+y_end, mypaint );
        canvas.drawLine(x_start, y_start+y_end,x_start+x_end,y_start+y_end, mypaint );
        canvas.drawLine(x_start+x_end, y_start,x_start+x_end,y_start+y_end, mypaint );

    }
    /**
     * Encodes contents with ZXing and copies the BitMatrix into an ARGB bitmap pixel by pixel. It
     * returns null for null contents or when encoding fails, because the WriterException from
     * encode is caught here.
     */
    static Bitmap encodeAsBitmap(String contents, BarcodeFormat format,int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        // A character-set hint is passed only when some character lies above Latin-1; otherwise
        // hints stay null and ZXing uses its default.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (WriterException we) {
            // Encoding failed
            return null;
        }
        // The bitmap size comes from the returned matrix, not from the requested width and height.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout, as setPixels expects with stride width: pixel (x, y) lives at
            // y*width + x.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Returns "UTF-8" as soon as one character has a code above 0xFF, else null; for example
     * "ABC123" gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
    /**
     * Looks up the region name for a three-digit code. An unknown or null code yields null from
     * HashMap.get rather than the empty string.
     */
    public static String GetRegionefromCode(String codice){
        String RegioneStr="";
        try{
         RegioneStr= map.get(codice);
        } catch (Exception e){
            RegioneStr="";
        }
        return RegioneStr;

    }
}
