/*
 * Shows the timer groups in a RecyclerView and lets the user pick, create, rename, copy and
 * reorder them. The constructor builds rows from activity.groupNames, gives each row a menu chosen
 * by its position (first, last, middle or only), and wires the add, confirm and cancel buttons.
 * Confirm and cancel dismiss the dialog and then report through GroupSelectionCallback. Name
 * editing uses one AlertDialog, built on first use, whose OK handler checks the name and then
 * creates, copies or renames the group across the activity's list, the registry and
 * SharedPreferences. After rows are added or rebuilt, updateItemStyles must run so each row's menu
 * matches its new position.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.debug.ItemListAdapter;
import app.debug.TimerLog;
import app.ui.TimerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * グループ選択ダイアログ
 */
public final class TimerGroupDialog extends Dialog implements
        ItemListAdapter.ItemClickCallback,
        ItemListAdapter.ItemActionCallback,
        ItemListAdapter.OrderChangeListener {

    /** 親アクティビティ */
    public final MultiTimerBase activity;
    /** アプリケーションコンテキスト */
    public final MultiTimerApplication app;

    /**
     * Its TimerListAdapter's items list holds the order shown on screen; groupNames, selectGroup
     * and updateItemStyles all read the rows through this view.
     */
    public RecyclerView groupList = null;
    /** グループ選択時のコールバック */
    public GroupSelectionCallback callback = null;

    /** グループ名編集用ダイアログ */
    public AlertDialog groupNameDialog = null;
    /** グループ名入力用コントロール */
    public EditText groupNameInput = null;
    /** 編集対象のグループ名 */
    public ItemListAdapter.ListItem editingGroup = null;
    /** コピー用 */
    public boolean copyMode = false;
    /** 指針用フラグ */
    public boolean tip1Shown = false;
    /**
     * tip1Shown and tip2Shown mirror the tgld_tip1 and tgld_tip2 settings flags, so each tip is
     * shown at most once across dialog instances.
     */
    public boolean tip2Shown = false;
    public boolean pendingUpdate = false;

    /** アイテムリスト中のメニューキー */
    public ArrayList<String> menuKeys = null;
    /** アイテムリスト中のメニュー値 */
    public ArrayList<Integer> menuValues = null;
    /** 最初のアイテム用メニューキー */
    public ArrayList<String> firstKeys = null;
    /** 最初のアイテム用メニュー値 */
    public ArrayList<Integer> firstValues = null;
    /** 最後のアイテム用メニューキー */
    public ArrayList<String> lastKeys = null;
    /** 最後のアイテム用メニュー値 */
    public ArrayList<Integer> lastValues = null;
    /** 単一アイテム用メニューキー */
    public ArrayList<String> singleKeys = null;
    /** 単一アイテム用メニュー値 */
    public ArrayList<Integer> singleValues = null;

    /** 開くボタンのコントロール */
    public Button confirmButton = null;
    public static final int DEFAULT_FLAG = 0;

    public TextView title = null;
    public CheckBox copyCheckBox = null;

    /**
     * コンストラクタ
     */
    public TimerGroupDialog(MultiTimerBase parent) {
        super(parent, R.style.TimerGroupDialogTheme);
        activity = parent;
        app = (MultiTimerApplication) activity.getApplicationContext();

        // Called before setContentView, since Android only accepts window features before content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the view becomes the dialog content at setContentView further
        // down, and only after that can findViewById on the dialog find the buttons.
        View view = layoutInflater.inflate(R.layout.timer_group_selector_view, null);

        title = (TextView) view.findViewById(R.id.group_selector_title);
        ImageView menu = (ImageView) view.findViewById(R.id.group_selector_menu);
        groupList = (RecyclerView) view.findViewById(R.id.group_list_view);
        groupList.setLayoutManager(new LinearLayoutManager(getContext()));

        menu.setOnClickListener(new GroupMenuClickListener(this));
        copyCheckBox = (CheckBox) view.findViewById(R.id.copy_checkbox);

        // 選択肢リストを作成
        ArrayList<ItemListAdapter.ListItem> lists = new ArrayList<ItemListAdapter.ListItem>();

        // On a new instance the field is still null, so both lists are created here; the capacity
        // only presizes them, and the resource arrays below fill them.
        if (menuValues == null) {
            int cs = androidx.recyclerview.widget.EnumHelpers.values(5).length;
            this.menuKeys = new ArrayList<String>(cs);
            this.menuValues = new ArrayList<Integer>(cs);
        }

        // Keys and values are parallel arrays: entry i of the keys labels entry i of the values.
        // Each needs at least five entries, because index 4 is removed below.
        String[] keys = this.getContext().getResources().getStringArray(R.array.group_list_item_menu_keys);
        for (String key : keys) {
            this.menuKeys.add(key);
        }
        int[] values = this.getContext().getResources().getIntArray(R.array.group_list_item_menu_values);
        for (int value : values) {
            this.menuValues.add(value);
        }

        // clone gives each variant its own list, so removals leave menuKeys untouched. For a
        // five-entry menu [a,b,c,d,e], the first row loses index 3 and gets [a,b,c,e].
        this.firstKeys = (ArrayList<String>) menuKeys.clone();
        this.firstKeys.remove(3);
        this.firstValues = (ArrayList<Integer>) menuValues.clone();
        this.firstValues.remove(3);

        // The last row loses index 4 instead: [a,b,c,d,e] becomes [a,b,c,d].
        this.lastKeys = (ArrayList<String>) menuKeys.clone();
        this.lastKeys.remove(4);
        this.lastValues = (ArrayList<Integer>) menuValues.clone();
        this.lastValues.remove(4);

        // Starts from the last-row list and removes index 3 again, so [a,b,c,d] becomes [a,b,c]. A
        // row that is both first and last drops both position-specific entries.
        this.singleKeys = (ArrayList<String>) lastKeys.clone();
        this.singleKeys.remove(3);
        this.singleValues = (ArrayList<Integer>) lastValues.clone();
        this.singleValues.remove(3);

        // Every row starts with the full menu; updateItemStyles below replaces it according to the
        // row's position.
        for (String gname : activity.groupNames) {
            ItemListAdapter.ListItem item =
                    new ItemListAdapter.ListItem(gname, menuKeys, menuValues);
            lists.add(item);
        }
        // The dialog itself receives item clicks, item actions and order changes through the three
        // adapter interfaces it implements.
        TimerListAdapter adapter = new TimerListAdapter(parent, lists);
        adapter.itemClickListener = this;
        adapter.actionListener = this;
        adapter.orderListener = this;

        groupList.setAdapter(adapter);

        {
            // The adapter's touch helper is attached to this list for drag reordering.
            ItemTouchHelper helper = adapter.touchHelper;
            helper.attachToRecyclerView(groupList);
            groupList.addItemDecoration(helper);
        }

        // 選択肢を各アイテムに合わせる
        updateItemStyles();

        // タップ時のリスナー
        adapter.chooseListener = new GroupChosenCallback(this);

        title.setText(R.string.timer_group_list_dialog_title);
        // The three buttons below are looked up on the dialog, so this call must come first;
        // before it, findViewById on the dialog would not find them.
        this.setContentView(view );

        ((Button) this.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New groups are refused once the activity already holds MAX_GROUPS names, and the
                // message is formatted with that limit.
                if (activity.groupNames.size() >= MultiTimerBase.MAX_GROUPS) {
                    new AlertDialog.Builder(activity)
                            .setMessage(String.format(getContext().getString(R.string.max_groups_message),
                                    MultiTimerBase.MAX_GROUPS)
                            )
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // A null row means create a new group, and false means not a copy.
                showGroupNameDialog(null, false);
            }
        });

        confirmButton = (Button) findViewById(R.id.button3);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then reports the title of the adapter's selected row, which
                // show sets through selectGroup; without a callback the dialog just closes.
                dismiss();
                if (callback != null) {
                    TimerListAdapter adapter = (TimerListAdapter) groupList.getAdapter();
                    callback.onSelect(TimerGroupDialog.this, adapter.selectedItem.title);
                }
            }
        });

        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        // Keeps the keyboard hidden and the layout fixed, since text entry happens in the separate
        // name dialog.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Loaded once per instance; the show listener updates both the field and the stored flag
        // so the same tip is not repeated.
        tip1Shown = activity.settingsPrefs.getBoolean("tgld_tip1", false);
        tip2Shown = activity.settingsPrefs.getBoolean("tgld_tip2", false);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // At most one tip per show: tip 1 on the first show, and tip 2 on a later show,
                // only while a timer exists or a sound is active. If neither holds, tip 2 waits
                // for a later show.
                if (!tip1Shown) {
                    if (activity.balloonTooltip != null) {
                        // A balloon is preferred. The fallback toast is tagged TIP1, which lets
                        // the dismiss listener cancel it by that tag.
                        activity.balloonTooltip.showBalloonAt(getWindow().getDecorView(), R.string.timer_group_dialog_tip1, 30, 10);
                    } else {
                        activity.showToast(R.string.timer_group_dialog_tip1, "TIP1");
                    }
                    tip1Shown = true;
                    SharedPreferences.Editor spe = activity.settingsPrefs.edit();
                    spe.putBoolean("tgld_tip1", true);
                    // The flag is committed at once so that a later dialog instance skips this
                    // tip.
                    MultiTimerBase.commitEditor(spe);
                } else if (!tip2Shown) {
                    if (app.getTimerCount() > 0 || app.getSoundManager().activeSoundCount() > 0) {
                        if (activity.balloonTooltip != null) {
                            activity.balloonTooltip.showBalloonAt(getWindow().getDecorView(), R.string.timer_group_dialog_tip2, 30, 10);
                        } else {
                            activity.showToast(R.string.timer_group_dialog_tip2, "TIP2");
                        }
                        tip2Shown = true;
                        SharedPreferences.Editor spe = activity.settingsPrefs.edit();
                        spe.putBoolean("tgld_tip2", true);
                        MultiTimerBase.commitEditor(spe);
                    }
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancels both tagged tips so that a toast does not outlive the dialog; this only
                // runs when the activity has a toast collection.
                if (activity.toasts != null) {
                    activity.cancelToast("TIP1");
                    activity.cancelToast("TIP2");
                }
            }
        });

    }

    /**
     * グループ名のリストを取得
     */
    public ArrayList<String> groupNames() {
        // Reads titles from the adapter rather than activity.groupNames, so the result follows the
        // order shown on screen, including drag changes; it stops at the first null row.
        ArrayList<String> gnames = new ArrayList<String>();

        RecyclerView rv = groupList;
        int size = rv.getAdapter().getItemCount();
        gnames.ensureCapacity(size);
        for (int idx = 0; idx < size; idx++) {
            ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) ((TimerListAdapter) rv.getAdapter()).items.get(idx);
            if (item == null) {
                break;
            }
            gnames.add(item.title);
        }

        return gnames;
    }

    /**
     * グループリストを更新
     */
    public void refreshGroups() {
        // Rows are rebuilt from activity.groupNames with the full menu, and the position-specific
        // menus are applied afterwards.
        ArrayList<ItemListAdapter.ListItem> lists = new ArrayList<ItemListAdapter.ListItem>();

        for (String gname : activity.groupNames) {
            ItemListAdapter.ListItem item = new ItemListAdapter.ListItem(gname, menuKeys, menuValues);
            lists.add(item);
        }
        TimerListAdapter adapter = (TimerListAdapter) groupList.getAdapter();
        // The adapter's own items list is emptied and refilled in place rather than replaced.
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        adapter.items.addAll(lists);
        adapter.notifyDataSetChanged();

        // 選択肢を各アイテムに合わせる
        updateItemStyles();
        // The old selected row object is no longer in the list, so the selection is reapplied by
        // name, using the app's current group.
        selectGroup(app.getCurrentGroupName());

        adapter.notifyDataSetChanged();
    }

    /**
     * 選択肢リストの選択肢をアイテムリストに合わせて変更
     */
    public void updateItemStyles() {
        // Position decides the menu: row 0 gets the first-row menu, or the single-row menu when it
        // is the only row; the last row gets the last-row menu; all other rows get the full menu.
        // For three rows, that gives first, full, last. With no rows, only the refresh runs.
        RecyclerView rv = groupList;
        List<ItemListAdapter.ListItem> lists = ((TimerListAdapter) rv.getAdapter()).items;
        int sz = lists.size();
        for (int idx = 0; idx < sz; idx++) {
            ItemListAdapter.ListItem item = lists.get(idx);
            if (idx == 0) {
                if (sz == 1) {
                    item.labels = singleKeys;
                    item.values = singleValues;
                } else {
                    item.labels = firstKeys;
                    item.values = firstValues;
                }
            } else if (idx == sz - 1) {
                item.labels = lastKeys;
                item.values = lastValues;
            } else {
                item.labels = menuKeys;
                item.values = menuValues;
            }
        }
        ((TimerListAdapter) rv.getAdapter()).notifyDataSetChanged();
    }

    /**
     * グループ名でグループを選択する
     */
    public void selectGroup(String group) {
        // A null name leaves the current selection unchanged.
        if (group == null) {
            return;
        }
        RecyclerView rv = groupList;
        TimerListAdapter tla = (TimerListAdapter) rv.getAdapter();
        int count = tla.getItemCount();
        int found = -1;
        // Linear search by title: the first match wins, and rows with a null title are skipped. If
        // no title matches, the previous selection stays.
        for (int i = 0; i < count; i++) {
            ItemListAdapter.ListItem ti = (ItemListAdapter.ListItem) tla.items.get(i);
            if (ti.title != null && ti.title.equals(group)) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            TimerListAdapter adapter = (TimerListAdapter) rv.getAdapter();
            ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) adapter.items.get(found);
            if (item != null) {
                // The selection holds the row object itself, so it must be set again whenever the
                // rows are rebuilt.
                adapter.selectedItem = item;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * グループ名編集ダイアログを開く
     */
    public void showGroupNameDialog(ItemListAdapter.ListItem item, boolean copy) {
        if (activity == null) {
            return;
        }

        // Kept in fields because the OK handler is built only once; it reads these values at click
        // time, not those from the call that built it.
        editingGroup = item;
        copyMode = copy;

        // Built on the first call; later calls only reset the text and the title.
        if (groupNameDialog == null) {
            groupNameInput = new EditText(getContext());
            groupNameInput.setMaxLines(1);
            groupNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            groupNameInput.setHint(R.string.create_new_timer_group_hint);

            groupNameDialog = new AlertDialog.Builder(getContext())
                    .setView(groupNameInput)
                    .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hides the soft keyboard before any checks, because the dialog closes
                            // after either button.
                            if (groupNameInput.hasFocus()) {
                                InputMethodManager imm = (InputMethodManager) groupNameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            CharSequence text = groupNameInput.getText();
                            // Empty input closes the dialog and changes nothing.
                            if (text == null || text.length() == 0) {
                                return;
                            }

                            String group = text.toString();
                            // Every rejection below shows a message and returns; the name dialog
                            // has already closed, so the user must reopen it to try again.
                            if (group.contains("^")) {
                                new AlertDialog.Builder(getContext())
                                        .setMessage(R.string.invalid_character_for_group_name)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create().show();
                                return;
                            }

                            // When renaming, an unchanged name is a silent no-op. In copy mode the
                            // same name continues, and the duplicate check below rejects it.
                            if (!copyMode) {
                                if (editingGroup != null) {
                                    if (editingGroup.title.equals(group)) {
                                        return;
                                    }
                                }
                            }

                            // The application's default group name is reserved and cannot be
                            // chosen.
                            if (group.equals(app.defaultGroupName)) {
                                new AlertDialog.Builder(getContext())
                                        .setMessage(R.string.invalid_group_name)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create().show();
                                return;
                            }

                            // Duplicates are refused: entering Work when Work already exists shows
                            // "Work " followed by the already-exists text.
                            if (activity.groupNames.contains(group)) {
                                new AlertDialog.Builder(getContext())
                                        .setMessage(new StringBuilder().append(group).append(" ").append(getContext().getString(R.string.group_already_exist)).toString())
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create().show();
                                return;
                            }

                            // With no row being edited, a group is created. The row is appended
                            // only if addTimerGroup reports success, and its null menus are then
                            // filled by updateItemStyles. The previous last row also gets the
                            // middle menu, since it is no longer last.
                            if (editingGroup == null) {
                                if (activity.addTimerGroup(group)) {
                                    TimerListAdapter adapter = (TimerListAdapter) groupList.getAdapter();
                                    ItemListAdapter.ListItem item = new ItemListAdapter.ListItem(group, null, null);
                                    adapter.items.add(item);
                                    adapter.notifyDataSetChanged();

                                    updateItemStyles();
                                }
                            } else {
                                String orgGroup = editingGroup.title;
                                boolean done = false;
                                if (copyMode) {
                                    //　グループ内タイマーをコピー
                                    synchronized (activity) {
                                        if (activity.groupNames != null) {
                                            if (TimerLog.isEnabled()) {
                                                TimerLog.log("main", "copyTimerGroup() - fromGroup=" + orgGroup + ", toGroup=" + group);
                                            }
                                            if (!activity.groupNames.contains(group)) {
                                                activity.addTimerGroup(group);
                                            }
                                            TimerGroup fromGroup = activity.registry.getGroup(orgGroup);
                                            TimerGroup toGroup = activity.registry.getGroup(group);
                                            if (fromGroup != null && toGroup != null) {
                                                // isBatchUpdating is raised while the copies are
                                                // added and is cleared once linking is done.
                                                activity.isBatchUpdating = true;
                                                List<TimerWidget> fromTimers = fromGroup.getTimers();
                                                List<TimerWidget> toTimers = toGroup.getTimers();
                                                if (fromTimers != null || fromTimers.size() > 0 && toTimers != null) {
                                                    // コピー元IDからコピー先IDへの対応
                                                    HashMap<String, String> idMap = new HashMap<String, String>();
                                                    // Each source timer becomes a new AlarmTimerWidget
                                                    // with a fresh id, the source title and params,
                                                    // placed in the new group. idMap records old id to
                                                    // new id so that links can be redirected afterwards.
                                                    for (TimerWidget src : fromTimers) {
                                                        TimerWidget copyView = new AlarmTimerWidget(activity.context, activity.newTimerId(), src.getTitleText(true));
                                                        copyView.setMultiTimer(activity);
                                                        copyView.setParams(src.getParams());
                                                        copyView.setGroup(group);
                                                        // Unless keepLinksOnCopy is set, each copy starts
                                                        // with no link.
                                                        if (!activity.keepLinksOnCopy) {
                                                            copyView.setLinkMode(MultiTimerBase.TimerNavigation.NONE, null);
                                                            copyView.params.linkedTimerId = null;
                                                        }
                                                        activity.addTimer(copyView, true);
                                                        idMap.put(src.getTimerId(), copyView.getTimerId());
                                                    }
                                                    // Saves the target group's timer list as that
                                                    // group's stored order.
                                                    activity.saveTimerOrder(group, toTimers, activity.timerPrefs);
                                                    // リンク先をコピー後のタイマーに付け替え
                                                    for (TimerWidget timer : toTimers) {
                                                        if (timer.params.linkMode == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
                                                            String linkedId = timer.params.linkedTimerId;
                                                            if (linkedId != null) {
                                                                String newId = idMap.get(linkedId);
                                                                if (newId != null) {
                                                                    timer.setLinkMode(MultiTimerBase.TimerNavigation.SELECT_TIMER, newId);
                                                                    timer.saveDataToPrefs(activity.timerPrefs, false, false);
                                                                    continue;
                                                                }
                                                                if (activity.findTimer(linkedId) != null) {
                                                                    continue;
                                                                }
                                                            }
                                                            timer.setLinkMode(MultiTimerBase.TimerNavigation.NONE, null);
                                                            timer.params.linkedTimerId = null;
                                                            timer.saveDataToPrefs(activity.timerPrefs, false, false);
                                                        }
                                                    }
                                                }
                                                activity.isBatchUpdating = false;
                                                // Group views are refreshed unless groupBarLocation
                                                // is 1.
                                                if (activity.groupBarLocation != 1) {
                                                    activity.updateGroupViews();
                                                }
                                                // Both names are inserted at index 0, so the history
                                                // begins with the new group followed by the source
                                                // group.
                                                activity.groupHistory.add(0, orgGroup);
                                                activity.groupHistory.add(0, group);
                                                activity.saveGroupHistory();
                                                done = true;
                                            }
                                        }
                                    }
                                } else {
                                    // グループ名変更
                                    if (activity.groupNames != null && orgGroup != null) {
                                        if (TimerLog.isEnabled()) {
                                            TimerLog.log("main", "changeTimerGroupName() - orgGroup=" + orgGroup + ", newName=" + group);
                                        }
                                        if (!orgGroup.equals(group)) {
                                            int index = activity.groupNames.indexOf(orgGroup);
                                            if (index >= 0 && !activity.groupNames.contains(group)) {
                                                ConcurrentHashMap<String, TimerGroup> groups = activity.registry.groups;
                                                TimerGroup timerGroup = groups.remove(orgGroup);
                                                if (timerGroup != null) {
                                                    SharedPreferences.Editor editor = timerGroup.app.statePrefs.edit();
                                                    // For a loaded group, each timer object is updated
                                                    // and saved. For a group not yet loaded, the stored
                                                    // group key is rewritten for every timer id read
                                                    // from the state preferences, so timers not in
                                                    // memory also move.
                                                    if (timerGroup.isLoaded()) {
                                                        for (TimerWidget timer : timerGroup.timers) {
                                                            timer.setGroupAndSave(editor, group);
                                                        }
                                                        MultiTimerBase.commitEditor(editor);
                                                        timerGroup.group = group;
                                                    } else {
                                                        List<String> timerIds = MultiTimerBase.getGroupTimerIds(timerGroup.app.statePrefs, timerGroup.group);
                                                        if (timerIds != null) {
                                                            for (String timerId : timerIds) {
                                                                editor.putString(TimerWidget.PrefKeys.buildKey("G-", timerId), group);
                                                            }
                                                            MultiTimerBase.commitEditor(editor);
                                                            timerGroup.group = group;
                                                        }
                                                    }
                                                    groups.put(group, timerGroup);
                                                }
                                                // Replaces the name at the same index, so the group
                                                // keeps its position in the list and in the saved
                                                // order.
                                                activity.groupNames.remove(index);
                                                activity.groupNames.add(index, group);
                                                activity.saveGroupNames(activity.groupNames, activity.timerPrefs);
                                                // Any value stored under the old group's key is
                                                // moved to the new key in the same editor.
                                                String orgKey = MultiTimerBase.groupPrefKey(orgGroup);
                                                String value = activity.timerPrefs.getString(orgKey, null);
                                                SharedPreferences.Editor editor = activity.timerPrefs.edit();
                                                if (value != null) {
                                                    editor.remove(orgKey);
                                                    editor.putString(MultiTimerBase.groupPrefKey(group), value);
                                                }
                                                // If the renamed group is the current one, the app
                                                // and the stored CUR_GNAME both switch to the new
                                                // name, and that editor is committed next.
                                                if (activity.app.getCurrentGroupName() != null && activity.app.getCurrentGroupName().equals(orgGroup)) {
                                                    activity.app.setCurrentGroupName(group);
                                                    editor.putString("CUR_GNAME", group);
                                                    activity.onCurrentGroupChanged();
                                                }
                                                MultiTimerBase.commitEditor(editor);
                                                // Tells Android backup that data changed, only when
                                                // backup is enabled.
                                                if (activity.backupEnabled) {
                                                    BackupManager.dataChanged(activity.getPackageName());
                                                }
                                                if (activity.groupBarLocation != 1) {
                                                    activity.updateGroupViews();
                                                }
                                                done = true;
                                            }
                                        }
                                    }
                                }
                                // Only a completed copy or rename changes the list. A copy appends
                                // a row and restyles the menus; a rename edits the row's title in
                                // place, keeping its position and menu.
                                if (done) {
                                    if (copyMode) {
                                        TimerListAdapter adapter = (TimerListAdapter) groupList.getAdapter();
                                        ItemListAdapter.ListItem item = new ItemListAdapter.ListItem(group, null, null);
                                        adapter.items.add(item);
                                        adapter.notifyDataSetChanged();

                                        updateItemStyles();
                                    } else {
                                        editingGroup.title = group;
                                        groupList.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (groupNameInput.hasFocus()) {
                                InputMethodManager imm = (InputMethodManager) groupNameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    })
                    .create();
        }

        // The input is prefilled by mode: a rename shows the current name with the cursor at its
        // end, while a copy or a create starts empty.
        if (editingGroup != null) {
            if (!copy) {
                groupNameInput.setText(editingGroup.title);
                groupNameInput.setSelection(editingGroup.title.length());
                groupNameDialog.setTitle(R.string.change_group_name_dialog_title);
            } else {
                groupNameInput.setText(null);
                groupNameDialog.setTitle(R.string.copy_timer_group);
            }
        } else {
            groupNameInput.setText(null);
            groupNameDialog.setTitle(R.string.create_new_timer_group);
        }

        groupNameDialog.show();
    }

    @Override
    public void show() {
        // Selects the app's current group before showing, so confirm reports that group unless the
        // user picks another one.
        selectGroup(app.getCurrentGroupName());
        super.show();
    }

    /**
     * Gives the adapter's chosen-row callback a reference back to this dialog.
     */
    public static final class GroupChosenCallback implements ItemListAdapter.ItemChosenCallback {
        public final TimerGroupDialog dialog;

        public GroupChosenCallback(TimerGroupDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * グループ選択用リスナー
     */
    public interface GroupSelectionCallback {
        /**
         * グループを選択したときに呼び出される
         *
         * @param gd 呼び出し元のTimerGroupDialog
         * @param group 選択したグループ名
         */
        void onSelect(TimerGroupDialog gd, String group);

        /**
         * 選択をキャンセルしたときに呼び出される
         */
        void onCancel();
    }
}
