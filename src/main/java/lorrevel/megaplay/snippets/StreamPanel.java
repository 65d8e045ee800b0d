/*
 * Drives a live-TV browser panel with three linked lists: categories, the streams of the chosen
 * category, and the programme guide (EPG) of the chosen stream. Choosing a category loads its
 * streams through backend.getStreams in a ResultTask, and opening a stream fetches one archive day
 * of guide data through backend.getEpg. The stream list tag and selectedStreamId are checked when
 * each task finishes, so results for a selection the user has already left are dropped. The owner
 * sets favorites, deferred ids, parental control and the restore stream, then calls sortCategories
 * and restoreState to rebuild the category list and reselect the previous stream.
 */
package lorrevel.megaplay.snippets;

import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.ImageLoader;
import lorrevel.megaplay.CategoryAdapter;
import lorrevel.megaplay.EpgAdapter;
import lorrevel.megaplay.ImageDownloadTask;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.PlayerUtils;
import lorrevel.megaplay.StreamListAdapter;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.ContentStore.SortOrder;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.BasePanel;
import lorrevel.megatv.R;


public class StreamPanel extends BasePanel {
    /**
     * Stream to reselect in restoreSelection; while null, restoreSelection goes straight to its
     * callback.
     */
    private LiveChannel restoreStream;
    /**
     * Last category handled by selectCategory; choosing one with the same id again does nothing,
     * so code that needs a reload sets this to null first.
     */
    private Category selectedCategory;
    /**
     * Must be set through setParentalControl before the unlock button is pressed, because
     * onUnlockParental calls it directly.
     */
    private ParentalControl parentalControl;
    /**
     * Checked both before and after an EPG fetch, so guide data for a channel that is no longer
     * selected is never shown.
     */
    private String selectedStreamId = null;
    private LiveChannel selectedStream = null;

    /**
     * Replaced by sortCategories; categoriesPending then tells refreshCategoryAdapter to build a
     * new adapter from it.
     */
    List<Category> categories = new ArrayList<>();
    boolean categoriesPending = true;
    SortOrder sortMode = SortOrder.ByNum;
    /**
     * Set only after the parental code is verified, and cleared whenever a non-adult category is
     * selected, so leaving the adult category locks it again.
     */
    boolean parentalUnlocked = false;
    /**
     * Linked sets keep insertion order, and sortCategories uses that order for the favorite and
     * deferred blocks.
     */
    private Set<String> favoriteIds = new LinkedHashSet<>();
    private Set<String> deferredIds = new LinkedHashSet<>();
    /**
     * Compared by reference in showEpgDetails so the channel name and icon reload only when the
     * channel changes.
     */
    private Channel lastEpgChannel = null;

    /**
     * Seven day buttons: index 0 is today and index i is i days back, matching the offset in
     * setDayLabel and the dayIndex sent to backend.getEpg.
     */
    private int[] epgDayButtonIds = new int[] { R.id.epgDayButton0, R.id.epgDayButton1, R.id.epgDayButton2, R.id.epgDayButton3, R.id.epgDayButton4, R.id.epgDayButton5,
            R.id.epgDayButton6 };

    private final ListView streamList;
    private final ListView epgList;
    private final ListView categoriesList;
    private final Button unlockButton;
    private final View parentalPanel, normalPanel;


    private final ResultCallback<EpgEntry> epgClickListener;

    public StreamPanel(MainActivity activity, final ResultCallback<LiveChannel> channelCallback, final ResultCallback<EpgEntry> epgCallback) {
        super(activity);

        // Hides the panel before forwarding, so whatever epgCallback starts is not covered by this
        // panel.
        this.epgClickListener = new ResultCallback<EpgEntry>() {
            @Override
            public void onResult(EpgEntry entry) {
                hide();
                epgCallback.onResult(entry);
            }
        };

        streamList = (ListView) findView(R.id.streamList);
        epgList = (ListView) findView(R.id.streamEPGList);
        categoriesList = (ListView) findView(R.id.categoriesList);

        // D-pad selection and clicks both go to selectCategory; if both fire for one row, the
        // repeated id returns early there.
        categoriesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Category c = (Category) parent.getItemAtPosition(position);
                selectCategory(c, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category c = (Category) parent.getItemAtPosition(position);
                selectCategory(c, null);
            }
        });

        // On gaining focus every row gets the plain background. On losing focus the selected row
        // keeps the highlight, so the active category stays marked while focus is in the stream
        // list.
        categoriesList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final View selectedView = hasFocus ? null : categoriesList.getSelectedView();
                highlightCategory(selectedView);
            }
        });

        // Moving through streams only records the selection. A click plays the stream through
        // channelCallback, and a long click opens its EPG.
        streamList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LiveChannel c = (LiveChannel) parent.getItemAtPosition(position);
                onStreamSelected(c);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        streamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hide();
                LiveChannel c = (LiveChannel) parent.getItemAtPosition(position);
                channelCallback.onResult(c);
            }
        });

        streamList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LiveChannel c = (LiveChannel) parent.getItemAtPosition(position);
                openStream(c);
                return true;
            }
        });

        // Follows the D-pad cursor in the guide, showing details for the current stream and the
        // entry under the cursor.
        epgList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EpgEntry e = (EpgEntry) parent.getItemAtPosition(position);
                showEpgDetails(selectedStream, e);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A tap in touch mode only shows details; with a D-pad, clicking an entry hides the panel
        // and hands it to epgCallback.
        epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final EpgEntry epg = (EpgEntry) parent.getItemAtPosition(position);
                if (MainActivity.touchMode) {
                    showEpgDetails(selectedStream, epg);
                } else {
                    epgClickListener.onResult(epg);
                }
            }
        });

        // Only playable entries are handed on; returning false for the rest leaves the long press
        // unconsumed.
        epgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EpgEntry epg = (EpgEntry) parent.getItemAtPosition(position);
                if (epg.isPlayable()) {
                    epgClickListener.onResult(epg);
                    return true;
                }
                return false;
            }
        });

        unlockButton = (Button) findView(R.id.btnUnlockParentalCategory);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onUnlockParental();
            }
        });

        parentalPanel = findView(R.id.channelSelectionPanelParental);
        normalPanel = findView(R.id.channelSelectionPanelNormal);

        bindDayButtons();
    }


    /**
     * With no channel or an empty or null list, a single placeholder entry carrying the no-data
     * text and no click callback is shown. Otherwise the cursor goes to the current entry; the
     * loop does not stop, so the last current one wins. For entries [A, B current, C], row 1 is
     * selected and B becomes the detail entry.
     */
    private void setEpgItems(LiveChannel c, List<EpgEntry> entries) {
        EpgEntry selected = null;
        if (c != null && entries != null && entries.size() > 0) {
            EpgAdapter ad = new EpgAdapter(activity, c, entries, epgClickListener);
            epgList.setAdapter(ad);
            selected = entries.get(0);

            for (int i = 0; i < entries.size(); i++) {
                EpgEntry e = entries.get(i);
                if (e.isCurrent()) {
                    epgList.setSelection(i);
                    selected = e;
                }
            }
        } else {
            EpgEntry defaultEntry = new EpgEntry();
            defaultEntry.setTitle(getString(R.string.no_epg_data));
            List<EpgEntry> epg = new ArrayList<>();
            epg.add(defaultEntry);
            EpgAdapter ad = new EpgAdapter(activity, c, epg, null);
            epgList.setAdapter(ad);
        }
        // Touch mode has no cursor to fire selection events, so details are filled here; in the
        // placeholder case selected is null and the fields are cleared.
        if (MainActivity.touchMode)
            showEpgDetails(selectedStream, selected);
    }

    private void showEpgDetails(Channel c, EpgEntry e) {
        TextView statusBarTitle = (TextView) findView(R.id.streamEPGName);
        TextView epgTitle = (TextView) findView(R.id.streamEPGTitle);
        TextView epgTimes = (TextView) findView(R.id.streamEPGTimes);
        TextView description = (TextView) findView(R.id.streamEPGDescription);
        ImageView image = (ImageView) findView(R.id.streamEPGIcon);

        // A negative bottom padding equal to the font descent moves the times text down so its
        // baseline sits at the view's bottom edge.
        epgTimes.setPadding(0, 0, 0, -(int) epgTimes.getPaint().descent());

        // A null channel leaves the previous header and icon in place.
        if (c != lastEpgChannel && c != null) {
            lastEpgChannel = c;
            statusBarTitle.setText(c.getName());

            // Cancels any pending load for this ImageView and clears the old bitmap, so the
            // previous channel's icon cannot show under the new name.
            ImageLoader.cancelPending(image);
            image.setImageBitmap(null);
            new ImageDownloadTask(activity, image, c.getIconUrl(),
                    120, 120).execute();

            activity.setDefaultImage(image, MainActivity.ImageKind.StreamIcon, MainActivity.ImageKind.StreamIcon);
        }

        // fill the EPG details, or clear them when there is no entry
        if (e == null || e.getStartTime() == 0) {
            // A start time of zero is handled the same as a missing entry.
            epgTitle.setText("");
            epgTimes.setText("");
            description.setText("");
        } else {
            String epgTitleText = e.getTitle();
            String epgRange = PlayerUtils.formatTimePeriod(
                    activity, e);

            String epgDescription = formatDescription(e.getDescription());

            epgTitle.setText(epgTitleText);
            epgTimes.setText(epgRange);
            description.setText(epgDescription);
        }
    }

    /**
     * Null becomes empty and the text is trimmed. Only text longer than two characters gets its
     * first letter upper-cased, so "ab" stays "ab" and "abc" becomes "Abc". Locale.US keeps that
     * case change independent of the device language. Text still empty gets the no-info string.
     */
    private String formatDescription(String aux) {
        String description;
        description = aux == null ? "" : aux;

        // ensure description is OK
        description = description.trim();
        if (description.length() > 2) {
            description = description.substring(0, 1).toUpperCase(Locale.US)
                    + description.substring(1);
        }
        if (description.isEmpty())
            description = getString(R.string.no_epg_info);
        return description;
    }

    private void loadEpgForDay(final LiveChannel c, final int dayIndex, final boolean autofocus) {
        // paint selected button
        for (int i = 0; i < epgDayButtonIds.length; i++) {
            // Marks the chosen day at once, before the data arrives.
            findView(epgDayButtonIds[i]).setSelected(i == dayIndex);
        }
        // recover information
        new ResultTask<List<EpgEntry>>() {
            @Override
            public void onSuccess(List<EpgEntry> result) {
                // The user may have moved to another stream while the fetch ran; those results are
                // discarded.
                if (!c.getId().equals(selectedStreamId))
                    return;

                // A null result means the background step skipped the fetch because the stream had
                // already changed.
                if (result == null)
                    return;

                setEpgItems(c, result);
                ListView epgList = (ListView) findView(R.id.streamEPGList);

                // Shows the guide in place of the channel list, and moves focus into it only when
                // autofocus is set.
                if (epgList.getCount() > 0) {
                    showEpgPanel(true);
                    if (autofocus)
                        epgList.requestFocus();
                } else
                    showEpgPanel(false);
            }

            @Override
            public List<EpgEntry> runInBackground() throws Exception {
                // skip if the channel is no longer the selected one
                if (!c.getId().equals(selectedStreamId))
                    return null;

                // dayIndex is the number of days back, 0 being today.
                return backend.getEpg(c, dayIndex);
            }
        }.execute();
    }

    private void loadStreams(final Category category, final ActionCallback callback) {
        // The tag records which category the list should show. onSuccess compares it to drop
        // results that arrive after another category was chosen.
        streamList.setTag(category.getId());
        // Clears the old category's streams at once, so they are not shown while the new list
        // loads.
        streamList.setAdapter(null);

        new ResultTask<List<LiveChannel>>() {
            @Override
            public List<LiveChannel> runInBackground() throws Exception {
                return backend.getStreams(category, sortMode);
            }

            @Override
            public void onSuccess(final List<LiveChannel> channels) {
                final String plainId = category.getId();

                // a different category was selected meanwhile
                if (!streamList.getTag().equals(plainId)) {
                    return;
                }

                // Event categories get a different list title from channel categories.
                int titleId = ContentStore.isEventCategory(plainId) ? R.string.event_list_title : R.string.channel_list_title;
                final String title = getString(titleId);
                ((TextView) findView(R.id.channelListTitle)).setText(title);

                final StreamListAdapter adapter = new StreamListAdapter(activity, channels,
                        R.layout.stream_item, R.layout.stream_item_event);

                streamList.setAdapter(adapter);

                // Runs only after the new adapter is in place, so restoreSelection's callback can
                // search the freshly loaded streams.
                if (callback != null)
                    callback.onPositive();
            }
        }.execute();
    }

    /**
     * Records the stream as selected, builds the day buttons for its archive depth and loads
     * today's guide. Focus moves into the guide unless the channel reports skipsEpgFocus.
     */
    private void openStream(LiveChannel c) {
        selectedStreamId = c.getId();
        selectedStream = c;

        updateDaySelector(c);
        loadEpgForDay(c, 0, !c.skipsEpgFocus());
    }

    /**
     * Gives highlightedView the selected background and every other visible row the plain one;
     * null resets all rows. Only the current child views are visited, so rows scrolled off screen
     * are untouched.
     */
    private void highlightCategory(View highlightedView) {
        int selected, unselected;
        // The selected drawable depends on whether the device runs an API level above KitKat; the
        // plain one depends on touch mode.
        selected = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? R.drawable.categories_list_selector_selected : R.drawable.categories_list_selector_selected_z;
        unselected = MainActivity.touchMode ? R.drawable.categories_list_selector_touch : R.drawable.categories_list_selector;
        for (int i = 0; i < categoriesList.getChildCount(); i++) {
            View archChild = categoriesList.getChildAt(i);
            TextView txtName = (TextView) archChild.findViewById(R.id.txtCategoryName);
            if (archChild == highlightedView) {
                archChild.setBackgroundResource(selected);
            } else {
                archChild.setBackgroundResource(unselected);
            }
        }
    }

    /**
     * Waits 100 ms for the list to lay out its rows. If no row is selected yet, it calls itself
     * again every 1000 ms until one is, resetting all rows to plain on each pass.
     */
    private void scheduleHighlight() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final View selectedView = categoriesList.getSelectedView();
                if (selectedView == null) {
                    categoriesList.postDelayed(this, 1000);
                }
                highlightCategory(selectedView);
            }
        };
        categoriesList.postDelayed(r, 100);
    }

    /**
     * Zero archive days hides the whole day selector. Otherwise button i is shown when i is at
     * most the archive depth: a depth of 2 shows buttons 0 to 2, and any depth of 6 or more shows
     * all seven.
     */
    private void updateDaySelector(LiveChannel c) {
        if (c.getArchiveDays() == 0) {
            findView(R.id.epgDaySelector).setVisibility(View.GONE);
            findView(R.id.epgDaySelectorSeparator).setVisibility(View.GONE);
        } else {
            findView(R.id.epgDaySelector).setVisibility(View.VISIBLE);
            findView(R.id.epgDaySelectorSeparator).setVisibility(View.VISIBLE);

            for (int i = 0; i < epgDayButtonIds.length; i++) {
                TextView wd = (TextView) findView(epgDayButtonIds[i]);
                setDayLabel(wd, i);

                boolean visible = i <= c.getArchiveDays();
                wd.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Button 0 (today) takes focus as the selector is rebuilt.
                if (i == 0)
                    wd.requestFocus();
            }
        }
    }

    /**
     * Always leaves the guide view first. The same id ends early but still runs the callback, so
     * restoreSelection goes on without a reload.
     */
    private void selectCategory(final Category category, final ActionCallback callback) {
        showEpgPanel(false);

        if (selectedCategory != null && selectedCategory.getId().equals(category.getId())) {
            if (callback != null)
                callback.onPositive();
            return;
        }

        selectedCategory = category;
        // Only the category with ContentStore.adultCategoryId counts as parental.
        boolean parental = category.getId().equals(ContentStore.adultCategoryId);

        // locked parental category: show the unlock panel instead of the streams
        if (parental && !parentalUnlocked) {
            parentalPanel.setVisibility(View.VISIBLE);
            normalPanel.setVisibility(View.GONE);
            streamList.setAdapter(null);
            // Setting the tag makes any stream load still running for the previous category fail
            // its tag check. The callback is not run on this path.
            streamList.setTag(category.getId());
        } else {
            parentalPanel.setVisibility(View.GONE);
            normalPanel.setVisibility(View.VISIBLE);
            // Moving to any non-adult category locks the adult one again.
            if (!parental)
                clearParentalUnlock();

            loadStreams(category, callback);
        }
    }

    /**
     * Refills the set in place, so the field keeps the same object; a null list leaves it empty.
     */
    private void replaceSet(Set<String> target, List<String> ids) {
        target.clear();
        if (ids == null)
            return;
        target.addAll(ids);
    }

    /**
     * Button 0 keeps its layout text. For other offsets, the label is the weekday of that many
     * days ago, cut to three letters and capitalized, with the day of the month on a second line.
     * Both follow the default locale.
     */
    private void setDayLabel(TextView wd, int offset) {
        if (offset == 0)
            return;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -offset);
        SimpleDateFormat sdf = new SimpleDateFormat("EE");
        SimpleDateFormat sdfn = new SimpleDateFormat("d");
        String wdt = sdf.format(cal.getTime());
        String wnt = sdfn.format(cal.getTime());

        String dt = wdt.substring(0, Math.min(3, wdt.length()));
        wd.setText(PlayerUtils.capitalize(dt) + "\n" + wnt);
    }

    /**
     * The guide panel and the channel list panel are never shown together; the arrow icon points
     * toward the one that is hidden.
     */
    private void showEpgPanel(boolean show) {
        findView(R.id.epgPanel).setVisibility(show ? View.VISIBLE : View.GONE);
        findView(R.id.channelListPanel).setVisibility(show ? View.GONE : View.VISIBLE);
        updateShowEpgIcon(show);
    }

    private void updateShowEpgIcon(boolean show) {
        ((ImageView) findView(R.id.imgShowEPG)).
                setImageResource(show ? R.drawable.ic_keyboard_arrow_left_white_36dp :
                        R.drawable.ic_keyboard_arrow_right_white_36dp);
    }

    /**
     * Only in touch mode does the description scroll by dragging; with a D-pad it stays static.
     */
    private void setupDescriptionScroll() {
        if (!MainActivity.touchMode)
            return;
        TextView epgDescription = (TextView) findView(R.id.streamEPGDescription);

        epgDescription.setMovementMethod(new ScrollingMovementMethod());
        epgDescription.setVerticalScrollBarEnabled(true);
    }

    /**
     * Each listener captures its own day index and loads that day for the stream selected at click
     * time, without moving focus.
     */
    private void bindDayButtons() {
        for (int i = 0; i < epgDayButtonIds.length; i++) {
            final int dayIndex = i;
            findView(epgDayButtonIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEpgForDay(selectedStream, dayIndex, false);
                }
            });
        }
    }

    /**
     * Rebuilds only when sortCategories has marked the list pending, so repeated restoreState
     * calls keep the current adapter and its selection.
     */
    public void refreshCategoryAdapter() {
        if (!categoriesPending)
            return;
        CategoryAdapter ca = new CategoryAdapter(activity, categories);
        categoriesList.setAdapter(ca);
        categoriesPending = false;
    }

    /**
     * Back first closes the guide view, then hides the panel; false tells the caller that nothing
     * here used the key.
     */
    public boolean handleBack() {
        if (findView(R.id.epgPanel).getVisibility() == View.VISIBLE) {
            showEpgPanel(false);
            return true;
        }

        if (isShowing()) {
            hide();
            return true;
        }

        return false;
    }

    /**
     * When the focused list's cursor is on its last row, it jumps to the first row.
     */
    public void wrapSelectionForward() {
        View focused = activity.getCurrentFocus();
        if (focused instanceof ListView) {
            ListView lv = (ListView) focused;
            int max = lv.getCount() - 1;
            if (lv.getSelectedItemPosition() == max)
                lv.setSelection(0);
        }
    }

    /**
     * Left goes from streams or the unlock button to the categories. From the guide it goes to the
     * day buttons if they are shown, or else back to the stream list with the guide closed. From a
     * day button it goes back to the stream list.
     */
    public void moveFocusLeft() {
        int viewId = activity.getCurrentFocus().getId();
        if (viewId == R.id.streamList || viewId == R.id.btnUnlockParentalCategory) {
            categoriesList.requestFocus();
            return;
        }
        if (viewId == R.id.streamEPGList) {
            if (findView(R.id.epgDaySelector).getVisibility() == View.GONE) {
                streamList.requestFocus();
                showEpgPanel(false);
            } else
                findView(R.id.epgDayButton0).requestFocus();

            return;
        }

        if (isDayButton(viewId)) {
            streamList.requestFocus();
            showEpgPanel(false);
        }
    }

    /**
     * Right goes from the categories to the unlock button when the parental panel is shown, or
     * else to the stream list. From a selected stream it opens the guide, and from a day button it
     * goes into the guide list.
     */
    public void moveFocusRight() {
        int viewId = activity.getCurrentFocus().getId();
        if (viewId == R.id.categoriesList) {
            if (parentalPanel.getVisibility() == View.VISIBLE)
                unlockButton.requestFocus();
            else
                streamList.requestFocus();
        } else if (viewId == R.id.streamList && selectedStream != null) {
            openStream(selectedStream);

        } else if (isDayButton(viewId)) {
            findView(R.id.streamEPGList).requestFocus();
        }
    }

    /**
     * When the focused list's cursor is on its first row, it jumps to the last row.
     */
    public void wrapSelectionBackward() {
        View focused = activity.getCurrentFocus();
        if (focused instanceof ListView) {
            ListView lv = (ListView) focused;
            int max = lv.getCount() - 1;
            if (lv.getSelectedItemPosition() == 0)
                lv.setSelection(max);
        }
    }

    /**
     * Null clears the selection and puts the no-data placeholder in the guide. A real stream is
     * only recorded; its guide loads later through openStream.
     */
    protected void onStreamSelected(LiveChannel result) {
        if (result == null) {
            selectedStreamId = null;
            selectedStream = null;
            setEpgItems(result, null);
            return;
        }

        selectedStream = result;
        selectedStreamId = result.getId();
    }

    /**
     * The category adapter must be rebuilt before restoreSelection, which searches
     * categoriesList's adapter. The callback then shows the stream list, makes the panel visible
     * and focuses the streams, or the panel when the list is empty.
     */
    public void restoreState() {
        setupDescriptionScroll();
        refreshCategoryAdapter();

        restoreSelection(new ActionCallback() {
            @Override
            public void onPositive() {
                showEpgPanel(false);
                getPanelView().setVisibility(View.VISIBLE);
                scheduleHighlight();
                if (streamList.getCount() > 0) {
                    streamList.requestFocus();
                } else
                    getPanelView().requestFocus();
            }
        });
    }

    /**
     * Keeps the category that was locked. After the code is verified, selectedCategory is set to
     * null so selectCategory does not end early on the same id, and the category reloads unlocked.
     */
    protected void onUnlockParental() {
        final Category previous = selectedCategory;

        parentalControl.verifyCode(new ActionCallback() {
            @Override
            public void onPositive() {
                selectedCategory = null;
                parentalUnlocked = true;
                parentalControl.allowNextChange();
                selectCategory(previous, null);
            }
        });
    }

    /**
     * Builds the order: pinned categories in input order, then favorites in favoriteIds order,
     * then the rest in input order, then deferred ones in deferredIds order. For input [A pinned,
     * B, C, D] with favorites {D} and deferred {B}, the result is [A, D, C, B].
     */
    public void sortCategories(List<Category> result) {
        List<Category> ordcat = new ArrayList<>();
        List<Category> favs = new ArrayList<>();
        List<Category> bottom = new ArrayList<>();
        List<Category> regular = new ArrayList<>();
        List<Category> top = new ArrayList<>();

        for (Category cat : result) {
            if (cat.isPinned())
                top.add(cat);
        }

        // Ids with no matching category add nothing; pinned categories stay only in the top block.
        for (String fav : favoriteIds) {
            for (Category cat : result) {
                if (cat.getId().equals(fav) && !cat.isPinned())
                    favs.add(cat); // en edad podriamos mantener el orden original
            }
        }

        // A category that is both favorite and deferred stays in the favorites block.
        for (String bt : deferredIds) {
            for (Category cat : result) {
                if (cat.getId().equals(bt) && !cat.isPinned() && !favoriteIds.contains(bt))
                    bottom.add(cat); // en edad podriamos mantener el orden original
            }
        }

        for (Category c : result) {
            String id = c.getId();
            if (!favoriteIds.contains(id) && !deferredIds.contains(id) && !c.isPinned())
                regular.add(c);
        }

        ordcat.addAll(top);
        ordcat.addAll(favs);
        ordcat.addAll(regular);
        ordcat.addAll(bottom);

        // Resets the selection and marks the list pending, so the next refreshCategoryAdapter
        // builds a new adapter and the next category choice reloads.
        categories = ordcat;
        selectedCategory = null;
        categoriesPending = true;
    }

    /**
     * Selects the category named by restoreStream's category id, and once its streams are loaded
     * moves the stream cursor to restoreStream's id. If no category matches, nothing is selected
     * and the callback does not run.
     */
    public void restoreSelection(final ActionCallback callback) {
        if (restoreStream == null) {
            callback.onPositive();
            return;
        }

        final ActionCallback select = new ActionCallback() {
            @Override
            public void onPositive() {
                String cid = restoreStream.getId();

                Adapter streamAdapter = streamList.getAdapter();

                // If the stream is no longer in the list, the cursor stays where it is and the
                // callback still runs.
                for (int i = 0; streamAdapter != null && i < streamAdapter.getCount(); i++) {
                    Channel c = (Channel) streamAdapter.getItem(i);
                    if (c.getId().equals(cid)) {
                        streamList.setSelection(i);
                        break;
                    }
                }

                callback.onPositive();
            }
        };

        String restoreCategoryId = restoreStream.getCategoryId();

        Adapter catAdapter = categoriesList.getAdapter();

        for (int i = 0; i < catAdapter.getCount(); i++) {
            Category cat = (Category) catAdapter.getItem(i);
            if (cat.getId().equals(restoreCategoryId)) {
                categoriesList.setSelection(i);
                selectCategory(cat, select);
                break;
            }
        }
    }

    /**
     * True when the id belongs to any of the seven day buttons.
     */
    private boolean isDayButton(int id) {
        for (int i : epgDayButtonIds) {
            if (i == id)
                return true;
        }
        return false;
    }

    public ContentStore.SortOrder getSortMode() {
        return sortMode;
    }

    @Override
    public View getPanelView() {
        return findView(R.id.streamListPanel);
    }

    public void setSortMode(SortOrder sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Favorite order set here becomes the order of the favorites block at the next sortCategories.
     */
    public void setFavoriteIds(List<String> favoriteIds) {
        replaceSet(this.favoriteIds, favoriteIds);
    }

    /**
     * Deferred categories sink to the end at the next sortCategories.
     */
    public void setDeferredIds(List<String> ids) {
        replaceSet(deferredIds, ids);
    }

    public void clearParentalUnlock() {
        parentalUnlocked = false;
    }

    /**
     * Needed before the unlock button can work.
     */
    public void setParentalControl(ParentalControl parentalControl) {
        this.parentalControl = parentalControl;
    }

    public void setRestoreStream(LiveChannel restoreStream) {
        this.restoreStream = restoreStream;
    }
}
