/*
 * Builds the voice-reading bar of the reader menu and routes its controls to a
 * ReaderMenuController. Everything is built in setWindowId, which reads the controller at once, so
 * setMenuController has to come first. Setup pulls the voice parameters from the controller, turns
 * the stored speed into a seek bar index, and lays the segment list out as a single-row grid
 * through VoiceSpeechAdapter. The adapter gets this window as its ready callback, so onReady
 * starts voice through the controller. updateSpeechList later refills the same grid and adapter,
 * and it does nothing until setWindowId has created them.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.ui.OnWindowStateChangedListener;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.voice.PlaybackState;
import com.nornenex.bookread.voice.ReadyCallback;
import com.nornenex.bookread.voice.VoiceConstants;
import com.nornenex.bookread.voice.VoiceSpeechAdapter;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.account.Logger;
import com.nornenex.view.autolayout.WrapContentGridView;

import java.util.List;

public class WindowVoiceReadMenu extends WindowBase implements ReadyCallback {

  private static final Logger.LogConfig logger = new Logger.LogConfig() {
    @Override
    public String tag() {
      return WindowVoiceReadMenu.class.getSimpleName();
    }

    @Override
    public int logLevel() {
      return 0;
    }
  };

  private ReaderMenuController menuController;
  /**
   * Created anew on each setWindowId call and reused by updateSpeechList; it stays null before
   * setup.
   */
  private VoiceSpeechAdapter adapter;
  private VoiceParamsBean voiceParams;
  /**
   * Null until setWindowId finds it in the inflated layout, so updateSpeechList uses it to tell
   * whether the window has been built.
   */
  private WrapContentGridView speechGridView;
  /**
   * Read by the play/pause click to pick between switchNightMode and pauseVoice when night mode is
   * off.
   */
  public boolean paused = false;
  // set while the close button dismisses the window, reset once it is gone
  private boolean closeRequested = false;

  public WindowVoiceReadMenu(Context context) {
    super(context);
  }

  public WindowVoiceReadMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WindowVoiceReadMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Must be called before setWindowId, which calls getVoiceParams on the controller without a null
   * check.
   */
  public void setMenuController(ReaderMenuController readMenu) {
    this.menuController = readMenu;
  }

  @Override
  public void onReady() {
    menuController.startVoice();
  }

  @Override
  public void setWindowId(int id) {

    Logger.info(logger, "-----------initWindow------------");
    super.setWindowId(id);
    setCancelable();
    final WindowVoiceReadMenu window = this;
    // Inflated with no parent, so the view gets no parent-specific layout params until
    // setBottomBarView places it.
    final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.read_menu_voice, null);
    voiceParams = menuController.getVoiceParams();
    adapter = new VoiceSpeechAdapter(context);
    adapter.setSpeechEngine(this);
    final ImageView playPauseView = (ImageView) root.findViewById(R.id.read_menu_voice_play_pause);
    // Sets the icon before any click so it matches the current mode from the start.
    setPlayPauseImgSrc(playPauseView);
    playPauseView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Night mode is checked first, so stopVoice is chosen whatever paused holds; paused only
        // decides the branch when night mode is off.
        if (menuController != null) {
          if (menuController.isNightMode()) {
            menuController.stopVoice();
          } else if (paused) {
            menuController.switchNightMode();
          } else {
            menuController.pauseVoice();
          }
        }
        // Runs after the controller call so the icon shows the mode that call left behind; it also
        // runs when there is no controller, where it changes nothing.
        setPlayPauseImgSrc(playPauseView);
      }
    });

    View prev = root.findViewById(R.id.read_menu_voice_previous);
    prev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        menuController.showFontSettings();
      }
    });
    View next = root.findViewById(R.id.read_menu_voice_next);
    next.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        menuController.showBrightness();
      }
    });

    SeekBar seekBar = (SeekBar) root.findViewById(R.id.read_menu_voice_seekbar);
    if (voiceParams != null) {
      int speed = voiceParams.getSpeed();
      //根据语速模式确定进度条的位置
      int progress = convertSpeed(1, speed);
      seekBar.setProgress(progress);
      Logger.log(logger, "showVoiceReadMenu---->speed,progress: " + speed + ", " + progress);
    }

    //为语音朗读进度条添加事件监听
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Used only for logging; with integer division, progress 3 gives 3 * 100 / 6 = 50.
        int value = seekBar.getProgress() * 100 / 6;
        Logger.log(logger, "获取语速=" + seekBar.getProgress() + ",-->" + value);
        // Reverse lookup: progress 3 gives SPEED_LEVELS[3], and a progress past the end of the
        // table gives 50.
        int findSpeed = convertSpeed(0, seekBar.getProgress());
        Logger.log(logger, "新查找的速度值-->" + findSpeed);
        if (voiceParams != null) {
          voiceParams.setSpeed(findSpeed);
          menuController.setVoiceParams(voiceParams);
        }
        // Saved to ReadSettings even when voiceParams is null, so the setting changes either way.
        ReadSettings.getInstance().setSpeechSpeed(findSpeed);
        if (findSpeed > 50) {
          return;
        }
        if (findSpeed < 50) {
          return;
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }
    });
    speechGridView = (WrapContentGridView) root.findViewById(R.id.read_menu_voice_speech_gridview);
    // Relies on voiceParams and adapter, which are assigned above, so this call cannot move before
    // them.
    setWrapContentGridView(speechGridView);

    final TextView closeTextView =
        (TextView) root.findViewById(R.id.read_menu_close_voice_service);
    closeTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Without a controller the button does nothing and the window stays open.
        if (menuController != null) {
          window.closeRequested = true;
          menuController.jumpToChapter();
          window.dismiss();
        }
      }
    });
    onWindowStateChangedListener = new OnWindowStateChangedListener() {
      @Override
      public void onWindowShow(int id) {
      }

      @Override
      public void onWindowDismiss(int id) {
        window.closeRequested = false;
        // The listener removes itself, so the reset runs on the first dismiss only; a later
        // setWindowId installs a fresh one.
        onWindowStateChangedListener = null;
      }
    };
    setBottomBarView(root);
  }

  /**
   * Shows the pause drawable in night mode and the play drawable otherwise; with no controller the
   * image is left as it is.
   */
  private void setPlayPauseImgSrc(ImageView playPauseView) {
    if (menuController != null) {
      if (menuController.isNightMode()) {
        playPauseView.setImageResource(R.drawable.read_menu_voice_pause_night_n);
      } else {
        playPauseView.setImageResource(R.drawable.read_menu_voice_play_night_n);
      }
    }
  }

  private void setWrapContentGridView(WrapContentGridView speechGridView) {
    if (voiceParams != null) {
      List<PlaybackState> list = voiceParams.getSegments();
      Logger.log(logger, "[dealVoiceSpeech] list is null=" + (list == null));
      // With no segments the grid is hidden and gets no adapter here.
      if (list == null || list.isEmpty()) {
        speechGridView.setVisibility(View.GONE);
      } else {
        adapter.setReadMenu(menuController);
        adapter.setVoiceParams(voiceParams);
        adapter.setItems(list);
        int count = adapter.getCount();
        int itemWidth = getDimenPixels(R.dimen.voice_item_height);
        int horizontalSpacing = getDimenPixels(R.dimen.voice_item_padding);
        int headerMargin = getDimenPixels(R.dimen.voice_selected_margin);
        // Width covers every cell, the gaps between them and both side margins: 3 items of 60px,
        // 10px spacing and 20px margin give 180 + 20 + 40 = 240px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            itemWidth * count + horizontalSpacing * (count - 1) + headerMargin * 2,
            LinearLayout.LayoutParams.MATCH_PARENT);
        speechGridView.setPadding(headerMargin, 0, headerMargin, 0);
        speechGridView.setLayoutParams(params);
        // A fixed column width, NO_STRETCH and one column per item keep all segments in one row of
        // equal cells.
        speechGridView.setColumnWidth(itemWidth * 1);
        speechGridView.setHorizontalSpacing(horizontalSpacing);
        speechGridView.setStretchMode(GridView.NO_STRETCH);
        speechGridView.setNumColumns(count);
        // Multi-select follows the night mode flag in ReadSettings as it stands when the grid is
        // laid out.
        adapter.setMultiSelect(ReadSettings.getInstance().isNightModeEnabled());
        speechGridView.setAdapter(adapter);
      }
    }
  }

  /**
   * Repeats the setup layout for a new segment list. It returns early before setWindowId has run
   * or when the list is null, and an empty list leaves the grid as it was.
   */
  public void updateSpeechList(List list) {
    if (speechGridView == null ||
            adapter == null ||
            list == null) {
      return;
    }
    if (list != null && !list.isEmpty()) {
      try {
        adapter.setItems(list);
        int count = adapter.getCount();
        int itemWidth = getDimenPixels(R.dimen.voice_item_height);
        int horizontalSpacing = getDimenPixels(R.dimen.voice_item_padding);
        int headerMargin = getDimenPixels(R.dimen.voice_selected_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            itemWidth * count + horizontalSpacing * (count - 1) + headerMargin * 2,
            LinearLayout.LayoutParams.MATCH_PARENT);
        speechGridView.setPadding(headerMargin, 0, headerMargin, 0);
        speechGridView.setLayoutParams(params);
        speechGridView.setColumnWidth(itemWidth * 1);
        speechGridView.setHorizontalSpacing(horizontalSpacing);
        speechGridView.setStretchMode(GridView.NO_STRETCH);
        speechGridView.setNumColumns(count);
        adapter.setMultiSelect(ReadSettings.getInstance().isNightModeEnabled());
        // Attaches the adapter if the grid has none yet, then notifies it of the change.
        if (speechGridView.getAdapter() != adapter) {
          adapter.setReadMenu(menuController);
          adapter.setVoiceParams(voiceParams);
          speechGridView.setAdapter(adapter);
        }
        speechGridView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Model 0 maps a seek bar index to its SPEED_LEVELS value, and model 1 maps a speed value back
   * to its index. In both directions 50 is returned when nothing matches, and any other model
   * value always gives 50.
   */
  private int convertSpeed(int model, int value) {
    int length = VoiceConstants.SPEED_LEVELS.length;
    for (int i = 0; i < length; i++) {
      if (0 == model && value == i) {
        return VoiceConstants.SPEED_LEVELS[i];
      } else if (1 == model && VoiceConstants.SPEED_LEVELS[i] == value) {
        return i;
      }
    }
    return 50;
  }

  private int getDimenPixels(int id) {
    // getDimension returns float pixels that the cast truncates, so 40.7 becomes 40. Resources
    // come from the application context, not from the window's context.
    return (int) AppManager.getContext().getResources().getDimension(id);
  }
}
