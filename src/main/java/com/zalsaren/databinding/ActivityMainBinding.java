/*
 * Holds typed references to 77 child views of the activity_main layout, together with its
 * ScrollView root. Callers either inflate the layout through one of the two inflate methods, both
 * of which end in bind, or pass an already inflated root straight to bind. bind looks up each
 * child by resource id, stops at the first one it cannot find, and throws a NullPointerException
 * that names that id. Only when all lookups succeed does it call the private constructor. Each
 * field is final and set once, so a later change to the view tree does not update these
 * references.
 */
package com.zalsaren.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsaren.R;
import com.zalsaren.ui.AudioMeterView;
import com.zalsaren.ui.SpectrumView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.osmdroid.views.MapView;

/**
 * Implements ViewBinding so that getRoot exposes the layout root. Everything else is reached
 * through the public final fields. Those fields are non-null on any instance, because bind only
 * constructs one after every lookup has returned a view.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root is not looked up by id. bind casts the view it was given to ScrollView, so a layout
   * with another root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Uses a view class from com.zalsaren.ui. The assignment in bind checks the found view against
   * this type, so a layout entry of another class fails with a ClassCastException rather than a
   * null.
   */
  @NonNull
  public final AudioMeterView audioMeter;

  @NonNull
  public final TextView badgeStatus;

  @NonNull
  public final ProgressBar barSignal;

  @NonNull
  public final MaterialButton btnAudio;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnDirectory;

  @NonNull
  public final MaterialButton btnDown;

  @NonNull
  public final MaterialButton btnFastDown;

  @NonNull
  public final MaterialButton btnFastUp;

  @NonNull
  public final MaterialButton btnGo;

  @NonNull
  public final MaterialButton btnHelp;

  @NonNull
  public final MaterialButton btnMarkStation;

  @NonNull
  public final MaterialButton btnNrDx;

  @NonNull
  public final MaterialButton btnNrHifi;

  @NonNull
  public final MaterialButton btnNrPadrao;

  @NonNull
  public final MaterialButton btnNrVoz;

  @NonNull
  public final MaterialButton btnRec;

  @NonNull
  public final MaterialButton btnSaveFavorite;

  @NonNull
  public final MaterialButton btnServers;

  @NonNull
  public final MaterialButton btnSetSdrManual;

  @NonNull
  public final MaterialButton btnSnapChannel;

  /**
   * Typed as TextView, not MaterialButton like its neighbours. Code using it only gets the
   * TextView API unless it casts.
   */
  @NonNull
  public final TextView btnToggleLog;

  @NonNull
  public final MaterialButton btnUp;

  @NonNull
  public final MaterialButton btnUpdateDismiss;

  @NonNull
  public final MaterialButton btnUpdateDownload;

  /**
   * The three ch buttons and the two de buttons are bound as separate RadioButton fields, apart
   * from their RadioGroup fields radioChannel and radioDeemph. bind finds each of them by its own
   * id, not through the group.
   */
  @NonNull
  public final RadioButton ch100;

  @NonNull
  public final RadioButton ch150;

  @NonNull
  public final RadioButton ch200;

  @NonNull
  public final RadioButton de50;

  @NonNull
  public final RadioButton de75;

  /**
   * The three inputs are plain EditText views. Any parsing or validation of what is typed into
   * them happens outside this class.
   */
  @NonNull
  public final EditText inputFreq;

  @NonNull
  public final EditText inputIp;

  @NonNull
  public final EditText inputPort;

  @NonNull
  public final LinearLayout logContainer;

  /**
   * Uses the osmdroid MapView type, so the layout must place that exact class, or a subclass,
   * under the map id.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final TextView mapDistance;

  @NonNull
  public final TextView mapHint;

  /**
   * The four panel layouts share the Audio/Band/Conn/Spec suffixes with the four tab buttons and
   * the tabs toggle group below. This class only holds the references and does not switch
   * visibility between them.
   */
  @NonNull
  public final LinearLayout panelAudio;

  @NonNull
  public final LinearLayout panelBand;

  @NonNull
  public final LinearLayout panelConn;

  @NonNull
  public final LinearLayout panelSpec;

  @NonNull
  public final RadioGroup radioChannel;

  @NonNull
  public final RadioGroup radioDeemph;

  @NonNull
  public final TextView recBanner;

  @NonNull
  public final LinearLayout rowNrIntensity;

  @NonNull
  public final LinearLayout rowNrProfiles;

  @NonNull
  public final LinearLayout rowRds;

  @NonNull
  public final LinearLayout rowSignal;

  /**
   * Three SeekBars. Their ranges and listeners are not set here and come from the layout or from
   * whoever uses the binding.
   */
  @NonNull
  public final SeekBar seekGain;

  @NonNull
  public final SeekBar seekNrCutoff;

  @NonNull
  public final SeekBar seekVolume;

  /**
   * Another view class from com.zalsaren.ui, checked by type in bind the same way as audioMeter.
   */
  @NonNull
  public final SpectrumView spectrum;

  @NonNull
  public final SwitchMaterial switchNoiseReduction;

  @NonNull
  public final SwitchMaterial switchStereo;

  /**
   * The four tab buttons are bound individually, in addition to the MaterialButtonToggleGroup that
   * holds the tabs. The group and its buttons are separate lookups, and either can be the one
   * reported as missing.
   */
  @NonNull
  public final MaterialButton tabAudio;

  @NonNull
  public final MaterialButton tabBand;

  @NonNull
  public final MaterialButton tabConn;

  @NonNull
  public final MaterialButton tabSpec;

  @NonNull
  public final MaterialButtonToggleGroup tabs;

  @NonNull
  public final TextView textChannelOffset;

  @NonNull
  public final TextView textDeviceInfo;

  @NonNull
  public final TextView textFrequency;

  @NonNull
  public final TextView textGain;

  @NonNull
  public final TextView textLog;

  @NonNull
  public final TextView textLogHeader;

  @NonNull
  public final TextView textNrCutoff;

  @NonNull
  public final TextView textRdsInfo;

  @NonNull
  public final TextView textRdsPs;

  @NonNull
  public final TextView textRdsRt;

  @NonNull
  public final TextView textSignal;

  @NonNull
  public final TextView textStereoStatus;

  @NonNull
  public final TextView textThroughput;

  @NonNull
  public final TextView textTuneRange;

  /**
   * updateBanner is a LinearLayout bound alongside its own child views. updateNotes, updateTitle
   * and the two btnUpdate buttons are found directly from the root, not from inside this
   * container.
   */
  @NonNull
  public final LinearLayout updateBanner;

  @NonNull
  public final TextView updateNotes;

  @NonNull
  public final TextView updateTitle;

  /**
   * Private, so bind is the only way to create an instance. Many parameters share a type, for
   * example dozens of TextView and MaterialButton arguments. Two swapped arguments of the same
   * type would still compile, so the argument list in bind must stay in exactly this order.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull AudioMeterView audioMeter,
      @NonNull TextView badgeStatus, @NonNull ProgressBar barSignal,
      @NonNull MaterialButton btnAudio, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnDirectory,
      @NonNull MaterialButton btnDown, @NonNull MaterialButton btnFastDown,
      @NonNull MaterialButton btnFastUp, @NonNull MaterialButton btnGo, @NonNull MaterialButton btnHelp,
      @NonNull MaterialButton btnMarkStation, @NonNull MaterialButton btnNrDx,
      @NonNull MaterialButton btnNrHifi, @NonNull MaterialButton btnNrPadrao,
      @NonNull MaterialButton btnNrVoz, @NonNull MaterialButton btnRec,
      @NonNull MaterialButton btnSaveFavorite, @NonNull MaterialButton btnServers,
      @NonNull MaterialButton btnSetSdrManual, @NonNull MaterialButton btnSnapChannel,
      @NonNull TextView btnToggleLog, @NonNull MaterialButton btnUp,
      @NonNull MaterialButton btnUpdateDismiss, @NonNull MaterialButton btnUpdateDownload,
      @NonNull RadioButton ch100, @NonNull RadioButton ch150, @NonNull RadioButton ch200,
      @NonNull RadioButton de50, @NonNull RadioButton de75, @NonNull EditText inputFreq,
      @NonNull EditText inputIp, @NonNull EditText inputPort, @NonNull LinearLayout logContainer,
      @NonNull MapView map, @NonNull TextView mapDistance, @NonNull TextView mapHint,
      @NonNull LinearLayout panelAudio, @NonNull LinearLayout panelBand,
      @NonNull LinearLayout panelConn, @NonNull LinearLayout panelSpec,
      @NonNull RadioGroup radioChannel, @NonNull RadioGroup radioDeemph, @NonNull TextView recBanner,
      @NonNull LinearLayout rowNrIntensity, @NonNull LinearLayout rowNrProfiles,
      @NonNull LinearLayout rowRds, @NonNull LinearLayout rowSignal, @NonNull SeekBar seekGain,
      @NonNull SeekBar seekNrCutoff, @NonNull SeekBar seekVolume, @NonNull SpectrumView spectrum,
      @NonNull SwitchMaterial switchNoiseReduction, @NonNull SwitchMaterial switchStereo,
      @NonNull MaterialButton tabAudio, @NonNull MaterialButton tabBand,
      @NonNull MaterialButton tabConn, @NonNull MaterialButton tabSpec,
      @NonNull MaterialButtonToggleGroup tabs, @NonNull TextView textChannelOffset,
      @NonNull TextView textDeviceInfo, @NonNull TextView textFrequency, @NonNull TextView textGain,
      @NonNull TextView textLog, @NonNull TextView textLogHeader, @NonNull TextView textNrCutoff,
      @NonNull TextView textRdsInfo, @NonNull TextView textRdsPs, @NonNull TextView textRdsRt,
      @NonNull TextView textSignal, @NonNull TextView textStereoStatus,
      @NonNull TextView textThroughput, @NonNull TextView textTuneRange,
      @NonNull LinearLayout updateBanner, @NonNull TextView updateNotes,
      @NonNull TextView updateTitle) {
    // Each assignment stores the reference passed in. The binding refers to the live views in the
    // tree and does not copy them.
    this.rootView = rootView;
    this.audioMeter = audioMeter;
    this.badgeStatus = badgeStatus;
    this.barSignal = barSignal;
    this.btnAudio = btnAudio;
    this.btnClearLog = btnClearLog;
    this.btnConnect = btnConnect;
    this.btnDirectory = btnDirectory;
    this.btnDown = btnDown;
    this.btnFastDown = btnFastDown;
    this.btnFastUp = btnFastUp;
    this.btnGo = btnGo;
    this.btnHelp = btnHelp;
    this.btnMarkStation = btnMarkStation;
    this.btnNrDx = btnNrDx;
    this.btnNrHifi = btnNrHifi;
    this.btnNrPadrao = btnNrPadrao;
    this.btnNrVoz = btnNrVoz;
    this.btnRec = btnRec;
    this.btnSaveFavorite = btnSaveFavorite;
    this.btnServers = btnServers;
    this.btnSetSdrManual = btnSetSdrManual;
    this.btnSnapChannel = btnSnapChannel;
    this.btnToggleLog = btnToggleLog;
    this.btnUp = btnUp;
    this.btnUpdateDismiss = btnUpdateDismiss;
    this.btnUpdateDownload = btnUpdateDownload;
    this.ch100 = ch100;
    this.ch150 = ch150;
    this.ch200 = ch200;
    this.de50 = de50;
    this.de75 = de75;
    this.inputFreq = inputFreq;
    this.inputIp = inputIp;
    this.inputPort = inputPort;
    this.logContainer = logContainer;
    this.map = map;
    this.mapDistance = mapDistance;
    this.mapHint = mapHint;
    this.panelAudio = panelAudio;
    this.panelBand = panelBand;
    this.panelConn = panelConn;
    this.panelSpec = panelSpec;
    this.radioChannel = radioChannel;
    this.radioDeemph = radioDeemph;
    this.recBanner = recBanner;
    this.rowNrIntensity = rowNrIntensity;
    this.rowNrProfiles = rowNrProfiles;
    this.rowRds = rowRds;
    this.rowSignal = rowSignal;
    this.seekGain = seekGain;
    this.seekNrCutoff = seekNrCutoff;
    this.seekVolume = seekVolume;
    this.spectrum = spectrum;
    this.switchNoiseReduction = switchNoiseReduction;
    this.switchStereo = switchStereo;
    this.tabAudio = tabAudio;
    this.tabBand = tabBand;
    this.tabConn = tabConn;
    this.tabSpec = tabSpec;
    this.tabs = tabs;
    this.textChannelOffset = textChannelOffset;
    this.textDeviceInfo = textDeviceInfo;
    this.textFrequency = textFrequency;
    this.textGain = textGain;
    this.textLog = textLog;
    this.textLogHeader = textLogHeader;
    this.textNrCutoff = textNrCutoff;
    this.textRdsInfo = textRdsInfo;
    this.textRdsPs = textRdsPs;
    this.textRdsRt = textRdsRt;
    this.textSignal = textSignal;
    this.textStereoStatus = textStereoStatus;
    this.textThroughput = textThroughput;
    this.textTuneRange = textTuneRange;
    this.updateBanner = updateBanner;
    this.updateNotes = updateNotes;
    this.updateTitle = updateTitle;
  }

  /**
   * Satisfies ViewBinding with the narrower ScrollView return type, so callers need no cast to
   * reach ScrollView methods.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // This is the same view object that was handed to bind.
    return rootView;
  }

  /**
   * Convenience overload for a root with no parent, for example one to be passed to an activity's
   * setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false avoids the parent.addView call in the full overload,
    // which would fail on null.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must be non-null, or the
   * addView call throws a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when parent is given. The parent is still
    // passed so that LayoutInflater can build layout params for the root from it. Because
    // attachToRoot is false, inflate returns the new root itself and not the parent, which is why
    // the result can go straight to bind.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done here by hand, after inflation, so that root stays the layout's own root
    // whichever way the flag is set.
    if (attachToParent) {
      parent.addView(root);
    }
    // If attachToParent was true, the root is already in the parent when bind runs. A bind failure
    // then leaves that view attached.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere. That root has to contain every id below and has to
   * be a ScrollView.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id of
    // the lookup that failed. The error path after the block reads it.
    int id;
    // Labeled block used as a single exit for failures: any null lookup breaks out to the code
    // after the block, while full success returns from inside. The label shares its name with the
    // String variable declared after the block. That compiles because Java keeps labels and
    // variables in separate namespaces.
    missingId: {
      // Each step follows the same pattern: set id first, look the view up, then break on null.
      // Setting id before the lookup is what lets the error message name the right view.
      id = R.id.audioMeter;
      // findChildViewById is generic in its return type. The assignment inserts a runtime type
      // check against AudioMeterView, so a view with this id but of another class throws
      // ClassCastException here instead of reaching the null check.
      AudioMeterView audioMeter = ViewBindings.findChildViewById(rootView, id);
      // A null means no view with this id exists under rootView. That happens, for example, when a
      // layout variant leaves the id out.
      if (audioMeter == null) {
        // Skips all later lookups. Only the first missing id in this order is reported, even if
        // several are missing.
        break missingId;
      }

      id = R.id.badgeStatus;
      TextView badgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (badgeStatus == null) {
        break missingId;
      }

      id = R.id.barSignal;
      ProgressBar barSignal = ViewBindings.findChildViewById(rootView, id);
      if (barSignal == null) {
        break missingId;
      }

      id = R.id.btnAudio;
      MaterialButton btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDirectory;
      MaterialButton btnDirectory = ViewBindings.findChildViewById(rootView, id);
      if (btnDirectory == null) {
        break missingId;
      }

      id = R.id.btnDown;
      MaterialButton btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btnFastDown;
      MaterialButton btnFastDown = ViewBindings.findChildViewById(rootView, id);
      if (btnFastDown == null) {
        break missingId;
      }

      id = R.id.btnFastUp;
      MaterialButton btnFastUp = ViewBindings.findChildViewById(rootView, id);
      if (btnFastUp == null) {
        break missingId;
      }

      id = R.id.btnGo;
      MaterialButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      MaterialButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnMarkStation;
      MaterialButton btnMarkStation = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkStation == null) {
        break missingId;
      }

      id = R.id.btnNrDx;
      MaterialButton btnNrDx = ViewBindings.findChildViewById(rootView, id);
      if (btnNrDx == null) {
        break missingId;
      }

      id = R.id.btnNrHifi;
      MaterialButton btnNrHifi = ViewBindings.findChildViewById(rootView, id);
      if (btnNrHifi == null) {
        break missingId;
      }

      id = R.id.btnNrPadrao;
      MaterialButton btnNrPadrao = ViewBindings.findChildViewById(rootView, id);
      if (btnNrPadrao == null) {
        break missingId;
      }

      id = R.id.btnNrVoz;
      MaterialButton btnNrVoz = ViewBindings.findChildViewById(rootView, id);
      if (btnNrVoz == null) {
        break missingId;
      }

      id = R.id.btnRec;
      MaterialButton btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnSaveFavorite;
      MaterialButton btnSaveFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveFavorite == null) {
        break missingId;
      }

      id = R.id.btnServers;
      MaterialButton btnServers = ViewBindings.findChildViewById(rootView, id);
      if (btnServers == null) {
        break missingId;
      }

      id = R.id.btnSetSdrManual;
      MaterialButton btnSetSdrManual = ViewBindings.findChildViewById(rootView, id);
      if (btnSetSdrManual == null) {
        break missingId;
      }

      id = R.id.btnSnapChannel;
      MaterialButton btnSnapChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapChannel == null) {
        break missingId;
      }

      id = R.id.btnToggleLog;
      TextView btnToggleLog = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLog == null) {
        break missingId;
      }

      id = R.id.btnUp;
      MaterialButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.btnUpdateDismiss;
      MaterialButton btnUpdateDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateDismiss == null) {
        break missingId;
      }

      id = R.id.btnUpdateDownload;
      MaterialButton btnUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateDownload == null) {
        break missingId;
      }

      // The radio buttons are found directly from the root even though they sit in radio groups. A
      // button moved out of its group would still bind without error.
      id = R.id.ch100;
      RadioButton ch100 = ViewBindings.findChildViewById(rootView, id);
      if (ch100 == null) {
        break missingId;
      }

      id = R.id.ch150;
      RadioButton ch150 = ViewBindings.findChildViewById(rootView, id);
      if (ch150 == null) {
        break missingId;
      }

      id = R.id.ch200;
      RadioButton ch200 = ViewBindings.findChildViewById(rootView, id);
      if (ch200 == null) {
        break missingId;
      }

      id = R.id.de50;
      RadioButton de50 = ViewBindings.findChildViewById(rootView, id);
      if (de50 == null) {
        break missingId;
      }

      id = R.id.de75;
      RadioButton de75 = ViewBindings.findChildViewById(rootView, id);
      if (de75 == null) {
        break missingId;
      }

      id = R.id.inputFreq;
      EditText inputFreq = ViewBindings.findChildViewById(rootView, id);
      if (inputFreq == null) {
        break missingId;
      }

      id = R.id.inputIp;
      EditText inputIp = ViewBindings.findChildViewById(rootView, id);
      if (inputIp == null) {
        break missingId;
      }

      id = R.id.inputPort;
      EditText inputPort = ViewBindings.findChildViewById(rootView, id);
      if (inputPort == null) {
        break missingId;
      }

      id = R.id.logContainer;
      LinearLayout logContainer = ViewBindings.findChildViewById(rootView, id);
      if (logContainer == null) {
        break missingId;
      }

      // For the osmdroid map the same rule applies: the type check on assignment requires a
      // MapView or a subclass under this id.
      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mapDistance;
      TextView mapDistance = ViewBindings.findChildViewById(rootView, id);
      if (mapDistance == null) {
        break missingId;
      }

      id = R.id.mapHint;
      TextView mapHint = ViewBindings.findChildViewById(rootView, id);
      if (mapHint == null) {
        break missingId;
      }

      id = R.id.panelAudio;
      LinearLayout panelAudio = ViewBindings.findChildViewById(rootView, id);
      if (panelAudio == null) {
        break missingId;
      }

      id = R.id.panelBand;
      LinearLayout panelBand = ViewBindings.findChildViewById(rootView, id);
      if (panelBand == null) {
        break missingId;
      }

      id = R.id.panelConn;
      LinearLayout panelConn = ViewBindings.findChildViewById(rootView, id);
      if (panelConn == null) {
        break missingId;
      }

      id = R.id.panelSpec;
      LinearLayout panelSpec = ViewBindings.findChildViewById(rootView, id);
      if (panelSpec == null) {
        break missingId;
      }

      id = R.id.radioChannel;
      RadioGroup radioChannel = ViewBindings.findChildViewById(rootView, id);
      if (radioChannel == null) {
        break missingId;
      }

      id = R.id.radioDeemph;
      RadioGroup radioDeemph = ViewBindings.findChildViewById(rootView, id);
      if (radioDeemph == null) {
        break missingId;
      }

      id = R.id.recBanner;
      TextView recBanner = ViewBindings.findChildViewById(rootView, id);
      if (recBanner == null) {
        break missingId;
      }

      id = R.id.rowNrIntensity;
      LinearLayout rowNrIntensity = ViewBindings.findChildViewById(rootView, id);
      if (rowNrIntensity == null) {
        break missingId;
      }

      id = R.id.rowNrProfiles;
      LinearLayout rowNrProfiles = ViewBindings.findChildViewById(rootView, id);
      if (rowNrProfiles == null) {
        break missingId;
      }

      id = R.id.rowRds;
      LinearLayout rowRds = ViewBindings.findChildViewById(rootView, id);
      if (rowRds == null) {
        break missingId;
      }

      id = R.id.rowSignal;
      LinearLayout rowSignal = ViewBindings.findChildViewById(rootView, id);
      if (rowSignal == null) {
        break missingId;
      }

      id = R.id.seekGain;
      SeekBar seekGain = ViewBindings.findChildViewById(rootView, id);
      if (seekGain == null) {
        break missingId;
      }

      id = R.id.seekNrCutoff;
      SeekBar seekNrCutoff = ViewBindings.findChildViewById(rootView, id);
      if (seekNrCutoff == null) {
        break missingId;
      }

      id = R.id.seekVolume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      // Same type check as audioMeter, against the custom SpectrumView class.
      id = R.id.spectrum;
      SpectrumView spectrum = ViewBindings.findChildViewById(rootView, id);
      if (spectrum == null) {
        break missingId;
      }

      id = R.id.switchNoiseReduction;
      SwitchMaterial switchNoiseReduction = ViewBindings.findChildViewById(rootView, id);
      if (switchNoiseReduction == null) {
        break missingId;
      }

      id = R.id.switchStereo;
      SwitchMaterial switchStereo = ViewBindings.findChildViewById(rootView, id);
      if (switchStereo == null) {
        break missingId;
      }

      id = R.id.tabAudio;
      MaterialButton tabAudio = ViewBindings.findChildViewById(rootView, id);
      if (tabAudio == null) {
        break missingId;
      }

      id = R.id.tabBand;
      MaterialButton tabBand = ViewBindings.findChildViewById(rootView, id);
      if (tabBand == null) {
        break missingId;
      }

      id = R.id.tabConn;
      MaterialButton tabConn = ViewBindings.findChildViewById(rootView, id);
      if (tabConn == null) {
        break missingId;
      }

      id = R.id.tabSpec;
      MaterialButton tabSpec = ViewBindings.findChildViewById(rootView, id);
      if (tabSpec == null) {
        break missingId;
      }

      // The toggle group is looked up after its four buttons. If both a button and the group were
      // missing, the button's id would be the one reported.
      id = R.id.tabs;
      MaterialButtonToggleGroup tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textChannelOffset;
      TextView textChannelOffset = ViewBindings.findChildViewById(rootView, id);
      if (textChannelOffset == null) {
        break missingId;
      }

      id = R.id.textDeviceInfo;
      TextView textDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceInfo == null) {
        break missingId;
      }

      id = R.id.textFrequency;
      TextView textFrequency = ViewBindings.findChildViewById(rootView, id);
      if (textFrequency == null) {
        break missingId;
      }

      id = R.id.textGain;
      TextView textGain = ViewBindings.findChildViewById(rootView, id);
      if (textGain == null) {
        break missingId;
      }

      id = R.id.textLog;
      TextView textLog = ViewBindings.findChildViewById(rootView, id);
      if (textLog == null) {
        break missingId;
      }

      id = R.id.textLogHeader;
      TextView textLogHeader = ViewBindings.findChildViewById(rootView, id);
      if (textLogHeader == null) {
        break missingId;
      }

      id = R.id.textNrCutoff;
      TextView textNrCutoff = ViewBindings.findChildViewById(rootView, id);
      if (textNrCutoff == null) {
        break missingId;
      }

      id = R.id.textRdsInfo;
      TextView textRdsInfo = ViewBindings.findChildViewById(rootView, id);
      if (textRdsInfo == null) {
        break missingId;
      }

      id = R.id.textRdsPs;
      TextView textRdsPs = ViewBindings.findChildViewById(rootView, id);
      if (textRdsPs == null) {
        break missingId;
      }

      id = R.id.textRdsRt;
      TextView textRdsRt = ViewBindings.findChildViewById(rootView, id);
      if (textRdsRt == null) {
        break missingId;
      }

      id = R.id.textSignal;
      TextView textSignal = ViewBindings.findChildViewById(rootView, id);
      if (textSignal == null) {
        break missingId;
      }

      id = R.id.textStereoStatus;
      TextView textStereoStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStereoStatus == null) {
        break missingId;
      }

      id = R.id.textThroughput;
      TextView textThroughput = ViewBindings.findChildViewById(rootView, id);
      if (textThroughput == null) {
        break missingId;
      }

      id = R.id.textTuneRange;
      TextView textTuneRange = ViewBindings.findChildViewById(rootView, id);
      if (textTuneRange == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.updateNotes;
      TextView updateNotes = ViewBindings.findChildViewById(rootView, id);
      if (updateNotes == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means id holds this final id and all 77 locals are
      // non-null.
      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after every child lookup has succeeded. For a
      // non-ScrollView root, a missing child is therefore reported before the root's wrong type.
      // The argument order must match the constructor's parameter order exactly.
      return new ActivityMainBinding((ScrollView) rootView, audioMeter, badgeStatus, barSignal,
          btnAudio, btnClearLog, btnConnect, btnDirectory, btnDown, btnFastDown, btnFastUp, btnGo,
          btnHelp, btnMarkStation, btnNrDx, btnNrHifi, btnNrPadrao, btnNrVoz, btnRec,
          btnSaveFavorite, btnServers, btnSetSdrManual, btnSnapChannel, btnToggleLog, btnUp,
          btnUpdateDismiss, btnUpdateDownload, ch100, ch150, ch200, de50, de75, inputFreq, inputIp,
          inputPort, logContainer, map, mapDistance, mapHint, panelAudio, panelBand, panelConn,
          panelSpec, radioChannel, radioDeemph, recBanner, rowNrIntensity, rowNrProfiles, rowRds,
          rowSignal, seekGain, seekNrCutoff, seekVolume, spectrum, switchNoiseReduction,
          switchStereo, tabAudio, tabBand, tabConn, tabSpec, tabs, textChannelOffset, textDeviceInfo,
          textFrequency, textGain, textLog, textLogHeader, textNrCutoff, textRdsInfo, textRdsPs,
          textRdsRt, textSignal, textStereoStatus, textThroughput, textTuneRange, updateBanner,
          updateNotes, updateTitle);
    }
    // Reached only through a break, with id set to the failing lookup. getResourceName turns that
    // integer into its full resource name, which is more readable in the message than a raw
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException thrown here, before any partly filled
    // binding can be created. Callers never receive an instance with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
