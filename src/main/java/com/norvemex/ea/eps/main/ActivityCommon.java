/*
 * Hosts one browsing page (favourites, a genre, an artist or a playlist), chosen by the
 * CALL_FROM_CLASS extra, with an ArtistFragment or SongFragment in the content frame and a bottom
 * fragment below it. A broadcast receiver, registered between onStart and onStop, drives edit
 * mode, the selected-item count and the subtitle, and on the remaining action reloads artwork.
 * loadArtwork blurs the current song's album art off the main thread. switchBackground then
 * alternates between two image views so each new image cross-fades over the last, and a colour
 * sampled from the art is passed to the bottom fragment. The intent extras read in onCreate must
 * be set by whoever launches it.
 */
package com.norvemex.ea.eps.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.main.artist.ArtistFragment;
import com.norvemex.ea.eps.main.bottom.MainBottomFragment;
import com.norvemex.ea.eps.main.favorite.FavoriteFragment;
import com.norvemex.ea.eps.main.favorite.FavouriteItem;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumFragment;
import com.norvemex.ea.eps.musicedgepro.artists.ArtistListFragment;
import com.norvemex.ea.eps.musicedgepro.artists.SongListAdapter;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.genre.GenreAdapter;
import com.norvemex.ea.eps.musicedgepro.genre.GenreFragment;
import com.norvemex.ea.eps.musicedgepro.playList.AddSongToPlayList;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.songs.SongFragment;

import java.util.ArrayList;

/**
 * One onClick switch, keyed by view id, handles the toolbar, favourite, search and menu-dialog
 * clicks.
 */
@SuppressLint("Registered")
public class ActivityCommon extends AppCompatActivity implements View.OnClickListener{
	public static final String TAG = "ActivityCommon"; 
	private Common musicApp;
	private TextView titleView;
	private TextView subTitleView;
	private ImageView favoriteView;
	private ImageView settingOptionView;
	private ImageView searchView;
	private TextView addToPlaylistView;
	
	private ImageView bgMainView;
	private ImageView bgSubView;
		
	/**
	 * Value of the CALL_FROM_CLASS extra, compared case-insensitively throughout to pick the page
	 * layout, menu entries, favourite behaviour and content fragment.
	 */
	String callFromClass;
	Dialog menuDialog;
	LinearLayout menuEdit, menuEq, menuSetting, menuFeedback;
	Fragment contentFragment;	
	String pageTitle;
	private TextView titleEdit;
	private RadioButton selectAllRadio;
	private RelativeLayout editTitleContainer;

	private ImageView backView;
	private MainBottomFragment bottomFragment;
	
	/**
	 * Applied to the decor view once in onCreate: a stable layout, immersive mode and the light
	 * navigation-bar style.
	 */
	final int systemUiFlags = 
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            ;	
	
	private Handler handler;
	private boolean editMode;	
	/**
	 * Selects which runnable switchBackground posts next; starting true means the first image goes
	 * to bgSubView.
	 */
	private boolean bgToggle = true;
	private ArrayList<Song> songList;
	
	/**
	 * True until the first background update runs; that first update shows art on bgSubView
	 * without a fade and calls switchColorScheme rather than the faded variant, and a null artwork
	 * also clears it.
	 */
	private boolean bgUpdatePending = true;

	/**
	 * Latest blurred album art, or null when none could be loaded; set when a load task completes
	 * and read by both background runnables when they run.
	 */
	private Bitmap artwork;	
	private Song currentSong;
	/**
	 * Album id of the last art requested; loadArtwork skips work when the current song's album
	 * matches it, so repeated resumes and broadcasts don't reload the same image.
	 */
	private long lastAlbumId;
	
	private AdManager adManager = new AdManager();
	/**
	 * Item count from the last SUM_ITEM extra, used when select-all is tapped; it stays 0 until
	 * such a broadcast arrives.
	 */
	private int totalItems;
	private RelativeLayout toolBar;
	
	/**
	 * Checks run in this order, so an intent carrying the play/pause extra does nothing. Of the
	 * four actions registered in onStart, only UPDATE_NOW_PLAYING_UI reaches the final branch that
	 * calls loadArtwork.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")){
				setEditMode(false);
			}else if(intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")){
				// The three extras are independent and applied in this order, so one intent can
				// update the count, switch edit mode and store the total together;
				// setEditMode(true) unchecks the select-all radio after the count is shown.
				if(intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")){
					updateSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
				}
				if(intent.hasExtra("NEED_UPDATE_TITLE")){
					setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
				}
				if(intent.hasExtra("SUM_ITEM")){
					totalItems = intent.getIntExtra("SUM_ITEM", 0);
				}
			}else if(intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")){
				// play/pause changes need no artwork reload
			}else if(intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")){
				setSubTitleCount(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
			}else{
				loadArtwork();					
			}
		}
	};
	
	
	/** UPDATE subTitleView when pick an item in edit mode
	 * @param subTitle
	 */
	private void setSubTitleCount(String subTitle){
		// A subtitle of "12" becomes "12", a space, then the track_count string.
		subTitleView.setText(subTitle+" "+getResources().getString(R.string.track_count));
	}

	private void updateFavoriteIcon(String title){
		// CHECK IN FAVOURITE , IF THIS ITEM IS IN LIST FAVOURITES 
		if(musicApp.getDatabase().isFavorite(title)){
			favoriteView.setImageResource(R.drawable.favorite_no);
		}else{
			favoriteView.setImageResource(R.drawable.favorite_yes);
		}
	}
	
	/**
	 * @param count: selected item
	 */
	private void updateSelectedCount(int count){
		// Zero shows the select_tracks prompt and turns the bottom fragment's disabled overlay on;
		// any other count is shown as a number, e.g. 3 shows "3", and lifts the overlay.
		if(count == 0){
			titleEdit.setText(R.string.select_tracks);	
			bottomFragment.setDisabledOverlay(true);
		}else{
			bottomFragment.setDisabledOverlay(false);
			titleEdit.setText(String.valueOf(count));
		}
	}
	
	private void setTitleFromIntent(Intent intent){
		titleView.setText(intent.getStringExtra("TITLE_FRAGMENT"));
	}
	
	private void setupSelectAllListener() {		
		// Tapping the edit title toggles select-all: checking shows totalItems as the count (e.g.
		// 25 gives "25"), unchecking shows 0, and either way ACTION_CHECK_ALL is broadcast with
		// the new state.
		editTitleContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				boolean selected = false;
				
				if(selectAllRadio.isChecked()){
					selectAllRadio.setChecked(false);
					updateSelectedCount(0);
				}else{
					selectAllRadio.setChecked(true);
					updateSelectedCount(totalItems);
					selected = true;
				}
				Intent intent = new Intent();
				intent.setAction("ACTION_CHECK_ALL");
				intent.putExtra("ACTION_CHECK_ALL", selected);
				sendBroadcast(intent);
			}
		});
	}

	// Load artwork - blurred
	
	@SuppressLint("StaticFieldLeak")
	private void loadArtwork() {
		// Without the playback service the current song comes from the stored queue and saved
		// position; with it, from the service. Both paths load and blur the art on the thread-pool
		// executor and hand the result to switchBackground on the main thread.
		if (!musicApp.isServiceRunning()) {
			try{
				new AsyncTask() {
					
					int index;
					int blurRadius = 3;
					float blurScale = .04f;
					boolean shouldUpdate = true;

					protected Bitmap doBlur(Void... params) {
						try {
							// An empty queue or an out-of-range saved position throws here and is
							// caught below, returning null with shouldUpdate still true, so the
							// plain background colour is shown.
							songList = musicApp.getDatabase().getQueue();
							index = Preferences.getInstance().getInt(
									Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
							// In this branch lastAlbumId is compared and written on the worker
							// thread; a matching album sets shouldUpdate false so the finished
							// task leaves the background alone.
							if(lastAlbumId != songList.get(index).albumId){
								lastAlbumId = songList.get(index).albumId;
								Uri albumArtwork = MediaUris.getAlbumArtUri(songList.get(
										index).albumId);
								Bitmap tempArtWork = MediaStore.Images.Media
										.getBitmap(getApplicationContext()
												.getContentResolver(),
												albumArtwork);
								return BitmapBlur.blur(tempArtWork, 
														blurScale, 
														blurRadius);
							}else{
								shouldUpdate = false;
								return null;
							}
						} catch (Exception e) {
							e.printStackTrace();
							
						}
						return null;
					}

					protected void applyResult(Bitmap result) {
						super.onPostExecute(result);
						// Skipped only when the album was unchanged; a null result from a failed
						// load still gets through and shows the default colour.
						if (shouldUpdate) {
							artwork = result;
							switchBackground();
						}
					}

					@Override
					protected Object doInBackground(Object[] params) {
						return doBlur((Void[]) params);
					}

					@Override
					protected void onPostExecute(Object result) {
						applyResult((Bitmap) result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}catch(Exception e){
				e.printStackTrace();
			}	
		}else{
			currentSong = musicApp.getService().getCurrentSong();
			// Here the album check and the lastAlbumId update run on the main thread before the
			// task starts; a null current song leaves the background as it is.
			if(currentSong != null && lastAlbumId != currentSong.albumId){
				lastAlbumId = currentSong.albumId;
				new AsyncTask() {

					int blurRadius = 3;
					float blurScale = .04f;
					// Read here, on the main thread: a later update may set currentSong to null.
					long albumId = currentSong.albumId;

					protected Bitmap doBlur(Void... params) {
						Uri albumArtWork = MediaUris.getAlbumArtUri(albumId);
						try {
							Bitmap tempArtWork = MediaStore.Images.Media
									.getBitmap(getApplicationContext()
											.getContentResolver(), albumArtWork);
							return BitmapBlur.blur(tempArtWork, blurScale, blurRadius);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					protected void applyResult(Bitmap result) {
						super.onPostExecute(result);
						// No shouldUpdate flag is needed here because the album check ran before
						// this task was created.
						try {
							artwork = result;
							switchBackground();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected Object doInBackground(Object[] params) {
						return doBlur((Void[]) params);
					}

					@Override
					protected void onPostExecute(Object result) {
						applyResult((Bitmap) result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	}
	
	/**
	 * Builds a fresh dialog on every tap and reassigns the menu fields, which onClick later
	 * dismisses through menuDialog. The edit entry is hidden on the artist page and the feedback
	 * entry is always hidden; any exception is printed and no dialog appears.
	 */
	private void showMenuDialog(){
		try{
			menuDialog = new Dialog(this);
			menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
			menuEdit = (LinearLayout) menuDialog.findViewById(R.id.menu_edit);
			menuEdit.setOnClickListener(this);
			if(callFromClass.equalsIgnoreCase(SongListAdapter.callFrom)){
				menuEdit.setVisibility(View.GONE);
			}
			menuEq = (LinearLayout) menuDialog.findViewById(R.id.menu_eq);
			menuEq.setOnClickListener(this);
			menuSetting = (LinearLayout) menuDialog.findViewById(R.id.menu_setting);
			menuSetting.setOnClickListener(this);
			menuFeedback = (LinearLayout) menuDialog.findViewById(R.id.menu_feedback);
			menuFeedback.setVisibility(View.GONE);
			
			WindowManager.LayoutParams lay = menuDialog.getWindow().getAttributes();
			// The is_right_to_left resource picks top-start gravity when true and top-end
			// otherwise.
			if(getResources().getBoolean(R.bool.is_right_to_left)){
				lay.gravity = Gravity.START | Gravity.TOP;
			}else{
				lay.gravity = Gravity.END | Gravity.TOP;
			}
			menuDialog.getWindow().setAttributes(lay);
			menuDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		
		// Edit mode swaps the toolbar for the edit title bar, using INVISIBLE rather than GONE so
		// each keeps its space; entering it always starts with select-all unchecked.
		if (editMode) {
			selectAllRadio.setChecked(false);
			editTitleContainer.setVisibility(View.VISIBLE);
			toolBar.setVisibility(View.INVISIBLE);
		} else {
			editTitleContainer.setVisibility(View.INVISIBLE);
			toolBar.setVisibility(View.VISIBLE);
		}
		
		String itemName = getResources().getString(R.string.title_track);
		// Favourites and playlist pages label their items with playlist_child, every other page
		// with title_track; the bottom fragment receives the label along with the mode.
		if(callFromClass.equalsIgnoreCase(FavoriteFragment.TAG) ||
				callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())){
			itemName = getString(R.string.playlist_child);
		}
		bottomFragment.setEditMode(editMode, itemName);
	}

	public void switchBackground() {
		// One call posts the bgSubView update and the next the bgMainView update. removeCallbacks
		// first keeps at most one pending post of each runnable; both read artwork when they run,
		// not when posted.
		if(bgToggle) {
			bgToggle = false;			
			handler.removeCallbacks(updateBgSubRunnable);
			handler.post(updateBgSubRunnable);
		} else {
			bgToggle = true;
			handler.removeCallbacks(updateBgMainRunnable);
			handler.post(updateBgMainRunnable);
		}
	}

	/**
	 * Shows the new image on bgSubView with a fade-in; the main runnable later fades bgSubView out
	 * to reveal bgMainView.
	 */
	Runnable updateBgSubRunnable = new Runnable() {		
		@Override
		public void run() {
			// With no artwork the view shows the main_color_ss colour and no image, and the bottom
			// fragment gets that same colour.
			if(artwork == null) {
				bgUpdatePending = false;
				bgSubView.setBackgroundColor(
						getApplicationContext().getResources().getColor(R.color.main_color_ss));
				bgSubView.setImageResource(0);

				bgSubView.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in_bg_main);
				bgSubView.startAnimation(fadeInAnimation);
				bottomFragment.switchColorSchemeFaded(
						getApplicationContext().getResources().getColor(R.color.main_color_ss));
			} else {
				if(bgUpdatePending) {
					bgUpdatePending = false;
					bgSubView.setImageBitmap(artwork);
					
					bgSubView.setVisibility(View.VISIBLE);
					
					Bitmap bottomArtworkHalf;

					// bottom strip of the artwork picks the bar colour
					try {
						// Samples the bottom tenth, skipping the left fifth: for 200×100 art that
						// is x=40, y=90, 160 wide and 10 high. Art under 10 px tall or 2 px wide
						// gives a zero size, createBitmap throws, and the whole image is used
						// instead.
						bottomArtworkHalf = Bitmap.createBitmap(
								artwork, 
								artwork.getWidth() / 5, artwork.getHeight() - artwork.getHeight() / 10, 
								artwork.getWidth() * 4 / 5, artwork.getHeight() / 10);
					} catch (Exception e) {
						bottomArtworkHalf = Bitmap.createBitmap(
								artwork, 
								0, 0, 
								artwork.getWidth(), artwork.getHeight());

						e.printStackTrace();
					}

					// ColorArt picks the strip's background colour, which becomes the bottom
					// fragment's colour scheme without the fade used on later updates.
					int color = new org.michaelevans.colorart.library.ColorArt(bottomArtworkHalf).getBackgroundColor();

					bottomFragment.switchColorScheme(color);
				} else {
					// The ordinary path: clear any colour filter, fade the image in and pass the
					// sampled colour through the faded scheme switch.
					bgSubView.clearColorFilter();
					bgSubView.setImageBitmap(artwork);
					
					bgSubView.setVisibility(View.VISIBLE);
					Animation fadeInAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.fade_in_bg_main);
					bgSubView.startAnimation(fadeInAnimation);					
					Bitmap bottomArtworkHalf;
					try {
						bottomArtworkHalf = Bitmap.createBitmap(
								artwork, 
								artwork.getWidth() / 5, artwork.getHeight() - artwork.getHeight() / 10, 
								artwork.getWidth() * 4 / 5, artwork.getHeight() / 10);
					} catch (Exception e) {
						bottomArtworkHalf = Bitmap.createBitmap(
								artwork, 
								0, 0, 
								artwork.getWidth(), artwork.getHeight());

						e.printStackTrace();
					}
					int color = new org.michaelevans.colorart.library.ColorArt(bottomArtworkHalf).getBackgroundColor();
					bottomFragment.switchColorSchemeFaded(color);
				}				
			}				
		}
	};
	
	/**
	 * Puts the image on bgMainView, then fades bgSubView out and hides it when the animation ends
	 * so the main view shows through.
	 */
	Runnable updateBgMainRunnable = new Runnable() {		
		@Override
		public void run() {
			if(artwork == null) {
				bgUpdatePending = false;
				bgMainView.setBackgroundColor(
						getApplicationContext().getResources().getColor(R.color.main_color_ss));
				bgMainView.setImageResource(0);	
				
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSubView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
				});
				
				// The colour-only case also fades bgSubView out, revealing the main view's solid
				// colour.
				bgSubView.startAnimation(fadeOutAnimation);
				bottomFragment.switchColorSchemeFaded(
						getApplicationContext().getResources().getColor(R.color.main_color_ss));
			} else {
				bgMainView.clearColorFilter();
				bgMainView.setImageBitmap(artwork);
				
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSubView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
				});
				Bitmap bottomArtworkHalf; 
				try {
					// The fade-out starts inside the try, before the strip is cut; the same
					// bottom-strip crop and whole-image fallback as the sub runnable apply.
					bgSubView.startAnimation(fadeOutAnimation);
					bottomArtworkHalf = Bitmap.createBitmap(
							artwork, 
							artwork.getWidth() / 5, artwork.getHeight() - artwork.getHeight() / 10, 
							artwork.getWidth() * 4 / 5, artwork.getHeight() / 10);
				} catch (Exception e) {
					e.printStackTrace();
					
					bottomArtworkHalf = Bitmap.createBitmap(
							artwork, 
							0, 0, 
							artwork.getWidth(), artwork.getHeight());
				}
				
				int color = new org.michaelevans.colorart.library.ColorArt(bottomArtworkHalf).getBackgroundColor();
				
				bottomFragment.switchColorSchemeFaded(color);
			}				
		}
	};
	
	@Override
	public void onBackPressed(){
		// In edit mode Back only leaves edit mode and broadcasts ACTION_STOP_EDITMODE; this
		// activity's own receiver hears it too and repeats setEditMode(false). Otherwise an
		// interstitial is requested before the normal Back handling.
		if(editMode) {
			setEditMode(false);
			Intent intent = new Intent();
			intent.setAction("ACTION_STOP_EDITMODE");
			sendBroadcast(intent);
		} else {
			adManager.showInterstitial();
			super.onBackPressed();
		}				
	}

	@Override
	public void onClick(View view){
		Intent intent;
		switch(view.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.search:
			intent = new Intent(this, SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.add_song_to_playlist:
			// -2 is passed as the favourites playlist id; every other caller must supply
			// ADAPTER_VALUE as a decimal number or Long.parseLong throws.
			long idPlaylist = -2; //Favourite
			if (!callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)) {
				idPlaylist = Long.parseLong(getIntent().getStringExtra("ADAPTER_VALUE"));
			}
			intent = new Intent(getApplicationContext(),
					AddSongToPlayList.class);
			intent.putExtra("ID_PLAYLIST", idPlaylist);
			startActivity(intent);
			break;
		case R.id.favorite:
			// Only genre and artist pages add favourites: the item is built from the launch
			// intent's extras with a genres or artist label, then the icon is refreshed from the
			// database.
			if(callFromClass.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)
					|| callFromClass.equalsIgnoreCase(SongListAdapter.callFrom)){
				Intent intent2 = getIntent();
				String title = intent2.getStringExtra("TITLE_FRAGMENT");
				String classCall = intent2.getStringExtra("CALL_FROM_CLASS");
				String adapterValue = intent2.getStringExtra("ADAPTER_VALUE");
				String imageURL = intent2.getStringExtra("FAV_IMG_URI");
				String trackCount = intent2.getStringExtra("FAV_NUM_TRACK");
				String label = null;
				if(callFromClass.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)){
					label = getResources().getString(R.string.genres);
				}else if(callFromClass.equalsIgnoreCase(SongListAdapter.callFrom)){
					label = getResources().getString(R.string.artist);
				}
				FavouriteItem item = new FavouriteItem(title, classCall, adapterValue, imageURL, 
						trackCount, null, label);
				musicApp.getDatabase().addFavourite(item);
				updateFavoriteIcon(title);
			}
			break;
		case R.id.setting_option:
			showMenuDialog();
			break;
		case R.id.menu_edit:
			menuDialog.dismiss();
			// Each content fragment type has its own edit entry point; with any other type this
			// item only closes the dialog.
			if(contentFragment instanceof SongFragment){
				((SongFragment) contentFragment).refresh();
			}else if(contentFragment instanceof AlbumFragment){
				((AlbumFragment) contentFragment).refreshAdapter();
			}else if(contentFragment instanceof ArtistListFragment){
				((ArtistListFragment) contentFragment).enterEditMode();
			}else if(contentFragment instanceof GenreFragment){
				((GenreFragment) contentFragment).refresh();
			}
			
			break;
		case R.id.menu_eq:
			menuDialog.dismiss();
			intent = new Intent(this, EqualizerActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_setting:
			// Stores the page value 7 under LAST_PAGE_USED before relaunching the main activity
			// with clear-top and no-history flags; the dialog is dismissed after the launch.
			Preferences.getInstance().putInt(Preferences.PreferenceKey.LAST_PAGE_USED, 7);
			Intent intent2 = new Intent(getApplicationContext(),
					SSmusicActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent2);
			menuDialog.dismiss();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Lets the window draw under the system bars. The bottom bar is grown by the navigation
		// bar height further down to allow for this.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

		setContentView(R.layout.common_activity);
		
		// The application object is cast to Common, so the app must use that class; the
		// no-argument Handler binds to the main thread's looper because onCreate runs there.
		musicApp = (Common) getApplicationContext();
		handler = new Handler();
		toolBar = (RelativeLayout) findViewById(R.id.tool_bar);
		titleView = (TextView) findViewById(R.id.title);
		subTitleView = (TextView) findViewById(R.id.sub_title);
		backView = (ImageView) findViewById(R.id.back);
		backView.setOnClickListener(this);
		
		setTitleFromIntent(getIntent());

		editTitleContainer = (RelativeLayout) findViewById(R.id.title_container_edit);
		titleEdit = (TextView) findViewById(R.id.title_edit);
		selectAllRadio = (RadioButton) findViewById(R.id.radio_title);
		setupSelectAllListener();
		
		favoriteView = (ImageView) findViewById(R.id.favorite);
		addToPlaylistView = (TextView) findViewById(R.id.add_song_to_playlist);
		settingOptionView = (ImageView) findViewById(R.id.setting_option);
		searchView = (ImageView) findViewById(R.id.search);
		
		favoriteView.setOnClickListener(this);
		addToPlaylistView.setOnClickListener(this);
		settingOptionView.setOnClickListener(this);
		searchView.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The favourite icon is set from the TITLE_FRAGMENT extra before callFromClass is read.
		updateFavoriteIcon(intent.getStringExtra("TITLE_FRAGMENT"));
		
		// A missing CALL_FROM_CLASS extra makes every equalsIgnoreCase call below throw; a value
		// matching none of the four cases keeps all toolbar views visible.
		callFromClass = intent.getStringExtra("CALL_FROM_CLASS");
		// SET UI:
		if(callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)){
			pageTitle = "FAVOURITES";
			
			searchView.setVisibility(View.GONE);
			
			favoriteView.setVisibility(View.GONE);
		}else if(callFromClass.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)){
			pageTitle = "GENRES";
			
			addToPlaylistView.setVisibility(View.GONE);
			
			subTitleView.setVisibility(View.GONE);
		}else if(callFromClass.equalsIgnoreCase(SongListAdapter.callFrom)){
			pageTitle = "ARTIST";
			
			addToPlaylistView.setVisibility(View.GONE);
			
			subTitleView.setVisibility(View.GONE);
		}else if(callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())){
			pageTitle = "PLAYLIST";
			
			favoriteView.setVisibility(View.GONE);
			
			// ADAPTER_VALUE must be present here; the values -1, -3 and -4 hide the
			// add-to-playlist button and any other value shows it.
			if(getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-1")
    				|| getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-3")
    				|| getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-4")){
				addToPlaylistView.setVisibility(View.GONE);
			}else {
				addToPlaylistView.setVisibility(View.VISIBLE);
			}
			
		}
		bgMainView = (ImageView) findViewById(R.id.bg_main);
		bgSubView = (ImageView) findViewById(R.id.bg_sub);
		
		View bottomBar = findViewById(R.id.bottom_bar);
		View mainFloatBg = findViewById(R.id.main_float_bg);
		
		int navigationBarHeight = DensityUtils.getNavigationBarHeight(this);
		
		RelativeLayout.LayoutParams linlp = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
		// The navigation bar height is added to whatever height the layout gave the bottom bar.
		linlp.height = linlp.height + navigationBarHeight;
		bottomBar.setLayoutParams(linlp);

		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		// The artist page gets ArtistFragment; every other caller gets SongFragment with the
		// caller tag and ADAPTER_VALUE. contentFragment is kept for the menu edit item.
		if(callFromClass.equalsIgnoreCase(SongListAdapter.callFrom)){
			contentFragment = new ArtistFragment(getIntent().getStringExtra("ADAPTER_VALUE"));
		}else {
			contentFragment = new SongFragment(callFromClass, getIntent().getStringExtra("ADAPTER_VALUE"));
		}
		
		fm.replace(R.id.frame_layout, contentFragment);
		fm.commit();
		
		// Looked up by tag rather than created here; setEditMode, updateSelectedCount and both
		// background runnables call into it.
		bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag(
				"bottom_fragment");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, but an unchanged album makes loadArtwork stop before redrawing.
		loadArtwork();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		IntentFilter intnetFilter = new IntentFilter();
		intnetFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
		intnetFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
		intnetFilter.addAction("ACTION_STOP_EDITMODE");
		intnetFilter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
		// Paired with unregisterReceiver in onStop, so broadcasts sent while the activity is
		// stopped are not received.
		registerReceiver(actionReceiver, intnetFilter);

		// Ads are initialised again on every start, with the application context.
		adManager.initAds(getApplicationContext());
	}
	
	
	@Override
	protected void onStop(){
		super.onStop();
		unregisterReceiver(actionReceiver);
	}
}
