/*
 * Feeds a sticky-header grid of ScanpleFile thumbnails and groups them into sections by capture
 * time or by file size. The sort mode is read from the gridview_sort preference in init and again
 * in setViewMode, and it decides both what getItem returns and how countHeaders splits the list.
 * countHeaders fills mHeaderItemCount, which every header method reads, so it must run after the
 * files or the sort mode change and before the grid redraws. A merge list records picked positions
 * in the order they were picked, and getView numbers checked cells from it.
 */
package edu.ralvenor.scanple.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import avision.com.miscan.R;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageFetcher;

import java.util.ArrayList;

public class ScanpleGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter{
    
	private Context context;
	protected class HeaderViewHolder {
	      public TextView textView;
	      public TextView section_items;
	}
	
	private int mHeaderResId;
	private LayoutInflater mInflater;
	
	private ViewHolder holder;
	/**
	 * Holds the square cell size computed in init; setItemHeight swaps in full-width cells of a
	 * given height, and getView applies whichever value is current.
	 */
	private FrameLayout.LayoutParams imageParams;
	private AbsListView.LayoutParams mImageViewLayoutParams;
	
	private int mItemHeight = 0;
	
	private ArrayList<ScanpleFile> files;
	private ImageFetcher mImageFetcher;
	
	/**
	 * Holds the item count of each section, in header order. Sections are contiguous, so summing
	 * the first n entries gives the position of section n's first item.
	 */
	private ArrayList<Integer> mHeaderItemCount;
	/**
	 * Holds grid positions in the order they were picked; a position's index plus one is the
	 * number shown on its cell.
	 */
	private ArrayList<Integer> mergeList;
	
	private boolean ACTIVE_MERGE;
	/**
	 * VIEW_MODE 1 labels sections with the document strings and any other value with the image
	 * strings. SORT_MODE 0 groups by time and 1 by size; any other value produces no headers.
	 */
	private int VIEW_MODE;
	private int TAB_MODE;
	private int SORT_MODE;
	
	private String[] months = null;
	private static final long KILOBYTE = 1024;
	  
	private class ViewHolder{
		private FrameLayout mMask;
		private ImageView mImage;
		private TextView mText;
	}
		
	public ScanpleGridAdapter(Context context, int headerResId, ArrayList<ScanpleFile> files,
			ImageFetcher imageFetcher, int tab_mode) {
	    init(context, headerResId, files, imageFetcher, tab_mode);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // A null list and an empty list both count as zero items.
        return (files != null && files.size() != 0) ? files.size() : 0;
    }
	  
    /**
     * {@inheritDoc}
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.header_text);
            holder.section_items = (TextView) convertView.findViewById(R.id.section_items);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Summing the counts of earlier sections gives this header's first item: with counts [3,
        // 2], header 1 starts at position 3. That item's sort key supplies the label.
        int firstItemPosition = 0;
        for (int i = 0; i < position; i++) {
        	firstItemPosition += mHeaderItemCount.get(i).intValue();
		}
        Object headerKey = getItem(firstItemPosition);
        
        switch (SORT_MODE) {
		case 0: {
			// sorted by time: the item is a yyyyMMdd date
            CharSequence headerText;
            if (headerKey instanceof CharSequence) {
            	headerText = (CharSequence) headerKey;
            } else {
            	headerText = headerKey.toString();
            }
            // The key is cut at fixed offsets (year 0–3, month 4–6, day 6–8), so it needs at least
            // eight characters.
            String year = (String) headerText.subSequence(0, 4);
            
            months = context.getResources().getStringArray(R.array.str_months);
			
            // The month in the key is one-based, so month 01 picks months[0].
            int monthInt = Integer.parseInt((String) headerText.subSequence(4, 6))-1;
            String month =  months[monthInt];
            int day = Integer.parseInt((String) headerText.subSequence(6, 8));
            holder.textView.setText(month+" "+day+", "+year);
			break;
		}
		case 1: {
			// sorted by size: the item is a size in bytes
			long size = (headerKey instanceof Long) ? (Long) headerKey : 0;
			
			// KILOBYTE is 1024, so KILOBYTE * KILOBYTE is 1,048,576 bytes and this bound is
			// 3,145,728. A size of exactly 3,145,728 falls in the "> 2 MB" band. These bands must
			// match countHeaders().
			if (size > 3 * KILOBYTE * KILOBYTE) {
				holder.textView.setText("> 3 MB");
			} else if (size > 2 * KILOBYTE * KILOBYTE) {
				holder.textView.setText("> 2 MB");
			} else if (size > 1 * KILOBYTE * KILOBYTE) {
				holder.textView.setText("> 1 MB");
			} else {
				holder.textView.setText("< 1 MB");
			}
			break;
		}
		default:
			break;
		}
        
        // A one-item section always takes the singular string. A larger section takes the plural
        // only when the whole adapter holds more than one item.
        if (mHeaderItemCount.get(position) > 1) {
        	if (VIEW_MODE == 1) {
				if (this.getCount()>1) {
                    holder.section_items.setText(mHeaderItemCount.get(position).toString()+
                    		context.getResources().getString(R.string.grid_adapter_documents));
				} else {
					holder.section_items.setText(mHeaderItemCount.get(position).toString()+
                    		context.getResources().getString(R.string.grid_adapter_document));
				}
			} else {
				if (this.getCount()>1) {
                    holder.section_items.setText(mHeaderItemCount.get(position).toString()+
							context.getResources().getString(R.string.grid_adapter_images));
				} else {
					holder.section_items.setText(mHeaderItemCount.get(position).toString()+
							context.getResources().getString(R.string.grid_adapter_image));
					
				}
			}
		} else {
			if (VIEW_MODE == 1) {
				holder.section_items.setText(mHeaderItemCount.get(position).toString()+
						context.getResources().getString(R.string.grid_adapter_document));
			} else {
				holder.section_items.setText(mHeaderItemCount.get(position).toString()+
						context.getResources().getString(R.string.grid_adapter_image));
			}
		}

        return convertView;
    }
	  
	@Override
	public Object getItem(int position) {
		// Boxes the value that sections are keyed on; for any SORT_MODE other than 0 or 1 it is
		// null.
		Number sortKey = null;
		switch (SORT_MODE) {
		case 0:
			sortKey = files.get(position).getTime();
			break;
		case 1:
			sortKey = files.get(position).getSize();
			break;
		default:
			break;
		}
		return sortKey;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if(convertView == null){
			convertView = mInflater.inflate(R.layout.image_grid_item, null);
			holder = new ViewHolder();
			
			holder.mImage = (ImageView) convertView.findViewById(R.id.gridImage);
			holder.mMask = (FrameLayout) convertView.findViewById(R.id.imageMask);
			holder.mText = (TextView) convertView.findViewById(R.id.image_position);
			
			convertView.setTag(holder);
			convertView.setTag(R.id.imageMask, holder.mMask);
			convertView.setTag(R.id.gridImage, holder.mImage);
			convertView.setTag(R.id.image_position, holder.mText);
		}
		else{
			holder= (ViewHolder)convertView.getTag();
		}
		
	    // Each child's tag is set to the cell's position, but the image's tag is replaced by the
	    // thumbnail just below, so only the mask and the text keep the position.
	    holder.mMask.setTag(Integer.valueOf(position));
	    holder.mImage.setTag(Integer.valueOf(position));
	    holder.mText.setTag(Integer.valueOf(position));
	    
	    convertView.setLayoutParams(mImageViewLayoutParams);
	    holder.mImage.setLayoutParams(imageParams);
	    holder.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    
	    holder.mImage.setTag(files.get(position).getThumnail());
		// A checked cell shows the mask. In merge mode its text is the cell's 1-based place in
		// mergeList, so the third pick shows 3; outside merge mode the text is cleared.
		if (files.get(position).getCheckState()) {
			holder.mMask.setVisibility(View.VISIBLE);
			if (ACTIVE_MERGE) {
				for (int i = 0; i < mergeList.size(); i++) {
					if (mergeList.get(i)==position) {
						holder.mText.setText(""+(i+1));
					}
				}
			}else {
				holder.mText.setText("");
			}
		} else {
			holder.mMask.setVisibility(View.INVISIBLE);
		}
		
		if (TAB_MODE > 0) {
			mImageFetcher.loadImage(files.get(position).getThumnail(), holder.mImage, 1);			
		} else {
			mImageFetcher.loadImage(files.get(position).getThumnail(), holder.mImage, 0);
		}
        return convertView;
	}
	
	private void init (Context context, int headerResId, ArrayList<ScanpleFile> files,
			ImageFetcher imageFetcher, int tab_mode){
		this.files = files;
		mImageFetcher = imageFetcher;
		
		this.TAB_MODE = tab_mode;
	    this.mHeaderResId = headerResId;
	    this.mHeaderItemCount = new ArrayList<Integer>();
	    
	    this.context = context;
	    
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

	    int mImageThumbSize = context.getResources().
	    		getDimensionPixelSize(R.dimen.image_thumbnail_size);
	    int mImageThumbSpacing = context.getResources().
	    		getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
	    int width = metrics.widthPixels;
	    int columnWidth = 0;
	    // The division is on ints, so it is already floored. For example, 720 px with 100 px
	    // thumbnails and 20 px spacing gives 6 columns, each 720/6 − 20 = 100 px square. A screen
	    // narrower than one thumbnail plus its spacing gives 0 columns and a cell width of 0.
	    int numColumns = (int)Math.floor( width /
	    		(mImageThumbSize + mImageThumbSpacing));
	    if (numColumns > 0) {
	    	columnWidth = (width/numColumns) - mImageThumbSpacing;
	    }
	    
	    mImageViewLayoutParams = new AbsListView.LayoutParams(
            columnWidth, columnWidth);
	    
	    imageParams = new FrameLayout.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    
	    mInflater = LayoutInflater.from(this.context);
	    
	    mergeList = new ArrayList<Integer>();
	    
	    // The preference stores a label string. Only the sort_by_time label selects time mode, and
	    // any other value, including the "0" default used when the key is unset, selects size
	    // mode.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String sortLabel = prefs.getString(SettingActivity.KEY_GRIDVIEW_SORT, "0");
	    if (sortLabel.equals(context.getString(R.string.sort_by_time))) {
			SORT_MODE = 0;
		} else {
			SORT_MODE = 1;
		}
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setItemHeight(int height) {
		// An unchanged height returns early, which avoids a needless redraw. Otherwise the cells
		// become full width at the new height, the fetcher is given the new size, and the grid
		// redraws.
		if (height == mItemHeight) {
		    return;
		}
		mItemHeight = height;
		mImageViewLayoutParams =
		    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
		mImageFetcher.setImageSize(height);
		notifyDataSetChanged();
    }
	
    @Override
	public int getCountForHeader(int header) {
		return mHeaderItemCount.get(header);
	}

	@Override
	public int getNumHeaders() {
		return mHeaderItemCount.size();
	}
	
    /**
     * Keeps the caller's list itself rather than a copy, so a later countHeaders clears and
     * refills that list.
     */
    public void setHeaderItemCount(ArrayList<Integer> mHeaderItemCount) {
		this.mHeaderItemCount = mHeaderItemCount;
	}
    
    /**
     * Only swaps the list. The header counts stay stale until countHeaders runs.
     */
    public void setDataSource(ArrayList<ScanpleFile> files){
    	this.files = files;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /**
     * In time mode this counts runs of equal time, so equal times must be adjacent: times A, A, B
     * give [2, 1], while A, B, A give [1, 1, 1]. In size mode it appends the non-empty bands from
     * largest to smallest, so sections line up with the files only when the list is in descending
     * size. An empty list leaves no headers.
     */
    public void countHeaders(){
		mHeaderItemCount.clear();
		switch (SORT_MODE) {
		case 0:
			if (files.size()>0) {
	            int sectionSize = 1;
	            int number_of_files = files.size(); 
	        	int time = files.get(0).getTime();
				for (int i = 0; i < number_of_files-1; i++) {
		            int timeNext = files.get(i+1).getTime();
		            if (time == timeNext) {
		            	sectionSize++;
		            } else {
		            	mHeaderItemCount.add(sectionSize);
		            	if (i < number_of_files-1) {
			            	sectionSize = 1;
			            } 
		            }
		            time = timeNext;
				}
	            mHeaderItemCount.add(sectionSize);
			}
			break;
		case 1:
			if (files.size()>0) {
				int mega_3_over = 0;
				int mega_2_to_3 = 0;
				int mega_1_to_2 = 0;
				int mega_less_1 = 0;
				
	            int number_of_files = files.size(); 
				for (int i = 0; i < number_of_files; i++) {
		            long size = files.get(i).getSize();
		            // The bands use a strict greater-than, as getHeaderView does, so exactly
		            // 1,048,576 bytes counts as under 1 MB.
		            if (size > 3*KILOBYTE*KILOBYTE) {
						mega_3_over++;
					} else if (size > 2*KILOBYTE*KILOBYTE) {
						mega_2_to_3++;
					} else if (size > 1*KILOBYTE*KILOBYTE) {
						mega_1_to_2++;
					} else {
						mega_less_1++;
					}
				}
				if (mega_3_over != 0) {
					mHeaderItemCount.add(mega_3_over);
				}
				if (mega_2_to_3 != 0) {
					mHeaderItemCount.add(mega_2_to_3);
				}
				if (mega_1_to_2 != 0) {
					mHeaderItemCount.add(mega_1_to_2);
				}
				if (mega_less_1 != 0) {
					mHeaderItemCount.add(mega_less_1);
				}
			}
			break;
		default:
			break;
		}

	}
    
    /**
     * Turning merge mode off empties the list first, so numbering restarts at 1.
     */
    public void activeMergeMode(boolean active_merge){
    	if (!active_merge) {
			clearMergeList();
		}
    	this.ACTIVE_MERGE = active_merge;
    }
    public boolean getMergeMode(){
    	return ACTIVE_MERGE;
    }
    public void addMergeItem(int position){
    	mergeList.add(position);
    }
    /**
     * Because i is an int, remove takes the index form and deletes the entry at i.
     */
    public void removeMergeItem(int position){
    	for (int i = 0; i < mergeList.size(); i++) {
    		if (position == mergeList.get(i)) {
				mergeList.remove(i);
			}
		}
    }
    public ArrayList<Integer> getMergeList(){
    	return mergeList;
    }
    public void clearMergeList(){
    	mergeList.clear();
    }
    /**
     * Also re-reads the sort preference, so a sort chosen elsewhere takes effect here.
     * countHeaders must still run to regroup the files.
     */
    public void setViewMode(int view_mode){
    	VIEW_MODE = view_mode;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String sortLabel = prefs.getString(SettingActivity.KEY_GRIDVIEW_SORT, "0");
	    if (sortLabel.equals(context.getString(R.string.sort_by_time))) {
			SORT_MODE = 0;
		} else {
			SORT_MODE = 1;
		}
    }
    public int getViewMode(){
    	return this.VIEW_MODE;
    }
    public int getMergeListSize(){
        return this.mergeList.size();
    }
    /**
     * Returns the start (inclusive) and end (exclusive) of the section: with counts [2, 3, 1],
     * header 1 gives [2, 5].
     */
    public int [] getSectionItemPositionRagne(int headerPosition){
    	int [] itemPositionRange = new int[2];
    	for (int i = 0; i <= headerPosition; i++) {
    		itemPositionRange[1] = itemPositionRange[1] + mHeaderItemCount.get(i);
		}
    	itemPositionRange[0] = itemPositionRange[1] - mHeaderItemCount.get(headerPosition);
		return itemPositionRange;
    }
}
