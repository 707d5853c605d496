/*
 * Builds and runs the dialog that creates or edits a timer. It inflates one of two layouts, each
 * with its own time picker, and wires every option button to a child chooser. The choices are kept
 * in a TimerParams object that onCreate allocates: setTimerParams loads a timer into it and into
 * the widgets, and each chooser writes its result back and refreshes its button label. submit
 * folds the picker time into timerParams, then updates the edited timer or adds a new one to the
 * hosting activity, optionally starts it, and dismisses the dialog. The localized label arrays are
 * static, so all instances share them, and they are rebuilt when the locale changes.
 */
package org.mivinia.multitimer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.debug.MenuItemAdapter;
import app.debug.SpeechAnnouncer;
import app.debug.TimerLog;
import app.ui.AlarmSoundPreviewListener;
import app.ui.CancelDialogClickListener;
import app.ui.SoundDialogDismissListener;
import app.ui.NumberPickerDialog;
import app.ui.EmptyClickListener;
import app.ui.RepeatCountDialog;
import app.ui.ShowTitleEditorClickListener;
import app.ui.StopSoundOnClickListener;
import app.ui.SoundRemoveListener;
import org.mivinia.util.ColorListAdapter;
import org.mivinia.util.NumberKeyPad;
import org.mivinia.util.TimerPicker;
import org.mivinia.util.TimerPicker2;

public final class TimerCreatorDialog extends Dialog {

	/**
	 * Filled on first use by getUnitString and cleared by the constructor on a locale change.
	 * Entries are indexed by TimeUnit ordinal.
	 */
	public static String[] extUnitStrings;
	/**
	 * The locale the static label arrays were last built for. Each constructor compares it with
	 * the current locale to decide whether those arrays are stale.
	 */
	public static Locale lastLocale;
	/**
	 * White-tinted expander icons, created by the first dialog and then reused by every later
	 * instance. mutate() gives each icon its own drawable state, so the colour filter does not
	 * change the shared resource drawable.
	 */
	public static Drawable expanderMinimized, expanderMaximized;

	/**
	 * Slot 0 holds the "use app setting" label, and the resource entries follow from slot 1 on.
	 */
	public static String[] vibrationModeStrings;
	public static String[] alarmAnimStrings;
	/**
	 * alarmLengthStrings and alarmLengthValues are parallel arrays. Index i of the labels matches
	 * index i of the values, and slot 0 is the app-setting entry, whose value is null.
	 */
	public static String[] alarmLengthStrings;
	public static String[] alarmLengthValues;
	/**
	 * Short labels for the link timing button. linkTimingDialogStrings holds the choices shown in
	 * the chooser. Neither array has an app-setting slot.
	 */
	public static String[] linkTimingStrings;
	public static String[] linkTimingDialogStrings;

	/**
	 * Inflated in the constructor, but only placed in the window by onCreate.
	 */
	public View rootView = null;
	public LinearLayout alarmSoundPanel = null;
	public LinearLayout ttsPanel = null;
	public TimerPicker timerPicker = null;
	public TimerPicker2 timerPicker2 = null;
	public NumberKeyPad numberKeyPad = null;
	public EditText titleEdit = null;
	public TextView titleText = null;
	public TextView alarmSoundText = null;
	public Button alarmSoundButton = null;
	public Button createButton = null;
	public Button startButton = null;
	public Button cancelButton = null;
	public LinearLayout bottomButtonsLayout = null;
	/**
	 * Preview player for the sound chooser. startSoundPicker drops the reference while holding the
	 * dialog's monitor.
	 */
	public MediaPlayer mediaPlayer = null;
	public Uri originalSoundUri = null;
	/**
	 * submit casts this to MultiTimerBase, so it must be the hosting activity. When it is null,
	 * submit only dismisses the dialog.
	 */
	public TimerCreatorListener listener = null;
	/**
	 * Set together with editTimerId by setEditMode. It decides whether submit updates an existing
	 * timer or creates a new one.
	 */
	public boolean editMode = false;
	public Button moreButton = null;
	public RelativeLayout moreOptionsLayout = null;
	public TextView extTitle1 = null;
	public TextView extTitle2 = null;

	public TextView vibeTitle = null;
	public TextView alarmAnimTitle = null;
	public TextView colorLabelTitle = null;
	public TextView alarmLengthTitle = null;
	public TextView repeatCountTitle = null;
	public TextView linkModeTitle = null;

	public TextView linkTriggerLimitTitle = null;
	public TextView linkTimingTitle = null;
	public Button extButton1 = null;
	public Button extButton2 = null;

	public Button vibeButton = null;
	public Button alarmAnimButton = null;
	public Button colorLabelButton = null;
	public Button alarmLengthButton = null;
	public Button repeatCountButton = null;
	public Button linkModeButton = null;
	public Button linkTriggerLimitButton = null;
	public Button linkTimingButton = null;
	public RadioGroup dayModeSwitch = null;
	public RadioButton dayModeButton = null;
	public RadioButton hourModeButton = null;
	public TextView alarmTypeTitle = null;
	public Button alarmTypeButton = null;
	public TextView ttsTitle = null;
	public TextView ttsText = null;


	/**
	 * The working copy of every setting. It is null until onCreate runs, and setTimerParams copies
	 * into it rather than replacing it.
	 */
	public TimerWidget.TimerParams timerParams;
	public MultiTimerBase activity = null;
	public MultiTimerApplication application = null;

	public EditText inputEdit = null;
	public AlertDialog alertDialog = null;
	/**
	 * Created the first time initSpeech needs a spinner and reused after that. onStop dismisses it
	 * if it is still showing.
	 */
	public ProgressDialog ttsProgressDialog = null;

	/**
	 * Only one of timerPicker and timerPicker2 is ever set, depending on oldCreatorLayout. Every
	 * picker access checks timerPicker2 first and falls back to timerPicker.
	 */
	@SuppressLint("NewApi")
	public TimerCreatorDialog(MultiTimerBase p_activity) {

		super(p_activity);
		activity = p_activity;

		// requestWindowFeature must be called before any content is set, and here the content is
		// only added later, in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Configuration config = p_activity.getResources().getConfiguration();
		Locale myLocale = config.locale;
		// The label arrays are static, so a dialog built after a language change would otherwise
		// show strings in the previous language. Nulling them makes the lazy blocks further down
		// reload them. The alarm lengths are reloaded here at once, from CustomAlarmLengthDialog.
		if (lastLocale == null || !myLocale.equals(lastLocale)) {
			loadAlarmLengthStrings();
			vibrationModeStrings = null;
			alarmAnimStrings = null;
			extUnitStrings = null;
			linkTimingStrings = null;
			linkTimingDialogStrings = null;
			lastLocale = myLocale;
		}

		// The application object provides the added-sound list, ringtone titles, group names and
		// the shared speech announcer that the choosers below use.
		application = (MultiTimerApplication)this.getContext().getApplicationContext();

		// oldCreatorLayout picks the layout. When false, the new layout with TimerPicker2 is used.
		// When true, the old layout is inflated through an OldAppTheme wrapper and uses
		// TimerPicker.
		if (! p_activity.oldCreatorLayout) {
	        LayoutInflater inflater = (LayoutInflater) p_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        // Inflated without a parent, so the layout params of the root view only take effect
	        // once onCreate calls setContentView.
	        rootView = inflater.inflate(R.layout.timer_creator_new, null);
			timerPicker2 = (TimerPicker2)rootView.findViewById(R.id.timer_creator_timerpicker);
		} else {
	        Context contextThemeWrapper = new ContextThemeWrapper( p_activity, R.style.OldAppTheme );
	        LayoutInflater inflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        rootView = inflater.inflate(R.layout.timer_creator , null);
			timerPicker = (TimerPicker)rootView.findViewById(R.id.timer_creator_timerpicker);
		}

		alarmSoundPanel = (LinearLayout)rootView.findViewById(R.id.timer_creator_alarm_sound_panel);
		ttsPanel = (LinearLayout)rootView.findViewById(R.id.timer_creator_tts_panel);
		numberKeyPad = (NumberKeyPad)rootView.findViewById(R.id.number_keypad);

		titleEdit = (EditText)rootView.findViewById(R.id.timer_creator_title);
		// Every title edit refreshes the spoken-text line while the alarm type is TTS. The
		// listener reads timerParams, which is only set once onCreate has run.
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (timerParams.alarmType == MultiTimerBase.AlertType.TTS) {
					updateTtsText();
				}
			}
		});

		dayModeSwitch		= (RadioGroup)rootView.findViewById(R.id.day_mode_switch);
		dayModeButton		= (RadioButton)rootView.findViewById(R.id.day_mode);
		hourModeButton		= (RadioButton)rootView.findViewById(R.id.hour_mode);
		// Changing the mode only updates the dayMode flag and the picker's mode. submit and
		// onSaveInstanceState then read the same three picker columns either as day/hour/minute or
		// as hour/minute/second.
		dayModeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(group.findViewById(checkedId) == dayModeButton){
					dayMode = true;
					if (timerPicker2 != null) {
						timerPicker2.setDayMode(true);
					} else {
						timerPicker.setDayMode(true);
					}
				}else{
					dayMode = false;
					if (timerPicker2 != null) {
						timerPicker2.setDayMode(false);
					} else {
						timerPicker.setDayMode(false);
					}
				}
			}});
		titleText = (TextView)rootView.findViewById(R.id.timer_creator_title_text);
		titleText.setOnClickListener(new ShowTitleEditorClickListener(this));
		alarmSoundText = (TextView)rootView.findViewById(R.id.timer_creator_alarmsound_text);

		numberKeyPad.setKeyListener(new NumberKeyPad.KeyListener() {
		});

		alarmSoundButton = (Button)rootView.findViewById(R.id.timer_creator_alarmsound);
		// Builds the sound chooser. Index 0 is the Silent entry. Next come the user-added sounds
		// that are still valid and have a readable title, each with a Delete action. The system
		// ringtones come last.
		alarmSoundButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();

		       	ArrayList<String> addedSounds = TimerCreatorDialog.this.application.addedUriList;
				ArrayList<MenuItemAdapter.ListEntry> entries = new ArrayList<>();
				entries.add(new MenuItemAdapter.ListEntry(TimerCreatorDialog.this.silentTitle));
				String defaultSoundPath;
				// Stays 0, which is Silent, when the current sound is null or matches no entry.
				int checkedItem = 0;
		       	if (TimerCreatorDialog.this.timerParams.alarmUri != null) {
		       		defaultSoundPath = TimerCreatorDialog.this.timerParams.alarmUri.toString();
		       	} else {
		       		defaultSoundPath = null;
		       	}
				if (addedSounds != null) {
					List<String> deleteLabels = Arrays.asList( new String[]{ TimerCreatorDialog.this.getContext().getString(R.string.delete) } );
					// Action id 0 is paired with the single Delete label.
					List<Integer> deleteIds = Arrays.asList( new Integer[]{ 0 } );
					checkedItem = 0;
					for (int zi=0 ; zi < addedSounds.size() ; zi++) {
						String soundUri = addedSounds.get(zi);
						// A sound whose status is INVALID, or whose title comes back null, is left
						// out, so the entry indexes count only the listed sounds.
						if (TimerCreatorDialog.this.activity.app.getUriStatus(soundUri) != MultiTimerApplication.UriStatus.INVALID) {
							String soundTitle = TimerCreatorDialog.this.application.getRingtoneTitle(soundUri);
							if (soundTitle != null) {
								entries.add( new MenuItemAdapter.ListEntry(soundTitle, deleteLabels, deleteIds, soundUri) );
								if (defaultSoundPath != null && soundUri.equals(defaultSoundPath)) {
									checkedItem = entries.size() - 1;
								}
							}
						}
					}
				}

				// Any failure while reading ringtones is logged and the chooser still opens,
				// holding Silent and whatever added sounds were collected.
				try {
				    RingtoneManager notifyManager = new RingtoneManager(TimerCreatorDialog.this.getContext());
				    notifyManager.setType(RingtoneManager.TYPE_RINGTONE);
				    Cursor cursor = notifyManager.getCursor();

				    if ( cursor.getCount() > 0 ) {
				    	cursor.moveToFirst();
				    	do {
			    			// Column 1 is read as the title, so a row is only used when the cursor
			    			// has more than two columns.
			    			if ( cursor.getColumnCount() > 2 ) {
			    				String notificationTitle = cursor.getString(1);
			    				String notificationUri = notifyManager.getRingtoneUri( cursor.getPosition() ).toString();
			    				entries.add( new MenuItemAdapter.ListEntry( notificationTitle, null, null, notificationUri ) );
			    				// The checkedItem == 0 test keeps an earlier match among the added
			    				// sounds from being replaced by a ringtone with the same URI.
			    				if (checkedItem == 0 && defaultSoundPath != null && defaultSoundPath.equals( notificationUri ) ){
									checkedItem = entries.size() - 1;
								}
			    			}
			    		} while (cursor.moveToNext());
				    }
				    cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerCreatorDialog:createAlarmSoundDialog() - failed to get sound list"));
				}

				// Remember the current sound so it can be restored if the choice is cancelled
				TimerCreatorDialog.this.originalSoundUri = TimerCreatorDialog.this.timerParams.alarmUri;
				// OK, "add sound" and Cancel each get their own listener. Selecting a row goes to
				// AlarmSoundPreviewListener.
				MenuItemAdapter adt = new MenuItemAdapter(TimerCreatorDialog.this.getContext(), entries);
				AlertDialog adb = new AlertDialog.Builder(TimerCreatorDialog.this.getContext())
		            .setTitle( TimerCreatorDialog.this.getContext().getResources().getString( R.string.alarm_sound_dialog_title) )
		            .setSingleChoiceItems(adt, checkedItem, new AlarmSoundPreviewListener(TimerCreatorDialog.this) )
		            .setPositiveButton(android.R.string.ok, new RingtoneChoiceListener(TimerCreatorDialog.this) )
					.setNeutralButton(R.string.add_sound, new AlarmPermissionCheckListener(TimerCreatorDialog.this) )
		            .setNegativeButton(android.R.string.cancel, new StopSoundOnClickListener(TimerCreatorDialog.this) )
		            .create();

				// Attached after create() because SoundRemoveListener needs the built dialog
				// instance.
				adt.listener = new SoundRemoveListener(TimerCreatorDialog.this, adb);
				adb.setOnDismissListener(new SoundDialogDismissListener(TimerCreatorDialog.this));
				// The activity is told a child dialog is up before it is shown.
				// SoundDialogDismissListener is attached to handle the dismiss side.
				activity.setBusy(true);

				adb.show();

			}});

		bottomButtonsLayout = (LinearLayout)rootView.findViewById(R.id.bottom_buttons_layout);
		startButton = (Button)rootView.findViewById(R.id.timer_creator_start_button);
		// submit(true) saves the timer and starts it. The create button calls submit(false), which
		// only saves.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerCreatorDialog.this.submit(true);
			}
		});

		createButton = (Button)rootView.findViewById(R.id.timer_creator_create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerCreatorDialog.this.submit(false);
			}
		});

		cancelButton = (Button)rootView.findViewById(R.id.timer_creator_cancel_button);
		// Cancel dismisses without calling submit, so no timer is created or changed.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerCreatorDialog.this.dismiss();
			}
		});

		ImageButton b = (ImageButton)rootView.findViewById(R.id.title_del_button);
		// Clears the title field. submit treats an empty title as no title at all.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleEdit.setText("");
			}
		});

		moreButton = (Button)rootView.findViewById(R.id.timer_creator_more_button);

		// Each icon is built only while its static field is still null, so the tint and mutate are
		// done once and shared by later dialogs.
		if (expanderMinimized == null) {
			expanderMinimized = getContext().getResources().getDrawable(R.drawable.expander_ic_minimized).mutate();
			expanderMinimized.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}
		if (expanderMaximized == null) {
			expanderMaximized = getContext().getResources().getDrawable(R.drawable.expander_ic_maximized).mutate();
			expanderMaximized.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}

		moreButton.setCompoundDrawablesWithIntrinsicBounds(expanderMinimized, null, null, null);


		moreOptionsLayout = (RelativeLayout)rootView.findViewById(R.id.timer_creator_more_options_layout);
		extTitle1 = (TextView)rootView.findViewById(R.id.timer_creator_ext_title1);
		extTitle2 = (TextView)rootView.findViewById(R.id.timer_creator_ext_title2);

		vibeTitle = (TextView)rootView.findViewById(R.id.timer_creator_vibe_title);
		alarmAnimTitle = (TextView)rootView.findViewById(R.id.timer_creator_alarm_anim_title);
		colorLabelTitle = (TextView)rootView.findViewById(R.id.timer_creator_color_label_title);
		alarmLengthTitle = (TextView)rootView.findViewById(R.id.timer_creator_alarm_length_title);
		repeatCountTitle = (TextView)rootView.findViewById(R.id.timer_creator_repeat_count_title);
		linkModeTitle = (TextView)rootView.findViewById(R.id.timer_creator_link_mode_title);
		linkTriggerLimitTitle = (TextView)rootView.findViewById(R.id.link_trigger_limit_title);
		linkTimingTitle = (TextView)rootView.findViewById(R.id.timer_creator_link_timing_title);

		extButton1 = (Button)rootView.findViewById(R.id.timer_creator_ext_button1);
		extButton2 = (Button)rootView.findViewById(R.id.timer_creator_ext_button2);
		repeatCountButton = (Button)rootView.findViewById(R.id.timer_creator_repeat_count_button);
		linkTriggerLimitButton = (Button)rootView.findViewById(R.id.link_trigger_limit_button);

		// Both extension buttons open the same dialog, which edits the first and second extension
		// together.
		extButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
				showExtensionTimeDialog();
			}});

		extButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
				showExtensionTimeDialog();
			}});

		repeatCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
				// The picker opens at the stored repeat count. PickerSelectListener handles OK,
				// and Cancel does nothing.
				RepeatCountDialog cd = new RepeatCountDialog(TimerCreatorDialog.this.activity);
				cd.setTitle(TimerCreatorDialog.this.getContext().getResources().getString( R.string.repeat_count_title) );
				int initVal = timerParams.repeatCount;
				cd.picker.setValue(initVal);
				cd.setButton(AlertDialog.BUTTON_POSITIVE, cd.getContext().getString(android.R.string.ok), new PickerSelectListener(TimerCreatorDialog.this) );
				cd.setButton(AlertDialog.BUTTON_NEGATIVE, cd.getContext().getString(R.string.cancel_string), new EmptyClickListener() );
				cd.show();
			}});

		linkTriggerLimitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
				// The picker opens at the stored trigger limit. PickerClickListener handles OK,
				// and Cancel does nothing.
				NumberPickerDialog cd = new NumberPickerDialog(TimerCreatorDialog.this.activity);
				int initVal = timerParams.linkTriggerLimit;
				cd.picker.setValue(initVal);
				cd.setButton(AlertDialog.BUTTON_POSITIVE, cd.getContext().getString(android.R.string.ok), new PickerClickListener(TimerCreatorDialog.this) );
				cd.setButton(AlertDialog.BUTTON_NEGATIVE, cd.getContext().getString(R.string.cancel_string), new EmptyClickListener() );
				cd.show();
			}});

		// Runs only while the static arrays are still null. The locale check above may already
		// have filled them from CustomAlarmLengthDialog, and in that case this resource-based
		// block is skipped.
		if (alarmLengthStrings == null) {
			String[] alarmLengths = getContext().getResources().getStringArray(R.array.alarm_length_keys);
			String[] alarmLengthVals = getContext().getResources().getStringArray(R.array.alarm_length_values);
			alarmLengthStrings = new String[alarmLengths.length + 1];
			alarmLengthValues = new String[alarmLengthVals.length + 1];
			alarmLengthStrings[0] = getContext().getResources().getString( R.string.use_app_setting );
			alarmLengthValues[0] = null;
			System.arraycopy(alarmLengths, 0, alarmLengthStrings, 1, alarmLengths.length);
			System.arraycopy(alarmLengthVals, 0, alarmLengthValues, 1, alarmLengthVals.length);
		}

		// The resource labels are shifted up by one to make room for the app-setting label at slot
		// 0. For example, a resource array of 3 modes gives 4 entries.
		if (vibrationModeStrings == null) {
			String[] vib = getContext().getResources().getStringArray(R.array.vibration_mode_keys);
			vibrationModeStrings = new String[ vib.length + 1 ];
			vibrationModeStrings[0] = getContext().getResources().getString(R.string.use_app_setting);
			System.arraycopy(vib, 0, vibrationModeStrings, 1, vib.length);
		}

		if (alarmAnimStrings == null) {
			String[] animNames = getContext().getResources().getStringArray(R.array.alarm_anim_keys);
			alarmAnimStrings = new String[animNames.length + 1];
			alarmAnimStrings[0] = getContext().getResources().getString(R.string.use_app_setting);
			System.arraycopy(animNames, 0, alarmAnimStrings, 1, animNames.length);
		}

		// Both link timing arrays are loaded together here and cleared together on a locale
		// change.
		if (linkTimingStrings == null) {
			linkTimingStrings = getContext().getResources().getStringArray(R.array.link_timing_keys);
			linkTimingDialogStrings = getContext().getResources().getStringArray(R.array.link_timing_dialog_strings);
		}

		alarmLengthButton = (Button)rootView.findViewById(R.id.timer_creator_alarm_length_button);
		// These are placeholder labels, and setTimerParams replaces them with the values of the
		// timer being shown.
		alarmLengthButton.setText(alarmLengthStrings[0]);
		alarmLengthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
		       	// Rebuilt on every open, so the list always reflects CustomAlarmLengthDialog's
		       	// current keys and values.
		       	loadAlarmLengthStrings();
		       	Context c = TimerCreatorDialog.this.getContext();
		       	AlertDialog.Builder bd = new AlertDialog.Builder(c)
		       		.setTitle(c.getResources().getString(R.string.alarm_length_dialog_title) );

		       	String prefStr = timerParams.alarmLength;
		       	int checkedItem = 0;

			    // A null alarmLength means app setting and keeps item 0. The search starts at 1
			    // because slot 0 holds a null value. For example, a stored value equal to
			    // alarmLengthValues[2] checks item 2, and a value that is not found also falls
			    // back to item 0.
			    if (prefStr != null) {
			    	for ( int i = 1; i < alarmLengthValues.length; i++ ) {
			    		if (alarmLengthValues[i].equals(prefStr) ) {
			    			checkedItem = i;
			    			break;
			    		}
			    	}
			    }

			    AlertDialog dialog = bd.setSingleChoiceItems(alarmLengthStrings, checkedItem, new AlarmLengthChoiceListener(TimerCreatorDialog.this) )
	       		.setNegativeButton(android.R.string.cancel, new EmptyClickListener() )
	       		.create();

			    // Keeps the soft keyboard hidden and the layout unchanged while this chooser is
			    // open.
			    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			    dialog.show();
			}});

		vibeButton = (Button)rootView.findViewById(R.id.timer_creator_vibe_button);
		vibeButton.setText( vibrationModeStrings[0] );
		vibeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();

		       	Context c = TimerCreatorDialog.this.getContext();
		       	AlertDialog.Builder bd = new AlertDialog.Builder(c)
		       		.setTitle(c.getResources().getString(R.string.vib_mode_dialog_title) );

		       	int checkedItem;

		       	// A mode of 0 means "use app setting" and maps to slot 0. Any other mode goes
		       	// through EnumHelpers.ordinal and gets +1 for the header slot.
		       	if (timerParams.vibeMode == 0) {
		       		checkedItem = 0;
		       	} else {
		       		checkedItem = androidx.recyclerview.widget.EnumHelpers.ordinal(timerParams.vibeMode) + 1;
		       	}

		       	bd.setSingleChoiceItems(vibrationModeStrings, checkedItem, new ReminderChoiceListener(TimerCreatorDialog.this) )
		       		.setNegativeButton(android.R.string.cancel, new EmptyClickListener())
		       		.create()
		       		.show();
			}});

		alarmAnimButton = (Button)rootView.findViewById(R.id.timer_creator_alarm_anim_button);
		alarmAnimButton.setText( alarmAnimStrings[0] );
		alarmAnimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();

		       	Context c = TimerCreatorDialog.this.getContext();
		       	AlertDialog.Builder bd = new AlertDialog.Builder(c)
		       		.setTitle(c.getResources().getString(R.string.dialog_alarm_anim_title) );

		       	// Uses the same mapping as the vibration chooser: 0 selects slot 0, and any other
		       	// value is moved one past the app-setting slot.
		       	int checkedItem = timerParams.alarmAnimation == 0 ? 0 : androidx.recyclerview.widget.EnumHelpers.ordinal(timerParams.alarmAnimation) + 1;

		       	bd.setSingleChoiceItems(alarmAnimStrings, checkedItem, new RepeatChoiceListener(TimerCreatorDialog.this) )
		       		.setNegativeButton(android.R.string.cancel, new EmptyClickListener() )
		       		.create()
		       		.show();
			}});

		colorLabelButton = (Button)rootView.findViewById(R.id.timer_creator_color_label_button);
		colorLabelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();
		       	// The colour dialog comes from linkDialogs. Its selection, listener, background
		       	// and text colour are all set again before every show.
		       	ColorListDialog cl = TimerCreatorDialog.this.activity.linkDialogs.getColorDialog();

		       	cl.selectColor(timerParams.backColor);
		       	cl.colorChosenListener = new ColorListDialog.OnColorChosenListener() {
		       		@Override
					public void onColorChosen(ColorListAdapter.ColorItem clrItm) {
		       			// Only the colour is stored. updateColorLabelButton then derives the
		       			// button's look and title from it.
		       			timerParams.backColor = clrItm.color;
		       			TimerCreatorDialog.this.updateColorLabelButton();
					}};

		       	cl.colorListView.setBackgroundColor(TimerCreatorDialog.this.activity.theme.backgroundColor);
		       	((ColorListAdapter)cl.colorListView.getAdapter()).textColor = TimerCreatorDialog.this.activity.theme.textColor;
		       	cl.show();
			}});

		linkModeButton = (Button)rootView.findViewById(R.id.timer_creator_link_mode_button);
		// Starts with the NONE label. setTimerParams replaces it through updateLinkModeButton.
		linkModeButton.setText( p_activity.linkDialogs.getLinkModeLabel(MultiTimerBase.TimerNavigation.NONE) );
		// The click listener keeps this dialog as its owner, so the selection callback can write
		// timerParams and relabel this button.
		linkModeButton.setOnClickListener(new LinkModeClickListener(TimerCreatorDialog.this) );

		linkTimingButton = (Button)rootView.findViewById(R.id.timer_creator_link_timing_button);
		linkTimingButton.setText(linkTimingStrings[0]);
		linkTimingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	titleEdit.clearFocus();

		       	Context c = TimerCreatorDialog.this.getContext();
		       	AlertDialog.Builder bd = new AlertDialog.Builder(c)
		       		.setTitle(c.getResources().getString( R.string.dialog_link_timing_title) );

		       	int linkTiming = timerParams.linkTiming;
		       	// An unset timing (0) checks item 0, and any other value uses the helper's ordinal
		       	// as is, with no +1 shift.
		       	int checkedItem = linkTiming == 0 ? 0 : androidx.recyclerview.widget.EnumHelpers.ordinal(linkTiming);

		       	bd.setSingleChoiceItems(linkTimingDialogStrings, checkedItem, new VolumeChoiceListener(TimerCreatorDialog.this) )
		       		.setNegativeButton(android.R.string.cancel, new EmptyClickListener() )
		       		.create()
		       		.show();
			}});


		alarmTypeTitle = (TextView)rootView.findViewById(R.id.timer_creator_alarm_type_title);
		alarmTypeButton = (Button)rootView.findViewById(R.id.timer_creator_alarm_type);
		alarmTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between sound and TTS. The speech engine is started, with a progress
				// spinner, the first time TTS is picked, and initSpeech is skipped once an
				// announcer exists.
				if ( timerParams.alarmType == MultiTimerBase.AlertType.ALARM_SOUND ) {

					if ( speechAnnouncer == null) {
						initSpeech(true);
					}

					timerParams.alarmType = MultiTimerBase.AlertType.TTS;
				} else {
					timerParams.alarmType = MultiTimerBase.AlertType.ALARM_SOUND;
				}

				// Shows the panel that belongs to the new type and hides the other one.
				updateAlarmType();
			}
		});

		ttsTitle = (TextView)rootView.findViewById(R.id.timer_creator_tts_title);
		ttsText = (TextView)rootView.findViewById(R.id.timer_creator_tts_text);
		// The title and the text share one listener, so tapping either one opens the spoken-text
		// editor.
		View.OnClickListener dlog = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTtsDialog();
			}
		};

		ttsTitle.setOnClickListener(dlog);
		ttsText.setOnClickListener(dlog);

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleEdit.clearFocus();
				// Expands or collapses the extra options and swaps the expander icon to match.
				// onStop collapses them again.
				if (moreOptionsLayout.getVisibility() != View.VISIBLE) {
					moreOptionsLayout.setVisibility(View.VISIBLE);
					moreButton.setCompoundDrawablesWithIntrinsicBounds(expanderMaximized, null, null, null);
				} else {
					moreOptionsLayout.setVisibility(View.GONE);
					moreButton.setCompoundDrawablesWithIntrinsicBounds(expanderMinimized, null, null, null);
				}
			}
		});

		// Set only at the end of construction. It is read later, when the sound chooser opens or
		// when setTimerParams finds no usable sound.
		silentTitle = getContext().getResources().getString(R.string.silent);
		// A touch outside the window does not close the dialog.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Launches the system audio picker (ACTION_PICK on external audio media) so the user can add a
	 * sound. Before that, the preview player reference is cleared under the dialog's monitor, and
	 * notifyAll wakes any thread waiting on it if a player was set. The activity's
	 * soundPickCallback is set to a TimerEventAdapter for this dialog before the activity starts,
	 * with request code 3.
	 */
	public static void startSoundPicker(TimerCreatorDialog dialog) {

		synchronized (dialog) {
			if (dialog.mediaPlayer != null) {
				dialog.notifyAll();
			}
			dialog.mediaPlayer = null;
		}

		MultiTimerBase base = dialog.activity;
		TimerEventAdapter callback = new TimerEventAdapter(dialog);
		Intent intent = new Intent("android.intent.action.PICK", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// Stored before startActivityForResult so the callback is already in place when the result
		// comes back.
		base.soundPickCallback = callback;
		try {
			base.startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			Dialog errorDialog = new AlertDialog.Builder(base)
				.setMessage(R.string.failed_to_find_sound_picker_activity)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			errorDialog.show();
			((TextView)errorDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			android.support.v4.media.StringHelpers.logError(e, new StringBuilder("MultiTimerBase:startSoundPicker()"));
		}
	}

	public final int scaleTextSize(int p_size) {
		return activity.scaleFontSize(p_size);
	}

	/**
	 * Reads the picker into timerParams, checks for a zero duration, then edits or creates the
	 * timer on the activity; p_current also starts it. Every path dismisses the dialog except the
	 * zero-time warning, which returns with the dialog still open so the time can be corrected.
	 */
	public final void submit(boolean p_current) {
		if (listener == null) {
			dismiss();
			return;
		}

		TimerWidget.TimerParams tp = null;
		// The picker columns mean day/hour/minute in day mode, with seconds forced to 0, and
		// hour/minute/second otherwise. For example, columns 1, 2, 30 are 1 day 2 h 30 min in day
		// mode, but 1 h 2 min 30 s in hour mode.
		if (dayMode) {
			if (timerPicker2 != null) {
				timerParams.day = timerPicker2.getValue1();
				timerParams.hour = timerPicker2.getValue2();
				timerParams.minute = timerPicker2.getValue3();
			} else {
				timerParams.day = timerPicker.getValue1();
				timerParams.hour = timerPicker.getValue2();
				timerParams.minute = timerPicker.getValue3();
			}
			timerParams.second = 0;
		} else {
			timerParams.day = 0;
			if (timerPicker2 != null) {
				timerParams.hour = timerPicker2.getValue1();
				timerParams.minute = timerPicker2.getValue2();
				timerParams.second = timerPicker2.getValue3();
			} else {
				timerParams.hour = timerPicker.getValue1();
				timerParams.minute = timerPicker.getValue2();
				timerParams.second = timerPicker.getValue3();
			}
		}
		// tp refers to timerParams itself, so the settings below change the dialog's working
		// object and that object is what setParams receives.
		tp = timerParams;
		tp.dayMode = dayMode;

		String title = null;
		// An empty title becomes null. An edit then keeps the old title, and a new timer gets the
		// default template title.
		if (titleEdit.getText() != null) {
			title = titleEdit.getText().toString();
			if (title.length() == 0) {
				title = null;
			}
		}

		// Only the four time fields are checked. For example, 0 days 0 h 0 min 0 s counts as zero,
		// while 1 s does not.
		boolean zeroTime = tp.day == 0 && tp.hour == 0 && tp.minute == 0 && tp.second == 0;

		if (zeroTime) {
			if (! activity.allowZeroTime) {
				new AlertDialog.Builder(getContext())
					.setTitle( getContext().getString(R.string.set_time_alert))
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				return;
			} else {
				// When a zero duration is allowed, the repeat count is forced to 1.
				tp.repeatCount = 1;
			}
		}

		// The listener is the hosting activity
		MultiTimerBase base = (MultiTimerBase)listener;

		if (editMode) {
			// If the edited timer's id is missing or its timer is gone, no update happens but the
			// dialog still closes.
			if (editTimerId != null) {
				TimerWidget tw = base.findTimer(editTimerId);
				if (tw != null) {
					// The title changes only when a non-empty title differs from the timer's
					// current title text.
					if (title != null && !tw.getTitleText(true).equals(title)) {
						tw.setTimerTitle(title);
					}
					// Switching between day and hour mode resets the timer before the new params
					// are set.
					if (tw.getParams().dayMode != tp.dayMode) {
						tw.resetTimer();
					}
					// restart is computed before setParams, while getParams still returns the old
					// day mode.
					boolean restart = !p_current && tw.getParams().dayMode != tp.dayMode;
					tw.setParams(tp);
					tw.refreshViews();
					base.updateGroup(tw.group);
					// Backup is only signalled once the activity reports ready.
					if (base.ready) {
						BackupManager.dataChanged(base.getPackageName());
					}
					if (p_current) {
						tw.resetTimer();
						// Starts only when checkMaxRunningLimit(1) returns false. A true result
						// leaves the timer reset but not running.
						if (!base.checkMaxRunningLimit(1)) {
							tw.startTimer(false);
							if (base.app.getAlarmController() != null) {
								base.app.getAlarmController().logStarted(tw, tw.lastStartTime);
							}
						}
					} else if (restart) {
						// After a mode change without a start, the timer is reset again, this time
						// with the new params in place.
						tw.resetTimer();
					}
					// Writes a debug dump of the new params when logging is on. A failure while
					// writing is only logged and does not stop the save.
					if (TimerLog.isEnabled()) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try {
							tw.params.writeDebugInfo(stream);
							TimerLog.log("main", "editTimerCallback() - " + tw.getTitlePrefixForLogging() + "\n" + new String(stream.toByteArray()));
						} catch (Exception e) {
							Log.e("MultiTimerBase", "Logging failure:", e);
						}
					}
				}
			}

		} else {
			// Creation is skipped while the activity is not ready, but the dialog is dismissed all
			// the same.
			if (base.ready) {
				String nt = null;
				if (title != null) {
					nt = title;
				} else {
					// The default title comes from the template. For example, with 3 existing
					// timers "%ind" becomes "4".
					int r = base.timers.size() + 1;
					nt = base.defaultTitleTemplate.replace("%ind", String.valueOf(r));
				}

				String id = base.newTimerId();
				AlarmTimerWidget ti = new AlarmTimerWidget(base.mainContext, id, nt, base.showElapsed);
				ti.setMultiTimer(base);
				// A new timer joins whichever group is currently shown.
				ti.setGroup(base.app.getCurrentGroupName());
				ti.setParams(tp);
				base.addTimer(ti, false);
				if (TimerLog.isEnabled()) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try {
						ti.params.writeDebugInfo(stream);
						TimerLog.log("main", "createTimerCallback() - " + ti.getTitlePrefixForLogging() + "\n" + new String(stream.toByteArray()));
					} catch (Exception e) {
						Log.e("MultiTimerBase", "Logging failure:", e);
					}
				}
				// Starting uses the same running-limit check as an edit, and a true result leaves
				// the new timer idle.
				if (p_current && !base.checkMaxRunningLimit(1)) {
					ti.startTimer(false);
					if (base.app.getAlarmController() != null) {
						base.app.getAlarmController().logStarted(ti, ti.lastStartTime);
					}
				}
				if (base.sortMode != 1) {
					base.sortTimers();
				}
			}
		}

		dismiss();
	}

	/**
	 * Enables the link timing and trigger-limit controls in white, or disables them and greys them
	 * to rgb(150, 150, 150). Each caller passes false only for the NONE link mode.
	 */
	public final void setLinkOptionsEnabled(boolean enabled) {
		if (enabled) {
			linkTimingButton.setEnabled(true);
			linkTimingButton.setTextColor(Color.WHITE);
			linkTimingTitle.setTextColor(Color.WHITE);

			linkTriggerLimitButton.setEnabled(true);
			linkTriggerLimitButton.setTextColor(Color.WHITE);
			linkTriggerLimitTitle.setTextColor(Color.WHITE);

		} else {
			linkTimingButton.setEnabled(false);
			linkTimingButton.setTextColor(Color.rgb(150, 150, 150));
			linkTimingTitle.setTextColor(Color.rgb(150, 150, 150));

			linkTriggerLimitButton.setEnabled(false);
			linkTriggerLimitButton.setTextColor(Color.rgb(150, 150, 150));
			linkTriggerLimitTitle.setTextColor(Color.rgb(150, 150, 150));
		}
	}

	/**
	 * Loads the unit labels on first use. The resource order must follow TimeUnit's declaration
	 * order, because the ordinal is used as the index.
	 */
	public final String getUnitString(TimerWidget.TimeSpan.TimeUnit p_index) {
		if (extUnitStrings == null) {
			extUnitStrings = getContext().getResources().getStringArray(R.array.ext_unit);
		}
		return extUnitStrings[p_index.ordinal()];
	}

	/**
	 * Non-null once initSpeech has run, and initSpeech returns at once while it is set.
	 */
	public SpeechAnnouncer speechAnnouncer = null;
	/**
	 * Mirrors the day/hour switch. timerParams.dayMode is only updated from it in submit and in
	 * the copy made by onSaveInstanceState.
	 */
	public boolean dayMode = false;

	/**
	 * Fetches the application's shared speech announcer. The announcer counts as ready only when
	 * it exists and requestState(null) returns 3. If it is not ready and a spinner was requested,
	 * the spinner is shown and an AlarmCallback receives the result. In every other case no
	 * callback is passed.
	 */
	public final void initSpeech(boolean p_showProgressDlg) {
		if (speechAnnouncer != null) {
			return;
		}
		MultiTimerApplication ma = application;
		boolean is_ready;
		// The application's announcer is checked while holding the application object's lock.
		synchronized(ma) {
			if (ma.speechAnnouncer == null) {
				is_ready = false;
			} else {
				is_ready = ma.speechAnnouncer.requestState(null) == 3;
			}
		}

		if (is_ready == false) {
			if (p_showProgressDlg) {
				if (ttsProgressDialog == null) {
					ttsProgressDialog = new ProgressDialog(getContext());
					ttsProgressDialog.setTitle(R.string.tts_init_title);
					ttsProgressDialog.setMessage(getContext().getString(R.string.tts_init_msg));
					ttsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					ttsProgressDialog.setCancelable(true);
					ttsProgressDialog.setCanceledOnTouchOutside(false);
					ttsProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button_title), new CancelDialogClickListener());
				}
				ttsProgressDialog.show();

				speechAnnouncer = application.getSpeechAnnouncer(new AlarmCallback(this));

			} else {
				speechAnnouncer = application.getSpeechAnnouncer(null);
			}

		} else {
			speechAnnouncer = application.getSpeechAnnouncer(null);
		}
	}

	/**
	 * The text settings the layout was last sized for. A mode of 0 means it was never sized, so
	 * the first updateLayout call always runs.
	 */
	public int lastTextSizeMode = 0;
	public int lastTextSizeScale = 0;
	public String silentTitle = null;

	/**
	 * Sets the link button label from timerParams and turns a null mode into NONE. A timer link
	 * with no id, or whose timer is gone, is downgraded to NONE, which changes the stored mode and
	 * not just the label. A group link to an unknown group keeps SELECT_GROUP but gets the generic
	 * label.
	 */
	public final void updateLinkModeButton() {
		if (timerParams.linkMode == null) {
			timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
		}

		if (timerParams.linkMode == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
			if (timerParams.linkedTimerId != null) {
				TimerWidget tw = activity.findTimer(timerParams.linkedTimerId);
				if (tw != null) {
					String timerString = tw.getTitleText(true);
					String group = tw.getGroup();
					// A null group is treated as the current group, so the timer's title is shown
					// on its own.
					if ( group == null || group.equals(activity.app.getCurrentGroupName()) == true ) {
						linkModeButton.setText(timerString);
					}
					else {
						// A timer from another group shows its title, two spaces, then the
						// resolved group name in brackets.
						StringBuilder buf = new StringBuilder();
			        	buf.append(timerString).append("  [").append( activity.app.resolveGroupName(group))
		        			.append("]");
						linkModeButton.setText(buf.toString());
					}
					return;
				}
				else {
					timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
				}
			}
			else {
				timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
			}

		} else if (timerParams.linkMode == MultiTimerBase.TimerNavigation.SELECT_GROUP) {
			if (timerParams.linkedTimerId != null && activity.groupNames.contains(timerParams.linkedTimerId) ) {
				String groupLinkLabel = activity.getString(R.string.group_link);
				linkModeButton.setText(timerParams.linkedTimerId + "  " + groupLinkLabel);
				return;
			}
		}

		linkModeButton.setText( activity.linkDialogs.getLinkModeLabel(timerParams.linkMode) );
	}

	/**
	 * Rebuilds the static label and value arrays from CustomAlarmLengthDialog's lists, with the
	 * app-setting label and a null value in slot 0. For example, 4 custom lengths give 5 entries
	 * in each array.
	 */
	public final void loadAlarmLengthStrings() {
		CharSequence[] al = CustomAlarmLengthDialog.keys.toArray(new CharSequence[0]);
		CharSequence[] alv = CustomAlarmLengthDialog.values.toArray(new CharSequence[0]);
		alarmLengthStrings = new String[al.length + 1];
		alarmLengthValues = new String[alv.length + 1];
		alarmLengthStrings[0] = getContext().getResources().getString(R.string.use_app_setting);
		alarmLengthValues[0] = null;
		System.arraycopy(al, 0, alarmLengthStrings, 1, al.length);
		System.arraycopy(alv, 0, alarmLengthValues, 1, alv.length);
	}

	/**
	 * ALARM_SOUND shows the sound panel. Any other type shows the TTS panel and refreshes its
	 * text.
	 */
	public final void updateAlarmType() {
		MultiTimerBase.AlertType at = timerParams.alarmType;
		if ( at == MultiTimerBase.AlertType.ALARM_SOUND ) {

			alarmTypeButton.setText(R.string.alarm_type_sound_string);
			alarmSoundPanel.setVisibility(View.VISIBLE);
			ttsPanel.setVisibility(View.GONE);

		} else {
			alarmTypeButton.setText(R.string.alarm_type_tts_string);
			alarmSoundPanel.setVisibility(View.GONE);
			ttsPanel.setVisibility(View.VISIBLE);

			updateTtsText();
		}
	}

	/**
	 * Gives focus to the title field and takes it off whichever picker this layout uses.
	 */
	public final void focusTitle() {
		titleEdit.requestFocus();
		if (timerPicker2 != null) {
			timerPicker2.clearFocus();
		} else {
			timerPicker.clearFocus();
		}
	}

	/**
	 * Shows the spoken text for TTS timers and returns at once for other types. Missing speech
	 * params are created from the activity's default text, so this call also fills in timerParams.
	 * A null text shows the "none" label.
	 */
	public final void updateTtsText() {

		TimerWidget.TimerParams tp = timerParams;
		if (tp.alarmType != MultiTimerBase.AlertType.TTS) {
			return;
		}
		if (tp.speech == null) {
			tp.speech = new TimerWidget.SpeechParams(activity.defaultSpeechText);
		}

		TimerWidget.SpeechParams sp = timerParams.speech;

		Context c = getContext();

		String str = sp.text;

		if (str == null) {
			str = c.getString(R.string.none_string);
		}

		ttsText.setText(str);
	}

	/**
	 * Resizes the window and all text to match the activity's text settings. The work is skipped
	 * unless it is forced, runs for the first time, or the size mode or scale has changed since
	 * the last run.
	 */
	public final void updateLayout(boolean force) {

		if (force || lastTextSizeMode == 0 || lastTextSizeMode != activity.textSizeMode || lastTextSizeScale != activity.textSizeScale) {
			lastTextSizeMode = activity.textSizeMode;
			lastTextSizeScale = activity.textSizeScale;

			int screenWidth = activity.screenWidth;
			int screenHeight = activity.screenHeight;

			// Use the narrower width when the screen is clearly taller than wide
			int minWidth = screenHeight;
			// Example: on a 1000x1500 screen the ratio is 1.5, so the width is 1000. On 1000x1200
			// the ratio is 1.2, so the height, 1200, is kept. On 1500x1000 the width is the
			// height, 1000.
			if (screenHeight > screenWidth) {
				double r = (double)screenHeight / screenWidth;
				if (r >= 1.4) {
					minWidth = screenWidth;
				}
			}

			WindowManager.LayoutParams lpr = getWindow().getAttributes();
			lpr.horizontalMargin = 0.0f;
			lpr.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lpr.width = minWidth;

			getWindow().setAttributes(lpr);

			int base_text_size = activity.computeClampedSize(16, 16, 26);
			base_text_size = scaleTextSize(base_text_size);
			// The keypad is 1.2x the base size, secondary labels are 0.9x, and the "more" button
			// is 0.8x. The old layout (oldCreatorLayout) keeps the keypad at base size.
			int keypad_size = (int)(base_text_size * 1.2);
			// Example: a base size of 20 gives 24 for the keypad, 18 for secondary labels and 16
			// for the more button. The int casts truncate, so a base of 17 gives 15 for secondary
			// labels.
			int small_size = (int)(base_text_size * 0.9);
			int tiny_size = (int)(base_text_size * 0.8);

			if (activity.oldCreatorLayout) {
				numberKeyPad.setFontSize(base_text_size);
			} else {
				numberKeyPad.setFontSize(keypad_size);
			}

			// All text sizes are set in dip units.
			titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			dayModeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			hourModeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			createButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			alarmSoundButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			extButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			extButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			vibeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			alarmAnimButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			colorLabelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkModeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkTriggerLimitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkTimingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			alarmLengthButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			repeatCountButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);

			alarmTypeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, base_text_size);
			alarmTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			alarmSoundText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);

			extTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			extTitle2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			repeatCountTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkTimingTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkModeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			linkTriggerLimitTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);

			vibeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			alarmAnimTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			colorLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			alarmLengthTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);

			ttsTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);
			ttsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, small_size);

			moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tiny_size);

			// Each picker type takes its own clamped size range before scaling.
			if (timerPicker2 != null) {
				timerPicker2.setTextSize( scaleTextSize(activity.computeClampedSize(22, 22, 32)) );
			} else {
				int ts = scaleTextSize(activity.computeClampedSize(26, 26, 34));
				timerPicker.setTextSize(ts);
			}

			// On Android O and later, the bottom button row is pinned to the create button's
			// height plus 4dp. A button that has not been laid out yet reports height 0, so it is
			// measured unconstrained first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bottomButtonsLayout != null) {
			    	int buttonHeight = createButton.getHeight();
			    	if (buttonHeight == 0) {
				        createButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				        buttonHeight = createButton.getMeasuredHeight();
			    	}
			    	int extraHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getContext().getResources().getDisplayMetrics());
			    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)bottomButtonsLayout.getLayoutParams();
			    	lp.height = buttonHeight + extraHeight;
			    	bottomButtonsLayout.setLayoutParams(lp);
			    }
			}
		}
	}

	/**
	 * The uid is only kept when editing. Switching to create clears editMode and editTimerId, so
	 * submit creates a new timer.
	 */
	public final void setEditMode(String p_uid, boolean p_editing) {
		if (p_editing) {
			// The create button's label shows which action submit will take.
			createButton.setText(R.string.edit_dialog_edit_button_title);
			editMode = true;
			this.editTimerId = p_uid;
		} else {
			createButton.setText(R.string.create_dialog_create_button_title);
			editMode = false;
			this.editTimerId = null;
		}
		createButton.invalidate();
	}

	/**
	 * Id of the timer being edited. It is saved with the instance state and is null when creating.
	 */
	public String editTimerId = null;

	/**
	 * Stores the unit and value in extension slot 1 when tr is 1, and in slot 2 for any other tr,
	 * then labels the matching button with the value, a space and the unit label.
	 * timerParams.extTime must be non-null.
	 */
	public final void setExtension(int tr, TimerWidget.TimeSpan.TimeUnit u, int v) {
		if (tr == 1) {
			timerParams.extTime.firstUnit = u;
			timerParams.extTime.firstValue = v;
			String str = String.valueOf(v) + " " + getUnitString(u);
			extButton1.setText(str);
		} else {
			timerParams.extTime.secondUnit = u;
			timerParams.extTime.secondValue = v;
			String str = String.valueOf(v) + " " + getUnitString(u);
			extButton2.setText(str);
		}
	}

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Allocated here, on the dialog's first creation, and setTimerParams copies into this
		// object, so it can only run after onCreate.
		timerParams = new TimerWidget.TimerParams();

		setContentView(rootView);

		// Keeps the soft keyboard hidden and the layout unchanged when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	/**
	 * Restores the dialog only when both saved params and a saved title exist. Edit mode comes
	 * back only together with a saved id, and otherwise the dialog returns in create mode.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
		    String t  = null;
		    TimerWidget.TimerParams tp = (TimerWidget.TimerParams)savedInstanceState.getSerializable("PARAMS");

		    String uid = savedInstanceState.getString("EDIT_ID", null);

		    String title = savedInstanceState.getString("TITLE", null);

		    boolean editing = savedInstanceState.getBoolean("EDIT_MODE", false);

		    if (tp != null && title != null) {
		    	if (timerPicker2 != null) {
		    		// The picker is reset before setTimerParams writes the saved time into it.
		    		timerPicker2.reset();
		    	} else {
		    		timerPicker.reset();
		    	}

		    	if (editing && uid != null) {
				    t = uid;
			    	setEditMode(t, editing);
		    	} else {
		    		setEditMode(null, false);
		    	}

		    	setTimerParams(title, tp);
		    	focusTitle();
		    }
		}
	}

	/**
	 * Saves the title, the edit state and a separate copy of timerParams with the picker's time
	 * folded in, using the same column mapping as submit. Working on a new TimerParams leaves the
	 * dialog's own timerParams unchanged. EDIT_ID is written only when set.
	 */
	@Override
	public final Bundle onSaveInstanceState() {
		Bundle savedInstanceState = super.onSaveInstanceState();

		savedInstanceState.putString("TITLE", titleEdit.getText().toString() );

		if (editTimerId != null) {
			savedInstanceState.putString("EDIT_ID", editTimerId);
		}

		savedInstanceState.putBoolean("EDIT_MODE", editMode);

		TimerWidget.TimerParams src = timerParams;
		TimerWidget.TimerParams tp = new TimerWidget.TimerParams();
		tp.copyFrom(src);

		tp.dayMode = dayMode;
		if (dayMode) {
			if (timerPicker2 != null) {
				tp.day = timerPicker2.getValue1();
				tp.hour = timerPicker2.getValue2();
				tp.minute = timerPicker2.getValue3();
			} else {
				tp.day = timerPicker.getValue1();
				tp.hour = timerPicker.getValue2();
				tp.minute = timerPicker.getValue3();
			}
			tp.second = 0;
		} else {
			tp.day = 0;
			if (timerPicker2 != null) {
				tp.hour = timerPicker2.getValue1();
				tp.minute = timerPicker2.getValue2();
				tp.second = timerPicker2.getValue3();
			} else {
				tp.hour = timerPicker.getValue1();
				tp.minute = timerPicker.getValue2();
				tp.second = timerPicker.getValue3();
			}
		}

		savedInstanceState.putSerializable("PARAMS", tp);

		return savedInstanceState;
	}

	/**
	 * Sizes the window and text before the dialog becomes visible. updateLayout skips the work
	 * when the settings have not changed.
	 */
	@Override public final void onStart() {
		updateLayout(false);

		super.onStart();
	}

	/**
	 * Collapses the extra options so the next show starts collapsed, and closes a TTS spinner that
	 * is still showing.
	 */
	@Override
	public final void onStop() {

		if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
			moreOptionsLayout.setVisibility(View.GONE);
			moreButton.setCompoundDrawablesWithIntrinsicBounds( TimerCreatorDialog.expanderMinimized, null, null, null);
		}

		if (ttsProgressDialog != null && ttsProgressDialog.isShowing() == true) {
			ttsProgressDialog.dismiss();
		}

		super.onStop();
	}

	/**
	 * Loads a title and params into timerParams and into every widget. Order matters: the switch
	 * sets dayMode before the picker columns are filled, and updateLinkModeButton may reset
	 * linkMode to NONE before the link options are enabled or disabled from it.
	 */
	public final synchronized void setTimerParams(String p_title, TimerWidget.TimerParams params) {

		timerParams.copyFrom(params);

		titleEdit.setText(p_title);
		// Puts the cursor at the end of the loaded title.
		titleEdit.setSelection( titleEdit.getText().length() );

		if (timerParams.dayMode) {
			dayModeSwitch.check(R.id.day_mode);
		} else {
			dayModeSwitch.check(R.id.hour_mode);
		}

		// dayMode is read after check(), so this depends on the switch listener having already
		// updated it.
		if (dayMode) {
			if (timerPicker2 != null) {
				timerPicker2.setValue1(params.day);
				timerPicker2.setValue2(params.hour);
				timerPicker2.setValue3(params.minute);
			} else {
				timerPicker.setValue1(params.day);
				timerPicker.setValue2(params.hour);
				timerPicker.setValue3(params.minute);
			}
		} else {
			if (timerPicker2 != null) {
				timerPicker2.setValue1(params.hour);
				timerPicker2.setValue2(params.minute);
				timerPicker2.setValue3(params.second);
			} else {
				timerPicker.setValue1(params.hour);
				timerPicker.setValue2(params.minute);
				timerPicker.setValue3(params.second);
			}
		}

		try {
			// A URI with no ringtone, or any failure while resolving it, clears alarmUri and shows
			// the silent label, so an unavailable sound is dropped from the params.
			if (timerParams.alarmUri != null && RingtoneManager.getRingtone(getContext(), timerParams.alarmUri) != null) {
				alarmSoundButton.setText( RingtoneManager.getRingtone(getContext(), timerParams.alarmUri).getTitle(getContext()) );
			} else {
				timerParams.alarmUri = null;
				alarmSoundButton.setText(silentTitle);
			}
		} catch (Exception e) {
			e.printStackTrace();
			timerParams.alarmUri = null;
			alarmSoundButton.setText(silentTitle);
		}

		// Both extension slots are relabelled from the incoming params.
		if (timerParams.extTime != null) {
			setExtension(1, params.extTime.firstUnit, params.extTime.firstValue);
			setExtension(2, params.extTime.secondUnit, params.extTime.secondValue);
		}

		// 0 shows the app-setting label in slot 0. Any other value is moved one past it, using the
		// same mapping as the chooser.
		if (timerParams.vibeMode == 0) {
			vibeButton.setText( vibrationModeStrings[0] );
		} else {
			vibeButton.setText( vibrationModeStrings[ androidx.recyclerview.widget.EnumHelpers.ordinal(params.vibeMode) + 1 ] );
		}

		if (timerParams.alarmAnimation == 0) {
			alarmAnimButton.setText( alarmAnimStrings[0] );
		} else {
			alarmAnimButton.setText( alarmAnimStrings[ androidx.recyclerview.widget.EnumHelpers.ordinal(params.alarmAnimation) + 1 ] );
		}

		updateColorLabelButton();

		updateLinkModeButton();

		// An unset timing takes the activity default, and the default is stored in timerParams, so
		// a later submit keeps it.
		if (timerParams.linkTiming == 0) {
			timerParams.linkTiming = activity.defaultLinkTiming;
		}

		linkTimingButton.setText( linkTimingStrings[ androidx.recyclerview.widget.EnumHelpers.ordinal(timerParams.linkTiming) ] );

		// This check runs after updateLinkModeButton, which may have turned a dangling timer link
		// into NONE.
		if (timerParams.linkMode == MultiTimerBase.TimerNavigation.NONE) {
			setLinkOptionsEnabled(false);
		} else {
			setLinkOptionsEnabled(true);
		}


		String prefStr = params.alarmLength;
		int checkedItem = 0;

		// Uses the same lookup as the alarm length chooser, so an unknown value shows the
		// app-setting label.
		if (prefStr != null) {
			for ( int i = 1; i < alarmLengthValues.length; i++ ) {
	    		if (alarmLengthValues[i].equals(prefStr) ) {
	    			checkedItem = i;
	    			break;
	    		}
	    	}
		}

		alarmLengthButton.setText( alarmLengthStrings[ checkedItem ] );

		// A repeat count of 0, like a trigger limit of 0, is shown with the infinite label.
		repeatCountButton.setText( timerParams.repeatCount == 0 ? getContext().getResources().getString(R.string.infinite_string) : String.valueOf(timerParams.repeatCount) );

		if (timerParams.linkTriggerLimit == 0) {
			linkTriggerLimitButton.setText(getContext().getString(R.string.infinite_string));
		} else {
			linkTriggerLimitButton.setText( String.valueOf(timerParams.linkTriggerLimit) );
		}

		updateAlarmType();

		// For TTS timers the speech engine is started without a progress spinner.
		if (timerParams.alarmType == MultiTimerBase.AlertType.TTS && speechAnnouncer  == null) {
			initSpeech(false);
		}
	}

	/**
	 * Opens the extension editor on the current extTime. OK writes both slots back through
	 * setExtension, and the other button does nothing.
	 */
	public final void showExtensionTimeDialog() {
		ExtensionTimeDialog dlog = new ExtensionTimeDialog(TimerCreatorDialog.this.activity);
		final TimerCreatorDialog creator = this;

		dlog.setTitle(getContext().getResources().getString( R.string.ext_time_dialog_title) );
		dlog.setParamsAndButtons(timerParams.extTime, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExtensionTimeDialogBase dlg = (ExtensionTimeDialogBase)dialog;
				creator.setExtension(1, dlg.getFirstUnit(), dlg.getFirstValue() );
				creator.setExtension(2, dlg.getSecondUnit(), dlg.getSecondValue() );
			}
		}, new NoOpClickListener() );

		dlog.show();
	}

	/**
	 * Edits the spoken text. OK replaces timerParams.speech with new SpeechParams built from the
	 * input and refreshes the text line, and Cancel leaves it unchanged. The dialog also receives
	 * the current title in ttsTimerId and the note in ttsTimerName.
	 */
	public final void showTtsDialog() {
		TtsDialog dialog;
		String t = getContext().getString(R.string.timer_creator_tts_title);
		TimerWidget.SpeechParams speechParam = timerParams.speech;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TimerCreatorDialog.this.timerParams.speech = new TimerWidget.SpeechParams( ((TtsDialog)dialog).textInput.getText().toString() );
				TimerCreatorDialog.this.updateTtsText();
			}
		};

		dialog = new TtsDialog(activity, t);

		String s = titleEdit.getText().toString();
		String description = timerParams.note;

		dialog.ttsTimerId = s;
		dialog.ttsTimerName = description;

		EditText editText = dialog.textInput;
		// Null speech params or a null text open the editor empty.
		if (speechParam != null) {
			String value = speechParam.text;
			if (value == null) {
				editText.getText().clear();
			} else {
				editText.setText(value);
			}
		} else {
			editText.getText().clear();
		}
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), positiveListener);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);

		dialog.show();
	}

	/**
	 * Draws the chosen colour over the theme background with SRC_OVER and uses the theme text
	 * colour for the label.
	 */
	public final void updateColorLabelButton() {

		Drawable d = new ColorDrawable(activity.theme.backgroundColor);

		d.setColorFilter(timerParams.backColor, PorterDuff.Mode.SRC_OVER);
		colorLabelButton.setBackgroundDrawable(d);
    	colorLabelButton.setTextColor(activity.theme.textColor);

		// 0 shows the default-colour title. Any other colour shows the title of the matching
		// colour-list entry, and a colour that is not in the list clears the text.
		if (timerParams.backColor == 0) {
	    	colorLabelButton.setText( getContext().getString(R.string.color_list_default_color_title_short) );
		} else {
			ColorListAdapter.ColorItem itm;

			itm = activity.linkDialogs.getColorDialog().colorListView.findColor(timerParams.backColor);
			if (itm != null) {
				colorLabelButton.setText(itm.title);
			} else {
				colorLabelButton.setText(null);
			}
		}
	}

	/**
	 * Declares no methods. submit casts the listener to MultiTimerBase, so in practice an
	 * implementation has to be that activity.
	 */
	public interface TimerCreatorListener {
	}

	/**
	 * Hands the speech engine's start-up result to the UI thread.
	 */
	public static final class AlarmCallback implements SpeechAnnouncer.ResultCallback {
		public final TimerCreatorDialog owner;

		public AlarmCallback(TimerCreatorDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onResult(final int result) {
			// Hands TtsInitRunnable this callback and the raw result code.
			owner.activity.runOnUiThread(new TtsInitRunnable(this, result));
		}
	}
}
