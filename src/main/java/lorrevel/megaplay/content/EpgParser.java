/*
 * Plugs a private ChannelBatch into EpgXmlHandler as its programme listener; the batch hands each
 * run of same-channel programmes to the EpgListener, and the last run only from endDocument.
 */
package lorrevel.megaplay.content;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XMLTV guide like EpgXmlHandler, keeping the same 24-hour window, and hands the
 * programmes on per channel: one list for each run of programmes of the same channel.
 */
public class EpgParser extends EpgXmlHandler {

    public interface EpgListener {
        void onChannelEntries(String channelId, List<EpgEntry> entries);
    }

    private final ChannelBatch batch;

    public EpgParser(SQLiteDatabase db, EpgListener listener) {
        this(db, new ChannelBatch(listener));
    }

    private EpgParser(SQLiteDatabase db, ChannelBatch batch) {
        super(db, batch);
        this.batch = batch;
    }

    @Override
    public void endDocument() {
        batch.flush();
    }

    private static class ChannelBatch implements ProgrammeListener {
        private final EpgListener listener;
        private String channelId;
        private List<EpgEntry> entries = new ArrayList<>();

        ChannelBatch(EpgListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgramme(String channelId, EpgEntry programme) {
            // A new id closes the current run, while the first programme starts one. Ids A, A, B,
            // A give [A, A] and [B], then [A] at the end, so one channel can arrive in several
            // lists.
            if (this.channelId != null && !this.channelId.equals(channelId)) {
                flush();
            }
            this.channelId = channelId;
            entries.add(programme);
        }

        void flush() {
            if (!entries.isEmpty()) {
                listener.onChannelEntries(channelId, entries);
                // A new list replaces the handed-over one instead of clearing it, so the list the
                // listener received is not changed afterwards.
                entries = new ArrayList<>();
            }
        }
    }
}
