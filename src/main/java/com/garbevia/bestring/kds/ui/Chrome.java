package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

/**
 * The always-on chrome — the top bar and the glance strip. It is bound once on
 * construction and refreshed through {@link #render}, which repaints only the
 * fields that actually changed.
 *
 * <p>The strip has three areas, each a level plus one short plain-words phrase,
 * and a lamp echoing the worst of the three.
 */
public class Chrome {

    private final Activity activity;
    private final AndonStyler styler;
    private final ConnectionPresenter connection;
    private final StripPresenter strip;

    private final View lamp;
    private final View lampGlyph;
    private final TextView lampWord;
    private final Tile flow;
    private final Tile timeliness;
    private final Tile conn;

    private AndonLevel drawnLampLevel;
    private String drawnLampWord;

    /**
     * Both presenters read the same NetworkMonitor table, so the connection word and the strip's
     * levels come from one source.
     */
    public Chrome(Activity activity, QueueStore store) {
        this.activity = activity;
        this.styler = new AndonStyler(activity);
        this.connection = new ConnectionPresenter(NetworkMonitor.table());
        this.strip = new StripPresenter(NetworkMonitor.table(), new QueueStoreFacts(store));

        lamp = activity.findViewById(R.id.lamp);
        lampGlyph = activity.findViewById(R.id.lampGlyph);
        lampWord = activity.findViewById(R.id.lampWord);
        flow = new Tile(activity.findViewById(R.id.tileFlow));
        timeliness = new Tile(activity.findViewById(R.id.tileTimeliness));
        conn = new Tile(activity.findViewById(R.id.tileConnection));

        bindIdentity();
        bindSheets(store);
    }

    /**
     * Wires the find sheet, the application menu, and the click-to-refresh
     * indicator. Every lookup is guarded so a missing control does not crash the
     * screen, and the log line makes the breakage findable.
     */
    private void bindSheets(QueueStore store) {
        View find = activity.findViewById(R.id.findOrder);
        View menu = activity.findViewById(R.id.appMenu);

        // One warning names which of the two controls is absent; each is still wired on its own
        // below if present.
        if (find == null || menu == null) {
            KdsLog.warn("chrome", "top bar controls missing: find=" + (find != null)
                    + " menu=" + (menu != null));
        }
        if (find != null) {
            find.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FindOrderSheet.show(activity, store);
                }
            });
        }
        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AppMenuSheet.show(activity, store);
                }
            });
        }
        // Tapping the new-orders count asks for a queue poll by hand.
        View newCount = activity.findViewById(R.id.newCount);
        if (newCount != null) {
            newCount.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    KdsLog.info("chrome", "queue refresh asked for by hand");
                    // Each tap starts the poll service again; nothing here limits how often that
                    // can happen.
                    activity.startService(new Intent(
                            activity, QueuePollService.class));
                }
            });
        }
    }

    /**
     * Event and clerk joined by the dot separator, with the environment label
     * after a gap when there is one.
     */
    static String eyebrowText(Context context, Session session) {
        String who = context.getString(
                R.string.kds_dot_sep, session.getEventName(), session.getClerkName());
        String env = context.getString(R.string.kds_env_label);
        // An empty environment label leaves the event and clerk alone; otherwise the label follows
        // after three spaces.
        return env.isEmpty() ? who : who + "   " + env;
    }

    /**
     * Who is signed in, and where this station is. The eyebrow is the session and
     * the location line is the station; placeholders stand in when nobody is
     * signed in.
     */
    private void bindIdentity() {
        TextView eyebrow = activity.findViewById(R.id.barEyebrow);
        TextView location = activity.findViewById(R.id.barLocation);
        View badge = activity.findViewById(R.id.barAdminBadge);
        Session session = SessionHolder.get();

        // With no session, both lines show placeholders and the admin badge is hidden.
        if (session == null) {
            eyebrow.setText(R.string.kds_bar_eyebrow_placeholder);
            location.setText(R.string.kds_bar_location_placeholder);
            badge.setVisibility(View.GONE);
            return;
        }

        eyebrow.setText(eyebrowText(activity, session));
        location.setText(session.getLocationName());
        badge.setVisibility(session.isAdmin() ? View.VISIBLE : View.GONE);
    }

    /**
     * The detail pane came up: trade the queue counts for a back control.
     */
    public void showBackToQueue(View.OnClickListener onBack) {
        View back = activity.findViewById(R.id.backToQueue);
        activity.findViewById(R.id.queueCounts).setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        // Each call replaces the back listener, so only the latest callback runs.
        back.setOnClickListener(onBack);
    }

    /** How many orders are ready to hand over. */
    public void setReadyCount(int count) {
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(count));
    }

    /** The new, started and ready counts shown in the top bar. */
    public void setQueueCounts(int newOrders, int started, int ready) {
        ((TextView) activity.findViewById(R.id.newCountN)).setText(String.valueOf(newOrders));
        ((TextView) activity.findViewById(R.id.startedCountN)).setText(String.valueOf(started));
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(ready));
    }

    /** Repaints only what changed. */
    public void render(long now) {
        // All three levels are read against the same instant so the tiles and the lamp agree.
        AndonLevel flowLevel = strip.flowLevel(now);
        AndonLevel timeLevel = strip.timelinessLevel(now);
        AndonLevel connLevel = strip.connectionLevel(now);

        flow.bind(activity.getString(R.string.kds_area_flow),
                flowWord(flowLevel, now), flowLevel);
        timeliness.bind(activity.getString(R.string.kds_area_timeliness),
                timelinessWord(timeLevel, now), timeLevel);
        conn.bind(activity.getString(R.string.kds_area_connection),
                connection.word(now), connLevel);

        StripPresenter.Area worst = strip.worstArea(now);
        // At OK the lamp shows the normal word; at any other level it names the worst area.
        String lampText = worst.level == AndonLevel.OK
                ? activity.getString(R.string.kds_lamp_normal)
                : areaName(worst.name);
        // The level and the word are both compared, since two areas can share a level yet differ
        // in name. drawnLampWord starts null, so the first render always paints.
        if (worst.level == drawnLampLevel && lampText.equals(drawnLampWord)) return;

        drawnLampLevel = worst.level;
        drawnLampWord = lampText;
        // The lamp passes 14 where the tiles pass 12 to the same styler call.
        lamp.setBackground(styler.background(worst.level, 14.0F));
        lampGlyph.setBackground(styler.glyph(worst.level));
        lampWord.setTextColor(styler.ink(worst.level));
        lampWord.setText(lampText);
    }

    /** What flow reads now, in plain words. */
    private String flowWord(AndonLevel level, long now) {
        return AndonWords.flow(activity, QueueActivity.QueueHolder.store(), level, now);
    }

    /** What timeliness reads now, in plain words. */
    private String timelinessWord(AndonLevel level, long now) {
        return AndonWords.timeliness(activity, QueueActivity.QueueHolder.store(), level, now);
    }

    private String areaName(StripPresenter.AreaName which) {
        switch (which) {
            case ORDER_FLOW: return activity.getString(R.string.kds_area_flow);
            case TIMELINESS: return activity.getString(R.string.kds_area_timeliness);
            // CONNECTION, and any other area name, falls through to the connection label.
            default:         return activity.getString(R.string.kds_area_connection);
        }
    }

    /** The age of the oldest open order in ms; 0 when there is none. */
    static long oldestOpenMs(QueueStore store, long now) {
        return AndonWords.oldestOpenMs(store, now);
    }

    /** Whole minutes since the last order came in. */
    static int minutesSinceLastArrival(QueueStore store, long now) {
        return AndonWords.minutesSinceLastArrival(store, now);
    }

    /**
     * This level comes from ConnectionPresenter; the connection tile's colour comes from the
     * strip's own connectionLevel.
     */
    public IndicatorStatusTable.State connectionLevel(long now) {
        return connection.level(now);
    }

    /*** CLASSES ***/

    /** Adapts the store to the strip's facts. */
    private static final class StoreFacts implements StripPresenter.Facts {

        private final QueueStore store;

        StoreFacts(QueueStore store) {
            this.store = store;
        }

        @Override public boolean isStationOpen() {
            return StationHolder.get().isOpen();
        }
        @Override public int openOrderCount() {
            // Counts every order the store holds, whatever its status.
            return store.getOrders().size();
        }
        @Override public int minutesSinceLastArrival() {
            // Each fact reads the clock itself rather than the render's now, so facts and tiles
            // can differ by a few milliseconds.
            return Chrome.minutesSinceLastArrival(store, System.currentTimeMillis());
        }
        @Override public long oldestOpenMs() {
            return Chrome.oldestOpenMs(store, System.currentTimeMillis());
        }
        @Override public TimelinessPresenter.Level
                worstTimeliness() {
            return TimelinessPresenter.worst(
                    store.getOrders(), System.currentTimeMillis());
        }
    }

    /** One strip tile: a glyph, a bold name, and one plain-words state. */
    private final class Tile {

        private final View root;
        private final View glyph;
        private final TextView label;
        private final TextView state;

        /**
         * These start null, so the first bind always paints.
         */
        private String drawnLabel;
        private String drawnState;
        private AndonLevel drawnLevel;

        Tile(View root) {
            this.root = root;
            glyph = root.findViewById(R.id.tileGlyph);
            label = root.findViewById(R.id.tileLabel);
            state = root.findViewById(R.id.tileState);
        }

        void bind(String name, String word, AndonLevel level) {
            // name and word must be non-null, as equals is called on them; an unchanged triple
            // skips every view write.
            if (level == drawnLevel
                    && name.equals(drawnLabel)
                    && word.equals(drawnState)) return;

            drawnLabel = name;
            drawnState = word;
            drawnLevel = level;

            root.setBackground(styler.background(level, 12.0F));
            glyph.setBackground(styler.glyph(level));
            // The label and the state share one ink so the tile reads as a single level.
            int ink = styler.ink(level);
            label.setText(name);
            label.setTextColor(ink);
            state.setText(word);
            state.setTextColor(ink);
        }
    }
}
