/*
 * Builds a contact-picker screen. It loads the user's followings, sorts them by initial letter and
 * groups them under pinned section headers. A side index bar jumps to a section, and a search box
 * filters the same list into an overlay. The load task's preprocess step sorts the data and fills
 * sectionHeaders and classifiedPositions before onData stores allFollowings and builds the list,
 * so the adapter, index bar and search all read those shared fields. Subclasses provide the top
 * bar and decide what happens when a screen name is picked.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserSelectionListAdapter;
import com.qualeto.android.controller.task.LoadFollowingsTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.BladeView;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.SafeAsyncTask;

public abstract class AbstractUserSelectionListActivity extends TrackedRoboActivity implements View.OnTouchListener {
    /**
     * Caches the three child views of a list row so that recycled rows skip repeated findViewById
     * lookups.
     */
    private static class UserItemViewHolder {
        private TextView headerText;
        private ImageView avatarView;
        private TextView nameView;
        
		private UserItemViewHolder(View convertView) {
			headerText = (TextView) convertView.findViewById(R.id.item_header_text);
			avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			nameView = (TextView) convertView.findViewById(R.id.screen_name);
		}
		
		private void display(MobileUser user, ImageLoader imageLoader) {
			// Search results are an unsectioned flat list, so the section header that this row
			// layout contains is always hidden here.
			headerText.setVisibility(View.GONE);
			imageLoader.displayRoundAvatar(user.getImageName(), avatarView);
			nameView.setText(user.getScreenName());
		}
    }
    
	/**
	 * Backs the search overlay list; its contents are swapped wholesale by setUsers each time a
	 * search finishes.
	 */
	private static class SearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<MobileUser> users;

		private ImageLoader imageLoader;

		public SearchAdapter(Context context, ImageLoader imageLoader) {
			this.inflater = LayoutInflater.from(context);
			this.users = new ArrayList<MobileUser>();
			this.imageLoader = imageLoader;
		}
		
		/**
		 * Keeps the given list by reference and tells the ListView to redraw rows from it.
		 */
		public void setUsers(List<MobileUser> users) {
			this.users = users;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public MobileUser getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserItemViewHolder vHolder;
			// Standard recycling: a new row gets a holder stored in its tag, and a reused row gets
			// that same holder back.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.user_selection_list_item, null);
				vHolder = new UserItemViewHolder(convertView);
				convertView.setTag(vHolder);
			} else
				vHolder = (UserItemViewHolder) convertView.getTag();

			vHolder.display(users.get(position), imageLoader);
			return convertView;
		}

	}
	
    private Animation fadeIn;
    private Animation fadeOut;
    
	protected TextView titleView;
    
    private TextView searchEmptyView;
    private RelativeLayout searchLayout;
    private EditText searchBox;
    private ListView searchListView;
    private SearchAdapter searchAdapter;
    private SearchUserTask searchUserTask;

    private PinnedHeaderListView userSelectionListView;
    private BladeView bladeView;
    private UserSelectionListAdapter userSelectionListAdapter;

    /**
     * Set only when the load task delivers data; the list adapter and the search task both read
     * it.
     */
    private List<MobileUser> allFollowings;
    /**
     * sectionHeaders.get(i) is the header whose first row sits at classifiedPositions.get(i); the
     * two lists grow together in initListData.
     */
    private List<String> sectionHeaders;
    private List<Integer> classifiedPositions;

	private HanyuPinyinOutputFormat pinyinOutputFormat;

	private ProgressingDialog progressDialog;

	protected abstract void onUserItemClick(String screenName);

	protected abstract void initTopBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection_list);
        
        pinyinOutputFormat = new HanyuPinyinOutputFormat();
        pinyinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);

        titleView = (TextView) findViewById(R.id.title);
        searchEmptyView = (TextView) findViewById(R.id.search_empty);
        userSelectionListView = (PinnedHeaderListView) findViewById(R.id.receiver_list);
        bladeView = (BladeView) findViewById(R.id.blade);
        bladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
			public void onItemClick(String section) {
                // The index bar may offer letters that no user has; indexOf returns -1 for those
                // and the tap is ignored.
                int position = sectionHeaders.indexOf(section);
                if (position != -1) {
                    userSelectionListView.setSelection(classifiedPositions.get(position));
                }
            }
        });

        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
			public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example through onTouch during a scroll, also hides the soft
                // keyboard.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
			public void afterTextChanged(Editable s) {
            	String query = s.toString();
            	
                // An empty query hides the overlay, but the search still runs with it.
                searchLayout.setVisibility(query.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                searchListView.startAnimation(fadeIn);
                
                // This listener only fires on user input, by which time searchListView, fadeIn and
                // searchUserTask have been assigned further down.
                searchUserTask.execute(s.toString());
            }
        });
        searchListView = (ListView) findViewById(R.id.search_list);
        searchListView.setOnTouchListener(this);
        searchAdapter = new SearchAdapter(this, imageLoader);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		onUserItemClick(searchAdapter.getItem(position).getScreenName());
        	}
        });
        searchUserTask = new SearchUserTask();
        
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        
        // Runs after the views are bound, so subclasses can use titleView and the other fields.
        initTopBar();

        // Comes last because the load callbacks use views and lists set up above.
        initData();
    }

    private void initData(){
        sectionHeaders = new ArrayList<String>();
        classifiedPositions = new ArrayList<Integer>();
        
        progressDialog = new ProgressingDialog(this);
        
        new LoadFollowingsTask(this){
        	@Override
        	protected void onPreExecute() throws Exception {
                // Covers the case where progressDialog has been cleared since initData created it.
                if(progressDialog == null)
                    progressDialog = new ProgressingDialog(getContext());
                progressDialog.show();
        	}

        	@Override
        	protected List<MobileUser> preprocess(List<MobileUser> data) {
                // Names without a letter initial come first, the rest are ordered by initial
                Collections.sort(data, new Comparator<MobileUser>() {
        	            @Override
        	            public int compare(MobileUser user0, MobileUser user1) {
        	            	char c0 = getFirstLetter(user0.getScreenName());
        	            	char c1 = getFirstLetter(user1.getScreenName());
        	                
        	                return (!isLetter(c0) && isLetter(c1)) ? -1 : isLetter(c0) && !isLetter(c1) ? 1 : (String.valueOf(c0).compareTo(String.valueOf(c1)));
        	            }
        	        }
        	    );
                
        		// Section positions are worked out on the already-sorted list, so each header's
        		// recorded index is the first row with that initial.
        		handleUserData(data);
        		return data;
        	}

			@Override
			protected void onData(List<MobileUser> users) {
				// Once allFollowings is set, later searches have data to run over.
				allFollowings = users;
				initListView();
			}

			@Override
			protected void onFinally() throws RuntimeException {
				progressDialog.dismiss();
			}

            // Listens for the activity's destroy event so the dialog is dismissed and the task
            // cancelled if the screen closes mid-load.
            protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
                logger.d("Killing background thread " +this);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                cancel(true);
            }
            
        }.execute();
    }
	
	private void initListView() {
        userSelectionListView.setOnTouchListener(this);
        
        userSelectionListAdapter = new UserSelectionListAdapter(this, allFollowings, sectionHeaders, classifiedPositions, imageLoader);
        userSelectionListView.setAdapter(userSelectionListAdapter);
        // The adapter also acts as scroll listener, presumably to move the pinned header as
        // sections scroll past.
        userSelectionListView.setOnScrollListener(userSelectionListAdapter);
        userSelectionListView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.pinned_list_view_header, userSelectionListView, false));
        userSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		onUserItemClick(userSelectionListAdapter.getItem(position).getScreenName());
        	}
        });
        
        // The index bar and search box are turned on only when there is at least one following;
        // otherwise the empty message is shown.
        if(allFollowings.size() > 0){
            bladeView.setVisibility(View.VISIBLE);
            searchBox.setEnabled(true); 
        }
        else
        	searchEmptyView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Returns the uppercased first non-blank character. If that is not A–Z, the first character of
     * its first pinyin reading is returned instead. The pinyin format set in onCreate is
     * uppercase, so a Chinese character maps to a letter in A–Z. A character with no pinyin
     * reading, or a format exception, leaves the character as it was.
     */
    private char getFirstLetter(String name){
    	char c = Character.toUpperCase(name.trim().charAt(0));
    	if(!isLetter(c)){
            try {
                String[] s = PinyinHelper.toHanyuPinyinStringArray(c, pinyinOutputFormat);
                if (s != null) {
                    c = s[0].charAt(0);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
    	}
    	return c;
    }
    
    private boolean isLetter(char c){
    	// Only ASCII uppercase counts; lowercase has already been uppercased by getFirstLetter.
    	return 'A' <= c && c <= 'Z';
    }

    private void handleUserData(List<MobileUser> users) {

        for (int i = 0; i < users.size(); ++i) {
            MobileUser user = users.get(i);
        	char c = getFirstLetter(user.getScreenName());
            // Users whose initial cannot be turned into a letter all share the "#" section.
            if (isLetter(c)) {
                initListData(user, String.valueOf(c), i);
            }
            else
            	initListData(user, "#", i);
        }

    }

    private void initListData( MobileUser user, String key, int position){

        // Only the first user for each key records a position. Example: sorted
        // ["3d","Amy","Ann","Bob"] gives headers [#, A, B] and positions [0, 1, 3].
        if(!sectionHeaders.contains(key)){
            classifiedPositions.add(position);
            sectionHeaders.add(key);
        }

    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A drag on either list clears focus from the search box, which through its focus listener
		// hides the keyboard. Returning false lets the list still handle the scroll.
		if(event.getAction() == MotionEvent.ACTION_MOVE){
            searchBox.clearFocus();
		}
		return false;
	}
	
	public void clickOnBack(View view) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		if (searchLayout.isShown()) {
			// Clearing the text fires the TextWatcher, which starts a new search with an empty
			// query.
			searchBox.setText("");
			searchLayout.setVisibility(View.INVISIBLE);
			searchEmptyView.setVisibility(View.VISIBLE);
			searchListView.startAnimation(fadeOut);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * A single task instance is reused for every keystroke; query is read by call and written by
	 * execute(String).
	 */
	private class SearchUserTask extends SafeAsyncTask<List<MobileUser>> {
		private String query;
		@Override
		public List<MobileUser> call() throws Exception {
			List<MobileUser> searchResults = new ArrayList<MobileUser>();
			for (MobileUser user : allFollowings) {
				// The match is a case-sensitive substring test on the screen name; an empty query
				// matches every user.
				if (user.getScreenName().contains(query)) {
					searchResults.add(user);
				}
			}
			return searchResults;
		}

		@Override
		protected void onSuccess(List<MobileUser> data) throws Exception {
			searchAdapter.setUsers(data);
			// Shows the empty message whenever a search finds nothing.
			searchEmptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		}
		
		public void execute(String query) {
			try {
				// Cancels any search still running so an older query's results don't overwrite
				// newer ones; the exception is swallowed when there is nothing to cancel.
				cancel(true);
			} catch (UnsupportedOperationException e) {
			}
			this.query = query;
			execute();
		}	
	}

    @Override
    public void updateSkins(SkinMode skinMode) {
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        searchBox.setBackgroundResource(R.drawable.input_box_night);
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_night);
        // Gives the new icon the bounds of the current left compound drawable, so it is drawn at
        // the same size; setCompoundDrawables does not size drawables itself.
        searchIcon.setBounds(searchBox.getCompoundDrawables()[0].getBounds());
        searchBox.setCompoundDrawables(searchIcon, null, null, null);
        searchBox.setTextColor(getResources().getColor(R.color.color_12));
        searchBox.setHintTextColor(getResources().getColor(R.color.color_9));
        userSelectionListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_6)));
    }
}
