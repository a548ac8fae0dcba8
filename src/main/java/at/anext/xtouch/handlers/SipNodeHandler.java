/*
 * Shows a phone-book tile that, when tapped on a platform with the SIP API, opens a dialog listing
 * SIP users parsed from the object's "users" JSON status, leaving out the gateway's own username.
 * Picking an entry places an audio call through the activity's SIP gateway, takes a screen wake
 * lock, shows the call bar with an end button, and starts a thread that beeps until the call
 * connects or ends. Call callbacks and the end button all tear down through releaseWakeLock and
 * endCall. The user list is shared with the popup adapter, and threadRunning is shared with the
 * beep thread.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SipNodeHandler extends AbstractHandler {
    /**
     * The popup adapter shares this list. updateUI refills it in place rather than replacing it,
     * and tells an existing adapter, so an open phone book shows the new entries.
     */
    private ArrayList<UserData> userDatas = new ArrayList<UserData>();
    /**
     * Created by setupPopup each time the phone book is built; until then it is null, and updateUI
     * refills the list without notifying anyone.
     */
    private UserDataAdapter adapter;

    /**
     * Screen wake lock taken when a call is placed; releaseWakeLock swaps it for a hold limited to
     * the screen-off timeout.
     */
    private PowerManager.WakeLock wakeLock = null;
    private SipAudioCall sipAudioCall;
    private Thread beepThread;
    /**
     * Cleared to stop the dialing-tone loop; volatile because it is written outside the beep
     * thread and read inside it.
     */
    private volatile boolean threadRunning;

    public SipNodeHandler() {
        width = WIDTH_DOUBLE;
    }

    @Override
    public ID getTypeID() {
        return ID.SipNodeHandler;
    }

    @Override
    public int getLayoutID() {
        return R.layout.sipnode;
    }

    @Override
    public void setupUI(final NXObjDef def, View view) {
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                // The phone book opens only when the platform supports the SIP API; otherwise a
                // short toast is shown and nothing else happens.
                if (!SipManager.isApiSupported(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.SipApiNotSupported), Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", uid);
                    bundle.putString("title", activity.getString(R.string.PhoneBook));
                    activity.showDialog(getDialogId(), bundle);
                }
            }
        };

        view.setOnClickListener(l);

        ImageButton button = (ImageButton) view.findViewById(R.id.open);
        button.setOnClickListener(l);
    }

    @Override
    public void updateUI(NXObject obj, View view) {
        NXStatus usersStatus = obj.getStatus("users");

        try {
            if (usersStatus != null) {
                // The status must hold a JSON array of objects with _name, _number and _username;
                // a non-array value or a missing key throws and lands in the catch.
                JSONArray sipUsers = (JSONArray) new JSONTokener(usersStatus.stringValue()).nextValue();

                // A failure while tokenizing happens before this clear and leaves the old list
                // untouched; a failure inside the loop leaves only the entries added before it.
                userDatas.clear();

                for (int i = 0; i < sipUsers.length(); i++) {
                    JSONObject sipUser = sipUsers.getJSONObject(i);
                    String name = sipUser.getString("_name").trim();
                    String number = sipUser.getString("_number").trim();
                    String username = sipUser.getString("_username").trim();

                    // Do not show your own number
                    if (username != null && !username.equals(activity.getSipGateway().getUsername()))
                        userDatas.add(new UserData(username, name, number));
                }
            }
        } catch (Exception e) {
            XLog.warn(e);
        }
        // Runs even when users is absent or parsing failed, so an open phone book always redraws
        // from the current list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getPopupId() {
        return R.layout.sipnode_popup;
    }

    @Override
    public void setupPopup(final Dialog dialog, final NXObjDef def, Bundle bundle) {
        ListView userList = (ListView) dialog.findViewById(R.id.sipUserList);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The clicked row's entry; only its username is used to build the callee address.
                UserData user = (UserData) a.getItemAtPosition(position);

                // Established and busy clear threadRunning to stop the beep; ended, error and busy
                // release the wake lock and tear down through endCall, which also clears the flag.
                SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                    @Override
                    public void onCallEstablished(SipAudioCall call) {
                        threadRunning = false;
                        // Works on the sipAudioCall field, which makeAudioCall assigned when the
                        // call was placed.
                        sipAudioCall.startAudio();
                        sipAudioCall.setSpeakerMode(true);
                        // toggleMute only runs when the call is muted, so the microphone ends up
                        // live either way.
                        if (sipAudioCall.isMuted()) {
                            sipAudioCall.toggleMute();
                        }
                    }

                    @Override
                    public void onCallEnded(SipAudioCall call) {
                        releaseWakeLock();
                        endCall();
                    }

                    @Override
                    public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                        releaseWakeLock();
                        endCall();
                    }

                    @Override
                    public void onCallBusy(SipAudioCall call) {
                        threadRunning = false;
                        releaseWakeLock();
                        endCall();
                    }
                };

                try {
                    // Wake the device and keep the screen on during the call
                    PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    wakeLock.acquire();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    String sipUser = prefs.getString("sipUser", "");
                    String sipHost = prefs.getString("sipHost", "");
                    // A blank or unsaved host setting falls back to the host of the NXI
                    // configuration. The callee is addressed as username@host.
                    if (sipHost.trim().length() == 0) {
                        sipHost = NXI.get().getConfig().getHost();
                    }
                    if (sipUser.trim().length() == 0) {
                        sipUser = NXI.get().getConfig().getUsername();
                    }

                    XLog.info("Calling " + user.username + "@" + sipHost + " (callee=" + activity.getSipGateway().getUriString() + ")");

                    // If this throws SipException, nothing below runs: no call bar, end button or
                    // tone, and only the wake lock is released.
                    sipAudioCall = activity.getSipGateway().makeAudioCall(activity.getSipGateway().getUriString(), user.username + "@" + sipHost,
                            listener, 30);

                    // The end button lives in the activity layout, not the dialog, so it stays
                    // usable after the dialog is cancelled.
                    final ImageButton endcall = (ImageButton) activity.findViewById(R.id.endcall);
                    activity.getSipGateway().updateSipBar(false, true);
                    activity.getSipGateway().updateCallerTextView(false, true, user.username);
                    endcall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            releaseWakeLock();
                            endCall();
                        }
                    });

                    // Each cycle plays TONE_PROP_ACK for 1000 ms, then sleeps 2500 ms. The beep
                    // repeats every 2.5 seconds until threadRunning is cleared or the thread is
                    // interrupted.
                    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
                    // Set before the thread starts so its first loop check passes.
                    threadRunning = true;
                    // A fresh ToneGenerator is made per call and released in the thread's finally,
                    // whether the loop ends by the flag or by an interrupt.
                    beepThread = new Thread() {
                        public void run() {
                            try {
                                while (threadRunning) {
                                    tg.startTone(ToneGenerator.TONE_PROP_ACK, 1000);
                                    // After the flag is cleared the loop ends only once this sleep
                                    // finishes; endCall's interrupt cuts it short and the empty
                                    // catch then exits.
                                    sleep(1500 + 1000);
                                    tg.stopTone();
                                }
                            } catch (InterruptedException e) {
                            } finally {
                                tg.release();
                            }
                        }
                    };
                    beepThread.setName("Dialing tone thread");
                    beepThread.start();

                    // Closes the phone book once the call has been placed.
                    dialog.cancel();

                } catch (SipException e) {
                    e.printStackTrace();
                    releaseWakeLock();
                }
            }
        });

        adapter = new UserDataAdapter(dialog.getContext(), R.layout.sipnode_popup_item, userDatas);
        userList.setAdapter(adapter);
    }

    /**
     * Resets the call bar and caller text, then ends and closes the call; the finally nulls
     * sipAudioCall, so a second endCall skips the call part and only resets the bar again.
     */
    private void endCall() {
        activity.getSipGateway().updateSipBar(false, false);
        activity.getSipGateway().updateCallerTextView(false, false, "");
        if (sipAudioCall != null) {
            try {
                threadRunning = false;
                sipAudioCall.endCall();
            } catch (SipException e) {
                e.printStackTrace();
            } finally {
                sipAudioCall.close();
                sipAudioCall = null;
            }
        }
        // Stops the tone without waiting for the rest of the current beep cycle.
        if (beepThread != null && beepThread.isAlive()) {
            beepThread.interrupt();
        }
    }

    /**
     * Reads the screen-off timeout first; if it cannot be read, the exception is swallowed and the
     * lock stays held. Otherwise the lock is released and re-acquired with that timeout, so a
     * setting of 30000 keeps the screen on about 30 seconds after the call.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                int sleepValue = android.provider.Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                wakeLock.release();
                wakeLock.acquire(sleepValue); // Set original sleepValue again.
            } catch (Exception e) {
            }
        }
    }

    /**
     * One phone-book row; the username is also the SIP user part dialed when the row is picked.
     */
    private class UserData {
        String name;
        String username;
        String number;

        public UserData(String username, String name, String number) {
            super();
            this.username = username;
            this.name = name;
            this.number = number;
        }
    }

    private class UserDataAdapter extends ArrayAdapter<UserData> {

        private ArrayList<UserData> objects;

        /**
         * Keeps its own reference to the list passed to ArrayAdapter, which is the handler's
         * userDatas.
         */
        public UserDataAdapter(Context context, int textViewResourceId, ArrayList<UserData> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates the item layout only
            // otherwise.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.sipnode_popup_item, null);
            }
            UserData userData = objects.get(position);
            if (userData != null) {

                TextView ttd = (TextView) v.findViewById(R.id.toptextdata);
                TextView mtd = (TextView) v.findViewById(R.id.middletextdata);
                TextView btd = (TextView) v.findViewById(R.id.desctext);

                // Each text view is filled only if the layout has it, each value with a leading
                // space.
                if (ttd != null) {
                    ttd.setText(" " + userData.name);
                }
                if (mtd != null) {
                    mtd.setText(" " + userData.username);
                }
                if (btd != null) {
                    btd.setText(" " + userData.number);
                }
            }

            return v;
        }
    }
}
