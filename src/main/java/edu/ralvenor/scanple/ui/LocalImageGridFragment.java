/*
 * Shows the scans saved on the device in a grid with sticky section headers, with an image view
 * and a document view, and lets the user open, select, share, merge, favorite or delete them.
 * Loading is a chain of handler messages: start() posts a start message, the handler runs the
 * image lookup on a new thread, image success queues the document lookup, and document success
 * builds the adapter and fills the list from the data source through setViewMode. Every list
 * passes through the shared static mLocalFile. Selection lives in each ScanpleFile's check state
 * plus the adapter's merge list, and both are cleared when the contextual action mode ends. Taps,
 * long presses and header taps behave differently while isActionMode is set, and the bottom
 * image/document bar slides away on scroll and while an action mode is open.
 */
package edu.ralvenor.scanple.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import avision.com.miscan.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.Utils;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LocalImageGridFragment
 * <p/>
 * Render local image contents in GridView.
 */
public class LocalImageGridFragment extends SherlockFragment implements StickyGridHeadersGridView.OnHeaderClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, SaveFileDialog.EditTimeDialogListener, View.OnDragListener {

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on REQUEST_DETAIL and
     * on the literal 1 used for the Wi-Fi picker, so a settings result only reaches the shared
     * updateAdapter call at its end.
     */
    public static final int REQUEST_SCANPLE_SETTINGS = 88;
    public static final int REQUEST_DETAIL = 89;

    /**
     * Load status carried in Message.arg1, which the handler switches on; the WHAT_ values below
     * travel in arg2 and say whether the image or the document lookup produced the message.
     */
    public static final int STATUS_START = 100;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_ERROR = 400;

    /**
     * Which lookup a message concerns. Image success queues the document start, so the two lookups
     * always run in that order.
     */
    public static final int WHAT_GET_IMAGE = 105;
    public static final int WHAT_GET_DOCUMENT = 106;

    /**
     * Display modes for showErrorCrouton and showInfoCrouton: INFINITE keeps the crouton until it
     * is tapped, NORMAL uses the library's default duration.
     */
    public static final int CROUTON_INFINITE = 0;
    public static final int CROUTON_NORMAL = 1;
    private int mHeaderCount;


    /**
     * No-op Callbacks implementation whose onItemSelected ignores the id it receives.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int id) {
        }
    };
    private Context context;

    /**
     * Current grid contents. The field is static, so every instance of this fragment reads and
     * replaces the same list. Null means no image lookup has finished since the last start(), and
     * the menu actions and the Wi-Fi result check for that.
     */
    public static ArrayList<ScanpleFile> mLocalFile;
    private Activity activity;
    private Menu mMenu;
    private boolean crouton_active_flag = true;
    private ImageFetcher mImageFetcher;
    private GridView mGridView;
    private ImageView loading;
    private ScanpleGridAdapter mAdapter;

    private Button mImage;
    private Button mDocument;
    private LinearLayout button_mode;
    private Crouton crouton;
    private int mImageThumbSize;
    private int mImageThumbSpacing;

    /**
     * TAB_MODE comes from the "mode" argument, or -1 without arguments. A value of 1 lists every
     * saved file and lets delete remove files from storage; any other value lists favorites only.
     * VIEW_MODE is 0 for images and 1 for documents.
     */
    private int TAB_MODE;
    private int VIEW_MODE = 0;
    /**
     * isActionMode mirrors whether the contextual action mode is open and switches how clicks
     * behave. isFirstLoad lets the handler's grid height correction run once per fragment
     * instance.
     */
    private boolean isFileEmpty, isActionMode, isAllSelected = false, isFirstLoad = true;
    /**
     * Per-header selection toggles indexed by header id. The array is null until updateAdapter
     * first sizes it to the adapter's header count, and it is recreated with all entries false on
     * every updateAdapter call.
     */
    private boolean[] isSectionSelected;
    private GestureDetector gesture;
    private ActionMode mMode;
    private FileDataSource datasource;

    /**
     * Puts the tab mode in the arguments bundle, which onCreate reads back into TAB_MODE.
     */
    static LocalImageGridFragment newInstance(int mode) {
        LocalImageGridFragment f = new LocalImageGridFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a StartUpActivity, because the cast throws for any other activity; the
        // image fetcher is taken from it the same way.
        datasource = ((StartUpActivity) getSherlockActivity()).getDataSource();
        isActionMode = false;
        isFirstLoad = true;
        // Runs before start() and before onCreateView, because findViews and the crouton helpers
        // use the activity and context it stores.
        setUpMemoryCache();
        TAB_MODE = getArguments() != null ? getArguments().getInt("mode") : -1;
        // Start a new thread to get file contents from device.
        start();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * This callback method be used when using Sticky Header.
     */

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, final long id) {
        // Item positions of the tapped section; the loops below treat range[0] as the first
        // position and range[1] as one past the last. For example, a section holding positions 4,
        // 5 and 6 is walked as 4 up to but not including 7.
        final int[] range = mAdapter.getSectionItemPositionRagne((int) id);

        Log.d("HG", "aaaaaaaaaaonHeaderClickaaaaaaaaaaaaaa");

        // Outside an action mode a header tap offers section-wide actions; inside one it toggles
        // selection of the whole section.
        if (!isActionMode) {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setTitle(getString(R.string.header_click_title));

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
            arrayAdapter.add(getString(R.string.merge_to_pdf));
            arrayAdapter.add(getString(R.string.share));

            builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Every item of the section is checked before either action runs, so the share
                    // list below is built from these check states.
                    for (int i = range[0]; i < range[1]; i++)
                        mLocalFile.get(i).setCheckState(true);


                    switch (which) {

                        // The section's positions seed the merge list. Merge mode is switched on
                        // before startActionMode because onCreateActionMode reads getMergeMode to
                        // choose the merge menu.
                        case 0:
                            Log.d("HG", "aaaaaa=== 22222222");
                            for (int i = range[0]; i < range[1]; i++)
                                mAdapter.addMergeItem(i);
                            mAdapter.activeMergeMode(true);
                            mMode = getSherlockActivity().startActionMode(mActionModeCallback);
                            // mMode is assigned from the startActionMode result, and
                            // onCreateActionMode has already stored the same mode while it ran.
                            mMode.setTitle(getString(R.string.choose_what_to_merge));
                            break;
                        case 1:

                            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.setType("image/jpeg");
                            // EXTRA_STREAM takes an ArrayList of Uris
                            ArrayList<Uri> files = new ArrayList<Uri>();
                            // getSelectedArray yields the paths of all checked files, which here
                            // include the section's items checked above.
                            List<String> checkedPaths = ScanpleHelper.getSelectedArray(mLocalFile);
                            for (int i = 0; i < ScanpleHelper.getSelectedArray(mLocalFile).size(); i++) {
                                Uri uri = Uri.fromFile(new File(checkedPaths.get(i)));
                                files.add(uri);
                            }

                            share.putExtra(Intent.EXTRA_STREAM, files);
                            startActivity(Intent.createChooser(share, getString(R.string.share)));

                            break;


                    }

                    // Runs after the share chooser has been started; the merge action mode keeps the
                    // section's checks, which its merge list matches.
                    if (which != 0)
                        ScanpleHelper.clearSelected(mLocalFile);


                }
            });
            builderSingle.show();
        } else {

            // In merge mode header taps do nothing, so the merge selection only changes through
            // item taps.
            if (!mAdapter.getMergeMode()) {

                // The section flag decides the direction: the first tap checks every item in the
                // section and the next unchecks them all, whatever state the individual items are
                // in.
                if (!isSectionSelected[(int) id])
                    for (int i = range[0]; i < range[1]; i++)
                        mLocalFile.get(i).setCheckState(true);

                else
                    for (int i = range[0]; i < range[1]; i++)
                        mLocalFile.get(i).setCheckState(false);

                // Flipped after the loop so the next tap on this header reverses the choice.
                isSectionSelected[(int) id] = !isSectionSelected[(int) id];

                mAdapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes croutons left from an earlier view before a new one is inflated.
        Crouton.cancelAllCroutons();
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        findViews(v);
        setUpListeners();
        // The grid stays hidden under the loading spinner until stopLoadingAnimation or
        // updateAdapter shows it.
        mGridView.setVisibility(View.GONE);

        return v;
    }

    /**
     * Set animation when show or hide the bottom bar.
     */
    private void SubFuncBarAnim() {
        // Toggles the bottom bar: a visible bar slides 100 pixels down over 152 ms and
        // AnimListener sets it GONE at the end; a hidden bar is made visible first, then slides up
        // from 100 pixels below its place.
        if (button_mode.isShown()) {
            AnimListener listener = new AnimListener();
            TranslateAnimation slideAnimation = new TranslateAnimation(
                    0, 0, 0, 100);

            // A view animation only moves the drawing, not the view, so the listener is what
            // actually removes the bar when the slide ends.
            slideAnimation.setAnimationListener(listener);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(slideAnimation);
            animationSet.setDuration(152);
            button_mode.startAnimation(animationSet);

        } else {
            button_mode.setVisibility(View.VISIBLE);
            TranslateAnimation slideAnimation = new TranslateAnimation(
                    0, 0, 100, 0);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(slideAnimation);
            animationSet.setDuration(152);
            button_mode.startAnimation(animationSet);

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        // Kept so the handler can reveal the select item once the document load succeeds.
        mMenu = menu;
        inflater.inflate(R.menu.air_grid_menu, menu);
        // Hidden until a load has succeeded; the handler shows it again.
        menu.findItem(R.id.air_select).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Log.d("HG", "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.air_refresh:
                // Skips refresh while the spinner is showing, so a running load chain is not
                // restarted.
                if (!loading.isShown())
                    refresh();
                break;
            case R.id.air_merge:
                Log.d("HG", "====合併檔案");

                // Null means no load has finished and empty means nothing was found; both cases
                // only show a toast.
                if (mLocalFile != null) {
                    if (mLocalFile.size() != 0) {
                        Log.d("HG", "有選擇到檔案");
                        // Merge mode is set before startActionMode so onCreateActionMode inflates
                        // the merge menu; unlike the header merge, nothing is pre-selected here.
                        mAdapter.activeMergeMode(true);
                        mMode = getSherlockActivity().startActionMode(mActionModeCallback);
                        mMode.setTitle(getString(R.string.choose_what_to_merge));
                    } else
                        Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
                break;
            case R.id.air_select:
                if (mLocalFile != null) {
                    if (mLocalFile.size() != 0) {
                        // Opens the normal selection menu with nothing checked; onCreateActionMode
                        // stores the mode in mMode.
                        getSherlockActivity().startActionMode(mActionModeCallback);
                    } else
                        Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();

                } else
                    Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
                break;
            case R.id.air_sort:
                showSortDialog();
                break;
            case R.id.air_settings:
                Intent intent = new Intent();
                intent.setClass(context, SettingActivity.class);
                startActivityForResult(intent, REQUEST_SCANPLE_SETTINGS);
                break;
            case R.id.air_wifi:
                // Request code 1 is the one onActivityResult treats as the Wi-Fi picker result.
                startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
                break;
            case R.id.air_help:
                // Tab 1 shows the local help text and any other tab the starred-files text, both
                // with the version string appended.
                if (TAB_MODE == 1) {
                    HelpInfoFragment alert = HelpInfoFragment.newInstance(
                            getString(R.string.local_help_title),
                            getString(R.string.local_help_info) + "\nVersion : " + getString(R.string.version));
                    alert.show(getFragmentManager(), "dialog");
                } else {
                    HelpInfoFragment alert = HelpInfoFragment.newInstance(
                            getString(R.string.star_help_title),
                            getString(R.string.star_help_info) + "\nVersion : " + getString(R.string.version));
                    alert.show(getFragmentManager(), "dialog");
                }
                break;
            case R.id.air_clearCache:
                // Clears the fetcher's cache, then rebinds the adapter through updateAdapter.
                mImageFetcher.clearCache();
                updateAdapter();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(16)
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // In image view a tap opens the detail screen at that position and tells it which tab it
        // came from through the LOCAL or EDITED flag plus the list size.
        if (VIEW_MODE == 0) {
            Intent intent = new Intent(context, ImageDetailActivity.class);
            if (!isActionMode) {
                intent.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
                if (TAB_MODE == 1) {
                    intent.putExtra("LOCAL", true);
                    intent.putExtra("LOCAL_LIST_SIZE", mLocalFile.size());
                } else {
                    intent.putExtra("EDITED", true);
                    intent.putExtra("EDITED_LIST_SIZE", mLocalFile.size());
                }
                startActivityForResult(intent, REQUEST_DETAIL);
            } else {
                // Toggles the file's check state and its place in the adapter's merge list
                // together, keeping the two in step. Title example: three checked files show 3
                // followed by the action_mode_item_chosen text, and zero falls back to
                // select_image.
                if (position >= 0) {
                    if (!mLocalFile.get(position).getCheckState()) {
                        mLocalFile.get(position).setCheckState(true);
                        mAdapter.addMergeItem(position);
                    } else {
                        mAdapter.removeMergeItem(position);
                        mLocalFile.get(position).setCheckState(false);
                    }
                    final int selectedCount = ScanpleHelper.getSelectedArray(mLocalFile).size();


                    if (selectedCount > 0)
                        mMode.setTitle(selectedCount + getString(R.string.action_mode_item_chosen));
                    else
                        mMode.setTitle(getString(R.string.select_image));
                }
            }
        } else {

            // In document view a tap opens the PDF with an external viewer. queryIntentActivities
            // with a typed ACTION_VIEW intent reports whether any installed app can view PDFs.
            if (!isActionMode) {
                String path = mLocalFile.get(position).getPath();
                File file = new File(path);
                PackageManager packageManager = getSherlockActivity().getPackageManager();
                Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
                pdfViewIntent.setType("application/pdf");
                List<?> pdfViewers = packageManager.queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Both a viewer and an existing regular file are needed. Otherwise a toast is
                // shown and a store page for a PDF reader opens, which also happens when a viewer
                // exists but the path is not a file.
                if (pdfViewers.size() > 0 && file.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(file);

                    intent.setDataAndType(uri, "application/pdf");
                    startActivity(intent);

                } else {
                    Uri marketUri = Uri.parse("market://details?id=com.adobe.reader");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    Toast.makeText(getActivity(), getString(R.string.no_pdf_app), Toast.LENGTH_SHORT).show();
                    startActivity(marketIntent);
                }
            } else {
                // Same toggle as in image view: check state and merge list change together and the
                // title is recomputed from the checked count.
                if (!mLocalFile.get(position).getCheckState()) {
                    mLocalFile.get(position).setCheckState(true);
                    mAdapter.addMergeItem(position);
                } else {
                    mLocalFile.get(position).setCheckState(false);
                    mAdapter.removeMergeItem(position);
                }
                final int selectedCount = ScanpleHelper.getSelectedArray(mLocalFile).size();

                if (selectedCount > 0)
                    mMode.setTitle(selectedCount + getString(R.string.action_mode_item_chosen));
                else
                    mMode.setTitle(getString(R.string.select_image));
            }
        }
        // Runs after every branch so the check marks redraw.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside action mode a long press checks the pressed file and opens the selection action
        // mode; inside it, the press toggles the file like a tap.
        if (!isActionMode) {
            mLocalFile.get(position).setCheckState(true);
            getSherlockActivity().startActionMode(mActionModeCallback);
        } else {
            if (!mLocalFile.get(position).getCheckState()) {
                mLocalFile.get(position).setCheckState(true);
                mAdapter.addMergeItem(position);
            } else {
                mLocalFile.get(position).setCheckState(false);
                mAdapter.removeMergeItem(position);
            }
        }

        // mMode is set in both branches here, because startActionMode runs onCreateActionMode,
        // which stores it.
        mMode.setTitle(ScanpleHelper.getSelectedArray(mLocalFile).size() + getString(R.string.action_mode_item_chosen));
        mAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so the grid does not also deliver an item click.
        return true;
    }


    /**
     * Shared by the header, menu and long-press entry points; the menu it shows depends on the
     * adapter's merge mode at the moment the mode is created.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Bottom bar visibility saved when the mode opens, so onDestroyActionMode brings the bar
        // back only if it was visible before.
        int visibility;

        /**
         * When activate Action Mode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d("HG", "====>    onCreateActionMode");

            MenuInflater inflater = mode.getMenuInflater();
            // Read before SubFuncBarAnim starts hiding the bar, since the bar only becomes GONE
            // when its slide ends.
            visibility = button_mode.getVisibility();

            if (mAdapter.getMergeMode()) {
                inflater.inflate(R.menu.menu_merge, menu);
            } else {
                inflater.inflate(R.menu.local_action_mode_menu, menu);
            }

            Log.d("HG", "====>    1111");

            isActionMode = true;
            // Callers such as onItemClick and onItemLongClick set titles through mMode while the
            // mode is open.
            mMode = mode;
            // hide the bottom bar when enter Action Mode
            if (visibility == View.VISIBLE)
                SubFuncBarAnim();

            // hide the add-to-favorites item.
            try {
                // findItem returns null when the inflated menu has no such item, as with the merge
                // menu, and the empty catch absorbs the exception that follows.
                menu.findItem(R.id.local_add_favorite).setVisible(false);
            } catch (Exception e) {
            }


            Log.d("HG", "====>    11122222222221");


            return true;
        }

        /**
         * Called each time the Contextual Action Mode is prepared.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Keeps the bottom bar hidden whenever the mode is prepared again. Returning false
            // tells the action mode the menu was not changed.
            if (button_mode.getVisibility() == View.VISIBLE)
                SubFuncBarAnim();
            // change the mode's title.
            mode.setTitle(getString(R.string.select_image));
            return false;
        }

        /**
         * close the Contextual Action Mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // re-show the bottom bar. 
            if (visibility == View.VISIBLE)
                SubFuncBarAnim();
            // Resets every piece of selection state, including the flags, merge mode and all check
            // marks, so the next mode starts from nothing.
            isActionMode = false;
            isAllSelected = false;
            mAdapter.activeMergeMode(false);
            ScanpleHelper.clearSelected(mLocalFile); // take off the selection marked (hide)
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Menu's item has been clicked.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Log.d("HG", "====>    onActionItemClicked---");
            switch (item.getItemId()) {
                case R.id.local_delete:// Delete Action
                    showDeleteDialog();
                    break;
                case R.id.local_add_favorite:// Add to favorites
                    // Marks the checked files as favorites in the table for the current view mode,
                    // then closes the mode, which clears the checks.
                    datasource.setFavoriteFiles(ScanpleHelper.getSelectedScanpleFile(mLocalFile), VIEW_MODE);
                    mode.finish(); // Finish the action mode
                    break;
                case R.id.local_select_all:// check and uncheck all items
                    int list_size = 0;
                    if (mLocalFile != null)
                        list_size = mLocalFile.size();

                    // isAllSelected flips on each press, so the item alternates between checking
                    // and unchecking every file and every section, whatever partial selection was
                    // made in between.
                    if (!isAllSelected) { // check all files.
                        for (int i = 0; i < list_size; i++)
                            mLocalFile.get(i).setCheckState(true);

                        Arrays.fill(isSectionSelected, true);
                    } else {
                        for (int i = 0; i < list_size; i++)
                            mLocalFile.get(i).setCheckState(false);

                        Arrays.fill(isSectionSelected, false);
                    }
                    isAllSelected = !isAllSelected;
                    mAdapter.notifyDataSetChanged();

                    mMode.setTitle(ScanpleHelper.getSelectedArray(mLocalFile).size() + getString(R.string.action_mode_item_chosen));
                    break;
                case R.id.local_share:// share file function.
                    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    share.setType("image/jpeg");
                    // EXTRA_STREAM takes an ArrayList of Uris
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    // Shares every checked file as file Uris through a chooser; unlike the header
                    // share, the action mode stays open afterwards.
                    List<String> checkedPaths = ScanpleHelper.getSelectedArray(mLocalFile);
                    for (int i = 0; i < ScanpleHelper.getSelectedArray(mLocalFile).size(); i++) {
                        Uri uri = Uri.fromFile(new File(checkedPaths.get(i)));
                        files.add(uri);
                    }

                    share.putExtra(Intent.EXTRA_STREAM, files);
                    startActivity(Intent.createChooser(share, getString(R.string.share)));
                    break;

                case R.id.local_do_merge:
                    Log.d("HG", "====>    local_do_merge---");
                    // The merge positions are turned into paths and handed to the dialog before
                    // finish(), because finish() runs onDestroyActionMode, which turns merge mode
                    // off and clears the check states.
                    showMergePrompt(getMegerList(), VIEW_MODE);
                    mode.finish();
                    break;

                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Handle task status and Call back function from third library.
     */
    private Handler handler = new Handler() {
        MenuItem item = null;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The handler is built with the default constructor, so it runs on the thread that
            // creates the fragment. Worker threads only post messages to it, and all view work
            // happens here.
            switch (msg.arg1) {

                // Each lookup runs on a fresh thread so the file scan stays off the handler's
                // thread.
                case STATUS_START:
                    if (msg.arg2 == WHAT_GET_IMAGE)
                        new Thread(runnable_get_local_image).start();
                    else if (msg.arg2 == WHAT_GET_DOCUMENT)
                        new Thread(runnable_get_local_document).start();
                    break;

                case STATUS_SUCCESS:
                    // Image success only queues the document start message, so the adapter is
                    // built once, after both lookups have succeeded.
                    if (msg.arg2 == WHAT_GET_IMAGE) {
                        Message m = obtainMessage();
                        m.arg1 = STATUS_START;
                        m.arg2 = WHAT_GET_DOCUMENT;
                        sendMessage(m);
                    } else if (msg.arg2 == WHAT_GET_DOCUMENT) {
                        crouton_active_flag = false;
                        if (item != null)
                            item.setVisible(true);

                        // The adapter must exist before setViewMode runs, because its
                        // updateAdapter call does nothing while mAdapter is null.
                        mAdapter = new ScanpleGridAdapter(context.getApplicationContext(), R.layout.header, mLocalFile, mImageFetcher, TAB_MODE);

                        if (isAdded()) {
                            // setViewMode replaces mLocalFile with rows read back from the data
                            // source in the current sort order, so the grid shows stored rows
                            // rather than the raw lookup list. isAdded guards its getString and
                            // getResources calls once the fragment has been detached.
                            setViewMode(VIEW_MODE);

                        }
                        if (mAdapter != null && mGridView != null)
                            mGridView.setAdapter(mAdapter);
                  
                        // show select button.
                        if (getMenu() != null) {
                            MenuItem item = getMenu().findItem(R.id.air_select);
                            if (item != null)
                                item.setVisible(true);
                        }

                        // listen a trigger when the grid view has been update.
                        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Calculate the number of columns of the grid view size.
                                final int numColumns = (int) Math.floor(
                                        mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                                // Example: width 1080, thumb 200 and spacing 16 give 1080 / 216 =
                                // 5 columns and a cell height of 1080 / 5 - 16 = 200; the integer
                                // division already drops any remainder before Math.floor. A width
                                // of 0 gives 0 columns, so the listener stays registered until a
                                // real width arrives.
                                if (numColumns > 0) {
                                    // Set the height of each item to equal to the width.
                                    final int columnWidth =
                                            (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                    mAdapter.setItemHeight(columnWidth);
                                    // Each load adds its listener, which leaves once it has sized that load's cells.
                                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                // isFirstLoad limits this height change to once per fragment.
                                if (!ViewCompat.canScrollVertically(mGridView, 1) && isFirstLoad) {
                                    // can't scroll down : the last line is invisible now.
                                    mGridView.setLayoutParams(new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.FILL_PARENT, mGridView.getHeight() - 48));
                                    // The height set above is in pixels, 48 less than the measured
                                    // height, and it replaces the grid's layout params with
                                    // RelativeLayout ones that fill the parent's width.
                                    isFirstLoad = false;
                                }
                            }
                        });
                        // Runs last, after the adapter is bound and the sizing listener is
                        // registered.
                        stopLoadingAnimation();
                    }
                    break;

                case STATUS_ERROR:

                    // An image failure stops the chain: the document load is never queued, and the
                    // error crouton stays until it is tapped. The spinner stops, so refresh can retry.
                    stopLoadingAnimation();
                    if (msg.arg2 == WHAT_GET_IMAGE) {

                        showErrorCrouton(
                                getString(R.string.local_error),
                                getString(R.string.local_error_info),
                                CROUTON_INFINITE);
                        // The grid is hidden again after stopLoadingAnimation showed it, leaving
                        // only the error crouton on screen.
                        mGridView.setVisibility(View.GONE);
                    } else if (msg.arg2 == WHAT_GET_DOCUMENT) {

                        // After a document failure no adapter is built, and mLocalFile keeps
                        // whatever the image lookup put in it.
                        showErrorCrouton(
                                getString(R.string.local_error),
                                getString(R.string.local_error_info),
                                CROUTON_INFINITE);
                        if (item != null)
                            item.setVisible(false);
                    }
                    break;

            }
        }

    };

    /**
     * Thread for get local saved document.
     */
    private Runnable runnable_get_local_document = new Runnable() {
        // Each callback replaces this message with a fresh handler.obtainMessage() before sending
        // it.
        Message m = new Message();

        @Override
        public void run() {
            // Scans both folders for documents. The result goes only into the data source under
            // "Local_Document", and setViewMode reads it back from there.
            ScanpleHelper.getLocalScanpleDocument(new String[]{Utils.SCANPLE_FOLDER, Utils.EDIT_FOLDER},
                    new GetScanpleFileListCallback() {
                        @Override
                        public void onSuccess(ArrayList<ScanpleFile> documentList) {
                            // Recorded before the success message is sent, so the handler's later
                            // read follows this write.
                            datasource.addScanpleFiles(documentList, "Local_Document");
                            m = handler.obtainMessage();
                            m.arg1 = STATUS_SUCCESS;
                            m.arg2 = WHAT_GET_DOCUMENT;
                            handler.sendMessage(m);
                        }

                        @Override
                        public void onFailure(String sErrorMessage) {
                            super.onFailure(sErrorMessage);
                            m = handler.obtainMessage();
                            m.arg1 = STATUS_ERROR;
                            m.arg2 = WHAT_GET_DOCUMENT;
                            m.obj = sErrorMessage;
                            handler.sendMessage(m);
                        }
                    }
            );
        }
    };


    /**
     * Thread for get local saved image.
     */
    private Runnable runnable_get_local_image = new Runnable() {
        Message m = new Message();

        @Override
        public void run() {
            // Scans both folders for images; on success the list is stored both in mLocalFile and
            // in the data source under "Local_Image".
            ScanpleHelper.getLocalScanpleImage(new String[]{Utils.SCANPLE_FOLDER, Utils.EDIT_FOLDER},
                    new GetScanpleFileListCallback() {
                        @Override
                        public void onSuccess(ArrayList<ScanpleFile> imageList) {
                            // Writes the static list from whatever thread the callback runs on;
                            // once the document load succeeds, setViewMode replaces it with a
                            // data-source read.
                            mLocalFile = imageList;
                            datasource.addScanpleFiles(imageList, "Local_Image");
                            m = handler.obtainMessage();
                            m.arg1 = STATUS_SUCCESS;
                            m.arg2 = WHAT_GET_IMAGE;
                            handler.sendMessage(m);
                        }

                        @Override
                        public void onFailure(String sErrorMessage) {
                            super.onFailure(sErrorMessage);
                            m = handler.obtainMessage();
                            m.arg1 = STATUS_ERROR;
                            m.arg2 = WHAT_GET_IMAGE;
                            m.obj = sErrorMessage;
                            handler.sendMessage(m);
                        }
                    }
            );
        }
    };

    /**
     * Error Crouton.
     */
    private void showErrorCrouton(String title, String message, int mode) {
        // Does nothing once the fragment is detached, since the crouton is attached to the stored
        // activity.
        if (isAdded()) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.crouton_error, null);
            // The layout resource id doubles as the view id, so onClick can tell an error crouton
            // from an info crouton.
            view.setId(R.layout.crouton_error);
            TextView crouton_title = (TextView) view.findViewById(R.id.crouton_title);
            TextView crouton_message = (TextView) view.findViewById(R.id.crouton_message);

            view.setOnClickListener(this);
            crouton_title.setText(title);
            crouton_message.setText(message);

            // Only the newest crouton is kept in the field, so a tap dismisses that one. A mode
            // other than the two constants shows nothing, because the switch has no default
            // branch.
            crouton = Crouton.make(activity, view);
            switch (mode) {
                case CROUTON_INFINITE:
                    crouton.setConfiguration(
                            new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build()
                    ).show();
                    break;
                case CROUTON_NORMAL:
                    crouton.show();
            }
        }
    }

    /**
     * Info Crouton.
     */
    private void showInfoCrouton(String title, String message, int mode) {
        // Same as the error crouton apart from its layout; tapping it also switches navigation to
        // item 0, as onClick shows.
        if (isAdded()) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.crouton_info, null);
            view.setId(R.layout.crouton_info);
            TextView crouton_title = (TextView) view.findViewById(R.id.crouton_title);
            TextView crouton_message = (TextView) view.findViewById(R.id.crouton_message);

            view.setOnClickListener(this);
            crouton_title.setText(title);
            crouton_message.setText(message);

            crouton = Crouton.make(activity, view);
            switch (mode) {
                case CROUTON_INFINITE:
                    crouton.setConfiguration(
                            new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build()
                    ).show();
                    break;
                case CROUTON_NORMAL:
                    crouton.show();
            }
        }
    }

    @Override
    public void onClick(View v) {


        // Dispatches on the ids set by the crouton helpers, which are the only views given this
        // listener.
        switch (v.getId()) {
            case R.layout.crouton_error:
                if (crouton != null) {
                    Crouton.hide(crouton);
                    crouton = null;
                }
                break;
            case R.layout.crouton_info:
                if (crouton != null) {
                    Crouton.hide(crouton);
                    // Tapping the empty-list notice moves the action bar to navigation item 0.
                    getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
                    crouton = null;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, settings included, ends with the updateAdapter call below.
        switch (requestCode) {
            case 1: // wifi network picker
                // Reloads after returning from the Wi-Fi picker only when no image list has loaded
                // yet.
                if (mLocalFile == null) {
                    start();
                }
                break;
            case REQUEST_DETAIL: // Return from detail-view activity, decide whether the grid-view is empty or not
                // Checks the list once the detail screen returns; an empty list hides the grid and
                // shows the persistent empty notice.
                if (mLocalFile.size() > 0) {
                    isFileEmpty = false;
                } else {
                    showInfoCrouton(
                            getString(R.string.no_file),
                            getString(R.string.add_from_scanner),
                            CROUTON_INFINITE);
                    isFileEmpty = true;
                    mGridView.setVisibility(View.GONE);
                }
                break;
        }

        updateAdapter();
    }

    @Override
    public void onDestroyView() {
        // Cancels croutons and drops queued handler messages, so messages already waiting do not
        // reach a destroyed view; a worker thread still running can still send new ones.
        Crouton.cancelAllCroutons();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Class for bottom bar animation listener.
     */
    public class AnimListener implements Animation.AnimationListener {


        public AnimListener() {

        }


        @Override
        public void onAnimationEnd(Animation animation) {
            // Sets the bar GONE once the slide down ends, so it stops taking space and touches;
            // the slide-up path attaches no listener.
            button_mode.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Null until onCreateOptionsMenu runs, which the handler checks before showing the select
     * item.
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Handles touches on the bottom mode buttons and scroll gestures on the grid view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // For the bottom buttons, ACTION_DOWN recolors a button as pressed and returns true so the
        // button also receives the matching ACTION_UP, which switches the view mode; any other
        // action returns false.
        switch (v.getId()) {
            case R.id.image_view:
                if (VIEW_MODE == 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_press));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setViewMode(0);
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mImage.setBackgroundColor(getResources().getColor(R.color.bottom_press));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setViewMode(0);
                        return true;
                    }
                }
                return false;
            case R.id.document_view:
                if (VIEW_MODE == 1) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mImage.setBackgroundColor(getResources().getColor(R.color.bottom_press));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setViewMode(1);
                        return true;
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_press));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setViewMode(1);
                        return true;
                    }
                }
                return false;
            default:
                // Any other view, here the grid, feeds the gesture detector that drives the bottom
                // bar. Its listener methods return false, so the grid still scrolls and clicks
                // normally.
                return gesture.onTouchEvent(event);
        }

    }

    /**
     * Set Grid view to image-view mode or document-view mode.
     */
    private void setViewMode(int viewMode) {
        switch (viewMode) {
            case 0:
                // The sort preference chooses the data source order: a stored value equal to the
                // sort_by_size string passes 1, and any other value, including a missing
                // preference, passes 0.
                if (activity.getPreferences(Context.MODE_PRIVATE).getString(SettingActivity.KEY_GRIDVIEW_SORT, "").equals(getString(R.string.sort_by_size))) {
                    // TAB_MODE 1 reads every stored file of this kind; any other tab reads
                    // favorites only.
                    if (TAB_MODE == 1) {
                        mLocalFile = datasource.getAllFiles(1, "Local_Image");
                    } else {
                        mLocalFile = datasource.getFavoriteFiles(1, "Local_Image");
                    }
                } else {
                    if (TAB_MODE == 1) {
                        mLocalFile = datasource.getAllFiles(0, "Local_Image");
                    } else {
                        mLocalFile = datasource.getFavoriteFiles(0, "Local_Image");
                    }
                }
                // The chosen button gets the selected background with deselected-colored text, and
                // the other button gets the reverse.
                mImage.setBackgroundColor(getResources().getColor(R.color.bottom_selected));
                mImage.setTextColor(getResources().getColor(R.color.bottom_deselected));
                mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_deselected));
                mDocument.setTextColor(getResources().getColor(R.color.bottom_selected));
                VIEW_MODE = 0;
                break;
            case 1:
                if (activity.getPreferences(Context.MODE_PRIVATE).getString(SettingActivity.KEY_GRIDVIEW_SORT, "").equals(getString(R.string.sort_by_size))) {
                    if (TAB_MODE == 1) {
                        mLocalFile = datasource.getAllFiles(1, "Local_Document");
                    } else {
                        mLocalFile = datasource.getFavoriteFiles(1, "Local_Document");
                    }
                } else {
                    if (TAB_MODE == 1) {
                        mLocalFile = datasource.getAllFiles(0, "Local_Document");
                    } else {
                        mLocalFile = datasource.getFavoriteFiles(0, "Local_Document");
                    }
                }

                // Mirror of the image case, with the two buttons swapped.
                mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_selected));
                mDocument.setTextColor(getResources().getColor(R.color.bottom_deselected));
                mImage.setBackgroundColor(getResources().getColor(R.color.bottom_deselected));
                mImage.setTextColor(getResources().getColor(R.color.bottom_selected));
                VIEW_MODE = 1;
                break;
        }

        // An empty list shows the persistent notice; a non-empty one cancels every crouton, error
        // croutons included.
        if (mLocalFile.size() == 0) {
            showInfoCrouton(
                    getString(R.string.no_file),
                    getString(R.string.add_from_scanner),
                    CROUTON_INFINITE);
            isFileEmpty = true;
        } else {
            isFileEmpty = false;
            Crouton.cancelAllCroutons();
        }
        updateAdapter();
    }

    /**
     * Rebinds the adapter to the current mLocalFile and view mode; it does nothing until the first
     * document load creates mAdapter.
     */
    public void updateAdapter() {
        if (mAdapter != null) {
            // Invalidated first so the grid drops views built for the old data before the source
            // is swapped.
            mAdapter.notifyDataSetInvalidated();
            mAdapter.setViewMode(VIEW_MODE);
            mAdapter.setDataSource(mLocalFile);
            // Headers are counted after the new source is set, and isSectionSelected is resized to
            // match so the header ids from onHeaderClick index into it; earlier section toggles
            // are lost.
            mAdapter.countHeaders();
            isSectionSelected = new boolean[mAdapter.getNumHeaders()]; // initialize
            mAdapter.notifyDataSetChanged();
            // This only shows the grid; hiding it for an empty list is left to the callers.
            if (mLocalFile.size() != 0) {
                mGridView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show merge dialog.
     */
    private void showMergePrompt(List<String> list, int mode) {

        // Copies the paths into a new ArrayList for the dialog, and the mode tells it whether
        // images or documents are being merged.
        DialogFragment newFragment = SaveFileDialog.newInstance(new ArrayList<String>(list), mode);
        newFragment.show(getFragmentManager(), "delete_dialog");
    }

    /**
     * Merge dialog close direct.
     */
    @Override
    public void onFinishEditDialog(String inputText) {

    }

    /**
     * Start an new thread to get file contents from device.
     */
    private void start() {
        // Null marks the list as not loaded until the image callback fills it.
        mLocalFile = null;
        // Croutons are cleared only when this fragment has shown one.
        if (crouton != null) {
            Crouton.cancelAllCroutons();
        }

        // The load is queued rather than run here, so start() returns at once and the chain
        // continues in the handler.
        Message m = handler.obtainMessage();
        m.arg1 = STATUS_START;
        m.arg2 = WHAT_GET_IMAGE;
        handler.sendMessage(m);
    }

    /**
     * Initial basic settings.
     */
    private void setUpMemoryCache() {
        // The application context serves system services and intents; the activity is kept
        // separately for croutons, preferences and animations.
        context = getSherlockActivity().getApplicationContext();
        activity = getSherlockActivity();
        // Thumbnail size and spacing in pixels, from which the handler derives the column count
        // and cell height.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mImageFetcher = ((StartUpActivity) getSherlockActivity()).getImageFetcher();

    }

    /**
     * Set listener for this fragment.
     */
    private void setUpListeners() {
        mImage.setOnTouchListener(this);
        mDocument.setOnTouchListener(this);
        ((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setOnDragListener(this);

        mGridView.setOnItemClickListener(this);
        // Grid touches reach onTouch's default branch and from there the gesture detector.
        mGridView.setOnTouchListener(this);
        mGridView.setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Image loading pauses only during a fling and resumes on idle or on a
                        // touch scroll.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

                            mImageFetcher.setPauseWork(true);
                        } else {

                            mImageFetcher.setPauseWork(false);
                        }

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                }
        );
    }

    /**
     * Find the components from the fragment layout.
     */
    private void findViews(View v) {
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mImage = ((Button) v.findViewById(R.id.image_view));
        mDocument = ((Button) v.findViewById(R.id.document_view));
        button_mode = ((LinearLayout) v.findViewById(R.id.button_mode));
        loading = ((ImageView) v.findViewById(R.id.loading));
        // Uses the activity stored by setUpMemoryCache, which onCreate has already run.
        loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
        gesture = new GestureDetector(
                getSherlockActivity(), new GestureDetector.OnGestureListener() {
            // Remembers the bar's last direction, false after hiding and true after showing, so
            // each direction animates once per change instead of on every scroll event.
            boolean flag = true;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {

                // Reacts only when there are files, the grid can still scroll down, and neither
                // merge nor action mode is active.
                if (!isFileEmpty && ViewCompat.canScrollVertically(mGridView, 1) && !mAdapter.getMergeMode()) {
                    if (!isActionMode) {
                        // distanceY is the previous Y minus the current Y, so a positive value
                        // means the finger moved up and the bar hides, while a value below -1.0
                        // means it moved down and the bar shows. Values from -1.0 up to 0.9 do
                        // nothing.
                        if (distanceY >= 0.9) {   //向上快速滑動
                            if (button_mode.isShown() && flag) {
                                flag = false;
                                SubFuncBarAnim();
                            }
                        } else if (distanceY < -1.0) {
                            if (!button_mode.isShown() && !flag) {  //向下快速滑動
                                flag = true;
                                SubFuncBarAnim();
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }
        }
        );
        // Long presses are left to the grid's own onItemLongClick.
        gesture.setIsLongpressEnabled(false);

    }

    /**
     * Remove selected files from favorites.
     */
    public void removeFavorite() {
        // Collects the checked files while removing them from the list in place.
        ArrayList<ScanpleFile> tempList = new ArrayList<ScanpleFile>();

        for (int i = 0; i < mLocalFile.size(); i++) {
            if (mLocalFile.get(i).getCheckState()) {
                tempList.add(mLocalFile.get(i));
                mLocalFile.remove(i);
                // Stepping back keeps the next file from being skipped once the removal shifts it
                // into index i. Example with checked a, checked b and c: a is removed at 0, b
                // moves to 0, i returns to 0, and b is removed too.
                i--;
            }
        }
        // Removes the collected files from the favorites of the current view mode; the files
        // themselves stay on storage.
        datasource.removeFavoriteFile(tempList, VIEW_MODE);

        if (mLocalFile.size() > 0) {
            isFileEmpty = false;
        } else {
            showInfoCrouton(
                    getString(R.string.no_file),
                    getString(R.string.add_from_scanner),
                    CROUTON_INFINITE);
            isFileEmpty = true;
            mGridView.setVisibility(View.GONE);
        }
        updateAdapter();
        // Closing the mode runs onDestroyActionMode, which clears the checks left on the remaining
        // files.
        mMode.finish();

    }

    /**
     * Delete file.
     */
    public void deleteFiles() {
        ArrayList<ScanpleFile> tempList = new ArrayList<ScanpleFile>();

        for (int i = 0; i < mLocalFile.size(); i++) {
            if (mLocalFile.get(i).getCheckState()) {

                tempList.add(mLocalFile.get(i));
                File file = new File(mLocalFile.get(i).getPath());
                // Only the all-files tab removes the file from storage; in other tabs only its
                // data-source row and list entry go.
                if (TAB_MODE == 1) {
                    file.delete();
                }
                mLocalFile.remove(i);
                i--;
            }
        }
        // The table name follows the view mode: Local_Image for 0, Local_Document otherwise.
        if (VIEW_MODE == 0)
            datasource.removeScanpleFiles(tempList, "Local_Image");
        else
            datasource.removeScanpleFiles(tempList, "Local_Document");

        if (mLocalFile.size() > 0) {
            isFileEmpty = false;
        } else {
            showInfoCrouton(
                    getString(R.string.no_file),
                    getString(R.string.add_from_scanner),
                    CROUTON_INFINITE);
            isFileEmpty = true;
            mGridView.setVisibility(View.GONE);
        }

        updateAdapter();
        mMode.finish();
    }

    /**
     * Show delete dialog.
     */
    public void showDeleteDialog() {
        // The dialog receives the number of checked files and the tab mode.
        int count = 0;
        for (int i = 0; i < mLocalFile.size(); i++)
            if (mLocalFile.get(i).getCheckState())
                count++;

        DialogFragment newFragment = DeleteDialogFragment
                .newInstance(count, TAB_MODE);
        newFragment.show(getFragmentManager(), "delete_dialog");
    }

    /**
     * Show sort dialog.
     */
    public void showSortDialog() {
        DialogFragment newFragment = SortDialogFragment.newInstance(TAB_MODE);
        newFragment.show(getFragmentManager(), "sort_dialog");
    }

    /**
     * Get selected files.
     */
    private List<String> getMegerList() {
        ArrayList<String> mergePaths = new ArrayList<String>();
        // Paths follow the order of the adapter's merge list. The positions index mLocalFile, so
        // the list must be unchanged since they were added.
        ArrayList<Integer> mergePositions = mAdapter.getMergeList();

        for (int i = 0; i < mergePositions.size(); i++) {
            mergePaths.add(mLocalFile.get(mergePositions.get(i)).getPath());
        }
        return mergePaths;
    }

    /**
     * Called when parent activity closed.
     */
    public void closeActionMode() {
        // mMode stays null until the first action mode opens.
        if (mMode != null) {
            mMode.finish();
        }
    }

    public void refresh() {
        // Shows the spinner, drops queued messages so an earlier chain cannot continue, then
        // starts a new load.
        mGridView.invalidate();
        startLoadingAnimation();
        crouton_active_flag = true;
        handler.removeCallbacksAndMessages(null);
        start();
    }

    private void startLoadingAnimation() {
        // Hides the grid while loading and restarts the spinner's rotation each time.
        if (mGridView != null)
            mGridView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
    }

    private void stopLoadingAnimation() {
        // Reverses startLoadingAnimation, and clearAnimation stops the rotation so the hidden
        // spinner does not keep animating.
        mGridView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        loading.clearAnimation();
    }

    /**
     * Returning true for ACTION_DRAG_STARTED keeps the grid receiving the later events of each
     * drag; nothing else is done with them.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Accept all drag events.
        return true;
    }

    /**
     * Contract for reporting a selected id; sDummyCallbacks is its no-op version.
     */
    public interface Callbacks {
        public void onItemSelected(int id);
    }
}
