/*
 * Drives a media player tile. setupUI binds the layout's buttons, volume bar and text fields, and
 * turns clicks into NXI writes on the object's uid. updateUI reads the object's statuses
 * (transport state, track, duration and progress, volume, mute, connected devices) and posts the
 * matching view changes to the UI thread. The list buttons pack the cached object's source or
 * track list into a Bundle and ask the activity for a dialog, which setupPopup then fills. Atomic
 * fields carry state between updates and click handlers, and setupUI must run before updateUI
 * because updateUI uses the view fields it sets.
 */
package at.anext.xtouch.handlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.utils.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerHandler extends AbstractHandler {

    private ToggleButton playPause;
    private ImageButton selecttrack, selectplaylist, selectradio;
    private ImageButton forward;
    private ImageButton backward;
    private ProgressBar progressView;
    /**
     * Passed to the volume bar's DelayedDimmer; while it is true, updateUI does not move the bar,
     * so a value arriving from the device does not fight the user's finger.
     */
    private AtomicBoolean inTouch = new AtomicBoolean();
    private ImageButton mute;
    /**
     * Last Mute value seen, where 1 means muted. updateUI posts a mute button change only when the
     * value differs, and the mute click sends MuteOn when it is 0 and MuteOff otherwise.
     */
    private AtomicInteger isMute = new AtomicInteger();
    private SeekBar volume;
    private TextView bottomtext;
    private TextView textLeft;
    private TextView textRight;
    private TextView middletext;
    private TextView toptext;
    /**
     * Timestamp of the Track status last shown. setupUI resets it to 0, so the first update with a
     * nonzero timestamp redraws the track.
     */
    private AtomicLong lastTrack = new AtomicLong();
    private ImageView picture;
    private LinearLayout playPauseBar;
    /**
     * Both role flags are derived from ConnectedDevices in updateUI. The player is a slave when
     * that list is exactly [0], and a master when the list is non-empty and not that. The popup
     * uses them to decide which link buttons to show.
     */
    private AtomicBoolean isMaster = new AtomicBoolean();
    private AtomicBoolean isSlave = new AtomicBoolean();
    private AtomicBoolean isPlaying = new AtomicBoolean();
    
    private Drawable drawPlay;
    private Drawable drawPause;

    public PlayerHandler() {
        super();
        width = 300;
        height = 400;
    }
    
    /**
     * A Source above 0 means a playlist source and 0 means radio, matching the radio button that
     * writes source 0. Both checks expect the object to carry a Source status.
     */
    private boolean isPlayList(NXObject nxObject) {
        NXStatus source = nxObject.getStatus("Source");
        return source.intValue() > 0;
    }

    private boolean isRadioList(NXObject nxObject) {
        NXStatus source = nxObject.getStatus("Source");
        return source.intValue() == 0;
    }

    /**
     * Formats seconds as m:ss with no hour field, e.g. 125 gives 2:05 and 3725 gives 62:05.
     */
    private static String createTimeFromSeconds(int sec) {
        StringBuilder sb = new StringBuilder();
        int min = sec / 60;
        sec = sec % 60;
        
        sb.append(min).append(":");
        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }
    

    @Override
    public boolean hasPopup() {
        return false;
    }

    /**
     * Runs under the handler's lock and does anything only when the object has a TransportState.
     * Each status that is present becomes a posted UI change, and most of them are posted only
     * when the value differs from what is shown or last stored.
     */
    @Override
    public synchronized void updateUI(NXObject nxObject, final View view) {
        NXStatus transportState = nxObject.getStatus("TransportState");
        if (transportState != null) {
            // Only the exact string PLAYING counts as playing; any other state unchecks the
            // toggle.
            final boolean isPlaying = "PLAYING".equals(transportState.stringValue());
            if (playPause.isChecked() != isPlaying) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        playPause.setChecked(isPlaying);
                    }
                });
            }

            // Builds a Track from the subfields of the Track status. Its timestamp, not its text,
            // decides below whether the track display is refreshed.
            Track track = new Track();
            {
                NXStatus status = nxObject.getStatus("Track");
                track.source = status.stringValueFor("source");
                track.img = status.stringValueFor("img");
                track.album = status.stringValueFor("album");
                track.title = status.stringValueFor("title");
                track.ts = status.getTimestamp();
            }
            
            // A new timestamp means a new track, so the texts and picture are redrawn once per
            // change rather than on every update.
            if (track.ts != lastTrack.get()) {
                lastTrack.set(track.ts);
                updateTrack(track);
            }

            
            final NXStatus durationStatus = nxObject.getStatus("Duration");
            final NXStatus progressStatus = nxObject.getStatus("Progress");
            if (durationStatus != null && progressStatus != null) {
                // The runnable reads duration and progress only when it runs on the UI thread. It
                // is held in queuedRunnables while pending and removes itself as soon as it
                // starts.
                Runnable run = new Runnable() {
                    
                    @Override
                    public void run() {
                        queuedRunnables.remove(this);

                        int duration = durationStatus.intValue();
                        int progress = progressStatus.intValue();
                        int remain = duration - progress;
                        
                        if (duration > 0) {
                            // Gives the percent played, e.g. progress 90 of duration 240 gives
                            // 9000/240 = 37. A zero or negative duration shows 0 and avoids
                            // dividing by zero.
                            progressView.setProgress(100 * progress / duration);
                        }
                        else {
                            progressView.setProgress(0);
                        }
                        // Times are shown only for playlist sources. With an unknown duration the
                        // right label keeps its previous text. For radio both labels are cleared,
                        // and only when not already empty, so no needless redraw happens.
                        if (isPlayList(nxObject)) {                        
                            textLeft.setText(createTimeFromSeconds(progress));
                            if (duration > 0) {
                                // Shows the remaining time, e.g. duration 240 and progress 90 give
                                // -2:30.
                                textRight.setText("-" + createTimeFromSeconds(remain));
                            }
                        }
                        else {
                            if (!"".equals(textLeft.getText())) {
                                textLeft.setText("");
                            }
                            if (!"".equals(textRight.getText())) {
                                textRight.setText("");
                            }
                        }
                    }
                };
                queuedRunnables.add(run);
                view.post(run);
            }
            
            {
                NXStatus currVol = nxObject.getStatus("CurrentVolume");
                if (currVol != null) {
                    // Maps the device volume onto the 0..100 bar as 10·sqrt(v), e.g. 49 gives 70
                    // and 100 gives 100. The bar's listener applies the inverse (p/10)² when it
                    // sends a new volume.
                    final int val = (int) (Math.sqrt(currVol.doubleValue()) * 10);
                    if (volume.getProgress() != val) {
                        post(new Runnable() {
                            public void run() {
                                // Checked when the runnable runs, not when it is posted, so a drag
                                // that starts in between still wins.
                                if (!inTouch.get()) {
                                    volume.setProgress(val);
                                }
                            }
                        });
                    }
                }
                NXStatus muteStatus = nxObject.getStatus("Mute");
                if (muteStatus != null) {
                    final int muteval = muteStatus.intValue();
                    if (isMute.get() != muteval) {
                        isMute.set(muteval);
                        // When muted, the button gets the highlighted background and is shown;
                        // when not muted, it is hidden.
                        final int rsrc = muteval == 1 ? R.drawable.custom_button_highlighted : R.drawable.custom_button;
                        post(new Runnable() {
                            public void run() {
                                if (muteval == 1) {
                                    mute.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mute.setVisibility(View.GONE);
                                }
                                mute.setBackgroundResource(rsrc);
                            }
                        });
                    }
                }
                
                {
                    NXStatus statConnDev = nxObject.getStatus("ConnectedDevices");
                    if (statConnDev != null) {
                        try {
                            JSONArray array = new JSONArray(statConnDev.stringValue());
                            // A list of exactly [0] marks this player as a slave, any other
                            // non-empty list marks it as master, and an empty list marks neither.
                            // A slave hides the transport bar with INVISIBLE, which keeps its
                            // layout space. A parse error is logged and leaves both flags as they
                            // were.
                            isSlave.set(array.length() == 1 && array.getInt(0) == 0);
                            isMaster.set(!isSlave.get() && array.length() > 0);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseBar.setVisibility(isSlave.get() ? View.INVISIBLE : View.VISIBLE);
                                }
                            });
                        }
                        catch (Exception exc) {
                            XLog.warn(exc);
                        }
                    }
                }
            }
        }
    }

    private void updateTrack(final Track track) {
        post(new Runnable() {
            @Override
            public void run() {
                toptext.setText(track.title);
                middletext.setText(track.album);
                bottomtext.setText(track.source);
            }
        });
        if (track.img.startsWith("http://")) {
            ImageCache.getInstance().loadAsync(track.img, new ImageCache.ImageCallback() {
                @Override
                public void onImageLoaded(final Drawable image, String url) {
                    // The cache callback may arrive off the UI thread, so the image is set through
                    // post.
                    post(new Runnable() {                        
                        @Override
                        public void run() {
                            if (image != null) {
                                picture.setImageDrawable(image);
                            }
                            else {
                                picture.setImageResource(R.drawable.play_music);
                            }                            
                        }
                    });
                }
            }, activity);
        }
        else {
            post(new Runnable() {
                @Override
                public void run() {
                    picture.setImageResource(R.drawable.play_music);
                }
            });
        }
    }

    @Override
    public ID getTypeID() {
        return ID.Player;
    }

    @Override
    public int getLayoutID() {
        return R.layout.player;
    }

    /**
     * Resets lastTrack so the next update redraws the track, looks up every widget from the
     * inflated layout, and wires each control to a write on the object's uid.
     */
    @Override
    public void setupUI(final NXObjDef def, final View view) {
        lastTrack.set(0);
        
        drawPlay = activity.getResources().getDrawable(R.drawable.play_play);
        drawPause = activity.getResources().getDrawable(R.drawable.play_pause);
        
        playPause = (ToggleButton) view.findViewById(R.id.playPause);
        backward = (ImageButton) view.findViewById(R.id.backward);
        forward = (ImageButton) view.findViewById(R.id.forward);
        volume = (SeekBar) view.findViewById(R.id.volume);
        toptext = (TextView) view.findViewById(R.id.toptext);
        middletext = (TextView) view.findViewById(R.id.middletext);
        bottomtext = (TextView) view.findViewById(R.id.bottomtext);
        progressView = (ProgressBar) view.findViewById(R.id.progress);
        textLeft = (TextView) view.findViewById(R.id.textLeft);
        textRight = (TextView) view.findViewById(R.id.textRight);
        mute = (ImageButton) view.findViewById(R.id.mute);
        picture = (ImageView) view.findViewById(R.id.picture);
        playPauseBar = (LinearLayout) view.findViewById(R.id.playPauseBar);
        selectplaylist = (ImageButton) view.findViewById(R.id.selectplaylist);
        selecttrack = (ImageButton) view.findViewById(R.id.selecttrack);
        selectradio = (ImageButton) view.findViewById(R.id.selectradio);

        // Radio is source 0, the same value isRadioList tests, so it is selected directly without
        // a dialog.
        selectradio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NXI.get().doWriteObject(def.getUid(), "SelectSource", "0", null);
            }

        });

        selectplaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playlist sources are picked in a dialog built from the SourceList status.
                handleSelectSources(def, view);
            }

        });

        selecttrack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the clicked button as the view whose post queue shows the dialog.
                handleSelectTrack(def, v);
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read after the toggle has flipped, so a checked button means the user asked to
                // play.
                NXI.get().doWriteObject(def.getUid(), playPause.isChecked() ? "Play" : "Pause", null);
            }
        });

        backward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NXI.get().doWriteObject(def.getUid(), "Previous", null);
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NXI.get().doWriteObject(def.getUid(), "Next", null);
            }
        });

        // setMax ignores an unchanged value, so setting 0 first makes the following 100 take
        // effect as a change.
        volume.setMax(0);
        volume.setMax(100);
        volume.setOnSeekBarChangeListener(new DelayedDimmer(def, "SetVolume", inTouch, 400L) {

            @Override
            protected String getProgress(int progress) {
                // Turns the bar position back into a device volume, the inverse of updateUI's
                // mapping, e.g. 70 gives 7.0² = 49, and 55 gives 30 after 30.25 is truncated.
                return String.valueOf((int) Math.pow(progress / 10., 2));
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the opposite of the last known mute state; the button changes only when a
                // later update reports the new Mute value.
                NXI.get().doWriteObject(def.getUid(), isMute.get() == 0 ? "MuteOn" : "MuteOff", null);
            }
        });
    }

    /**
     * Fills the dialog from the Bundle made by handleSelectTrack or handleSelectSources. A tracks
     * entry shows a track list; otherwise the sources entry shows a source list with link
     * controls. A JSONException is logged and stops the filling at that point.
     */
    @Override
    public void setupPopup(final Dialog dialog, final NXObjDef def, Bundle inBundle) {
        try {
            final View linkBar = dialog.findViewById(R.id.linkBar);
            final String tracksStr = inBundle.getString("tracks");
            if (tracksStr != null) {
                JSONArray tracks = new JSONArray(tracksStr);
                ArrayList<Track> trackList = new ArrayList<Track>();

                // Every field is read with getInt or getString, so one track missing a field
                // aborts the whole list through the JSONException handler.
                for (int n = 0; n < tracks.length(); n++) {
                    JSONObject object = tracks.getJSONObject(n);
                    Track track = new Track();
                    track.id = object.getInt("id");
                    track.title = object.getString("title");
                    track.artist = object.getString("artist");
                    track.img = object.getString("img");
                    track.album = object.getString("album");
                    trackList.add(track);
                }
                ListView listView = (ListView) dialog.findViewById(R.id.listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long pid) {
                        Track tr = (Track) adapterView.getItemAtPosition(pos);
                        // Writes the chosen track's id to SelectTrack and closes the dialog.
                        NXI.get().doWriteObject(definition.getUid(), "SelectTrack", String.valueOf(tr.id), null);
                        dialog.cancel();
                    }
                });
                listView.setAdapter(new TrackAdapter(activity, R.layout.row, trackList));
            }
            else {
                String sourcesStr = inBundle.getString("sources");
                JSONArray sources = new JSONArray(sourcesStr);
                final LinkedHashMap<String, Source> map = new LinkedHashMap<String, Source>();

                for (int n = 0; n < sources.length(); n++) {
                    JSONObject object = sources.getJSONObject(n);
                    Source source = new Source();
                    source.id = object.getInt("id");
                    // Entries with id 0 or below are left out, since source 0 is radio and has its
                    // own button. Sources are keyed by name, so a later entry with the same name
                    // replaces the earlier id but keeps the earlier position.
                    if (source.id > 0) {
                        source.name = object.getString("source");
                        map.put(source.name, source);
                    }
                }

                ListView listView = (ListView) dialog.findViewById(R.id.listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long pid) {
                        // The adapter holds the map's keys, so the clicked name leads back to its
                        // source id.
                        String key = (String) adapterView.getItemAtPosition(pos);
                        Source source = map.get(key);
                        NXI.get().doWriteObject(def.getUid(), "SelectSource", "" + source.id, null);
                        dialog.cancel();
                    }
                });
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, map
                        .keySet().toArray(new String[0]));
                listView.setAdapter(adapter);
                
                // Both link buttons start hidden and can appear only when the cached object has
                // both Devices and ConnectedDevices.
                NXObject nxObject = NXCache.get().getObject(def.getUid());
                final ImageButton linkButton = (ImageButton) dialog.findViewById(R.id.linkButton);
                final ImageButton delinkButton = (ImageButton) dialog.findViewById(R.id.delinkButton);
                linkButton.setVisibility(View.GONE);
                delinkButton.setVisibility(View.GONE);
                
                final NXStatus statDevices = nxObject.getStatus("Devices");
                final NXStatus statConnDev = nxObject.getStatus("ConnectedDevices");
                if (statDevices != null && statConnDev != null) {
                    linkBar.setVisibility(View.VISIBLE);
                    try {
                        final JSONArray array = new JSONArray(statDevices.stringValue());
                        // Linking is offered when there is at least one device and this player is
                        // not a slave. Unlinking is offered only to a master, and it sends an
                        // empty Connect list.
                        if (array.length() > 0 && !isSlave.get()) {
                            linkButton.setOnClickListener(new View.OnClickListener() {                            
                                @Override
                                public void onClick(View v) {
                                    new LinkToDevice(def, array).run();
                                    dialog.cancel();
                                }
                            });
                            linkButton.setVisibility(View.VISIBLE);
                        }
                        
                        if (isMaster.get()) {
                            delinkButton.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    NXI.get().doWriteObject(def.getUid(), "Connect", "[]", null);
                                    dialog.cancel();
                                }
                            });
                            delinkButton.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception exc) {
                        XLog.warn(exc);
                    }
                }
            }
        }
        catch (JSONException exc) {
            XLog.warn(exc);
        }
    }
    
    /**
     * Shows a multi-choice dialog of device display names and, on OK, writes the ticked ids to
     * Connect as a JSON array, e.g. ticking ids 3 and 7 sends [3,7] in HashSet order. Names are
     * map keys, so devices sharing a display name collapse to the last one's id, and the item
     * order follows the HashMap.
     */
    private final class LinkToDevice implements Runnable {
        private final NXObjDef def;
        private final JSONArray array;
        
        private LinkToDevice(NXObjDef def, JSONArray array) {
            this.def = def;
            this.array = array;
        }

        public void run() {
            try {
                final HashMap<String, Integer> map = new HashMap<String, Integer>();

                for (int n = 0; n < array.length(); n++) {
                    JSONObject object = array.getJSONObject(n);
                    int deviceID = object.getInt("id");
                    String deviceName = object.getString("displayname");
                    map.put(deviceName, deviceID);
                }

                final String[] items = map.keySet().toArray(new String[0]);
                final HashSet<Integer> selected = new HashSet<Integer>();
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.xDialog));
                builder.setTitle(R.string.SelectDeviceToLink);
                // All items start unchecked, and selected collects only what the user ticks in
                // this dialog.
                builder.setMultiChoiceItems(items, new boolean[items.length], new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos, boolean checked) {
                        int id = map.get(items[pos]);
                        if (checked) {
                            selected.add(id);
                        }
                        else {
                            selected.remove(id);
                        }
                    }
                });

                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        StringBuilder sb = new StringBuilder();
                        boolean first = true;
                        for (int n : selected) {
                            if (!first) {
                                sb.append(",");
                            }
                            first = false;
                            sb.append(n);
                        }
                        // With nothing ticked this sends [], the same request the unlink button
                        // uses.
                        String requestBody = "[" + sb.toString() + "]";
                        NXI.get().doWriteObject(def.getUid(), "Connect", requestBody, null);
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                builder.create().show();
            }
            catch (JSONException exc) {
                XLog.warn(exc);
            }
        }
    }

    @Override
    public int getPopupId() {
        return R.layout.player_popup;
    }

    /**
     * Packs the cached SourceList into a Bundle and posts a showDialog call. No tracks key is set,
     * so setupPopup takes the source branch. Any exception is only logged.
     */
    private void handleSelectSources(final NXObjDef def, final View view) {
        try {
            NXObject nxObject = NXCache.get().getObject(def.getUid());
            NXStatus statSourceList = nxObject.getStatus("SourceList");

            if (statSourceList != null) {
                final Bundle bundle = new Bundle();
                bundle.putString("uid", uid);
                bundle.putString("title", def.getName());
                bundle.putString("sources", statSourceList.stringValue());

                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        queuedRunnables.remove(this);
                        activity.showDialog(getDialogId(), bundle);
                    }
                };
                queuedRunnables.add(run);
                view.post(run);
            }
        }
        catch (Exception exc) {
            XLog.warn(exc);
        }
    }

    /**
     * Chooses PlayList or RadioList by the current Source and passes it as tracks, so setupPopup
     * shows a track list in both cases. Radio entries therefore need the same id, title, artist,
     * img and album fields.
     */
    private void handleSelectTrack(final NXObjDef def, final View view) {
        try {
            NXObject nxObject = NXCache.get().getObject(def.getUid());
            NXStatus statListType = nxObject.getStatus(isPlayList(nxObject) ? "PlayList" : "RadioList");
            if (statListType != null) {
                String selectTrack = statListType.stringValue();
                final Bundle bundle = new Bundle();
                bundle.putString("uid", uid);
                bundle.putString("title", def.getName());
                bundle.putString("tracks", selectTrack);
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        queuedRunnables.remove(this);                        
                        activity.showDialog(getDialogId(), bundle);
                    }
                };
                queuedRunnables.add(run);
                view.post(run);
            }
        }
        catch (Exception exc) {
            XLog.warn(exc);
        }

    }

    /**
     * Reuses convertView when it is given and fills the title, artist and album lines. Lines
     * missing from the row layout are skipped.
     */
    private class TrackAdapter extends ArrayAdapter<Track> {

        private ArrayList<Track> items;

        public TrackAdapter(Context context, int textViewResourceId, ArrayList<Track> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row, null);
            }
            Track track = items.get(position);
            if (track != null) {
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                TextView mt = (TextView) v.findViewById(R.id.middletext);
                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                final ImageView image = (ImageView) v.findViewById(R.id.icon);
                if (tt != null) {
                    tt.setText(track.title);
                }
                if (mt != null) {
                    mt.setText(track.artist);
                }
                if (bt != null) {
                    bt.setText(track.album);
                }

                final String url = track.img;
                // The row remembers the image it shows now, so a late load for an earlier track
                // does not set its image on the reused row.
                image.setTag(url);
                if (url != null) {
                    ImageCache cache = ImageCache.getInstance();
                    // A cached image is set at once. Otherwise the old picture is cleared before
                    // the async load, so a reused row does not show the previous track's image
                    // while it waits.
                    Drawable bm = cache.loadFromCache(url);
                    if (bm != null) {
                        image.setImageDrawable(bm);
                    }
                    else {
                        image.setImageBitmap(null);
                        cache.loadAsync(url, new ImageCache.ImageCallback() {
                            @Override
                            public void onImageLoaded(final Drawable img, String url) {
                                // A failed load leaves the row's icon blank.
                                if (img != null) {
                                    image.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (url.equals(image.getTag())) {
                                                image.setImageDrawable(img);
                                            }
                                        }
                                    });
                                }
                            }
                        }, activity);
                    }
                }
                else {
                    image.setVisibility(View.GONE);
                }
            }
            return v;
        }

    }

    private class Source {

        public int id;
        public String name;
        public String type;
    }

    /**
     * Serves both the now-playing data built in updateUI and the rows of the track popup; id is
     * filled only for the popup list. The empty string defaults cover fields a source does not
     * set.
     */
    private class Track {

        public int id;
        public String title = "";
        public String artist = "";
        public String album = "";
        public String img = "";
        public String source = "";
        public long ts = 0;
    }
}
