/*
 * A SAX handler that turns programme elements into EpgEntry objects and passes each one, with its
 * channel attribute, to a listener. startElement parses the start and stop attributes and keeps a
 * programme only if both parse and it overlaps the 24 hours after the handler was built.
 * endElement fills the title and description from the collected text and hands the entry over at
 * the programme end tag. The callbacks share the programme, text and channelId fields, so they
 * rely on SAX delivering events in document order.
 */
package lorrevel.megaplay.content;

import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpgXmlHandler extends DefaultHandler {

    /**
     * Called once per kept programme, when its end tag is reached.
     */
    interface ProgrammeListener {
        void onProgramme(String channelId, EpgEntry programme);
    }

    private final ProgrammeListener listener;
    /**
     * Fixed when the handler is built, so the 24-hour window does not move while a long document
     * is parsed.
     */
    private final long windowStart;
    /**
     * Expects fourteen digits, a space and a numeric zone offset such as +0100. The one instance
     * is reused by every parseDate call of this handler.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
    public EpgXmlHandler(SQLiteDatabase db, ProgrammeListener listener) {
        super();
        this.listener = listener;
        this.windowStart = System.currentTimeMillis();
    }

    /**
     * Non-null only between the start tag of a kept programme and its end tag.
     */
    private EpgEntry programme = null;
    /**
     * Set at every start tag and never cleared. After the first element, all character data,
     * including whitespace between tags, is appended until the next start tag empties text.
     */
    private boolean textPending = false;
    private String text = "";
    private String channelId;

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // The text after a start tag may come in several chunks (at an entity, at a buffer's
        // edge); they are joined.
        if (!textPending) {
            return;
        }
        text += new String(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName,
                           final String qName) throws SAXException {
        // End tags outside a kept programme are ignored, which also covers title and desc of
        // programmes skipped by the date checks.
        if (programme == null) {
            return;
        }

        // Tags are matched on localName, which SAX fills only when the parser processes
        // namespaces. Text holds the content after the latest start tag, for example the words
        // inside title.
        if ("title".equals(localName)) {
            programme.setTitle(text);
        } else if ("desc".equals(localName)) {
            programme.setDescription(text);
        } else if ("programme".equals(localName)) {
            listener.onProgramme(channelId, programme);
            // Clearing it makes title or desc tags after this programme do nothing until the next
            // kept programme starts.
            programme = null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Every start tag resets the buffer, not only title and desc.
        textPending = true;
        text = "";
        if (localName.equals("programme")) {
            long start = parseDate(attributes.getValue("start"));
            long stop = parseDate(attributes.getValue("stop"));
            // Zero marks a missing or unparseable date. The programme is skipped and programme
            // stays null, so its children are ignored.
            if (start == 0 || stop == 0) {
                return;
            }
            // 1000*60*60*24 is 86,400,000 ms. A programme that began before windowStart but has
            // not yet ended is kept.
            if (stop < windowStart || start > windowStart + 1000*60*60*24) {
                // programa de fuera de la ventana de 24h
                return;
            }
            // Null when the attribute is absent; it is passed to the listener unchanged.
            channelId = attributes.getValue("channel");
            programme = new EpgEntry();
            programme.setStartTime(start);
            programme.setStopTime(stop);
        }
    }

    private long parseDate(String value) {
        // an optional attribute that is missing counts as one that failed to parse
        if (value == null) return 0;
        try {
            // Returns epoch milliseconds. DateFormat.parse(String) ignores trailing text after a
            // valid date and throws only if nothing parses. A real epoch-zero time would be taken
            // as a failure.
            Date dt = dateFormat.parse(value);
            return  dt.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
