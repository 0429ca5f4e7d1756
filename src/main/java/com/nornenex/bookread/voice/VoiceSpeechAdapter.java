/*
 * Binds a list of PlaybackState entries to checkbox rows so the user can pick a reading voice. An
 * extra "other speaker" row is always appended by setItems. Each bind records the last checked row
 * in position. A click on a normal row moves the checked flag to it, stores its title as the voice
 * name in the shared VoiceParamsBean, pushes that to the reader menu and saves it in
 * ReaderSettings. A click on the extra row only toggles its flag and calls the ReadyCallback.
 * setItems, setVoiceParams, setReadMenu and setSpeechEngine must all be called before rows are
 * clicked.
 */
package com.nornenex.bookread.voice;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.view.menu.ReaderMenuController;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.account.Logger;

import java.util.List;

public class VoiceSpeechAdapter extends BaseAdapter {
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return "VoiceSpeechAdapter";
        }
    };

    private LayoutInflater inflater;

    private Context context;

    private List<PlaybackState> items;

    private String otherSpeakerName;

    /**
     * Index of the checked row seen most recently in getView; -1 until one has been bound.
     */
    private int position = -1;

    private boolean multiSelect;

    private ReadyCallback speechEngine;

    private VoiceParamsBean voiceParams;

    private ReaderMenuController readMenu;

    public void setVoiceParams(VoiceParamsBean voiceParamsBean) {
        this.voiceParams = voiceParamsBean;
    }

    public void setSpeechEngine(ReadyCallback speechEngine) {
        this.speechEngine = speechEngine;
    }

    public VoiceSpeechAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The extra row is later recognised only by its subtitle equalling this text.
        this.otherSpeakerName = this.context.getString(R.string.voice_other_speech);
    }

    // Replaces the list and appends an extra "other speaker" entry at the end.
    public void setItems(List<PlaybackState> items) {
        // The old list is cleared before it is dropped, and the new list is changed in place, so
        // it must be non-null and mutable and not shared.
        if (null != this.items) {
            this.items.clear();
            this.items = null;
        }
        this.items = items;
        PlaybackState playbackState = new PlaybackState();
        playbackState.setSubtitle(otherSpeakerName);
        this.items.add(playbackState);
    }

    public void setReadMenu(ReaderMenuController readMenu) {
        this.readMenu = readMenu;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        if (null != items) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (null != items) {
            return items.get(position);
        } else {
            // With no list, an Integer -1 is returned instead of an item.
            return -1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Recycled views reuse the holder stored in the tag, so a view is only inflated once
            // per recycled row.
            convertView = inflater.inflate(R.layout.read_menu_voice_speech_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PlaybackState playbackState = items.get(position);
        String subTitle = playbackState.getSubtitle();
        // An empty subtitle leaves whatever text the recycled checkbox already had.
        if (!TextUtils.isEmpty(subTitle)) {
            holder.checkBox.setText(subTitle);
        }
        holder.checkBox.setChecked(items.get(position).isPlaying());
        // If several entries are flagged playing, the last one bound wins.
        if (holder.checkBox.isChecked()) {
            this.position = position;
            Logger.log(logger, "mPosition=" + this.position);
        }
        // A fresh listener is attached on every bind, so a recycled view always acts on its
        // current row.
        holder.checkBox.setOnClickListener(new ItemClickListener(playbackState, position, holder));
        return convertView;
    }

    class ItemClickListener implements View.OnClickListener {

        PlaybackState playbackState;

        int position;

        ViewHolder holder;

        ItemClickListener(PlaybackState playbackState, int position, ViewHolder holder) {
            this.playbackState = playbackState;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            try {
                if (otherSpeakerName.equals(playbackState.getSubtitle())) {
                    PlaybackState clickPlaybackState = items.get(position);
                    // The checkbox has already toggled when the click arrives, so this copies the
                    // new state.
                    clickPlaybackState.setPlaying(holder.checkBox.isChecked());
                    items.set(position, clickPlaybackState);
                    notifyDataSetChanged();
                    speechEngine.onReady();
                } else {
                    boolean isChecked = holder.checkBox.isChecked();
                    Logger.log(logger, "获取发音人=" + playbackState.getSubtitle() + ",isChecked=" + isChecked);
                    // Clicking the row that is already current changes no data; the refresh just
                    // redraws it.
                    if (position == VoiceSpeechAdapter.this.position) {
                        Logger.log(logger, "选择同一个发音人不做处理.");
                        notifyDataSetChanged();
                    } else {
                        // Example: rows 0 to 2 plus the extra row 3, with row 1 current; clicking
                        // row 2 flags row 2, unflags row 1, saves row 2's title, and the next bind
                        // sets position to 2.
                        PlaybackState currentPlaybackState = items.get(position);
                        currentPlaybackState.setPlaying(isChecked);
                        items.set(position, currentPlaybackState);
                        // Skipped while no row has been bound as checked (position still -1).
                        if (VoiceSpeechAdapter.this.position >= 0) {
                            PlaybackState clickPlaybackState = items.get(VoiceSpeechAdapter.this.position);
                            clickPlaybackState.setPlaying(false);
                            items.set(VoiceSpeechAdapter.this.position, clickPlaybackState);
                        }
                        // The voice is keyed by title, while rows show subtitles.
                        voiceParams.setVoiceName(playbackState.getTitle());
                        readMenu.setVoiceParams(voiceParams);
                        Logger.log(logger, "保存发音人=" + playbackState.getTitle());
                        ReaderSettings.getInstance().setVoiceSpeech(playbackState.getTitle());
                        notifyDataSetChanged();
                    }
                }
            } catch (Throwable e) {
                // Any failure in the click is printed and swallowed, leaving the list partly
                // updated.
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the row's checkbox so getView skips a lookup when a view is recycled.
     */
    class ViewHolder {
        public CheckBox checkBox;
        public ViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.read_menu_voice_speech_item_checkbox);
        }
    }
}
